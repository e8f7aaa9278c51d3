/*
 * Packs a FIDO UAF key handle from a 32-byte access token, a private-key tag and a username of at
 * most 128 bytes, then encrypts it with an AES key held by TokenApi. The AES key alias is the
 * URL-safe Base64 of the access token, so each token has its own key and unwrap needs the same
 * token to decrypt. wrap builds and encrypts the record, and unwrap decrypts a handle and checks
 * the stored token against the one supplied. Both methods return null on any failure.
 */
package com.gt.fido.uafv1.authenticator;

import android.content.Context;

import com.gt.common.Base64Util;
import com.gt.fido.crypto.ECKeyPair;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.crypto.TokenApiReturn;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.rpclientsdk.RPCode;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class KeyHandleRecord {
	private final int keyTagLength = ECKeyPair.getKeyTagLength();
	private byte[] khAccessToken;
	private byte[] uauthPriv;
	private byte[] username;
	private byte[] rawKeyHandle;

	public KeyHandleRecord() {

	}

	/**
	 * Sizes are checked before anything is stored; the tag length comes from ECKeyPair.
	 */
	public KeyHandleRecord(byte[] khAccessToken, byte[] uauthPriv, byte[] username) throws FidoException {

		if (khAccessToken.length != 32) {
			throw new FidoException("Invalid length of KHAccessToken! wrong length = " + khAccessToken.length);
		}
		if (uauthPriv.length != keyTagLength) {
			throw new FidoException("Invalid length of UAuth_priv! wrong length = " + uauthPriv.length);
		}
		if (username.length > 128) {
			throw new FidoException("Invalid length of username! wrong length = " + username.length);
		}

		this.khAccessToken = khAccessToken;
		this.uauthPriv = uauthPriv;
		this.username = username;
	}

	/**
	 * Creates the key only when the lookup reports TOKEN_AES_KeyNotFound; a failed creation throws
	 * with its return code.
	 */
	private SecretKey getOrCreateAesKey(TokenApi token, String ksAlias) throws FidoException {
		TokenApiReturn ret = token.find_AESKey(ksAlias);
		// key not found yet: create it
		if (ret.ck_rv == RPCode.TOKEN_AES_KeyNotFound) {
			ret = token.generate_AESKey(ksAlias);
			if (ret.ck_rv != 0) {
				throw new FidoException(ret.ck_rv, "generate_AESKey failed");
			}
		}
		return (SecretKey) ret.extra;
	}

	/**
	 * Decrypted layout: 32-byte token, keyTagLength-byte tag, one length byte, then the username.
	 * With a 5-byte username the plaintext is 38 + keyTagLength bytes, and the byte at index
	 * keyTagLength + 32 must equal 5. The field keeps the encrypted input, while the local
	 * rawKeyHandle holds the plaintext.
	 */
	public KeyHandleRecord unwrap(Context context, byte[] hKeyHandle, byte[] hKHAccessToken) {
		try {
			rawKeyHandle = hKeyHandle;

			TokenApi token = new TokenApi(context).init();
			String ksAlias = Base64Util.encodeBase64UrlSafe(hKHAccessToken);
			TokenApiReturn ret = token.do_AES_decrypt(ksAlias, hKeyHandle);
			if (ret.ck_rv != 0) {
				throw new FidoException(ret.ck_rv, "do_AES_decrypt failed");
			}
			byte[] rawKeyHandle = (byte[]) ret.extra;

			if (rawKeyHandle.length < keyTagLength + 32 + 1) {
				//rawKeyhandle至少要包含keyTag+32(KHAccessToken)+1(username length)
				throw new FidoException("Invalid length of RawKeyHandle");
			}
			int usernameLength = rawKeyHandle.length - 32 - keyTagLength - 1;
			// Both sides are cast to byte, so a 128-byte name stored as -128 still matches.
			if (rawKeyHandle[keyTagLength + 32] != (byte) usernameLength) {
				throw new FidoException("Username length does not match!");
			}
			
			khAccessToken = new byte[32];
			uauthPriv = new byte[keyTagLength];
			username = new byte[rawKeyHandle.length - 32 - keyTagLength - 1];
			System.arraycopy(rawKeyHandle, 0, khAccessToken, 0, 32);
			System.arraycopy(rawKeyHandle, 32, uauthPriv, 0, keyTagLength);
			System.arraycopy(rawKeyHandle, keyTagLength + 32 + 1, username, 0, usernameLength);

			// A handle decrypted under this alias must also carry the same token inside it.
			if (!Arrays.equals(khAccessToken, hKHAccessToken)) {
				//当前的accessToken与keyhandle中存储的KHAccessToken不一致
				throw new FidoException("Wrong khAccessToken! failed to unwrap!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return this;
	}

	public byte[] getRawKeyHandle() {
		return rawKeyHandle;
	}

	public byte[] wrap(Context context) {
		try {
			ByteArrayOutputStream bosRawKeyHandle = new ByteArrayOutputStream();
			bosRawKeyHandle.write(khAccessToken);
			bosRawKeyHandle.write(uauthPriv);
			// A single length byte; the constructor caps usernames at 128 so the length fits in
			// it.
			bosRawKeyHandle.write((byte) username.length);
			bosRawKeyHandle.write(username);

			byte[] rawKeyHandle = bosRawKeyHandle.toByteArray();

			TokenApi token = new TokenApi(context).init();
			String ksAlias = Base64Util.encodeBase64UrlSafe(khAccessToken);
			// Makes sure the AES key for this alias exists before encrypting.
			getOrCreateAesKey(token, ksAlias);
			TokenApiReturn ret = token.do_AES_encrypt(ksAlias, rawKeyHandle);
			if (ret.ck_rv != 0) {
				throw new FidoException(ret.ck_rv, "do_AES_encrypt failed");
			}

			// The encrypted bytes are also kept so getRawKeyHandle returns them after wrap.
			this.rawKeyHandle = (byte[]) ret.extra;
			return this.rawKeyHandle;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getKhAccessToken() {
		return khAccessToken;
	}


	public byte[] getUauthPriv() {
		return uauthPriv;
	}


	public byte[] getUsername() {
		return username;
	}

}
