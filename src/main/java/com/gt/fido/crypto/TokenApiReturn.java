package com.gt.fido.crypto;

/**
 * Result of a TokenApi call: ck_rv is 0 on success or one of the RPCode.TOKEN_* codes, extra holds
 * the call's output (SecretKey, byte[] ...) and err_desc says what failed.
 */
public class TokenApiReturn {
    public int ck_rv;
    public Object extra;
    public String err_desc;

    public TokenApiReturn(int ck_rv, Object extra, String err_desc) {
        this.ck_rv = ck_rv;
        this.extra = extra;
        this.err_desc = err_desc;
    }
}
