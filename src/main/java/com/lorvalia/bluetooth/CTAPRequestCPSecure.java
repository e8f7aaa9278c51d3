/*
 * Decodes a CBOR request frame carrying a computer ID, domain and account names, a platform, an
 * authentication flag and a public key, then encodes the reply. parseRequest builds a Request from
 * the raw frame. The caller then builds a Response and passes it to makeResponse, which turns it
 * into the bytes to send. The wire keys 1 to 6 come from the private key enum, so that enum and
 * the peer's layout must stay in step. Decode problems come back as GTBluetoothException with a
 * GTBR code.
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

public class CTAPRequestCPSecure implements ICTAPCommand<CTAPRequestCPSecure.Request> {
    /**
     * Each constant builds its CBOR map key once as an UnsignedInteger, used for every lookup;
     * values().length (6) is also the minimum key count a request must carry.
     */
    private enum CPSecureRequestKey {
        ComputerID(1), DomainName(2), AccountName(3), Platform(4), RequireAuthentication(5), PublicKey(6);

        private final UnsignedInteger cborKey;

        CPSecureRequestKey(int id) {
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
        public byte[] publicKey;

        /**
         * CBOR decode failures are logged and then thrown as a GTBluetoothException.
         */
        public Request(byte[] frameData) throws GTBluetoothException {
            ByteArrayInputStream bais = new ByteArrayInputStream(frameData);
            try {
                List<DataItem> dataItems = new CborDecoder(bais).decode();
                // Only the first decoded item is read. If there is none or it is not a map, every
                // field keeps its default (null or false).
                if (!dataItems.isEmpty() && dataItems.get(0) instanceof Map) {
                    Map map = (Map) dataItems.get(0);
                    // Only the number of keys is checked here: a map with five entries throws
                    // InvalidRequestLength, while six entries with one expected key swapped for
                    // another pass and then fail below as ParameterError. This exception is not
                    // one of the caught types, so it leaves the constructor as thrown.
                    if (map.getKeys().size() < CPSecureRequestKey.values().length) {
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);
                    }
                    // map.get returns null for an absent key, and each cast fails on a value of
                    // the wrong CBOR type; both cases end in the
                    // NullPointerException/ClassCastException catch below.
                    this.computerID = ((ByteString)(map.get(CPSecureRequestKey.ComputerID.getCborKey()))).getBytes();
                    this.domainName = ((UnicodeString)(map.get(CPSecureRequestKey.DomainName.getCborKey()))).getString();
                    this.userName = ((UnicodeString)(map.get(CPSecureRequestKey.AccountName.getCborKey()))).getString();
                    // intValue keeps only the low 32 bits of the decoded BigInteger, so an
                    // out-of-range number wraps before fromId sees it.
                    this.platform = CTAPCommandConstants.Platform.fromId(((UnsignedInteger)(map.get(CPSecureRequestKey.Platform.getCborKey()))).getValue().intValue());
                    // Only the value 1 sets the flag; 0, 2 or any other number leaves it false.
                    this.requireAuthentication = ((UnsignedInteger)(map.get(CPSecureRequestKey.RequireAuthentication.getCborKey()))).getValue().intValue() == 1;
                    this.publicKey = ((ByteString)(map.get(CPSecureRequestKey.PublicKey.getCborKey()))).getBytes();
                }
            } catch (CborException e) {
                e.printStackTrace();
                Logger.log(Logger.LogLevel.Error, "CTAPRequestCPSecure", "Decode cbor format failed... " + e.toString());
                throw new GTBluetoothException("Decode cbor format failed.", GTBluetoothException.GTBR.ParameterError);
            } catch (NullPointerException | ClassCastException e) {
                throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.ParameterError);
            }
            finally {
                // Closing sits in finally so it runs after success and after each exception path
                // alike.
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the status and a private copy of the payload; a null payload throws
     * NullPointerException at clone.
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
        // Only this command's own Response type has the payload field read below.
        if (!(response instanceof CTAPRequestCPSecure.Response)) {
            throw new GTBluetoothException("The response type is invalid.", GTBluetoothException.GTBR.ParameterError);
        }
        CTAPRequestCPSecure.Response r = (CTAPRequestCPSecure.Response)response;
        // A non-success status is sent as its single status byte, with no CBOR body.
        if (CTAPCommandConstants.ResponseStatus.Success != r.responseStatus) {
            return new byte[]{r.responseStatus.getId()};
        }

        // Stays empty if encoding fails, so a CborException yields a zero-length reply instead of
        // an exception.
        byte[] result = new byte[0];

        // On success the output is two consecutive CBOR items: the status id as an integer, then a
        // map whose key 1 holds the payload as a byte string.
        CborBuilder builder = new CborBuilder();
        builder.add(r.responseStatus.getId());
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
