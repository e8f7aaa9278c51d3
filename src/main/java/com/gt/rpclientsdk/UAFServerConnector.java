/*
 * Abstract contract for exchanging UAF messages with a server. Subclasses implement the request
 * and response calls, each returning a status code and filling a StringBuilder with the reply.
 * This base class holds the server URL and the last body sent.
 */
package com.gt.rpclientsdk;

import com.gt.fido.uafv1.core.SendUAFResponse;
import com.gt.fido.uafv1.core.ServerResponse;

/**
 * UAF Client与Server之间数据交换类，用于设置URL并采取相应的验证机制
 * 
 *
 */
public abstract class UAFServerConnector {
	/**
	 * Returned by subclasses in place of an HTTP result when a call fails before or during
	 * sending.
	 */
	protected final int UNEXPECT_ERROR = -1;

	protected String mServerUrl;
	
	public abstract int regreq(String userName, StringBuilder response);
	public abstract int regresp(SendUAFResponse message, StringBuilder response);
	public abstract int authreq(String userName, String transaction, StringBuilder response);
	public abstract int authresp(SendUAFResponse message, StringBuilder response);
	public abstract int dereg(String userName, String transaction, String keyID, StringBuilder response);
	public abstract void setServerResponse(ServerResponse sr);
	
	/** 上次提交的数据（等待后台的返回值）,可以用于LOG记录 */
	protected String mSentData = "";
	/** 获取上次提交的数据 */
	public String getSentData() {
		return mSentData;
	}
	
	/** 设置URL */
	public UAFServerConnector setServerUrl(String url) {
		// Chainable. No check is made here, so a null or empty URL is only rejected later, when a
		// request is made.
		mServerUrl = url;
		return this;
	}
	/** 获取URL */
	public String getServerUrl() {
		return mServerUrl;
	}
	
	/** String key 字符 */
	public static final String JK_userName = "userName";
	public static final String JK_transaction = "transaction";
	public static final String JK_aaid = "aaid";
	public static final String JK_keyID = "keyID";
	/** ServerResponse数据结构中涉及到的键值 */
	public abstract String getServerResponseField(String key);
	
}
