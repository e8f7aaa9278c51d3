/*
 * Runs the phone as a Bluetooth LE peripheral. It opens a GATT server with one primary service and
 * advertises that service so a central can connect and swap framed messages. Each remote is
 * tracked by a ConnectedDevice, and all of them sit in the shared connectedDevices list, which is
 * locked on itself because the server callbacks and outside callers both use it. Writes from the
 * central are joined back into whole frames that readData waits for. Frames passed to sendData are
 * cut into MTU-sized sub-frames, sent as notifications or handed out on read requests.
 * startBLEAdvertising must run first, since it opens the GATT server that sending, disconnecting
 * and the callbacks use.
 */
package com.lorvalia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.lorvalia.business.Utils;
import com.lorvalia.business.model.Globals;
import com.lorvalia.utility.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Bluetooth Low Energy
 */
public class GTBluetoothLE extends GTBluetooth {
    //region the magic numbers
    private final static UUID readCharUuid = UUID.fromString("0000FFE8-D129-4248-474F-547275737421");
    /**
     * onCharacteristicWriteRequest does not check which characteristic was written, so a write to
     * any characteristic of the service is taken as incoming frame data.
     */
    private final static UUID writeCharUuid = UUID.fromString("0000FFE7-D129-4248-474F-547275737421");
    /**
     * There is one notify characteristic for all remotes. notifyRemote overwrites its value before
     * each notification, so its value only ever holds the last sub-frame sent.
     */
    private final static UUID notifyCharUuid = UUID.fromString("0000FFE9-D129-4248-474F-547275737421");
    //endregion
    private final static UUID readCharUuid6009 = UUID.fromString("00006009-D129-4248-474F-547275737421");
    private final static UUID readCharUuidFFE4 = UUID.fromString("0000FFE4-D129-4248-474F-547275737421");
    private final static UUID readCharUuid2910 = UUID.fromString("0000FFE5-D129-4248-474F-547275737421");
    private final static UUID writeCharUuid6260 = UUID.fromString("0000FFE6-D129-4248-474F-547275737421");
    /**
     * This is the standard Client Characteristic Configuration descriptor UUID that centrals write
     * to subscribe to notifications.
     */
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * buildServiceUuid puts this in place of the first eight hex digits of the UUID derived from
     * the Android ID.
     */
    private static String servicePrefix = "00006010";
    private final String logTag = GTBluetoothLE.class.getSimpleName();
    /**
     * This seeds the service UUID, so the advertised UUID stays the same as long as
     * Settings.Secure returns the same value. If it is null, buildServiceUuid throws.
     */
    private final String androidId;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * This is null until startBLEAdvertising opens it and again after stopBLEAdvertising, yet
     * disconnect, notifyRemote and every response in GattServerCallback call it directly.
     */
    private BluetoothGattServer gattServer;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattService service;
    private AdvertiseCallback advertiseCallback;
    private GattServerCallback serverCallback;
    /**
     * Only startBLEAdvertising sets this, and only with a non-null argument, so restarts that pass
     * null keep the earlier callback.
     */
    private GTBluetooth.IConnectedCallback connectedCallback;
    /**
     * Holds at most one entry per address while entries come from the callbacks below, since both
     * create one only when findDevice returns null. The list is also its own lock.
     */
    private ArrayList<ConnectedDevice> connectedDevices;
    private Context context;

    /**
     * Private, so the only way in is getInstance. Keeping the application context instead of the
     * caller's stops the singleton from pinning a short-lived component.
     */
    private GTBluetoothLE(Context context) {
        Logger.w(logTag, "GTBluetoothLE init ...");
        this.context = context.getApplicationContext();
        this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.advertiseCallback = new GTAdvertiseCallback();
        this.serverCallback = new GattServerCallback();
        this.connectedDevices = new ArrayList<>();
        // Must come after androidId is set, because createService calls buildServiceUuid, which
        // reads it.
        this.service = createService();
    }

