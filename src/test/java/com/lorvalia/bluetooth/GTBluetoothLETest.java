/*
 * Robolectric tests for the phone's Bluetooth LE GATT server. Setup clears the singleton through
 * reflection, switches the adapter on, starts advertising and reads the private server field so
 * each test can drive it through its shadow. One test splits a CTAP frame into sequenced writes
 * and checks that readData returns the frame whole. The other test checks the reply to a
 * descriptor read.
 */
package com.lorvalia.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;

import com.lorvalia.utility.log.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GTBluetoothLETest {
    private GTBluetoothLE le;
    private BluetoothGattServer gattServer;
    /**
     * Fixed remote address that stands in for the computer; it is also the key that readData is
     * queried with.
     */
    private final BluetoothDevice computer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");

    /** The phone advertises and its GATT server is up. */
    @Before
    public void setUp() throws Exception {
        // The singleton is cleared so that getInstance builds a fresh object against this test's
        // application, not one kept from an earlier test.
        Field instance = GTBluetoothLE.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Logger.setContext(RuntimeEnvironment.getApplication()); // as MainApplication does first
        // The adapter is switched on before the instance is created and advertising starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        le = GTBluetoothLE.getInstance(RuntimeEnvironment.getApplication());
        le.startBLEAdvertising(null);
        Field server = GTBluetoothLE.class.getDeclaredField("gattServer");
        server.setAccessible(true);
        gattServer = (BluetoothGattServer) server.get(le);
    }

    /** A computer writes a frame of 200 sub-frames (SEQ 1..199) to the GATT server's write characteristic. */
    @Test
    public void reassemblesFrameWithSequenceAbove127() throws Exception {
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                UUID.fromString("0000FFE7-D129-4248-474F-547275737421"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // The computer connects before it sends any write.
        shadowOf(gattServer).notifyConnection(computer);

        byte[] payload = new byte[19900];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
        byte[] frame = new CTAPFrameParser().buildFrame(CTAPFrameConstants.Command.Msg, payload);
        // The first write carries the first 101 bytes of the frame as they are, with no sequence
        // byte put in front.
        shadowOf(gattServer).notifyOnCharacteristicWriteRequest(computer, 0, write, false, true, 0, Arrays.copyOf(frame, 101));
        // Each later write is one sequence byte followed by up to 100 frame bytes. Sequences above
        // 127 become negative Java bytes, for example (byte) 128 is -128, so reassembly must read
        // the byte as unsigned.
        for (int seq = 1, idx = 101; idx < frame.length; seq++, idx += 100) {
            // The last chunk is shorter when fewer than 100 bytes remain.
            byte[] sub = new byte[Math.min(100, frame.length - idx) + 1];
            sub[0] = (byte) seq;
            System.arraycopy(frame, idx, sub, 1, sub.length - 1);
            shadowOf(gattServer).notifyOnCharacteristicWriteRequest(computer, seq, write, false, true, 0, sub);
        }
        assertArrayEquals(frame, le.readData(computer.getAddress()));
    }

    /** The computer reads the notify characteristic's client configuration: the phone answers with its value. */
    @Test
    public void answersDescriptorRead() {
        UUID notify = UUID.fromString("0000FFE9-D129-4248-474F-547275737421");
        // 0x2902 is the standard Client Characteristic Configuration descriptor of the notify
        // characteristic in the first service.
        BluetoothGattDescriptor ccc = gattServer.getServices().get(0).getCharacteristic(notify)
                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        shadowOf(gattServer).notifyConnection(computer);
        shadowOf(gattServer).getGattServerCallback().onDescriptorReadRequest(computer, 1, 0, ccc);
        // The first response the server recorded must be the enable-notification value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gattServer).getResponses().get(0));
    }
}
