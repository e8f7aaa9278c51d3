/*
 * Holds the authenticator's GetInfo reply as public fields with no logic: a status, an index and
 * one Info per authenticator, each with a nested AuthenticatorMetadata.
 */
package com.gt.fido.uafv1.core.cmd;

import com.gt.fido.uafv1.core.PngCharacteristics;

/**
 * GetInfo reply of the authenticator: status and one Info per authenticator.
 */
public class GetInfoResponse {
    public int status;
    public byte authenticatorIndex;
    /**
     * Starts as a one-slot array whose element is null until a caller sets it.
     */
    public Info[] authenticators = new Info[1];

    public static class Info {
        public byte authenticatorIndex;
        public byte[] aaid;
        /**
         * Created up front so its fields can be set without a null check.
         */
        public AuthenticatorMetadata authenticatorMetadata = new AuthenticatorMetadata();
        public byte[] tcDisplayContentType;
        public PngCharacteristics[] tcDisplayPngCharacteristics;
        public byte[] assertionScheme;
        public short[] attestationTypes;
        public String[] supportedExtensions;
    }

    public static class AuthenticatorMetadata {
        public short authenticatorType;
        public byte maxKeyHandles;
        public int userVerification;
        public short keyProtection;
        public short matcherProtection;
        public short transactionConfirmationDisplay;
        public int authenticationAlgorithm;
    }
}
