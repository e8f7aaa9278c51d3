/*
 * Holds one authenticator's description as public fields and converts it to and from JSON with
 * org.json. parse(JSONObject) fills the current instance and returns it, or returns null on a JSON
 * or null-pointer failure. After a failure, fields assigned before it keep their new values.
 * getJSONObject writes the fields back, omitting only null content type, PNG characteristics,
 * title, description and icon, and toString renders that object.
 */
package com.gt.fido.uafv1.core;

import com.gt.fido.uafv1.core.PngCharacteristics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorInfo {

	public int authenticatorIndex;
	public Version[] asmVersions;
	public boolean isUserEnrolled;
	public boolean hasSettings;
	public AaidKey aaid;
	public String assertionScheme;
	public int authenticationAlgorithm;
	public short[] attestationTypes;
	public int userVerification;
	public short keyProtection;
	public short matcherProtection;
	public int attachmentHint;
	public boolean isSecondFactorOnly;
	public boolean isRoamingAuthenticator;
	public String[] supportedExtensionIDs;
	public short tcDisplay;
	public String tcDisplayContentType;
	public PngCharacteristics[] tcDisplayPNGCharacteristics;
	public String title;
	public String description;
	public String icon;

	public AaidKey getAaid() {
		return aaid;
	}

	public Version[] getAsmVersions() {
		return asmVersions;
	}

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public int getAttachmentHint() {
		return attachmentHint;
	}

	public short[] getAttestationTypes() {
		return attestationTypes;
	}

	public int getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}

	public int getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * asmVersions, attestationTypes and supportedExtensionIDs are iterated without null checks,
	 * and aaid is written through its toString. A null in any of them throws NullPointerException,
	 * which the JSONException handler does not catch but toString does.
	 */
	public JSONObject getJSONObject() {
		JSONObject json = null;

		try {
			json = new JSONObject();

			json.put("authenticatorIndex", authenticatorIndex);

			JSONArray asmVersionArray = new JSONArray();
			for (Version ver: asmVersions) {
				asmVersionArray.put(ver.getJSONObject());
			}
			json.put("asmVersions", asmVersionArray);

			json.put("isUserEnrolled", isUserEnrolled);
			json.put("hasSettings", hasSettings);
			json.put("aaid", aaid.toString());
			json.put("assertionScheme", assertionScheme);
			json.put("authenticationAlgorithm", authenticationAlgorithm);

			JSONArray attestArray = new JSONArray();
			for (short attest: attestationTypes) {
				attestArray.put(attest);
			}
			json.put("attestationTypes", attestArray);

			json.put("userVerification", userVerification);
			json.put("keyProtection", keyProtection);
			json.put("matcherProtection", matcherProtection);
			json.put("attachmentHint", attachmentHint);
			json.put("isSecondFactorOnly", isSecondFactorOnly);
			json.put("isRoamingAuthenticator", isRoamingAuthenticator);

			JSONArray extIdsArray = new JSONArray();
			for (String extId: supportedExtensionIDs) {
				extIdsArray.put(extId);
			}
			json.put("supportedExtensionIDs", extIdsArray);

			json.put("tcDisplay", tcDisplay);
			if (tcDisplayContentType != null) {
				json.put("tcDisplayContentType", tcDisplayContentType);
			} 

			if (tcDisplayPNGCharacteristics != null) {
				JSONArray tcpngArray = new JSONArray();
				for (PngCharacteristics tcpng: tcDisplayPNGCharacteristics) {
					tcpngArray.put(tcpng.toJson());
				}
				json.put("tcDisplayPNGCharacteristics", tcpngArray);
			}

			if (title != null) {
				json.put("title", title);
			}

			if (description != null) {
				json.put("description", description);
			}

			if (icon != null) {
				json.put("icon", icon);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}

		return json;
	}

	public short getKeyProtection() {
		return keyProtection;
	}

	public short getMatcherProtection() {
		return matcherProtection;
	}

	public String[] getSupportedExtensionIDs() {
		return supportedExtensionIDs;
	}

	public short getTcDisplay() {
		return tcDisplay;
	}

	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}

	public PngCharacteristics[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	public String getTitle() {
		return title;
	}

	public int getUserVerification() {
		return userVerification;
	}

	public boolean isHasSettings() {
		return hasSettings;
	}

	public boolean isRoamingAuthenticator() {
		return isRoamingAuthenticator;
	}
	
	public boolean isSecondFactorOnly() {
		return isSecondFactorOnly;
	}

	public boolean isUserEnrolled() {
		return isUserEnrolled;
	}

	/**
	 * Malformed JSON text yields null without printing anything.
	 */
	public AuthenticatorInfo parse(String jsonString) {
		AuthenticatorInfo authInfo = null;

		try {
			authInfo = parse(new JSONObject(jsonString));
		} catch (JSONException e) {
			authInfo = null;
		}

		return authInfo;
	}

	public AuthenticatorInfo parse(JSONObject jsonObject) {
		try {
			// Missing numeric keys default to 0 and missing booleans to false.
			authenticatorIndex = jsonObject.optInt("authenticatorIndex", 0);
			JSONArray asmArray = jsonObject.optJSONArray("asmVersions");
			// When asmVersions is absent or empty, the field keeps whatever value it already had,
			// which is null on a fresh instance. attestationTypes and tcDisplayPNGCharacteristics
			// behave the same way.
			if (asmArray != null && asmArray.length() > 0) {
				asmVersions = new Version[asmArray.length()];
				for (int i = 0; i < asmArray.length(); i++) {
					asmVersions[i] = new Version().parse(asmArray.getJSONObject(i));
				}
			}
			isUserEnrolled = jsonObject.optBoolean("isUserEnrolled");
			hasSettings = jsonObject.optBoolean("hasSettings");
			if (jsonObject.has("aaid")) {
				// getString throws JSONException for a non-string value, which makes the whole
				// parse return null.
				aaid = new AaidKey(jsonObject.getString("aaid"));
			}
			// optString gives an empty string for an absent key. So assertionScheme,
			// tcDisplayContentType, title, description and icon are never null after a successful
			// parse, and getJSONObject writes them out.
			assertionScheme = jsonObject.optString("assertionScheme");
			authenticationAlgorithm = jsonObject.optInt("authenticationAlgorithm", 0);
			JSONArray attestArray = jsonObject.optJSONArray("attestationTypes");
			if (attestArray != null && attestArray.length() > 0) {
				attestationTypes = new short[attestArray.length()];
				for (int i = 0; i < attestArray.length(); i++) {
					// Each element is narrowed to short, keeping the low 16 bits. For example,
					// 70000 becomes 4464.
					attestationTypes[i] = (short)attestArray.getInt(i);
				}
			}
			
			userVerification = jsonObject.optInt("userVerification");
			// These casts truncate the same way as the attestation types.
			keyProtection = (short) jsonObject.optInt("keyProtection");
			matcherProtection = (short) jsonObject.optInt("matcherProtection");
			attachmentHint = jsonObject.optInt("attachmentHint");
			isSecondFactorOnly = jsonObject.optBoolean("isSecondFactorOnly");
			isRoamingAuthenticator = jsonObject.optBoolean("isRoamingAuthenticator");

			JSONArray extIDsArray = jsonObject.optJSONArray("supportedExtensionIDs");
			if (extIDsArray != null && extIDsArray.length() > 0) {
				supportedExtensionIDs = new String[extIDsArray.length()];
				for (int i = 0; i < extIDsArray.length(); i++) {
					supportedExtensionIDs[i] = extIDsArray.getString(i);
				}
			} else {
				// An absent or empty list becomes a zero-length array rather than null, so
				// serialising after parse does not fail on this field.
				supportedExtensionIDs = new String[0];
			}
			

			tcDisplay = (short) jsonObject.optInt("tcDisplay");
			tcDisplayContentType = jsonObject.optString("tcDisplayContentType");
			JSONArray tcpngArray = jsonObject.optJSONArray("tcDisplayPNGCharacteristics");
			if (tcpngArray != null && tcpngArray.length() > 0) {
				tcDisplayPNGCharacteristics = new PngCharacteristics[tcpngArray.length()];
				for (int i = 0; i < tcpngArray.length(); i++) {
					tcDisplayPNGCharacteristics[i] = new PngCharacteristics().fromJson(tcpngArray.getJSONObject(i));
				}
			}

			title = jsonObject.optString("title");
			description = jsonObject.optString("description");
			icon = jsonObject.optString("icon");

			return this;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Returns null if getJSONObject returns null or throws NullPointerException.
	 */
	public String toString() {
		try {
			return getJSONObject().toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return null;
	}
}
