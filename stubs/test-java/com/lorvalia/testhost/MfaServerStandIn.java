/*
 * STAND-IN (test classpath only): the MFA / FIDO UAF server the app's MfaServerConnector talks to.
 * The real server cannot be had, so this small HTTP server (JDK com.sun.net.httpserver, bound to
 * 127.0.0.1 only, default port 8181) does its work for tests and manual runs:
 *  - /api/fido/reg/request, reg/response: issues UAF RegistrationRequests with fresh challenges for a
 *    user holding a registration otp, parses the UAFV1TLV registration assertion, checks the
 *    challenge, the final-challenge hash, the AAID and the basic-full attestation signature (with the
 *    certificate carried in the assertion), then keeps the account (keyID, public key, counter).
 *  - /api/fido/auth/request, auth/response: issues AuthenticationRequests for the registered key and
 *    checks the signed assertion against the registered public key (challenge, FCH, transaction
 *    hash, sign counter); the outcome goes into the user's sign-in history.
 *  - /api/fido/dereg/request, auth/cancel, reg/cancel, auth/get_push, auth/received_push/{id},
 *    auth/ignored_push/{id}, /api/fido/history, and the hybrid relay (GET url+gtid_res+otp,
 *    POST url/reg/get_status).
 *  - the app's proxy server: POST /api/proxy/list_website answers the FIDO2 website list it keeps.
 * Replies are the JSON the connectors read (statusCode 1200 on success).
 * Start alone:  java -cp <android-all jar (for org.json)>:<test classes> com.lorvalia.testhost.MfaServerStandIn [port] [username...]
 * (each username gets a registration otp; its QR payload is printed).
 */
package com.lorvalia.testhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all server state in memory maps; route runs under the instance lock, as do the public
 * methods that change that state. handle parses a POST body as JSON and passes it to route. An
 * Integer result becomes that HTTP status, with statusCode 1000 plus it, and any exception becomes
 * 400 with statusCode 1400. Each reg or auth request stores a Pending under a fresh random
 * serverData, and take removes it again, so each response is checked only once against its
 * challenge and expiry. A successful registration replaces any earlier account of the same user
 * and removes one otp entry mapped to that user.
 */
public class MfaServerStandIn {
    public static final String AAID = "0019#1005";
    static final int TAG_REG_ASSERTION = 0x3E01, TAG_AUTH_ASSERTION = 0x3E02, TAG_KRD = 0x3E03,
            TAG_SIGNED_DATA = 0x3E04, TAG_ATT_BASIC_FULL = 0x3E07, TAG_KEYID = 0x2E09,
            TAG_FINAL_CHALLENGE = 0x2E0A, TAG_AAID = 0x2E0B, TAG_PUB_KEY = 0x2E0C, TAG_COUNTERS = 0x2E0D,
            TAG_TC_HASH = 0x2E10, TAG_SIGNATURE = 0x2E06, TAG_ATT_CERT = 0x2E05;
    static final long LIFETIME_MILLIS = 120000;

    static class Account {
        String username, deviceId, appId, keyId;
        PublicKey publicKey;
        long signCounter;
        JSONObject gtid;
        final List<JSONObject> history = new ArrayList<>();
    }

    static class Pending {
        String op, username, challenge, providerId, transaction;
        long expires;
    }

    static class Push {
        String providerId, username, state = "pending";
        JSONObject payload;
    }

    private HttpServer server;
    private String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> otps = new HashMap<>();              // otp -> username
    private final Map<String, Pending> pendings = new HashMap<>();         // serverData -> request
    private final Map<String, Account> accounts = new HashMap<>();         // username -> account
    private final Map<String, Push> pushes = new HashMap<>();              // providerId -> push
    private final Map<String, JSONObject> hybridCommands = new HashMap<>(); // gtid_res+otp -> commands
    private final Map<String, int[]> hybridStatus = new HashMap<>();       // account -> status, hello, error
    private final JSONArray websites = new JSONArray();                    // proxy: FIDO2 service list

