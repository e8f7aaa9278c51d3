/*
 * Groups the string constants shared by the client code: the intent action, MIME types for
 * messages, transaction content and JSON payloads, the UTF-8 charset name, and the key under which
 * a message is stored.
 */
package com.gt.fido.uafv1.core;

public class Constants
{
    public static final String ACTION_FIDO_OPERATION_ALIAS = "org.fidoalliance.intent.FIDO_OPERATION";
    /**
     * Assigned from the alias, so both names yield the same action string.
     */
    public static final String ACTION_FIDO_OPERATION    = ACTION_FIDO_OPERATION_ALIAS;

    /**
     * These two values match the only content types that TransactionContent.fromJson accepts,
     * although that method compares against its own literals.
     */
    public static final String MIME_TEXT_PLAIN          = "text/plain";
    public static final String MIME_IMAGE_PNG           = "image/png";
    public static final String MIME_UAF_UTF8            = "application/fido+uaf; charset=utf-8";
    public static final String MIME_TRUSTED_APPS_JSON   = "application/fido.trusted-apps+json; charset=utf-8";
    public static final String MIME_UAF_CLIENT_JSON     = "application/fido.uaf_client+json";
    public static final String MIME_UAF_ASM_JSON        = "application/fido.uaf_asm+json";

    public static final String CHARSET_UTF8             = "UTF-8";
    public static final String MESSAGE_KEY              = "message";
}
