/*
 * Defines the integer result codes the MFA SDK reports and maps any code back to its constant
 * name. Zero means success, and the failures fall into numbered blocks: 10xxx (general, license
 * and FIDO), 11xxx, 12xxx (service side) and 13103 for the network. getErrorLabel is the only
 * method and keeps no state: it switches on the code and returns the matching name, or a generic
 * label that embeds the number.
 */
package com.talrelio.mfasdk;

/**
 * Every code is a public static final int, so each is a compile-time constant that getErrorLabel
 * can use as a switch label; two constants with the same value cannot both appear as cases in one
 * switch.
 */
public class MfaResultCode {
    public static final int MFA_SERVER_ERROR = 10001;// 服务器端发生错误
    public static final int MFA_CLIENT_ERROR = 10002;// 客户端端发生错误
    public static final int MFA_OTHER_ERROR = 10003;// 其它本地错误
    /**
     * Shares the value 10003 with MFA_OTHER_ERROR, so a caller comparing a result against either
     * constant gets a match for both.
     */
    public static final int MFA_FAIL_USER_CANCEL = 10003;

    public static final int MFA_FAIL_UNTRUSTED_FACET_ID = 10007;// UNTRUSTED FACET_ID
    public static final int MFA_FAIL_LICENSE_TOKEN_INVALID = 10060;// license token invalid

    /**
     * Zero is the only success value; every other code here lies between 10001 and 13103.
     */
    public static final int MFA_SUCC = 0;
    //服务异常。
    public static final int MFA_FAIL = 12400;
    //没有查询到账户信息
    public static final int MFA_FAIL_NO_ACCOUNT = 12401;
    //用户名为空
    public static final int MFA_FAIL_NO_USERNAME = 12402;
    public static final int MFA_FAIL_NO_OTP = 12405;
    //没有多设备的IDENTIFY ID
    public static final int MFA_FAIL_NO_PROVIDER_ID = 12406;
    //没有多设备的通知TOKEN
    public static final int MFA_FAIL_NO_TOKEN = 12407;
    public static final int MFA_FAIL_MANY_ACCOUNT = 12408;
    public static final int MFA_FAIL_NO_FCM = 12411;//没有提供推送token
    public static final int MFA_FAIL_LICENSE_OVER = 12412;
    public static final int MFA_FAIL_REG_OVERTIME = 12414;//注册超时
    public static final int MFA_FAIL_TIMEOUT = 12416;//请求超时

    //服务器或DB异常。
    public static final int MFA_FAIL_DB = 12501;//服务端DB异常。
    public static final int MFA_FAIL_NETWORK_UNAVAILABLE = 13103;// 网络不可用
    /**
     * Declared among the 12xxx and 13xxx codes, but its value sits in the 10xxx block; the order
     * of declarations has no effect on lookup.
     */
    public static final int MFA_FAIL_FIDO_UNKNOWN = 10255; // 未知fido错误

    /**
     * accepted
     */
    public static final int MFA_FAIL_ACCEPTED = 11202;

    /**
     * bad request
     */
    public static final int MFA_FAIL_BAD_REQUEST = 11400;

    /**
     * unauthorized
     */
    public static final int MFA_FAIL_UNAUTHORIZED = 11401;

    /**
     * forbidded
     */
    public static final int MFA_FAIL_FORBIDDED = 11403;

    /**
     * not found
     */
    public static final int MFA_FAIL_NOT_FOUND = 11404;

    /**
     * request timeout
     */
    public static final int MFA_FAIL_REQUEST_TIMEOUT = 11408;

    /**
     * internal server error
     */
    public static final int MFA_FAIL_INTERNAL_SERVER_ERROR = 11500;

    /**
     * channel binding refused
     */
    public static final int MFA_FAIL_CHANNEL_BINDING_REFUSED = 11490;

    /**
     * request invalid
     */
    public static final int MFA_FAIL_REQUEST_INVALID = 11491;

    /**
     * unacceptable authenticator
     */
    public static final int MFA_FAIL_UNACCEPTABLE_AUTH = 11492;

    /**
     * revoked authenticator
     */
    public static final int MFA_FAIL_REVOKED_AUTH = 11493;

    /**
     * unacceptable authenticator key type
     */
    public static final int MFA_FAIL_UNACCEPTABLE_KEY = 11494;

