/*
 * Acts as a FIDO UAF authenticator backed by a token API that holds EC keys: it reports metadata,
 * registers new keys, signs authentication assertions and deletes keys on deregistration. In each
 * of these four operations the response status starts at a generic failure code and is replaced by
 * a specific code before each deliberate throw. The status becomes SUCC only at the end, and the
 * catch blocks only log. Register and authenticate both require a login through
 * TokenLoginActivity, build TLV structures that the token signs, and share per-AAID counters kept
 * in preferences. Register returns a wrapped key handle, which authenticate and deregister later
 * unwrap to recover the key tag.
 */
package com.gt.fido.uafv1.authenticator;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.gt.common.Base64Util;
import com.gt.common.ByteUtils;
import com.gt.common.SdkLog;
import com.gt.fido.crypto.ECKeyPair;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.crypto.TokenApiReturn;
import com.gt.fido.uafv1.asm.AsmTokenManager;
import com.gt.fido.uafv1.asm.AsmUtils;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.Tlv;
import com.gt.fido.uafv1.core.UafConstants;
import com.gt.fido.uafv1.core.command.AuthenticateArgs;
import com.gt.fido.uafv1.core.command.AuthenticateRequest;
import com.gt.fido.uafv1.core.command.AuthenticateResponse;
import com.gt.fido.uafv1.core.command.DeregisterRequest;
import com.gt.fido.uafv1.core.command.DeregisterResponse;
import com.gt.fido.uafv1.core.command.RegisterRequest;
import com.gt.fido.uafv1.core.command.RegisterResponse;
import com.gt.fido.uafv1.core.metadata.Metadata;
import com.gt.rpclientsdk.RPCode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class UafAuthenticator {
	public static final byte FLAG_CLEAR = 0;
	public static final byte FLAG_SET = 1;
	/**
	 * Reported to callers as the authenticator type in getMetadata.
	 */
	private short userVerificationMode = (short)56;
	private byte authenticatorIndex = 0;
	/**
	 * Reported as maxKeyHandles in getMetadata.
	 */
	private byte attestationFormat = 1;
	/**
	 * Written into the assertion info in both register (bytes 3 and 4 of 7) and authenticate
	 * (bytes 3 and 4 of 5).
	 */
	private short uafVersion = 2;
	/**
	 * 1*256+1 = 257 = 0x0101, so as a little-endian short it writes the bytes 01 01 at the end of
	 * register's assertion info.
	 */
	private short deviceVersion = 1 * 256 + 1;

	/**
	 * register rejects any request whose attestationType differs from this code.
	 */
	private short attestationTypeCode = UafConstants.TAG_ATTESTATION_BASIC_FULL;
	private final String tag = UafAuthenticator.class.getSimpleName();
	/**
	 * Field initializers run before the constructor body, so this context is already set when the
	 * constructor builds TokenApi, and the asset reads use it as well.
	 */
	private Context context = com.gt.fido.uafv1.client.AppContext.getContext();

	/**
	 * Names the asset files (aaid + ".crt", aaid + ".json"), keys the two preference counters, and
	 * fills the AAID TLV of every assertion built here.
	 */
	private String aaid = "0019#1005";
	private byte flags = FLAG_CLEAR;

	/**
	 * Tag under which the attestation key pair is looked up in the token.
	 */
	private String attestationKeyTag = "ecdsa_pri.ATT_0019_1005";
	private TokenApi tokenApi;

	private int versionNumber = 1;

	private boolean verified = false;
	private String authenticatorDescription = "GO-Trust new BioSE";
	private String displayName = "GO-Trust new BioSE";

	public UafAuthenticator() {
		tokenApi = new TokenApi(context).init();
	}

	/**
	 * Reads the per-AAID register counter from preferences, adds steps, then stores and returns
	 * the new value, so steps of 0 only reads it. Example: stored 2 with steps 1 stores and
	 * returns 3.
	 */
	private int nextRegisterCounter(int steps) {
		String prefKey = "REGISTER_COUNTER_" + aaid;
		int counter = AsmUtils.getPrefInt(prefKey, 0);
		counter += steps;
		AsmUtils.setPrefInt(prefKey, counter);
		return counter;
	}

	/**
	 * Uses the same read-add-store scheme under a separate key, so the sign and register counts
	 * advance independently; register passes 0 and authenticate passes 1.
	 */
	private int nextSignCounter(int steps) {
		String prefKey = "SIGN_COUNTER_" + aaid;
		int counter = AsmUtils.getPrefInt(prefKey, 0);
		counter += steps;
		AsmUtils.setPrefInt(prefKey, counter);
		return counter;
	}

	/**
	 * Finds the attestation key by tag and, if it is absent, imports it once and looks again. A
	 * failed import is only logged, so the second lookup alone decides whether this throws.
	 */
	private ECKeyPair getAttestationKeyPair () throws FidoException {
		ECKeyPair aKeyPair = new ECKeyPair(attestationKeyTag);
		if (tokenApi.findECKeyPair_usingKeyTag(aKeyPair).ck_rv != 0) {
			Log.w(tag, "importAttestationKey1005");
			if (tokenApi.importAttestationKey_0019_1005().ck_rv != 0) {
				Log.e(tag, "Failed to put attestation key!");
			}
		}
		if (tokenApi.findECKeyPair_usingKeyTag(aKeyPair).ck_rv != 0) {
			throw new FidoException("Attestation key not found!");
		}
		return aKeyPair;
	}

	/**
	 * Reads the PEM certificate asset, drops the BEGIN and END marker lines, joins the remaining
	 * Base64 lines and decodes them to DER bytes. Any failure, such as a missing asset or bad
	 * Base64, is logged and yields null.
	 */
	private byte[] loadAttestationCertificate() {
		AssetManager manager = context.getAssets();

		try {
			InputStream is = manager.open(aaid + ".crt");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			StringBuilder sbTemp = new StringBuilder();
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				if (line.contains("BEGIN CERTIFICATE") || line.contains("END CERTIFICATE")) {
					continue;
				}
				sbTemp.append(line);
			}
			return Base64Util.decodeBase64(sbTemp.toString());
		}
		catch (Exception exp) {
			SdkLog.t(tag, exp);
		}
		return null;
	}

	/**
	 * Reads the whole JSON asset in 1 KB chunks until read returns -1, decodes it as UTF-8 and
	 * parses it. Any exception is logged and null is returned; getMetadata checks for that null.
	 */
	private Metadata loadMetadata() {
		AssetManager manager = context.getAssets();

		try {
			InputStream is = manager.open(aaid + ".json");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int len;
			while((len = is.read(buf)) > -1) {
				baos.write(buf, 0, len);
			}

			byte rawData[] = baos.toByteArray();
			String jsonString = new String(rawData, "UTF-8");

			return new Metadata().parseJson(jsonString);
		}
		catch (Exception exp) {
			SdkLog.t(tag, exp);
		}
		return null;
	}

	/**
	 * Deletes the registered key named in the key handle. Each check sets its own code before
	 * throwing, so the code of the first failed step is returned, and SUCC is returned only when
	 * the token deletes the key.
	 */
	public DeregisterResponse deregister(DeregisterRequest request){
		DeregisterResponse deregisterResponse = new DeregisterResponse();
		deregisterResponse.status = RPCode.AUT_DEREG_EXCEPTION;

		try {
			if (request.keyHandle == null) {
				deregisterResponse.status = RPCode.AUT_DEREG_NULL_KEYHANDLE;
				throw new FidoException(deregisterResponse.status, "KeyHandle is null!");
			}
			// Unwrapping uses the caller's access token, and a null record means the handle could
			// not be opened.
			KeyHandleRecord khRecord = new KeyHandleRecord().unwrap(context, request.keyHandle, request.khAccessToken);
			if (khRecord == null) {
				deregisterResponse.status = RPCode.AUT_DEREG_KEYHANDLE_UNWRAP;
				throw new FidoException(deregisterResponse.status, "Can not unwrap keyhandle!");
			}
			// The key handle holds the tag of the registered key pair, which is deleted.
			if (tokenApi.delete_key(new String(khRecord.getUauthPriv())).ck_rv != 0) {
				deregisterResponse.status = RPCode.AUT_DEREG_DELETE_KEYPAIR;
				throw new FidoException(deregisterResponse.status, "Failed to delete key pair!");
			}
			deregisterResponse.status = RPCode.SUCC;
		}
		catch (Exception exp) {
			SdkLog.t(tag, exp);
		}
		return deregisterResponse;
	}

	/**
	 * Builds a single-entry AuthenticateArgs from the metadata asset plus fixed fields. If the
	 * metadata cannot be loaded, the status stays AUT_INFO_EXCEPTION and no entry is filled.
	 */
	public AuthenticateArgs getMetadata() {
		AuthenticateArgs getAuthenticatorInfoResponse = new AuthenticateArgs();
		getAuthenticatorInfoResponse.status = RPCode.AUT_INFO_EXCEPTION;

		try {
			Metadata metadata = loadMetadata();
			if (metadata == null) {
				throw new FidoException("Metadata missing!");
			}

			AuthenticateArgs.Info info = new AuthenticateArgs.Info();
			info.authenticatorIndex = authenticatorIndex;
			info.aaid = metadata.getAaid().toString().getBytes();
			info.authenticatorMetadata.authenticatorType = userVerificationMode;
			info.authenticatorMetadata.maxKeyHandles = attestationFormat;

			// Taken from the first method of the first user verification entry; if either array is
			// empty, the index throws and the exception status is kept.
			int signCounter = (int)metadata.getUserVerificationDetails()[0].getMethods()[0].getUserVerification();
			info.authenticatorMetadata.userVerification = signCounter;
			info.authenticatorMetadata.keyProtection = metadata.getKeyProtection();
			info.authenticatorMetadata.matcherProtection = metadata.getMatcherProtection();
			info.authenticatorMetadata.transactionConfirmationDisplay = 1;
			info.authenticatorMetadata.authenticationAlgorithm = metadata.getAuthenticationAlgorithm();
			info.tcDisplayContentType = metadata.getTcDisplayContentType().getBytes();
			info.tcDisplayPngCharacteristics = metadata.getTcDisplayPngCharacteristics();
			info.assertionScheme = metadata.getAssertionScheme().getBytes();
			info.attestationTypes = metadata.getAttestationTypes();
			info.supportedExtensions = null;

			getAuthenticatorInfoResponse.status = RPCode.SUCC;
			getAuthenticatorInfoResponse.authenticatorIndex = authenticatorIndex;
			// Fills slot 0 of the response's authenticators array.
			getAuthenticatorInfoResponse.authenticators[0] = info;
		}
		catch (Exception exp) {
			SdkLog.t(tag, exp);
		}

		return getAuthenticatorInfoResponse;
	}

	/**
	 * Creates and attests a new key in this order: login, attestation type check, key generation
	 * in the token, key handle wrapping, KRD assembly, and an attestation signature over the KRD.
	 * The returned keyHandle is what deregister and authenticate later unwrap.
	 */
	public RegisterResponse register(RegisterRequest registerRequest) {
		RegisterResponse registerResponse = new RegisterResponse();
		// A failure path sets a specific status before throwing or keeps this preset code, and
		// the catch blocks only log, so the last status set is what gets returned.
		registerResponse.status = RPCode.AUT_REG_EXCEPTION;

		try {
			// If login does not return SUCC, its code becomes the returned status.
			registerResponse.status = TokenLoginActivity.login(context);
			if (registerResponse.status != RPCode.SUCC) {
				throw new FidoException(registerResponse.status, "BioSE login failed!");
			}
			registerResponse.status = RPCode.AUT_REG_EXCEPTION;	// login's success is not the result

			if (registerRequest.attestationType != this.attestationTypeCode) {
				registerResponse.status = RPCode.AUT_REG_ATTESTATION_TYPE;
				throw new FidoException(registerResponse.status, "Attestation type not matched: " + registerRequest.attestationType);
			}

			// 1) Generate a key pair to be registered
			ECKeyPair uauthKeyPair = new ECKeyPair();
			// A nonzero ck_rv means the token failed. The status gets AUT_REG_GEN_KEYPAIR, while
			// the exception carries the token's own code for the log.
			TokenApiReturn generateReturn = tokenApi.generate_KeyPair_EC(uauthKeyPair);
			if (generateReturn.ck_rv != 0) {
				registerResponse.status = RPCode.AUT_REG_GEN_KEYPAIR;
				throw new FidoException(generateReturn.ck_rv, "vSE failed to generate ECKeyPair");
			}
			// The key handle stores the private key's tag rather than key material, and
			// authenticate and deregister rebuild the key reference from these bytes.
			byte uauthPrivKey[] = uauthKeyPair.getPriKeyTag().getBytes();

			// 2) Create the raw key handle
			KeyHandleRecord khRecord = new KeyHandleRecord(registerRequest.khAccessToken, uauthPrivKey, registerRequest.username);
			// The record binds the caller's access token, the key tag and the username. The KeyID
			// is the SHA-256 of these wrapped bytes, and authenticate recomputes it the same way
			// from the unwrapped record, so both must hash the same bytes.
			byte[] rawKeyHandle = khRecord.wrap(context);

			// The key ID is the hash of the raw key handle.
			byte[] keyId = TokenApi.getSHA256(rawKeyHandle);

			Log.d(tag, "generated new keyID: " + Base64Util.encodeBase64UrlSafe(keyId));
			Log.d(tag, "generated new keyID: " + ByteUtils.hexDump(keyId));

			// Supplies the authenticator version written into the assertion info.
			Metadata metadata = loadMetadata();

			// Seven little-endian bytes: authenticator version (2), the constant 1 (1), uafVersion
			// (2) and deviceVersion (2). With uafVersion 2 and deviceVersion 257, the last four
			// bytes are 02 00 01 01.
			ByteBuffer aaidDigest = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
			aaidDigest.putShort(metadata.getAuthenticatorVersion());
			aaidDigest.put((byte) 1);
			aaidDigest.putShort(uafVersion);
			aaidDigest.putShort(deviceVersion);
			byte[] aaidDigestBytes = aaidDigest.array();

			// Only the 32-byte SHA-256 of the final challenge goes into the KRD.
			byte[] finalChallengeHash = TokenApi.getSHA256(registerRequest.finalChallenge);

			// Eight bytes: the current sign counter unchanged, then the register counter after
			// adding 1. For example, stored values of sign 5 and register 2 give 5 then 3, and 3
			// is saved even if a later step fails.
			ByteBuffer counter = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			counter.putInt(nextSignCounter(0));		// TAG_COUNTERS, Note: signCounter has its own counter, which is not related to registerCounter.
			counter.putInt(nextRegisterCounter(1));
			byte[] counterBytes = counter.array();

			byte [] ecPublicDER = uauthKeyPair.getPubkey_DER();

			// 3) Build the key registration data
			Tlv tlv_registerResponse_TAG_UAFV1_KRD = new Tlv(UafConstants.TAG_UAFV1_KRD);
			// Children are serialized in the order they are appended, so the signed bytes depend
			// on this order.
			tlv_registerResponse_TAG_UAFV1_KRD.appendChild(new Tlv(UafConstants.TAG_AAID, aaid.getBytes()));
			tlv_registerResponse_TAG_UAFV1_KRD.appendChild(new Tlv(UafConstants.TAG_ASSERTION_INFO, aaidDigestBytes));
			tlv_registerResponse_TAG_UAFV1_KRD.appendChild(new Tlv(UafConstants.TAG_FINAL_CHALLENGE, finalChallengeHash));
			tlv_registerResponse_TAG_UAFV1_KRD.appendChild(new Tlv(UafConstants.TAG_KEYID, keyId));
			tlv_registerResponse_TAG_UAFV1_KRD.appendChild(new Tlv(UafConstants.TAG_COUNTERS, counterBytes));
			tlv_registerResponse_TAG_UAFV1_KRD.appendChild(new Tlv(UafConstants.TAG_PUB_KEY, ecPublicDER));

			// 4) Sign the key registration data with the attestation key
			ECKeyPair attestationKeyPair = getAttestationKeyPair();

			// Create signature for 'Key Registration Data'
			TokenApiReturn signReturn = tokenApi.doSign_ECDSA(attestationKeyPair, tlv_registerResponse_TAG_UAFV1_KRD.toBytes());
			// A null extra is handled like a token error, since extra must hold the signature
			// bytes.
			if ((signReturn.ck_rv != 0) || (signReturn.extra == null)) {
				registerResponse.status = RPCode.AUT_REG_GEN_SIGNATURE;
				throw new FidoException(signReturn.ck_rv, "Error creating KRD signature");
			}
			byte[] signatureValue = (byte[])signReturn.extra;

			byte[] certificateBytes = loadAttestationCertificate();
			// The attestation block carries the KRD signature and the certificate for the
			// attestation key, and it follows the KRD inside the registration assertion.
			Tlv tlv_registerResponse_TAG_ASSERTION = new Tlv(UafConstants.TAG_ATTESTATION_BASIC_FULL);
			tlv_registerResponse_TAG_ASSERTION.appendChild(new Tlv(UafConstants.TAG_SIGNATURE, signatureValue));
			tlv_registerResponse_TAG_ASSERTION.appendChild(new Tlv(UafConstants.TAG_ATTESTATION_CERT, certificateBytes));

			Tlv tlv_TAG_UAFV1_REGISTER_ASSERTION = new Tlv(UafConstants.TAG_UAFV1_REG_ASSERTION);
			tlv_TAG_UAFV1_REGISTER_ASSERTION.appendChild(tlv_registerResponse_TAG_UAFV1_KRD);
			tlv_TAG_UAFV1_REGISTER_ASSERTION.appendChild(tlv_registerResponse_TAG_ASSERTION);

			// 5) Fill the response
			registerResponse.assertion = tlv_TAG_UAFV1_REGISTER_ASSERTION.toBytes();
			registerResponse.keyHandle = rawKeyHandle;
			registerResponse.status = RPCode.SUCC;
		}
		catch (FidoException fex) {
			// The status was already set before the throw, and the error code logged here may be
			// the token's ck_rv rather than an RPCode.
			SdkLog.w(tag, "Fido error: " + fex.getErrorCode() + ": " + fex.getMessage());
		}
		catch (Exception exp) {
			SdkLog.t(tag, exp);
		}
		return registerResponse;
	}

	/**
	 * Produces a signed authentication assertion in this order: optional transaction display,
	 * login, filtering of key handles by app ID hash, then signing with the first matching key.
	 */
	public AuthenticateResponse authenticate(AuthenticateRequest request) {
		AuthenticateResponse authenticateResponse = new AuthenticateResponse();
		authenticateResponse.status = RPCode.AUT_AUTH_EXCEPTION;

		try {
			// With a transaction, the user must confirm it first. Any non-SUCC code is returned at
			// once, before login, without going through the catch blocks.
			if (request.transaction != null) {
				String plainText = new String(request.transaction);
				int retcode = TCDisplayActivity.showTransaction(context, plainText);
				if (retcode != RPCode.SUCC) {
					authenticateResponse.status = retcode;
					Log.d(tag, "User cancelled!");
					return authenticateResponse;
				}
			}

			authenticateResponse.status = TokenLoginActivity.login(context);
			if (authenticateResponse.status != RPCode.SUCC) {
				throw new FidoException(authenticateResponse.status, "User login failed!");
			}
			authenticateResponse.status = RPCode.AUT_AUTH_EXCEPTION;	// login's success is not the result

			// With no key handles there is nothing to sign with, so the call fails here.
			if ((request.keyHandles == null) || (request.keyHandles.size() == 0)) {
				authenticateResponse.status = RPCode.AUT_AUTH_NULL_KEYHANDLE;
				throw new FidoException(authenticateResponse.status, "This Authenticator requires ASM to provide key handles, but missing!");
			}

			String appId = new String(request.appId);
			// The hash of the app ID serves as the access token both for unwrapping and for the
			// match check below.
			byte[] appIdHash = new AsmTokenManager().computeHash(appId);

			// 1) Prepare all available key handles
			ArrayList<KeyHandleRecord> rawKeyHandles = new ArrayList<KeyHandleRecord>();
			for (int i = 0; i < request.keyHandles.size(); i++) {
				KeyHandleRecord khRecord = new KeyHandleRecord();
				khRecord = khRecord.unwrap(context, request.keyHandles.get(i), appIdHash);
				// A handle is kept only if it unwraps and its stored access token equals this
				// app's hash. Others are logged and skipped rather than treated as fatal.
				if ((khRecord != null) && Arrays.equals(khRecord.getKhAccessToken(), appIdHash)) {
					rawKeyHandles.add(khRecord);
				}
				else {
					Log.e(tag, "Can not unwrap keyhandle, i = " + i);
				}
			}
			Log.d(tag, "rawKeyHandles.size() = " + rawKeyHandles.size());

			if (rawKeyHandles.size() == 0) {
				authenticateResponse.status = RPCode.AUT_AUTH_NO_MATCHED_KEYHANDLE;
				throw new FidoException(authenticateResponse.status, "No matched RawKeyHandle!");
			}

			// 2) Select a key from all key handles available
			int selectedKeyIndex;
			// Both branches pick index 0, so whatever the count, the first matched record is used.
			switch (rawKeyHandles.size()) {
				case 1: {
					selectedKeyIndex = 0;
				}
				break;

				default: {
					selectedKeyIndex = 0;
				}
				break;
			}

			Log.d(tag, "Authenticator.doSign(), check point #4");
			KeyHandleRecord selKeyHandleRecord = rawKeyHandles.get(selectedKeyIndex);
			// Derived the same way as the KeyID in register: the SHA-256 of the raw key handle.
			byte[] selectedKeyHandleHash = TokenApi.getSHA256(selKeyHandleRecord.getRawKeyHandle());

			Metadata metadata = loadMetadata();

			// Five little-endian bytes: authenticator version, then 1 without a transaction or 2
			// with one, then uafVersion.
			ByteBuffer aaidDigest = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
			aaidDigest.putShort(metadata.getAuthenticatorVersion());
			if (request.transaction == null) {
				aaidDigest.put((byte) 1);
			}
			else {
				aaidDigest.put((byte) 2);
			}
			aaidDigest.putShort(uafVersion);
			byte[] aaidDigestBytes = aaidDigest.array();

			// 16 fresh random bytes on each call.
			byte[] tempBytes = TokenApi.genRandomBytes(16);
			byte[] authenticatorNonce = tempBytes;

			tempBytes = TokenApi.getSHA256(request.finalChallenge);
			byte[] finalChallengeHash = tempBytes;

			// Without a transaction the hash TLV is still written, with a zero-length value.
			byte[] transactionHash = new byte[0];
			if (request.transaction != null) {
				transactionHash = TokenApi.getSHA256(request.transaction);
			}

			// The sign counter is incremented and saved before signing, so a failed signature
			// still uses up a value. For example, a stored 7 is sent and stored as 8.
			ByteBuffer counter = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
			counter.putInt(nextSignCounter(1));		// Note: signCounter has its own counter, which is not related to registerCounter.
			byte[] counterBytes = counter.array();

			Tlv tlv_authenticateResponse_TAG_UAFV1_SIGN_ASSERTION = new Tlv(UafConstants.TAG_UAFV1_SIGNED_DATA);
			tlv_authenticateResponse_TAG_UAFV1_SIGN_ASSERTION.appendChild(new Tlv(UafConstants.TAG_AAID, aaid.getBytes()));
			tlv_authenticateResponse_TAG_UAFV1_SIGN_ASSERTION.appendChild(new Tlv(UafConstants.TAG_ASSERTION_INFO, aaidDigestBytes));
			tlv_authenticateResponse_TAG_UAFV1_SIGN_ASSERTION.appendChild(new Tlv(UafConstants.TAG_AUTHENTICATOR_NONCE, authenticatorNonce));
			tlv_authenticateResponse_TAG_UAFV1_SIGN_ASSERTION.appendChild(new Tlv(UafConstants.TAG_FINAL_CHALLENGE, finalChallengeHash));
			tlv_authenticateResponse_TAG_UAFV1_SIGN_ASSERTION.appendChild(new Tlv(UafConstants.TAG_TRANSACTION_CONTENT_HASH, transactionHash));
			tlv_authenticateResponse_TAG_UAFV1_SIGN_ASSERTION.appendChild(new Tlv(UafConstants.TAG_KEYID, selectedKeyHandleHash));
			tlv_authenticateResponse_TAG_UAFV1_SIGN_ASSERTION.appendChild(new Tlv(UafConstants.TAG_COUNTERS, counterBytes));

			// Rebuilds the key reference from the tag that register stored in the key handle.
			String privateKeyTag = new String(selKeyHandleRecord.getUauthPriv());
			ECKeyPair uauthKeyPair = new ECKeyPair(privateKeyTag);

			// Create signature for 'tlv_authenticateResponse_TAG_UAFV1_SIGN_ASSERTION'
			TokenApiReturn signReturn = tokenApi.doSign_ECDSA(uauthKeyPair, tlv_authenticateResponse_TAG_UAFV1_SIGN_ASSERTION.toBytes());
			if (signReturn.ck_rv != 0) {
				authenticateResponse.status = RPCode.AUT_AUTH_GEN_SIGNATURE;
				throw new FidoException(signReturn.ck_rv, "Failed to generate TAG_SIGNATURE");
			}
			byte[] signatureValue = (byte[])signReturn.extra;
			Tlv tlv_TAG_SIGNATURE = new Tlv(UafConstants.TAG_SIGNATURE, signatureValue);

			Tlv tlv_authenticateResponse_TAG_UAFV1_SIGNED_ASSERTION = new Tlv(UafConstants.TAG_UAFV1_AUTH_ASSERTION);
			tlv_authenticateResponse_TAG_UAFV1_SIGNED_ASSERTION.appendChild(tlv_authenticateResponse_TAG_UAFV1_SIGN_ASSERTION);
			tlv_authenticateResponse_TAG_UAFV1_SIGNED_ASSERTION.appendChild(tlv_TAG_SIGNATURE);

			// Put the return data into AuthenticateResponse
			authenticateResponse.assertions.clear();
			authenticateResponse.assertion = tlv_authenticateResponse_TAG_UAFV1_SIGNED_ASSERTION.toBytes();
			authenticateResponse.status = RPCode.SUCC;
		}
		catch (FidoException fex) {
			SdkLog.w(tag, "Fido error: " + fex.getErrorCode() + ": " + fex.getMessage());
		}
		catch (Exception exp) {
			SdkLog.t(tag, exp);
		}

		return authenticateResponse;
	}

	public String getAaid() {
		return aaid;
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public byte getFlags() {
		return flags;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Loads and parses the metadata asset on every call.
	 */
	public String getMetadataDescription() {
		return loadMetadata().getDescription();
	}

	public String getAuthenticatorDescription() {
		return authenticatorDescription;
	}

	public boolean supportsTransactionConfirmation() {
		return false;
	}

	public boolean isVerified() {
		return verified;
	}

	/**
	 * True only when the availability check returns 0.
	 */
	public boolean isBiometricEnrolled() {
		return (BioPromptWrapper.getAvailability(context) == 0);
	}
}
