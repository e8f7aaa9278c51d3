/*
 * Decodes a CBOR device-info request into a Request and encodes a Response back into CBOR bytes.
 * parseRequest builds a Request straight from the incoming bytes, reading four required map
 * entries and up to three optional ones. The caller then builds a Response and hands it to
 * makeResponse. Both are inner classes, so each is tied to a CTAPGetDeviceInfo instance. For a
 * success status makeResponse writes the status byte followed by an eleven-entry map; for any
 * other status it writes the status byte alone.
 */
package com.lorvalia.bluetooth;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.lorvalia.utility.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Class CTAPGetDeviceInfo.
 */
public class CTAPGetDeviceInfo implements ICTAPCommand<CTAPGetDeviceInfo.Request> {

    /**
     * Class Request.
     */
    public class Request {
        /**
         * Filled from map key 1; a value above the int range keeps only its low 32 bits, since
         * BigInteger.intValue truncates.
         */
        public int protocolVersion;
        public CTAPCommandConstants.Platform platform;
        public byte[] hostOSVersion;
        public byte[] hostAppVersion;

        /**
         * Keys 5 to 7 are optional, so these three fields stay null when the request omits them.
         */
        public byte[] computerID; // The Unique identifier of the computer
        public String domainName;
        public String userName; // The username of computer


