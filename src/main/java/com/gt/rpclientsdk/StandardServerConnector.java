/*
 * Talks to a UAF server with HTTP POST and UTF-8 JSON bodies. Registration, authentication and
 * deregistration requests go to the server URL plus /Get. The client's registration and
 * authentication responses go to /Send/Reg and /Send/Auth, with device information added to their
 * context. Each call records the body it sent in mSentData and returns the HTTP client's code, or
 * UNEXPECT_ERROR when the URL is unset or anything throws. Fields of the server reply are read
 * from a ServerResponse that must first be set through setServerResponse.
 */
package com.gt.rpclientsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.gt.common.MyHttpClient;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.GetUAFRequest;
import com.gt.fido.uafv1.core.Operation;
import com.gt.fido.uafv1.core.SendUAFResponse;
import com.gt.fido.uafv1.core.ServerResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最简单的标准服务器处理机，不加密，不处理签名验证结果，直接返回服务器上报的信息<br/>
 * 采用 POST方式提交参数<br/>
 * 采用 UTF-8编码
 *
 */
public class StandardServerConnector extends UAFServerConnector {
	/**
	 * Application context used for the HTTP client, the device id lookup and package information.
	 * Local variables named context inside the request methods shadow it, which is why those
	 * methods write this.context.
	 */
	private Context context;
	
	
	public StandardServerConnector(Context c) {
		context = c;
		// Reads the stored server URL, or the resource default when none was saved. setServerUrl
		// can replace it later.
		if (null == mServerUrl) {
			mServerUrl = RPClientUtil.getUAFServerURL(c);
		}
	}

	@Override
	public int regreq(String userName, StringBuilder response) {
		int code;
		try {
			// Rejecting a null or empty URL here turns it into UNEXPECT_ERROR through the catch
			// below, instead of posting to just /Get.
			if (null == mServerUrl || mServerUrl.isEmpty()) {
				throw new FidoException("Server URL not set!");
			}
			JSONObject context = new JSONObject();
			context.put(JK_userName, userName);
			GetUAFRequest getUAFRequest = new GetUAFRequest(Operation.Reg, context);
			
			String strUrl = mServerUrl + "/Get";
			mSentData = getUAFRequest.toString();
			byte[] sentBytes = mSentData.getBytes("UTF-8");
			// The response builder is handed to the HTTP client to receive the reply, and its
			// returned int becomes this method's result.
			code = new MyHttpClient(this.context).doPost(strUrl, sentBytes, null, response);
			
		} catch (Exception e) {
			code = UNEXPECT_ERROR;
			e.printStackTrace();
		}
		
		return code;
	}

