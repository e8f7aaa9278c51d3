/*
 * Builds the binary responses a paired computer receives over Bluetooth for device-info exchange,
 * registration and unlock authentication. Each public entry point parses a raw command with
 * CTAPCommandParser or a per-command class, builds that class's inner Response, and serializes it
 * with makeResponse. The caller passes in a ConnectedDeviceInfo that carries state between steps.
 * An init step parks key material in tmpData, the matching final step replaces it with a typed
 * registration record, and genComputerDevice reads that record to store keys through GTToken and
 * build a ComputerDeviceEntity. Authentication commands load the stored device by hex computer ID,
 * require a rising request serial number, persist the updated row and answer with values derived
 * by GTToken.
 */
package com.lorvalia.bluetooth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvalia.business.db.DataRepository;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.model.ConnectedDeviceInfo;
import com.lorvalia.business.model.GTToken;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.model.QrCodePayload;
import com.lorvalia.business.model.UnlockMode;
import com.lorvalia.utility.AesEnDecryption;
import com.lorvalia.utility.KeyPairHelper;
import com.lorvalia.utility.RsaEnDecryption;
import com.lorvalia.utility.Sha;
import com.lorvalia.utility.log.Logger;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import org.jetbrains.annotations.Contract;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the Context, its PackageManager and the GTToken instance. All per-session data lives
 * in the ConnectedDeviceInfo the caller passes to each method, so one instance can serve several
 * connections if each has its own ConnectedDeviceInfo.
 */
public class CTAPModule {
  private String logTag = CTAPModule.class.getSimpleName();
  private Context context;
  private PackageManager packageManager;
  /**
   * Fetched once in the constructor. It stores registration keys in genComputerDevice and derives
   * HMACs, private keys and credentials in the authentication paths.
   */
  private GTToken gtToken;

  /**
   * Record that getAndSaveRegisterCredentialSecureFinalResponse leaves in tmpData. deviceKey holds
   * the encryption key created by the init step, and password holds the value decrypted in the
   * final step. The constructor takes the password second.
   */
  public class RegisterCredentialSecureData  {
    public byte [] id;
    public byte[] password;
    public byte[] deviceKey;

    RegisterCredentialSecureData(byte [] id, byte[] psw, byte [] deviceKey) {
      this.id = id;
      this.password = psw;
      this.deviceKey = deviceKey;
    }
  }
  /**
   * Record left in tmpData by getRegisterCDFAndCPSecureInitV2Response. It holds the plaintext
   * session key whose RSA-encrypted form was sent to the computer.
   */
  public class RegisterCDFAndCPSecureInitData  {
    public byte[] sessionKey;

    RegisterCDFAndCPSecureInitData(byte [] sessionKey) {
      // Copies the key so that later writes to the caller's array cannot change the stored session
      // key.
      this.sessionKey = sessionKey.clone();
    }
  }

  /**
   * Record left in tmpData by buildRegisterCDFAndCPSecureV3Response: the computer ID, the
   * plaintext device and auth keys, and the encoded RSA private key. The constructor order (id,
   * deviceKey, authKey, privateKey) differs from the field order. genComputerDevice hands these
   * fields to saveWinRegistrationV3Data.
   */
  public class RegisterWinCDFAndCPSecureV3Data  {
    public byte [] id;
    public byte[] privateKey;
    public byte[] deviceKey;
    public byte[] authKey;

    RegisterWinCDFAndCPSecureV3Data(byte [] id, byte[] deviceKey, byte [] authKey, byte[] privateKey) {
      this.id = id;
      this.privateKey = privateKey;
      this.deviceKey = deviceKey;
      this.authKey = authKey;
    }
  }

  public class RegisterWinCDFAndCPSecureV2Data  {
    public byte [] id;
    public byte[] password;
    public byte[] deviceKey;
    public byte[] authKey;
  }

  /**
   * Record left in tmpData by buildRegisterCDFAndCPSecureV2Response. It holds the decrypted
   * password alongside the plaintext device and auth keys. The constructor takes the password
   * last, although the field is declared second.
   */
  public class RegisterCDFAndCPSecureData  {
    public byte [] id;
    public byte[] password;
    public byte[] deviceKey;
    public byte[] authKey;

    RegisterCDFAndCPSecureData(byte [] id, byte[] deviceKey, byte [] authKey, byte[] psw) {
      this.id = id;
      this.password = psw;
      this.deviceKey = deviceKey;
      this.authKey = authKey;
    }
  }

  /**
   * Record left in tmpData by buildRegisterCredentialSecureV2Response: the computer ID and the RSA
   * private key whose public half was sent to the computer.
   */
  public class RegisterCredentialSecureV2Data  {
    public byte [] id;
    public byte[] privateKey;

    RegisterCredentialSecureV2Data(byte [] id, byte[] privateKey) {
      this.id = id;
      this.privateKey = privateKey;
    }
  }

  /**
   * Carries the init-step key and both nonces from getRegisterCredentialSecureInitResponse to
   * getAndSaveRegisterCredentialSecureFinalResponse. The class is private, so only this class can
   * create it or recognise it in tmpData.
   */
  private class SecureRegistrationKeys {
    private byte[] encryptionKey;
    private byte[] desktopNonce;
    private byte[] mobileNonce;

    SecureRegistrationKeys(byte[] encKey, byte[] deskNonce, byte[] mobileNonce) {
      this.encryptionKey = encKey;
      this.desktopNonce = deskNonce;
      this.mobileNonce = mobileNonce;
    }
  }

  public CTAPModule(Context context) {
    this.context = context;
    packageManager = this.context.getPackageManager();
    this.gtToken = GTToken.getInstance(this.context);
  }

