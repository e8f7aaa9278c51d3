/*
 * Declares, as an abstract subclass of UAFServerConnector, six request operations that each return
 * an int, and leaves their work to subclasses. It also exposes the constant key name statusCode.
 */
package com.talrelio.mfasdk;

import com.gt.rpclientsdk.UAFServerConnector;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class UafClient extends UAFServerConnector {

    // 결과 코드 키
    public static final String STATUS_CODE_KEY = "statusCode";

    public abstract int processRequest(String fidoRequest, String additionalData);

    public abstract int processRequestWithResponse(String urlString, String fidoRequest, StringBuilder json);

    public abstract int sendRequest(String urlWithoutParameter, StringBuilder fidoResponse);

    public abstract int sendRequestWithFlag(String urlWithoutParameter, boolean oldSpec, StringBuilder fidoResponse);

    public abstract int processBatch(ArrayList<JSONObject> batchList, StringBuilder errorMessage);

    public abstract int verifyOperation(String operation, String fidoRequest);
}
