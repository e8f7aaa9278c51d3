/*
 * Loads a metadata statement from a JSON string into typed fields through parseJson, which fills
 * this object in place and returns it. The getters only read what parseJson stored, so they give
 * null or zero until it has run. Nested user verification details become an array of
 * VerificationMethodANDCombinations, each holding VerificationMethodDescriptor entries. PNG
 * characteristics are parsed by PngCharacteristics.fromJson.
 */
package com.gt.fido.uafv1.core.metadata;

import com.gt.fido.uafv1.core.PngCharacteristics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An authenticator's FIDO UAF metadata statement (JSON), with the fields the authenticator reads.
 * tcDisplayContentType and tcDisplayPNGCharacteristics are optional; the rest are required.
 */
public class Metadata {
    private String aaid;
    private String description;
    private short authenticatorVersion;
    private String assertionScheme;
    private int authenticationAlgorithm;
    private short[] attestationTypes;
    /**
     * The outer array has one entry per element of userVerificationDetails, and each entry's
     * methods has one descriptor per object in that element's inner array.
     */
    private VerificationMethodANDCombinations[] userVerificationDetails;
    private short keyProtection;
    private short matcherProtection;
    private String tcDisplayContentType;
    private PngCharacteristics[] tcDisplayPngCharacteristics;

    /** One set of user verification methods that are all used together. */
    public static class VerificationMethodANDCombinations {
        private VerificationMethodDescriptor[] methods;

        public VerificationMethodDescriptor[] getMethods() {
            return methods;
        }
    }

    public static class VerificationMethodDescriptor {
        private long userVerification;

        public long getUserVerification() {
            return userVerification;
        }
    }

    /**
     * Throws JSONException on the first required key that is missing or of the wrong type. Fields
     * assigned before that point keep their new values, so a failed parse leaves the object partly
     * updated.
     */
    public Metadata parseJson(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        aaid = json.getString("aaid");
        description = json.getString("description");
        // Read as int and narrowed to short, so values above 32767 wrap: 40000 becomes -25536. The
        // same narrowing applies to attestationTypes, keyProtection and matcherProtection.
        authenticatorVersion = (short) json.getInt("authenticatorVersion");
        assertionScheme = json.getString("assertionScheme");
        authenticationAlgorithm = json.getInt("authenticationAlgorithm");
        JSONArray types = json.getJSONArray("attestationTypes");
        attestationTypes = new short[types.length()];
        for (int i = 0; i < types.length(); i++)
            attestationTypes[i] = (short) types.getInt(i);
        JSONArray details = json.getJSONArray("userVerificationDetails");
        userVerificationDetails = new VerificationMethodANDCombinations[details.length()];
        for (int i = 0; i < details.length(); i++) {
            // Each element must itself be an array of objects that carry a numeric
            // userVerification, which is kept as a long.
            JSONArray methods = details.getJSONArray(i);
            userVerificationDetails[i] = new VerificationMethodANDCombinations();
            userVerificationDetails[i].methods = new VerificationMethodDescriptor[methods.length()];
            for (int j = 0; j < methods.length(); j++) {
                userVerificationDetails[i].methods[j] = new VerificationMethodDescriptor();
                userVerificationDetails[i].methods[j].userVerification = methods.getJSONObject(j).getLong("userVerification");
            }
        }
        keyProtection = (short) json.getInt("keyProtection");
        matcherProtection = (short) json.getInt("matcherProtection");
        // Unlike the keys above, a missing tcDisplayContentType does not throw.
        tcDisplayContentType = json.optString("tcDisplayContentType");
        JSONArray pngs = json.optJSONArray("tcDisplayPNGCharacteristics");
        // If the key is absent or is not an array, the field keeps its previous value, which is
        // null on a fresh object.
        if (pngs != null) {
            tcDisplayPngCharacteristics = new PngCharacteristics[pngs.length()];
            for (int i = 0; i < pngs.length(); i++)
                tcDisplayPngCharacteristics[i] = new PngCharacteristics().fromJson(pngs.getJSONObject(i));
        }
        return this;
    }

    public String getAaid() {
        return aaid;
    }

    public String getDescription() {
        return description;
    }

    public short getAuthenticatorVersion() {
        return authenticatorVersion;
    }

    public String getAssertionScheme() {
        return assertionScheme;
    }

    public int getAuthenticationAlgorithm() {
        return authenticationAlgorithm;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in this object.
     */
    public short[] getAttestationTypes() {
        return attestationTypes;
    }

    public VerificationMethodANDCombinations[] getUserVerificationDetails() {
        return userVerificationDetails;
    }

    public short getKeyProtection() {
        return keyProtection;
    }

    public short getMatcherProtection() {
        return matcherProtection;
    }

    public String getTcDisplayContentType() {
        return tcDisplayContentType;
    }

    public PngCharacteristics[] getTcDisplayPngCharacteristics() {
        return tcDisplayPngCharacteristics;
    }
}
