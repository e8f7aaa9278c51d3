/*
 * Reads single fields out of a JSON text with org.json, parsing the whole string again on every
 * call. The getters return the value under a fixed key, or a default when the key is absent or the
 * text is not valid JSON. The event and protocol checks compare one field against fixed codes.
 * getTimeLeftMillis turns an expiry time into a non-negative remaining duration and logs both
 * times through SdkLog.
 */
package com.talrelio.mfasdk;

import com.gt.common.SdkLog;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MFA 데이터(JSON) 해석 유틸리티
 */
class MfaUtil {

    /**
     * 밀리초 시각을 HH:mm:ss 형식으로 변환
     */
    public static String formatTime(long millisec) {
        // Uses the default time zone and drops the date, so times on different days print alike;
        // DateFormat.format accepts the long as a Number of epoch milliseconds.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        return formatter.format(millisec);
    }

    public static String getCompanyLogo(String mfaDataJson) {
        try {
            JSONObject jsonObject = new JSONObject(mfaDataJson);
            if (jsonObject.has("companyLogo")) {
                // The cast expects a JSON string; any other value type throws ClassCastException,
                // which the JSONException catch does not cover. The other string getters work the
                // same way.
                return (String) jsonObject.get("companyLogo");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned both for a missing key and for unparsable JSON, so callers cannot tell the two
        // apart.
        return "";
    }

    public static String getCompanyName(String mfaDataJson) {
        try {
            JSONObject jsonObject = new JSONObject(mfaDataJson);
            if (jsonObject.has("companyName")) {
                return (String) jsonObject.get("companyName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 만료 시각까지 남은 시간(ms), 만료되었으면 0
     */
    public static long getTimeLeftMillis(String mfaDataJson) {
        long millisec = 0;
        try {
            JSONObject jsonObject = new JSONObject(mfaDataJson);
            if (jsonObject.has("expired")) {
                // expired is read as epoch milliseconds; a non-numeric value makes getLong throw
                // and leaves the result 0.
                final long expired = jsonObject.getLong("expired");
                final long current = System.currentTimeMillis();
                millisec = expired - current;
                SdkLog.d("MfaUtil", "exipre=" + formatTime(expired) + ", current=" + formatTime(current)
                        + ", time left(ms)=" + millisec);
                // An expiry 5000 ms ahead gives 5000; one already 200 ms past gives -200, which is
                // returned as 0.
                if (millisec < 0) {
                    return 0;
                }
                return millisec;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 0 here means a missing key or bad JSON rather than an expired time.
        return millisec;
    }

    public static String getLicense(String mfaDataJson) {
        try {
            JSONObject jsonObject = new JSONObject(mfaDataJson);
            if (jsonObject.has("license")) {
                return (String) jsonObject.get("license");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getOtp(String mfaDataJson) {
        try {
            JSONObject jsonObject = new JSONObject(mfaDataJson);
            if (jsonObject.has("otp")) {
                return (String) jsonObject.get("otp");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getProviderId(String mfaDataJson) {
        try {
            JSONObject jsonObject = new JSONObject(mfaDataJson);
            if (jsonObject.has("providerId")) {
                return (String) jsonObject.get("providerId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getUrl(String mfaDataJson) {
        try {
            JSONObject jsonObject = new JSONObject(mfaDataJson);
            if (jsonObject.has("url")) {
                return (String) jsonObject.get("url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getUsername(String mfaDataJson) {
        try {
            JSONObject jsonObject = new JSONObject(mfaDataJson);
            if (jsonObject.has("username")) {
                return (String) jsonObject.get("username");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getUserType(String mfaDataJson) {
        try {
            JSONObject jsonObject = new JSONObject(mfaDataJson);
            if (jsonObject.has("userType")) {
                // The (int) cast unboxes an Integer; a value stored as any other type, such as a
                // Long or a String, throws ClassCastException.
                return (int) jsonObject.get("userType");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Defaults to 1, not 0, when the key is missing or parsing fails.
        return 1;
    }

    public static String getWebAppName(String mfaDataJson) {
        try {
            JSONObject jsonObject = new JSONObject(mfaDataJson);
            if (jsonObject.has("webAppName")) {
                return (String) jsonObject.get("webAppName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the other string getters, the default is a fixed application name, not an empty
        // string.
        return "Microsoft Office 365";
    }

    /**
     * 이벤트가 없거나 e_1000 인지 판단
     */
    public static boolean isEventE1000(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A message with no event key counts as e_1000, while malformed JSON returns false.
            if (!jsonObject.has("event")) {
                return true;
            } else if (jsonObject.get("event").equals("e_1000")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 이벤트가 e_1003 인지 판단
     */
    public static boolean isEvent1003(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // Unlike isEventE1000, a missing event key gives false here.
            if (jsonObject.has("event") && jsonObject.get("event").equals("e_1003")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 이벤트가 e_1002 인지 판단
     */
    public static boolean isEvent1002(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("event") && jsonObject.get("event").equals("e_1002")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 이벤트가 e_1001 인지 판단
     */
    public static boolean isEvent1001(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("event") && jsonObject.get("event").equals("e_1001")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 프로토콜이 "gtfido_v1" 인지 판단
     */
    public static boolean isGtfidoProtocol(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // The value must be exactly the string gtfido_v1; a missing key or malformed JSON
            // gives false.
            if (jsonObject.has("protocol") && jsonObject.get("protocol").equals("gtfido_v1")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

}
