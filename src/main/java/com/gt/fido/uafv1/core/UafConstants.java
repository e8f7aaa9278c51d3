/*
 * Gathers numeric constants for UAF messages: flag values, status codes, and the 16-bit tag
 * numbers of TLV fields. tagName maps a tag number back to its constant name for display. Apart
 * from tagName and defaultTagName, the class only declares constants and keeps no state.
 */
package com.gt.fido.uafv1.core;

public class UafConstants {

    /**
     * Flags mix int and short types, and several share a value: FLAG_C and FLAG_H are both 1,
     * FLAG_D and FLAG_I are both 2, and FLAG_B and FLAG_N are both 0x100. A value alone therefore
     * does not tell which flag was meant.
     */
    public static final int FLAG_A = 0x80;
    /**
     * Each STATUS_ name ends in its decimal value; for example, 0x2805 is 2*4096 + 8*256 + 5 =
     * 10245.
     */
    public static final short STATUS_10245 = 0x2805;
    public static final int FLAG_B = 0x100;
    public static final short STATUS_10246 = 0x2806;
    public static final short FLAG_C = 1;
    public static final short STATUS_10247 = 0x2807;
    public static final short FLAG_D = 0x2;
    public static final short STATUS_10248 = 0x2808;
    public static final short FLAG_E = 4;
    public static final short STATUS_10249 = 0x2809;
    public static final short FLAG_F = 8;
    public static final short STATUS_10250 = 0x280A;
    public static final short FLAG_G = 16;
    public static final short STATUS_10251 = 0x280B;
    public static final short FLAG_H = 1;
    public static final short STATUS_10252 = 0x280C;
    public static final short FLAG_I = 2;
    public static final short STATUS_10253 = 0x280D;
    public static final short FLAG_J = 3;
    public static final short STATUS_10254 = 0x280E;
    public static final short FLAG_K = 0x4;
    public static final short STATUS_10255 = 0x280F;
    public static final short FLAG_L = 0x5;
    public static final short STATUS_10256 = 0x2810;
    public static final short FLAG_M = 6;
    /**
     * The name breaks the run of its neighbours but still matches its value: 0x3811 is 3*4096 +
     * 8*256 + 17 = 14353.
     */
    public static final short STATUS_14353 = 0x3811;
    public static final short FLAG_N = 0x100;
    public static final short STATUS_10258 = 0x2812;
    public static final short FLAG_O = 0x101;
    /**
     * FLAG_4096 and FLAG_8192 are named by the decimal values of 0x1000 and 0x2000.
     */
    public static final short FLAG_4096 = 0x1000;
    public static final short FLAG_P = 0x102;
    public static final short FLAG_8192 = 0x2000;
    public static final short FLAG_Q = 0x103;

    public static final String UAFV1_TLV_MARKER = "UAFV1TLV";

    /**
     * Tag values fall into two groups, 0x3E.. and 0x2E.., and all fit in a signed short. tagName's
     * switch requires them to be distinct.
     */
    public static final short TAG_UAFV1_REG_ASSERTION = 0x3E01;

    public static final short TAG_UAFV1_AUTH_ASSERTION = 0x3E02;

    public static final short TAG_UAFV1_KRD = 0x3E03;

    public static final short TAG_UAFV1_SIGNED_DATA = 0x3E04;

    public static final short TAG_ATTESTATION_CERT = 0x2E05;

    public static final short TAG_SIGNATURE = 0x2E06;

    public static final short TAG_ATTESTATION_BASIC_FULL = 0x3E07;

    public static final short TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;

    public static final short TAG_KEYID = 0x2E09;

    public static final short TAG_FINAL_CHALLENGE = 0x2E0A;

    public static final short TAG_AAID = 0x2E0B;

    public static final short TAG_PUB_KEY = 0x2E0C;

    public static final short TAG_COUNTERS = 0x2E0D;

    public static final short TAG_ASSERTION_INFO = 0x2E0E;

    public static final short TAG_AUTHENTICATOR_NONCE = 0x2E0F;

    public static final short TAG_TRANSACTION_CONTENT_HASH = 0x2E10;

    public static final short TAG_EXTENSION1 = 0x3E11;

    public static final short TAG_EXTENSION2 = 0x3E12;

    public static final short TAG_EXTENSION_ID = 0x2E13;

    public static final short TAG_EXTENSION_DATA = 0x2E14;


    /**
     * These are successive powers of two, 1 through 1024, so any set of them can be combined with
     * | and tested with &; for example, FLAG_B_VALUE | FLAG_D_VALUE is 10.
     */
    public static final int FLAG_A_VALUE = 1;
    public static final int FLAG_B_VALUE = 2;
    public static final int FLAG_C_VALUE = 4;
    public static final int FLAG_D_VALUE = 8;
    public static final int FLAG_E_VALUE = 16;
    public static final int FLAG_F_VALUE = 32;
    public static final int FLAG_G_VALUE = 64;
    public static final int FLAG_H_VALUE = 128;
    public static final int FLAG_I_VALUE = 256;
    public static final int FLAG_J_VALUE = 512;
    public static final int FLAG_K_VALUE = 1024;


