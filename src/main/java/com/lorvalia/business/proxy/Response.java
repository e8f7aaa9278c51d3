package com.lorvalia.business.proxy;

/**
 * The fields every proxy reply carries (read with Gson).
 */
public class Response {
    public boolean status;
    public int errorCode;
}
