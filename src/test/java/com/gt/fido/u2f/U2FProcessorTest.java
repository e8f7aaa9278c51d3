/*
 * Drives U2FProcessor with raw U2F request APDUs built by apdu, and reads the two-byte status word
 * at the end of each response with sw. A registration returns two responses: a positive one, held
 * until user presence is confirmed, and a negative one. The tests take the key handle from the
 * positive registration response and feed it back into authentication requests.
 */
package com.gt.fido.u2f;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorvalia.testhost.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class U2FProcessorTest {
    /**
     * Builds an extended-length APDU: CLA 0, INS, P1, P2 0, then a zero byte and the two-byte
     * big-endian length of the joined parts, then the data. For example, a 32-byte challenge and a
     * 32-byte app give the length bytes 0x00 0x40.
     */
    private static byte[] apdu(int ins, int p1, byte[]... parts) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] p : parts) data.write(p, 0, p.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, (byte) ins, (byte) p1, 0, 0, (byte) (data.size() >> 8), (byte) data.size()}, 0, 7);
        out.write(data.toByteArray(), 0, data.size());
        return out.toByteArray();
    }

    private static int sw(byte[] response) {
        // The status word is the last two bytes read big-endian, so 0x90 0x00 gives 0x9000.
        return ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
    }

    @Test
    public void keyHandleIsBoundToItsApplication() {
        AndroidKeyStoreStandIn.install();
        U2FProcessor token = new U2FProcessor(RuntimeEnvironment.getApplication(), new byte[16]);
        byte[] app = new byte[32], otherApp = new byte[32], challenge = new byte[32];
        Arrays.fill(app, (byte) 1);
        FidoResult reg = token.processU2FRequest(apdu(1, 0, challenge, app));
        // Registration needs user presence, and until it is given the negative response is the one
        // the caller would return.
        assertTrue(reg.isUPRequired);
        assertEquals(0x6985, sw(reg.UPNegResp));
        // In the registration response, one reserved byte and the 65-byte public key come before
        // the key-handle length at offset 66, so the handle starts at offset 67.
        byte[] keyHandle = Arrays.copyOfRange(reg.UPPosResp, 67, 67 + (reg.UPPosResp[66] & 0xFF));

        byte[] len = {(byte) keyHandle.length};
        // P1 7 is check-only: a handle that is valid for this app gets the presence-required
        // status instead of a signature.
        assertEquals(0x6985, sw(token.processU2FRequest(apdu(2, 7, challenge, app, len, keyHandle)).UPPosResp));
        // The same handle sent with another application parameter gets a different status, which
        // shows the handle is bound to the app it was registered for.
        assertEquals(0x6A80, sw(token.processU2FRequest(apdu(2, 7, challenge, otherApp, len, keyHandle)).UPPosResp));
        // A registration request that carries only the challenge is refused on its length.
        assertEquals(0x6700, sw(token.processU2FRequest(apdu(1, 0, challenge)).UPPosResp));
        // INS 3 asks for the version string, which comes back followed by status 0x9000.
        assertArrayEquals(new byte[]{'U', '2', 'F', '_', 'V', '2', (byte) 0x90, 0},
                token.processU2FRequest(apdu(3, 0)).UPPosResp);
    }

    /** P1 0x08, don't enforce user presence: signed without asking, so the presence byte says absent. */
    @Test
    public void signingWithoutPresenceCheckSaysUserAbsent() {
        AndroidKeyStoreStandIn.install();
        U2FProcessor token = new U2FProcessor(RuntimeEnvironment.getApplication(), new byte[16]);
        byte[] app = new byte[32], challenge = new byte[32];
        // Registration uses P1 0, and its positive response is used directly without confirming
        // presence.
        byte[] reg = token.processU2FRequest(apdu(1, 0, challenge, app)).UPPosResp;
        byte[] keyHandle = Arrays.copyOfRange(reg, 67, 67 + (reg[66] & 0xFF));
        FidoResult sign = token.processU2FRequest(apdu(2, 8, challenge, app, new byte[]{(byte) keyHandle.length}, keyHandle));
        assertFalse(sign.isUPRequired);
        assertEquals(0x9000, sw(sign.UPPosResp));
        // The first byte of the authentication response is the user-presence flag, and 0 means the
        // user was not asked.
        assertEquals(0x00, sign.UPPosResp[0]);
    }
}
