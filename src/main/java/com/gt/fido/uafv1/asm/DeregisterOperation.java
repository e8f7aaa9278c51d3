/*
 * Handles an ASM version 1.0 deregister request. After the index and version checks it looks up
 * the key handle for the keyId and deletes the local registration, then asks the UafAuthenticator
 * to deregister. Status 0 is reported when at least one local row was deleted, whatever the
 * authenticator replies. Every other path keeps the deregistration-failure code.
 */
package com.gt.fido.uafv1.asm;

import android.util.Log;

import com.gt.fido.uafv1.authenticator.UafAuthenticator;
import com.gt.fido.uafv1.core.AppKeyId;
import com.gt.fido.uafv1.core.AsmRequest;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.Response2;
import com.gt.fido.uafv1.core.Version;
import com.gt.fido.uafv1.core.cmd.DeregisterCommand;
import com.gt.fido.uafv1.asm.db.AppRegistrationDao;
import com.gt.rpclientsdk.RPCode;

/**
 * private class for de-register
 *
 */
class DeregisterOperation {
	final String tag = DeregisterOperation.class.getSimpleName();

	public DeregisterOperation() {
	}

	public Response2 deregister(AsmRequest req) {
		Response2 response = new Response2();
		response.setStatusCode(RPCode.ASM_DEREG_EXCEPTION);
		try {
			UafAuthenticator authenticator = new UafAuthenticator();
			if (req.getAuthenticatorIndex() != authenticator.getFlags())
				throw new FidoException("Authenticator Index not matched!");

			Version ver = req.getAsmVersion();
			if (ver != null && ver.equals(new Version(1, 0))) {
				AppKeyId appKeyId = (AppKeyId) req.getArgs();
				AppRegistrationDao appMap = AsmUtils.getRegistrationDao();

				DeregisterCommand ad = new DeregisterCommand();
				ad.authenticatorIndex = req.getAuthenticatorIndex();
				ad.appId = appKeyId.getAppId().getBytes();
				ad.keyHandle = appMap.getHandle(appKeyId.getKeyId().toString());
				ad.khAccessToken = new AsmTokenManager().computeHash(appKeyId.getAppId());
				// An unknown keyId returns the failure code with only a warning, before any row is
				// deleted or the authenticator is called.
				if (ad.keyHandle == null) {
					Log.w(tag, "keyId not registered in ASM: " + appKeyId.getKeyId().toString());
					return response;
				}

				int delCount = appMap.deleteRegistration(appKeyId.getAppId(), appKeyId.getKeyId()
						.toString());
				// A delCount of 0 means no row matched the appId and keyId pair, so the failure
				// code is kept while the authenticator is still asked to deregister.
				if (delCount > 0)
					response.setStatusCode(0);
				if (authenticator.deregister(ad).status != RPCode.SUCC) {
					// the local registration is already removed; the failure is only logged
					Log.w(tag, "Authenticator failed to do Deregister. keyID = "
							+ appKeyId.getKeyId().toString());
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
