/*
 * Acts as the client-side dispatcher between a relying party's intent and an
 * authenticator-specific module (ASM). handleIntent checks the action, reads the intent type,
 * routes to discovery, policy checking or a registration, authentication or deregistration
 * handler, and then writes the result type, error code and this component's name back into the
 * same intent. Every ASM exchange follows one pattern: build a JSON request with AsmRequest, put
 * it in an intent's "message" extra, call AsmMessageHandler.handleIntent, then read and parse the
 * reply from that same extra. discover rebuilds the shared availAuthnrs list and saves a compact
 * form of it to preferences, which authentication and deregistration read back through
 * loadAvailAuthnrs. Registration and authentication call discover first and use only the first
 * authenticator found.
 */
package com.gt.fido.uafv1.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.lorvalia.uafv1.client.R;
import com.gt.common.SdkLog;
import com.gt.fido.uafv1.asm.AsmMessageHandler;
import com.gt.fido.uafv1.core.AaidKey;
import com.gt.fido.uafv1.core.AaidKeyId;
import com.gt.fido.uafv1.core.AppKeyId;
import com.gt.fido.uafv1.core.AsmRequest;
import com.gt.fido.uafv1.core.AuthRequest;
import com.gt.fido.uafv1.core.AuthenticationAssertion;
import com.gt.fido.uafv1.core.AuthenticationAssertion2;
import com.gt.fido.uafv1.core.AuthenticationRequest;
import com.gt.fido.uafv1.core.AuthenticatorInfo;
import com.gt.fido.uafv1.core.AuthenticatorInfoList;
import com.gt.fido.uafv1.core.ClientData;
import com.gt.fido.uafv1.core.ClientOperation;
import com.gt.fido.uafv1.core.Challenge;
import com.gt.fido.uafv1.core.Deregistration;
import com.gt.fido.uafv1.core.DiscoveryData;
import com.gt.fido.uafv1.core.EncodingUtil;
import com.gt.fido.uafv1.core.ErrorCode;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.GetRegistrationsResponse;
import com.gt.fido.uafv1.core.Header;
import com.gt.fido.uafv1.core.Operation;
import com.gt.fido.uafv1.core.Policy;
import com.gt.fido.uafv1.core.RegisterRequest;
import com.gt.fido.uafv1.core.RegistrationAssertion;
import com.gt.fido.uafv1.core.RegistrationAssertion2;
import com.gt.fido.uafv1.core.RegistrationData;
import com.gt.fido.uafv1.core.RegistrationRecord;
import com.gt.fido.uafv1.core.Response2;
import com.gt.fido.uafv1.core.SignedAssertions;
import com.gt.fido.uafv1.core.SignedRegistrations;
import com.gt.fido.uafv1.core.Tlv;
import com.gt.fido.uafv1.core.UAFMessage;
import com.gt.fido.uafv1.core.UafMessageType;
import com.gt.fido.uafv1.core.Version;
import com.gt.rpclientsdk.RPCode;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * UafClient is responsible for:
 * 1, Discovering available FIDO UAF authenticators (client side implementation)
 * 2, Handling RP's request (intent) and Dispatching UAF requests to the corresponding ASM module
 *
 */
public class UafClient {

    /**
     * UAF protocol version 1.0. It is advertised as both the supported and the current version in
     * discovery data, and deregistration headers must match it exactly.
     */
    private final Version protocolVersion = new Version(1, 0);
    /**
     * Names this class inside the host app's package. Its package name is the one hashed into the
     * facet ID, and its flattened form is returned in the componentName extra. It is initialised
     * from AppContext at construction, so AppContext must already hold a context when a UafClient
     * is created.
     */
    private final ComponentName componentName = new ComponentName(AppContext.getContext().getPackageName(), UafClient.class.getName());
    /**
     * Preference key under which discover stores the JSON array of authenticator records and from
     * which loadAvailAuthnrs reads it. It is the fully qualified class name plus a fixed suffix.
     */
    private final String availAuthnrsKey = UafClient.class.getName() + "_PREF_AVAIL_AUTHNRS";

    private String logTag = UafClient.class.getSimpleName();
    /**
     * Shared working list of discovered authenticators. discover replaces it with a new list on
     * every call, and the authentication and policy paths attach registrations to its first entry.
     */
    private ArrayList<AuthenticatorEntry> availAuthnrs = new ArrayList<>();
    /**
     * Captured from AppContext when the object is built; handleIntent pushes it back into
     * AppContext before each dispatch.
     */
    private Context context = AppContext.getContext();

