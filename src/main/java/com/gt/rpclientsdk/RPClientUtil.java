/*
 * Stores and reads the SDK's settings in one private preferences file: server and license URLs,
 * the license code, dialog texts and the last logged-in user. Getters fall back to a string
 * resource or to null when a key was never written. Clearing registrations also wipes the local
 * registration database.
 */
package com.gt.rpclientsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvalia.uafv1.client.R;

/**
 * Global settings of the Fido client sdk, kept in the shared preferences.
 */
public class RPClientUtil {
	public static void saveUAFServerURL(Context c, String serverURL) {
		getSharedPreferences(c).edit()
			.putString("UAF_SERVER_URL", serverURL)
			.apply();
	}
	public static String getUAFServerURL(Context c) {
		return getSharedPreferences(c).getString("UAF_SERVER_URL", c.getString(R.string.UAF_SERVER_URL));
	}
	
	/** 设置指纹对话框的标题和pin码对话框的消息，设置为null则恢复默认<br/> 
	 *  调用setFingerDialogText(context, null, null)可恢复默认的文字*/
	public static void setFingerDialogText(Context c, String fingerTitle, String pinMessage) {
		// A null argument removes its key, so readers fall back to their own default. Each key is
		// handled on its own, so one text can be reset while the other is changed.
		SharedPreferences.Editor editor = getSharedPreferences(c).edit();
		if (null == fingerTitle)	editor.remove("PREF_FINGER_DIALOG_TITLE").apply();
		else						editor.putString("PREF_FINGER_DIALOG_TITLE", fingerTitle).apply();
		if (null == pinMessage)		editor.remove("PREF_FINGER_DIALOG_CONTENT").apply();
		else						editor.putString("PREF_FINGER_DIALOG_CONTENT", pinMessage).apply();
	}
	
	public static void setLicenseInit(Context c, String licenseServerUrl, String licenseCode) {
		SharedPreferences.Editor editor = getSharedPreferences(c).edit();
		// A null URL writes the resource default explicitly rather than removing the key. A null
		// license code leaves any earlier code in place.
		if (null == licenseServerUrl) editor.putString("PREF_LICENSE_SERVER_URL", c.getString(R.string.LICENSE_SERVER_URL)).apply();
		else						  editor.putString("PREF_LICENSE_SERVER_URL", licenseServerUrl).apply();
		if (null != licenseCode)	  editor.putString("PREF_LICENSE_CODE", licenseCode).apply();
	}
	public static String getLicenseServerUrl(Context c) {
		return getSharedPreferences(c).getString("PREF_LICENSE_SERVER_URL", c.getString(R.string.LICENSE_SERVER_URL));
	}
	public static String getLicenseCode(Context c) {
		return getSharedPreferences(c).getString("PREF_LICENSE_CODE", null);
	}
	
	/** 获取版本信息，公开方法，可以供外部使用，方便信息交互 */
	public static String getFidoSdkVersionName() {
		return "3.7.05c";
	}
	public static int getFidoSdkVersionCode() {
		return 30705;
	}
	
	public static void saveLastLoginUser(Context c, String userName) {
		getSharedPreferences(c).edit().putString("LAST_LOGIN_USER", userName).apply();
	}
	public static String getLastLoginUser(Context c) {
		return getSharedPreferences(c).getString("LAST_LOGIN_USER", null);
	}
	
	/** 清除本地数据库中已经注册的信息以及上次登录的用户
	 * @param c
	 */
	public static void clearFidoRegisteredInfo(Context c) {
		// Deletes every stored registration row, then the last user. The server URL, license
		// settings and dialog texts are kept.
		RegisteredInfoDbHelper dbHelper = new RegisteredInfoDbHelper(c);
		dbHelper.deleteAll();
		getSharedPreferences(c).edit().remove("LAST_LOGIN_USER").apply();
	}


    public static SharedPreferences getSharedPreferences(Context c) {
		return c.getSharedPreferences("lorvalia_pref", Context.MODE_PRIVATE);
	}
	
}
