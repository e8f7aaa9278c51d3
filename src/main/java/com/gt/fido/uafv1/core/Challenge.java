/*
 * Holds a challenge string with its base64url-decoded bytes, plus an optional timestamp, origin
 * and app ID set through chained setters that each return this.
 */
package com.gt.fido.uafv1.core;

public class Challenge
{
    /**
     * Stays 0 until setTimestamp is called.
     */
    private long timestamp;
    private String challenge;
    private byte[] challengeBytes;
    private String origin;
    private String appId;

    public Challenge() {

    }

    public Challenge(String challenge) {
        setChallenge(challenge);
    }

    public Challenge setReserved(int l) {
        return this;
    }

    public Challenge setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }
    public Challenge setOrigin(String origin) {
        this.origin = origin;
        return this;
    }
    public Challenge setKeyValue(String key, String value) {
        return this;
    }
    public byte[] getChallengeBytes() {
        return challengeBytes;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public Challenge setAppId(String appId) {
        this.appId = appId;
        return this;
    }
    public String getOrigin() {
        return origin;
    }
    /**
     * Keeps the string and its decoded bytes in step. Assign the challenge only through this
     * method so that getChallengeBytes matches getChallenge.
     */
    public Challenge setChallenge(String challenge) {
        this.challenge = challenge;
        this.challengeBytes = EncodingUtil.decodeBase64UrlSafe(challenge);
        return this;
    }
    public String getAppId() {
        return appId;
    }
    public String getChallenge()
    {
        return challenge;
    }

    public boolean isSupported() {
        return false;
    }

    @Override
    public String toString() {
        // Returns the raw string, which AuthRequest.toJson writes as the "challenge" value. It is
        // null when no challenge was set.
        return challenge;
    }
}
