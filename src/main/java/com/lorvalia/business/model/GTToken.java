/*
 * Stores each paired computer's registration secrets and turns them into authentication material.
 * A single lazily created instance shares a static TokenApi. Its constructor makes sure a default
 * AES key exists, and encryptAndSaveObject and decryptEncryptedObject use that key to wrap objects
 * whose IDs are patterns like "Credential:<%s>" filled with the computer ID in hex. Windows
 * registrations import CDF device and auth keys into AndroidKeyStore as HMAC-SHA256 signing keys
 * and store a credential password or a private key. Mac registrations store a private key, or a
 * credential and a device key. Each public save method first calls deleteRegistrationData, and the
 * getters read back the same IDs.
 */
package com.lorvalia.business.model;

import android.content.Context;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import androidx.annotation.NonNull;

import com.lorvalia.bluetooth.CTAPCommandConstants;
import com.lorvalia.bluetooth.GTBluetoothException;
import com.lorvalia.utility.AesEnDecryption;
import com.lorvalia.utility.RsaEnDecryption;
import com.lorvalia.utility.Sha;
import com.lorvalia.utility.log.Logger;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.crypto.TokenApiReturn;
import com.gt.rpclientsdk.RPCode;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class GTToken {
    private static final String TAG = "GTToken";
    /**
     * Alias of the token AES key used for every object saved by encryptAndSaveObject and read by
     * decryptEncryptedObject and getMailSignKey. Changing it would point those calls at a
     * different key from the one that encrypted earlier data.
     */
    private static final String ALIAS_DEFAULT_AES_KEY = "DevicePasswordAESKey";

    private static GTToken instance = null;
    /**
     * Assigned only by the constructor, so every instance method depends on getInstance having run
     * first.
     */
    private static TokenApi tokenApi = null;

    private GTToken(Context context) {
        Logger.w(TAG, ">> GTToken: context=" + context);
        context.getApplicationContext();
        // TokenApi must be created before initDevicePasswordAESKey, because that method calls
        // find_AESKey and generate_AESKey on it.
        tokenApi = new TokenApi(context).init();
        initDevicePasswordAESKey();
        Logger.w(TAG, "<< GTToken: mTokenApi=" + tokenApi);
    }

    /**
     * Synchronized so concurrent first calls build only one instance. Once an instance exists, the
     * context passed on later calls is not used.
     */
    public static synchronized GTToken getInstance(Context context) {
        Logger.w(TAG, ">> getInstance: context=" + context);
        if (instance == null) {
            instance = new GTToken(context);
        }
        Logger.w(TAG, "<< getInstance" + "=" + instance);
        return instance;
    }

    /**
     * @param registrationPlatform computer's registration platform.
     * @param computerID           computer device's id.
     *                             Remove the saved registration data for this computerID.
     **/
    public void deleteRegistrationData(CTAPCommandConstants.Platform registrationPlatform, byte[] computerID) {
        // This hex string fills the %s in every ID, so saving and deleting must use the same
        // byte[] for a computer.
        String computerID_HEX = Globals.convertToHexString(computerID);
        Logger.i(TAG, ">> deleteRegistrationData:: computerID=" + computerID_HEX + ", platform=" + registrationPlatform.name());
        // Windows has no break: it deletes the private key and then falls through to the
        // WindowsCompanionDevice steps. Those steps remove both CDF keys and the credential. Mac
        // removes its private key, credential and device key, and any other platform deletes
        // nothing.
        switch (registrationPlatform) {
            case Windows:
                deletePrivateKey(computerID_HEX);
            case WindowsCompanionDevice:
                tokenApi.delete_key(String.format("CDF-DeviceKey:<%s>", computerID_HEX));
                tokenApi.delete_key(String.format("CDF-AuthKey:<%s>", computerID_HEX));
                tokenApi.deleteObject(String.format("Credential:<%s>", computerID_HEX));
                break;
            case Mac:
                deletePrivateKey(computerID_HEX);
                tokenApi.deleteObject(String.format("Credential:<%s>", computerID_HEX));
                tokenApi.deleteObject(String.format("DeviceKey:<%s>", computerID_HEX));
                break;
            default:
                break;
        }
        Logger.i(TAG, "<< deleteRegistrationData:: computerID=" + computerID_HEX + ", platform=" + registrationPlatform.name());
    }

    /**
     * Returns true if the key was found or newly generated. Only the not-found code triggers
     * generation, and then the result of generation decides the return value. Any other find error
     * returns false without trying to generate.
     */
    private boolean initDevicePasswordAESKey() {
        Logger.i(TAG, ">> initDevicePasswordAESKey");
        TokenApiReturn apiReturn = tokenApi.find_AESKey(ALIAS_DEFAULT_AES_KEY);
        // 20405: the key does not exist yet
        if (apiReturn.ck_rv == RPCode.TOKEN_AES_KeyNotFound) {
            apiReturn = tokenApi.generate_AESKey(ALIAS_DEFAULT_AES_KEY);
            if (apiReturn.ck_rv == 0)
                Logger.d(TAG, "<< initDevicePasswordAESKey: new key created");
            else
                Logger.e(TAG, "<< initDevicePasswordAESKey: new key failed: " + apiReturn.err_desc);
        }
        boolean existed = (apiReturn.ck_rv == 0);
        Logger.d(TAG, "<< initDevicePasswordAESKey: key EXISTED: " + existed);
        return existed;
    }

    /**
     * objName is a format pattern whose %s takes alias, so ("AB12", "Credential:<%s>") gives
     * "Credential:<AB12>". Returns false if encryption fails, returns no bytes, or the object
     * cannot be created.
     */
    private boolean encryptAndSaveObject(String alias, String objName, byte[] objectBytes) {
        boolean ok = false;
        String id = String.format(objName, alias);
        Logger.w(TAG, ">>encryptAndSaveObject:: " + id + ", objectBytes.length=" + objectBytes.length);

        TokenApiReturn tar = tokenApi.do_AES_encrypt(ALIAS_DEFAULT_AES_KEY, objectBytes);
        if (tar.ck_rv == 0 && tar.extra != null) {
            byte[] ciphertext = (byte[]) tar.extra;
            tar = tokenApi.createSimpleObject(id, ciphertext, false);
            ok = (tar.ck_rv == 0);
        } else {
            Logger.e(TAG, "<< encryptAndSaveObject:: Can not encrypt objectBytes..." + tar.ck_rv + ": " + tar.err_desc);
        }
        return ok;
    }

    /**
     * Returns null when the object is absent or cannot be decrypted, and logs the reason. The
     * public callers turn that null into a GTBluetoothException with UserIsNotExist.
     */
    private byte[] decryptEncryptedObject(String alias, String objName) {
        byte[] decrypted = null;
        String id = String.format(objName, alias);
        byte[] encrypted;
        String errMsg;
        Logger.w(TAG, ">>decryptEncryptedObject:: " + id);
        encrypted = getObject(id);

        if (encrypted == null) {
            errMsg = "  decryptEncryptedObject:: Can not find" + id + " value.";
        } else {
            TokenApiReturn tar = tokenApi.do_AES_decrypt(ALIAS_DEFAULT_AES_KEY, encrypted);
            if (tar.ck_rv == 0) {
                decrypted = (byte[]) tar.extra;
                errMsg = null;
                Logger.w(TAG, "<<decryptEncryptedObject:: Successfully decrypted " + id + " ...length=" + decrypted.length);
            } else {
                errMsg = "  decryptEncryptedObject:: Can not decrypt " + id + ": " + tar.ck_rv + ": " + tar.err_desc;
            }
        }
        if (errMsg != null) {
            Logger.e(TAG, errMsg);
        }
        return decrypted;
    }

    /**
     * Imports the raw bytes as an HmacSHA256 key under "CDF-DeviceKey:<hex>", limited to
     * PURPOSE_SIGN for use with Mac in computeHmacs. Errors are only logged, so a failed import
     * shows up later when loadCDFDeviceKey returns null.
     */
    private void saveCDFDeviceKey(String computerID, byte[] cdfDeviceKey) {
        Logger.i(TAG, ">> saveCDFDeviceKey:: computerID=" + computerID);
        String alias = String.format("CDF-DeviceKey:<%s>", computerID);
        try {
            SecretKey secretKey = new SecretKeySpec(cdfDeviceKey, "HmacSHA256");
            KeyStore.SecretKeyEntry secret = new KeyStore.SecretKeyEntry(secretKey);
            KeyProtection.Builder builder = new KeyProtection.Builder(
                    KeyProperties.PURPOSE_SIGN);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded before entries can be set or read, and
            // this keystore takes no input stream.
            keyStore.load(null);
            keyStore.setEntry(alias, secret, builder.build());
            SecretKey aesKey = (SecretKey) keyStore.getKey(alias, null);
            Logger.i(TAG, "<< saveCDFDeviceKey:: computerID=" + computerID + "...SUCCESS");
        } catch (Exception e) {
            Logger.t(TAG, e);
        }
    }

    /**
     * Unlike the other public methods, this takes the computer ID already in hex. It throws
     * UserIsNotExist when the PrivateKey object is missing or cannot be decrypted.
     */
    public byte[] loadPrivateKey(String computerID) throws GTBluetoothException {
        Logger.i(TAG, ">> loadPrivateKey:: computerID=" + computerID);
        byte[] privateKey = decryptEncryptedObject(computerID, "PrivateKey:<%s>");
        if (privateKey == null) {
            throw new GTBluetoothException("loadPrivateKey:: Can not decrypt encryptedPrivateKey value.", GTBluetoothException.GTBR.UserIsNotExist);
        }
        Logger.i(TAG, "<< loadPrivateKey:: computerID=" + computerID);
        return privateKey;
    }

    /**
     * Returns null both when the alias has no entry and when keystore access throws.
     */
    private SecretKey loadCDFDeviceKey(String computerID) {
        try {
            Logger.i(TAG, ">> loadCDFDeviceKey:: computerID=" + computerID);
            String alias = String.format("CDF-DeviceKey:<%s>", computerID);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(alias, null);
            return key;
        } catch (Exception e) {
            Logger.t(TAG, e);
        }
        return null;
    }

    /**
     * Same import steps as saveCDFDeviceKey, but under the "CDF-AuthKey" alias, and errors go to
     * printStackTrace instead of Logger.
     */
    private void saveCDFAuthKey(String computerID, byte[] cdfAuthKey) {
        Logger.i(TAG, ">> saveCDFAuthKey:: computerID=" + computerID);
        String alias = String.format("CDF-AuthKey:<%s>", computerID);
        try {
            SecretKey secretKey = new SecretKeySpec(cdfAuthKey, "HmacSHA256");
            KeyStore.SecretKeyEntry secret = new KeyStore.SecretKeyEntry(secretKey);
            KeyProtection.Builder builder = new KeyProtection.Builder(
                    KeyProperties.PURPOSE_SIGN);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.setEntry(alias, secret, builder.build());
            SecretKey aesKey = (SecretKey) keyStore.getKey(alias, null);
            Logger.i(TAG, "<< saveCDFAuthKey:: computerID=" + computerID + "...SUCCESS");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SecretKey loadCDFAuthKey(String computerID) {
        try {
            Logger.i(TAG, ">> loadCDFDeviceKey:: computerID=" + computerID);
            String alias = String.format("CDF-AuthKey:<%s>", computerID);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(alias, null);
            return key;
        } catch (Exception e) {
            Logger.t(TAG, e);
        }
        return null;
    }

    private boolean saveCredentialPassword(String computerID, byte[] credentialPassword) {
        Logger.i(TAG, ">> saveCredentialPassword:: computerID=" + computerID);
        boolean ret = encryptAndSaveObject(computerID, "Credential:<%s>", credentialPassword);
        Logger.i(TAG, "<< saveCredentialPassword:: computerID=" + computerID + ", RESULT=" + ret);
        return ret;
    }

    /**
     * The result of deleteObject is only logged, so deleting an object that does not exist is not
     * treated as an error.
     */
    private void deletePrivateKey(String computerID) {
        Logger.i(TAG, ">> deletePrivateKey:: computerID=" + computerID);
        String id = String.format("PrivateKey:<%s>", computerID);
        TokenApiReturn tar = tokenApi.deleteObject(id);
        Logger.i(TAG, "<< deletePrivateKey:: computerID=" + computerID + ": " + (tar.ck_rv == 0));
    }

    private boolean savePrivateKey(String computerID, byte[] privateKey) {
        Logger.i(TAG, ">> savePrivateKey:: computerID=" + computerID);
        // Removes any earlier object with this ID before creating the new one. This matters when
        // deleteRegistrationData was called with WindowsCompanionDevice, which leaves private keys
        // in place.
        deletePrivateKey(computerID);
        boolean ret = encryptAndSaveObject(computerID, "PrivateKey:<%s>", privateKey);
        Logger.i(TAG, "<< savePrivateKey:: computerID=" + computerID + ", RESULT=" + ret);
        return ret;
    }

    private boolean saveDeviceKey(String computerID, byte[] macDeviceKey) {
        Logger.i(TAG, ">> saveDeviceKey:: computerID=" + computerID);
        boolean ret = encryptAndSaveObject(computerID, "DeviceKey:<%s>", macDeviceKey);
        Logger.i(TAG, "<< saveDeviceKey:: computerID=" + computerID + ", RESULT=" + ret);
        return ret;
    }

    private byte[] getObject(String strTag) {
        byte[] document = null;
        TokenApiReturn tar = tokenApi.getSimpleObjectValue(strTag);
        if (tar.ck_rv == 0) {
            Logger.d(TAG, "object found: " + strTag);
            document = (byte[]) tar.extra;
        } else {
            Logger.w(TAG, "object not found: " + strTag + ": " + tar.ck_rv + ": " + tar.err_desc);
        }
        return document;
    }

    // 新用戶註冊。
    public void saveMacRegistrationData(CTAPCommandConstants.Platform platform, byte[] computerID, byte[] privateKey) {
        // Stores only a private key for a Mac-style registration, after clearing that platform's
        // old data. The boolean from savePrivateKey is not returned, so callers are not told if
        // saving failed.
        String computerID_HEX = Globals.convertToHexString(computerID);

        Logger.i(TAG, ">> saveMacRegistrationData:3:privateKey:: computerID=" + computerID_HEX);
        deleteRegistrationData(platform, computerID); // 刪除舊資料(如果有的話)
        savePrivateKey(computerID_HEX, privateKey);
        Logger.i(TAG, "<< saveMacRegistrationData:3:privateKey:: computerID=" + computerID_HEX);
    }

    public void saveMacRegistrationData(CTAPCommandConstants.Platform platform, byte[] computerID, byte[] credentialPassword, byte[] deviceKey) {
        // Clears the platform's old data, then stores the credential password and the device key
        // as separate encrypted objects. getMacAuthenticationInfo needs both of them.
        String computerID_HEX = Globals.convertToHexString(computerID);

        Logger.i(TAG, ">> saveMacRegistrationData:4:deviceKey:: computerID=" + computerID_HEX);
        deleteRegistrationData(platform, computerID); // 刪除舊資料(如果有的話)
        saveCredentialPassword(computerID_HEX, credentialPassword);
        saveDeviceKey(computerID_HEX, deviceKey);
        Logger.i(TAG, "<< saveMacRegistrationData:4:deviceKey:: SUCCESS:: computerID=" + computerID_HEX);
    }


    public void saveWinRegistrationData(CTAPCommandConstants.Platform platform, byte[] computerID, byte[] cdfDeviceKey, byte[] cdfAuthKey, byte[] credentialPassword) {
        // Imports both CDF keys into AndroidKeyStore and saves the encrypted credential.
        // getCDFAuthenticationInfo relies on this combination.
        String computerID_HEX = Globals.convertToHexString(computerID);

        Logger.i(TAG, ">> saveWinRegistrationData:: computerID=" + computerID_HEX);
        deleteRegistrationData(platform, computerID); // 刪除舊資料(如果有的話)
        saveCDFDeviceKey(computerID_HEX, cdfDeviceKey);
        saveCDFAuthKey(computerID_HEX, cdfAuthKey);
        saveCredentialPassword(computerID_HEX, credentialPassword);
        Logger.i(TAG, "<< saveWinRegistrationData:: SUCCESS:: computerID=" + computerID_HEX);
    }

    public void saveWinRegistrationV2Data(CTAPCommandConstants.Platform platform, byte[] computerID, byte[] cdfDeviceKey, byte[] cdfAuthKey,
                                          byte[] credentialPassword) {
        // Runs the same steps in the same order as saveWinRegistrationData.
        String computerID_HEX = Globals.convertToHexString(computerID);

        Logger.i(TAG, ">> saveWinRegistrationV2Data:: computerID=" + computerID_HEX);
        deleteRegistrationData(platform, computerID); // 刪除舊資料(如果有的話)
        saveCDFDeviceKey(computerID_HEX, cdfDeviceKey);
        saveCDFAuthKey(computerID_HEX, cdfAuthKey);
        saveCredentialPassword(computerID_HEX, credentialPassword);

        Logger.i(TAG, "<< saveWinRegistrationV2Data:: SUCCESS:: computerID=" + computerID_HEX);
    }

    public void saveWinRegistrationV3Data(CTAPCommandConstants.Platform platform, byte[] computerID, byte[] cdfDeviceKey, byte[] cdfAuthKey, byte[] privateKey) {
        // Stores a private key in place of the credential, then reads it back through
        // loadPrivateKey as a check. A failed read-back is only logged and the method returns
        // normally.
        String computerID_HEX = Globals.convertToHexString(computerID);

        Logger.i(TAG, ">> saveWinRegistrationV3Data:: computerID=" + computerID_HEX);
        deleteRegistrationData(platform, computerID); // 刪除舊資料(如果有的話)
        saveCDFDeviceKey(computerID_HEX, cdfDeviceKey);
        saveCDFAuthKey(computerID_HEX, cdfAuthKey);
        savePrivateKey(computerID_HEX, privateKey);
        try {
            loadPrivateKey(computerID_HEX);
            Logger.i(TAG, "<< saveWinRegistrationV3Data:: loadPrivateKey() SUCCESS:: computerID=" + computerID_HEX);
        } catch (GTBluetoothException e) {
            Logger.i(TAG, "<< saveWinRegistrationV3Data:: loadPrivateKey() FAILED:: computerID=" + computerID_HEX);
            e.printStackTrace();
        }
    }


    public AuthenticationInfo0x95 genAuthenticationInfo0x95(String computerIDHex) throws
            GTBluetoothException {
        Logger.i(TAG, ">> genAuthenticationInfo0x95");

        // Throws UserIsNotExist before any wrapper is built when the private key cannot be
        // recovered.
        byte[] privateKey = loadPrivateKey(computerIDHex);

        AuthenticationInfo0x95 authenticationInfo = new GTToken. AuthenticationInfo0x95(privateKey);

        Logger.i(TAG, "<< genAuthenticationInfo0x95");
        return authenticationInfo;
    }

    // 用密碼登入
    public AuthenticationInfo getCDFAuthenticationInfo(byte[] computerID, byte[] rsaPublicKey) throws GTBluetoothException {
        // Decrypts the stored credential and RSA-encrypts it with the computer's public key. A
        // missing credential throws, but an RSA failure returns an AuthenticationInfo whose
        // getPassword is null.
        String computerID_HEX = Globals.convertToHexString(computerID);
        Logger.i(TAG, ">> getCDFAuthenticationInfo:2: computerID=" + computerID_HEX);
        byte[] encryptedPassword = decryptEncryptedObject(computerID_HEX, "Credential:<%s>");
        if (encryptedPassword == null) {
            throw new GTBluetoothException(
                    "getCDFAuthenticationInfo:2: Can not decrypt encryptedPassword value.",
                    GTBluetoothException.GTBR.UserIsNotExist
            );
        }
        AuthenticationInfo authenticationInfo;
        try {
            authenticationInfo = new AuthenticationInfo(RsaEnDecryption.encrypt(rsaPublicKey, encryptedPassword));
            Logger.i(TAG, "<< getCDFAuthenticationInfo:2: SUCCESS.");
        } catch (Exception ex) {
            authenticationInfo = new AuthenticationInfo(null);
            Logger.i(TAG, "<< getCDFAuthenticationInfo:2: FAILED::NULL.");
        }
        return authenticationInfo;
    }

    public CDFAuthenticationInfo getCDFAuthenticationInfo(byte[] computerID, byte[] seed, byte[] fido2Options, byte[] assertionRequest, byte[] macWDHmacKey) throws GTBluetoothException {
        // Loads both CDF keys and throws UserIsNotExist if either is missing, then has
        // computeHmacs derive the HMACs. If macWDHmacKey does not match, both HMAC getters on the
        // result return null.
        String computerID_HEX = Globals.convertToHexString(computerID);
        Logger.i(TAG, ">> getCDFAuthenticationInfo:5: computerID=" + computerID_HEX);
        Logger.i(TAG, ">> getCDFAuthenticationInfo:5: getSavedObjects > " + String.format("CDF-DeviceKey:<%s>", computerID_HEX));


        SecretKey deviceKey = loadCDFDeviceKey(computerID_HEX);
        if (deviceKey == null) {
            Logger.i(TAG, "<< getCDFAuthenticationInfo:5: Can not find REGISTERED_CDF_DEVICE_KEY.");
            throw new GTBluetoothException("Can not find REGISTERED_CDF_DEVICE_KEY.", GTBluetoothException.GTBR.UserIsNotExist);
        }
        SecretKey authKey = loadCDFAuthKey(computerID_HEX);
        if (authKey == null) {
            Logger.i(TAG, "<< getCDFAuthenticationInfo:5: Can not find auth key.");
            throw new GTBluetoothException("Can not find auth key.", GTBluetoothException.GTBR.UserIsNotExist);
        }
        CDFAuthenticationInfo authenticationInfo = new CDFAuthenticationInfo(deviceKey, authKey);
        authenticationInfo.computeHmacs(seed, fido2Options, assertionRequest, macWDHmacKey);

        Logger.i(TAG, "<< getCDFAuthenticationInfo:5: computerID=" + computerID_HEX);
        return authenticationInfo;
    }

    // 用密碼登入
    public GTToken.AuthenticationInfo getMacAuthenticationInfo(byte[] computerID, byte[] temporaryKey) throws
            GTBluetoothException {
        // Needs both the Credential and DeviceKey objects, and each one's absence throws
        // separately. generateEncryptedPassword then uses the decrypted values and the temporary
        // key.
        String computerID_HEX = Globals.convertToHexString(computerID);
        Logger.i(TAG, ">> getMacAuthenticationInfo:: computerID=" + computerID_HEX);
        byte[] encryptedPassword = decryptEncryptedObject(computerID_HEX, "Credential:<%s>");
        if (encryptedPassword == null) {
            throw new GTBluetoothException(
                    "getMacAuthenticationInfo:: Can not decrypt encryptedPassword value.",
                    GTBluetoothException.GTBR.UserIsNotExist
            );
        }
        byte[] encryptedDeviceKey = decryptEncryptedObject(computerID_HEX, "DeviceKey:<%s>");
        if (encryptedDeviceKey == null) {
            throw new GTBluetoothException(
                    "getMacAuthenticationInfo:: Can not decrypt encryptedDeviceKey value.",
                    GTBluetoothException.GTBR.UserIsNotExist
            );
        }


        GTToken.AuthenticationInfo authenticationInfo = new GTToken.AuthenticationInfo(encryptedPassword, encryptedDeviceKey);
        authenticationInfo.generateEncryptedPassword(temporaryKey); // 生成 encryptedPassword 和 mobileNonce 並填入 authenticationInfo


        Logger.i(TAG, "<< getMacAuthenticationInfo:: SUCCESS:: computerID=" + computerID_HEX);

        return authenticationInfo;
    }

    public byte[] getMailSignKey() {
        // Reads one fixed ID that is not tied to any computer. Returns null rather than throwing
        // when the object is absent or cannot be decrypted.
        byte[] encryptedMSKey = getObject("MailSignKey");
        if (encryptedMSKey == null) {
            return null;
        }
        byte[] decrypted = null;
        TokenApiReturn tar = tokenApi.do_AES_decrypt(ALIAS_DEFAULT_AES_KEY, encryptedMSKey);
        if (tar.ck_rv == 0 && tar.extra != null)
            decrypted = (byte[]) tar.extra;
        else
            Logger.e(TAG, "cannot decrypt encryptedSignKey: " + tar.ck_rv + ": " + tar.err_desc);

        return decrypted;
    }

    /**
     * Only GTToken can create this, since the constructor is private and the class is an inner
     * class.
     */
    public class AuthenticationInfo0x95 {
        private byte[] privateKey;

        private AuthenticationInfo0x95(byte[] ms_key) {
            privateKey = ms_key;
        }
        public byte[] getPrivateKey()
        {
            return privateKey;
        }
    }

    public class CDFAuthenticationInfo {

        /**
         * Both keys must be non-null; getCDFAuthenticationInfo checks this before constructing.
         */
        SecretKey deviceKey, authKey;
        private byte[] deviceHmac;
        private byte[] authHmac;

        private CDFAuthenticationInfo(SecretKey deviceKey, SecretKey authKey) {
            this.deviceKey = deviceKey;
            this.authKey = authKey;
        }

        /**
         * Checks expectedHmac against HMAC-SHA256 under authKey over seed, fido2Options and
         * assertionRequest. If they match, deviceHmac is HMAC(deviceKey, fido2Options) and
         * authHmac is HMAC(authKey, deviceHmac then assertionRequest).
         */
        private void computeHmacs(byte[] seed, byte[] fido2Options, byte[] assertionRequest, byte[] expectedHmac) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(authKey);
                mac.update(seed);
                mac.update(fido2Options);
                mac.update(assertionRequest);
                byte[] computedHmac = mac.doFinal();
                // On a mismatch, or a null expectedHmac, both outputs stay null. A null input to
                // update throws, and the exception is logged and swallowed the same way.
                if (!Arrays.equals(expectedHmac, computedHmac)) {
                    return;
                }
                // Calling init again resets the Mac, so each HMAC starts fresh and doFinal on the
                // earlier one does not carry over.
                mac.init(deviceKey);
                // deviceHmac must be computed before authHmac, because authHmac is taken over it.
                deviceHmac = mac.doFinal(fido2Options);
                mac.init(authKey);
                mac.update(deviceHmac);
                mac.update(assertionRequest);
                authHmac = mac.doFinal();
            } catch (Exception e) {
                Logger.t(TAG, e);
            }
        }

        public byte[] getAuthHMAC() {
            return authHmac;
        }

        public byte[] getDeviceHMAC() {
            return deviceHmac;
        }
    }

    /**
     * password is the decrypted credential in the Mac path but RSA ciphertext in the two-argument
     * CDF path. encryptedPassword and mobileNonce are set only by generateEncryptedPassword, so
     * they stay null in the RSA path.
     */
    public class AuthenticationInfo {
        private byte[] password;
        private byte[] encryptedPassword;
        private byte[] macDeviceKey;
        private byte[] mobileNonce;

        private AuthenticationInfo(byte[] password) {
            this.password = password;
        }

        private AuthenticationInfo(byte[] password, byte[] macDeviceKey) {
            this.password = password;
            this.macDeviceKey = macDeviceKey;
        }

        private void generateEncryptedPassword(@NonNull byte[] macWDHmacKey0x1C) {
            // A new 32-byte random nonce is made on every call. Combined with the temporary key,
            // it forms the input from which the password key is derived.
            mobileNonce = new byte[32];
            new SecureRandom().nextBytes(mobileNonce);
            byte[] corpusForMDK = Globals.combineByteArray(mobileNonce, macWDHmacKey0x1C);
            try {
                byte[] rainKey = new byte[16];

                // The nonce and temporary key are encrypted under macDeviceKey, and the hash of
                // that ciphertext becomes the key that encrypts password. If any step throws,
                // encryptedPassword stays null while mobileNonce is already set.
                byte[] aesEkdmkMac = AesEnDecryption.algorithmPKCS1Aes256Encrypt(macDeviceKey, rainKey, corpusForMDK);
                byte[] key = Sha.sha256(aesEkdmkMac);
                encryptedPassword = AesEnDecryption.algorithmPKCS1Aes256Encrypt(key, rainKey, password);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public byte[] getEncryptedPassword() {
            return encryptedPassword;
        }

        public byte[] getMobileNonce() {
            return mobileNonce;
        }

        public byte[] getPassword() {
            return password;
        }
    }
}
