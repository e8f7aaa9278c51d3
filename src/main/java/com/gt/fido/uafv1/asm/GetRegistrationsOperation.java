/*
 * Handles an ASM version 1.0 GetRegistrations request. After the index and version checks it wraps
 * every registration held by the registration DAO in a GetRegistrationsResponse. The status stays
 * 0x01 unless every step completes, and becomes 0x00 only after the data is set.
 */
package com.gt.fido.uafv1.asm;

import com.gt.fido.uafv1.asm.db.AppRegistrationDao;
import com.gt.fido.uafv1.authenticator.UafAuthenticator;
import com.gt.fido.uafv1.core.Deregistration;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.GetRegistrationsResponse;
import com.gt.fido.uafv1.core.AsmRequest;
import com.gt.fido.uafv1.core.Response2;
import com.gt.fido.uafv1.core.Version;

/**
 * private class for get-all-registrations
 *
 */
class GetRegistrationsOperation {

	public GetRegistrationsOperation() {
	}

	public Response2 getRegistrations(AsmRequest rpreq) {
		Response2 response = new Response2();
		response.setStatusCode(0x01);
		try {
			UafAuthenticator authenticator = new UafAuthenticator();
			if (rpreq.getAuthenticatorIndex() != authenticator.getFlags())
				throw new FidoException("Authenticator Index not matched!");
			Version ver = rpreq.getAsmVersion();
			if (ver == null || !ver.equals(new Version(1, 0)))
				throw new FidoException("AsmVersion is not supported: " + ver);
			AppRegistrationDao appRegMap = AsmUtils.getRegistrationDao();
			// All stored registrations are returned, not only those of one appId.
			Deregistration[] regs = appRegMap.getAllRegistrations();
			response.setResponseData(new GetRegistrationsResponse(regs));
			response.setStatusCode(0x00);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
}
