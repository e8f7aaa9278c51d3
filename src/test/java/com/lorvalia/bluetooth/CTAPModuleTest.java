/*
 * Builds a Windows V2 registration command, a 0x91 byte followed by a CBOR map, and passes it with
 * the session key and a ConnectedDeviceInfo to CTAPModule.makeRegResponse. It then checks that
 * genComputerDevice builds the computer from what that call stored in the info.
 */
package com.lorvalia.bluetooth;

import static com.lorvalia.testhost.ComputerPeerStandIn.concat;
import static com.lorvalia.testhost.ComputerPeerStandIn.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import com.lorvalia.business.model.ConnectedDeviceInfo;
import com.lorvalia.utility.log.Logger;

import co.nstant.in.cbor.CborEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CTAPModuleTest {
    /** Hybrid registration with a Windows V2 (0x91) reg_cmd: the keys it made give a computer to store. */
    @Test
    public void windowsV2RegistrationGivesComputerDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Logger.setContext(app);
        byte[] sessionKey = new byte[32];
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Field 9 is encrypted with AES/CBC/PKCS5Padding under the same session key that is later
        // handed to makeRegResponse, using a 16-byte IV of zeros.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(new byte[16]));
        ByteArrayOutputStream cbor = new ByteArrayOutputStream();
        // The map uses integer keys 1 to 9; field 5 holds the bytes 0x0C 0x0D, which come back
        // later as the machine id.
        new CborEncoder(cbor).encode(map(1, "Contoso", 2, "Laptop 7", 3, new byte[]{1}, 4, 1, 5, new byte[]{0x0C, 0x0D},
                6, "CONTOSO-PC", 7, "alice", 8, "alice", 9, aes.doFinal("Secret#1".getBytes())));
        ConnectedDeviceInfo info = new ConnectedDeviceInfo();
        // The platform is set to Windows on the info before makeRegResponse fills in the rest of
        // it.
        info.platform = CTAPCommandConstants.Platform.Windows;

        CTAPModule module = new CTAPModule(app);
        assertNotNull(module.makeRegResponse(sessionKey, concat(new byte[]{(byte) 0x91}, cbor.toByteArray()), info));
        // The machine id is field 5's bytes written as upper-case hex, so 0x0C, 0x0D gives "0C0D".
        assertEquals("0C0D", module.genComputerDevice(info).getMachineId());
    }
}
