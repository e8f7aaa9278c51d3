/*
 * Checks UAF registration and authentication messages before they are processed, and returns
 * SUCCESS or a negative code. For each message it first checks that no two request objects share a
 * header version. It then fully validates only the first object: parse, version 1.0, and a
 * URL-safe base64 challenge. When DEBUG.ENABLE_CONFORMITY_CHECK is off, every public method
 * returns SUCCESS without looking at its input.
 */
package com.gt.fido.uafv1.client;

import android.util.Base64;

import com.gt.fido.uafv1.core.AaidKeyId;
import com.gt.fido.uafv1.core.AuthRequest;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.RegisterRequest;
import com.gt.fido.uafv1.core.RegistrationRecord;
import com.gt.fido.uafv1.core.UAFMessage;
import com.gt.fido.uafv1.core.Version;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConformanceChecker {

	public static final int SUCCESS = 1;
	public static final int ERROR = -1;
	public static final int ERROR_EMPTY_MESSAGE = -101;
	public static final int ERROR_DUPLICATE_REG_VERSION = -3110;
	public static final int ERROR_BAD_REG_REQUEST = -3120;
	public static final int ERROR_BAD_VERSION = -3131;
	public static final int ERROR_DUPLICATE_AUTH_VERSION = -3210;
	public static final int ERROR_BAD_AUTH_REQUEST = -3220;
	public static final int ERROR_BAD_AUTH_VERSION = -3231;

	/**
	 * Codes returned: ERROR_BAD_AUTH_REQUEST when parsing yields null, ERROR_BAD_AUTH_VERSION when
	 * the header version is anything but 1.0, and plain ERROR for a bad challenge, because ret is
	 * never changed on that path.
	 */
	private int checkAuthRequest(JSONObject auth_request) {
		// Result code returned if the check below throws
		int ret = ERROR;
		try {
			AuthRequest request = new AuthRequest();
			if ((request = request.parseFromJson(auth_request)) == null) {
				ret = ERROR_BAD_AUTH_REQUEST;
				throw new FidoException("Bad AuthenticationRequest dictionary");
			} else {
				Version version = request.getHeader().getVersion();
				Version compareVersion = new Version(1, 0);
				if (!compareVersion.equals(version)) {
					ret = ERROR_BAD_AUTH_VERSION;
					throw new FidoException("Bad version: " + version.toString());
				}

				String challenge = request.getChallenge().toString();
				// The pattern admits only URL-safe base64 characters with no padding. It also
				// admits an empty challenge. Android's Base64.decode throws
				// IllegalArgumentException on malformed input, and the catch turns that into
				// ERROR.
				if (!challenge.matches("[A-Za-z0-9-_]*"))
					throw new FidoException("invalid base64 of ServerChallenge");
				if (Base64.decode(challenge, Base64.NO_PADDING | Base64.URL_SAFE) == null)
					throw new FidoException("invalid base64 of ServerChallenge");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		}
		return SUCCESS;
	}

	private int checkRegRequest(JSONObject reg_request) {
		// Result code returned if the check below throws
		int ret = ERROR;
		try {
			RegisterRequest request = null;
			if ((request = new RegisterRequest().parse(reg_request)) == null) {
				ret = ERROR_BAD_REG_REQUEST;
				throw new FidoException("Bad RegistrationRequest dictionary");
			} else {
				Version version = request.getHeader().getVersion();
				Version compareVersion = new Version(1, 0);
				if (!compareVersion.equals(version)) {
					ret = ERROR_BAD_VERSION;
					throw new FidoException("Bad version: " + version.toString());
				}

				String challenge = request.getChallenge().toString();
				if (!challenge.matches("[A-Za-z0-9-_]*"))
					throw new FidoException("invalid base64 of ServerChallenge");
				if (Base64.decode(challenge, Base64.NO_PADDING | Base64.URL_SAFE) == null)
					throw new FidoException("invalid base64 of ServerChallenge");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		}

		return SUCCESS;
	}

	/**
	 * With zero objects the result is ERROR_EMPTY_MESSAGE. A single object passes without being
	 * parsed, leaving checkAuthRequest to validate it.
	 */
	private int checkAuthVersions(UAFMessage message) {
		JSONArray message_array = message.getUAFObjArray();
		if (message_array.length() == 0) {
			return ERROR_EMPTY_MESSAGE;
		} else if (message_array.length() == 1) {
			return SUCCESS;
		}
		try {
			Version[] version = new Version[message_array.length()];
			// If an object fails to parse, the chained getHeader call throws, and the catch
			// returns ERROR instead of a duplicate code.
			for (int i = 0; i < message_array.length(); i++) {
				JSONObject dic = message_array.getJSONObject(i);
				version[i] = new AuthRequest().parseFromJson(dic).getHeader().getVersion();
			}

			// Compares every pair once. For example, with versions 1.0, 1.1 and 1.0, the pair i=0
			// and j=2 is equal, so the result is ERROR_DUPLICATE_AUTH_VERSION.
			for (int i = 0; i < version.length - 1; i++) {
				for (int j = i + 1; j < version.length; j++) {
					if (version[i].equals(version[j])) {
						return ERROR_DUPLICATE_AUTH_VERSION;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR;
		}

		return SUCCESS;
	}

	/**
	 * Mirrors checkAuthVersions for registration requests. It returns ERROR_EMPTY_MESSAGE for no
	 * objects, SUCCESS for one, and ERROR_DUPLICATE_REG_VERSION when any two headers carry equal
	 * versions.
	 */
	private int checkRegVersions(UAFMessage message) {
		JSONArray message_array = message.getUAFObjArray();
		if (message_array.length() == 0) {
			return ERROR_EMPTY_MESSAGE;
		} else if (message_array.length() == 1) {
			return SUCCESS;
		}

		try {
			Version[] version = new Version[message_array.length()];
			for (int i = 0; i < message_array.length(); i++) {
				JSONObject dic = message_array.getJSONObject(i);
				version[i] = new RegisterRequest().parse(dic).getHeader().getVersion();
			}

			for (int i = 0; i < version.length - 1; i++) {
				for (int j = i + 1; j < version.length; j++) {
					if (version[i].equals(version[j])) {
						return ERROR_DUPLICATE_REG_VERSION;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR;
		}

		return SUCCESS;
	}

	/**
	 * The version scan runs first, so a duplicate version is reported before the first request's
	 * contents are looked at.
	 */
	public int checkAuthMessage(UAFMessage auth_message) {
		if (!DEBUG.ENABLE_CONFORMITY_CHECK)
			return SUCCESS;
		if (auth_message == null)
			return ERROR_EMPTY_MESSAGE;
		try {
			int ret = checkAuthVersions(auth_message);
			if (ret != SUCCESS)
				return ret;
			ret = checkAuthRequest(auth_message.getUAFObject(0));
			if (ret != SUCCESS)
				return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR;
		}
		return SUCCESS;

	}

	/**
	 * A null record, a null authenticator array or a null key id ends in the catch and returns
	 * ERROR, the same as an explicit failure.
	 */
	public int checkAppIdAndKeys(RegistrationRecord record) {
		if (!DEBUG.ENABLE_CONFORMITY_CHECK)
			return SUCCESS;
		try {
			if (record.getHeader().getAppId() == null) {
				throw new FidoException("appID could not be null!");
			}
			AaidKeyId[] aaids = record.getAuthenticators();
			for (AaidKeyId aaid : aaids) {
				if (!aaid.getKeyId().isValid()) {
					throw new FidoException("Invalid KeyID!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR;
		}
		return SUCCESS;
	}

	/**
	 * The steps run in the same order as checkAuthMessage, but with the registration codes.
	 */
	public int checkRegMessage(UAFMessage reg_message) {
		if (!DEBUG.ENABLE_CONFORMITY_CHECK)
			return SUCCESS;
		if (reg_message == null)
			return ERROR_EMPTY_MESSAGE;
		try {
			int ret = checkRegVersions(reg_message);
			if (ret != SUCCESS)
				return ret;
			ret = checkRegRequest(reg_message.getUAFObject(0));
			if (ret != SUCCESS)
				return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR;
		}
		return SUCCESS;
	}
}
