/*
 * Receives an SDK operation's outcome as error code, data code and payload.
 */
package com.talrelio.mfasdk;

/**
 * SDK主要功能(註冊/註銷/生憑證等)完成後, 回呼
 */
public interface ISdkCallback {
    void onResult(int errorCode, int dataCode, Object data);
}