    public static void main(String[] args) throws Exception {
        MfaServerStandIn s = new MfaServerStandIn();
        String url = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8181);
        System.out.println("MFA/UAF server stand-in on " + url);
        for (int i = 1; i < args.length; i++)
            System.out.println(new JSONObject().put("protocol", "gtfido_v1").put("username", args[i])
                    .put("url", url).put("otp", s.newRegistration(args[i]))
                    .put("expired", System.currentTimeMillis() + LIFETIME_MILLIS)); // the app refuses a payload without
    }

    /** Starts on 127.0.0.1:port (0 = any free port) and returns the base URL. */
    public String start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** Issues the one-time code a registration QR code carries for this user. */
    public synchronized String newRegistration(String username) {
        String otp = b64(randomBytes(9));
        otps.put(otp, username);
        return otp;
    }

    /** Starts a sign-in for a registered user, as a web login would; returns its providerId. */
    public synchronized String push(String username) throws Exception {
        Push p = new Push();
        p.providerId = b64(randomBytes(12));
        p.username = username;
        p.payload = new JSONObject().put("protocol", "gtfido_v1").put("event", "e_1000")
                .put("expired", System.currentTimeMillis() + LIFETIME_MILLIS).put("username", username)
                .put("url", baseUrl).put("providerId", p.providerId).put("ip", "127.0.0.1")
                .put("city", "Loopback").put("country", "Local").put("webAppName", "Stand-in Web App")
                .put("companyName", "Stand-in").put("display_name", username);
        pushes.put(p.providerId, p);
        return p.providerId;
    }

    /** The push's JSON as the server sends it through FCM (the message's "data" entry). */
    public synchronized String pushMessage(String providerId) {
        return pushes.get(providerId).payload.toString();
    }

    /** State of a push: pending, received, ignored, accepted or denied (null if unknown). */
    public synchronized String pushState(String providerId) {
        Push p = pushes.get(providerId);
        return p == null ? null : p.state;
    }

    /** The computer side of a hybrid registration posts its CTAP commands here for the phone to fetch. */
    public synchronized void offerHybrid(String gtidResAndOtp, String devinfoCmd, String regCmd) throws Exception {
        hybridCommands.put(gtidResAndOtp, new JSONObject().put("devinfo_cmd", devinfoCmd).put("reg_cmd", regCmd));
    }

    /** Adds a FIDO2 website to the list the proxy's LIST_WEBSITE returns. */
    public synchronized void addWebsite(String appId, String name, String icon) throws Exception {
        websites.put(new JSONObject().put("appId", appId).put("name", name).put("icon", icon));
    }

    private void handle(HttpExchange ex) {
        int http = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            JSONObject in = "POST".equals(ex.getRequestMethod()) ? new JSONObject(read(ex.getRequestBody())) : null;
            Object out;
            synchronized (this) {
                out = route(path, in);
            }
            if (out instanceof Integer) {
                http = (Integer) out;
                out = new JSONObject().put("statusCode", 1000 + http);
            }
            body = out.toString();
        } catch (Exception e) {
            http = 400;
            body = "{\"statusCode\":1400}";
        }
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(http, b.length);
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        } catch (Exception ignored) {
            ex.close();
        }
    }

    private Object route(String path, JSONObject in) throws Exception {
        switch (path) {
            case "/api/fido/reg/request": return regRequest(in);
            case "/api/fido/reg/response": return regResponse(in);
            case "/api/fido/auth/request": return authRequest(in);
            case "/api/fido/auth/response": return authResponse(in);
            case "/api/fido/dereg/request": return deregRequest(in);
            case "/api/fido/auth/cancel": return authCancel(in);
            case "/api/fido/reg/cancel": return regCancel(in);
            case "/api/fido/auth/get_push": return getPush(in);
            case "/api/fido/history": return history(in);
            case "/reg/get_status": return getStatus(in);
            case "/api/proxy/list_website": return listWebsites(in);
        }
        if (path.startsWith("/api/fido/auth/received_push/") || path.startsWith("/api/fido/auth/ignored_push/")) {
            Push p = pushes.get(path.substring(path.lastIndexOf('/') + 1));
            if (p == null) return 404;
            if (!"pending".equals(p.state) && !"received".equals(p.state)) return 409;
            p.state = path.contains("received") ? "received" : "ignored";
            return 200;
        }
        JSONObject commands = hybridCommands.get(path);
        return commands != null ? commands : 404;
    }

    private Object regRequest(JSONObject in) throws Exception {
        String username = in.optString("username");
        if (!username.equals(otps.get(in.optString("otp")))) return status(1401);
        Pending p = pending("Reg", username);
        JSONObject req = new JSONObject().put("header", header("Reg", "", p)).put("challenge", p.challenge)
                .put("username", username).put("policy", policy(null));
        return status(1200).put("uafRequest", new JSONArray().put(req).toString())
                .put("lifetimeMillis", LIFETIME_MILLIS).put("description", "registration request");
    }

    private Object regResponse(JSONObject in) throws Exception {
        JSONObject ctx = in.optJSONObject("context");
        JSONObject resp = new JSONArray(in.getString("uafResponse")).getJSONObject(0);
        Pending p = take(resp, "Reg");
        if (p == null || ctx == null || !p.username.equals(ctx.optString("userName"))) return status(1491);
        JSONObject fc = finalChallenge(resp, p);
        if (fc == null) return status(1491);
        Map<Integer, byte[]> tlv = assertion(resp, TAG_REG_ASSERTION);
        Map<Integer, byte[]> krd = tlv(tlv.get(TAG_KRD));
        if (!AAID.equals(new String(krd.get(TAG_AAID), StandardCharsets.US_ASCII))) return status(1480);
        if (!Arrays.equals(krd.get(TAG_FINAL_CHALLENGE), sha256(resp.getString("fcParams")))) return status(1498);
        Map<Integer, byte[]> att = tlv(tlv.get(TAG_ATT_BASIC_FULL));
        // The attestation certificate is read from the assertion itself and is only used to check
        // the signature over the KRD element; its chain is never checked. Any self-made
        // certificate whose key signed the KRD therefore passes here. A FIDO UAF server with
        // basic-full attestation would instead tie the certificate to trust anchors from the
        // authenticator's metadata.
        PublicKey attKey = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(att.get(TAG_ATT_CERT))).getPublicKey();
        if (!verify(attKey, element(TAG_KRD, tlv.get(TAG_KRD)), att.get(TAG_SIGNATURE))) return status(1496);
        Account a = new Account();
        a.username = p.username;
        a.deviceId = ctx.optString("deviceId");
        a.appId = fc.optString("appID");
        a.keyId = b64(krd.get(TAG_KEYID));
        a.publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(krd.get(TAG_PUB_KEY)));
        a.signCounter = ByteBuffer.wrap(krd.get(TAG_COUNTERS)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        a.gtid = ctx.optJSONObject("gtid");
        accounts.put(a.username, a);
        otps.values().remove(a.username);
        if (a.gtid != null) hybridStatus.put(a.username, new int[] {1, 0, 0});
        JSONObject result = new JSONObject().put("aaid", AAID).put("keyID", a.keyId).put("userName", a.username)
                .put("resultDesc", "registered").put("resultCode", 1200);
        return status(1200).put("description", new JSONObject().put("result", new JSONArray().put(result)))
                .put("webAppName", "Stand-in Web App").put("companyName", "Stand-in").put("companyLogo", "");
    }

    private Object authRequest(JSONObject in) throws Exception {
        Account a = accounts.get(in.optString("username"));
        if (a == null) return status(2401);
        String providerId = in.optString("providerId", null);
        if (providerId != null && !pushes.containsKey(providerId)) return status(1404);
        Pending p = pending("Auth", a.username);
        p.providerId = providerId;
        p.transaction = in.optString("transaction", null);
        JSONObject req = new JSONObject().put("header", header("Auth", a.appId, p)).put("challenge", p.challenge)
                .put("policy", policy(a.keyId));
        if (p.transaction != null)
            req.put("transaction", new JSONArray().put(new JSONObject().put("contentType", "text/plain")
                    .put("content", b64(p.transaction.getBytes(StandardCharsets.UTF_8)))));
        return status(1200).put("uafRequest", new JSONArray().put(req).toString()).put("lifetimeMillis", LIFETIME_MILLIS);
    }

    private Object authResponse(JSONObject in) throws Exception {
        JSONObject ctx = in.optJSONObject("context");
        JSONObject resp = new JSONArray(in.getString("uafResponse")).getJSONObject(0);
        Pending p = take(resp, "Auth");
        if (p == null || ctx == null || !p.username.equals(ctx.optString("username")) || finalChallenge(resp, p) == null)
            return status(1491);
        Account a = accounts.get(p.username);
        Map<Integer, byte[]> tlv = assertion(resp, TAG_AUTH_ASSERTION);
        Map<Integer, byte[]> signed = tlv(tlv.get(TAG_SIGNED_DATA));
        if (a == null || !a.keyId.equals(b64(signed.get(TAG_KEYID)))) return status(1481);
        if (!Arrays.equals(signed.get(TAG_FINAL_CHALLENGE), sha256(resp.getString("fcParams")))) return status(1498);
        byte[] tcHash = p.transaction == null ? new byte[0] : sha256(p.transaction);
        if (!Arrays.equals(signed.get(TAG_TC_HASH), tcHash)) return status(1498);
        boolean ok = verify(a.publicKey, element(TAG_SIGNED_DATA, tlv.get(TAG_SIGNED_DATA)), tlv.get(TAG_SIGNATURE));
        long counter = ByteBuffer.wrap(signed.get(TAG_COUNTERS)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        if (ok && counter != 0 && counter <= a.signCounter) ok = false;
        record(a, p.providerId, ok ? "accept" : "deny");
        if (!ok) return status(1401);
        a.signCounter = counter;
        if (ctx.has("gtid")) a.gtid = ctx.getJSONObject("gtid");
        return status(1200);
    }

    private Object deregRequest(JSONObject in) throws Exception {
        Account a = accounts.remove(in.optString("username"));
        if (a == null) return status(2401);
        JSONObject header = new JSONObject().put("upv", upv()).put("op", "Dereg").put("appID", a.appId);
        JSONObject req = new JSONObject().put("header", header).put("authenticators",
                new JSONArray().put(new JSONObject().put("aaid", AAID).put("keyID", a.keyId)));
        return status(1200).put("uafRequest", new JSONArray().put(req).toString());
    }

    private Object authCancel(JSONObject in) throws Exception {
        Account a = accounts.get(in.optString("username"));
        Push p = pushes.get(in.optString("providerId"));
        if (p == null || !p.username.equals(in.optString("username"))) return 404;
        if (a != null && !in.optBoolean("nouser")) record(a, p.providerId, "deny");
        else p.state = "denied";
        return status(1200);
    }

    private Object regCancel(JSONObject in) throws Exception {
        String username = otps.remove(in.optString("otp"));
        if (username == null) return 404;
        if (hybridStatus.containsKey(username)) hybridStatus.get(username)[2] = 2;
        return status(1200);
    }

    private Object getPush(JSONObject in) throws Exception {
        String deviceId = in.optString("deviceId");
        for (Push p : pushes.values()) {
            Account a = accounts.get(p.username);
            if (a != null && a.deviceId.equals(deviceId) && "pending".equals(p.state)
                    && p.payload.getLong("expired") > System.currentTimeMillis())
                return status(1200).put("data", p.payload.toString());
        }
        return status(1200).put("data", "");
    }

    private Object history(JSONObject in) throws Exception {
        Account a = accounts.get(in.optString("username"));
        if (a == null || !a.deviceId.equals(in.optString("deviceId"))) return status(2401);
        JSONArray list = new JSONArray();
        for (int i = a.history.size() - 1; i >= 0 && list.length() < in.optInt("count", 10); i--)
            list.put(a.history.get(i));
        return status(2200).put("history", list);
    }

    private Object getStatus(JSONObject in) throws Exception {
        int[] st = hybridStatus.get(in.optString("account"));
        Account a = accounts.get(in.optString("account"));
        if (st == null || a == null || !a.deviceId.equals(in.optString("device_id"))) return 404;
        return new JSONObject().put("status", st[0]).put("hello_status", st[1]).put("error_code", st[2]);
    }

    private Object listWebsites(JSONObject in) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < websites.length(); i++)
            if (!in.has("appId") || in.getString("appId").equals(websites.getJSONObject(i).getString("appId")))
                list.put(websites.getJSONObject(i));
        return new JSONObject().put("status", true).put("errorCode", 0).put("websites", list);
    }

    private void record(Account a, String providerId, String status) throws Exception {
        a.history.add(new JSONObject().put("status", status).put("date", System.currentTimeMillis())
                .put("location", "127.0.0.1 Loopback, Local"));
        Push p = providerId == null ? null : pushes.get(providerId);
        if (p != null) p.state = "accept".equals(status) ? "accepted" : "denied";
    }

    private Pending pending(String op, String username) {
        Pending p = new Pending();
        p.op = op;
        p.username = username;
        p.challenge = b64(randomBytes(32));
        p.expires = System.currentTimeMillis() + LIFETIME_MILLIS;
        return p;
    }

    private JSONObject header(String op, String appId, Pending p) throws Exception {
        String serverData = b64(randomBytes(16));
        pendings.put(serverData, p);
        return new JSONObject().put("upv", upv()).put("op", op).put("appID", appId).put("serverData", serverData);
    }

    private static JSONObject upv() throws Exception {
        return new JSONObject().put("major", 1).put("minor", 0);
    }

    private static JSONObject policy(String keyId) throws Exception {
        JSONObject criteria = new JSONObject().put("aaid", new JSONArray().put(AAID));
        if (keyId != null) criteria.put("keyIDs", new JSONArray().put(keyId));
        return new JSONObject().put("accepted", new JSONArray().put(new JSONArray().put(criteria)));
    }

    /** The pending request named by the response header's serverData; each is answered once. */
    private Pending take(JSONObject resp, String op) throws Exception {
        JSONObject header = resp.getJSONObject("header");
        Pending p = pendings.remove(header.optString("serverData"));
        if (p == null || !op.equals(header.optString("op")) || !p.op.equals(op) || p.expires < System.currentTimeMillis())
            return null;
        return p;
    }

    /** The decoded fcParams if its challenge is the one issued, else null. */
    private static JSONObject finalChallenge(JSONObject resp, Pending p) throws Exception {
        JSONObject fc = new JSONObject(new String(Base64.getUrlDecoder().decode(resp.getString("fcParams")), StandardCharsets.UTF_8));
        return p.challenge.equals(fc.optString("challenge")) ? fc : null;
    }

    private static Map<Integer, byte[]> assertion(JSONObject resp, int tag) throws Exception {
        JSONObject a = resp.getJSONArray("assertions").getJSONObject(0);
        if (!"UAFV1TLV".equals(a.getString("assertionScheme"))) throw new IllegalArgumentException("assertionScheme");
        Map<Integer, byte[]> outer = tlv(Base64.getUrlDecoder().decode(a.getString("assertion")));
        return tlv(outer.get(tag));
    }

    /** UAF TLV: tag and length are 16-bit little-endian. Returns the elements found at this level. */
    static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> m = new HashMap<>();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (b.remaining() >= 4) {
            int tag = b.getShort() & 0xFFFF;
            byte[] v = new byte[b.getShort() & 0xFFFF];
            b.get(v);
            m.put(tag, v);
        }
        return m;
    }

    static byte[] element(int tag, byte[] value) {
        return ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) tag).putShort((short) value.length).put(value).array();
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] derSignature) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        s.update(data);
        try {
            return s.verify(derSignature);
        } catch (java.security.SignatureException e) {
            return false;
        }
    }

    private static JSONObject status(int code) throws Exception {
        return new JSONObject().put("statusCode", code);
    }

    static byte[] sha256(String s) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
