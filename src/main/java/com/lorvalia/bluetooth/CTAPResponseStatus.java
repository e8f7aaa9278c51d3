/*
 * Decodes a CBOR frame holding an operation and its status code, and answers it with a one-byte
 * reply. parseRequest turns the frame into a Request, and makeResponse encodes the Response the
 * caller builds. Unlike the sibling commands, this one checks both entries' presence and types
 * before reading them. A missing or malformed entry is therefore reported as InvalidRequestLength,
 * while bad CBOR is reported as ParameterError.
 */
package com.lorvalia.bluetooth;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.lorvalia.utility.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

public class CTAPResponseStatus implements ICTAPCommand<CTAPResponseStatus.Request> {
    /**
     * Two keys, so values().length is 2, the minimum key count a request map must have.
     */
    private enum ResponseStatusKey {
        Operation(1), StatusCode(2);

        private final UnsignedInteger cborKey;

        ResponseStatusKey(int id) {
            this.cborKey = new UnsignedInteger(id);
        }

        public UnsignedInteger getCborKey() {
            return cborKey;
        }
    }

    public class Request {
        public CTAPCommandConstants.Operation operation;
        public CTAPCommandConstants.OperationStatus operationStatus;

        /**
         * CBOR decode failures are logged and then thrown as a GTBluetoothException.
         */
        public Request(byte[] frameData) throws GTBluetoothException {
            ByteArrayInputStream bais = new ByteArrayInputStream(frameData);
            try {
                List<DataItem> dataItems = new CborDecoder(bais).decode();
                // Only the first decoded item is read. No item or a non-map item leaves both fields null.
                if (!dataItems.isEmpty() && dataItems.get(0) instanceof Map) {
                    Map map = (Map) dataItems.get(0);
                    // Fewer than two keys, or a missing or non-integer entry, throws. Otherwise each
                    // field is looked up by its own key.
                    if (map.getKeys().size() < ResponseStatusKey.values().length
                            || !(map.get(ResponseStatusKey.Operation.getCborKey()) instanceof UnsignedInteger)
                            || !(map.get(ResponseStatusKey.StatusCode.getCborKey()) instanceof UnsignedInteger)) {
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);
                    }
                    // Both casts are covered by the check above, so no ClassCastException or
                    // NullPointerException can come from these two lines; intValue still keeps
                    // only the low 32 bits of each value.
                    this.operation = CTAPCommandConstants.Operation.fromId(((UnsignedInteger)(map.get(ResponseStatusKey.Operation.getCborKey()))).getValue().intValue());
                    this.operationStatus = CTAPCommandConstants.OperationStatus.fromId(((UnsignedInteger)(map.get(ResponseStatusKey.StatusCode.getCborKey()))).getValue().intValue());
                }
            } catch (CborException e) {
                e.printStackTrace();
                Logger.log(Logger.LogLevel.Error, "CTAPResponseStatus", "Decode cbor format failed... " + e.toString());
                throw new GTBluetoothException("Decode cbor format failed.", GTBluetoothException.GTBR.ParameterError);
            }
            finally {
                // Runs in finally so the stream is closed whether decoding succeeds or throws.
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class Response extends ICTAPCommand.Response {
        public Response(CTAPCommandConstants.ResponseStatus responseStatus) {
            this.responseStatus = responseStatus;
        }
    }

    @Override
    public byte[] makeResponse(ICTAPCommand.Response response) throws GTBluetoothException {
        // Any Response built for another command is rejected with ParameterError.
        if (!(response instanceof CTAPResponseStatus.Response)) {
            throw new GTBluetoothException("The response type is invalid.", GTBluetoothException.GTBR.ParameterError);
        }
        CTAPResponseStatus.Response r = (CTAPResponseStatus.Response)response;

        // The reply is always exactly one byte, the status id, whatever the status; no CBOR body
        // is added even on success.
        return new byte[]{r.responseStatus.getId()};
    }

    @Override
    public CTAPResponseStatus.Request parseRequest(byte[] frameData) throws GTBluetoothException {
        return new Request(frameData);
    }
}
