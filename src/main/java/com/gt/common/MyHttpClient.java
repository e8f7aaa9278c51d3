/*
 * Sends HTTP or HTTPS requests with HttpURLConnection and collects the response body as text.
 * doGet and the byte-array doPost each pick a connection opener by the URL scheme, set the method
 * and optional Basic authorization, read the status code and then append the body line by line
 * into the caller's StringBuilder. The parameter-list doPost only builds a form-style body and
 * hands it to the byte-array doPost. Both openers apply this instance's content type and timeout
 * and turn off redirect following. While the static TRUST_ANY_HOSTNAME flag is set, the HTTPS
 * opener also installs a hostname verifier that falls back to a certificate subject check. The
 * text of the last caught exception is kept in lastError.
 */
package com.gt.common;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

public class MyHttpClient {

    /**
     * Holds toString() of the most recent exception caught by a request or opener; it is
     * overwritten but never cleared, so after a successful call it may still describe an earlier
     * failure.
     */
    private String lastError;
    /**
     * Sent as the Content-Type header of each connection opened afterwards; the openers read it
     * when a connection is built, so setContentType affects later requests only.
     */
    private String contentType = "application/fido+uaf";    // 컨텐츠 타입
    /**
     * Applied as both the connect timeout and the read timeout of each new connection.
     */
    private int timeoutMillis = 30 * 1000;                  // 연결 시간제한

    public static final int HTTP_OK = 200;                  // 응답 코드 200 = OK

    public static boolean SELF_SIGNED_HTTPS = false;        // 자체서명 인증서 사용 여부
    /**
     * Static and shared by all instances: when true, openHttpsConnection installs a
     * LorvaLiaHostnameVerifier on each HTTPS connection it opens.
     */
    public static boolean TRUST_ANY_HOSTNAME = true;        // Go-Trust 인증서 호스트명 허용
    public static final String FIDO_CONTENT_TYPE = "application/fido+uaf";

    private final String logTag = MyHttpClient.class.getSimpleName();

    // http_client 결과 코드
    public static final int APIERR_UNKNOWN = 900;
    /**
     * Both codes lie above the 1xx to 5xx HTTP range. 901 is returned before any connection when
     * json is null; 900 is returned when an exception occurs before a response code is read.
     */
    public static final int APIERR_PARAM = 901;

    /**
     * 생성자
     * @param context - unused
     */
    public MyHttpClient(Context context) {
    }

