/*
 * Abstract Bluetooth transport that concrete implementations fill in for RFCOMM or BLE. It reports
 * which kind it is through getTransportType. Callers start listening or advertising with a
 * connection callback, then exchange frames with a connected peer by its address string, and call
 * disconnect or release when done.
 */
package com.lorvalia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public abstract class GTBluetooth {
    public static final int TYPE_RFCOMM = 1;
    public static final int TYPE_BLE = 2;
    public static final int BLUETOOTH_DISCOVERABLE_MAX_TIME = 300;
    /**
     * Returns the default adapter's name, or the literal string "Null" when the device has no
     * Bluetooth adapter.
     */
    public static String getLocalDeviceName() {
        return BluetoothAdapter.getDefaultAdapter() != null
                ? BluetoothAdapter.getDefaultAdapter().getName()
                : "Null";
    }

    /**
     * Passed to both start methods; each call reports this transport together with the peer
     * device.
     */
    public interface IConnectedCallback {
        void onConnected(GTBluetooth gtBluetooth, BluetoothDevice device);
        void onDisconnected(GTBluetooth gtBluetooth, BluetoothDevice device);
    }

    public abstract int getTransportType();
    public abstract boolean isBluetoothEnabled();
    public abstract void setDiscoverableTimeout();
    public abstract void stopDiscoverable();
    public abstract void startListeningRfcommService(IConnectedCallback callback);
    public abstract void stopListeningRfcommService();
    public abstract void startBLEAdvertising(IConnectedCallback callback);
    public abstract void stopBLEAdvertising();
    public abstract boolean isConnected(String deviceAddress);
    public abstract byte[] readData(String deviceAddress);
    /**
     * Sends a payload together with a command from CTAPFrameConstants to the peer at the given
     * address.
     */
    public abstract void sendData(String deviceAddress, CTAPFrameConstants.Command command, byte[] tlvList);
    public abstract void disconnect(String deviceAddress);
    public abstract void release();
}
