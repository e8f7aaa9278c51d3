/*
 * Serves one request carried in an Intent. The "message" string extra is parsed into an AsmRequest
 * and dispatched by its request type to the matching operation object. The resulting Response2 is
 * serialized to JSON and written back into the same extra. When no reply is built, because parsing
 * or an operation threw or the type matched no case, a fallback response is sent instead. After
 * every request the shared registration DAO held by AsmUtils is closed, so each request reopens
 * the database.
 */
package com.gt.fido.uafv1.asm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.gt.fido.uafv1.client.AppContext;
import com.gt.fido.uafv1.core.AsmRequest;
import com.gt.fido.uafv1.core.ClientOperation;
import com.gt.fido.uafv1.core.Response2;

public class AsmMessageHandler {

    private final String tag = AsmMessageHandler.class.getSimpleName();

    /**
     * Changes the given intent in place: on return its "message" extra holds the JSON reply.
     * Returns Activity.RESULT_OK (-1) when an operation produced a reply, and 1 otherwise.
     */
    public int handleIntent(Intent intent) {
        // result code when no response could be produced
        int returnVal = 1;
        String message = intent.getStringExtra("message");
        // The request text is blanked as soon as it is read, and the finally block always puts the
        // reply under the same key.
        intent.putExtra("message", "");
        Log.d(tag, "fido message received = " + message);

        String responseMessage = null;
        try {
            AsmRequest asmRequest = new AsmRequest().parse(message);
            ClientOperation requestType = asmRequest.getRequestType();
            // A request type outside these five cases leaves responseMessage null, so the finally
            // block sends the fallback.
            switch (requestType) {
                case GetInfo:
                    GetInfoOperation getInfoOperation = new GetInfoOperation();
                    Response2 response2 = getInfoOperation.getInfo();
                    responseMessage = response2.toJsonString(ClientOperation.GetInfo);
                    break;
                case Register:
                    RegisterOperation registerOperation = new RegisterOperation();
                    Response2 registerResponse = registerOperation.register(asmRequest);
                    responseMessage = registerResponse.toJsonString(ClientOperation.Register);
                    break;
                case Authenticate:
                    AuthenticateOperation authenticateOperation = new AuthenticateOperation();
                    Response2 authenticateResponse = authenticateOperation.authenticate(asmRequest);
                    responseMessage = authenticateResponse.toJsonString(ClientOperation.Authenticate);
                    break;
                case Deregister:
                    DeregisterOperation deregisterOperation = new DeregisterOperation();
                    Response2 deregisterResponse2 = deregisterOperation.deregister(asmRequest);
                    responseMessage = deregisterResponse2.toJsonString(ClientOperation.Deregister);
                    break;
                case GetRegistrations:
                    GetRegistrationsOperation getRegistrationsOperation = new GetRegistrationsOperation();
                    Response2 getRegistrationsResponse = getRegistrationsOperation.getRegistrations(asmRequest);
                    responseMessage = getRegistrationsResponse.toJsonString(ClientOperation.GetRegistrations);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The fallback is a Response2 with status 1, serialized under the GetInfo operation
            // whatever operation was asked for.
            if (responseMessage == null) {//if cancelled or exception, equals to get info
                Response2 response2 = new Response2(1, null, null);
                responseMessage = response2.toJsonString(ClientOperation.GetInfo);
            } else {
                returnVal = Activity.RESULT_OK;//this is the result code for this activity
            }

            AsmUtils.closeRegistrationDao();

            Log.d(tag, "return Activity resultCode = " + returnVal);
            Log.d(tag, "return fido messsage = " + responseMessage);
            intent.putExtra("message", responseMessage);
            // Because the return sits in finally, the caller always gets a code and a reply in the
            // intent, even when a throwable the catch above does not cover is raised.
            return returnVal;
        }
    }

    /**
     * Names this class within the running application's package, as reported by AppContext.
     */
    public ComponentName getComponentName() {
        return new ComponentName(AppContext.getContext().getPackageName(), AsmMessageHandler.class.getName());
    }

}