	@Override
	public int regresp(SendUAFResponse clientResponse, StringBuilder response) {
		int code;
		try {
			if (null == mServerUrl || mServerUrl.isEmpty()) {
				throw new FidoException("Server URL not set!");
			}
			// Adding device info is best-effort: a failure here is only printed, and the response
			// is still sent with its original context.
			try {
				JSONObject origContext = clientResponse.getContext();
				// A response without a context gets a new object, so the device info can still be
				// attached.
				if (origContext == null) origContext = new JSONObject();
				JSONObject extraContext = getDeviceInfo();
				// 携带上extra_context
				origContext.put("gt_extra", extraContext);
				clientResponse.setContext(origContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String strUrl = mServerUrl + "/Send/Reg";
			mSentData = clientResponse.toString();
			byte[] sentBytes = mSentData.getBytes("UTF-8");
			code = new MyHttpClient(context).doPost(strUrl, sentBytes, null, response);
			
		} catch (Exception e) {
			code = UNEXPECT_ERROR;
			e.printStackTrace();
		}
		
		return code;
	}

	@Override
	public int authreq(String userName, String transaction, StringBuilder response) {
		// Starts as UNEXPECT_ERROR because the catch block does not reassign it, so any exception
		// returns this value.
		int code = UNEXPECT_ERROR;
		try {
			if (null == mServerUrl || mServerUrl.isEmpty()) {
				throw new FidoException("Server URL not set!");
			}

			JSONObject context = new JSONObject();
			// With a transaction, the user name is required and both values go into the context.
			// Without a transaction, a missing user name sends a null context, and a given name
			// goes into the context alone.
			if (transaction != null) {
				if (null == userName) {
					throw new FidoException("User name could not be null for transaction");
				}
				context.put(JK_userName, userName);
				context.put(JK_transaction, transaction);
			} else {
				if (null == userName) {
					context = null;
				} else {
					context.put(JK_userName, userName);
				}
			}
			GetUAFRequest getUAFRequest = new GetUAFRequest(Operation.Auth, context);
			String strUrl = mServerUrl + "/Get";
			mSentData = getUAFRequest.toString();
			byte[] sentBytes = mSentData.getBytes("UTF-8");
			code = new MyHttpClient(this.context).doPost(strUrl, sentBytes, null, response);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return code;
	}

	@Override
	public int authresp(SendUAFResponse clientResponse, StringBuilder response) {
		int code;
		try {
			if (null == mServerUrl || mServerUrl.isEmpty()) {
				throw new FidoException("Server URL not set!");
			}
			try {
				JSONObject origContext = clientResponse.getContext();
				if (origContext == null) origContext = new JSONObject();
				JSONObject extraContext = getDeviceInfo();
				// 携带上extra_context
				origContext.put("gt_extra", extraContext);
				clientResponse.setContext(origContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String strUrl = mServerUrl + "/Send/Auth";
			mSentData = clientResponse.toString();
			byte[] sentBytes = mSentData.getBytes("UTF-8");
			code = new MyHttpClient(context).doPost(strUrl, sentBytes, null, response);
			
		} catch (Exception e) {
			code = UNEXPECT_ERROR;
			e.printStackTrace();
		}
		
		return code;
	}

	@Override
	public int dereg(String userName, String transaction, String keyID, StringBuilder response) {
		int code;
		try {
			if (null == mServerUrl || mServerUrl.isEmpty()) {
				throw new FidoException("Server URL not set!");
			}
			
			// Unlike the two-argument overload, this one requires a user name and adds the device
			// info to the request context.
			JSONObject context = null;
			if (null == userName) {
				throw new FidoException("userName could not be null for deregistration");
			} else {
				context = new JSONObject();
				context.put(JK_userName, userName);
				// 携带上extra_context
				JSONObject extraContext = getDeviceInfo();
				context.put("gt_extra", extraContext);
			}
			GetUAFRequest getUAFRequest = new GetUAFRequest(Operation.Dereg, context);
			String strUrl = mServerUrl + "/Get";
			mSentData = getUAFRequest.toString();
			byte[] sentBytes = mSentData.getBytes("UTF-8");
			code = new MyHttpClient(this.context).doPost(strUrl, sentBytes, null, response);
			
		} catch (Exception e) {
			code = UNEXPECT_ERROR;
			e.printStackTrace();
		}
		
		return code;
	}
	

	@Override
	public String getServerResponseField(String fieldName) {
		// Only the first entry of the server's extra info is read. Calling this before
		// setServerResponse, or when the extra info array is empty, throws. Unknown field names
		// give null.
		if (JK_userName.equals(fieldName)) 
			return serverResponse.getExtraInfo()[0].userName;
		if (JK_aaid.equals(fieldName)) 
			return serverResponse.getExtraInfo()[0].aaid;
		if (JK_keyID.equals(fieldName)) 
			return serverResponse.getExtraInfo()[0].keyID;
		
		return null;
	}
	private ServerResponse serverResponse;
	@Override
	public void setServerResponse(ServerResponse sr) {
		serverResponse = sr;
	}
	
	
	/**
	 * Deregistration request that carries only the user name, without device info. A null name is
	 * dropped from the context, because JSONObject.put with a null value removes the key.
	 */
	public int dereg(String userName, StringBuilder response) {
		int code;
		try {
			if (null == mServerUrl || mServerUrl.isEmpty()) {
				throw new FidoException("Server URL not set!");
			}
			JSONObject context = new JSONObject();
			context.put(JK_userName, userName);
			GetUAFRequest getUAFRequest = new GetUAFRequest(Operation.Dereg, context);
			String strUrl = mServerUrl + "/Get";
			mSentData = getUAFRequest.toString();
			byte[] sentBytes = mSentData.getBytes("UTF-8");
			code = new MyHttpClient(this.context).doPost(strUrl, sentBytes, null, response);
			
		} catch (Exception e) {
			code = UNEXPECT_ERROR;
			e.printStackTrace();
		}
		
		return code;
	}
	
	public String getDeviceId() {
		return Settings.Secure.getString(
		context.getContentResolver(),
		Settings.Secure.ANDROID_ID);
	}
	
	public JSONObject getDeviceInfo() {
		JSONObject ret = new JSONObject();
		try {
			String deviceID = getDeviceId();
			// Maker and model are joined by an underscore, so maker M and model X1 give M_X1.
			String deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
			String appid = context.getPackageName();
			ret.put("device_id", deviceID);
			ret.put("device_model", deviceModel);
			ret.put("device_appid", appid);
			// The signing hash is always computed for this app's own package.
			String sign = getSigningKeyHash(appid);
			ret.put("apk_signing_key", sign);
		} catch (JSONException e) {
		}
		return  ret;
 	}

	public String getSigningKeyHash(String appName)
    {
        String hash = "(null)";
        // Any failure, such as a missing package or a certificate parsing error, leaves the result
        // at the placeholder text "(null)".
        try {
            String installedApp = context.getPackageName();
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(installedApp, PackageManager.GET_SIGNATURES);
            // only the first signature is hashed
            Signature[] signatures = packInfo.signatures;
            byte[] oneSignature = signatures[0].toByteArray(); // convert Signature to byteArray
            InputStream inputStream = new ByteArrayInputStream(oneSignature); // make byte array input as inputStream for Certificate factory
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(inputStream);
            byte[] certBytes = x509Cert.getEncoded(); // certificate bytes
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] hashCode = md.digest(certBytes); // get message digest of certificate bytes
            // SHA-1 gives 20 bytes, which Base64 encodes as 28 characters including one padding
            // sign. NO_PADDING drops that sign, leaving 27 characters, and NO_WRAP keeps them on
            // one line.
            hash = Base64.encodeToString(hashCode, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
 
        return hash;
    }
	
}
