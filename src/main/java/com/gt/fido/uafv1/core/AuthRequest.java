/*
 * Holds one authentication request (header, challenge, policy and an optional transaction list)
 * and converts it to and from org.json objects. parseFromString and parseFromJson fill the fields
 * of the instance they are called on and return that same instance. They return null when the JSON
 * is malformed or a check fails. toJson and toString go the other way and give null while header,
 * challenge or policy is unset. A failed parse can leave some fields already assigned from the
 * partial run, so reuse an instance only after a successful parse.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest {
    private Header header;
    private Challenge challenge;
    private TransactionContent[] transactions;
    private Policy policy;

    public AuthRequest() {
    }

    public AuthRequest(Header header, Challenge challenge, TransactionContent[] transactions, Policy policy) {
        this.header = header;
        this.challenge = challenge;
        this.transactions = transactions;
        this.policy = policy;
    }

    /**
     * Wraps parseFromJson. Text that is not a JSON object is printed to stderr and yields null
     * instead of an exception.
     */
    public AuthRequest parseFromString(String jsonString) {
        try {
            return parseFromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The checks run in order: the header must parse and carry Operation.Auth, the challenge must
     * be 8 to 64 characters, and then the policy must parse. Any failure prints the stack trace
     * and returns null, but fields assigned before the failure stay set on this object.
     */
    public AuthRequest parseFromJson(JSONObject authRequestJson) {
        try {
            JSONObject headerJson = authRequestJson.getJSONObject("header");
            header = new Header().parse(headerJson);
            if (header == null) {
                throw new FidoException("null header");
            }
            if (header.getOperation() != Operation.Auth) {
                throw new FidoException("header.op type not match: " + header.getOperation());
            }
            // getString throws JSONException when the key is absent, so a missing challenge ends
            // in the catch. For example, a 7-character challenge fails the length test and a
            // 64-character one passes.
            String challengeString = authRequestJson.getString("challenge");
            if (challengeString == null || challengeString.isEmpty()) {
                throw new FidoException("null challenge");
            }
            if (challengeString.length() < 8 || challengeString.length() > 64) {
                throw new FidoException("invalid challenge length: " + challengeString.length());
            }
            // The constructor also runs the string through EncodingUtil.decodeBase64UrlSafe to
            // fill the challenge's byte form.
            challenge = new Challenge(challengeString);
            JSONObject policyJson = authRequestJson.getJSONObject("policy");
            policy = new Policy().parse(policyJson);
            if (policy == null) {
                throw new FidoException("null policy");
            }
            // The transaction array is optional. When it is absent or empty, transactions keeps
            // its previous value, which is null on a fresh instance.
            JSONArray transactionJsonArray = authRequestJson.optJSONArray("transaction");
            if (transactionJsonArray!=null && transactionJsonArray.length() > 0) {
                transactions = new TransactionContent[transactionJsonArray.length()];
                for (int n = 0; n < transactionJsonArray.length(); n++) {
                    // Each element must be a JSON object; otherwise getJSONObject throws and the
                    // whole parse returns null.
                    transactions[n] = new TransactionContent().fromJson(transactionJsonArray.getJSONObject(n));
                }
            }
            return this;

        } catch (JSONException | FidoException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Challenge getChallenge() {
        return challenge;
    }

    public Header getHeader() {
        return header;
    }

    /**
     * Returns null rather than a partial object when a required part is missing. The "transaction"
     * key is written only when transactions is non-null, so a request parsed without transactions
     * round-trips without that key.
     */
    public JSONObject toJson() {
        try {
            if (header == null || challenge == null || policy == null) return null;
            JSONObject res = new JSONObject();
            res.put("header", header.toJSONObject());
            res.put("challenge", challenge.toString());
            res.put("policy", policy.toJSONObject());
            if (transactions != null) {
                JSONArray transactionJsonArray = new JSONArray();
                for (TransactionContent transaction : transactions) {
                    transactionJsonArray.put(transaction.toJson());
                }
                res.put("transaction", transactionJsonArray);
            }
            return res;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Policy getPolicy() {
        return policy;
    }

    public TransactionContent[] getTransactions() {
        return transactions;
    }

    @Override
    public String toString() {
        try {
            // toJson gives null when required parts are missing. The resulting
            // NullPointerException is caught here, so toString returns null in that case.
            return toJson().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
}
