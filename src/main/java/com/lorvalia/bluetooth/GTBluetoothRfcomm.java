/*
 * Serves RFCOMM connections as a singleton transport. Two listener threads each open a server
 * socket for one service UUID, accept incoming sockets, add them to a shared list and report each
 * new device to the stored callback. Later calls find a socket in that list by remote device
 * address, then either read one frame (a 3-byte header plus a body whose length the parser takes
 * from header bytes 1 and 2) or write a frame the parser builds. A broadcast receiver registered
 * at construction closes and drops sockets when the adapter turns off or a device link drops, and
 * every access to the list locks on the list itself.
 */
package com.lorvalia.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.lorvalia.business.model.Globals;
import com.lorvalia.utility.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public class GTBluetoothRfcomm extends GTBluetooth {
    private static GTBluetoothRfcomm instance;
    private final String logTag = GTBluetoothRfcomm.class.getSimpleName();
    private final String androidId;
    private final ConnectionChangedReceiver connectionReceiver;
    /**
     * Sockets accepted by either listener thread. Accept threads, the broadcast receiver and
     * callers all touch this list, so each of them synchronizes on it. Entries are matched by
     * remote address only, so if one device has two sockets, lookups return the one added first.
     */
    private ArrayList<BluetoothSocket> connectedSockets = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by startListeningRfcommService before the threads start, and read by the listener
     * threads after each accept; it stays null until then.
     */
    private IConnectedCallback connectedCallback;
    private ServerSocketThread primaryThread;
    private ServerSocketThread secondaryThread;

    /**
     * Scans the list under its lock and returns the first socket whose remote device address
     * equals the given one, or null when none matches; the address must be non-null because equals
     * is called on it.
     */
    private BluetoothSocket getSocketByAddress(String address) {
        synchronized (connectedSockets) {
            for (BluetoothSocket socket : connectedSockets) {
                String a = socket.getRemoteDevice().getAddress();
                if (address.equals(a))
                    return socket;
            }
        }
        return null;
    }

    /**
     * Close errors are only printed, so callers looping over the list can go on closing the rest.
     */
    private static void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the instance on the first call only; later calls ignore their context, because the
     * receiver and the Android ID were bound at construction.
     */
    public static GTBluetoothRfcomm getInstance(Context context) {
        if (instance == null)
            instance = new GTBluetoothRfcomm(context);
        return instance;
    }

    private GTBluetoothRfcomm(Context context) {
        // Kept to build the secondary service UUID in startListeningRfcommService.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        connectionReceiver = new ConnectionChangedReceiver(context);
        // The receiver stays registered from here until release() is called.
        connectionReceiver.register();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void disconnect(String connectionId) {
        // connectionId is a remote device address; an address with no tracked socket makes this a
        // no-op.
        BluetoothSocket socket = getSocketByAddress(connectionId);
        if (socket == null)
            return;
        // Each stream is closed separately with its errors ignored, so a failure on one still lets
        // the socket be removed and closed below.
        try {
            socket.getOutputStream().close();
        } catch (Exception ex) {
        }
        try {
            socket.getInputStream().close();
        } catch (Exception ex) {
        }
        try {
            // The socket leaves the list before it is closed, so other lookups stop finding it.
            synchronized (connectedSockets) {
                connectedSockets.remove(socket);
            }
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getTransportType() {
        return 1;
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public boolean isConnected(String peerId) {
        BluetoothSocket socket = getSocketByAddress(peerId);
        return socket != null && socket.isConnected();
    }

    /**
     * Reads one complete frame from the socket for the given address and returns the header and
     * body as one array. It returns an empty array at end of stream or after an I/O error, which
     * also disconnects, and null when no socket matches. For example, if the parser derives 5 from
     * header bytes 1 and 2, it returns 3 + 5 = 8 bytes.
     */
    @Override
    public byte[] readData(String connectionId) {
        BluetoothSocket clientSocket = getSocketByAddress(connectionId);
        if (clientSocket != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                InputStream inputStream = clientSocket.getInputStream();
                // Locking the stream stops two readers on one socket from taking the header of one
                // frame and the body of another.
                synchronized (inputStream) {
                    byte[] header = new byte[3];
                    // The first read may return fewer than 3 bytes. r then becomes the offset at
                    // which readFully continues; for example, r = 1 leaves bytes 1 and 2 still to
                    // read.
                    int r = inputStream.read(header);
                    if (r != -1) {
                        readFully(inputStream, header, r);
                        Logger.log(Logger.LogLevel.Debug, logTag, "readData(" + connectionId + ")... header: " + Globals.convertToByteString(header));

                        outputStream.write(header, 0, header.length);

                        CTAPFrameParser frameParser = new CTAPFrameParser();
                        final int dataLength = frameParser.parseDataLength(header[1], header[2]);
                        Logger.log(Logger.LogLevel.Debug, logTag, "readData(" + connectionId + ")... data length: " + dataLength);

                        // A negative length becomes an IOException, so the catch below clears the
                        // output and disconnects.
                        if (dataLength < 0)
                            throw new IOException("Invalid data length: " + dataLength);
                        byte[] body = new byte[dataLength];
                        readFully(inputStream, body, 0);
                        outputStream.write(body);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Reset drops any header already written, so a failed read yields an empty array
                // rather than a partial frame.
                outputStream.reset();
                disconnect(connectionId);
            } finally {
                try {
                    // Because this return sits in finally, the method returns here both when the
                    // try completes and after the catch has run.
                    byte[] result = outputStream.toByteArray();
                    outputStream.close();
                    Logger.d(logTag, "readData(" + connectionId + ")... " + Globals.convertToByteString(result));
                    return result;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Loops until the buffer is full from offset onward, since one read may return fewer bytes
     * than asked. End of stream before then throws. When offset equals the buffer length, nothing
     * is read.
     */
    private static void readFully(InputStream in, byte[] buffer, int offset) throws IOException {
        int total = offset;
        while (total < buffer.length) {
            int n = in.read(buffer, total, buffer.length - total);
            if (n == -1)
                throw new IOException("Unexpected end of stream");
            total += n;
        }
    }

    /**
     * Only unregisters the broadcast receiver; listener threads and open sockets are left as they
     * are.
     */
    @Override
    public void release() {
        connectionReceiver.unregister();
    }

    @Override
    public void sendData(String connectionId, CTAPFrameConstants.Command command, byte[] data) {
        // The frame is built before the socket lookup. If no socket matches, the error is logged
        // and the method returns without telling the caller.
        CTAPFrameParser frameParser = new CTAPFrameParser();
        byte[] xData = frameParser.buildFrame(command, data);
        BluetoothSocket clientSocket = getSocketByAddress(connectionId);
        if (clientSocket == null) {
            Logger.log(Logger.LogLevel.Error, logTag, "sendData()... can not find target device: " + connectionId);
            return;
        }

        try {
            OutputStream outputStream = clientSocket.getOutputStream();
            // Synchronizing on the stream stops two senders from mixing the bytes of different
            // frames on one socket.
            synchronized (outputStream) {
                outputStream.write(xData);
                Logger.d(logTag, "sendData(" + connectionId + ")... " + Globals.convertToByteString(xData));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure removes the connection, so later isConnected calls for this address
            // return false.
            disconnect(connectionId);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void setDiscoverableTimeout() {
        Logger.log(Logger.LogLevel.Debug, logTag, "setDiscoverableTimeout()...");
        try {
            // Both adapter methods are found by reflection, and any failure to find or invoke them
            // is caught and only logged. The scan mode is then set to connectable and discoverable
            // for BLUETOOTH_DISCOVERABLE_MAX_TIME.
            Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
            Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
            setDiscoverableTimeout.invoke(bluetoothAdapter, BLUETOOTH_DISCOVERABLE_MAX_TIME);
            setScanMode.invoke(bluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, BLUETOOTH_DISCOVERABLE_MAX_TIME);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.LogLevel.Error, logTag, e.toString());
        }
    }

    @Override
    public void startBLEAdvertising(IConnectedCallback connectedCallback) {
        throw new RuntimeException("Not implemented [startBLEAdvertising]");
    }

    @Override
    public void startListeningRfcommService(IConnectedCallback connectedCallback) {
        // The callback is stored before the threads start, so the first accepted socket can
        // already report to it.
        this.connectedCallback = connectedCallback;

        // Stopping any running listeners first means a repeated call replaces the threads rather
        // than adding more.
        stopListeningRfcommService();

        primaryThread = new ServerSocketThread("900df40D-d642-4cb3-ab17-181938aed3ca");
        primaryThread.start();

        // Secondary service UUID is derived from the device's Android ID
        final String uuid = "00006006-d642-4cb3-" + androidId.substring(0, 4) + "-" + androidId.substring(4);
        // Each thread registers its own service record, so the device accepts on both UUIDs at
        // once. The Android ID is split after its fourth character to fill the last two UUID
        // groups.
        secondaryThread = new ServerSocketThread(uuid);
        secondaryThread.start();
    }

    @Override
    public void stopBLEAdvertising() {
        throw new RuntimeException("Not implemented [stopBLEAdvertising]");
    }

    @SuppressLint("MissingPermission")
    @Override
    public void stopDiscoverable() {
        Logger.log(Logger.LogLevel.Debug, logTag, "stopDiscoverable()...");
        try {
            Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
            Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
            // A timeout of 1 and a connectable-only scan mode end discoverability while the device
            // stays connectable.
            setDiscoverableTimeout.invoke(bluetoothAdapter, 1);
            setScanMode.invoke(bluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE, 1);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.LogLevel.Error, logTag, e.toString());
        }
    }

    /**
     * Interrupting alone does not unblock accept(). Closing the server socket makes accept throw,
     * and because serverSocket is then null, the thread's loop returns. The fields are set to null
     * so a second call does nothing.
     */
    @Override
    public void stopListeningRfcommService() {
        if (primaryThread != null) {
            primaryThread.interrupt();
            primaryThread.closeServerSocket();
            primaryThread = null;
        }
        if (secondaryThread != null) {
            secondaryThread.interrupt();
            secondaryThread.closeServerSocket();
            secondaryThread = null;
        }
    }

    /**
     * Keeps connectedSockets in step with the radio by watching adapter state changes and ACL
     * disconnects.
     */
    private class ConnectionChangedReceiver extends BroadcastReceiver {
        private final Context context;
        private IntentFilter intentFilter = new IntentFilter();

        public ConnectionChangedReceiver(@NonNull Context context) {
            this.context = context;
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        }

        public void register() {
            context.registerReceiver(this, intentFilter);
            Logger.d(logTag, "BluetoothConnectionChangedReceiver registered: " + hashCode());
        }

        /**
         * Unregistering twice throws IllegalArgumentException, which is caught and logged so
         * release can be called more than once.
         */
        public void unregister() {
            try {
                context.unregisterReceiver(this);
                Logger.w(logTag, "BluetoothConnectionChangedReceiver unregistered: " + hashCode());
            } catch (IllegalArgumentException e) {
                Logger.d(logTag, "unregisterReceiver() called again: " + e.toString());
            }
        }


        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.log(Logger.LogLevel.Debug, logTag, "BluetoothConnectionChangedReceiver onReceive()... " + action);
            if (action == null)
                return;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        // Turning the adapter on needs no action here; listeners are started only
                        // through startListeningRfcommService.
                        case BluetoothAdapter.STATE_ON:
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            // Drops tracking and closes every tracked socket.
                            synchronized (connectedSockets) {
                                for (BluetoothSocket socket : connectedSockets)
                                    closeSocket(socket);
                                connectedSockets.clear();
                            }
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // The device extra names the link that dropped; every tracked socket with that
                    // address is removed and closed.
                    final BluetoothDevice remoteBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    synchronized (connectedSockets) {
                        // Iterating backwards lets remove(i) run without shifting entries that are
                        // still to be visited.
                        for (int i = connectedSockets.size() - 1; i >= 0; --i) {
                            final BluetoothSocket socket = connectedSockets.get(i);
                            final String address = remoteBluetoothDevice.getAddress();
                            if (address.equals(socket.getRemoteDevice().getAddress())) {
                                connectedSockets.remove(i);
                                closeSocket(socket);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @SuppressLint("MissingPermission")
    private class ServerSocketThread extends Thread {
        /**
         * Volatile because the listener thread writes it, while the stopping thread closes it and
         * sets it to null.
         */
        private volatile BluetoothServerSocket serverSocket;
        private final String serviceUuid;

        ServerSocketThread(String uuid_) {
            serviceUuid = uuid_;
        }

        private void closeServerSocket() {
            Logger.log(Logger.LogLevel.Debug, logTag, "Cancel ServerSocketThread... " + getId());
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            UUID uuid = UUID.fromString(serviceUuid);
            Logger.log(Logger.LogLevel.Debug, logTag, "ServerSocketThread run()... uuid=" + uuid);
            try {
                serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("GTPhoneToken", uuid);
                // Catches a stop request that arrived before the server socket existed, when
                // closeServerSocket had nothing to close; finally then closes the new socket.
                if (isInterrupted())
                    return;
                // The loop ends once the adapter is disabled, but the state is checked only
                // between accepts.
                while (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothSocket socket;
                    try {
                        Logger.log(Logger.LogLevel.Debug, logTag, "Server socket starts listening... uuid=" + uuid);
                        socket = serverSocket.accept();
                        Logger.log(Logger.LogLevel.Debug, logTag, "Detect server socket connected." + socket.hashCode());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.log(Logger.LogLevel.Error, logTag, "Accept bluetooth socket failed... " + e.toString());
                        Logger.log(Logger.LogLevel.Debug, logTag, "BluetoothServerSocket is alive: " + isAlive() + ", is interrupted: " + isInterrupted());
                        // A null serverSocket means closeServerSocket has run, so the thread
                        // exits; otherwise it waits 500 ms and retries accept.
                        if (isAlive() && serverSocket != null) {
                            Thread.sleep(500);
                            continue;
                        }
                        return;
                    }
                    Logger.log(Logger.LogLevel.Debug, logTag, "Detect server socket connected... " + socket.getRemoteDevice().getAddress());
                    // The socket joins the list before the callback runs, so lookups made from
                    // onConnected already find it.
                    synchronized (connectedSockets) {
                        connectedSockets.add(socket);
                    }
                    if (connectedCallback != null)
                        connectedCallback.onConnected(GTBluetoothRfcomm.this, socket.getRemoteDevice());
                }
                Logger.log(Logger.LogLevel.Error, logTag, "Detect bluetooth is disabled.");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log(Logger.LogLevel.Error, logTag, "ServerSocketThread occurs exception... " + e.toString());
            } finally {
                // Releases the service record however the loop ends, including after an early
                // return or an exception.
                closeServerSocket();
            }
        }
    }
}
