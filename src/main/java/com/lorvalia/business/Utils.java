/*
 * Static helpers for byte and string conversion, hex dumps, timestamps and text clean-up. It also
 * wraps two calls on the Mfa SDK, listing registered accounts and deregistering one. The methods
 * keep no state and do not depend on each other, apart from the one-argument showBytes, which
 * calls the three-argument version.
 */
package com.lorvalia.business;

import com.gt.common.ByteUtils;
import com.lorvalia.business.model.CloudAccount;
import com.lorvalia.utility.log.Logger;
import com.talrelio.mfasdk.ISdkCallback;
import com.talrelio.mfasdk.Mfa;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Uses the platform default charset and returns null at end of stream.
     */
    public static String InputStreamReadLine(InputStream inputStream) throws IOException {
        return ByteUtils.readLine(inputStream);
    }

    /**
     * Writes the UUID as 16 bytes in ByteBuffer's default big-endian order, most significant half
     * first. For example, 00000000-0000-0001-0000-000000000002 gives 01 at index 7 and 02 at index
     * 15.
     */
    public static byte[] UuidToBytes(UUID u) {
        byte[] result = new byte[16];
        ByteBuffer b = ByteBuffer.wrap(result);
        b.putLong(u.getMostSignificantBits());
        b.putLong(u.getLeastSignificantBits());
        return b.array();
    }

    /**
     * Gives two uppercase hex digits per byte, so {0x0A, 0xFF} becomes "0AFF" and an empty array
     * becomes "". values must be non-null.
     */
    public static String bytesToHex(byte[] values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            builder.append(String.format("%02X", values[i]));
        }
        return builder.toString();
    }

    /**
     * Returns "" for null or empty input. A new decoder reports malformed or unmappable input
     * instead of replacing it, so bad bytes or an unknown charset name print a stack trace and
     * also give "".
     */
    public static String bytesToString(byte[] values, String strCharset) {
        String result = "";
        if (values != null && values.length > 0) {
            try {
                ByteBuffer buffer = ByteBuffer.allocate(values.length);
                buffer.put(values);
                ((Buffer) buffer).flip();
                Charset charset = Charset.forName(strCharset);
                CharsetDecoder decoder = charset.newDecoder();
                result = decoder.decode(buffer.asReadOnlyBuffer()).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Never returns null. A missing SDK or no accounts gives an empty list, and accounts whose
     * JSON does not parse are left out.
     */
    public static List<CloudAccount> getRegisteredCloudAccounts(Mfa sdk) {
        List<CloudAccount> registered = new ArrayList<>();
        if (sdk != null) {
            ArrayList<JSONObject> accounts = sdk.mfaGetRegisteredAccounts(Mfa.MFA_2FA_USER);
            if (accounts == null || accounts.isEmpty()) {
                Logger.d("Util", "getRegisteredCloudAccounts > there is no registered account");
            } else {
                Logger.d("Util", "getRegisteredCloudAccounts found: " + accounts.size());
                for (JSONObject obj : accounts) {
                    try {
                        CloudAccount cloudAccount = new CloudAccount(obj);
                        registered.add(cloudAccount);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return registered;
    }

    public static String getTimeStamp() {
        // Uses the device's default time zone. The US locale keeps the digits ASCII whatever the
        // user's language.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Removes colons, hyphens and whitespace, then pads odd-length input with a leading zero. For
     * example, "A:BC" becomes "ABC", then "0ABC", then {0x0A, 0xBC}.
     */
    public static byte[] hexToBytes(String hex) {
        hex = hex.replaceAll("[:\\-\\s]", "");
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    public static String rebrandStringIfHaveTalreLio(String source, String rebrand) {
        // Replaces every occurrence of the fixed literal, and returns the source unchanged if the
        // literal does not occur.
        return source.replace("LorvaLia ID Business", rebrand);
    }

    /**
     * One replace pass does not match overlapping pairs, so it repeats until no pair is left. For
     * example, "a\n\n\nb" becomes "a\n\nb" after the first pass and "a\nb" after the second.
     */
    public static String removeExtraNewLine(String source) {
        String result = source;
        while (true) {
            if (!result.contains("\n\n")) {
                return result;
            }
            result = result.replace("\n\n", "\n");
        }
    }

    /**
     * true only means the deregistration request was passed to the SDK; the outcome comes through
     * the callback.
     */
    public static boolean removeMfaAccount(Mfa sdk, JSONObject account, ISdkCallback callback) {
        Logger.d("Util", "removeMfaAccount");
        if (account == null) {
            Logger.w("Util", "removeMfaAccount > accountInfo is null");
            return false;
        }
        sdk.mfaDeregister(account, callback);

        return true;
    }

    /**
     * Starts a new line before every 16 bytes and puts "- " before the ninth byte of each row. A
     * nonzero offset only turns on a four-digit hex index prefix, and that index counts from 0,
     * not from offset. For example, 20 bytes with offset 1 give rows starting "0000: " and "0010:
     * ", the second holding 4 bytes.
     */
    public static String showBytes(String title, int offset, byte[] values) {
        if (values == null) {
            return "(null)";
        }
        if (title == null) {
            title = "";
        }
        StringBuilder result = new StringBuilder(title);
        for (int i = 0, length = values.length; i < length; i++) {
            if (i % 16 == 0) {
                result.append("\n");
                if (offset != 0) {
                    result.append(String.format("%04x: ", i));
                }
            } else if (i % 8 == 0) {
                result.append("- ");
            }
            result.append(String.format("%02x ", values[i]));
        }
        result.append("\n");

        return result.toString();
    }

    /**
     * Prints with no title and no index prefixes.
     */
    public static String showBytes(byte[] values) {
        return showBytes(null, 0, values);
    }
}