    /**
     * 빽엔드에 요청 전송 (GET)
     */
    public int doGet(String url, ArrayList<MyNameValuePair> paramList, String basicAuthUserPass, StringBuilder json) {
        // Stays 900 unless getResponseCode succeeds; if reading the body fails afterwards, the
        // real status is still returned, with json holding only what was read so far.
        int statusCode = APIERR_UNKNOWN;

        // 리턴값 체크
        if (json == null) {
            return APIERR_PARAM;
        }

        HttpURLConnection con = null;
        BufferedReader reader = null;
        try {
            // URL뒤에 파라미터 붙이기
            StringBuilder paramsBuilder = new StringBuilder();
            // A non-null list always adds '?', so an empty list yields a URL ending in '?'; pairs
            // (a,1) and (b,2) give url?a=1&b=2.
            if (paramList != null) {
                // 파라미터를 처리
                boolean isFirstItem = true;
                for (MyNameValuePair param : paramList) {
                    // 첫번째 파라미터가 아니면
                    if (isFirstItem) {
                        isFirstItem = false;  // 다음에는 FALSE임
                    } else {
                        paramsBuilder.append("&");
                    }
                    paramsBuilder.append(param.toUrlEncodeString());
                }
                // URL에 파라미터 붙이기
                url = url + "?" + paramsBuilder.toString();
            }

            if (url.toLowerCase(Locale.US).startsWith("https://")) {
                con = openHttpsConnection(url);
            } else {
                con = openHttpConnection(url);
            }

            //
            // 메소드 = GET
            //
            con.setRequestMethod("GET");
            con.setDoOutput(false);

            // Basic 인증일 때
            if (basicAuthUserPass != null) {
                // 사용자명과 패스워드를 베이스64로 부호화 (암호화 아님)
                final String authorization = "Basic " + Base64.encodeToString(basicAuthUserPass.getBytes(), Base64.NO_WRAP);
                // getBytes() uses the platform default charset, and NO_WRAP keeps the encoded
                // value on one header line; user:pass becomes Basic dXNlcjpwYXNz.
                con.setRequestProperty("Authorization", authorization);
            }

            // http 응답 코드 가져오기
            statusCode = con.getResponseCode();

            // 응답 가져오기
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // For error statuses HttpURLConnection.getInputStream throws, so a 404 response
            // returns 404 with nothing appended to json.
            String line;
            // readLine strips each line terminator and a newline is added back, so CRLF bodies
            // come back with LF and a non-empty body always ends with a newline.
            while ((line = reader.readLine()) != null) {
                json.append(line);
                json.append("\n");
            }
            reader.close();
            con.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike doPost, nothing is appended to json here, so a failure is visible only
            // through the returned code and lastError.
            lastError = e.toString();
        } finally {
            // closeQuietly accepts null, which covers failures that happen before the reader
            // exists, and it swallows any IOException from closing.
            closeQuietly(reader);
            if (con != null) {
                con.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * 빽엔드에 요청 전송 (파라미터를 URL 인코딩하여 바디로 POST)
     */
    public int doPost(String url, ArrayList<MyNameValuePair> paramList, String basicAuthUserPass, StringBuilder json) {
        // 파라미터를 바디용으로 변경하기 -> body ID1=VALUE1&ID2=VALUE2&...
        StringBuilder postDataBuilder = new StringBuilder();
        // 파라미터가 존재하면
        if (paramList != null) {
            // 파라미터를 처리
            boolean bFirst = true;
            // Joins the encoded pairs with '&' into the same a=1&b=2 form doGet uses for its
            // query; a null or empty list gives an empty body.
            for (MyNameValuePair nameValue : paramList) {
                // 첫번째 파라미터가 아니면
                if (bFirst) {
                    bFirst = false;  // 다음에는 FALSE임
                } else {
                    postDataBuilder.append("&");
                }
                postDataBuilder.append(nameValue.toUrlEncodeString());
            }
        }
        // 바디용 바이트 배열로 변환
        byte[] postData  = new byte[0];
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run; if it did, the body would stay empty.
            postData = postDataBuilder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 바이트 배열 전송 POST
        return doPost(url, postData, basicAuthUserPass, json);
    }

    /**
     * 빽엔드에 요청 전송 (POST)
     */
    public int doPost(String url, byte[] postData, String basicAuthUserPass, StringBuilder json) {
        // 리턴값 체크
        if (json == null) {
            // Checked before any connection, so the parameter-list overload gets the same 901
            // result when json is null.
            return APIERR_PARAM;
        }

        // 요청 전송
        int statusCode = APIERR_UNKNOWN;
        HttpURLConnection con = null;
        BufferedReader reader = null;
        BufferedOutputStream os = null;
        try {
            if (url.toLowerCase(Locale.US).startsWith("https://")) {
                con = openHttpsConnection(url);
            } else {
                con = openHttpConnection(url);
            }

            //
            // 메소드 = POST
            //
            con.setRequestMethod("POST");
            // HttpURLConnection rejects getOutputStream unless doOutput was set to true first.
            con.setDoOutput(true);

            // Basic 인증일 때
            if (basicAuthUserPass != null) {
                // 사용자명과 패스워드를 베이스64로 부호화 (암호화 아님)
                final String authorization = "Basic " + Base64.encodeToString(basicAuthUserPass.getBytes(), Base64.NO_WRAP);
                con.setRequestProperty("Authorization", authorization);
            }

            // postData가 null이면 길이가 0인 데이터로 간주
            if (postData == null) {
                // A null body is written as zero bytes, not skipped.
                postData = new byte[0];
            }

            // 바디 전송
            os = new BufferedOutputStream(con.getOutputStream());
            os.write(postData);
            // Closing the stream completes the request body; it must come before getResponseCode,
            // which moves the connection into its response phase.
            os.close();

            // http 응답 코드 가져오기
            statusCode = con.getResponseCode();

            // 응답 가져오기
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
                json.append("\n"); // 불필요한 빈줄을 만들 수 있음.
            }
            reader.close();
            con.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            lastError = e.toString();
            // Unlike doGet, the exception text is also appended to json, so on failure the
            // caller's buffer may hold part of the body followed by the error text.
            json.append(lastError);
        } finally {
            // Closes the output stream when an exception skipped the close above.
            closeQuietly(os);
            closeQuietly(reader);
            if (con != null) {
                con.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * 일반 서버와 연결 열기
     */
    public HttpURLConnection openHttpConnection(String url) {
        HttpURLConnection con = null;
        try {

            //--------------------------
            //   URL 설정하고 접속하기
            //--------------------------
            URL serverUrl = new URL(url);
            con = (HttpURLConnection) serverUrl.openConnection();

            // 리디렉션 방지
            con.setInstanceFollowRedirects(false);

            // Because redirects are not followed, a 3xx reaches the caller as the status code. The
            // charset property is sent as a header of its own, separate from Content-Type.
            con.setRequestProperty("Content-Type", contentType);
            con.setRequestProperty("charset", "utf-8");

            // 시간 제한 설정
            con.setConnectTimeout(timeoutMillis);
            // In HttpURLConnection a value of 0 means no timeout, and a negative value makes these
            // setters throw IllegalArgumentException; the catch then logs it and returns the
            // connection as set up so far.
            con.setReadTimeout(timeoutMillis);
        } catch (Exception e) {
            e.printStackTrace();
            lastError = e.toString();
        }
        // Null when URL parsing, opening or the cast fails; the request methods pass the result
        // straight to setRequestMethod.
        return con;
    }

    /**
     * 보안 서버와 연결 열기
     */
    public HttpsURLConnection openHttpsConnection(String url) {
        HttpsURLConnection con = null;
        try {

            //--------------------------
            //   URL 설정하고 접속하기
            //--------------------------
            URL serverUrl = new URL(url);
            con = (HttpsURLConnection) serverUrl.openConnection();

            // 리디렉션 방지
            con.setInstanceFollowRedirects(false);

            con.setRequestProperty("Content-Type", contentType);
            con.setRequestProperty("charset", "utf-8");

            // 시간 제한 설정
            con.setConnectTimeout(timeoutMillis);
            con.setReadTimeout(timeoutMillis);

            //-------------------------------------------
            // 모드에 따라 Go-Trust 인증서 호스트명 허용
            //-------------------------------------------
            if (TRUST_ANY_HOSTNAME) {
                // The verifier asks the platform default verifier first and falls back to the
                // certificate subject check only when the default refuses the host.
                con.setHostnameVerifier(new LorvaLiaHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()));
            }

        } catch (Exception e) {
            e.printStackTrace();
            lastError = e.toString();
        }
        // Null on failure, the same as openHttpConnection.
        return con;
    }

    /**
     * Accepts null and swallows IOException, so cleanup in a finally block does not replace the
     * outcome the method already has.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns this for chaining, e.g. new
     * MyHttpClient(ctx).setContentType(MyHttpClient.FIDO_CONTENT_TYPE).setTimeoutMillis(10000).
     */
    public MyHttpClient setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * 연결 및 읽기 타임 아웃 설정
     */
    public MyHttpClient setTimeoutMillis(int timeoutMillis) {
        // Only connections opened after this call use the new value.
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    /**
     * 플랫폼 기본 검증에 Go-Trust 인증서 허용을 더한 HostnameVerifier
     */
    public class TrustAllHostnameVerifier implements HostnameVerifier {
        /**
         * Builds a new LorvaLiaHostnameVerifier around the current default verifier on each call,
         * so it decides the same way as the verifier installed by openHttpsConnection.
         */
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // 기본 검증 후 Go-Trust 인증서 확인
            return new LorvaLiaHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                    .verify(hostname, session);
        }
    }

    /**
     * 기본 검증이 실패하면 CN이 호스트명과 같고 O가 "Go-Trust"인 인증서를 허용
     */
    public class LorvaLiaHostnameVerifier implements HostnameVerifier {

        /**
         * Asked first; when it accepts the host, the subject check is skipped.
         */
        HostnameVerifier delegate;

        public LorvaLiaHostnameVerifier(HostnameVerifier delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            try {
                if (delegate.verify(s, sslSession)) {
                    return true;
                }

                // Only the first certificate of the chain, the peer's own, is examined; an
                // unverified peer makes this call throw.
                X509Certificate[] peerCerts = sslSession.getPeerCertificateChain();
                if (peerCerts.length > 0) {
                    X509Certificate cert = peerCerts[0];
                    // Splits the subject DN on commas that are not preceded by a backslash, so an
                    // escaped comma stays inside its value; CN=host,O=Org gives CN=host and O=Org.
                    String[] certinfo = cert.getSubjectDN().getName().split("(?<!\\\\),");

                    String cn = "";
                    String organization = "";
                    for (String tmp : certinfo) {
                        // A limit of 2 splits on the first '=' only, keeping any '=' inside the
                        // value; parts without '=' are skipped. Keys are compared as they are, so
                        // an attribute written with a leading space, as in ', O=Org', does not
                        // match O. If an attribute repeats, its last value wins.
                        String[] each = tmp.split("=", 2);

                        if (each.length <= 1) {
                            continue;
                        }

                        if (each[0].equals("CN")) {
                            cn = each[1];
                        }

                        if (each[0].equals("O")) {
                            organization = each[1];
                        }
                    }


                    // CN must equal the hostname exactly, case included, and the organization must
                    // equal the fixed string; host a.example.test passes only with
                    // CN=a.example.test and that organization.
                    if (cn.equals(s)) {
                        if (organization.equals("Go-Trust")) {
                            // logTag is the field of the enclosing MyHttpClient instance.
                            Log.i(logTag, "HostName verified: " + cert.getSubjectDN().toString());
                            return true;
                        }
                    }
                }
            } catch (SSLPeerUnverifiedException e) {
                // The host is rejected when the peer could not be verified.
                e.printStackTrace();
            }

            return false;
        }
    }

}
