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

/**
 * Class CTAPRegisterCDFAndCPSecureInitV2.
 */
public class CTAPRegisterCDFAndCPSecureInitV2 implements ICTAPCommand<CTAPRegisterCDFAndCPSecureInitV2.Request> {

    /**
     * The request map has one integer key, 1, holding the public key.
     */
    private enum RegisterInitV2Field {
        PublicKey(0x01);

        private final UnsignedInteger key;
        private RegisterInitV2Field(int i) {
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
        private final byte[] publicKey;

        public Response(CTAPCommandConstants.ResponseStatus responseStatus, byte[] publicKey) {
            this.responseStatus = responseStatus;
            // publicKey is cloned, so it must be non-null.
            this.publicKey = publicKey.clone();
        }
    }


    /**
     * Class Request.
     */
    public class Request {
        public byte[] publicKey;

        /**
         * Instantiates a new Request.
         *
         * @param bytes input bytes workload
         * @throws GTBluetoothException if the request has too few fields.
         */
        public Request(byte[] bytes) throws GTBluetoothException {
            // bytes must be non-null. There is no empty-input check before decoding.
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            try {
                List<DataItem> dataItemList = new CborDecoder(bais).decode();
                DataItem dataItem = dataItemList.isEmpty() ? null : dataItemList.get(0);
                // No item, or a first item that is not a map, leaves publicKey null, without an exception.
                if (dataItem instanceof Map) {

                    Map map = (Map) dataItem;
                    // Any map with at least one key passes. If key 1 is absent or not a byte
                    // string, the catch below reports ParameterError.
                    if (map.getKeys().size() < RegisterInitV2Field.values().length) {
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);
                    }

                    this.publicKey = ((ByteString) map.get(RegisterInitV2Field.PublicKey.getKey())).getBytes();
                }

            } catch (CborException e) {
                // A decode failure is logged and rethrown as GTBluetoothException.
                e.printStackTrace();
                Logger.log(Logger.LogLevel.Error,"CTAPRegisterCDFAndCPSecureInitV2", "Decode cbor format failed... " + e.toString());
                throw new GTBluetoothException("Decode cbor format failed.", GTBluetoothException.GTBR.ParameterError);
            } catch (NullPointerException | ClassCastException e) {
                throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.ParameterError);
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
     * {@link ICTAPCommand#makeResponse(ICTAPCommand.Response)}
     *
     * @param response the response
     * @return byte[] bytes
     * @throws GTBluetoothException the GT bluetooth exception
     */
    @Override
    public byte[] makeResponse(ICTAPCommand.Response response) throws GTBluetoothException {
        if (!(response instanceof Response)) {
            throw new GTBluetoothException("The response type is invalid.", GTBluetoothException.GTBR.ParameterError);
        }
        Response response2 = (Response) response;
        byte[] byteArray = new byte[0];

        // translate response info to cbor format
        if (CTAPCommandConstants.ResponseStatus.Success != response2.responseStatus) {
            // Non-success: a single status byte, no map.
            byteArray = new byte[]{response2.responseStatus.getId()};
        } else {
            CborBuilder builder = new CborBuilder();
            // Success output is the status as a CBOR integer item, then a map whose key 1 holds
            // the public key.
            builder.add(response2.responseStatus.getId());
            builder.addMap()
                    .put(1, response2.publicKey)
                    .end();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                new CborEncoder(baos).encode(builder.build());
                byteArray = baos.toByteArray();
            } catch (CborException e) {
                // An encode failure is only printed, and the empty byteArray is returned.
                e.printStackTrace();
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
        return new Request(bytes);
    }
}