    /**
     * unacceptable authenticator alg
     */
    public static final int MFA_FAIL_UNACCEPTABLE_ALG = 11495;

    /**
     * unacceptable att
     */
    public static final int MFA_FAIL_UNACCEPTABLE_ATT = 11496;

    /**
     * unacceptable client capabilities
     */
    public static final int MFA_FAIL_UNACCEPTABLE_CLIENT_CAPABILITIES = 11497;

    /**
     * unacceptable content
     */
    public static final int MFA_FAIL_UNACCEPTABLE_CONTENT = 11498;

    /**
     * unknown key id
     */
    public static final int MFA_FAIL_UNKNOW_KEYID = 11481;

    /**
     * unknown aaid
     */
    public static final int MFA_FAIL_UNKNOW_AAID = 11480;

    /**
     * License failures use 10910 to 10919, apart from MFA_FAIL_LICENSE_TOKEN_INVALID at 10060.
     */
    public static final int MFA_FAIL_LICENSE_FIELD_MISSING = 10916;
    public static final int MFA_FAIL_LICENSE_PARAM_NOTMATCH = 10910;
    public static final int MFA_FAIL_LICENSE_SERVER_SIGN_ERROR = 10917;
    public static final int MFA_FAIL_LICENSE_INVALID = 10919;

