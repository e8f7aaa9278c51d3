/*
 * Decodes an eight-field CBOR registration request and encodes the matching reply. parseRequest
 * builds a Request from the bytes; its constructor demands a map with at least eight keys and
 * reads keys 1 to 8, turning missing or mistyped values into ParameterError. The caller then
 * builds a Response, an inner class tied to this command instance. makeResponse writes the status
 * byte followed by a four-entry map on success, or the status byte alone otherwise.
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
 * Class CTAPRegisterCDFAndCPSecureFinalV3.
 */
public class CTAPRegisterCDFAndCPSecureFinalV3 implements ICTAPCommand<CTAPRegisterCDFAndCPSecureFinalV3.Request> {

    /**
     * Map keys 1 to 8; the number of constants also serves as the minimum key count the request
     * map needs.
     */
    private enum RegisterFinalV3Field {
        Manufacturer(0x01),
        ModelName(0x02),
        HardwareID(0x03),
        Platform(0x04),
        ComputerID(0x05),
        DomainName(0x06),
        AccountName(0x07),
        UserName(0x08);

        private final UnsignedInteger key;
        private RegisterFinalV3Field(int i) {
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
         * Holds the version with the fixed prefix: "3.0" is stored as "Android Authenticator
         * v3.0".
         */
        private final String authenticatorVersion;
        private final byte[] attestationCert;
        private final byte[] signature;
        private final byte[] nonce;

        /**
         * All three arrays are cloned, so later changes to the caller's arrays do not affect the
         * response, and a null for any of them throws NullPointerException.
         */
        public Response(CTAPCommandConstants.ResponseStatus responseStatus, String authenticatorVersion, byte[] attestationCert, byte[] signature, byte[] nonce) {
            this.responseStatus = responseStatus;
            this.authenticatorVersion = "Android Authenticator v" + authenticatorVersion;
            this.attestationCert = attestationCert.clone();
            this.signature = signature.clone();
            this.nonce = nonce.clone();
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

        /**
         * Instantiates a new Request.
         *
         * @param bytes input bytes workload
         * @throws GTBluetoothException if the request has too few fields.
         */
        public Request(byte[] bytes) throws GTBluetoothException {

            // A null array throws NullPointerException here, before the try, so it is not
            // converted into GTBluetoothException.
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            try {
                List<DataItem> dataItemList = new CborDecoder(bais).decode();
                // The isEmpty guard keeps input that decodes to no items from failing on get(0).
                DataItem dataItem = dataItemList.isEmpty() ? null : dataItemList.get(0);
                // No item, or a first item that is not a map, leaves every field null, without an exception.
                if (dataItem instanceof Map) {

                    Map map = (Map) dataItem;
                    // Only the key count is checked: eight keys of any numbers pass. This
                    // GTBluetoothException matches none of the catch clauses, so it reaches the
                    // caller as InvalidRequestLength.
                    if (map.getKeys().size() < RegisterFinalV3Field.values().length) {
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);
                    }

                    // An absent key makes map.get return null and the chained getString throw
                    // NullPointerException; a value of another CBOR type throws
                    // ClassCastException. The catch turns both into ParameterError.
                    this.manufacturer = ((UnicodeString) map.get(RegisterFinalV3Field.Manufacturer.getKey())).getString();
                    this.modelName = ((UnicodeString) map.get(RegisterFinalV3Field.ModelName.getKey())).getString();
                    this.hardwareID = ((ByteString) map.get(RegisterFinalV3Field.HardwareID.getKey())).getBytes();

                    // A platform number beyond the int range keeps only its low 32 bits through
                    // BigInteger.intValue before fromId sees it.
                    this.platform = CTAPCommandConstants.Platform.fromId(((UnsignedInteger) map.get(RegisterFinalV3Field.Platform.getKey())).getValue().intValue());
                    this.computerID = ((ByteString) map.get(RegisterFinalV3Field.ComputerID.getKey())).getBytes();
                    this.domainName = ((UnicodeString) map.get(RegisterFinalV3Field.DomainName.getKey())).getString();
                    this.accountName = ((UnicodeString) map.get(RegisterFinalV3Field.AccountName.getKey())).getString();
                    this.userName = ((UnicodeString) map.get(RegisterFinalV3Field.UserName.getKey())).getString();
                }

            } catch (CborException e) {
                // A decode failure is logged and rethrown as a GTBluetoothException.
                e.printStackTrace();
                // The decoder's message is kept in the error log, while the caller only sees a
                // generic ParameterError.
                Logger.log(Logger.LogLevel.Error,"CTAPRegisterCDFAndCPSecureFinalV3", "Decode cbor format failed... " + e.toString());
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
            // A non-success status is sent as its single id byte, and none of the response arrays
            // are read.
            byteArray = new byte[]{response2.responseStatus.getId()};
        } else {
            CborBuilder builder = new CborBuilder();
            // The status id is its own top-level CBOR integer, so the encoded output is the status
            // item followed by the map item.
            builder.add(response2.responseStatus.getId());
            // Keys 1 to 4 carry the prefixed version string, certificate, signature and nonce, in
            // that fixed order.
            builder.addMap()
                    .put(1, response2.authenticatorVersion)
                    .put(2, response2.attestationCert)
                    .put(3, response2.signature)
                    .put(4, response2.nonce)
                    .end();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                new CborEncoder(baos).encode(builder.build());
                byteArray = baos.toByteArray();
            } catch (CborException e) {
                // An encoding failure is only printed, so byteArray stays empty and the caller
                // receives a zero-length array.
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
        // Request is an inner class, so it is built against this command instance; all validation
        // happens in its constructor.
        return new Request(bytes);
    }
}
