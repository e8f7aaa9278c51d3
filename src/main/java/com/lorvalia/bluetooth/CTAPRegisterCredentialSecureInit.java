/*
 * Handles the wire format of one CTAP command. parseRequest decodes a CBOR map holding a public
 * key under key 1 and a desktop nonce under key 2 into a Request. A caller then builds a Response
 * from a status and two byte arrays and passes it to makeResponse. A non-success status becomes
 * one raw status byte, and only Success produces a CBOR payload. The class keeps no state between
 * calls.
 */
package com.lorvalia.bluetooth;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.lorvalia.utility.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CTAPRegisterCredentialSecureInit implements ICTAPCommand<CTAPRegisterCredentialSecureInit.Request> {
    @Override
    public byte[] makeResponse(ICTAPCommand.Response response) throws GTBluetoothException {
        if (!(response instanceof CTAPRegisterCredentialSecureInit.Response))
            throw new GTBluetoothException("The response type is invalid.", GTBluetoothException.GTBR.ParameterError);

        CTAPRegisterCredentialSecureInit.Response initResponse = (CTAPRegisterCredentialSecureInit.Response) response;

        // Any status other than Success returns early. For a status whose id is n, the reply is
        // the single byte n, and the key and nonce arrays are never encoded.
        if (CTAPCommandConstants.ResponseStatus.Success != initResponse.responseStatus)
            return new byte[]{ initResponse.responseStatus.getId() };

        // This stays empty if encoding throws, so that path returns a zero-length array instead of
        // raising.
        byte[] result = new byte[0];

        CborBuilder builder = new CborBuilder();

        // This writes two top-level CBOR items in order: first the status id as an integer, then a
        // map with the public key bytes under key 1 and the nonce bytes under key 2. The call to
        // end() closes the map.
        builder
                .add(initResponse.responseStatus.getId())
                .addMap()
                .put(1L, initResponse.publicKeyData)
                .put(2L, initResponse.nonceData)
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

    // region Inner Classes

    /* Keys for all request data */
    private enum InitRequestKey {
        PublicKey(1),           // required, binary format
        DesktopNonce(2);        // required, binary format

        private final UnsignedInteger key;

        InitRequestKey(int keyValue) {
            this.key = new UnsignedInteger(keyValue);
        }

        public UnsignedInteger getKey() {
            return key;
        }
    }

    public class Response extends ICTAPCommand.Response {
        private final byte[] publicKeyData;
        private final byte[] nonceData;

        public Response(CTAPCommandConstants.ResponseStatus responseStatus, byte[] publicKeyData, byte[] nonceData) {
            super();

            this.responseStatus = responseStatus;
            // clone() gives the Response its own arrays, so later edits to the caller's arrays do
            // not change the encoded reply. Both arguments must be non-null, or the constructor
            // throws NullPointerException.
            this.publicKeyData = publicKeyData.clone();
            this.nonceData = nonceData.clone();
        }
    }

    public class Request {
        public byte[] publicKey;
        public byte[] desktopNonce;

        public Request(byte[] data) throws GTBluetoothException {
            // A null data array throws NullPointerException here, before the try, so it reaches
            // the caller unwrapped.
            ByteArrayInputStream bins = new ByteArrayInputStream(data);

            try {
                List<DataItem> dataItems = new CborDecoder(bins).decode();

                // If there is no item or the first item is not a map, both fields stay null with no error.
                if (!dataItems.isEmpty() && dataItems.get(0) instanceof Map) {
                    Map dataMap = (Map) dataItems.get(0);

                    // Extra keys are counted but then ignored. For example, a map with keys 1 and
                    // 3 passes this count of two, then fails the type check below because key 2 is
                    // absent.
                    int requestLength = dataMap.getKeys().size();
                    // At least two keys are needed, and keys 1 and 2 must hold byte strings.
                    if (requestLength < InitRequestKey.values().length)
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);

                    DataItem publicKeyItem = dataMap.get(InitRequestKey.PublicKey.getKey());
                    DataItem nonceItem = dataMap.get(InitRequestKey.DesktopNonce.getKey());
                    // A missing key makes get return null, which also fails instanceof. Absent
                    // values and wrongly typed values therefore both end as ParameterError.
                    if (!(publicKeyItem instanceof ByteString) || !(nonceItem instanceof ByteString))
                        throw new GTBluetoothException("The request has an invalid parameter.", GTBluetoothException.GTBR.ParameterError);

                    publicKey = ((ByteString)publicKeyItem).getBytes();
                    desktopNonce = ((ByteString)nonceItem).getBytes();
                }

            } catch (CborException e) {
                // Decode errors are logged and rethrown as GTBluetoothException.
                e.printStackTrace();
                Logger.log(Logger.LogLevel.Error, "CTAPRegisterCredentialSecureInit", "Decode cbor format failed... " + e.toString());
                throw new GTBluetoothException("Decode cbor format failed.", GTBluetoothException.GTBR.ParameterError);
            } finally {
                try {
                    // Closing a byte array stream has no effect; this catch is only there because
                    // close declares IOException.
                    bins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    // endregion
}
