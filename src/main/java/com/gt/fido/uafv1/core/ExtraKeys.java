/*
 * Names the keys used for the facet ID, registered info and authenticator auto-selection entries.
 */
package com.gt.fido.uafv1.core;

public interface ExtraKeys
{
    String facetIdKey           = "FacetID";
    String registeredInfoKey    = "RegisteredInfo";
    String autoSelectAuthnrKey  = "AutoSelectAuthnr";
}
