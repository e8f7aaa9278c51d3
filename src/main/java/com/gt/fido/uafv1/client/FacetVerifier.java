/*
 * Decides whether a caller's facet ID may act for the AppID in a request header, and answers
 * RESULT_TRUSTED or RESULT_UNTRUSTED. The checks run in a fixed order. A null AppID is rejected,
 * and an empty one is replaced by the facet ID. Exact equality is accepted next, and only then do
 * the debug switches apply. Last comes an https-only rule and a lookup of the trusted facet list
 * loaded from the AppID. Any exception during that lookup yields untrusted.
 */
package com.gt.fido.uafv1.client;

import android.content.Context;
import android.util.Log;

import com.gt.fido.uafv1.core.Header;
import com.gt.fido.uafv1.core.TrustedFacet;
import com.gt.fido.uafv1.core.TrustedFacets;

public class FacetVerifier {

	private Context context;
	private String tag = FacetVerifier.class.getSimpleName();
	public static final int RESULT_UNTRUSTED = -1;
	public static final int RESULT_TRUSTED = 1;

	public FacetVerifier(Context context){
		this.context = context;
	}
	
	public int verifyFacetId(Header header, String facetId) {
		String appId = header.getAppId();
		if (appId == null) {
			Log.w(tag, "appID null and not equals to facetID, NOT_TRUSTED!");
			return RESULT_UNTRUSTED;
		} else if (appId.isEmpty()) {
			Log.i(tag, "Spec: AppID and Facet 3.1.2.2: AppID is null, set AppID to FacetID: " + facetId);
			appId = facetId;
		}
		
		// Equality is tested before the switches, so an empty AppID or one identical to the facet
		// ID is trusted even when every check is disabled.
		if(appId.equals(facetId)){
			Log.i(tag, "Spec: AppID and Facet 3.1.2.1: AppID is not https and equals to FacetID, return ACCEPTED. " + facetId);
			return RESULT_TRUSTED;
		}
		
		if(!DEBUG.ENABLE_FACETID_CHECK){
			return RESULT_TRUSTED;
		}
		if (DEBUG.ENABLE_CONFORMITY_CHECK && !appId.toLowerCase().startsWith("https://")) {
			// AppID and Facet 3.1.2.1: AppID is not https and does not
			// equal to FacetID -> set it as NOT_TRUSTED
			Log.w(tag, "AppID is not https, not trusted: " + appId);
			return RESULT_UNTRUSTED;
		}
		try {
			TrustedFacets trustedFacets = TrustedFacets.loadFromUrl(context, appId);
			if (trustedFacets == null){
				return RESULT_UNTRUSTED;
			}
			// Only the default facet entry is consulted, and a list without one is treated as
			// untrusted.
			TrustedFacet facet = trustedFacets.findDefaultFacet();
			if (facet == null) {
				return RESULT_UNTRUSTED;
			}

			if(DEBUG.DEBUG) Log.d(tag, "trustedFacets=" + facet);
			if(DEBUG.DEBUG) Log.d(tag, "facetID to check=" + facetId);
			
			boolean found = facet.containsId(facetId);
			
			if(DEBUG.DEBUG) Log.d(tag, "facetID assertion=" + found);

			if(found){
				return RESULT_TRUSTED;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return RESULT_UNTRUSTED;
		}
		return RESULT_UNTRUSTED;
	}
}
