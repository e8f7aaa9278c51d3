/*
 * Carries a client's supported versions, vendor string, client version and available
 * authenticators, and converts them to and from JSON. parse fills this instance, passing each
 * nested object to the Version and AuthenticatorInfo parsers, and returns the instance or null.
 * getJSONObject does the reverse, and toString renders its result.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryData {
	
	private Version[] supportedUAFVersions;

	private String clientVendor;
	
	private Version clientVersion;

	private AuthenticatorInfo[] availableAuthenticators;

	public DiscoveryData() {
	}

	public DiscoveryData(Version[] supportedVersions, String vendor, Version version, AuthenticatorInfo[] availAuthenticators) {
		supportedUAFVersions = supportedVersions;
		clientVendor = vendor;
		clientVersion = version;
		availableAuthenticators = availAuthenticators;
	}

	public AuthenticatorInfo[] getAvailableAuthenticators() {
		return availableAuthenticators;
	}

	public String getClientVendor() {
		return clientVendor;
	}

	public Version getClientVersion() {
		return clientVersion;
	}

	/**
	 * All three arrays and clientVersion must be non-null here, because only JSONException is
	 * caught.
	 */
	public JSONObject getJSONObject() {
		JSONObject json = null;

		try {
			json = new JSONObject();

			JSONArray verArr = new JSONArray();
			for (Version ver : supportedUAFVersions) {
				verArr.put(ver.getJSONObject());
			}
			json.put("supportedUAFVersions", verArr);

			json.put("clientVendor", clientVendor);

			json.put("clientVersion", clientVersion.getJSONObject());

			JSONArray authArr = new JSONArray();
			for (AuthenticatorInfo auth : availableAuthenticators) {
				authArr.put(auth.getJSONObject());
			}
			json.put("availableAuthenticators", authArr);

		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}

		return json;
	}

	public Version[] getSupportedUAFVersions() {
		return supportedUAFVersions;
	}

	/**
	 * Invalid JSON text is printed and yields null.
	 */
	public DiscoveryData parse(String jsonString) {
		DiscoveryData discover = null;

		try {
			discover = parse(new JSONObject(jsonString));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return discover;
	}

	public DiscoveryData parse(JSONObject jsonObject) {
		DiscoveryData discover = null;

		try {
			// supportedUAFVersions, clientVersion and availableAuthenticators are required:
			// getJSONArray and getJSONObject throw JSONException when they are missing, and the
			// method then returns null. clientVendor is optional and becomes an empty string when
			// absent.
			JSONArray verArray = jsonObject.getJSONArray("supportedUAFVersions");
			supportedUAFVersions = new Version[verArray.length()];
			for (int i = 0; i < verArray.length(); i++) {
				supportedUAFVersions[i] = new Version().parse(verArray.getJSONObject(i));
			}

			clientVendor = jsonObject.optString("clientVendor");

			clientVersion = new Version().parse(jsonObject.getJSONObject("clientVersion"));

			JSONArray authArray = jsonObject.getJSONArray("availableAuthenticators");
			availableAuthenticators = new AuthenticatorInfo[authArray.length()];
			for (int i = 0; i < authArray.length(); i++) {
				// An authenticator that fails to parse is stored as null. getJSONObject then
				// throws NullPointerException at auth.getJSONObject, which toString catches.
				availableAuthenticators[i] = new AuthenticatorInfo().parse(authArray.getJSONObject(i));
			}

			discover = this;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return discover;
	}

	public String toString() {
		try {
			return getJSONObject().toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return null;
	}
}
