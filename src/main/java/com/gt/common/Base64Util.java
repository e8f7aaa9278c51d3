package com.gt.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Base64Util {

    /**
     * Base64로 부호화
     * 패딩 있는 NO_WRAP, 유알엘 사용 NO
     * @param data - 이진 데이터
     * @return BASE64 인코딩 문자열
     */
    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Base64 부호화된 문자열을 이진 데이터 디코딩
     * @param base64String - BASE64 인코딩 문자열
     * @return 이진 데이터
     */
    public static byte[] decodeBase64(String base64String) {
        return Base64.decode(base64String, Base64.NO_WRAP);
    }

    /**
     * Base64로 부호화
     * 패딩 없는 NO_WRAP, 유알엘 사용 YES
     * @param data - 이진 데이터
     * @return BASE64 인코딩 문자열
     */
    public static String encodeBase64UrlSafe(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    /**
     * Base64 부호화된 문자열을 이진 데이터 디코딩
     * @param base64String - BASE64 인코딩 문자열
     * @return 이진 데이터
     */
    public static byte[] decodeBase64UrlSafe(String base64String) {
        return Base64.decode(base64String, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    /**
     * Base64로 인코딩된 문자열을 디코딩하여 UTF8로 변환
     * @param base64String - BASE64 인코딩 문자열
     * @return UTF문자열, 에러 시 null
     */
    public static String decodeBase64UrlToString(String base64String) {
        String utf8String = null;
        try {
            byte[] decodedBytes = Base64.decode(base64String, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
            utf8String = new String(decodedBytes, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return utf8String;
    }

    /**
     * UTF8 문자열을 BASE64로 인코딩
     * @param utf8String - UTF문자열
     * @return URL Safe 인코딩된 BASE64 문자열, 에러 시 null
     */
    public static String encodeBase64UrlString(String utf8String) {
        String base64String = null;
        try {
            byte[] data = utf8String.getBytes("UTF-8");
            base64String = Base64.encodeToString(data, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base64String;
    }

}