    private BluetoothGattService createService() {
        // onCharacteristicReadRequest answers reads on any characteristic with queued send data,
        // so this characteristic's own value is never used for replies.
        BluetoothGattCharacteristic read0_Char = new BluetoothGattCharacteristic(readCharUuid,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattCharacteristic write0_Char = new BluetoothGattCharacteristic(writeCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);


        // Preset to the enable-notification value, so a descriptor read returns "enabled" before
        // any central has written to it.
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(clientConfigUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        notifyCharacteristic = new BluetoothGattCharacteristic(
                notifyCharUuid,       // notifies the peer
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // Without this descriptor, centrals would have no CCC entry to write to when subscribing
        // to the notify characteristic.
        notifyCharacteristic.addDescriptor(descriptor);

        // service information
        BluetoothGattService service = new BluetoothGattService(buildServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(read0_Char);
        service.addCharacteristic(write0_Char);
        service.addCharacteristic(notifyCharacteristic);
        return service;
    }

    /**
     * close() is called before the entry leaves the list. That makes waits in notifyRemote or
     * readRecvQueue on this device end at their next wake-up instead of running to the timeout.
     */
    private void removeDevice(String address) {
        ConnectedDevice dev = findDevice(address);
        if (dev != null) {
            dev.close();
            synchronized (connectedDevices) {
                this.connectedDevices.remove(dev);
            }
        }
    }

    /**
     * Returns false when there is no entry for the address, as after removeDevice has handled a
     * disconnect.
     */
    private boolean setDeviceState(String address, int state) {
        ConnectedDevice dev = findDevice(address);
        if (dev != null) {
            dev.state = state;
            return true;
        }
        return false;
    }

    /**
     * Linear scan under the list lock that returns the first entry whose address matches, or null.
     * Addresses are compared as exact strings.
     */
    private ConnectedDevice findDevice(String address) {
        synchronized (connectedDevices) {
            for (ConnectedDevice item : connectedDevices) {
                if (item.device.getAddress().equals(address)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Example: nameUUIDFromBytes gives a 36-character string of the form
     * xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx. substring(8) starts at the first hyphen, so prefix
     * plus tail is again 36 characters in valid UUID form.
     */
    private UUID buildServiceUuid() {
        // fixed prefix followed by the tail of a UUID derived from the Android ID
        String hardwareId = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
        return UUID.fromString(servicePrefix + hardwareId.substring(8));
    }

    private static GTBluetoothLE instance;

    /**
     * Lazy singleton. The context is used only on the first call, and later calls ignore their
     * argument.
     */
    public static GTBluetoothLE getInstance(Context context) {
        if (instance == null) {
            instance = new GTBluetoothLE(context);
        }
        return instance;
    }

    @Override
    public int getTransportType() {
        return 2;
    }

    @Override
    public boolean isBluetoothEnabled() {
        // Reports false both when the device has no adapter and when Bluetooth is off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public void startListeningRfcommService(GTBluetooth.IConnectedCallback callback) {
        throw new RuntimeException("Not implemented [startListeningRfcommService]");
    }

    @Override
    public void stopListeningRfcommService() {
        throw new RuntimeException("Not implemented [stopListeningRfcommService]");
    }

    @Override
    public void release() {
        Logger.d(logTag, "release()");
    }

    /**
     * Drops the entry at once instead of waiting for the STATE_DISCONNECTED callback. When that
     * callback arrives, removeDevice finds nothing and setDeviceState returns false.
     */
    @Override
    public void disconnect(String address) {
        ConnectedDevice dev = findDevice(address);
        if (dev != null) {
            this.gattServer.cancelConnection(dev.device);
            this.removeDevice(address);
            Logger.d(logTag, "disconnect >> device(" + address + ") disconnected");
        } else {
            Logger.d(logTag, "disconnect >> device(" + address + ") not found");
        }
    }

    @Override
    public boolean isConnected(String address) {
        ConnectedDevice dev = findDevice(address);
        // An entry created by a write before any connection callback keeps its STATE_DISCONNECTED
        // default, so this returns false until onConnectionStateChange reports STATE_CONNECTED.
        return dev != null && dev.state == BluetoothGattServer.STATE_CONNECTED;
    }

    @Override
    public void setDiscoverableTimeout() {
        Logger.d(logTag, "setDiscoverableTimeout() ...");
        // Restarts advertising only when no remote is tracked. stopBLEAdvertising also closes the
        // GATT server, so startBLEAdvertising opens a new one and adds the service again. Passing
        // null keeps the current connectedCallback.
        if (connectedDevices.size() == 0) {
            // only if there is no connection
            this.stopBLEAdvertising();
            this.startBLEAdvertising(null);
        }
    }

    @Override
    public void stopDiscoverable() {
        // Besides stopping the advertiser, this closes the GATT server and drops every tracked
        // device.
        this.stopBLEAdvertising();
    }

    @Override
    public void sendData(String address, CTAPFrameConstants.Command cmd, byte[] data) {
        // The frame is built before the lookup, and it is only logged and thrown away when the
        // address is unknown. For a known device the caller blocks until every sub-frame is sent
        // or its wait times out.
        CTAPFrameParser frameParser = new CTAPFrameParser();
        byte[] frame = frameParser.buildFrame(cmd, data);
        ConnectedDevice dev = findDevice(address);
        if (dev != null) {
            dev.notifyRemote(frame);
        } else {
            Logger.w(logTag, "sendData >> device(" + address + ") not found");
        }
    }

    @Override
    public byte[] readData(String address) {
        // Can block up to about three seconds, which is six waits of 500 ms. It returns null for
        // an unknown address or an interrupted wait, and on timeout returns whatever bytes have
        // been buffered, even an empty array.
        ConnectedDevice dev = findDevice(address);
        if (dev != null) {
            return dev.readRecvQueue();
        } else {
            Logger.w(logTag, "readData >> device(" + address + ") not found");
        }
        return null;
    }

    public byte[] getBleAdvertisementIdentifier() {
        // Gives the same UUID that is advertised, converted to bytes by Utils.UuidToBytes.
        return Utils.UuidToBytes(getServiceUUID());
    }

    public UUID getServiceUUID() {
        return buildServiceUuid();
    }

    public boolean isSupportedBLEAdvertisement() {
        // All three checks must pass: an adapter exists, it provides an advertiser, and multiple
        // advertisement is supported.
        if (bluetoothAdapter != null &&
                bluetoothAdapter.getBluetoothLeAdvertiser() != null &&
                bluetoothAdapter.isMultipleAdvertisementSupported()) {
            return true;
        }
        Logger.d(logTag, "isSupportedBLEAdvertisement()... false");
        return false;
    }

    public void onStateChanged(String address, Intent intent) {
        Logger.d(logTag, "onStateChanged >> " + address + ", " + intent);
    }

    /**
     * Bluetooth is not necessarily enabled if startBLEAdvertising is called
     */
    @Override
    public void startBLEAdvertising(GTBluetooth.IConnectedCallback callback) {
        // Returns without opening the GATT server or storing the callback, so a later call is
        // needed once Bluetooth is on.
        if (!isBluetoothEnabled()) {
            Logger.w(logTag, "startBLEAdvertising >> Bluetooth is not enabled while trying to advertise");
            return;
        }
        Logger.d(logTag, "startBLEAdvertising()...");
        if (callback != null) {
            this.connectedCallback = callback;
        }
        try {
            // The server is opened once and reused. Reusing it avoids adding the service a second
            // time, which is why the other branch only logs the service count.
            if (this.gattServer == null) {
                Logger.d(logTag, "startBLEAdvertising >> openGattServer");
                this.gattServer = this.bluetoothManager.openGattServer(this.context, this.serverCallback);
                this.gattServer.addService(service);
            } else {
                Logger.d(logTag, "startBLEAdvertising >> service = " + gattServer.getServices().size());
            }

            // Timeout 0 means advertising has no time limit and runs until stopBLEAdvertising.
            // Connectable is required so centrals can open a GATT connection.
            AdvertiseSettings advertSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .setTimeout(0)
                    .build();

            // The main packet holds the 128-bit service UUID so scanners can filter on it. The
            // device name goes in the scan response, keeping it out of a main packet that already
            // holds the UUID and TX power.
            AdvertiseData advertData = new AdvertiseData.Builder()
                    .addServiceUuid(new ParcelUuid(buildServiceUuid()))
                    .setIncludeTxPowerLevel(true)
                    .build();

            AdvertiseData scanResponse = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .build();

            BluetoothLeAdvertiser advertiser = this.bluetoothAdapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                // just a safety check
                Logger.w(logTag, "startBLEAdvertising >> BluetoothLeAdvertiser is null! (should not happen, just safety check)");
                return;
            }
            // The outcome arrives later at GTAdvertiseCallback, which only logs it. Any exception
            // thrown while setting up is printed and swallowed, so callers get no failure signal.
            advertiser.startAdvertising(advertSettings, advertData, scanResponse, this.advertiseCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopBLEAdvertising() {
        Logger.d(logTag, "stopBLEAdvertising()...");

        // The advertiser is stopped with the same callback object it was started with. The
        // server's services are cleared before closing, and gattServer is set to null so the next
        // start opens a fresh server.
        if (this.bluetoothAdapter != null) {
            BluetoothLeAdvertiser advertiser = this.bluetoothAdapter.getBluetoothLeAdvertiser();
            if (advertiser != null) {
                advertiser.stopAdvertising(this.advertiseCallback);
            }
        }
        if (this.gattServer != null) {
            gattServer.clearServices();
            gattServer.close();
            gattServer = null;
        }

        // Every per-device queue and buffer is dropped along with the server.
        synchronized (connectedDevices) {
            connectedDevices.clear();
        }
    }

    private String describeDevice(BluetoothDevice device) {
        return String.format("remote=%s(%s)", device.getName(), device.getAddress());
    }

    /**
     * Per-remote state: a FIFO of outgoing sub-frames, a buffer where incoming sub-frames are
     * joined, the negotiated sub-frame size, and the flags that coordinate waiting threads.
     */
    private class ConnectedDevice {
        public BluetoothDevice device;
        /**
         * Stays STATE_DISCONNECTED until onConnectionStateChange calls setDeviceState for this
         * address.
         */
        public int state = BluetoothGattServer.STATE_DISCONNECTED;
        private ArrayList<byte[]> sendQueue;
        private ByteArrayOutputStream receiveBuffer;
        private String logTag;
        /**
         * The most bytes per sub-frame. onMtuChanged replaces it with mtu - 3, leaving room for
         * the three-byte ATT notification header.
         */
        private int frameSize = 101;
        private boolean closed;
        /**
         * True until the first non-empty write is buffered. onCharacteristicWriteRequest uses it
         * so onConnected fires only for writes that arrive before any data from this entry.
         */
        private boolean ready;
        private final Object notifyLock = new Object();
        /**
         * Set just before each notification and cleared by notificationSent. notifyRemote waits
         * while it stays true.
         */
        private boolean notifyPending;
        /**
         * Total length of the frame being joined, including the three header bytes. A value of 0
         * means no frame is in progress.
         */
        int expectedLength;


        /**
         * Constructing an entry also registers it in connectedDevices, so callers only call new
         * and never add it themselves.
         */
        public ConnectedDevice(BluetoothDevice device) {
            this.device = device;
            sendQueue = new ArrayList<>();
            receiveBuffer = new ByteArrayOutputStream();
            logTag = GTBluetoothLE.this.logTag + "(" + device.getAddress() + ")";

            synchronized (connectedDevices) {
                connectedDevices.add(this);
            }
            ready = true;
            closed = false;

            Logger.i(logTag, "new ConnectedDevice created, newSize=" + connectedDevices.size());
        }

        /**
         * send data to remote (to read)
         *
         * @param data
         */
        private synchronized void notifyRemote(byte[] data) {
            // Synchronized on the entry, so two sendData calls for the same remote queue and send
            // their sub-frames one after the other instead of mixing them.
            if (data == null || data.length == 0) {
                return;
            }
            Logger.d(logTag, "notifyRemote >> total_len=" + data.length);

            try {
                writeSendQueue(data);
                byte[] subframe = readSendQueue();
                int loopCount = 0;
                // Drains the whole queue, including sub-frames left by an earlier interrupted
                // send, one notification at a time.
                while (subframe != null) {
                    notifyCharacteristic.setValue(subframe);
                    // false sends a notification, not an indication. After a successful call the
                    // loop waits for onNotificationSent before the next sub-frame.
                    boolean bOK;
                    synchronized (notifyLock) {
                        notifyPending = true;
                        bOK = gattServer.notifyCharacteristicChanged(device, notifyCharacteristic, false);
                        // Waits up to six times 500 ms, three seconds per sub-frame. It skips
                        // waiting when the notify call failed, stops early when the device is
                        // closed, and moves on to the next sub-frame even if no confirmation came.
                        for (int waitCount = 0; bOK && notifyPending && !closed && waitCount < 6; waitCount++) {
                            notifyLock.wait(500);
                        }
                        // Cleared here so a stale pending flag from a timed-out wait cannot cut
                        // short the wait for the next sub-frame.
                        notifyPending = false;
                    }
                    Logger.d(logTag, "notifyRemote loop#" + loopCount + ", len=" + subframe.length + ", bOK=" + bOK);
                    loopCount += 1;

                    subframe = readSendQueue();
                }
                Logger.d(GTBluetoothLE.this.logTag, "notifyRemote >> total sent: \n" + Globals.convertToByteString(data) + "\n>>>");
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Sub-frames still queued stay there and can be
                // handed out by later read requests.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * receive data from remote (to write)
         *
         * @param data
         */
        private void writeRecvQueue(byte[] data) {
            if (data == null || data.length == 0) {
                return;
            }
            Logger.d(logTag, "writeRecvQ >> len=" + data.length + "\n" + Utils.bytesToHex(data));

            // Once any data arrives, further writes no longer trigger onConnected for this entry.
            ready = false;
            synchronized (receiveBuffer) {
                // An empty buffer means this write starts a new frame. Its layout is a command
                // byte, a big-endian two-byte payload length, then payload, with no sequence byte.
                if (receiveBuffer.size() == 0) {
                    // first sub-frame
                    if (data.length < 3) {
                        Logger.w(GTBluetoothLE.this.logTag, "Frame too short for CMD and SIZE! Ignored!");
                        return;
                    }
                    // Example: bytes 1 and 2 of 0x01 0x2C give 300, so expectedLength becomes 303,
                    // counting the command and length bytes.
                    this.expectedLength = ((data[1] & 0x00FF) << 8) | (data[2] & 0x00FF);
                    // plus CMD and SIZE
                    this.expectedLength += 3;
                    // Continuation sub-frames are numbered from 1, matching how writeSendQueue
                    // numbers outgoing ones.
                    this.sequence = 1;
                    this.receiveBuffer.write(data, 0, data.length);
                    // Wakes a readRecvQueue thread waiting on the buffer so it checks the size
                    // against expectedLength again.
                    receiveBuffer.notify();
                } else {
                    // following sub-frames shall start with SEQ
                    if (data[0] != (byte) this.sequence) {
                        Logger.w(GTBluetoothLE.this.logTag, "Bad sequence of frame! Ignored!");
                        return;
                    }
                    this.sequence += 1;
                    // Byte 0 is the sequence number and is not part of the frame, so only the
                    // payload after it is appended.
                    this.receiveBuffer.write(data, 1, data.length - 1);
                    receiveBuffer.notify();
                }
            }
        }

        /**
         * The sequence number the next continuation sub-frame must carry. Only the first sub-frame
         * of a frame resets it, to 1.
         */
        int sequence;

        /**
         * @param data
         */
        private void writeSendQueue(byte[] data) {
            if (data == null || data.length == 0) {
                return;
            }
            Logger.d(logTag, "writeSendQ >> len =" + data.length + ", frameSize=" + this.frameSize);

            synchronized (sendQueue) {
                // Frames that fit in one sub-frame are queued whole, with no sequence byte.
                if (data.length <= this.frameSize) {
                    sendQueue.add(data);
                } else {
                    // Example with frameSize 101 and 250 bytes: the first sub-frame is bytes 0 to
                    // 100. Next comes sequence 1 with 100 bytes (101 to 200), then sequence 2 with
                    // 49 bytes (201 to 249), and the log reports 3.
                    int seq = 0;
                    byte[] subframe = new byte[this.frameSize];
                    System.arraycopy(data, 0, subframe, 0, subframe.length);
                    int idx = subframe.length;
                    sendQueue.add(subframe);
                    seq += 1;

                    while (idx < data.length) {
                        // Continuation sub-frames carry one byte less of data because byte 0 holds
                        // the sequence number. That keeps each sub-frame within frameSize.
                        int chunkSize = Math.min(data.length - idx, this.frameSize - 1);
                        subframe = new byte[chunkSize + 1];
                        subframe[0] = (byte) seq;
                        System.arraycopy(data, idx, subframe, 1, chunkSize);
                        sendQueue.add(subframe);
                        seq += 1;

                        idx += chunkSize;
                    }
                    Logger.d(logTag, "writeSendQ >> split into: " + seq);
                }
                sendQueue.notify();
            }
        }

        /**
         * read all sub-frames and re-join into the original frame
         *
         * @return original frame (WHOLE)
         */
        private byte[] readRecvQueue() {
            // wait() releases the buffer's lock, which lets writeRecvQueue append while this
            // thread waits.
            synchronized (this.receiveBuffer) {
                try {
                    Logger.d(logTag, "readRecvQ >> Qsize = " + this.receiveBuffer.size());

                    // Keeps waiting while no frame has started or the buffer is still short of
                    // expectedLength. It gives up after six waits of 500 ms, or sooner once the
                    // device is closed.
                    for (int loopCount = 0; loopCount < 6 && !this.closed &&
                            (this.expectedLength == 0 || this.receiveBuffer.size() < this.expectedLength);
                         loopCount++) {
                        Logger.d(logTag, "readRecvQ .. waiting more data. loop #" + loopCount);
                        receiveBuffer.wait(500);
                    }

                    // The buffer is emptied and expectedLength reset even when the frame is
                    // incomplete. The next write therefore starts a new frame, and any remaining
                    // sub-frames of the cut-off one are read as a new first sub-frame.
                    byte[] wholeFrame = this.receiveBuffer.toByteArray();
                    this.receiveBuffer.reset();
                    this.expectedLength = 0;
                    Logger.d(logTag, "readRecvQ << data size = " + wholeFrame.length);
                    return wholeFrame;
                } catch (InterruptedException e) {
                    Logger.d(logTag, "readRecvQ << InterruptedException");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        /**
         * send the outgoing frame along with its sub-frames
         *
         * @return sub-frame (with sequence) to be sent
         */
        private byte[] readSendQueue() {
            // One FIFO feeds both notifyRemote and read requests, so each sub-frame goes out
            // exactly once through whichever path takes it first.
            Logger.d(logTag, "readSendQ >> Qsize = " + sendQueue.size());

            synchronized (this.sendQueue) {
                try {
                    if (!sendQueue.isEmpty()) {
                        byte[] subframe = sendQueue.get(0);
                        sendQueue.remove(0);
                        return subframe;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        /**
         * Only sets the flag. Threads waiting in notifyRemote or readRecvQueue see it after their
         * current 500 ms wait.
         */
        public void close() {
            this.closed = true;
        }

        /**
         * Called from onNotificationSent. notifyAll wakes the notifyRemote loop so it can send the
         * next sub-frame without waiting for the timeout.
         */
        private void notificationSent() {
            synchronized (notifyLock) {
                notifyPending = false;
                notifyLock.notifyAll();
            }
        }

        public boolean isReady() {
            return ready;
        }
    }

    /**
     * Maps advertising failure codes to names for the log. It does not retry or notify callers.
     */
    private class GTAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            String msg = null;
            switch (errorCode) {
                case ADVERTISE_FAILED_DATA_TOO_LARGE:
                    msg = "ADVERTISE_FAILED_DATA_TOO_LARGE";
                    break;
                case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    msg = "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
                    break;
                case ADVERTISE_FAILED_ALREADY_STARTED:
                    msg = "ADVERTISE_FAILED_ALREADY_STARTED";
                    break;
                case ADVERTISE_FAILED_INTERNAL_ERROR:
                    msg = "ADVERTISE_FAILED_INTERNAL_ERROR";
                    break;
                case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    msg = "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
                    break;
                default:
                    msg = "START_ADVERTISE_FAILED_UNKNOWN";
                    break;
            }
            Logger.e(GTBluetoothLE.this.logTag, "GTAdvertiseCallback onStartFailure()... " + msg);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Logger.d(GTBluetoothLE.this.logTag, "GTAdvertiseCallback onStartSuccess()...");
        }
    }

    private class GattServerCallback extends BluetoothGattServerCallback {

        /**
         * Follows the first-sub-frame layout: the KeepAlive command id, a two-byte length of 1,
         * and a single payload byte of 1.
         */
        private byte[] keepAliveValue() {
            return new byte[]{CTAPFrameConstants.Command.KeepAlive.getId(),
                    0,
                    1,
                    1
            };
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            Logger.i(logTag, "onMtuChanged: mtu = " + mtu + ", for device: " + describeDevice(device));
            ConnectedDevice dev = findDevice(device.getAddress());
            if (dev != null) {
                // Example: an MTU of 185 gives 182-byte sub-frames. The change applies only if an
                // entry already exists for the address, and only to frames split afterwards.
                dev.frameSize = mtu - 3;
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            Logger.d(GTBluetoothLE.this.logTag, "onServiceAdded=" + (status == BluetoothGatt.GATT_SUCCESS) + ", service=" + service.getUuid());
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Logger.d(GTBluetoothLE.this.logTag, "onDescriptorWriteRequest: [" + descriptor.getCharacteristic().getUuid() + "] [" + descriptor.getUuid() + "] [" + Utils.bytesToHex(descriptor.getValue()) + "]");
            // Every descriptor write is answered with success and the enable-notification value,
            // whatever the central wrote. Subscription state is not tracked per device.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            Logger.d(GTBluetoothLE.this.logTag, "onDescriptorReadRequest: [" + descriptor.getCharacteristic().getUuid() + "] [" + descriptor.getUuid() + "] [" + Utils.bytesToHex(descriptor.getValue()) + "]");
            // Returns the descriptor's stored value, which createService preset to
            // enable-notification.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, descriptor.getValue());
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            Logger.d(GTBluetoothLE.this.logTag, "onNotificationSent >> (" + device.getAddress() + "), status = " + status);
            ConnectedDevice dev = findDevice(device.getAddress());
            if (dev != null) {
                // Releases the notifyRemote loop waiting on this device's notifyLock.
                dev.notificationSent();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Logger.d(logTag, "onConnectionStateChange(connected==" + BluetoothProfile.STATE_CONNECTED + "): " + describeDevice(device) + ", st=" + status + ", new_st=" + newState);

            switch (newState) {
                // A reconnect from a known address keeps its queues and buffer and only refreshes
                // the BluetoothDevice reference.
                case BluetoothProfile.STATE_CONNECTED: {
                    Logger.i(logTag, "Device connected:    " + describeDevice(device));
                    ConnectedDevice dev = findDevice(device.getAddress());
                    if (dev == null) {
                        dev = new ConnectedDevice(device);
                    } else {
                        dev.device = device;
                    }
                    break;
                }
                case BluetoothProfile.STATE_DISCONNECTED: {
                    Logger.w(logTag, "Device disconnected: " + describeDevice(device));
                    // connectedCallback is told before the entry is removed. removeDevice then
                    // closes it, so any waits for this device end.
                    if (connectedCallback != null) {
                        connectedCallback.onDisconnected(GTBluetoothLE.this, device);
                    }
                    GTBluetoothLE.this.removeDevice(device.getAddress());
                    break;
                }
                case BluetoothProfile.STATE_CONNECTING: {
                    break;
                }
                case BluetoothProfile.STATE_DISCONNECTING: {
                    break;
                }
            }
            // Runs for every new state. For a disconnect the entry is already gone, so this
            // returns false; for a connect it records STATE_CONNECTED, which isConnected checks.
            GTBluetoothLE.this.setDeviceState(device.getAddress(), newState);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            Logger.d(logTag, "onCharReadRequest >> requestId=" + requestId + " offset=" + offset);

            // Reads on any characteristic are answered the same way: the next queued sub-frame, a
            // KeepAlive frame when the queue is empty, or GATT_FAILURE with an empty value for an
            // unknown address.
            ConnectedDevice connectedDev = findDevice(device.getAddress());
            if (connectedDev != null) {
                // reply with the next queued sub-frame, or a KeepAlive if none is pending
                byte[] acquiredData = connectedDev.readSendQueue();
                if (acquiredData != null) {
                    characteristic.setValue(acquiredData);
                    boolean bOK = gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, characteristic.getValue());
                    Logger.d(logTag, "onCharReadReq >> sendResponse: len=" + acquiredData.length + ", bOK=" + bOK + "\n" + Utils.bytesToHex(acquiredData) + "\n>>>\n>>>\n>>>");
                } else {
                    characteristic.setValue(keepAliveValue());
                    boolean bOK = gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, characteristic.getValue());
                    Logger.d(logTag, "onCharReadReq >> sendResponse: KeepAlive --> " + bOK);
                }
            } else {
                characteristic.setValue(new byte[]{});
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, characteristic.getValue());
                Logger.d(logTag, "onCharReadReq >> device not found in list");
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                 int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite,
                                                 boolean responseNeeded,
                                                 int offset, byte[] value) {
            // The write is acknowledged first, so the central gets its response before the data is
            // buffered and before any onConnected callback runs.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            Logger.d(logTag, "<<<\n<<<\n<<<\nonCharWriteRequest >> requestId=" + requestId + ", len=" + value.length + "\n" + Utils.bytesToHex(value));

            ConnectedDevice dev = findDevice(device.getAddress());
            // A write from an address not yet tracked registers a new entry, so data can arrive
            // before the connection callback has made one.
            if (dev == null) {
                dev = new ConnectedDevice(device);
            }
            // onConnected fires only while the entry is still ready, meaning before writeRecvQueue
            // has buffered any data from it.
            if (connectedCallback != null && dev.isReady()) {
                connectedCallback.onConnected(GTBluetoothLE.this, device);
            }
            dev.writeRecvQueue(value);
        }

    }
}
