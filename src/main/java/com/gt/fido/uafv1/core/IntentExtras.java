/*
 * Names the keys for values carried as intent extras; messageKey reuses Constants.MESSAGE_KEY, so
 * both refer to the same "message" key.
 */
package com.gt.fido.uafv1.core;

public interface IntentExtras
{
    String intentTypeKey    = "UAFIntentType";
    String discoveryDataKey = "discoveryData";
    String componentNameKey = "componentName";
    String errorCodeKey     = "errorCode";
    String messageKey       = Constants.MESSAGE_KEY;
    String originKey        = "origin";

    String channelBindingsKey   = "channelBindings";
    String responseCodeKey      = "responseCode";
}
