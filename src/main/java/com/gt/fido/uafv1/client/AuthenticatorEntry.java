/*
 * Plain holder that pairs a component with its authenticator info and its deregistration entries.
 */
package com.gt.fido.uafv1.client;

import android.content.ComponentName;

import com.gt.fido.uafv1.core.AuthenticatorInfo;
import com.gt.fido.uafv1.core.Deregistration;

public class AuthenticatorEntry {
	public ComponentName component;
	public AuthenticatorInfo authenticatorInfo;
	public Deregistration[] registrations;
}