    /**
     * Returns the name of the constant whose value equals result, for example 12416 gives
     * "MFA_FAIL_TIMEOUT"; a code not listed gives a generic label, so the result is never null or
     * empty. A new constant needs its own case here, and a value that repeats an existing one
     * cannot get a separate case.
     */
    public static String getErrorLabel(int result) {
        // This empty start value is never returned, because every branch, the default included,
        // assigns a label.
        String labelStr = "";
        switch (result) {
            // The literal 0 is the value of MFA_SUCC.
            case 0:
                labelStr = "MFA_SUCC";
                break;
            case MFA_SERVER_ERROR:
                labelStr = "MFA_SERVER_ERROR";
                break;
            case MFA_CLIENT_ERROR:
                labelStr = "MFA_CLIENT_ERROR";
                break;
            // This case also matches MFA_FAIL_USER_CANCEL, since both are 10003, and it labels the
            // code "MFA_FAIL_USER_CANCEL". So 10003 never comes back as "MFA_OTHER_ERROR",
            // although unmatched codes use that prefix.
            case MFA_OTHER_ERROR:
                labelStr = "MFA_FAIL_USER_CANCEL";
                break;
            case MFA_FAIL:
                labelStr = "MFA_FAIL";
                break;

            case MFA_FAIL_NO_ACCOUNT:
                labelStr = "MFA_FAIL_NO_ACCOUNT";
                break;

            case MFA_FAIL_NO_USERNAME:
                labelStr = "MFA_FAIL_NO_USERNAME";
                break;

            case MFA_FAIL_NO_OTP:
                labelStr = "MFA_FAIL_NO_OTP";
                break;
            case MFA_FAIL_NO_PROVIDER_ID:
                labelStr = "MFA_FAIL_NO_PROVIDER_ID";
                break;
            case MFA_FAIL_NO_TOKEN:
                labelStr = "MFA_FAIL_NO_TOKEN";
                break;
            case MFA_FAIL_MANY_ACCOUNT:
                labelStr = "MFA_FAIL_MANY_ACCOUNT";
                break;
            case MFA_FAIL_NO_FCM:
                labelStr = "MFA_FAIL_NO_FCM";
                break;
            case MFA_FAIL_LICENSE_OVER:
                labelStr = "MFA_FAIL_LICENSE_OVER";
                break;
            case MFA_FAIL_DB:
                labelStr = "MFA_FAIL_DB";
                break;
            case MFA_FAIL_NETWORK_UNAVAILABLE:
                labelStr = "MFA_FAIL_NETWORK_UNAVAILABLE";
                break;
            case MFA_FAIL_FIDO_UNKNOWN:
                labelStr = "MFA_FAIL_FIDO_UNKNOWN";
                break;
            case MFA_FAIL_REG_OVERTIME:
                labelStr = "MFA_FAIL_REG_OVERTIME";
                break;
            case MFA_FAIL_TIMEOUT:
                labelStr = "MFA_FAIL_TIMEOUT";
                break;
            // The codes from 11202 to 11500 are matched here; their order among the cases does not
            // matter, since each value appears only once.
            case MFA_FAIL_ACCEPTED:
                labelStr = "MFA_FAIL_ACCEPTED";
                break;
            case MFA_FAIL_BAD_REQUEST:
                labelStr = "MFA_FAIL_BAD_REQUEST";
                break;
            case MFA_FAIL_UNAUTHORIZED:
                labelStr = "MFA_FAIL_UNAUTHORIZED";
                break;
            case MFA_FAIL_FORBIDDED:
                labelStr = "MFA_FAIL_FORBIDDED";
                break;
            case MFA_FAIL_NOT_FOUND:
                labelStr = "MFA_FAIL_NOT_FOUND";
                break;
            case MFA_FAIL_REQUEST_TIMEOUT:
                labelStr = "MFA_FAIL_REQUEST_TIMEOUT";
                break;
            case MFA_FAIL_INTERNAL_SERVER_ERROR:
                labelStr = "MFA_FAIL_INTERNAL_SERVER_ERROR";
                break;
            case MFA_FAIL_CHANNEL_BINDING_REFUSED:
                labelStr = "MFA_FAIL_CHANNEL_BINDING_REFUSED";
                break;
            case MFA_FAIL_REQUEST_INVALID:
                labelStr = "MFA_FAIL_REQUEST_INVALID";
                break;
            case MFA_FAIL_UNACCEPTABLE_AUTH:
                labelStr = "MFA_FAIL_UNACCEPTABLE_AUTH";
                break;
            case MFA_FAIL_REVOKED_AUTH:
                labelStr = "MFA_FAIL_REVOKED_AUTH";
                break;
            case MFA_FAIL_UNACCEPTABLE_KEY:
                labelStr = "MFA_FAIL_UNACCEPTABLE_KEY";
                break;
            case MFA_FAIL_UNACCEPTABLE_ALG:
                labelStr = "MFA_FAIL_UNACCEPTABLE_ALG";
                break;
            case MFA_FAIL_UNACCEPTABLE_ATT:
                labelStr = "MFA_FAIL_UNACCEPTABLE_ATT";
                break;
            case MFA_FAIL_UNACCEPTABLE_CLIENT_CAPABILITIES:
                labelStr = "MFA_FAIL_UNACCEPTABLE_CLIENT_CAPABILITIES";
                break;
            case MFA_FAIL_UNACCEPTABLE_CONTENT:
                labelStr = "MFA_FAIL_UNACCEPTABLE_CONTENT";
                break;
            case MFA_FAIL_UNKNOW_AAID:
                labelStr = "MFA_FAIL_UNKNOW_AAID";
                break;
            case MFA_FAIL_UNKNOW_KEYID:
                labelStr = "MFA_FAIL_UNKNOW_KEYID";
                break;
            case MFA_FAIL_UNTRUSTED_FACET_ID:
                labelStr = "MFA_FAIL_UNTRUSTED_FACET_ID";
                break;
            case MFA_FAIL_LICENSE_FIELD_MISSING:
                labelStr = "MFA_FAIL_LICENSE_FIELD_MISSING";
                break;
            case MFA_FAIL_LICENSE_PARAM_NOTMATCH:
                labelStr = "MFA_FAIL_LICENSE_PARAM_NOTMATCH";
                break;
            case MFA_FAIL_LICENSE_INVALID:
                labelStr = "MFA_FAIL_LICENSE_INVALID";
                break;
            case MFA_FAIL_LICENSE_SERVER_SIGN_ERROR:
                labelStr = "MFA_FAIL_LICENSE_SERVER_SIGN_ERROR";
                break;
            // Declared near the top with 10060 but matched last; case order has no effect on which
            // label is chosen.
            case MFA_FAIL_LICENSE_TOKEN_INVALID:
                labelStr = "MFA_FAIL_LICENSE_TOKEN_INVALID";
                break;
            // A code that matches no case, for example 12345, comes back as
            // "MFA_OTHER_ERROR(12345)".
            default:
                labelStr = "MFA_OTHER_ERROR(" + result + ")";
                break;
        }

        return labelStr;
    }

}
