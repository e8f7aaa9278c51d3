/*
 * Encodes and decodes one CTAP command. parseRequest reads a CBOR map into a Request: a computer
 * ID under key 1 (bytes), domain and account names under keys 2 and 3 (text), and a platform id
 * under key 4. makeResponse turns a Response into bytes; the Response holds a status, an
 * authenticator name built from an app version, and a payload. A non-success status yields one raw
 * byte, while Success yields the status integer followed by a CBOR map. Decode errors, too few
 * keys, and missing or mistyped values are all reported as InvalidRequestLength.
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

public class CTAPRegisterCredentialSecureV2Final implements ICTAPCommand<CTAPRegisterCredentialSecureV2Final.Request> {
    // region Inner Classes

    /* Keys for all request data */
    private enum V2FinalRequestKey {
        ComputerID(1),      // required, binary format
        DomainName(2),      // required, utf8 format
        AccountName(3),     // required, utf8 format
        Platform(4);        // required, unsigned integer

        private final UnsignedInteger key;

        V2FinalRequestKey(int keyValue) {
            this.key = new UnsignedInteger(keyValue);
        }

        public UnsignedInteger getKey() {
            return key;
        }
    }
    // endregion

    @Override
    public byte[] makeResponse(ICTAPCommand.Response response) throws GTBluetoothException {
        if (!(response instanceof CTAPRegisterCredentialSecureV2Final.Response))
            throw new GTBluetoothException("The response type is invalid.", GTBluetoothException.GTBR.ParameterError);

        Response registerV2Response = (CTAPRegisterCredentialSecureV2Final.Response) response;

        // Only Success reaches the CBOR encoding. For any other status the reply is that status id
        // as one byte, and the name and payload are never read.
        if (CTAPCommandConstants.ResponseStatus.Success != registerV2Response.responseStatus)
            return new byte[]{ registerV2Response.responseStatus.getId() };

        // This stays empty if encoding throws CborException, so that failure returns a zero-length
        // array.
        byte[] result = new byte[0];

        CborBuilder builder = new CborBuilder();

        // After the status integer item, key 1 holds the name as a text string and key 2 holds the
        // payload as a byte string.
        builder
            .add(registerV2Response.responseStatus.getId())
            .addMap()
            .put(1L, registerV2Response.authenticatorName)
            .put(2L, registerV2Response.payload)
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
        public byte[] computerID;
        public String domainName;
        public String accountName;
        public CTAPCommandConstants.Platform platform;

        public Request(byte[] data) throws GTBluetoothException {
            ByteArrayInputStream bins = new ByteArrayInputStream(data);

            try {
                List<DataItem> dataItems = new CborDecoder(bins).decode();

                // Only a map as the first item is parsed. No item or anything else leaves all
                // fields null with no error.
                if (!dataItems.isEmpty() && dataItems.get(0) instanceof Map) {

                    Map dataMap = (Map) dataItems.get(0);

                    int requestLength = dataMap.getKeys().size();
                    // This counts keys, not which keys they are. A missing listed key or another
                    // type is reported as InvalidRequestLength below.
                    if (requestLength < V2FinalRequestKey.values().length)
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);

                    // A missing key makes get return null, which passes the cast and then throws
                    // NullPointerException on getBytes or getString. A value of another CBOR type
                    // throws ClassCastException. Fields set before the failing lookup keep their
                    // values, but the constructor throws, so that Request is never returned.
                    try {
                        computerID = ((ByteString)dataMap.get(V2FinalRequestKey.ComputerID.getKey())).getBytes();
                        domainName = ((UnicodeString)dataMap.get(V2FinalRequestKey.DomainName.getKey())).getString();
                        accountName = ((UnicodeString)dataMap.get(V2FinalRequestKey.AccountName.getKey())).getString();

                        // getValue() gives a BigInteger, and intValue() keeps only its low 32 bits
                        // before Platform.fromId maps the id.
                        platform = CTAPCommandConstants.Platform.fromId(((UnsignedInteger)dataMap.get(V2FinalRequestKey.Platform.getKey())).getValue().intValue());
                    } catch (NullPointerException | ClassCastException e) {
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);
                    }
                }

            } catch (CborException e) {
                e.printStackTrace();
                Logger.log(Logger.LogLevel.Error, "CTAPRegisterCredentialSecureFinal", "Decode cbor format failed... " + e.toString());
                // A CBOR decode failure carries the same InvalidRequestLength code as a short or
                // malformed map, so callers cannot tell these failures apart by code.
                throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);
            } finally {
                try {
                    bins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class Response extends ICTAPCommand.Response {
        private String authenticatorName;
        private byte[] payload;

        // responseStatus, appVersion, payload
        public Response(CTAPCommandConstants.ResponseStatus responseStatus, String appVersion, byte[] payload) {
            super();

            this.responseStatus = responseStatus;
            // The name is fixed text plus the version; for example, appVersion "3.2" gives
            // "Android Authenticator v3.2". A null appVersion becomes the text "null" through
            // string concatenation.
            this.authenticatorName = "Android Authenticator v" + appVersion;
            // clone() keeps a private copy, so later edits to the caller's array do not change the
            // encoded payload. A null payload throws NullPointerException here.
            this.payload = payload.clone();
        }
    }
}
