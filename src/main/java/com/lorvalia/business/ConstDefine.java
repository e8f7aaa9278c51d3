/*
 * Copies two UUID strings from BuildConfig and holds a fixed layout id base.
 */
package com.lorvalia.business;

public class ConstDefine {
	public static final int ID_RESOURCES_LAYOUT_BASE = 0x7FFE0000;

	public static final String MY_UUID_SECURE = BuildConfig.MY_UUID_SECURE;

	public static final String MY_UUID_SECURE_PREFIX = BuildConfig.MY_UUID_SECURE_PREFIX;
}
