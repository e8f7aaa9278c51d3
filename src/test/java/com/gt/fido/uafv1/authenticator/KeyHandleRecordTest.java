/*
 * Checks that a KeyHandleRecord wrapped under one access token unwraps only under that same token,
 * and that unwrapping restores the key tag and username it was made with.
 */
package com.gt.fido.uafv1.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.gt.fido.crypto.ECKeyPair;
import com.gt.fido.crypto.TokenApi;
import com.lorvalia.testhost.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyHandleRecordTest {
    @Before
    public void setUp() {
        // Installed before each test so that wrap and unwrap can create and find their keys.
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void keyHandleUnwrapsOnlyUnderItsAccessToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] accessToken = TokenApi.genRandomBytes(32);
        byte[] otherToken = TokenApi.genRandomBytes(32);
        // The key tag comes from a newly built ECKeyPair, and only its bytes go into the record.
        byte[] keyTag = new ECKeyPair().getPriKeyTag().getBytes();
        byte[] wrapped = new KeyHandleRecord(accessToken, keyTag, "alice".getBytes()).wrap(context);
        // Wrapping a record under the second token gives that token a key of its own, so the
        // negative check below uses a real but wrong key rather than a missing one.
        new KeyHandleRecord(otherToken, keyTag, "bob".getBytes()).wrap(context);

        // unwrap fills in a fresh record and returns it.
        KeyHandleRecord record = new KeyHandleRecord().unwrap(context, wrapped, accessToken);
        assertArrayEquals(keyTag, record.getUauthPriv());
        assertArrayEquals("alice".getBytes(), record.getUsername());
        // the other token's AES key exists but does not open this handle; an unknown token has no key
        assertNull(new KeyHandleRecord().unwrap(context, wrapped, otherToken));
        assertNull(new KeyHandleRecord().unwrap(context, wrapped, TokenApi.genRandomBytes(32)));
    }
}
