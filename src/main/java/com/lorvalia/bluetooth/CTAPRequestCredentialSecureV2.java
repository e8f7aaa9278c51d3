/*
 * Decodes a CBOR request frame with a computer ID, domain and user names, a platform, a public
 * key, a user credential and an optional request number, and encodes a single-payload reply.
 * parseRequest builds the Request, and makeResponse later encodes the Response the caller builds
 * for it. The seven map keys come from the private key enum, and the last one, AuthRequestNo, may
 * be left out. Missing keys, wrong value types and bad CBOR all come back as GTBluetoothException.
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

public class CTAPRequestCredentialSecureV2 implements ICTAPCommand<CTAPRequestCredentialSecureV2.Request> {
    /**
     * values().length is 7 here, and the request check below compares against both 7 and 6.
     */
    private enum CredentialSecureV2RequestKey {
        ComputerID(1),
        DomainName(2),
        UserName(3),
        Platform(4),
        PublicKey(5),
        UserCredential(6),
        AuthRequestNo(7);

        private final UnsignedInteger cborKey;

        CredentialSecureV2RequestKey(int id) {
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
        public byte[] publicKey;

        public byte[] userCredential;
        /**
         * Kept as the decoded CBOR UnsignedInteger, not converted to a Java number; null when the
         * key is absent.
         */
        public UnsignedInteger authRequestNo;

        /**
         * CBOR decode failures are logged and reported as a GTBluetoothException.
         */
        public Request(byte[] frameData) throws GTBluetoothException {
            ByteArrayInputStream bais = new ByteArrayInputStream(frameData);
            try {
                List<DataItem> dataItems = new CborDecoder(bais).decode();
                // Only the first decoded item is read. If there is none or it is not a map, every
                // field stays null.
                if (!dataItems.isEmpty() && dataItems.get(0) instanceof Map) {
                    Map map = (Map) dataItems.get(0);
                    // Because a size below 6 is also below 7, this throws exactly when the map has
                    // fewer than six keys: six keys pass, five throw InvalidRequestLength.
                    if ((map.getKeys().size() < CredentialSecureV2RequestKey.values().length) &&
                            (map.getKeys().size() < (CredentialSecureV2RequestKey.values().length - 1))) {
                        // The last item, authRequestNo, may be absent
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);
                    }
                    // The six required entries are read by key; a null lookup or a wrong value
                    // type raises NullPointerException or ClassCastException, caught below as
                    // ParameterError.
                    this.computerID = ((ByteString)(map.get(CredentialSecureV2RequestKey.ComputerID.getCborKey()))).getBytes();
                    this.domainName = ((UnicodeString)(map.get(CredentialSecureV2RequestKey.DomainName.getCborKey()))).getString();
                    this.userName = ((UnicodeString)(map.get(CredentialSecureV2RequestKey.UserName.getCborKey()))).getString();
                    // intValue keeps only the low 32 bits of the decoded number before fromId sees
                    // it.
                    this.platform = CTAPCommandConstants.Platform.fromId(((UnsignedInteger)(map.get(CredentialSecureV2RequestKey.Platform.getCborKey()))).getValue().intValue());
                    this.publicKey = ((ByteString)(map.get(CredentialSecureV2RequestKey.PublicKey.getCborKey()))).getBytes();

                    this.userCredential = ((ByteString)(map.get(CredentialSecureV2RequestKey.UserCredential.getCborKey()))).getBytes();
                    String debugMessage;
                    // The request number is read whenever its key is present; otherwise
                    // authRequestNo stays null.
                    if (map.get(CredentialSecureV2RequestKey.AuthRequestNo.getCborKey()) != null) {
                        // A present value that is not an UnsignedInteger throws
                        // ClassCastException, reported as ParameterError like the other entries.
                        this.authRequestNo = (UnsignedInteger)(map.get(CredentialSecureV2RequestKey.AuthRequestNo.getCborKey()));
                        debugMessage = "authRequestNo=" + this.authRequestNo;
                    } else {
                        debugMessage = "NO authRequestNo";
                    }
                    // Written at debug level, so the log shows whether the request number was
                    // present.
                    Logger.d("CTAPRequestCredentialSecureV2", debugMessage);
                }
            } catch (CborException e) {
                e.printStackTrace();
                // Unlike the sibling commands, the decode failure here is logged at warning level
                // and with only the exception message.
                Logger.w("CTAPRequestCredentialSecureV2", "Decode cbor format failed... " + e.getMessage());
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
     * Holds the status and a cloned payload; a null payload throws NullPointerException at clone.
     */
    public class Response extends ICTAPCommand.Response {

        private final byte[] payload;

        public Response(CTAPCommandConstants.ResponseStatus responseStatus, byte[] payload) {
            this.responseStatus = responseStatus;
            this.payload = payload.clone();
        }
    }

    @Override
    public byte[] makeResponse(ICTAPCommand.Response response) throws GTBluetoothException {
        if (!(response instanceof CTAPRequestCredentialSecureV2.Response)) {
            throw new GTBluetoothException("The response type is invalid.", GTBluetoothException.GTBR.ParameterError);
        }
        CTAPRequestCredentialSecureV2.Response r = (CTAPRequestCredentialSecureV2.Response)response;
        // A non-success status yields just its one-byte id, with no CBOR encoding.
        if (CTAPCommandConstants.ResponseStatus.Success != r.responseStatus) {
            return new byte[]{r.responseStatus.getId()};
        }

        // Remains empty if encoding fails, which makes the reply zero bytes long.
        byte[] result = new byte[0];

        CborBuilder builder = new CborBuilder();
        builder.add(r.responseStatus.getId());
        // On success the bytes are a CBOR integer holding the status id, followed by a map with
        // the payload under key 1.
        builder.addMap().put(1L, r.payload).end();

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