    /**
     * Runs one UAF authentication. It parses the AuthRequest, optionally checks facet and
     * conformance, and discovers authenticators. It then picks key IDs either from RP-supplied
     * RegisteredInfo or from the ASM's own registrations after a policy filter, and sends an
     * authenticate request to the ASM. On success it writes the signed response into the caller's
     * "message" extra. Returns RPCode.SUCC or the first failure code, including a non-zero ASM
     * status passed through unchanged.
     */
    private int handleAuthRequest(Intent intent, UAFMessage uafMessage) {
        DEBUG.writeln("AuthReq:", uafMessage.getUafProtocolMessage());
        String channelBindings = intent.getStringExtra("channelBindings");
        String origin = intent.getStringExtra("origin");
        AuthRequest authRequest = new AuthRequest().parseFromJson(uafMessage.getUAFObject());
        // A null from parseFromJson means the UAF object could not be read as an authentication
        // request; nothing else is attempted.
        if (null == authRequest) return RPCode.CLI_AUTH_BAD_AUTHREQ;

        // Computed before the optional checks because the same facet ID is later placed in
        // ClientData, whether or not facet verification runs.
        String facetId = this.getFacetId();
        // Facet verification runs only when DEBUG.ENABLE_FACETID_CHECK is set. Any result other
        // than RESULT_TRUSTED aborts before any ASM call is made.
        if (DEBUG.ENABLE_FACETID_CHECK) {
            Header uafHeader = authRequest.getHeader();
            FacetVerifier facetVerifier = new FacetVerifier(context);
            int retCode = facetVerifier.verifyFacetId(uafHeader, facetId);
            if (retCode != FacetVerifier.RESULT_TRUSTED) {
                Log.e(logTag, "AuthReq facetID assertion fail: " + retCode);
                return RPCode.CLI_AUTH_UNTRUSTED_FACETID;
            }
        }

        // Optional conformance check on the raw UAFMessage, gated by
        // DEBUG.ENABLE_CONFORMITY_CHECK; a failure returns before discovery.
        if(DEBUG.ENABLE_CONFORMITY_CHECK) {
            ConformanceChecker checker = new ConformanceChecker();
            int retCode = checker.checkAuthMessage(uafMessage);
            if(retCode != ConformanceChecker.SUCCESS) {
                Log.e(logTag, "AuthReq conformance test fail: " + retCode);
                return RPCode.CLI_AUTH_CONFORMACE_CHECK;
            }
        }

        // Rebuilds availAuthnrs and refreshes the saved preference list. The return code is
        // ignored: success is judged only by whether the list is non-empty, and discover clears
        // the list before anything can fail.
        discover(null, false);
        if(this.availAuthnrs == null || this.availAuthnrs.size() == 0)
            return RPCode.CLI_AUTH_NO_AUTHENTICATOR;

        // Reads back the records discover has just saved. Because save and load keep list order,
        // index 0 here matches availAuthnrs.get(0) when the save succeeded. Only the first
        // authenticator is used from here on.
        ArrayList<AuthenticatorRecord> authenticatorRecords = loadAvailAuthnrs();
        ComponentName asmComponent = this.availAuthnrs.get(0).component;
        int authenticatorIndex = this.availAuthnrs.get(0).authenticatorInfo.authenticatorIndex;

        // If RP has provided registered information in the additional data, we use it.
        RegisteredInfo registeredInfo = new RegisteredInfo().parse(uafMessage.getStringAdditional("RegisteredInfo"));
        // Without RegisteredInfo in the additional data, key IDs come from the authenticator's own
        // registrations. With it, the RP's key ID and AAID are copied into the first record, and
        // no registrations query or policy filter is made.
        if (registeredInfo == null) {
            // Otherwise query the authenticator for its registrations,
            // which are needed by the policy check below
            this.availAuthnrs.get(0).registrations = getRegistrations(asmComponent, authenticatorIndex);
            // getRegistrations returns null for any ASM failure, bad status or unparsable reply,
            // and all of these are reported here as having no authenticator.
            if(this.availAuthnrs.get(0).registrations == null) {
                Log.w(logTag,"No Registered Authenticator available!");
                return RPCode.CLI_AUTH_NO_AUTHENTICATOR;
            }
            authenticatorRecords.get(0).setDetails( this.availAuthnrs.get(0).registrations );
            // Perform Policy check
            String appId = authRequest.getHeader().getAppId();
            Policy policy = authRequest.getPolicy();
            AuthenticatorFilter filter = new AuthenticatorFilter();
            // The candidate list is checked only for emptiness. The request below is still built
            // from record 0, whose details were just filled with the registrations.
            ArrayList candidates = filter.filterCandidatesByPolicy(appId, policy, authenticatorRecords);
            if (candidates == null || candidates.size() == 0) {
                Log.w(logTag, "No matched Authenticator during PolicyCheck");
                return RPCode.CLI_AUTH_NO_SUITABLE_AUTHENTICATOR;
            }
        } else  {
            // Builds a one-element key ID array from the RP's RegisteredInfo. The ASM component
            // and index come from the fresh discovery, while the AAID comes from the RP.
            String[] values = new String[] { registeredInfo.getKeyID() };
            authenticatorRecords.get(0).setAsmComponent(asmComponent);
            authenticatorRecords.get(0).setAuthenticatorIndex(authenticatorIndex);
            authenticatorRecords.get(0).setAaid(registeredInfo.getAaid());
            authenticatorRecords.get(0).setValues(values);
        }

        // Start to do Auth request
        String appId = authRequest.getHeader().getAppId();
        // A missing or empty AppID in the header falls back to this client's facet ID, so
        // ClientData and the ASM request carry an AppID whenever the facet ID could be computed.
        if(null == appId || appId.isEmpty())
            appId = getFacetId();
        Challenge challenge = authRequest.getChallenge();
        // The serialised ClientData goes both into the ASM request and into the final response, so
        // both are built from this one object.
        ClientData clientData = new ClientData(appId, challenge, facetId, channelBindings);
        AuthenticationRequest authenticationRequest = new AuthenticationRequest(
                appId,
                authenticatorRecords.get(0).getValues(),
                clientData.toString(),
                authRequest.getTransactions());
        AsmRequest asmRequest = new AsmRequest();
        // The authenticator index is cast to a byte for the ASM request, so indices above 127 wrap
        // to negative values; for example, 200 becomes -56.
        String asmRequestJson = asmRequest.authenticateRequest((byte) authenticatorRecords.get(0).getAuthenticatorIndex(), authenticationRequest).toString();
        DEBUG.writeln("AsmAuthReq:", asmRequestJson);

        // Uses the FIDO operation action and the ASM MIME type; the explicit component routes the
        // intent to the ASM recorded for record 0.
        Intent asmIntent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        asmIntent.setType("application/fido.uaf_asm+json");
        asmIntent.putExtra("message", asmRequestJson);
        asmIntent.setComponent(authenticatorRecords.get(0).getAsmComponent());

        AsmMessageHandler asmMessageHandler = new AsmMessageHandler();
        // AsmMessageHandler returns a result code and leaves its reply in the same intent's
        // "message" extra, which is read back on the next line.
        int asmResultCode = asmMessageHandler.handleIntent(asmIntent);

        String asmResponseJson = asmIntent.getStringExtra("message");
        DEBUG.writeln("AsmAuthResp:", asmResponseJson);
        // A non-OK result and a missing reply string both count as an ASM error, and the reply is
        // not parsed in either case.
        if(asmResultCode != Activity.RESULT_OK || asmResponseJson == null) {
            Log.d(logTag, "Fail of ASM_authenticate, chech point: 720");
            return RPCode.CLI_AUTH_ASM_ERROR;
        }

        // Parse is told the operation, and its response data is then cast to
        // AuthenticationAssertion; null means the JSON did not parse.
        Response2 response = new Response2().parse(ClientOperation.Authenticate, asmResponseJson);
        if (response == null) {
            Log.e(logTag, "ASM returned data parse error");
            return RPCode.CLI_AUTH_ASM_RESPONSE_NULL;
        }

        int statusCode = response.getStatusCode();
        // A non-zero ASM status is returned to the caller as the client result code without
        // translation, so callers can receive ASM status values as well as RPCode values.
        if (statusCode != 0) {
            Log.e(logTag, "AuthenticationTask: ASMResponse.statusCode="+statusCode);
            return statusCode;
        }

        AuthenticationAssertion authenticationAssertion = (AuthenticationAssertion) response.getResponseData();
        if (authenticationAssertion == null) {
            Log.e(logTag, "ASM returned data parse error");
            return RPCode.CLI_AUTH_ASM_RESPONSE_NULL;
        }
        // Re-wraps the ASM assertion's scheme and encoded assertion into the object that is
        // serialised into the response; the header is copied from the RP's request.
        AuthenticationAssertion2 authenticationAssertion2 = new AuthenticationAssertion2(authenticationAssertion.getAssertionScheme(), authenticationAssertion.getAssertion());
        SignedRegistrations signedRegistrations = new SignedRegistrations(authRequest.getHeader(), clientData.toString(), authenticationAssertion2);
        // Debug-only step that decodes the assertion as base64url and parses it as TLV. The result
        // is discarded and any exception is swallowed, so this step never changes the response.
        if(DEBUG.DEBUG) {
            try {
                byte[] signature = EncodingUtil.decodeBase64UrlSafe(authenticationAssertion2.getAssertion());
                Tlv tlv = new Tlv();
                tlv.parseAt(signature, 0);
            } catch (Exception ex) {}
        }

        String signedRegistrationsJson = signedRegistrations.toEncodedJson();
        // Overwrites the caller's "message" extra with the signed response; the UAFMessage's
        // additional part is left null for authentication.
        intent.putExtra("message", new UAFMessage(signedRegistrationsJson, null).toString());
        DEBUG.writeln("AuthResp:", signedRegistrationsJson);
        return RPCode.SUCC;
    }