  /**
   * Reads the installed package's versionCode, packs it into 8 bytes with encodeVersionCode and
   * fills in the device name, advertisement data and build details. If the package lookup fails,
   * the failure becomes a GTBluetoothException with UnknownError, which generateDeviceInfo then
   * catches.
   */
  private CTAPGetDeviceInfo.Response buildDeviceInfoResponse(CTAPGetDeviceInfo deviceInfo)
      throws GTBluetoothException {
    try {
      PackageInfo packageInfo =
          packageManager.getPackageInfo(context.getPackageName(), 0);
      int versionCode = packageInfo.versionCode;
      byte [] appVersionCode = encodeVersionCode(versionCode);

      // The global registration flag picks the reported state: true gives AcceptAllCommands, false
      // gives UnableToAcceptRegistration.
      CTAPCommandConstants.DeviceStats stats = Globals.mIsAcceptedRegistration ?
          CTAPCommandConstants.DeviceStats.AcceptAllCommands : CTAPCommandConstants.DeviceStats.UnableToAcceptRegistration;

      Logger.i(logTag, "getDeviceInfoResponse Build.MODEL = " + Build.MODEL);
      Logger.i(logTag, "getDeviceInfoResponse Build.MANUFACTURER = " + Build.MANUFACTURER);
      Logger.i(logTag, "getDeviceInfoResponse Build.VERSION.RELEASE = " + Build.VERSION.RELEASE);

      // The name falls back in turn: the configured Bluetooth name, then Build.MODEL, then a fixed
      // literal. The response therefore never carries a null name.
      String btDeviceName = Globals.btDeviceName;
      if (btDeviceName == null) {
        btDeviceName = Build.MODEL;
        if (btDeviceName == null) btDeviceName = "Android Device";
      }

      Logger.i(logTag, "getDeviceInfoResponse btDeviceName = " + btDeviceName);


      byte [] btAdvertisementIdentifier = Globals.btAdvertisementIdentifier;
      // With no configured identifier, a fixed 11-byte sequence is sent so that the response field
      // is never null.
      if (btAdvertisementIdentifier == null) {
        Logger.i(logTag, "getDeviceInfoResponse btAdvertisementIdentifier is null");
        btAdvertisementIdentifier = new byte[11];
        btAdvertisementIdentifier[0] = 0x01;
        btAdvertisementIdentifier[1] = 0x02;
        btAdvertisementIdentifier[2] = 0x03;
        btAdvertisementIdentifier[3] = 0x04;
        btAdvertisementIdentifier[4] = 0x05;
        btAdvertisementIdentifier[5] = 0x06;
        btAdvertisementIdentifier[6] = 0x07;
        btAdvertisementIdentifier[7] = 0x08;
        btAdvertisementIdentifier[8] = 0x09;
        btAdvertisementIdentifier[9] = 0x0A;
        btAdvertisementIdentifier[10] = 0x0B;
      }
      else {
        Logger.i(logTag, "getDeviceInfoResponse btAdvertisementIdentifier byte[] length = " +
            Globals.btAdvertisementIdentifier.length);

      }

      // Response is an inner class, so it must be created through the CTAPGetDeviceInfo instance
      // that will serialize it.
      CTAPGetDeviceInfo.Response response =
          deviceInfo.new Response(CTAPCommandConstants.ResponseStatus.Success,
              appVersionCode, btDeviceName, Globals.isSupportedBLEAdvertisement,
              btAdvertisementIdentifier, Build.MODEL, Build.MANUFACTURER,
              Build.VERSION.RELEASE, stats);

      return response;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      Logger.i(logTag, "getDeviceInfoResponse PackageManager.NameNotFoundException = " +
          e.getLocalizedMessage());
      // Unknown error!
      throw new GTBluetoothException(e.getMessage(), GTBluetoothException.GTBR.UnknownError);
    }
  }

  /**
   * Decrypts the password the computer sent under encryptionKey. It then creates two random
   * 32-byte keys and returns them AES-encrypted under the same key, keeping the plaintext copies
   * in tmpData for genComputerDevice. Any failure, including a wrong key that breaks padding,
   * becomes UnknownError.
   */
  private CTAPRegisterCDFAndCPSecureFinalV2.Response buildRegisterCDFAndCPSecureV2Response(
      byte[] encryptionKey,
      CTAPRegisterCDFAndCPSecureFinalV2 secureFinal,
      CTAPRegisterCDFAndCPSecureFinalV2.Request request,
      ConnectedDeviceInfo devInfo)
      throws GTBluetoothException{

    try {
      AesEnDecryption aesEnDecryption = new AesEnDecryption();
      byte[] iv = new byte[16];

      // GT system password
      byte[] password =
          AesEnDecryption.algorithmPKCS1Aes256Decrypt(encryptionKey, iv, request.password);

      // GT system authentication key
      String localVersion = getAppVersionName();
      // Each key is kept in two forms: the plaintext "FirstTime" copy is saved locally, and the
      // encrypted copy goes into the response.
      byte[] deviceKeyFirstTime = generateRandomKey(32);
      byte[] deviceKey = AesEnDecryption.
          algorithmPKCS1Aes256Encrypt(encryptionKey, iv, deviceKeyFirstTime);
      byte[] authKeyFirstTime = generateRandomKey(32);
      byte[] authKey =
          AesEnDecryption.algorithmPKCS1Aes256Encrypt(encryptionKey, iv, authKeyFirstTime);

      // Return data needs to be saved.
      devInfo.manufacturer = request.manufacturer;
      devInfo.modelName = request.modelName;
      // The byte arrays are cloned so that devInfo does not share them with the parsed request.
      devInfo.hardwareId = request.hardwareID.clone();
      devInfo.machineId = request.computerID.clone();
      devInfo.domainName = request.domainName;
      devInfo.accountName = request.accountName;
      devInfo.userName = request.userName;
      // Replacing tmpData with this type selects the RegisterCDFAndCPSecureData branch when
      // genComputerDevice runs.
      devInfo.tmpData =
          new RegisterCDFAndCPSecureData(request.computerID, deviceKeyFirstTime, authKeyFirstTime, password);


      CTAPRegisterCDFAndCPSecureFinalV2.Response response =
          secureFinal.new Response(CTAPCommandConstants.ResponseStatus.Success,
              localVersion, deviceKey, authKey);

      return response;

    } catch (Exception e){
      e.printStackTrace();
      // Unknown error!
      throw new GTBluetoothException(e.getMessage(), GTBluetoothException.GTBR.UnknownError);
    }
  }

