package com.lorvalia.bluetooth;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.lorvalia.utility.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Handles the final secure registration step. It parses a five-key CBOR map and replies with one
 * status byte.
 */
public class CTAPRegisterCredentialSecureFinal implements ICTAPCommand<CTAPRegisterCredentialSecureFinal.Request> {
    // region Inner Classes

    /* Keys for all request data */
    private enum FinalRequestKey {
        /**
         * These numbers are the CBOR map keys the peer sends. The number of constants also sets
         * the minimum key count the parser accepts.
         */
        ComputerID(1),      // required, binary format
        DomainName(2),      // required, utf8 format
        AccountName(3),     // required, utf8 format
        Platform(4),        // required, unsigned integer
        Password(5);        // required, binary format

        private final UnsignedInteger key;

        FinalRequestKey(int keyValue) {
            this.key = new UnsignedInteger(keyValue);
        }

        public UnsignedInteger getKey() {
            return key;
        }
    }
    // endregion

    @Override
    public byte[] makeResponse(ICTAPCommand.Response response) throws GTBluetoothException {
        // Any other response subtype is rejected rather than encoded.
        if (!(response instanceof CTAPRegisterCredentialSecureFinal.Response))
            throw new GTBluetoothException("The response type is invalid.", GTBluetoothException.GTBR.ParameterError);

        Response registerResponse = (CTAPRegisterCredentialSecureFinal.Response) response;
        byte responseStatus = registerResponse.responseStatus.getId();

        // The reply is always the bare status byte, with no CBOR body even on success.
        return new byte[]{ responseStatus };
    }

    @Override
    public Request parseRequest(byte[] data) throws GTBluetoothException {
        return new Request(data);
    }

    /**
     * This is a non-static inner class, so it is created through a command instance, as
     * parseRequest does.
     */
    public class Request {
        public byte[] computerID;
        public String domainName;
        public String accountName;
        public CTAPCommandConstants.Platform platform;
        public byte[] password;

        public Request(byte[] data) throws GTBluetoothException {
            ByteArrayInputStream bins = new ByteArrayInputStream(data);

            try {
                List<DataItem> dataItems = new CborDecoder(bins).decode();

                // Only the first decoded item is read. If there is none or it is not a map, every
                // field stays null and no error is raised.
                if (!dataItems.isEmpty() && dataItems.get(0) instanceof Map) {

                    Map dataMap = (Map) dataItems.get(0);

                    int requestLength = dataMap.getKeys().size();
                    // Only the key count is checked here. A listed key that is missing or has
                    // another type is reported as ParameterError by the catch below.
                    if (requestLength < FinalRequestKey.values().length)
                        throw new GTBluetoothException("The request missed something.", GTBluetoothException.GTBR.InvalidRequestLength);

                    computerID = ((ByteString)dataMap.get(FinalRequestKey.ComputerID.getKey())).getBytes();
                    domainName = ((UnicodeString)dataMap.get(FinalRequestKey.DomainName.getKey())).getString();
                    accountName = ((UnicodeString)dataMap.get(FinalRequestKey.AccountName.getKey())).getString();

                    // intValue keeps only the low 32 bits of the decoded number.
                    platform = CTAPCommandConstants.Platform.fromId(((UnsignedInteger)dataMap.get(FinalRequestKey.Platform.getKey())).getValue().intValue());
                    password = ((ByteString)dataMap.get(FinalRequestKey.Password.getKey())).getBytes();
                }

            } catch (CborException e) {
                // A CBOR decode failure is logged and reported to the caller as a parameter error.
                e.printStackTrace();
                Logger.log(Logger.LogLevel.Error, "CTAPRegisterCredentialSecureFinal", "Decode cbor format failed... " + e.toString());
                throw new GTBluetoothException("The request format is invalid.", GTBluetoothException.GTBR.ParameterError);
            } catch (NullPointerException | ClassCastException e) {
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

    public class Response extends ICTAPCommand.Response {
        public Response(CTAPCommandConstants.ResponseStatus responseStatus) {
            super();

            this.responseStatus = responseStatus;
        }
    }
}
