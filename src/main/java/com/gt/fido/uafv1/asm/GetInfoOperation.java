/*
 * Builds the GetInfo reply for a single authenticator. fillInfo creates a UafAuthenticator and
 * reads its metadata. It copies fields from the first metadata entry, plus values from the
 * authenticator's own getters, into one AuthenticatorInfo. getInfo then wraps that entry in an
 * AuthenticatorInfoList. Only ASM version 1.0 is advertised.
 */
package com.gt.fido.uafv1.asm;

import com.gt.fido.uafv1.authenticator.UafAuthenticator;
import com.gt.fido.uafv1.core.AaidKey;
import com.gt.fido.uafv1.core.AuthenticatorInfo;
import com.gt.fido.uafv1.core.AuthenticatorInfoList;
import com.gt.fido.uafv1.core.Response2;
import com.gt.fido.uafv1.core.Version;
import com.gt.fido.uafv1.core.cmd.GetInfoResponse;
import com.gt.rpclientsdk.RPCode;

/**
 * only support one Authenticator
 */
class GetInfoOperation {
	public GetInfoOperation() {
	}

	/**
	 * Writes its result into infoOut[0], so the caller must pass an array of length one or more.
	 * Nothing is caught here, so an exception from the metadata calls reaches getInfo's caller;
	 * otherwise it returns RPCode.SUCC.
	 */
	private int fillInfo(AuthenticatorInfo[] infoOut) {
		UafAuthenticator uafAuth = new UafAuthenticator();
		GetInfoResponse firstAuth = uafAuth.getMetadata();
		AuthenticatorInfo info = new AuthenticatorInfo();

		info.authenticatorIndex = firstAuth.authenticators[0].authenticatorIndex;
		info.asmVersions = new Version[1];
		info.asmVersions[0] = new Version(1, 0);
		info.isUserEnrolled = uafAuth.isBiometricEnrolled();
		info.hasSettings = uafAuth.supportsTransactionConfirmation();
		info.aaid = new AaidKey(uafAuth.getAaid());
		info.assertionScheme = new String(
				firstAuth.authenticators[0].assertionScheme);
		info.authenticationAlgorithm = firstAuth.authenticators[0].authenticatorMetadata.authenticationAlgorithm;
		info.attestationTypes = firstAuth.authenticators[0].attestationTypes;
		info.userVerification = firstAuth.authenticators[0].authenticatorMetadata.userVerification;
		info.keyProtection = firstAuth.authenticators[0].authenticatorMetadata.keyProtection;
		info.matcherProtection = firstAuth.authenticators[0].authenticatorMetadata.matcherProtection;
		info.attachmentHint = uafAuth.getVersionNumber();
		info.isSecondFactorOnly = uafAuth.isVerified();
		// The roaming flag tests bit 0x0002 of authenticatorType; for example, a type of 0x0003
		// gives true and 0x0001 gives false.
		info.isRoamingAuthenticator = (firstAuth.authenticators[0].authenticatorMetadata.authenticatorType & 0x0002) != 0;
		// No extensions are reported, as an empty array rather than null.
		info.supportedExtensionIDs = new String[0];
		info.tcDisplay = firstAuth.authenticators[0].authenticatorMetadata.transactionConfirmationDisplay;
		info.tcDisplayContentType = new String(firstAuth.authenticators[0].tcDisplayContentType);
		info.tcDisplayPNGCharacteristics = firstAuth.authenticators[0].tcDisplayPngCharacteristics;
		info.title = uafAuth.getAuthenticatorDescription();
		info.description = uafAuth.getDisplayName();
		info.icon = uafAuth.getMetadataDescription();

		infoOut[0] = info;
		return RPCode.SUCC;
	}

	public Response2 getInfo() {
		AuthenticatorInfo[] info = new AuthenticatorInfo[1];
		int ret = fillInfo(info);
		Response2 resp;
		// The list is built only when fillInfo succeeded and stored an entry; otherwise the return
		// code is sent with no data.
		if (ret == RPCode.SUCC && info[0] != null) {
			AuthenticatorInfoList list = new AuthenticatorInfoList(info);
			resp = new Response2(ret, list, null);
		} else {
			resp = new Response2(ret, null, null);
		}
		return resp;
	}

}