    /**
     * Sends a GetInfo request to the ASM, turns each returned AuthenticatorInfo into an entry in
     * availAuthnrs, saves the entries to preferences and builds DiscoveryData. Each failing step
     * stores its RPCode in retCode before throwing, so the catch returns the code of the step that
     * failed. intent may be null only when setDiscoveryData is false.
     */
    private int discover(Intent intent, boolean setDiscoveryData) {
        // Cleared first so that a failed discovery leaves no stale authenticators from an earlier
        // call for the callers' size checks to see.
        availAuthnrs = new ArrayList<>();
        int retCode = RPCode.CLI_DIS_UNKNOWN;
        try {
            // No component is set on this intent, unlike the operation requests, which target a
            // specific ASM.
            Intent asmIntent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
            asmIntent.setType("application/fido.uaf_asm+json");
            AsmRequest asmRequest = new AsmRequest();
            asmIntent.putExtra("message", asmRequest.getInfoRequest().toString());
            AsmMessageHandler asmMessageHandler = new AsmMessageHandler();
            int asmResultCode = asmMessageHandler.handleIntent(asmIntent);
            // A non-OK ASM result, a null parse, a bad status or an empty authenticator list each
            // end discovery with their own code and an empty availAuthnrs.
            if (asmResultCode != Activity.RESULT_OK) {
                retCode = RPCode.CLI_DIS_ASM_ERROR;
                throw new FidoException("GTAsm failed for GET_INFO request! asmResultCode: " + asmResultCode);
            }
            String responseData = asmIntent.getStringExtra("message");
            Response2 response2 = new Response2().parse(ClientOperation.GetInfo, responseData);
            if(response2 == null) {
                retCode = RPCode.CLI_DIS_RESP_NULL;
                throw new FidoException("GTAsm return invalid ASMResponse: " + responseData);
            }
            // The ASM status is compared against RPCode.SUCC, and any other value becomes the
            // discover result code.
            retCode = response2.getStatusCode();
            if(retCode != RPCode.SUCC) {
                Log.e(logTag, "ASM statusCode = " + retCode);
                throw new FidoException("GTAsm return error status: " + retCode);
            }
            AuthenticatorInfoList authenticatorList = (AuthenticatorInfoList) response2.getResponseData();
            AuthenticatorInfo[] localAuthenticators = authenticatorList.getAuthenticators();
            if(localAuthenticators == null || localAuthenticators.length == 0) {
                retCode = RPCode.CLI_DIS_NO_AUTHENTICATOR;
                throw new FidoException("GTAsm return NO_SUITABLE_AUTHENTICATOR");
            }
            // Every entry takes its component from AsmMessageHandler.getComponentName rather than
            // from the reported AuthenticatorInfo; the info supplies the index and AAID.
            for(AuthenticatorInfo info:localAuthenticators) {
                AuthenticatorEntry availAuthnr = new AuthenticatorEntry();
                AsmMessageHandler handler = new AsmMessageHandler();
                availAuthnr.component = handler.getComponentName();
                availAuthnr.authenticatorInfo = info;
                availAuthnrs.add(availAuthnr);

                String strLog = String.format("Available authnr=%s, index=%d, userEnrolled=%b",
                        info.getAaid(), info.getAuthenticatorIndex(), info.isUserEnrolled());
                Log.d(logTag, strLog);
            }
            // Save the AvailAuthnrs into Preference.
            saveAvailAuthnrs(availAuthnrs);

            Version[] versions = new Version[] { this.protocolVersion };
            // DiscoveryData lists the single supported version, the client vendor string from
            // resources, the current version and the raw authenticator infos from the ASM reply.
            DiscoveryData discoveryData = new DiscoveryData(
                    versions,
                    context.getString(R.string.uaf_client_vendor),
                    this.protocolVersion,
                    localAuthenticators);

            // The discovery data is put into the intent only when asked for.
            if (setDiscoveryData) {
                // Only the DISCOVER path asks for this; internal callers pass a null intent with
                // false.
                intent.putExtra("discoveryData", discoveryData.toString());
            }
            retCode = RPCode.SUCC;
        } catch (Exception e) {
            // Exceptions are logged and swallowed. retCode keeps whatever value was last assigned,
            // which is CLI_DIS_UNKNOWN if nothing had been set.
            SdkLog.t(logTag, e);
        }
        return retCode;
    }

