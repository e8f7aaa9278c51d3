/*
 * Represents a registration request made of a header, a challenge, a username and a policy, read
 * from and written to the JSON keys "header", "challenge", "username" and "policy".
 * parse(JSONObject) reads these fields in that order and checks each one. It hands header and
 * policy decoding to Header.parse and Policy.parse and treats their null result as failure. Any
 * failure prints a stack trace and returns null, and fields set before the failure remain on this
 * instance. toJSONObject needs all four fields and returns null if any one is missing.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest {
    private Header header;
    private Challenge challenge;
    private String username;
    private Policy policy;

    public RegisterRequest() {
    }

    /**
     * The challenge string is wrapped in a Challenge without the length checks that parse applies.
     */
    public RegisterRequest(Header header, String challenge, String username, Policy policy) {
        this.header = header;
        this.challenge = new Challenge(challenge);
        this.username = username;
        this.policy = policy;
    }

    public RegisterRequest parse(String data) {
        JSONObject json = null;
        try {
            json = new JSONObject(data);
            return this.parse(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public RegisterRequest parse(JSONObject json) {
        try {
            JSONObject jsonHeader = json.getJSONObject("header");
            this.header = new Header();
            // parse returns null on failure, so the result is reassigned and checked before the
            // op test.
            this.header = header.parse(jsonHeader);
            if (header == null)
                throw new FidoException("null header");
            // Only a header whose op is Reg is accepted; a header for any other operation is
            // rejected here.
            if (header.getOperation() != Operation.Reg)
                throw new FidoException("header.op type not match: " + header.getOperation());
            String chal = json.getString("challenge");
            if (chal == null || chal.isEmpty())
                throw new FidoException("null challenge");
            // Length in chars must be between 8 and 64 inclusive: a 7-char challenge fails, 8 and
            // 64 pass, and 65 fails.
            if (chal.length() < 8 || chal.length() > 64)
                throw new FidoException("invalid challenge length: " + chal.length());
            this.challenge = new Challenge(chal);
            this.username = json.getString("username");
            // The literal text "null" is rejected together with empty names.
            if (this.username == null || this.username.isEmpty() || this.username.equals("null"))
                throw new FidoException("null username");
            // The limit counts bytes in the default charset, so a name shorter than 128 characters
            // can still exceed it when it uses multibyte characters.
            if (this.username.getBytes().length > 128)
                throw new FidoException("username too long");
            JSONObject jsonPolicy = json.getJSONObject("policy");
            this.policy = new Policy();
            this.policy = policy.parse(jsonPolicy);
            // Policy.parse already rejects an empty accepted list, so a non-null policy here has
            // at least one accepted group.
            if (this.policy == null)
                throw new FidoException("null policy");
            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Challenge getChallenge() {
        return challenge;
    }

    public Header getHeader() {
        return header;
    }

    public Policy getPolicy() {
        return policy;
    }

    public String getUsername() {
        return username;
    }


    public JSONObject toJSONObject() {
        // Returns null instead of writing partial JSON when any required field is missing.
        if (this.header == null || this.challenge == null || this.username == null || this.policy == null)
            return null;
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("header", this.header.toJSONObject());
            json.put("challenge", this.challenge.toString());
            json.put("username", this.username);
            // If the policy's toJSONObject returns null, put with a null value leaves the "policy"
            // key out.
            json.put("policy", this.policy.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            return this.toJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }
}
