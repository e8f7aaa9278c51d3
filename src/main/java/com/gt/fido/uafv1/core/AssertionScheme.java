/*
 * Lists the schemes that Assertion.fromJson accepts, matched by exact constant name.
 */
package com.gt.fido.uafv1.core;

public enum AssertionScheme
{
    HTTP_COOKIE,
    OAUTH,
    OAUTH2,
    SAML1_1,
    SAML2,
    JWT,
    OPENID_CONNECT;
}