    /**
     * Linear search of the saved records by string equality of the AAID, returning the first match
     * or null. An AAID that appears twice resolves to the earlier record.
     */
    private AuthenticatorRecord findAvailAuthnrByAaid(ArrayList<AuthenticatorRecord> availAuthnrs, AaidKey aaid) {
        for (AuthenticatorRecord record : availAuthnrs) {
            if (record.getAaid().equals(aaid.toString()))
                return record;
        }
        Log.e(logTag, "findAvailAuthnrByAaid: not found!");
        return null;
    }

    /**
     * Returns the Android facet ID of this client's package.
     */
    private String getFacetId(){
        // The facet ID is derived from this class's package, which is the host application's
        // package, not from whoever sent the intent. A null result is logged and returned as is.
        String pkg = componentName.getPackageName();
        String facetId = androidFacetId(context, pkg);          // "android:apk-key-hash:****"
        Log.d(logTag, "facetID = " + facetId);
        return facetId;
    }

    /**
     * Builds the "android:apk-key-hash:" facet ID from the package's first signing certificate.
     * The certificate bytes are parsed as X.509, the DER encoding is hashed with SHA-1, and the
     * 20-byte digest is Base64-encoded. Returns null when the package is unknown, the certificate
     * cannot be parsed or encoded, the digest algorithm is missing, or a null is hit along the
     * way.
     */
    public static String androidFacetId(Context mContext, String packageName){
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is used, so an app with several signers gets the facet ID
            // of its first one. A null signatures array raises the NullPointerException caught
            // below.
            byte[] cert = info.signatures[0].toByteArray();
            ByteArrayInputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // getEncoded returns the DER form of the whole certificate, so the hash covers the
            // entire certificate, not only its public key.
            byte[] publicKey = md.digest(c.getEncoded());
            String publicCertificate = Base64.encodeToString(publicKey, 3);
            return  "android:apk-key-hash:"+ publicCertificate;
        } catch (PackageManager.NameNotFoundException | CertificateEncodingException e) {
            SdkLog.t("getFacetIDAndroid", e);
        } catch (CertificateException | NoSuchAlgorithmException | NullPointerException e) {
            SdkLog.t("getFacetIDAndroid", e);
        }
        return null;
    }

    /**
     * Saves each entry as an AuthenticatorRecord that holds only the ASM component, the
     * authenticator index and the AAID string; registrations and other info are not stored. A null
     * or empty list returns early and leaves any earlier saved list in place.
     */
    private void saveAvailAuthnrs(ArrayList<AuthenticatorEntry> availAuthnrs) {
        if (availAuthnrs == null || availAuthnrs.size() == 0)
            return;
        try {
            JSONArray jsonArray = new JSONArray();
            for (AuthenticatorEntry entry : availAuthnrs) {
                AuthenticatorRecord record = new AuthenticatorRecord();
                record.setAsmComponent(entry.component);
                record.setAuthenticatorIndex(entry.authenticatorInfo.getAuthenticatorIndex());
                record.setAaid(entry.authenticatorInfo.getAaid().toString());
                jsonArray.put(record.toJSONObject());
            }
            // Replaces the whole saved list with one string. An exception while building the array
            // stops before this line, so the old value is kept.
            AppContext.setPrefString(availAuthnrsKey, jsonArray.toString());
            if (DEBUG.DEBUG)
                Log.d(logTag, "saveAvailableAuthenticators: " + jsonArray.toString());
        } catch (Exception e) {
            SdkLog.t(logTag, e);
        }
    }

    /**
     * Asks the ASM for one authenticator's registrations and returns the array from the
     * GetRegistrations response. Returns null for a non-OK ASM result, an unparsable reply, a
     * non-zero status, missing response data or any exception, so callers cannot tell these cases
     * apart.
     */
    private Deregistration[]  getRegistrations(ComponentName componentName, int authenticatorIndex) {
        try {
            AsmRequest asmRequest = new AsmRequest();
            String requestJson = asmRequest.getRegistrationsRequest((byte)authenticatorIndex).toString();

            Intent asmIntent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
            asmIntent.setType("application/fido.uaf_asm+json");
            // With a null component the intent is sent without an explicit target.
            if (componentName != null) {
                asmIntent.setComponent(componentName);
                Log.d(logTag, "GetRegistrationsTask to asmComponent: " + componentName);
            }
            asmIntent.putExtra("message", requestJson);

            AsmMessageHandler asmMessageHandler = new AsmMessageHandler();
            int asmResultCode = asmMessageHandler.handleIntent(asmIntent);
            if(asmResultCode != Activity.RESULT_OK) {
                throw new Exception("GTAsm failed for GetRegistration request!");
            }
            String responseJson = asmIntent.getStringExtra("message");
            Log.d(logTag, "ASM.GetRegistration: " + responseJson);

            Response2 response2 = new Response2().parse(ClientOperation.GetRegistrations, responseJson);
            if(response2 == null)
                return null;
            int statusCode = response2.getStatusCode();
            if(statusCode != 0) {
                Log.e(logTag, "GetRegistrationsTask.onASMResult: statusCode="+statusCode);
                return null;
            }
            GetRegistrationsResponse getRegistrationsResponse = (GetRegistrationsResponse) response2.getResponseData();
            if(getRegistrationsResponse == null) {
                Log.d(logTag, "GetRegistrationsTask return null");
                return null;
            }
            Deregistration[] registrations = getRegistrationsResponse.getAuthenticators();
            return registrations;
        } catch (Exception e) {
            SdkLog.t(logTag, e);
        }
        return null;
    }

    /**
     * Answers CHECK_POLICY. It parses the message, accepts only Reg or Auth requests, discovers
     * authenticators and filters them by the request's policy, filtering by facet first for Auth.
     * Returns SUCC when the filter yields a non-null list, even an empty one, and
     * CLI_CHK_EXCEPTION for any exception.
     */
    private int checkPolicy(Intent intent) {
        try {
            String message = intent.getStringExtra("message");
            if (message == null || message.isEmpty()) {
                return RPCode.CLI_CHK_NULL_MESSSAGE;
            }

            UAFMessage uafMessage = new UAFMessage().parse(message);
            // A failed parse and a message without a JSON object are both treated as parse
            // failures.
            if (uafMessage == null || uafMessage.getJSONObject() == null) {
                return RPCode.CLI_CHK_PARSE_FAIL;
            }

            Header header = uafMessage.getHeader();
            if (header == null) {
                if (DEBUG.DEBUG)
                    Log.e(logTag, "bad uafMessage: " + uafMessage.toString());
                return RPCode.CLI_CHK_BAD_HEADER;
            }

            // Parse uafMessage to appropriate structure
            RegisterRequest regRequest = null;
            AuthRequest authRequest = null;
            // Each operation is parsed into its own request type so its policy can be read;
            // deregistration and any other operation are rejected.
            if (header.getOperation() == Operation.Reg) {
                regRequest  = new RegisterRequest().parse(uafMessage.getUAFObject());
                if (regRequest == null) {
                    if (DEBUG.DEBUG)
                        Log.e(logTag, "bad RegistrationRequest: " + uafMessage.getJSONObject().toString());
                    return RPCode.CLI_CHK_BAD_REGREQ;
                }
            } else if (header.getOperation() == Operation.Auth) {
                authRequest = new AuthRequest().parseFromJson(uafMessage.getUAFObject());
                if (authRequest == null) {
                    if (DEBUG.DEBUG)
                        Log.e(logTag, "bad AuthenticationRequest: " + uafMessage.getJSONObject().toString());
                    return RPCode.CLI_CHK_BAD_AUTHREQ;
                }
            } else {
                Log.e(logTag, "bad Operation type for checkPolicy");
                return RPCode.CLI_CHK_BAD_OPTYPE;
            }

            // Get current Authenticator(s) information, query key_list from ASM
            discover(null, false);
            // discover's return code is ignored here too; an empty list alone means there is no
            // authenticator.
            if (this.availAuthnrs == null || this.availAuthnrs.size() == 0) {
                return RPCode.CLI_CHK_NO_AUTHENTICATOR;
            }
            ComponentName asmComponent = this.availAuthnrs.get(0).component;
            int authenticatorIndex = this.availAuthnrs.get(0).authenticatorInfo.authenticatorIndex;
            // Registrations are fetched only for the first entry and stored on it, possibly as
            // null, so the filters see registrations for that entry only.
            this.availAuthnrs.get(0).registrations = getRegistrations(asmComponent, authenticatorIndex);

            AuthenticatorFilter filter = new AuthenticatorFilter();
            ArrayList<AuthenticatorEntry> facetFiltered;
            ArrayList results;
            if (header.getOperation() == Operation.Reg) {
                // Registration filters all discovered entries by policy alone. Authentication
                // first keeps the entries that match the request header by facet, then applies the
                // policy to those.
                results = filter.filterRecordsByPolicy(regRequest.getPolicy(), this.availAuthnrs);
            } else {
                facetFiltered = filter.filterRecordsByFacet(authRequest.getHeader(), this.availAuthnrs);
                results = filter.filterRecordsByPolicy(authRequest.getPolicy(), facetFiltered);
            }
            // Only null counts as no match; an empty list falls through and returns SUCC.
            if(results == null) {
                return RPCode.CLI_CHK_NO_SUITABLE_AUTHENTICATOR;
            }
            StringBuilder sb = new StringBuilder("Accepted: \n");
            // The results are treated as a list of AuthenticatorEntry arrays, and each array is
            // logged as one line of AAIDs.
            for(AuthenticatorEntry[] entries : (ArrayList<AuthenticatorEntry[]>) results) {
                for(AuthenticatorEntry entry : entries) {
                    sb.append(entry.authenticatorInfo.getAaid().toString());
                    sb.append(" ");
                }
                sb.append("\n");
            }
            Log.d(logTag, sb.toString());
            return RPCode.SUCC;
        } catch (Exception e) {
            SdkLog.t(logTag, e);
        }
        return RPCode.CLI_CHK_EXCEPTION;
    }

    /**
     * Parses a deregistration request and requires header version 1.0 with operation Dereg. For
     * each AAID and key ID pair, it sends a deregister request to the ASM recorded for that AAID
     * in the saved list. It reads the list saved by an earlier discovery and does not run
     * discovery itself.
     */
    private int handleDeregRequest(Intent intent, UAFMessage uafMessage) {
        DEBUG.writeln("DeregReq:", uafMessage.getUafProtocolMessage());
        String channelBindings = intent.getStringExtra("channelBindings");
        String origin = intent.getStringExtra("origin");
        RegistrationRecord registrationRecord = new RegistrationRecord().fromJson(uafMessage.getUAFObject());
        if (null == registrationRecord)
            return RPCode.CLI_DEREG_BAD_DEREGREQ;
        Header header = registrationRecord.getHeader();
        Version version = header.getVersion();
        Operation op = header.getOperation();
        // Both version and operation must match; for example, a header with version 1.1 or with
        // operation Auth is rejected with CLI_DEREG_BAD_VERSION.
        if (!(version.equals(protocolVersion) && op.equals(Operation.Dereg))) {
            return RPCode.CLI_DEREG_BAD_VERSION;
        }

        if (DEBUG.ENABLE_CONFORMITY_CHECK) {
            ConformanceChecker checker = new ConformanceChecker();
            int retCode = checker.checkAppIdAndKeys(registrationRecord);
            if (retCode != ConformanceChecker.SUCCESS) {
                Log.e(logTag, "DeregReq conformance test fail: " + retCode);
                return RPCode.CLI_DEREG_CONFORMACE_CHECK;
            }
        }

        String appId = registrationRecord.getHeader().getAppId();
        AaidKeyId[] authenticators = registrationRecord.getAuthenticators();
        ArrayList<AuthenticatorRecord> authenticatorRecords = loadAvailAuthnrs();
        // Null means no list was saved or the saved string was not a JSON array. An existing but
        // empty list passes, and every pair is then skipped.
        if(authenticatorRecords == null) {
            return RPCode.CLI_DEREG_NO_AUTHENTICATOR;
        }

        // An AAID with no saved record is skipped rather than failing the request, so the method
        // can return SUCC without sending anything.
        for(AaidKeyId authenticator : authenticators) {
            AaidKey aaid = authenticator.getAaid();
            String keyID = authenticator.getKeyId().toString();
            AuthenticatorRecord availAuthnr = findAvailAuthnrByAaid(authenticatorRecords, aaid);
            if (availAuthnr == null) {
                Log.e(logTag, "No matched authenticator to deregister!");
                continue;
            }
            int authenticatorIndex = availAuthnr.getAuthenticatorIndex();
            ComponentName asmComponent = availAuthnr.getAsmComponent();
            // Each ASM request carries the AppID from the header and this pair's key ID; the AAID
            // only selects which ASM and index to address.
            AppKeyId deregisterArgs = new AppKeyId(appId, keyID);
            AsmRequest asmRequest = new AsmRequest();
            String asmRequestJson = asmRequest.deregisterRequest((byte)authenticatorIndex, deregisterArgs).toString();
            DEBUG.writeln("AsmDeregReq:", asmRequestJson);

            // Send deregister message to ASM
            Intent asmIntent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
            asmIntent.setType("application/fido.uaf_asm+json");
            asmIntent.putExtra("message", asmRequestJson);
            asmIntent.setComponent(asmComponent);

            AsmMessageHandler asmMessageHandler = new AsmMessageHandler();
            int asmResultCode = asmMessageHandler.handleIntent(asmIntent);

            // A failed ASM call ends the whole request with CLI_DEREG_ASM_ERROR only when
            // DEBUG.DEREGISTER_ASM_CHECK is set. Otherwise the loop moves on and the result can
            // still be SUCC.
            if(asmResultCode == Activity.RESULT_OK){
                Log.i(logTag, "Authenticator deregistered: "+aaid.toString());
            } else {
                if (DEBUG.DEREGISTER_ASM_CHECK) {
                    return RPCode.CLI_DEREG_ASM_ERROR;
                }
            }
        }
        return RPCode.SUCC;
    }

    // this is called from handleDeregRequest() and handleAuthRequest()
    private ArrayList<AuthenticatorRecord> loadAvailAuthnrs() {
        // Rebuilds AuthenticatorRecords from the JSON array written by saveAvailAuthnrs, keeping
        // array order. Returns null when nothing is saved or the string is not a JSON array.
        // Entries that fail to parse are logged and dropped, which shifts later records down one
        // index.
        try {
            String strAvailAuthnrs = AppContext.getPrefString(availAuthnrsKey);
            if (strAvailAuthnrs == null)
                return null;

            JSONArray jsonArray = new JSONArray(strAvailAuthnrs);
            ArrayList<AuthenticatorRecord> availAuthnrs = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                AuthenticatorRecord record = new AuthenticatorRecord().parse(jsonArray.getJSONObject(i));
                if (record == null) {
                    Log.e(logTag, "bad format of AvailAuthnr(" + i + "): " + jsonArray.getJSONObject(i));
                } else {
                    availAuthnrs.add(record);
                }
            }
            return availAuthnrs;
        } catch (JSONException e) {
            SdkLog.t(logTag, e);
            return null;
        }
    }

    /**
     * Runs one UAF registration against the first discovered authenticator, using the first
     * attestation type it lists. On success it writes the signed assertions plus a RegisteredInfo,
     * holding the ASM component and authenticator index, into the caller's "message" extra.
     * Returns SUCC or the first failure code, passing a non-SUCC ASM status through unchanged.
     */
    private int handleRegRequest(Intent intent, UAFMessage uafMessage) {
        DEBUG.writeln("RegReq:", uafMessage.getUafProtocolMessage());
        String channelBindings = intent.getStringExtra("channelBindings");
        String origin = intent.getStringExtra("origin");
        RegisterRequest processedRegReq  = new RegisterRequest().parse(uafMessage.getUAFObject());
        // A request without a challenge is rejected here, before any facet, conformance or ASM
        // work.
        if (processedRegReq == null || processedRegReq.getChallenge() == null)
            return RPCode.CLI_REG_BAD_REGREQ;

        String facetId = getFacetId();

        if(DEBUG.ENABLE_FACETID_CHECK) {
            Header header = processedRegReq.getHeader();
            FacetVerifier verifier = new FacetVerifier(context);
            int resultCode =  verifier.verifyFacetId(header, facetId);
            if(resultCode != FacetVerifier.RESULT_TRUSTED) {
                Log.e(logTag, "RegReq facetID assertion fail: " + resultCode);
                return RPCode.CLI_REG_UNTRUSTED_FACETID;
            }
        }

        if(DEBUG.ENABLE_CONFORMITY_CHECK) {
            ConformanceChecker checker = new ConformanceChecker();
            int retCode = checker.checkRegMessage(uafMessage);
            if(retCode != ConformanceChecker.SUCCESS) {
                Log.e(logTag, "RegReq conformance test fail: " + retCode);
                return RPCode.CLI_REG_CONFORMACE_CHECK;
            }
        }

        // Fresh discovery before each registration; only whether the resulting list is non-empty
        // is checked.
        discover(null, false);
        if(this.availAuthnrs == null || this.availAuthnrs.size() == 0)
            return RPCode.CLI_REG_NO_AUTHENTICATOR;

        String appId = processedRegReq.getHeader().getAppId();
        if(null == appId || appId.isEmpty())
            appId = getFacetId();
        Challenge challenge = processedRegReq.getChallenge();
        ClientData clientData = new ClientData(appId, challenge, facetId, channelBindings);

        String username = processedRegReq.getUsername();
        AuthenticatorInfo authenticatorInfo = this.availAuthnrs.get(0).authenticatorInfo;
        short attestationType = authenticatorInfo.getAttestationTypes()[0];
        int authenticatorIndex = authenticatorInfo.getAuthenticatorIndex();
        // RegistrationData bundles the AppID, the username, the serialised ClientData and the
        // chosen attestation type into the ASM register request for this index.
        RegistrationData regData = new RegistrationData(appId, username, clientData.toString(), attestationType);
        AsmRequest asmRequest = new AsmRequest();
        String asmRequestJson = asmRequest.registerRequest((byte) authenticatorIndex, regData).toString();
        DEBUG.writeln("AsmRegReq:", asmRequestJson);

        Intent asmIntent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        asmIntent.setType("application/fido.uaf_asm+json");
        asmIntent.putExtra("message", asmRequestJson);
        asmIntent.setComponent(this.availAuthnrs.get(0).component);

        AsmMessageHandler asmMessageHandler = new AsmMessageHandler();
        int asmResultCode = asmMessageHandler.handleIntent(asmIntent);

        String asmResponseJson = asmIntent.getStringExtra("message");
        DEBUG.writeln("AsmRegResp:", asmResponseJson);
        // A non-OK result and a missing reply both end with CLI_REG_ASM_ERROR before any parsing.
        if(asmResultCode != Activity.RESULT_OK || asmResponseJson == null) {
            Log.e(logTag,"ASM module return failed. (should not happen!)");
            return RPCode.CLI_REG_ASM_ERROR;
        }
        Response2 response = new Response2().parse(ClientOperation.Register, asmResponseJson);
        if (response == null) {
            Log.e(logTag, "ASM returned data parse error");
            return RPCode.CLI_REG_ASM_ERROR;
        }
        ErrorCode errorCode = response.getErrorCode();
        int statusCode = response.getStatusCode();
        // A non-SUCC ASM status is returned to the caller as is, in place of a client error code.
        if (statusCode != RPCode.SUCC) {
            Log.e(logTag, "RegistrationTask: ASMResponse.statusCode="+statusCode);
            return statusCode;
        }

        RegistrationAssertion registrationAssertion = (RegistrationAssertion) response.getResponseData();
        if (registrationAssertion == null) {
            Log.e(logTag, "ASM returned data parse error");
            return RPCode.CLI_REG_ASM_ERROR;
        }
        RegistrationAssertion2 registrationAssertion2 = new RegistrationAssertion2(registrationAssertion.getAssertionScheme(), registrationAssertion.getAssertion());
        SignedAssertions signedAssertions = new SignedAssertions(processedRegReq.getHeader(), clientData.toString(), registrationAssertion2);

        if(DEBUG.DEBUG) {
            try {
                byte[] signature = EncodingUtil.decodeBase64UrlSafe(registrationAssertion2.getAssertion());
                Tlv tlv = new Tlv();
                tlv.parseAt(signature, 0);
            } catch (Exception ex) {}
        }

        // The additional part of the returned UAFMessage carries only the flattened ASM component
        // and the authenticator index; no key ID or AAID is set here.
        RegisteredInfo registeredInfo = new RegisteredInfo();
        registeredInfo.setAsmComponent(this.availAuthnrs.get(0).component.flattenToString());
        registeredInfo.setAuthenticatorIndex(authenticatorIndex);
        String signedAssertionsJson = signedAssertions.toEncodedJson();
        intent.putExtra("message", new UAFMessage(signedAssertionsJson, registeredInfo.toString()).toString());
        DEBUG.writeln("RegResp:", signedAssertionsJson);
        return RPCode.SUCC;
    }

    /**
     * This is the Dispatcher for all client intents.
     * Handled intent types:
     *     DISCOVER
     *     CHECK_POLICY
     *     UAF_OPERATION
     *     UAF_OPERATION_COMPLETION_STATUS
     *
     * The result type, error code and component name are set in the intent.
     * @return int resultCode. If handleIntent failed, resultCode = 20600.
     */
    public int handleIntent(Intent intent) {
        // Starts as null so that a missing or unknown intent type, which makes valueOf throw,
        // falls through to UAF_OPERATION_RESULT in the finally block. resultCode stays CLI_UNKNOWN
        // on any path that throws before assigning it.
        UafMessageType uafIntentType = null;
        int resultCode = RPCode.CLI_UNKNOWN;
        try {
            // make sure the AppContext context is set
            AppContext.setContext(this.context);
            // Any action other than the FIDO operation action throws, so the caller gets
            // CLI_UNKNOWN with the type mapped to UAF_OPERATION_RESULT.
            String action = intent.getAction();
            if (!"org.fidoalliance.intent.FIDO_OPERATION".equals(action)) {
                throw new FidoException("UAFClient received invalid action: "+action);
            }
            // Start to handle an intent.
            uafIntentType = UafMessageType.valueOf(intent.getStringExtra("UAFIntentType"));
            // UafMessageType.valueOf throws when the UAFIntentType extra is missing or
            // unrecognised, and that exception is caught below.
            if( UafMessageType.DISCOVER == uafIntentType) {
                Log.i(logTag,"do DISCOVER");
                // Only DISCOVER asks discover to write discoveryData into the caller's intent.
                resultCode = discover(intent, true);
            } else if( UafMessageType.CHECK_POLICY == uafIntentType) {
                Log.i(logTag,"do CHECK_POLICY");
                resultCode = checkPolicy(intent);
            } else if( UafMessageType.UAF_OPERATION == uafIntentType) {
                String message = intent.getStringExtra("message");
                String channelBinding = intent.getStringExtra("channelBindings");
                String origin = intent.getStringExtra("origin");
                if(DEBUG.DEBUG) {
                    Log.d(logTag, "message= "+message);
                    Log.d(logTag, "channelBinding= "+channelBinding);
                    Log.d(logTag, "origin= "+origin);
                }
                // A missing message, an unparsable message, a missing operation or an unknown
                // operation all throw, leaving resultCode at CLI_UNKNOWN.
                if(message == null)
                    throw new FidoException("UAF message null");
                UAFMessage msgObj = new UAFMessage().parse(message);
                if(msgObj == null)
                    throw new FidoException("UAFMessage parse error!");
                Operation op = msgObj.getOp();
                if(op == null)
                    throw new FidoException("UAFMessage header.op error!");
                // The Reg and Auth handlers write their response into the intent's "message"
                // extra; Dereg writes none.
                if(op.equals(Operation.Reg)) {
                    Log.i(logTag,"do Operation.Reg");
                    resultCode = handleRegRequest(intent, msgObj);
                } else if (op.equals(Operation.Auth)) {
                    Log.i(logTag,"do Operation.Auth");
                    resultCode = handleAuthRequest(intent, msgObj);
                } else if (op.equals(Operation.Dereg)) {
                    Log.i(logTag,"do Operation.Dereg");
                    resultCode = handleDeregRequest(intent, msgObj);
                } else {
                    Log.w(logTag,"Unknown UAF operation request!");
                    throw new FidoException("Unknown uaf operation type!");
                }
            } else if( UafMessageType.UAF_OPERATION_COMPLETION_STATUS == uafIntentType) {
                Log.i(logTag,"do UAF_OPERATION_COMPLETION_STATUS");
                String message = intent.getStringExtra("message");
                Short responseCode = intent.getShortExtra("responseCode", (short)0);
                // Here we just ignore this request from RP/Client.
                resultCode = RPCode.CLI_UNKNOWN;
            } else {
                Log.e(logTag, "unhandled intent type: "+uafIntentType);
                // A type that parses but is not one of the four handled types, for example
                // DISCOVER_RESULT sent as a request, reports CLI_PROTOCOL.
                resultCode = RPCode.CLI_PROTOCOL;
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed; the finally block still reports the type, the
            // code and the component.
            SdkLog.t(logTag, e);
        } finally {
            // Done with the UAF intent processing.
            // Tell RP the UAF response by setting result data to the original INTENT.
            // Before that, we need to translate uafIntentType to the according UAF_RESULT type.
            if(UafMessageType.DISCOVER == uafIntentType) {
                // DISCOVER and CHECK_POLICY map to their own result types. Every other case,
                // including a null type, maps to UAF_OPERATION_RESULT, so name() below is never
                // called on null.
                uafIntentType = UafMessageType.DISCOVER_RESULT;
            } else if(UafMessageType.CHECK_POLICY == uafIntentType) {
                uafIntentType = UafMessageType.CHECK_POLICY_RESULT;
            } else {
                uafIntentType = UafMessageType.UAF_OPERATION_RESULT;
            }
            intent.putExtra("UAFIntentType", uafIntentType.name());
            // errorCode carries the same value this method returns. The "message" extra keeps
            // whatever a handler wrote, or the caller's original message when nothing was written.
            intent.putExtra("errorCode", resultCode);
            intent.putExtra("componentName", this.componentName.flattenToString());

            if(DEBUG.DEBUG) {
                Log.d(logTag, "Returned from UAFClient to RPClient:");
                Log.d(logTag, "message="+intent.getStringExtra("message"));
                Log.d(logTag, "responseCode(resultCode)="+resultCode);
            }
            // Returning from finally makes this value the method's result on every path, so the
            // return value and the errorCode extra always agree.
            return resultCode;
        }
    }
}
