/*
 * Declares how a caller receives the outcome of message handling: a received message with its
 * response code, an error, an operation result and discovery data. The three nested single-method
 * interfaces let an implementation return a message, an error code or discovery data later through
 * a separate callback.
 */
package com.gt.fido.uafv1.core;

public interface UafResultCallbacks
{
    void onMessageReceived(int responseCode, UAFMessage uafMessage);
    void onErrorResult(UAFMessage uafMessage, ErrorCodeCallback callback);
    void onUafOperation(UAFMessage uafResult, UafMessageCallback uafCallback, ErrorCodeCallback errorCodeCallback);
    void onDiscoveryResult(DiscoveryDataCallback callback, ErrorCodeCallback errorCodeCallback);

    interface UafMessageCallback
    {
        void onUafMessage(UAFMessage uafMessage);
    }

    interface ErrorCodeCallback
    {
        void onErrorCode(ErrorCode errorCode);
    }

    interface DiscoveryDataCallback
    {
        void onDiscoveryData(DiscoveryData data);
    }
}
