/*
 * Handles an ASM version 1.0 register request. After the index and version checks it copies the
 * appId, challenge, username and attestation type into a RegisterCommand and calls the
 * UafAuthenticator. On success the assertion is base64url-encoded into the response. The new key
 * handle is then stored in the registration DAO under a keyId equal to the base64url SHA-256 of
 * the handle. The authenticate and deregister operations later look up handles by that keyId.
 */
package com.gt.fido.uafv1.asm;

import android.util.Log;

import com.gt.common.Base64Util;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.uafv1.asm.db.AppRegistrationDao;
import com.gt.fido.uafv1.authenticator.UafAuthenticator;
import com.gt.fido.uafv1.core.AsmRequest;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.RegistrationAssertion;
import com.gt.fido.uafv1.core.RegistrationData;
import com.gt.fido.uafv1.core.Response2;
import com.gt.fido.uafv1.core.Version;
import com.gt.fido.uafv1.core.cmd.RegisterCommand;
import com.gt.fido.uafv1.core.cmd.RegisterResponse;
import com.gt.rpclientsdk.RPCode;

/**
 * private class for register
 *
 */
class RegisterOperation {
	final String tag = RegisterOperation.class.getSimpleName();

	public RegisterOperation() {
	}

	public Response2 register(AsmRequest rpreq) {
		Response2 response = new Response2();
		// Returned if a check fails or anything throws; exceptions are only printed.
		response.setStatusCode(RPCode.ASM_REG_EXCEPTION);
		try {
			UafAuthenticator authenticator = new UafAuthenticator();
			if (rpreq.getAuthenticatorIndex() != authenticator.getFlags())
				throw new FidoException("Authenticator Index not matched!");

			Version ver = rpreq.getAsmVersion();
			if (ver == null || !ver.equals(new Version(1, 0)))
				throw new FidoException("AsmVersion is not supported: " + ver);

			RegistrationData req = (RegistrationData) rpreq.getArgs();
			RegisterCommand ad = new RegisterCommand();
			ad.authenticatorIndex = rpreq.getAuthenticatorIndex();
			ad.appId = req.getAppId().getBytes();
			ad.finalChallenge = req.getFinalChallenge().getBytes();
			ad.username = req.getUsername().getBytes();
			ad.attestationType = req.getAttestationType();
			// Hashing the appId the same way as in authenticate and deregister gives the
			// authenticator the same access token for every operation on that app.
			ad.khAccessToken = new AsmTokenManager().computeHash(req.getAppId());
			ad.userVerifyToken = null;
			RegisterResponse fidoReply = authenticator.register(ad);
			// A non-success status from the authenticator is passed through unchanged, with no
			// response data.
			response.setStatusCode(fidoReply.status);
			if (fidoReply.status == RPCode.SUCC) {
				if (fidoReply.assertion == null)
					throw new FidoException("Authenticator return OK, but assertion is null.");
				String assertionData = Base64Util.encodeBase64UrlSafe(fidoReply.assertion);
				// Data is set before the key-handle check; a null handle or a failed save still
				// returns the failure code.
				response.setResponseData(new RegistrationAssertion(assertionData, "UAFV1TLV"));
				if (fidoReply.keyHandle == null)
					throw new FidoException("Authenticator return OK, but keyhandle is null.");
				// The keyId is derived only from the handle bytes, so the same handle always maps
				// to the same keyId.
				String keyId = Base64Util.encodeBase64UrlSafe(TokenApi.getSHA256(fidoReply.keyHandle));
				AppRegistrationDao appRegMap = AsmUtils.getRegistrationDao();
				appRegMap.addRegistration(req.getAppId(), keyId, fidoReply.keyHandle);
				Log.d(tag, "saved Registration: appID=" + req.getAppId() + ", keyID=" + keyId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The status is reset here because the authenticator's success code may already have
			// been copied before a later step threw.
			response.setStatusCode(RPCode.ASM_REG_EXCEPTION);
		}
		return response;
	}
}