    /**
     * VALUE_L to VALUE_P are single-bit shorts from 1 to 16.
     */
    public static final short VALUE_L = 1;
    public static final short VALUE_M = 2;
    public static final short VALUE_N = 4;
    public static final short VALUE_O = 8;
    public static final short VALUE_P = 16;


    /**
     * This set reuses the bits 1, 2 and 4 from the set above, so a value of 2 reads as VALUE_M or
     * VALUE_R depending on which set a field uses.
     */
    public static final short VALUE_Q = 1;
    public static final short VALUE_R = 2;
    public static final short VALUE_S = 4;


    /**
     * VALUE_T to VALUE_Z are int bits from 1 to 64.
     */
    public static final int VALUE_T = 1;
    public static final int VALUE_U = 2;
    public static final int VALUE_V = 4;
    public static final int VALUE_W = 8;
    public static final int VALUE_X = 16;
    public static final int VALUE_Y = 32;
    public static final int VALUE_Z = 64;

    /**
     * These status codes come in 0x34nn and 0x36nn pairs with the same low byte, and the names
     * again give the decimal value: 0x3401 = 13313 and 0x3601 = 13825.
     */
    public static final short STATUS_13313 = 0x3401;

    public static final short STATUS_13825 = 0x3601;

    public static final short STATUS_13314 = 0x3402;

    public static final short STATUS_13826 = 0x3602;

    public static final short STATUS_13315 = 0x3403;

    public static final short STATUS_13827 = 0x3603;

    public static final short STATUS_13316 = 0x3404;

    public static final short STATUS_13828 = 0x3604;

    public static final short STATUS_13318 = 0x3406;

    public static final short STATUS_13830 = 0x3606;


    public static final short STATUS_10241 = 0x2801;

    public static final short STATUS_14338 = 0x3802;

    public static final short STATUS_10243 = 0x2803;

    public static final short STATUS_10244 = 0x2804;


    /**
     * Takes an int so callers can pass a short tag or an int without casting; the short case
     * labels widen to int. For example, tagName(0x2E0C) returns "TAG_PUB_KEY", and any value
     * outside the twenty listed tags, such as 0x2E15, returns "(unknown)".
     */
    public static String tagName(int tagId) {
        switch (tagId) {
            case TAG_UAFV1_REG_ASSERTION:
                return "TAG_UAFV1_REG_ASSERTION";
            case TAG_UAFV1_AUTH_ASSERTION:
                return "TAG_UAFV1_AUTH_ASSERTION";
            case TAG_UAFV1_KRD:
                return "TAG_UAFV1_KRD";
            case TAG_UAFV1_SIGNED_DATA:
                return "TAG_UAFV1_SIGNED_DATA";
            case TAG_ATTESTATION_CERT:
                return "TAG_ATTESTATION_CERT";
            case TAG_SIGNATURE:
                return "TAG_SIGNATURE";
            case TAG_ATTESTATION_BASIC_FULL:
                return "TAG_ATTESTATION_BASIC_FULL";
            case TAG_ATTESTATION_BASIC_SURROGATE:
                return "TAG_ATTESTATION_BASIC_SURROGATE";
            case TAG_KEYID:
                return "TAG_KEYID";
            case TAG_FINAL_CHALLENGE:
                return "TAG_FINAL_CHALLENGE";
            case TAG_AAID:
                return "TAG_AAID";
            case TAG_PUB_KEY:
                return "TAG_PUB_KEY";
            case TAG_COUNTERS:
                return "TAG_COUNTERS";
            case TAG_ASSERTION_INFO:
                return "TAG_ASSERTION_INFO";
            case TAG_AUTHENTICATOR_NONCE:
                return "TAG_AUTHENTICATOR_NONCE";
            case TAG_TRANSACTION_CONTENT_HASH:
                return "TAG_TRANSACTION_CONTENT_HASH";
            case TAG_EXTENSION1:
                return "TAG_EXTENSION1";
            case TAG_EXTENSION2:
                return "TAG_EXTENSION2";
            case TAG_EXTENSION_ID:
                return "TAG_EXTENSION_ID";
            case TAG_EXTENSION_DATA:
                return "TAG_EXTENSION_DATA";
            default:
                return "(unknown)";
        }
    }

    /**
     * Ignores its argument and always returns "(unknown)", the same text tagName gives for
     * unmapped values.
     */
    public static String defaultTagName(short tagId) {
        return "(unknown)";
    }
}
