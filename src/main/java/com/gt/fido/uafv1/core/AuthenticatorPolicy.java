/*
 * Holds a set of authenticator matching criteria, filling it from a JSON object and writing it
 * back out. parse reads each optional key, storing arrays only when they are present and
 * non-empty, then runs checkConformity, which rejects combinations that mix aaid with other
 * matching criteria or that lack required criteria when aaid is absent. JSON errors and rejected
 * combinations make parse return null. toJSONObject emits only non-null fields, so absent and
 * empty input arrays are both left out of the output.
 */
package com.gt.fido.uafv1.core;

import com.gt.fido.uafv1.client.DEBUG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorPolicy {
    /**
     * Each entry keeps its full input string, so writing back emits the same text.
     */
    private AaidKey[] aaids;
    private String[] vendorIDs;
    private KeyId[] keyIDs;
    /**
     * Boxed wrapper fields stay null when their key is absent; null means "not specified" both for
     * checkConformity and for toJSONObject.
     */
    private Integer userVerification;
    private Short keyProtection;
    private Short matcherProtection;
    private Integer attachmentHint;
    private Short tcDisplay;
    /**
     * Primitive arrays likewise stay null, never empty, when nothing was supplied.
     */
    private int[] authenticationAlgorithms;
    private String[] assertionSchemes;
    private short[] attestationTypes;
    private Integer authenticatorVersion;
    private ExtensionEntry[] exts;

    public AuthenticatorPolicy() {
        // do nothing
    }

    /**
     * Builds a policy matching one aaid and, when keyID is non-null, one key ID; this path does
     * not run checkConformity.
     */
    public AuthenticatorPolicy(String aaid, String keyID) {
        this.aaids = new AaidKey[1];
        this.aaids[0] = new AaidKey(aaid);
        if (keyID != null) {
            this.keyIDs = new KeyId[1];
            this.keyIDs[0] = new KeyId(keyID);
        }
    }

    /**
     * Either returns true or throws FidoException naming the offending field. With aaid present,
     * only keyIDs, attachmentHint, authenticatorVersion and exts may accompany it.
     */
    private boolean checkConformity() throws FidoException {
        // If neither aaids nor authenticationAlgorithms are specified, exception
        // If neither aaids nor assertionSchemes are specified, exception
        if (!DEBUG.ENABLE_CONFORMITY_CHECK) {
            // With the DEBUG flag off every combination is accepted.
            return true;
        }

        // General field conformity check on collected fields
        if (this.aaids != null) {
            // For example {"aaid":["X"],"keyIDs":["k"]} passes, but adding "userVerification":2
            // throws.
            if (this.vendorIDs != null) {
                throw new FidoException("Conformity error: aaid combined with venderID!");
            }
            if (this.userVerification != null) {
                throw new FidoException("Conformity error: aaid combined with userVerification!");
            }
            if (this.keyProtection != null) {
                throw new FidoException("Conformity error: aaid combined with keyProtection!");
            }
            if (this.matcherProtection != null) {
                throw new FidoException("Conformity error: aaid combined with matcherProtection!");
            }
            if (this.tcDisplay != null) {
                throw new FidoException("Conformity error: aaid combined with tcDisplay!");
            }
            if (this.authenticationAlgorithms != null) {
                throw new FidoException("Conformity error: aaid combined with authenticationAlgorithms!");
            }
            if (this.assertionSchemes != null) {
                throw new FidoException("Conformity error: aaid combined with assertionSchemes!");
            }
            if (this.attestationTypes != null) {
                throw new FidoException("Conformity error: aaid combined with attestationTypes!");
            }
        }

        // A policy with only authenticationAlgorithms [1] fails on the missing assertionSchemes;
        // since empty arrays are stored as null, "aaid":[] also counts as absent here.
        if (this.aaids == null) {
            // request needs aaid or it has to use authentication algorithms
            if (this.authenticationAlgorithms == null) {
                throw new FidoException("authenticationAlgorithms should not be null when aaid is null");
            }

            // request needs aaid or it has to use assertion schemes
            if (this.assertionSchemes == null) {
                throw new FidoException("assertionSchemes should not be null when aaid is null");
            }
        }

        return true;
    }

    public AuthenticatorPolicy parse(JSONObject json) {
        final String jsonKeyName_aaid = "aaid";
        final String jsonKeyName_vendorID = "vendorID";
        final String jsonKeyName_keyIDs = "keyIDs";
        final String jsonKeyName_userVerification = "userVerification";
        final String jsonKeyName_keyProtection = "keyProtection";
        final String jsonKeyName_matcherProtection = "matcherProtection";
        final String jsonKeyName_attachmentHint = "attachmentHint";
        final String jsonKeyName_tcDisplay = "tcDisplay";
        final String jsonKeyName_authenticationAlgorithms = "authenticationAlgorithms";
        final String jsonKeyName_attestationTypes = "attestationTypes";
        final String jsonKeyName_assertionSchemes = "assertionSchemes";
        final String jsonKeyName_exts = "exts";
        final String jsonKeyName_authnrVersion = "authenticatorVersion";

        try {
            // optJSONArray yields null when the key is missing or not an array, so a single aaid
            // given as a plain string is ignored, not rejected.
            JSONArray aaidArr = json.optJSONArray(jsonKeyName_aaid);
            if (aaidArr != null) {
                if (aaidArr.length() > 0) {
                    this.aaids = new AaidKey[aaidArr.length()];
                    for (int i = 0; i < aaidArr.length(); i++) {
                        // Each element goes through AaidKey's "#" split.
                        this.aaids[i] = new AaidKey(aaidArr.getString(i));
                    }
                }
            }

            JSONArray vendorIDArr = json.optJSONArray(jsonKeyName_vendorID);
            if (vendorIDArr != null) {
                if (vendorIDArr.length() > 0) {
                    this.vendorIDs = new String[vendorIDArr.length()];
                    for (int i = 0; i < vendorIDArr.length(); i++) {
                        this.vendorIDs[i] = vendorIDArr.getString(i);
                    }
                }
            }
            JSONArray keyIDsArr = json.optJSONArray(jsonKeyName_keyIDs);
            if (keyIDsArr != null) {
                if (keyIDsArr.length() > 0) {
                    this.keyIDs = new KeyId[keyIDsArr.length()];
                    for (int i = 0; i < keyIDsArr.length(); i++) {
                        this.keyIDs[i] = new KeyId(keyIDsArr.getString(i));
                    }
                }
            }
            // json.opt returns null for an absent key, which keeps the field unspecified; a
            // present value that is not an Integer, such as a string or a Long, makes the cast
            // throw ClassCastException, which the catch below does not cover, so it reaches the
            // caller.
            this.userVerification = (Integer) json.opt(jsonKeyName_userVerification);
            // has() guards these so an absent key stays null instead of becoming optInt's default
            // 0; a non-numeric value still yields 0, and the narrowing cast wraps values beyond
            // the short range, so 70000 becomes 4464.
            if (json.has(jsonKeyName_keyProtection)) {
                this.keyProtection = (short) json.optInt(jsonKeyName_keyProtection);
            }
            if (json.has(jsonKeyName_matcherProtection)) {
                this.matcherProtection = (short) json.optInt(jsonKeyName_matcherProtection);
            }
            this.attachmentHint = (Integer) json.opt(jsonKeyName_attachmentHint);
            if (json.has(jsonKeyName_tcDisplay)) {
                this.tcDisplay = (short) json.optInt(jsonKeyName_tcDisplay);
            }
            JSONArray authAlgsArr = json.optJSONArray(jsonKeyName_authenticationAlgorithms);
            if (authAlgsArr != null) {
                if (authAlgsArr.length() > 0) {
                    this.authenticationAlgorithms = new int[authAlgsArr.length()];
                    for (int i = 0; i < authAlgsArr.length(); i++) {
                        // getInt throws JSONException for a non-numeric entry, which turns the
                        // whole parse into null.
                        this.authenticationAlgorithms[i] = authAlgsArr.getInt(i);
                    }
                }
            }
            JSONArray assertionSchemesArr = json.optJSONArray(jsonKeyName_assertionSchemes);
            if (assertionSchemesArr != null) {
                if (assertionSchemesArr.length() > 0) {
                    this.assertionSchemes = new String[assertionSchemesArr.length()];
                    for (int i = 0; i < assertionSchemesArr.length(); i++) {
                        this.assertionSchemes[i] = assertionSchemesArr.getString(i);
                    }
                }
            }
            JSONArray attestTypesArr = json.optJSONArray(jsonKeyName_attestationTypes);
            if (attestTypesArr != null) {
                if (attestTypesArr.length() > 0) {
                    this.attestationTypes = new short[attestTypesArr.length()];
                    for (int i = 0; i < attestTypesArr.length(); i++) {
                        // Each entry is narrowed to short with the same wrapping as above.
                        this.attestationTypes[i] = (short) attestTypesArr.getInt(i);
                    }
                }
            }
            this.authenticatorVersion = (Integer) json.opt(jsonKeyName_authnrVersion);
            // Each entry must be a JSON object, or getJSONObject throws and parse returns null.
            JSONArray exts = json.optJSONArray(jsonKeyName_exts);
            if (exts != null && exts.length() > 0) {
                this.exts = new ExtensionEntry[exts.length()];
                for (int idx = 0; idx < exts.length(); idx++) {
                    this.exts[idx] = new ExtensionEntry().fromJson(exts.getJSONObject(idx));
                }
            }

            // Runs only after every field is filled, because the checks compare fields read from
            // different keys.
            if (checkConformity()) {
                return this;
            } else {
                return null;
            }
        } catch (JSONException | FidoException e) {
            // Fields already filled on this instance stay set even though null is returned.
            e.printStackTrace();
            return null;
        }
    }

    public AaidKey[] getAaids() {
        return this.aaids;
    }

    public String[] getAssertionSchemes() {
        return assertionSchemes;
    }

    public Integer getAttachmentHint() {
        return attachmentHint;
    }

    public short[] getAttestationTypes() {
        return attestationTypes;
    }

    public int[] getAuthenticationAlgorithms() {
        return authenticationAlgorithms;
    }

    public Integer getAuthenticatorVersion() {
        return authenticatorVersion;
    }

    public ExtensionEntry[] getExts() {
        return this.exts;
    }

    /**
     * Mirrors parse: the same keys, each written only when its field is non-null, with aaids
     * written as their raw strings.
     */
    public JSONObject toJSONObject() {
        final String jsonKeyName_aaid = "aaid";
        final String jsonKeyName_vendorID = "vendorID";
        final String jsonKeyName_keyIDs = "keyIDs";
        final String jsonKeyName_userVerification = "userVerification";
        final String jsonKeyName_keyProtection = "keyProtection";
        final String jsonKeyName_matcherProtection = "matcherProtection";
        final String jsonKeyName_attachmentHint = "attachmentHint";
        final String jsonKeyName_tcDisplay = "tcDisplay";
        final String jsonKeyName_authenticationAlgorithms = "authenticationAlgorithms";
        final String jsonKeyName_attestationTypes = "attestationTypes";
        final String jsonKeyName_assertionSchemes = "assertionSchemes";
        final String jsonKeyName_exts = "exts";
        final String jsonKeyName_authnrVersion = "authenticatorVersion";

        try {
            JSONObject json = new JSONObject();
            if (this.aaids != null) {
                JSONArray jArray = new JSONArray();
                for (AaidKey v : this.aaids) {
                    // AaidKey.toString returns the full input text, so "A#K" goes out unchanged.
                    jArray.put(v.toString());
                }
                json.put(jsonKeyName_aaid, jArray);
            }
            if (this.vendorIDs != null) {
                JSONArray jArray = new JSONArray();
                for (String v : this.vendorIDs) {
                    jArray.put(v);
                }
                json.put(jsonKeyName_vendorID, jArray);
            }
            if (this.keyIDs != null) {
                JSONArray jArray = new JSONArray();
                for (KeyId v : this.keyIDs) {
                    jArray.put(v.toString());
                }
                json.put(jsonKeyName_keyIDs, jArray);
            }
            if (this.userVerification != null) {
                json.put(jsonKeyName_userVerification, this.userVerification);
            }
            if (this.keyProtection != null) {
                // The Short wrapper is put as is, so the JSON holds a number.
                json.put(jsonKeyName_keyProtection, this.keyProtection);
            }
            if (this.matcherProtection != null) {
                json.put(jsonKeyName_matcherProtection, this.matcherProtection);
            }
            if (this.attachmentHint != null) {
                json.put(jsonKeyName_attachmentHint, this.attachmentHint);
            }
            if (this.tcDisplay != null) {
                json.put(jsonKeyName_tcDisplay, this.tcDisplay);
            }
            if (this.authenticationAlgorithms != null) {
                JSONArray jArray = new JSONArray();
                for (int v : this.authenticationAlgorithms) {
                    jArray.put(v);
                }
                json.put(jsonKeyName_authenticationAlgorithms, jArray);
            }
            if (this.assertionSchemes != null) {
                JSONArray jArray = new JSONArray();
                for (String v : this.assertionSchemes) {
                    jArray.put(v);
                }
                json.put(jsonKeyName_assertionSchemes, jArray);
            }
            if (this.attestationTypes != null) {
                JSONArray jArray = new JSONArray();
                for (short v : this.attestationTypes) {
                    jArray.put(v);
                }
                json.put(jsonKeyName_attestationTypes, jArray);
            }
            if (this.authenticatorVersion != null) {
                json.put(jsonKeyName_authnrVersion, this.authenticatorVersion);
            }
            // Extensions go out through each entry's toJson, the reverse of fromJson in parse.
            if (this.exts != null) {
                JSONArray exts = new JSONArray();
                for (ExtensionEntry e : this.exts) {
                    exts.put(e.toJson());
                }
                json.put(jsonKeyName_exts, exts);
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public KeyId[] getKeyIDs() {
        return this.keyIDs;
    }

    public Short getKeyProtection() {
        return keyProtection;
    }

    public Short getMatcherProtection() {
        return matcherProtection;
    }

    public Short getTcDisplay() {
        return tcDisplay;
    }

    public Integer getUserVerification() {
        return userVerification;
    }

    public String[] getVendorIDs() {
        return vendorIDs;
    }

    @Override
    public String toString() {
        try {
            // If toJSONObject returns null, the NullPointerException raised here is caught and
            // turned into a null result.
            return toJSONObject().toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
