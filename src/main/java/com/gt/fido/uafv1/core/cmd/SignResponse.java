package com.gt.fido.uafv1.core.cmd;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign reply of the authenticator: status and the signed assertion TLV.
 */
public class SignResponse {
    public int status;
    public byte[] assertion;
    public List<byte[]> assertions = new ArrayList<>();
}
