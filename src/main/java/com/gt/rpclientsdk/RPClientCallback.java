package com.gt.rpclientsdk;

/**
 * Receives the result of an RPClient call on the main thread: resultCode is RPCode.SUCC or an
 * error code, resultData the call's data.
 */
public interface RPClientCallback {
    void onResult(int resultCode, Object resultData);
}
