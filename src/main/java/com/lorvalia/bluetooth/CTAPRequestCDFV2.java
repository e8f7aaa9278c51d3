/*
 * Handles one CTAP command whose request is a CBOR map of ten required fields plus an optional
 * request number under key 11. The required fields are device manufacturer and model, hardware and
 * computer IDs, domain and user names, three nonces, and a service HMAC. parseRequest decodes the
 * bytes into a Request and logs whether key 11 was present. makeResponse sends one status byte,
 * unless the status is Success; then it writes the status integer followed by a map of two byte
 * arrays under keys 1 and 2. Decode failures and missing or mistyped fields become ParameterError,
 * and too few keys becomes InvalidRequestLength.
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

public class CTAPRequestCDFV2 implements ICTAPCommand<CTAPRequestCDFV2.Request> {
    @Override
    public byte[] makeResponse(ICTAPCommand.Response response) throws GTBluetoothException {
        if (!(response instanceof CTAPRequestCDFV2.Response))
            throw new GTBluetoothException("The response type is invalid.", GTBluetoothException.GTBR.ParameterError);

        CTAPRequestCDFV2.Response CdfResponse = (CTAPRequestCDFV2.Response) response;

        // For any non-success status the two parts are not read, and the reply is only the status
        // id byte.
        if (CTAPCommandConstants.ResponseStatus.Success != CdfResponse.responseStatus)
            return new byte[]{ CdfResponse.responseStatus.getId() };

        // This stays empty if CBOR encoding throws, so that path returns a zero-length array.
        byte[] result = new byte[0];

        CborBuilder builder = new CborBuilder();

        // After the status integer item, the map holds firstPart under key 1 and secondPart under
        // key 2 as byte strings.
        builder
                .add(CdfResponse.responseStatus.getId())
                .addMap()
                .put(1L, CdfResponse.firstPart)
                .put(2L, CdfResponse.secondPart)
                .end();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            (new CborEncoder(baos)).encode(builder.build());

            result = baos.toByteArray();
        } catch (CborException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public Request parseRequest(byte[] data) throws GTBluetoothException {
        return new Request(data);
    }

    public class Request {
        public String manufacturer;
        public String modelName;
        public byte[] hardwareID;
        public byte[] computerID;
        public String domainName;
        public String userName;
        public byte[] serviceNonce;
        public byte[] deviceNonce;
        public byte[] sessionNonce;
        public byte[] serviceHMAC;
        /**
         * This stays null when the request does not carry key 11.
         */
        public UnsignedInteger authRequestNo = null; // optional value

        public Request(byte[] data) throws GTBluetoothException {
            // Null data throws NullPointerException here, before the try, so it is not turned into
            // GTBluetoothException.
            ByteArrayInputStream bins = new ByteArrayInputStream(data);

            try {
                List<DataItem> dataItems = new CborDecoder(bins).decode();

                // If there is no item or the first item is not a map, all fields stay null without an error.
                if (!dataItems.isEmpty() && dataItems.get(0) instanceof Map) {

                    Map dataMap = (Map) dataItems.get(0);

                    int requestLength = dataMap.getKeys().size();

                    // The enum has 11 keys, so the two conditions together reduce to requestLength
                    // < 10. A map with only the ten required keys passes without key 11. For
                    // example, 9 keys throws, while 10 or 11 keys pass.
                    if (requestLength < CDFV2RequestKey.values().length &&
                            requestLength < (CDFV2RequestKey.values().length - 1))
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);

                    // Keys 1 to 10 are all required. A missing key or a wrong type is reported as
                    // ParameterError by the catch below.
                    manufacturer = ((UnicodeString)dataMap.get(CDFV2RequestKey.Manufacturer.getKey())).getString();
                    modelName = ((UnicodeString)dataMap.get(CDFV2RequestKey.ModelName.getKey())).getString();
                    hardwareID = ((ByteString)dataMap.get(CDFV2RequestKey.HardwareID.getKey())).getBytes();
                    computerID = ((ByteString)dataMap.get(CDFV2RequestKey.ComputerID.getKey())).getBytes();
                    domainName = ((UnicodeString)dataMap.get(CDFV2RequestKey.DomainName.getKey())).getString();
                    userName = ((UnicodeString)dataMap.get(CDFV2RequestKey.UserName.getKey())).getString();
                    serviceNonce = ((ByteString)dataMap.get(CDFV2RequestKey.ServiceNonce.getKey())).getBytes();
                    deviceNonce = ((ByteString)dataMap.get(CDFV2RequestKey.DeviceNonce.getKey())).getBytes();
                    sessionNonce = ((ByteString)dataMap.get(CDFV2RequestKey.SessionNonce.getKey())).getBytes();
                    serviceHMAC = ((ByteString)dataMap.get(CDFV2RequestKey.ServiceHMAC.getKey())).getBytes();

                    String temp;
                    // The optional value is read whenever key 11 is present; otherwise it stays
                    // null.
                    if (dataMap.get(CDFV2RequestKey.AuthRequestNo.getKey()) != null) {
                        // A key 11 value that is not an unsigned integer throws ClassCastException
                        // here. An optional field of the wrong type therefore still fails the
                        // whole request with ParameterError.
                        authRequestNo = ((UnsignedInteger) dataMap.get(CDFV2RequestKey.AuthRequestNo.getKey()));
                        temp = "authRequestNo=" + authRequestNo;
                    } else {
                        temp = "NO authRequestNo";
                    }
                    // This debug line runs for every parsed map and reports either the number or
                    // that it is absent.
                    Logger.d("CTAPRequestCDFV2", temp);
                }

            } catch (CborException e) {
                // Decode errors are logged and then thrown to the caller.
                e.printStackTrace();
                Logger.log(Logger.LogLevel.Error, "CTAPRequestCDFV2", "Decode cbor format failed... " + e.toString());
                throw new GTBluetoothException("Decode cbor format failed.", GTBluetoothException.GTBR.ParameterError);
            } catch (NullPointerException | ClassCastException e) {
                // Fields set before the failing lookup stay on the half-built Request, but the
                // constructor throws, so callers never receive it.
                throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.ParameterError);
            } finally {
                try {
                    bins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // region Inner Classes

    /* Keys for all request data */
    private enum CDFV2RequestKey {
        Manufacturer(1),    // required, utf8 format
        ModelName(2),       // required, utf8 format
        HardwareID(3),      // required, binary format
        ComputerID(4),      // required, binary format
        DomainName(5),      // required, utf8 format
        UserName(6),        // required, utf8 format
        ServiceNonce(7),    // required, binary format
        DeviceNonce(8),     // required, binary format
        SessionNonce(9),    // required, binary format
        ServiceHMAC(10),    // required, binary format
        /**
         * Key 11 counts toward values().length, which is why the length check also compares
         * against one less.
         */
        AuthRequestNo(11);  // optional, unsigned integer

        private final UnsignedInteger key;

        CDFV2RequestKey(int keyValue) {
            this.key = new UnsignedInteger(keyValue);
        }

        public UnsignedInteger getKey() {
            return key;
        }
    }

    public class Response extends ICTAPCommand.Response {
        private final byte[] firstPart;
        private final byte[] secondPart;

        public Response(CTAPCommandConstants.ResponseStatus responseStatus, byte[] firstPart, byte[] secondPart) {
            super();

            this.responseStatus = responseStatus;
            // The arrays are stored as given, not copied. Changes the caller makes to them before
            // makeResponse show up in the encoded reply.
            this.firstPart = firstPart;
            this.secondPart = secondPart;
        }
    }
    // endregion
}
