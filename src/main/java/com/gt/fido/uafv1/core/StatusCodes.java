/*
 * Declares numeric status codes as shared constants; each name ends in its own value, so
 * STATUS_1401 is 1401.
 */
package com.gt.fido.uafv1.core;

public interface StatusCodes {
    /**
     * These constants are boxed Integer objects, so compare them with equals or after unboxing. ==
     * between two Integer objects compares references, and values such as 1200 lie outside the
     * range Java guarantees to cache.
     */
    public static final Integer STATUS_1200 = 1200;
    public static final Integer STATUS_1202 = 1202;
    public static final Integer STATUS_1400 = 1400;
    public static final Integer STATUS_1401 = 1401;
    public static final Integer STATUS_1403 = 1403;
    public static final Integer STATUS_1404 = 1404;
    public static final Integer STATUS_1408 = 1408;
    public static final Integer STATUS_1480 = 1480;
    public static final Integer STATUS_1481 = 1481;
    public static final Integer STATUS_1490 = 1490;
    public static final Integer STATUS_1491 = 1491;
    public static final Integer STATUS_1492 = 1492;
    public static final Integer STATUS_1493 = 1493;
    public static final Integer STATUS_1494 = 1494;
    public static final Integer STATUS_1495 = 1495;
    public static final Integer STATUS_1496 = 1496;
    public static final Integer STATUS_1497 = 1497;
    public static final Integer STATUS_1498 = 1498;
    public static final Integer STATUS_1500 = 1500;

}
