/*
 * Handles one CTAP command whose request is a CBOR map with a single text payload under key 1, and
 * whose reply carries a process status. parseRequest decodes the bytes into a Request.
 * makeResponse turns a Response into bytes: just the status byte, unless the status is Success. On
 * Success it writes the status integer followed by a map whose key 1 holds the process status id.
 * Decode errors and a missing or mistyped payload become ParameterError, and too few keys becomes
 * InvalidRequestLength.
 */
package com.lorvalia.bluetooth;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.lorvalia.utility.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CTAPRegisterHybridInit implements ICTAPCommand<CTAPRegisterHybridInit.Request> {
    @Override
    public byte[] makeResponse(ICTAPCommand.Response response) throws GTBluetoothException {
        if (!(response instanceof CTAPRegisterHybridInit.Response))
            throw new GTBluetoothException("The response type is invalid.", GTBluetoothException.GTBR.ParameterError);

        CTAPRegisterHybridInit.Response initResponse = (CTAPRegisterHybridInit.Response) response;

        // For any non-success status the process status is ignored, and the reply is only the
        // status id byte.
        if (CTAPCommandConstants.ResponseStatus.Success != initResponse.responseStatus)
            return new byte[]{ initResponse.responseStatus.getId() };

        // This is returned empty when encoding fails, because the CborException is only printed.
        byte[] result = new byte[0];

        CborBuilder builder = new CborBuilder();

        // processStatus must be non-null on the Success path, or getId throws NullPointerException
        // out of makeResponse.
        builder
                .add(initResponse.responseStatus.getId())
                .addMap()
                .put(1L, initResponse.processStatus.getId())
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
        public String payload;

        public Request(byte[] data) throws GTBluetoothException {
            // Null data throws NullPointerException here, before the try, so it is not wrapped.
            ByteArrayInputStream bins = new ByteArrayInputStream(data);

            try {
                List<DataItem> dataItems = new CborDecoder(bins).decode();

                // If there is no item or the first item is not a map, payload stays null with no error.
                if (!dataItems.isEmpty() && dataItems.get(0) instanceof Map) {
                    Map dataMap = (Map) dataItems.get(0);

                    int requestLength = dataMap.getKeys().size();
                    // One key is required. If it is not key 1 holding text, the catch below
                    // reports ParameterError.
                    if (requestLength < HybridInitRequestKey.values().length)
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);

                    // A map such as {2: "x"} passes the count check, but get for key 1 returns
                    // null and getString then throws NullPointerException. The catch below handles
                    // that case.
                    payload = ((UnicodeString)dataMap.get(HybridInitRequestKey.Payload.getKey())).getString();
                }

            } catch (CborException e) {
                // Decode errors are logged and reported to the caller.
                e.printStackTrace();
                Logger.log(Logger.LogLevel.Error, "CTAPRegisterHybridInit", "Decode cbor format failed... " + e.toString());
                throw new GTBluetoothException("Decode cbor format failed.", GTBluetoothException.GTBR.ParameterError);
            } catch (NullPointerException | ClassCastException e) {
                // A missing key 1 causes the NullPointerException and a non-text value causes the
                // ClassCastException. Both map to ParameterError, the same code used for a decode
                // failure.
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
    private enum HybridInitRequestKey {
        /**
         * Because the enum has only this entry, the length check needs at least one key.
         */
        Payload(1);         // required, utf8 format

        private final UnsignedInteger key;

        HybridInitRequestKey(int keyValue) {
            this.key = new UnsignedInteger(keyValue);
        }

        public UnsignedInteger getKey() {
            return key;
        }
    }

    public class Response extends ICTAPCommand.Response {
        public CTAPCommandConstants.ProcessStatus processStatus;

        public Response(CTAPCommandConstants.ResponseStatus responseStatus, CTAPCommandConstants.ProcessStatus processStatus) {
            super();

            this.responseStatus = responseStatus;
            this.processStatus = processStatus;
        }
    }
    // endregion
}
