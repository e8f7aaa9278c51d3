/*
 * Decodes a nine-field CBOR registration request and encodes the matching reply. parseRequest
 * builds a Request from the bytes; its constructor demands a map with at least nine keys and reads
 * a value for every key from 1 to 9. The caller then builds a Response, an inner class tied to
 * this command instance. makeResponse writes the status byte followed by a three-entry map on
 * success, or the status byte alone otherwise.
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
 * Class CTAPRegisterCDFAndCPSecureFinalV2.
 */
public class CTAPRegisterCDFAndCPSecureFinalV2 implements ICTAPCommand<CTAPRegisterCDFAndCPSecureFinalV2.Request> {

    /**
     * Map keys 1 to 9; the number of constants is also the minimum key count the request map must
     * have.
     */
    private enum RegisterFinalV2Field {
        Manufacturer(0x01),
        ModelName(0x02),
        HardwareID(0x03),
        Platform(0x04),
        ComputerID(0x05),
        DomainName(0x06),
        AccountName(0x07),
        UserName(0x08),
        Password(0x09);

        private final UnsignedInteger key;
        private RegisterFinalV2Field(int i) {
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
        /**
         * Stored with the fixed prefix added: a version of "2.1" becomes "Android Authenticator
         * v2.1".
         */
        private final String authenticatorVersion;
        private final byte[] attestationCert;
        private final byte[] signature;

        /**
         * attestationCert is kept as the caller's array while signature is cloned, so a null
         * signature throws NullPointerException here but a null attestationCert does not.
         */
        public Response(CTAPCommandConstants.ResponseStatus responseStatus, String authenticatorVersion, byte[] attestationCert, byte[] signature) {
            this.responseStatus = responseStatus;
            this.authenticatorVersion = "Android Authenticator v" + authenticatorVersion;
            this.attestationCert = attestationCert;
            this.signature = signature.clone();
        }
    }


    /**
     * Class Request.
     */
    public class Request {
        public String manufacturer;
        public String modelName;
        public byte[] hardwareID;

        public CTAPCommandConstants.Platform platform;
        public byte[] computerID; // The Unique identifier of the computer
        public String domainName;
        public String accountName; // The registered account name of the user
        public String userName;
        public byte[] password;

        /**
         * Instantiates a new Request.
         *
         * @param bytes input bytes workload
         * @throws GTBluetoothException if the request has too few fields.
         */
        public Request(byte[] bytes) throws GTBluetoothException {

            // A null array makes this line throw NullPointerException before the try, so it
            // reaches the caller unconverted rather than as GTBluetoothException.
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            try {
                List<DataItem> dataItemList = new CborDecoder(bais).decode();
                // The isEmpty guard keeps input that decodes to no items from failing on get(0).
                DataItem dataItem = dataItemList.isEmpty() ? null : dataItemList.get(0);
                // No item, or a first item that is not a map, leaves every field null, without an exception.
                if (dataItem instanceof Map) {

                    Map map = (Map) dataItem;
                    // Only the key count is checked, not which keys are present; a missing or
                    // mistyped key is caught below instead. This GTBluetoothException matches none
                    // of the catch clauses and reaches the caller as InvalidRequestLength.
                    if (map.getKeys().size() < RegisterFinalV2Field.values().length) {
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);
                    }

                    // map.get returns null for an absent key, so the chained getString throws
                    // NullPointerException, which the catch turns into ParameterError; a value of
                    // another CBOR type throws ClassCastException with the same result.
                    this.manufacturer = ((UnicodeString) map.get(RegisterFinalV2Field.Manufacturer.getKey())).getString();
                    this.modelName = ((UnicodeString) map.get(RegisterFinalV2Field.ModelName.getKey())).getString();
                    this.hardwareID = ((ByteString) map.get(RegisterFinalV2Field.HardwareID.getKey())).getBytes();

                    // The platform number goes through fromId; a value beyond the int range keeps
                    // only its low 32 bits via BigInteger.intValue.
                    this.platform = CTAPCommandConstants.Platform.fromId(((UnsignedInteger) map.get(RegisterFinalV2Field.Platform.getKey())).getValue().intValue());
                    this.computerID = ((ByteString) map.get(RegisterFinalV2Field.ComputerID.getKey())).getBytes();
                    this.domainName = ((UnicodeString) map.get(RegisterFinalV2Field.DomainName.getKey())).getString();
                    this.accountName = ((UnicodeString) map.get(RegisterFinalV2Field.AccountName.getKey())).getString();
                    this.userName = ((UnicodeString) map.get(RegisterFinalV2Field.UserName.getKey())).getString();
                    // Password is read as raw bytes, not as a string, unlike the account and user
                    // names.
                    this.password = ((ByteString) map.get(RegisterFinalV2Field.Password.getKey())).getBytes();
                }

            } catch (CborException e) {
                // A decode failure is logged and rethrown as a request error.
                e.printStackTrace();
                // The decoder's message is logged at error level before being replaced by a
                // generic ParameterError.
                Logger.log(Logger.LogLevel.Error,"CTAPRegisterCDFAndCPSecureFinalV2", "Decode cbor format failed... " + e.toString());
                throw new GTBluetoothException("Decode cbor format failed.", GTBluetoothException.GTBR.ParameterError);
            } catch (NullPointerException | ClassCastException e) {
                // Missing and mistyped entries share this one ParameterError, so the caller cannot
                // tell which key failed.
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
            // A non-success status is sent as its single id byte, without the map.
            byteArray = new byte[]{response2.responseStatus.getId()};
        } else {
            CborBuilder builder = new CborBuilder();
            // The status id is written as its own top-level CBOR integer ahead of the map, so the
            // output holds two consecutive items.
            builder.add(response2.responseStatus.getId());
            // Keys 1 to 3 carry the prefixed version string, the certificate bytes and the
            // signature bytes.
            builder.addMap()
                    .put(1, response2.authenticatorVersion)
                    .put(2, response2.attestationCert)
                    .put(3, response2.signature)
                    .end();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                new CborEncoder(baos).encode(builder.build());
                byteArray = baos.toByteArray();
            } catch (CborException e) {
                // An encoding failure is printed but not logged or rethrown, leaving byteArray
                // empty.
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
        // Request is an inner class, so it is built against this command instance; its constructor
        // does all the parsing and throwing.
        return new Request(bytes);
    }
}
