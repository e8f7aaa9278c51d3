/*
 * Produces a SHA-256 digest that binds the given content to a per-install random token and the
 * fixed app package string. The token is 16 random bytes in Base64, created on first use and then
 * reused from preferences.
 */
package com.gt.fido.uafv1.asm;

import com.gt.common.Base64Util;
import com.gt.fido.crypto.TokenApi;

public class AsmTokenManager {

    private String getOrCreateToken() {
        String asmToken = null;

        asmToken = AsmUtils.getPrefString("PREF_ASM_TOKEN");

        if (asmToken == null || asmToken.isEmpty()) {
            byte[] tokenRandom = TokenApi.genRandomBytes(16);
            asmToken = Base64Util.encodeBase64(tokenRandom);
            AsmUtils.setPref("PREF_ASM_TOKEN", asmToken);
        }

        return asmToken;
    }

    public byte[] computeHash(String content){
        // The three parts are joined with no separator, so the digest for the same content changes
        // if the stored token is ever regenerated.
        String finalContent = content + getOrCreateToken() + AsmUtils.getAppPackage();
        return TokenApi.getSHA256(finalContent);
    }
}