        /**
         * Instantiates a new Request.
         *
         * @param bytes input bytes workload
         * @throws GTBluetoothException if the request is empty or has too few fields.
         */
        public Request(byte[] bytes) throws GTBluetoothException {
            // Null and empty input are both rejected here with InvalidRequestLength, before any
            // stream is opened.
            if (bytes == null || bytes.length == 0) {
                throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            try {
                List<DataItem> dataItemList = new CborDecoder(bais).decode();
                // Only the first decoded item is read; any further items in the payload are
                // ignored.
                DataItem dataItem = dataItemList.get(0);
                // If the first item is not a map, GTBluetoothException is thrown.
                if (dataItem instanceof Map) {

                    Map map = (Map) dataItem;
                    // The key count and the presence of keys 1 to 4 are checked. A differently
                    // typed value among them raises a runtime exception from the cast or the
                    // accessor, not GTBluetoothException.
                    if (map.getKeys().size() < 4
                            || map.get(RequestField.ProtocolVersion.getKey()) == null
                            || map.get(RequestField.Platform.getKey()) == null
                            || map.get(RequestField.OSVersion.getKey()) == null
                            || map.get(RequestField.AppVersion.getKey()) == null) {
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);
                    }

                    // These casts run only after the presence check above, so each required key is
                    // known to exist; only its type can still fail.
                    this.protocolVersion = ((UnsignedInteger) map.get(RequestField.ProtocolVersion.getKey())).getValue().intValue();
                    this.platform = CTAPCommandConstants.Platform.fromId(((UnsignedInteger) map.get(RequestField.Platform.getKey())).getValue().intValue());
                    this.hostOSVersion = ((ByteString) map.get(RequestField.OSVersion.getKey())).getBytes();
                    this.hostAppVersion = ((ByteString) map.get(RequestField.AppVersion.getKey())).getBytes();

                    // The remaining fields are optional
                    if (map.get(RequestField.ComputerID.getKey()) != null)
                        this.computerID = ((ByteString) map.get(RequestField.ComputerID.getKey())).getBytes();

                    // A null check comes before each optional read, so an absent key leaves the
                    // field null; a present key of the wrong type still fails its cast.
                    if (map.get(RequestField.DomainName.getKey()) != null)
                        this.domainName = ((UnicodeString) map.get(RequestField.DomainName.getKey())).getString();

                    if (map.get(RequestField.UserName.getKey()) != null)
                        this.userName = ((UnicodeString) map.get(RequestField.UserName.getKey())).getString();
                } else {
                    // A first item that is not a map, such as a bare integer or array, is reported
                    // as ParameterError rather than InvalidRequestLength.
                    throw new GTBluetoothException("The request format is invalid.", GTBluetoothException.GTBR.ParameterError);
                }

            } catch (CborException e) {
                // A decode failure is logged and rethrown as GTBluetoothException.
                e.printStackTrace();
                // Logged at error level under this class's tag before the exception is converted,
                // so the CBOR detail survives in the log while the caller gets only
                // ParameterError.
                Logger.log(Logger.LogLevel.Error,"CTAPGetDeviceInfo", "Decode cbor format failed... " + e.toString());
                throw new GTBluetoothException("The request format is invalid.", GTBluetoothException.GTBR.ParameterError);
            } finally {
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Request map keys 1 to 7. Each key is held as an UnsignedInteger so it can be passed directly
     * to Map.get, which compares it against the decoded key items.
     */
    private enum RequestField {
        ProtocolVersion(0x01),
        Platform(0x02),
        OSVersion(0x03),
        AppVersion(0x04),
        ComputerID(0x05),
        DomainName(0x06),
        UserName(0x07);

        private final UnsignedInteger key;
        private RequestField(int i) {
            key = new UnsignedInteger(i);
        }
        public UnsignedInteger getKey() {
            return key;
        }
    }

    /**
     * Class Response.
     */
    public class Response extends ICTAPCommand.Response {
        private final String deviceName;
        private final byte[] aaguid;
        private final boolean pinSupported;
        private final byte[] serialNumber;
        private final String modelNumber;
        private final String manufacturer;
        private final String osVersion;
        private final CTAPCommandConstants.DeviceStats deviceStats;

        /**
         * aaguid and serialNumber are cloned, so later changes to the caller's arrays do not alter
         * the response; a null for either throws NullPointerException at clone. The strings and
         * deviceStats are kept as passed.
         */
        public Response(CTAPCommandConstants.ResponseStatus responseStatus, byte[] aaguid, String deviceName, boolean pinSupported, byte[] serialNumber, String modelNumber, String manufacturer, String osVersion, CTAPCommandConstants.DeviceStats deviceStats) {
            // responseStatus is the inherited field that makeResponse tests to choose between the
            // short error reply and the full map.
            this.responseStatus = responseStatus;
            this.aaguid = aaguid.clone();
            this.deviceName = deviceName;
            this.pinSupported = pinSupported;
            this.serialNumber = serialNumber.clone();
            this.modelNumber = modelNumber;
            this.manufacturer = manufacturer;
            this.osVersion = osVersion;
            this.deviceStats = deviceStats;
        }
    }


    /**
     * {@link ICTAPCommand#makeResponse(ICTAPCommand.Response)}
     *
     * @param response the response
     * @return byte[] bytes
     * @throws GTBluetoothException the GT bluetooth exception
     */
    @Override
    public byte[] makeResponse(ICTAPCommand.Response response) throws GTBluetoothException {
        // Used only in the log line below; the map entry for key 1 writes the literal 1 directly.
        int deviceType = 1; // The type of the authenticator.
        // Rejects a response built by another command class, since only this Response carries the
        // device fields.
        if (!(response instanceof Response)) {
            throw new GTBluetoothException("The response type is invalid.", GTBluetoothException.GTBR.ParameterError);
        }
        Response infoResponse = (Response) response;
        byte[] byteArray = new byte[0];

        // translate response info to cbor format
        if (CTAPCommandConstants.ResponseStatus.Success != infoResponse.responseStatus) {
            // Any non-success status produces just its one id byte, and the device fields are not
            // read; a status whose id is 5 yields the array {5}.
            byteArray = new byte[]{infoResponse.responseStatus.getId()};
        } else {
            CborBuilder builder = new CborBuilder();
            // The status id goes out as its own top-level CBOR item, so the encoded reply is two
            // items in a row: the status integer, then the map.
            builder.add(infoResponse.responseStatus.getId());
            // Integer keys 1 to 11 in a fixed order. pinSupported is sent as 1 or 0, not as a CBOR
            // boolean. Key 10 carries the deviceStats id, and keys 5 and 11 both carry
            // serialNumber.
            builder.addMap()
                    .put(1, 1)
                    .put(2, infoResponse.aaguid)
                    .put(3, infoResponse.deviceName)
                    .put(4, infoResponse.pinSupported ? 1 : 0)
                    .put(5, infoResponse.serialNumber)
                    .put(6, infoResponse.modelNumber)
                    .put(7, infoResponse.manufacturer)
                    .put(8, infoResponse.osVersion)
                    .put(9, 30)
                    .put(10, infoResponse.deviceStats.getId())
                    .put(11, infoResponse.serialNumber)
                    .end();

            Logger.i("CTAPGetDeviceInfo", "response.deviceType = " + deviceType);
            Logger.i("CTAPGetDeviceInfo", "response.deviceName = " + infoResponse.deviceName);
            Logger.i("CTAPGetDeviceInfo", "response.deviceModelNumber = " + infoResponse.modelNumber);
            Logger.i("CTAPGetDeviceInfo", "response.deviceManufacturer = " + infoResponse.manufacturer);
            Logger.i("CTAPGetDeviceInfo", "response.deviceOSVersion = " + infoResponse.osVersion);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                new CborEncoder(baos).encode(builder.build());
                byteArray = baos.toByteArray();
            } catch (CborException e) {
                // An encoding failure is logged at info level and swallowed, leaving byteArray at
                // its empty initial value, so the caller receives a zero-length array rather than
                // an exception.
                e.printStackTrace();
                Logger.i("CTAPGetDeviceInfo", "CborException = " + e.getLocalizedMessage());
            } finally {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return byteArray;
    }

    /**
     * {@link ICTAPCommand#parseRequest(byte[])}
     *
     * @param bytes the bytes
     * @return Request
     * @throws GTBluetoothException the GT bluetooth exception
     */
    @Override
    public Request parseRequest(byte[] bytes) throws GTBluetoothException {
        // Request is an inner class, so it is created against this command instance; all
        // validation and every exception come from its constructor.
        return new Request(bytes);
    }


}
