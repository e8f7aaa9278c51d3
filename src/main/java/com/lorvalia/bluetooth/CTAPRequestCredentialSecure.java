/*
 * Decodes a CBOR request frame with a computer ID, domain and account names, a platform, an
 * authentication flag and a desktop nonce, and encodes a reply carrying two byte payloads. The
 * caller gets a Request from parseRequest, builds a Response and hands it to makeResponse for the
 * bytes to send. The map keys 1 to 6 are fixed by the private key enum. A frame that is not valid
 * CBOR, or a map missing a key or holding a value of the wrong type, comes back as
 * GTBluetoothException.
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

public class CTAPRequestCredentialSecure implements ICTAPCommand<CTAPRequestCredentialSecure.Request> {
    /**
     * values().length here is 6, so a request map needs at least six keys to pass the count check.
     */
    private enum CredentialSecureRequestKey {
        ComputerID(1), DomainName(2), AccountName(3), Platform(4), RequireAuthentication(5), DesktopNonce(6);

        private final UnsignedInteger cborKey;

        CredentialSecureRequestKey(int id) {
            this.cborKey = new UnsignedInteger(id);
        }

        public UnsignedInteger getCborKey() {
            return cborKey;
        }
    }

    public class Request {
        public byte[] computerID;
        public String domainName;
        public String userName;
        public CTAPCommandConstants.Platform platform;
        public boolean requireAuthentication;
        public byte[] desktopNonce;

        /**
         * CBOR decode failures are logged and then thrown as GTBluetoothException, so no object
         * comes back with its fields unset.
         */
        public Request(byte[] frameData) throws GTBluetoothException {
            ByteArrayInputStream bais = new ByteArrayInputStream(frameData);
            try {
                List<DataItem> dataItems = new CborDecoder(bais).decode();
                // Only the first decoded item is read. If there is none or it is not a map, every
                // field keeps its default (null or false).
                if (!dataItems.isEmpty() && dataItems.get(0) instanceof Map) {
                    Map map = (Map) dataItems.get(0);
                    // The check counts keys without naming them: extra unknown keys can make up
                    // the count, and a missing expected key then fails at its lookup below with
                    // ParameterError instead of InvalidRequestLength.
                    if (map.getKeys().size() < CredentialSecureRequestKey.values().length) {
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);
                    }
                    // A null from map.get or a value of the wrong CBOR type raises
                    // NullPointerException or ClassCastException, which the catch below turns into
                    // ParameterError.
                    this.computerID = ((ByteString)(map.get(CredentialSecureRequestKey.ComputerID.getCborKey()))).getBytes();
                    this.domainName = ((UnicodeString)(map.get(CredentialSecureRequestKey.DomainName.getCborKey()))).getString();
                    this.userName = ((UnicodeString)(map.get(CredentialSecureRequestKey.AccountName.getCborKey()))).getString();
                    // intValue truncates the BigInteger to its low 32 bits before fromId maps it.
                    this.platform = CTAPCommandConstants.Platform.fromId(((UnsignedInteger)(map.get(CredentialSecureRequestKey.Platform.getCborKey()))).getValue().intValue());
                    // Only 1 means true; any other number, 0 included, gives false.
                    this.requireAuthentication = ((UnsignedInteger)(map.get(CredentialSecureRequestKey.RequireAuthentication.getCborKey()))).getValue().intValue() == 1;
                    // The nonce bytes are stored exactly as decoded, with no length check.
                    this.desktopNonce = ((ByteString)(map.get(CredentialSecureRequestKey.DesktopNonce.getCborKey()))).getBytes();
                }
            } catch (CborException e) {
                e.printStackTrace();
                Logger.log(Logger.LogLevel.Error, "CTAPRequestCredentialSecure", "Decode cbor format failed... " + e.toString());
                throw new GTBluetoothException("Decode cbor format failed.", GTBluetoothException.GTBR.ParameterError);
            } catch (NullPointerException | ClassCastException e) {
                throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.ParameterError);
            }
            finally {
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both payloads are cloned, so the caller's arrays can change later without affecting the
     * reply; a null for either one throws NullPointerException here.
     */
    public class Response extends ICTAPCommand.Response {

        private final byte[] payload;
        private final byte[] secondPayload;

        public Response(CTAPCommandConstants.ResponseStatus responseStatus, byte[] payload, byte[] secondPayload) {
            this.responseStatus = responseStatus;
            this.payload = payload.clone();
            this.secondPayload = secondPayload.clone();
        }
    }

    @Override
    public byte[] makeResponse(ICTAPCommand.Response response) throws GTBluetoothException {
        // A Response of another command type is rejected with ParameterError before any field is
        // read.
        if (!(response instanceof CTAPRequestCredentialSecure.Response)) {
            throw new GTBluetoothException("The response type is invalid.", GTBluetoothException.GTBR.ParameterError);
        }
        CTAPRequestCredentialSecure.Response r = (CTAPRequestCredentialSecure.Response)response;
        // Any non-success status becomes a one-byte reply holding only its id.
        if (CTAPCommandConstants.ResponseStatus.Success != r.responseStatus) {
            return new byte[]{r.responseStatus.getId()};
        }

        // Left empty if CBOR encoding fails, so the caller gets a zero-length array in that case.
        byte[] result = new byte[0];

        CborBuilder builder = new CborBuilder();
        builder.add(r.responseStatus.getId());
        // The reply map holds key 1 for the first payload and key 2 for the second, each as a CBOR
        // byte string, after a leading integer item with the status id.
        builder.addMap().put(1L, r.payload).put(2L, r.secondPayload).end();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            new CborEncoder(baos).encode(builder.build());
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
    public Request parseRequest(byte[] frameData) throws GTBluetoothException {
        return new Request(frameData);
    }
}