  /**
   * Works like the V2 builder, but instead of decrypting a password it creates a 2048-bit RSA key
   * pair. The private key stays in tmpData and the public key is returned AES-encrypted alongside
   * the encrypted device and auth keys.
   */
  private CTAPRegisterCDFAndCPSecureFinalV3.Response buildRegisterCDFAndCPSecureV3Response(
      byte[] encryptionKey,
      CTAPRegisterCDFAndCPSecureFinalV3 secureFinal,
      CTAPRegisterCDFAndCPSecureFinalV3.Request request,
      @NonNull ConnectedDeviceInfo devInfo)
      throws GTBluetoothException{

    byte[] iv = new byte[16];

    // RSA
    byte[] privKey = null;
    byte[] encryptedPubKey = null;

    // Key-generation and encryption errors are only printed here. The null check after the block
    // turns any such failure into a GTBluetoothException.
    try {
      KeyPair keyPair = KeyPairHelper.generateRSAKeyPair(2048);

      privKey = KeyPairHelper.getPrivateKey(keyPair);

      byte[] pubKey = KeyPairHelper.getPublicKey(keyPair);

      encryptedPubKey = AesEnDecryption.
          algorithmPKCS1Aes256Encrypt(encryptionKey, iv, pubKey);

    } catch (NoSuchAlgorithmException e) {
       e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // A failure anywhere in the block leaves privKey or encryptedPubKey null, so this single check
    // covers every step of key creation.
    if (privKey == null || encryptedPubKey == null) throw new GTBluetoothException("Key pair generation failed.", GTBluetoothException.GTBR.UnknownError);

    try {
      // GT system authentication key
      String localVersion = getAppVersionName();
      byte[] deviceKeyFirstTime = generateRandomKey(32);
      byte[] deviceKey = AesEnDecryption.
          algorithmPKCS1Aes256Encrypt(encryptionKey, iv, deviceKeyFirstTime);
      byte[] authKeyFirstTime = generateRandomKey(32);
      byte[] authKey =
          AesEnDecryption.algorithmPKCS1Aes256Encrypt(encryptionKey, iv, authKeyFirstTime);

      // Return data needs to be saved.
      devInfo.manufacturer = request.manufacturer;
      devInfo.modelName = request.modelName;
      devInfo.hardwareId = request.hardwareID.clone();
      devInfo.machineId = request.computerID.clone();
      devInfo.domainName = request.domainName;
      devInfo.accountName = request.accountName;
      devInfo.userName = request.userName;
      // Swaps the init data for the V3 record. From here on only genComputerDevice's V3 branch can
      // use this session's keys.
      devInfo.tmpData =
          new RegisterWinCDFAndCPSecureV3Data(request.computerID, deviceKeyFirstTime,
              authKeyFirstTime, privKey);

      CTAPRegisterCDFAndCPSecureFinalV3.Response response =
          secureFinal.new Response(CTAPCommandConstants.ResponseStatus.Success,
              localVersion, deviceKey, authKey, encryptedPubKey);

      return response;

    } catch (Exception e){
      e.printStackTrace();
      // Unknown error!
      throw new GTBluetoothException(e.getMessage(), GTBluetoothException.GTBR.UnknownError);
    }
  }

  /**
   * Creates a 2048-bit RSA pair, keeps the private key in tmpData and returns the public key
   * AES-encrypted with the app version name. Unlike the CDF builders, it creates no device or auth
   * keys and records no manufacturer, model or hardware ID.
   */
  private CTAPRegisterCredentialSecureV2Final.Response buildRegisterCredentialSecureV2Response(
      byte[] encryptionKey,
      CTAPRegisterCredentialSecureV2Final secureFinal,
      CTAPRegisterCredentialSecureV2Final.Request request,
      ConnectedDeviceInfo devInfo)
      throws GTBluetoothException{

    byte[] iv = new byte[16];
    byte[] privKey = null;
    byte[] encryptedPubKey = null;

    try {
      KeyPair keyPair = KeyPairHelper.generateRSAKeyPair(2048);

      privKey = KeyPairHelper.getPrivateKey(keyPair);

      byte[] pubKey = KeyPairHelper.getPublicKey(keyPair);

      encryptedPubKey = AesEnDecryption.
          algorithmPKCS1Aes256Encrypt(encryptionKey, iv, pubKey);

      Logger.i(logTag, "publicKey length = " + pubKey.length);
      Logger.i(logTag, "credentialPublicKey length = " + encryptedPubKey.length);

    } catch (NoSuchAlgorithmException e) {
       e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (privKey == null || encryptedPubKey == null) throw new GTBluetoothException("Key pair generation failed.", GTBluetoothException.GTBR.UnknownError);

    try {
      // Return data needs to be saved.
      devInfo.machineId = request.computerID.clone();
      devInfo.domainName = request.domainName;
      // The request's accountName is stored as devInfo.userName. This method leaves
      // devInfo.accountName unchanged.
      devInfo.userName = request.accountName;
      devInfo.tmpData =
          new RegisterCredentialSecureV2Data(request.computerID, privKey);

      CTAPRegisterCredentialSecureV2Final.Response response =
          secureFinal.new Response(CTAPCommandConstants.ResponseStatus.Success,
              getAppVersionName(), encryptedPubKey);

      return response;

    } catch (Exception e){
      e.printStackTrace();
      // Unknown error!
      throw new GTBluetoothException(e.getMessage(), GTBluetoothException.GTBR.UnknownError);
    }
  }

  /**
   * Returns the installed versionName. If the package lookup fails, it returns the literal
   * "x.x.x.x" instead of throwing, so registration responses still carry a string.
   */
  private String getAppVersionName() {
    String version = "x.x.x.x";
    try {
      PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      version = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e1) {
      // Keep the placeholder version.
    }
    return version;
  }

  /**
   * Answers with the password taken from authenticationInfo. A missing password is reported as
   * UserIsNotExist rather than as a general error.
   */
  public CTAPRequestCPSecure.Response getRequestCPSecureResponse(CTAPRequestCPSecure requestCPSecure,
      GTToken.AuthenticationInfo authenticationInfo) throws GTBluetoothException {
    if (authenticationInfo.getPassword() == null) {
      throw new GTBluetoothException("Decrypted password is null.",
          GTBluetoothException.GTBR.UserIsNotExist);
    }
    CTAPRequestCPSecure.Response response =
        requestCPSecure.new Response(CTAPCommandConstants.ResponseStatus.Success,
            authenticationInfo.getPassword());

    return response;
  }

  /**
   * Checks first that a password exists (UserIsNotExist), then that the nonce and encrypted
   * password exist (UnknownError). The response carries only the encrypted password and the mobile
   * nonce, never the plain password.
   */
  public CTAPRequestCredentialSecure.Response getRequestCredentialSecureResponse(
      CTAPRequestCredentialSecure requestCPSecure,
      GTToken.AuthenticationInfo authenticationInfo) throws GTBluetoothException {
    if (authenticationInfo.getPassword() == null) {
      throw new GTBluetoothException("Decrypted password is null.",
          GTBluetoothException.GTBR.UserIsNotExist);
    }

    if (authenticationInfo.getMobileNonce() == null ||
        authenticationInfo.getEncryptedPassword() == null) {
      throw new GTBluetoothException("Mobile nonce or encrypted password is null.",
          GTBluetoothException.GTBR.UnknownError);
    }

    CTAPRequestCredentialSecure.Response response =
        requestCPSecure.new Response(CTAPCommandConstants.ResponseStatus.Success,
            authenticationInfo.getEncryptedPassword(),
            authenticationInfo.getMobileNonce());

    return response;
  }

  /**
   * Creates a random 32-byte session key and RSA-encrypts it with the public key from the request,
   * so only the computer can recover it. The plaintext is kept in tmpData for the next step. A
   * malformed public key or any other failure becomes UnknownError.
   */
  public CTAPRegisterCDFAndCPSecureInitV2.Response getRegisterCDFAndCPSecureInitV2Response(
      CTAPRegisterCDFAndCPSecureInitV2 regCDF2,
      CTAPRegisterCDFAndCPSecureInitV2.Request request,
      ConnectedDeviceInfo devInfo)
          throws GTBluetoothException {
    try {

      byte[] sessionKey = generateRandomKey(32);

      RsaEnDecryption rsa = new RsaEnDecryption();

      byte[] encryptedSessionKey = rsa.encrypt(request.publicKey, sessionKey);

      devInfo.tmpData = new RegisterCDFAndCPSecureInitData(sessionKey);

      CTAPRegisterCDFAndCPSecureInitV2.Response response =
          regCDF2.new Response(CTAPCommandConstants.ResponseStatus.Success, encryptedSessionKey);

      return response;

    } catch (Exception e){
      e.printStackTrace();
      // Unknown error!
      throw new GTBluetoothException(e.getMessage(), GTBluetoothException.GTBR.UnknownError);
    }
  }

  /**
   * First step of credential registration. A random 32-byte key is sent RSA-encrypted to the
   * computer, and a random 32-byte mobile nonce is sent in the clear. The key, the computer's
   * desktop nonce and the mobile nonce are parked in tmpData, where the final step requires them.
   */
  public CTAPRegisterCredentialSecureInit.Response getRegisterCredentialSecureInitResponse(
      CTAPRegisterCredentialSecureInit regCredInit,
      CTAPRegisterCredentialSecureInit.Request request,
      ConnectedDeviceInfo devInfo)
      throws GTBluetoothException {
    try {

      byte[] encryptionKey = generateRandomKey(32);
      RsaEnDecryption rsa = new RsaEnDecryption();

      byte[] encryptedEncryptionKey = rsa.encrypt(request.publicKey, encryptionKey);

      byte[] mobileNonce = generateRandomKey(32);

      devInfo.tmpData =
          new SecureRegistrationKeys(encryptionKey, request.desktopNonce, mobileNonce);
      CTAPRegisterCredentialSecureInit.Response response =
          regCredInit.new Response(CTAPCommandConstants.ResponseStatus.Success,
              encryptedEncryptionKey, mobileNonce);

      return response;

    } catch (Exception e){
      e.printStackTrace();
      // Unknown error!
      throw new GTBluetoothException(e.getMessage(), GTBluetoothException.GTBR.UnknownError);
    }
  }

  /**
   * Without network access it answers immediately with NoInternet and does not parse the payload.
   * Otherwise it parses the QR payload and reports the first failed check as GeneralError. The
   * transport status is Success in both cases, so the outcome travels in the process status. Parse
   * exceptions become ParameterError.
   */
  public CTAPRegisterHybridInit.Response getRegisterHybridInitResponse(
      CTAPRegisterHybridInit regHybridInit,
      CTAPRegisterHybridInit.Request request)
      throws GTBluetoothException {
    if (!Globals.isNetworkOn(context)) {
      CTAPRegisterHybridInit.Response response =
          regHybridInit.new Response(CTAPCommandConstants.ResponseStatus.Success, CTAPCommandConstants.ProcessStatus.NoInternet);
      return response;
    }

    try {

      CTAPCommandConstants.ProcessStatus processStatus = CTAPCommandConstants.ProcessStatus.Success;
      String payload = request.payload;

      Logger.w(logTag, "getRegisterHybridInitResponse > payload=" + payload);
      QrCodePayload qrCodePayload = new QrCodePayload(payload);
      // Checks run in order: session key, then url, gtid_res and otp, then the URL scheme. Only
      // the first failure is logged.
      if (qrCodePayload.sessionKey == null) {
        Logger.w(logTag, "getRegisterHybridInitResponse > payload cannot generate session key");
        processStatus = CTAPCommandConstants.ProcessStatus.GeneralError;
      } else if (qrCodePayload.url == null || qrCodePayload.gtid_res == null || qrCodePayload.otp == null) {
        Logger.w(logTag, "getRegisterHybridInitResponse > url = " + qrCodePayload.url +
            " gtid_res = " + qrCodePayload.gtid_res);
        processStatus = CTAPCommandConstants.ProcessStatus.GeneralError;
      } else if (!qrCodePayload.url.startsWith("http")){
        Logger.w(logTag, "getRegisterHybridInitResponse > url = " + qrCodePayload.url);
        processStatus = CTAPCommandConstants.ProcessStatus.GeneralError;
      }
      Logger.w(logTag, "getRegisterHybridInitResponse ==> SUCCESS");

      CTAPRegisterHybridInit.Response response =
          regHybridInit.new Response(CTAPCommandConstants.ResponseStatus.Success, processStatus);
      return response;

    } catch (Exception e){
      e.printStackTrace();
      // Unknown error!
      throw new GTBluetoothException(e.getMessage(), GTBluetoothException.GTBR.ParameterError);
    }
  }

  /**
   * Overwrites the domain and user names, stamps the last-active time and writes the whole entity
   * back. Callers set the new request serial number on the entity first, so that value is
   * persisted by this same update.
   */
  private void updateDeviceInfoAndUnlockTime(DataRepository dataRepository, ComputerDeviceEntity device,
      String domainName, String userName) {
    device.setDomainName(domainName);
    device.setUserName(userName);
    Date now = new Date();
    device.setLastActiveTime(now);

    // The first-unlock time is written only once, on the first authentication; later calls keep
    // the original.
    if (device.getFirstUnlockTime() == null) {
      device.setFirstUnlockTime(now);
    }
    Logger.e(logTag, "updateDeviceInfoAndUnlockTime>> ComputerId=" + device.getMachineId() +
        ", getRequestSerialNo="+device.getRequestSerialNo());

    dataRepository.updateComputerDevices(device);
  }

  /**
   * Fills length bytes from a new SecureRandom. Every caller in this class asks for 32.
   */
  private byte[] generateRandomKey(int length) {
    byte[] key = new byte[length];
    new SecureRandom().nextBytes(key);
    Logger.log(Logger.LogLevel.Debug, logTag, "generateRandomKey()... length = " + length);
    return key.clone();
  }

  /**
   * Parses the outer command frame and hands its payload to the matching authentication handler.
   * RequestCPSecure and any unknown command return null, which makes genExtraJsonObjectForAuth
   * return null too. Exceptions from the handlers propagate to the caller.
   */
  @Nullable
  private byte[] dispatchAuthCommand(@NonNull byte[] auth_command, DataRepository dataRepository,
      ConnectedDeviceInfo devInfo) throws GTBluetoothException {
    byte[]r = null;
    CTAPCommandParser parser = new CTAPCommandParser();
    CTAPCommandParser.CTAPCommand command = parser.parseCommand(auth_command);
    switch (command.command){
      case RequestCDFV2:
        Logger.i(logTag, "[0x92] RequestCDFV2");
        r = genAuthResponseCDFV2(command.data, dataRepository, devInfo);
        break;
      case RequestCredentialSecureV2:
        Logger.i(logTag, "[0x95] RequestCredentialSecureV2 auth_command.data length = "+
            command.data.length);
        r = genAuthResponseCredentialSecureV2(command.data, dataRepository, devInfo);
        break;
      case RequestCPSecure:
        Logger.i(logTag, "[0x8B] RequestCPSecure");
        break;
      default:
        break;
    }

    return r;
  }

  /**
   * Splits a decimal versionCode into four fields and writes each as a big-endian 16-bit value.
   * The fields are: the part above 10^8, the next two digits, the two after them, and the last
   * four digits. Example: 102030405 gives 1, 2, 3 and 405, which encode as 00 01 00 02 00 03 01
   * 95.
   */
  @Contract(pure = true)
  private byte[] encodeVersionCode(int versionCode) {
    int adminVer = versionCode/100000000;
    int minorVer = (versionCode%100000000)/1000000;
    int majorVer = (versionCode%1000000)/10000;
    int buildVer = (versionCode%10000);

    byte[] appVersion = new byte[8];
    appVersion[0] = (byte)(adminVer >> 8);
    appVersion[1] = (byte)(adminVer);
    appVersion[2] = (byte)(minorVer >> 8);
    appVersion[3] = (byte)(minorVer);
    appVersion[4] = (byte)(majorVer >> 8);
    appVersion[5] = (byte)(majorVer);
    appVersion[6] = (byte)(buildVer >> 8);
    appVersion[7] = (byte)(buildVer);

    return appVersion;
  }

  /**
   * Parses the request and loads the device by the hex form of its computer ID; an unknown ID
   * gives UserIsNotExist. When the request carries a serial number it must exceed the stored one,
   * which rejects replayed requests. Requests without a serial number skip this check.
   */
  public byte[] genAuthResponseCDFV2
      (byte[] auth_cmd, DataRepository dataRepository, ConnectedDeviceInfo devInfo)
      throws GTBluetoothException {
    CTAPRequestCDFV2 requestCDF = new CTAPRequestCDFV2();
    CTAPRequestCDFV2.Request data = requestCDF.parseRequest(auth_cmd);

    ComputerDeviceEntity device = dataRepository.loadComputerDeviceSync(
        Globals.convertToHexString(data.computerID));
    if (device == null) {
      throw new GTBluetoothException("Can not find this account.",
          GTBluetoothException.GTBR.UserIsNotExist);
    }

    if (data.authRequestNo != null) {
      Logger.w(logTag, "genAuthResponseCDFV2>> ComputerId=" + device.getMachineId() +
          "\ndevice.requestSerialNo=" + device.getRequestSerialNo() + ". data.authRequestNo=" + data.authRequestNo.getValue().intValue());
      // Example: with a stored value of 7, a request with 8 is accepted and 8 becomes the stored
      // value, while a request with 7 or below throws InvalidSerialNumber.
      if (data.authRequestNo.getValue().intValue() > device.getRequestSerialNo()) {
        device.setRequestSerialNo(data.authRequestNo.getValue().intValue());
      } else {
        Logger.e(logTag, "genAuthResponseCDFV2>> InvalidSerialNumber");
        throw new GTBluetoothException("Invalid request serial number.",
            GTBluetoothException.GTBR.InvalidSerialNumber);
      }
    }
    return genAuthResponseCDFV2Bytes(dataRepository, device, requestCDF, data, devInfo);
  }

  /**
   * Persists the device first, so the new serial number and active time are saved even if HMAC
   * derivation then fails. GTToken derives the device and auth HMACs from the three nonces and the
   * service HMAC. If either HMAC is null the call ends with UnknownError; otherwise the request's
   * identity is copied into devInfo and the response is serialized.
   */
  public byte[] genAuthResponseCDFV2Bytes(
      DataRepository dataRepository,
      ComputerDeviceEntity device,
      CTAPRequestCDFV2 requestCDF,
      CTAPRequestCDFV2.Request data,
      ConnectedDeviceInfo devInfo) throws GTBluetoothException {

    updateDeviceInfoAndUnlockTime(dataRepository, device, data.domainName, data.userName);

    GTToken.CDFAuthenticationInfo cdfAuthenticationInfo =
        gtToken.getCDFAuthenticationInfo(data.computerID, data.serviceNonce, data.deviceNonce, data.sessionNonce, data.serviceHMAC);

    if (cdfAuthenticationInfo.getDeviceHMAC() == null || cdfAuthenticationInfo.getAuthHMAC() == null) {
      throw new GTBluetoothException("Device HMAC or Auth HMAC is null.",
          GTBluetoothException.GTBR.UnknownError);
    }

    // save the information for later use
    devInfo.manufacturer = data.manufacturer;
    devInfo.modelName = data.modelName;
    devInfo.hardwareId = data.hardwareID.clone();
    devInfo.machineId = data.computerID.clone();
    Logger.i(logTag, "  genAuthResponseCDFV2Bytes > devInfo.machineId ="+ devInfo.machineId);

    devInfo.domainName = data.domainName;
    devInfo.userName = data.userName;

    CTAPRequestCDFV2.Response response =
        requestCDF.new Response(CTAPCommandConstants.ResponseStatus.Success,
            cdfAuthenticationInfo.getDeviceHMAC(), cdfAuthenticationInfo.getAuthHMAC());

    byte[] result = requestCDF.makeResponse(response);

    return result;
  }

  /**
   * Uses the same lookup and rising-serial rule as genAuthResponseCDFV2, but for the credential
   * request format.
   */
  public byte[] genAuthResponseCredentialSecureV2(byte[] auth_cmd, DataRepository dataRepository, ConnectedDeviceInfo devInfo)
      throws GTBluetoothException {
    CTAPRequestCredentialSecureV2 requestCredential = new CTAPRequestCredentialSecureV2();
    // Step 1: Parse received binary data.
    CTAPRequestCredentialSecureV2.Request data = requestCredential.parseRequest(auth_cmd);
    // Step 2: Query database to see if data.computerId was already registered.
    ComputerDeviceEntity device = dataRepository.loadComputerDeviceSync(Globals.convertToHexString(data.computerID));
    if (device == null) {
      throw new GTBluetoothException("Can not find this account.",
          GTBluetoothException.GTBR.UserIsNotExist);
    }
    if (data.authRequestNo != null) {
      Logger.w(logTag, "genAuthResponseCredentialSecureV2>> ComputerId=" + device.getMachineId() +
          "\ndevice.requestSerialNo=" + device.getRequestSerialNo() + ". data.authRequestNo=" + data.authRequestNo.getValue().intValue());
      if (data.authRequestNo.getValue().intValue() > device.getRequestSerialNo()) {
        device.setRequestSerialNo(data.authRequestNo.getValue().intValue());
      } else {
        Logger.e(logTag, "genAuthResponseCredentialSecureV2>> InvalidSerialNumber");
        throw new GTBluetoothException("Invalid request serial number.",
            GTBluetoothException.GTBR.InvalidSerialNumber);
      }
    }
    return genAuthResponseCredentialSecureV2Bytes(dataRepository, device, requestCredential, data, devInfo);
  }

  /**
   * Records the request's identity in devInfo, updates the device row and loads the stored RSA
   * private key through GTToken. It decrypts the user credential with that key and re-encrypts it
   * under the public key sent in this request, so the credential is handed between the two keys
   * without being stored. Crypto failures become UnknownError.
   */
  public byte[] genAuthResponseCredentialSecureV2Bytes(
      DataRepository dataRepository,
      ComputerDeviceEntity device,
      CTAPRequestCredentialSecureV2 requestCredential,
      CTAPRequestCredentialSecureV2.Request data,
      ConnectedDeviceInfo devInfo)
      throws GTBluetoothException {

    devInfo.machineId = data.computerID.clone();
    Logger.i(logTag, "  genAuthResponseCredentialSecureV2Bytes > devInfo.machineId ="+ devInfo.machineId);

    devInfo.domainName = data.domainName;
    devInfo.userName = data.userName;
    Logger.d(logTag, ">> genAuthResponseCredentialSecureV2Bytes::1");
    updateDeviceInfoAndUnlockTime(dataRepository, device, data.domainName, data.userName);
    Logger.d(logTag, ">> genAuthResponseCredentialSecureV2Bytes::2");
    // This call is outside the try block, so its exceptions reach the caller without being
    // wrapped.
    GTToken.AuthenticationInfo0x95 authenticationInfo =
        gtToken.genAuthenticationInfo0x95(Globals.convertToHexString(data.computerID));

    byte[] result = null;
    try {
      Logger.d(logTag, "userCredential before RSA decrypt(MY PriKey) length = " +
          data.userCredential.length);

      byte[] userCredential =
          RsaEnDecryption.decrypt(authenticationInfo.getPrivateKey(), data.userCredential);
      Logger.d(logTag, "userCredential  after RSA decrypt(MY PriKey) length = " +
          userCredential.length);

      byte[] encryptedCredential =
          RsaEnDecryption.encrypt(data.publicKey, userCredential);
      Logger.d(logTag, "userCredential  after RSA encrypt(PubKey) length = " +
          encryptedCredential.length);

      CTAPRequestCredentialSecureV2.Response response =
          requestCredential.new Response(CTAPCommandConstants.ResponseStatus.Success,
              encryptedCredential);

      result = requestCredential.makeResponse(response);
    } catch (Exception e){
      Logger.e(logTag, "RsaEnDecryption failed!");
      e.printStackTrace();
      throw new GTBluetoothException(e.getMessage(), GTBluetoothException.GTBR.UnknownError);
    }

    return result;
  }

  /**
   * Parses the final V2 registration payload, builds the response and serializes it. A
   * GTBluetoothException is printed and rethrown unchanged, leaving tmpData as the failed step
   * left it.
   */
  public byte[] genCPSecureAndCDFV2RegResponse(@NonNull byte[] encryptionKey,
                                               @NonNull CTAPCommandParser.CTAPCommand command,
                                               @NonNull ConnectedDeviceInfo devInfo) throws GTBluetoothException {
    byte[] ret = null;
    try {
      CTAPRegisterCDFAndCPSecureFinalV2 secureFinal = new CTAPRegisterCDFAndCPSecureFinalV2();
      CTAPRegisterCDFAndCPSecureFinalV2.Request requestData =
          secureFinal.parseRequest(command.data);
      CTAPRegisterCDFAndCPSecureFinalV2.Response resp = buildRegisterCDFAndCPSecureV2Response(
          encryptionKey, secureFinal, requestData, devInfo);
      ret = secureFinal.makeResponse(resp);
    }catch (GTBluetoothException se){
      se.printStackTrace();
      throw se;
    }
    return ret;
  }

  /**
   * Same flow as the V2 variant, for the V3 payload that also carries an RSA public key.
   */
  public byte[] genCPSecureAndCDFV3RegResponse(@NonNull byte[] encryptionKey,
                                               @NonNull CTAPCommandParser.CTAPCommand command,
                                               @NonNull ConnectedDeviceInfo devInfo) throws GTBluetoothException {
    byte[] ret = null;
    try {
      CTAPRegisterCDFAndCPSecureFinalV3 secureFinal = new CTAPRegisterCDFAndCPSecureFinalV3();
      CTAPRegisterCDFAndCPSecureFinalV3.Request requestData =
          secureFinal.parseRequest(command.data);
      CTAPRegisterCDFAndCPSecureFinalV3.Response resp = buildRegisterCDFAndCPSecureV3Response(
          encryptionKey, secureFinal, requestData, devInfo);
      ret = secureFinal.makeResponse(resp);
    }catch (GTBluetoothException se){
      se.printStackTrace();
      throw se;
    }
    return ret;
  }

  /**
   * Same flow, for the credential-registration payload that uses only an RSA key pair.
   */
  public byte[] genCredentialSecureV2RegResponse(@NonNull byte[] encryptionKey,
                                                 @NonNull CTAPCommandParser.CTAPCommand command,
                                                 @NonNull ConnectedDeviceInfo devInfo) throws GTBluetoothException {
    byte[] ret = null;
    try {
      CTAPRegisterCredentialSecureV2Final secureV2Final = new CTAPRegisterCredentialSecureV2Final();
      CTAPRegisterCredentialSecureV2Final.Request requestData =
          secureV2Final.parseRequest(command.data);
      CTAPRegisterCredentialSecureV2Final.Response resp =
          buildRegisterCredentialSecureV2Response(encryptionKey, secureV2Final, requestData, devInfo);
      ret = secureV2Final.makeResponse(resp);
    }catch (GTBluetoothException se){
      se.printStackTrace();
      throw se;
    }
    return ret;
  }

  /**
   * Routes a final registration command to its handler. encryptionKey must be the key the computer
   * used in the matching init step. Handler failures are swallowed and an unrecognised command
   * does nothing, so a null result means no response and no new tmpData record.
   */
  @Nullable
  public byte[] makeRegResponse(@NonNull byte[] encryptionKey, @NonNull byte[] command,
                                @NonNull ConnectedDeviceInfo devInfo) {

    byte[] ret = null;
    try {
      CTAPCommandParser parser = new CTAPCommandParser();
      CTAPCommandParser.CTAPCommand recvInfo = parser.parseCommand(command);

      switch (recvInfo.command) {
        case RegisterCDFAndCPSecureFinalV2:
          Logger.i(logTag, "[0x91] (win) RegisterCDFAndCPSecureFinalV2");
          ret = genCPSecureAndCDFV2RegResponse(encryptionKey, recvInfo, devInfo);
          break;
        case RegisterCDFAndCPSecureFinalV3_0x93:
          Logger.i(logTag, "[0x93] (win) RegisterCDFAndCPSecureFinalV3_0x93");
          ret = genCPSecureAndCDFV3RegResponse(encryptionKey, recvInfo, devInfo);
          break;
        case RegisterCredentialSecureFinalV2_0x94:
          Logger.i(logTag, "[0x94] (mac) RegisterCredentialSecureFinalV2_0x94");
          ret = genCredentialSecureV2RegResponse(encryptionKey, recvInfo, devInfo);
          break;
        default:
          break;
      }
    }catch (GTBluetoothException se){
      se.printStackTrace();
    }
    return ret;
  }

  /**
   * Returns null either when the command is null or when parsing or building fails. Callers only
   * need to test the result for null.
   */
  @Nullable
  public byte[] makeGetDeviceInfoResponse(@NonNull byte[] devinfo_cmd, @NonNull ConnectedDeviceInfo devInfo) {
    byte[] ret = null;
    if (devinfo_cmd == null) {
      Logger.i(logTag, "makeGetDeviceInfoResponse > devinfo_cmd is null");
    } else {
      try {
        Logger.i(logTag, "Before generateDeviceInfo");
        CTAPCommandParser parser = new CTAPCommandParser();
        CTAPCommandParser.CTAPCommand recvInfo = parser.parseCommand(devinfo_cmd);
        ret = generateDeviceInfo(recvInfo, devInfo);
      } catch (Exception e) {
        Logger.i(logTag, "makeGetDeviceInfoResponse : " + e.getLocalizedMessage());
        ret = null;
        e.printStackTrace();
      }
    }
    return ret;
  }

  /**
   * Copies the computer ID, protocol version, platform and host versions into devInfo before
   * building the reply. Among the methods here, only this one sets devInfo.platform, which
   * genComputerDevice later dereferences. Any exception is printed and gives null.
   */
  public byte[] generateDeviceInfo(@NonNull CTAPCommandParser.CTAPCommand recvInfo, @NonNull ConnectedDeviceInfo devInfo){

    try {
      CTAPGetDeviceInfo getDeviceInfo = new CTAPGetDeviceInfo();

      CTAPGetDeviceInfo.Request requestData =
          getDeviceInfo.parseRequest(recvInfo.data);

      // save the information for later use
      devInfo.machineId = requestData.computerID.clone();
      devInfo.protocolVersion = requestData.protocolVersion;
      devInfo.platform = requestData.platform;
      devInfo.osVersion = requestData.hostOSVersion;
      devInfo.appVersion = requestData.hostAppVersion;

      // Print out what's received.
      Logger.d(logTag, "generateDeviceInfo computerID byte[] length = " +
          devInfo.machineId.length);
      Logger.d(logTag, "generateDeviceInfo protocolVersion = " +
          devInfo.protocolVersion);
      Logger.d(logTag, "generateDeviceInfo platform = " +
          devInfo.platform);
      Logger.d(logTag, "generateDeviceInfo hostOSVersion byte[] length = " +
          devInfo.osVersion.length);
      Logger.d(logTag, "generateDeviceInfo hostAppVersion byte[] length = " +
          devInfo.appVersion.length);

      CTAPGetDeviceInfo.Response resp = buildDeviceInfoResponse(getDeviceInfo);

      return getDeviceInfo.makeResponse(resp);

    }catch (Exception e){
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Chooses a branch by the runtime type of tmpData. It stores that branch's keys through GTToken
   * and builds a TrustMode entity stamped with the current time. The mac branch stores computerId
   * in both ID columns, because that flow records no hardware ID. Any other tmpData, such as null
   * or an init-step record, leaves the result null.
   */
  public ComputerDeviceEntity genComputerDevice(@NonNull ConnectedDeviceInfo devInfo) {
    ComputerDeviceEntity device = null;
    String computerId = Globals.convertToHexString(devInfo.machineId);
    Logger.i(logTag, "genComputerDevice domainName = " + devInfo.domainName);
    Logger.i(logTag, "genComputerDevice userName = " + devInfo.userName);
    Logger.i(logTag, "genComputerDevice accountName = " + devInfo.accountName);
    Logger.i(logTag, "genComputerDevice machineId = " + computerId);
    Logger.i(logTag, "genComputerDevice hardwareId = " + Globals.convertToHexString(devInfo.hardwareId));
    Logger.i(logTag, "genComputerDevice manufacturer = " + devInfo.manufacturer);
    Logger.i(logTag, "genComputerDevice modelName = " + devInfo.modelName);

    if (devInfo.tmpData instanceof RegisterWinCDFAndCPSecureV3Data) {
      Logger.i(logTag, "addPairedDevice > RegisterWinCDFAndCPSecureV3Data");

      RegisterWinCDFAndCPSecureV3Data data = ((RegisterWinCDFAndCPSecureV3Data)(devInfo.tmpData));
      gtToken.saveWinRegistrationV3Data(devInfo.platform, data.id, data.deviceKey, data.authKey,
          data.privateKey);

      device = new ComputerDeviceEntity(computerId, Globals.convertToHexString(devInfo.hardwareId),
          devInfo.domainName, devInfo.accountName, devInfo.userName,
          devInfo.manufacturer, devInfo.modelName,
          UnlockMode.TrustMode.getId(), devInfo.platform.getId(), new Date(), 0);

    } else if (devInfo.tmpData instanceof RegisterCDFAndCPSecureData) {
      Logger.i(logTag, "addPairedDevice > RegisterCDFAndCPSecureData");

      RegisterCDFAndCPSecureData data = ((RegisterCDFAndCPSecureData)(devInfo.tmpData));
      gtToken.saveWinRegistrationV2Data(devInfo.platform, data.id, data.deviceKey, data.authKey, data.password);

      device = new ComputerDeviceEntity(computerId, Globals.convertToHexString(devInfo.hardwareId),
          devInfo.domainName, devInfo.accountName, devInfo.userName,
          devInfo.manufacturer, devInfo.modelName,
          UnlockMode.TrustMode.getId(), devInfo.platform.getId(), new Date(), 0);

    } else if (devInfo.tmpData instanceof RegisterCredentialSecureV2Data) {
      Logger.i(logTag, "addPairedDevice > RegisterCredentialSecureV2Data");

      RegisterCredentialSecureV2Data data = ((RegisterCredentialSecureV2Data)(devInfo.tmpData));
      gtToken.saveMacRegistrationData(devInfo.platform, data.id, data.privateKey);

      device = new ComputerDeviceEntity(computerId, computerId,
          devInfo.domainName, devInfo.accountName, devInfo.userName,
          devInfo.manufacturer, devInfo.modelName,
          UnlockMode.TrustMode.getId(), devInfo.platform.getId(), new Date(), 0);
    }

    return device;
  }

  /**
   * Requires the SecureRegistrationKeys left by the init step; otherwise it throws
   * OperationNotInitialized. It derives a key from both nonces, decrypts the password with it and
   * replaces tmpData with a RegisterCredentialSecureData that holds the password and the init key.
   * Crypto failures become UnknownError.
   */
  public CTAPRegisterCredentialSecureFinal.Response getAndSaveRegisterCredentialSecureFinalResponse(
      CTAPRegisterCredentialSecureFinal regCredFinal,
      CTAPRegisterCredentialSecureFinal.Request request,
      ConnectedDeviceInfo devInfo)
      throws GTBluetoothException {

    if (devInfo.tmpData == null || !(devInfo.tmpData instanceof SecureRegistrationKeys)) {
      throw new GTBluetoothException("Can not find secure registration keys.",
          GTBluetoothException.GTBR.OperationNotInitialized);
    }
    SecureRegistrationKeys keys =
        (SecureRegistrationKeys) (devInfo.tmpData);

    try {
      AesEnDecryption aesEnDecryption = new AesEnDecryption();
      byte[] iv = new byte[16];

      // The nonce order, mobile first and desktop second, is part of the derivation. The computer
      // must concatenate them the same way, or the derived key will differ.
      byte [] allHostNonce =
          Globals.combineByteArray(keys.mobileNonce, keys.desktopNonce);

      // The joined nonces are AES-encrypted under the init key and the ciphertext is hashed with
      // Sha.sha256. That digest, not the init key, is the key used to decrypt the password.
      byte [] shaAllHostNonce = Sha.sha256(
          aesEnDecryption.algorithmPKCS1Aes256Encrypt(keys.encryptionKey, iv, allHostNonce));

      // GT system password
      byte[] password =
          AesEnDecryption.algorithmPKCS1Aes256Decrypt(shaAllHostNonce, iv, request.password);

      // Save locally for future use.
      devInfo.machineId = request.computerID.clone();
      devInfo.domainName = request.domainName;
      devInfo.userName = request.accountName;
      devInfo.tmpData =  new RegisterCredentialSecureData(request.computerID, password, keys.encryptionKey);

      CTAPRegisterCredentialSecureFinal.Response response =
          regCredFinal.new Response(CTAPCommandConstants.ResponseStatus.Success);

      return response;

    } catch (Exception e){
      e.printStackTrace();
      // Unknown error!
      throw new GTBluetoothException(e.getMessage(), GTBluetoothException.GTBR.UnknownError);
    }

  }

  /**
   * Decodes the URL-safe, unpadded Base64 command and dispatches it. The reply is re-encoded with
   * the same flags and wrapped as {"gtid":{"auth_response":...}}. If the command yields no
   * response the result is null, and GTBluetoothException from the handlers is passed on to the
   * caller.
   */
  public JSONObject genExtraJsonObjectForAuth(String base64auth_cmd,
      @NonNull DataRepository dataRepository,
      ConnectedDeviceInfo devInfo) throws GTBluetoothException, JSONException {
    JSONObject ret = null;
    byte[] auth_cmd = Base64.decode(base64auth_cmd, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    if (auth_cmd == null) {
      Logger.w(logTag, "genExtraJsonObjectForAuth > auth_cmd is null");
    } else {
      byte[] authResponse = dispatchAuthCommand(auth_cmd, dataRepository,  devInfo);
      if (authResponse != null) {
        String authResponseB64 =
            Base64.encodeToString(authResponse, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        JSONObject jsonAuthResp = new JSONObject();
        jsonAuthResp.put("auth_response", authResponseB64);
        Logger.i(logTag, "auth_response = " + authResponseB64);

        ret = new JSONObject();
        ret.put("gtid", jsonAuthResp);
        Logger.i(logTag, "genExtraJsonObjectForAuth > "+ ret.toString());
      }
    }

    return ret;
  }
}
