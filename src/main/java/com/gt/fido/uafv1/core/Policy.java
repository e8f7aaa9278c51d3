/*
 * Holds an authenticator policy and converts it to and from JSON. The policy is a required list of
 * "accepted" groups, each an array of AuthenticatorPolicy criteria, plus an optional flat
 * "disallowed" array. parse(String) turns text into a JSONObject and delegates; parse(JSONObject)
 * builds every AuthenticatorPolicy and rejects the whole policy, returning null, if any one of
 * them fails. toJSONObject writes the same shape and produces nothing unless there is at least one
 * accepted group. The setters return this so calls can be chained.
 */
package com.gt.fido.uafv1.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy {
    /**
     * Each list element holds the criteria of one inner JSON array of "accepted", so the grouping
     * is kept.
     */
    private ArrayList<AuthenticatorPolicy[]> accepted;
    private AuthenticatorPolicy[] disallowed;

    public Policy() {
    }

    public Policy parse(String policy) {
        JSONObject jo;
        try {
            jo = new JSONObject(policy);
            return this.parse(jo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Policy parse(JSONObject policy) {
        try {
            JSONArray acceptArray = policy.getJSONArray("accepted");
            // getJSONArray throws rather than returning null when the key is missing, so this test
            // is what rejects "accepted": [].
            if (acceptArray == null || acceptArray.length() <= 0)
                throw new FidoException("[accepted] should not be empty!");
            this.accepted = new ArrayList<>();
            for (int i = 0; i < acceptArray.length(); i++) {
                JSONArray array = acceptArray.getJSONArray(i);
                // An inner group may be empty; only the outer array must have at least one entry.
                AuthenticatorPolicy[] policies = new AuthenticatorPolicy[array.length()];
                for (int j = 0; j < array.length(); j++) {
                    AuthenticatorPolicy policy1 = new AuthenticatorPolicy();
                    policies[j] = policy1.parse(array.getJSONObject(j));
                    // AuthenticatorPolicy.parse signals failure with null; it is turned into an
                    // exception that names the offending JSON.
                    if (policies[j] == null)
                        throw new FidoException("Invalid MatchCriteria: " + array.getJSONObject(j).toString());
                }
                this.accepted.add(policies);
            }

            // disallowed is optional. If any entry fails to parse, the whole policy is rejected.
            JSONArray disallowedArray = policy.optJSONArray("disallowed");
            // An empty "disallowed" array leaves the field null, so toJSONObject then leaves out
            // the key.
            if (disallowedArray != null && disallowedArray.length() > 0) {
                this.disallowed = new AuthenticatorPolicy[disallowedArray.length()];
                for (int i = 0; i < disallowedArray.length(); i++) {
                    AuthenticatorPolicy policy1 = new AuthenticatorPolicy();
                    this.disallowed[i] = policy1.parse(disallowedArray.getJSONObject(i));
                    if (this.disallowed[i] == null)
                        throw new FidoException("Invalid MatchCriteria: " + disallowedArray.getJSONObject(i).toString());
                }
            }
            return this;
        } catch (JSONException | FidoException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<AuthenticatorPolicy[]> getAccepted() {
        return accepted;
    }

    public Policy setAccepted(ArrayList<AuthenticatorPolicy[]> accepted) {
        this.accepted = accepted;
        return this;
    }

    public AuthenticatorPolicy[] getDisallowed() {
        return disallowed;
    }

    public Policy setDisallowed(AuthenticatorPolicy[] disallowed) {
        this.disallowed = disallowed;
        return this;
    }

    public JSONObject toJSONObject() {
        // Returns null both when accepted is null and when it is empty; toString then catches the
        // resulting NullPointerException and returns null.
        if (this.accepted == null || this.accepted.size() == 0)
            return null;
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONArray acceptArray = new JSONArray();
            for (AuthenticatorPolicy[] mca : this.accepted) {
                JSONArray array = new JSONArray();
                for (AuthenticatorPolicy mc : mca) {
                    array.put(mc.toJSONObject());
                }
                acceptArray.put(array);
            }
            json.put("accepted", acceptArray);
            // An empty but non-null disallowed array is written as "disallowed": [].
            if (this.disallowed != null) {
                JSONArray denyArray = new JSONArray();
                for (AuthenticatorPolicy aaid : this.disallowed) {
                    denyArray.put(aaid.toJSONObject());
                }
                json.put("disallowed", denyArray);
            }
        } catch (Exception e) {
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
