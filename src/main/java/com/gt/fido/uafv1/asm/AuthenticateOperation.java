/*
 * Handles an ASM version 1.0 authenticate request. It checks the authenticator index and version,
 * then maps each requested keyId to a stored key handle through the registration DAO. It builds a
 * SignCommand from those handles and passes it to a UafAuthenticator. On a successful reply that
 * carries an assertion, the assertion is base64url-encoded and set as response data with the
 * "UAFV1TLV" scheme. Exceptions are printed, not thrown, so the caller always gets a Response2
 * back.
 */
package com.gt.fido.uafv1.asm;

import com.gt.common.Base64Util;
import com.gt.fido.uafv1.authenticator.UafAuthenticator;
import com.gt.fido.uafv1.core.AsmRequest;
import com.gt.fido.uafv1.core.AuthenticationAssertion;
import com.gt.fido.uafv1.core.AuthenticationRequest;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.Response2;
import com.gt.fido.uafv1.core.TransactionContent;
import com.gt.fido.uafv1.core.Version;
import com.gt.fido.uafv1.core.cmd.SignCommand;
import com.gt.fido.uafv1.core.cmd.SignResponse;
import com.gt.fido.uafv1.asm.db.AppRegistrationDao;
import com.gt.rpclientsdk.RPCode;

import java.util.ArrayList;
import java.util.List;

/**
 * private class for authenticate
 *
 */
class AuthenticateOperation {
	public AuthenticateOperation() {
	}

	public Response2 authenticate(AsmRequest req) {
		Response2 response = new Response2();
		// The authentication-failure code stays in place until the authenticator replies, so an
		// index, version or key-handle failure returns this code.
		response.setStatusCode(RPCode.ASM_AUTH_EXCEPTION);
		try {
			UafAuthenticator authenticator = new UafAuthenticator();
			if (req.getAuthenticatorIndex() != authenticator.getFlags())
				throw new FidoException("Authenticator Index not matched!");

			Version ver = req.getAsmVersion();
			if (ver != null && ver.equals(new Version(1, 0))) {
				AuthenticationRequest args = (AuthenticationRequest) req.getArgs();
				TransactionContent[] tcContent = args.getTransaction();
				byte[] tc = null;
				// Only the first transaction entry is used; its content is base64url-decoded, and
				// tc stays null when the array is null or empty.
				if (tcContent != null && tcContent.length > 0)
					tc = Base64Util.decodeBase64UrlSafe(tcContent[0].content);

				AppRegistrationDao appMap = AsmUtils.getRegistrationDao();
				List<byte[]> keyHandles = new ArrayList<byte[]>();
				// A null keyIds list gives an empty handle list, while a single unknown keyId
				// aborts the whole request instead of being skipped.
				if (args.getKeyIds() != null) {
					for (String keyId : args.getKeyIds()) {
						byte[] handle = appMap.getHandle(keyId);
						if (handle != null) {
							keyHandles.add(handle);
						} else {
							throw new FidoException("in ASMAuthenticate: KeyHandle not found for keyId: " + keyId);
						}
					}
				}

				SignCommand ad = new SignCommand();
				ad.authenticatorIndex = req.getAuthenticatorIndex();
				ad.appId = args.getAppId().getBytes();
				ad.finalChallenge = args.getFinalChallenge().getBytes();
				ad.transaction = tc;
				// The key-handle access token is a hash of the appId, computed the same way in the
				// register and deregister operations.
				ad.khAccessToken = new AsmTokenManager().computeHash(args.getAppId());
				ad.userVerifyToken = null;
				ad.keyHandles = keyHandles;
				SignResponse fidoReply = authenticator.authenticate(ad);
				// Copied before the assertion check; a missing assertion resets it to 0x5089.
				response.setStatusCode(fidoReply.status);
				// A non-success status from the authenticator is returned as is, with no response
				// data.
				if (fidoReply.status == RPCode.SUCC) {
					// no assertion returned: a username has to be selected first
					if (fidoReply.assertion == null) {
						response.setStatusCode(RPCode.ASM_AUTH_EXCEPTION);
						throw new FidoException("username selection dialog not yet implement");
					}
					String assertionData = Base64Util.encodeBase64UrlSafe(fidoReply.assertion);
					response.setResponseData(new AuthenticationAssertion(assertionData, "UAFV1TLV"));
				}
			} else {
				throw new FidoException("AsmVersion is not supported: " + ver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
}
