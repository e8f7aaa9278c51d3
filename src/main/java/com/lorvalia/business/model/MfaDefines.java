/*
 * Gathers server status codes and JSON key names as string and int constants. The nested PushKeys
 * and HistoryKeys group the keys for push payloads and sign-in history entries, and callers reach
 * them statically, as MFASignInHistory does with MfaDefines.HistoryKeys.JSON_KEY_STATUS.
 */
package com.lorvalia.business.model;

public class MfaDefines {

    // response
    public final static int SERVER_RESPONSE_STATUS_SUCCESS = 2200;
    /**
     * 2400 and 2401 are the two non-success codes defined here. Any other code falls outside these
     * constants.
     */
    public final static int SERVER_RESPONSE_STATUS_INVALID = 2400;
    public final static int SERVER_RESPONSE_STATUS_NO_ACCOUNT = 2401;

    /**
     * Top-level response keys. JSON_KEY_STATUS_CODE names the field holding one of the status
     * codes above.
     */
    public final static String JSON_KEY_STATUS_CODE = "statusCode";
    public final static String JSON_KEY_USER_NAME = "username";
    public final static String JSON_KEY_WEB_APP_NAME = "webAppName";
    public final static String JSON_KEY_COMPANY_NAME = "companyName";
    public final static String JSON_KEY_COMPANY_LOGO = "companyLogo";
    public final static String JSON_KEY_URL = "url";
    public final static String JSON_KEY_EXPIRED = "expired";

    /**
     * Key names for push payload fields, kept apart from the top-level response keys.
     */
    public class PushKeys {
        public final static String JSON_KEY_IP = "ip";
        public final static String JSON_KEY_CITY = "city";
        public final static String JSON_KEY_COUNTRY = "country";

        public final static String JSON_KEY_PROVIDER_ID = "providerId";
        public final static String JSON_KEY_PROTOCOL = "protocol";

        public final static String JSON_KEY_GTID_EXTRA_INFO = "gtid";
        public final static String JSON_KEY_WEB_APP_ID = "webAppId";
        public final static String JSON_KEY_WEB_APP_MSG = "webAppMessage";

        public final static String JSON_KEY_DISPLAY_NAME = "display_name";
    }

    /**
     * Keys for the history list and its entries; MFASignInHistory reads JSON_KEY_DATE,
     * JSON_KEY_STATUS and JSON_KEY_LOCATION from each entry.
     */
    public class HistoryKeys {
        public final static String JSON_KEY_HISTORY = "history";
        public final static String JSON_KEY_DATE = "date";
        public final static String JSON_KEY_STATUS = "status";
        public final static String JSON_KEY_LOCATION = "location";

        /**
         * The two status strings defined for a history entry's status field: "accept" and "deny".
         */
        public final static String HISTORY_STATUS_SUCCESS = "accept";
        public final static String HISTORY_STATUS_DENY = "deny";
    }
}
