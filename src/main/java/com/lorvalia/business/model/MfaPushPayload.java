package com.lorvalia.business.model;

import android.graphics.Bitmap;

import com.lorvalia.business.MainService;
import com.talrelio.mfasdk.MfaCommand;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request waiting for the user's approval: a push from the MFA server (parse), or a request a
 * computer sent over Bluetooth (the three-string constructor). Field names follow the push JSON:
 * "username", "providerId", "expired" (epoch ms), "display_name", "ip", "body", "companyName",
 * "companyLogo", and for a computer unlock over the internet "gtid": {"auth_cmd": base64url CTAP
 * command}, which the app answers with the extra {"gtid": {"auth_response": ...}}.
 */
public class MfaPushPayload {
    public String username;
    public String domainName;
    public String providerId;
    public String display_name = "";
    public String ip = "";
    public String body;
    public String companyName;
    public String companyLogo;
    public JSONObject gtid;
    public String auth_cmd;
    public JSONObject authExtra;
    // Set from auth_cmd by FiniteStateMachine.preCheckAuthRequestNo.
    public String computer_id;
    public int requestSerial;
    public boolean fromFcm;
    public long expired;
    public long expiredTime;
    public String expireTimeString;

    private final JSONObject json;
    private final String payloadString;

    private MfaPushPayload(JSONObject json, String payloadString) {
        this.json = json;
        this.payloadString = payloadString;
    }

    /**
     * A Bluetooth request; it expires when the computer stops waiting for the approval.
     */
    public MfaPushPayload(String auth_cmd, String domainName, String username) {
        this(new JSONObject(), null);
        this.auth_cmd = auth_cmd;
        this.domainName = domainName;
        this.username = username;
        try {
            json.put("username", username);
            json.put("gtid", new JSONObject().put("auth_cmd", auth_cmd));
        } catch (JSONException ignored) {
        }
        setExpiredTime(System.currentTimeMillis() + MainService.LOGIN_TIME_OUT);
    }

    /**
     * Returns null when the text is no JSON or has no username.
     */
    public static MfaPushPayload parse(String payloadString) {
        try {
            JSONObject json = new JSONObject(payloadString);
            MfaPushPayload payload = new MfaPushPayload(json, payloadString);
            payload.username = json.getString("username");
            payload.providerId = json.optString("providerId", null);
            payload.display_name = json.optString("display_name", "");
            payload.ip = json.optString("ip", "");
            payload.body = json.optString("body", null);
            payload.companyName = json.optString("companyName", null);
            payload.companyLogo = json.optString("companyLogo", null);
            payload.gtid = json.optJSONObject("gtid");
            if (payload.gtid != null) {
                payload.auth_cmd = payload.gtid.optString("auth_cmd", null);
            }
            payload.expired = json.optLong("expired");
            payload.setExpiredTime(payload.expired);
            return payload;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    private void setExpiredTime(long time) {
        expiredTime = time;
        expireTimeString = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(time));
    }

    /**
     * A registration waits for the PIN on the computer as well.
     */
    public void extendRegistrationTimeout() {
        setExpiredTime(System.currentTimeMillis() + MainService.LOGIN_TIME_OUT_WINDOWS_PIN);
    }

    public MfaCommand getMfaCommand() {
        return Globals.mMfa.mfaGetCommand(getPayloadString());
    }

    /**
     * The text as it arrived (the Bluetooth form has none, so its JSON).
     */
    public String getPayloadString() {
        return payloadString != null ? payloadString : toJsonString();
    }

    public String toJsonString() {
        return json.toString();
    }

    public Bitmap getCompanyLogo() {
        return CloudAccount.getCompanyLogo(companyLogo);
    }
}
