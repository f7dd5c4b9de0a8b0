package com.geetest.sdk.Bind;

import android.text.TextUtils;

import com.geetest.sdk.AesUtil;
import com.geetest.sdk.Base64Util;
import com.geetest.sdk.RandomUtil;
import com.geetest.sdk.RsaUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for one captcha session. Call order matters: loadCaptcha sets secretKey, and validate
 * encrypts with it. fetchTypeInfo fills secondaryCookies, which fetchWithHeaders, postJson and
 * getSecondaryCookies read without a null check. fetchWithCookies fills mainCookies, which postForm reads.
 */
public class GeetestClient {

    /**
     * Cookies from fetchWithCookies, replaced on each call and sent only by postForm.
     */
    private CookieManager mainCookies;
    /**
     * Cookies from fetchAndSaveCookies, replaced on each call and sent by fetchWithHeaders and
     * postJson.
     */
    private CookieManager secondaryCookies;
    private String requestTag;
    private HttpURLConnection httpConnection;
    private HttpURLConnection httpPostConnection;
    private HttpsURLConnection httpsConnection;
    private HttpsURLConnection httpsPostConnection;

    /**
     * Filled by fetchTypeInfo with its "data" object. validate looks up the server's "result"
     * value here, not in its own local dataJson.
     */
    private JSONObject dataJson = new JSONObject();
    private List<String> staticServers = new ArrayList<>();

    private ErrorCallback errorListener;

    private String lang;

    /**
     * Set true when a request starts and false in that request's finally block. It stays null
     * until the first request.
     */
    public Boolean busy;

    private int responseCode;

    /**
     * 连接超时
     */
    private int timeout = 5000;

    private final String captchaId;
    private final String apiUrl;
    private final ChallengeState challengeState = new ChallengeState();

    String secretKey;

    public class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    public interface ErrorCallback {
        void onError(String message, String errorCode);
    }

    /**
     * captchaId is used as the URL prefix in register, so it must hold text that forms a valid URL
     * with urlPath.
     */
    public GeetestClient(String captchaId, String apiUrl, String lang) {
        this.captchaId = captchaId;
        this.apiUrl = apiUrl;
        this.lang = lang;
    }

    /**
     * Decodes with the platform default charset, not the UTF-8 used by the fetch methods. A read
     * error ends the loop early and returns whatever was already read.
     */
    private String readStream(InputStream stream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = stream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(byteArrayOutputStream.toByteArray());
    }

    /**
     * GET on apiServer + urlPath that stores the response cookies in a new mainCookies. Returns
     * the body on 200 and null on 408, -1, a timeout or any exception inside the try. Any other
     * status returns "".
     */
    private String fetchWithCookies(String apiServer, String urlPath) throws IOException {
        busy = true;
        URL url = new URL(apiServer + urlPath);
        HttpURLConnection urlConnection;
        HttpsURLConnection httpsURLConnection;
        if ("https".equals(url.getProtocol().toLowerCase())) {
            StringBuffer strbuffer = new StringBuffer();
            try {
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsConnection = httpsURLConnection;
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(false);
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.setConnectTimeout(timeout);
                httpsURLConnection.setReadTimeout(timeout);
                httpsURLConnection.connect();

                // A new manager per call, so cookies from an earlier call are dropped even when
                // this response sets none.
                mainCookies = new CookieManager();
                Map<String, List<String>> headerFields = httpsURLConnection.getHeaderFields();
                if (headerFields.get("Set-Cookie") != null) {
                    List<String> cookiesHeader = headerFields.get("Set-Cookie");
                    if (cookiesHeader != null) {
                        for (String cookie : cookiesHeader) {
                            // HttpCookie.parse can return several cookies per header line, but
                            // only the first one is kept.
                            mainCookies.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                    }
                }

                byte[] buffer = new byte[1024]; // 用数据存储字符数据
                InputStream inputStream = httpsURLConnection.getInputStream();
                // The body is read before getResponseCode. On a non-2xx status getInputStream
                // throws, so those responses end in the catch and return null, not "".
                for (int i = 0; (i = inputStream.read(buffer)) != -1; ) {
                    // Each 1024-byte chunk is decoded on its own, so a multi-byte UTF-8 character
                    // split across two reads is decoded as two broken pieces.
                    strbuffer.append(new String(buffer, 0, i, "UTF-8"));
                }
                inputStream.close();
                responseCode = httpsURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return strbuffer.toString();
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == -1) {
                    return null;
                } else {
                    return "";
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                httpsConnection.disconnect();
                busy = false;
            }
        } else {
            StringBuffer strbuffer = new StringBuffer();
            urlConnection = (HttpURLConnection) url.openConnection();
            httpConnection = urlConnection;
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            // In the plain-http branch, headers are read outside the try. A connect failure here
            // propagates as IOException, not a null return.
            mainCookies = new CookieManager();
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            if (headerFields.get("Set-Cookie") != null) {
                List<String> cookiesHeader = headerFields.get("Set-Cookie");
                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        mainCookies.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                }
            }

            try {
                byte[] buffer = new byte[1024]; // 用数据存储字符数据
                InputStream inputStream = urlConnection.getInputStream();
                for (int i = 0; (i = inputStream.read(buffer)) != -1; ) {
                    strbuffer.append(new String(buffer, 0, i, "UTF-8"));
                }
                inputStream.close();
                responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return strbuffer.toString();
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == -1) {
                    return null;
                } else {
                    return "";
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                httpConnection.disconnect();
                busy = false;
            }
        }
    }

    /**
     * GET on the full URL urlPath with optional extra headers plus the cookies in
     * secondaryCookies. Null or empty headersMap adds no headers. Same return rules as
     * fetchWithCookies.
     */
    private String fetchWithHeaders(String urlPath, Map<String, String> headersMap) throws IOException {
        busy = true;
        URL url = new URL(urlPath);
        HttpURLConnection urlConnection;
        HttpsURLConnection httpsURLConnection;
        if ("https".equals(url.getProtocol().toLowerCase())) {
            try {
                StringBuffer strbuffer = new StringBuffer();

                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsConnection = httpsURLConnection;
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(false);
                httpsURLConnection.setRequestMethod("GET");

                if (headersMap != null && !headersMap.isEmpty()) {
                    for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                        httpsURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                // secondaryCookies must already be set by fetchAndSaveCookies, or this throws
                // NullPointerException. Inside the try, that becomes a null return.
                if (secondaryCookies.getCookieStore().getCookies().size() > 0) {
                    // Each HttpCookie's toString is joined with ";" and no space, e.g. two cookies
                    // give "a=1;b=2".
                    httpsURLConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", secondaryCookies.getCookieStore().getCookies()));
                }

                httpsURLConnection.setConnectTimeout(timeout);
                httpsURLConnection.setReadTimeout(timeout);

                byte[] buffer = new byte[1024]; // 用数据存储字符数据
                InputStream inputStream = httpsURLConnection.getInputStream();
                for (int i = 0; (i = inputStream.read(buffer)) != -1; ) {
                    strbuffer.append(new String(buffer, 0, i, "UTF-8"));
                }
                inputStream.close();
                responseCode = httpsURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return strbuffer.toString();
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == -1) {
                    return null;
                } else {
                    return "";
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                httpsConnection.disconnect();
                busy = false;
            }
        } else {
            StringBuffer strbuffer = new StringBuffer();
            urlConnection = (HttpURLConnection) url.openConnection();
            httpConnection = urlConnection;
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setRequestMethod("GET");

            if (headersMap != null && !headersMap.isEmpty()) {
                for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // This is outside the try in the plain-http branch, so a null secondaryCookies throws
            // out of the method.
            if (secondaryCookies.getCookieStore().getCookies().size() > 0) {
                urlConnection.setRequestProperty("Cookie",
                        TextUtils.join(";", secondaryCookies.getCookieStore().getCookies()));
            }

            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            try {
                byte[] buffer = new byte[1024]; // 用数据存储字符数据
                InputStream inputStream = urlConnection.getInputStream();
                for (int i = 0; (i = inputStream.read(buffer)) != -1; ) {
                    strbuffer.append(new String(buffer, 0, i, "UTF-8"));
                }
                inputStream.close();
                responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return strbuffer.toString();
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == -1) {
                    return null;
                } else {
                    return "";
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                httpConnection.disconnect();
                busy = false;
            }
        }
    }

    /**
     * Same as fetchWithCookies, but the response cookies go into a new secondaryCookies. The URL
     * is apiServerLink + t, and t may be "".
     */
    private String fetchAndSaveCookies(String apiServerLink, String t) throws IOException {
        busy = true;
        URL url = new URL(apiServerLink + t);
        HttpURLConnection urlConnection;
        HttpsURLConnection httpsURLConnection;
        if ("https".equals(url.getProtocol().toLowerCase())) {
            StringBuffer strbuffer = new StringBuffer();
            try {
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsConnection = httpsURLConnection;
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(false);
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.setConnectTimeout(timeout);
                httpsURLConnection.setReadTimeout(timeout);

                secondaryCookies = new CookieManager();
                Map<String, List<String>> headerFields = httpsURLConnection.getHeaderFields();
                if (headerFields.get("Set-Cookie") != null) {
                    List<String> cookiesHeader = headerFields.get("Set-Cookie");
                    if (cookiesHeader != null) {
                        for (String cookie : cookiesHeader) {
                            secondaryCookies.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                    }
                }

                byte[] buffer = new byte[1024]; // 用数据存储字符数据
                InputStream inputStream = httpsURLConnection.getInputStream();
                for (int i = 0; (i = inputStream.read(buffer)) != -1; ) {
                    strbuffer.append(new String(buffer, 0, i, "UTF-8"));
                }
                inputStream.close();

                responseCode = httpsURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return strbuffer.toString();
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == -1) {
                    return null;
                } else {
                    return "";
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                httpsConnection.disconnect();
                busy = false;
            }
        } else {
            StringBuffer strbuffer = new StringBuffer();
            urlConnection = (HttpURLConnection) url.openConnection();
            httpConnection = urlConnection;
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            secondaryCookies = new CookieManager();
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            if (headerFields.get("Set-Cookie") != null) {
                List<String> cookiesHeader = headerFields.get("Set-Cookie");
                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        secondaryCookies.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                }
            }

            try {
                byte[] buffer = new byte[1024]; // 用数据存储字符数据
                InputStream inputStream = urlConnection.getInputStream();
                for (int i = 0; (i = inputStream.read(buffer)) != -1; ) {
                    strbuffer.append(new String(buffer, 0, i, "UTF-8"));
                }
                inputStream.close();
                responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return strbuffer.toString();
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == -1) {
                    return null;
                } else {
                    return "";
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                httpConnection.disconnect();
                busy = false;
            }
        }
    }

    /**
     * Joins entries as "k=v&k=v" in map iteration order. enc is not applied, so keys and values
     * are appended as given. With an empty map, deleteCharAt(-1) throws, the throw is caught, and
     * an empty buffer is returned.
     */
    private StringBuffer buildQuery(Map<String, String> map, String enc) {
        StringBuffer sb = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                sb.append(entry.getKey()).append("=")
                        .append(entry.getValue()).append("&");
            }
            // Removes the trailing "&" added after the last pair.
            sb.deleteCharAt(sb.length() - 1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb;
    }

    /**
     * Returns null when target cannot be parsed as a URL.
     */
    private URL toUrl(final String target) {
        URL res = null;
        try {
            res = new URL(target);
        } catch (final Exception ex) {

        }
        return res;
    }

    /**
     * POSTs json.toString() as the body with the secondaryCookies cookies. The read timeout is
     * left unset, so only the connect timeout applies. Returns the body on 200, null on -1 or any
     * exception, and "" on any other status.
     */
    public String postJson(String urlPath, JSONObject json, String encode) {
        busy = true;
        // A null url from toUrl throws NullPointerException here, before the try.
        URL url = toUrl(urlPath);
        if ("https".equals(url.getProtocol().toLowerCase())) {
            // Bytes use the platform default charset, and Content-Length is set from this array's
            // length, so both must come from the same bytes.
            byte[] requestStringBytes = json.toString().getBytes();
            try {
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                httpsPostConnection = urlConnection;

                if (secondaryCookies.getCookieStore().getCookies().size() > 0) {
                    urlConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", secondaryCookies.getCookieStore().getCookies()));
                }

                urlConnection.setConnectTimeout(timeout);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);

                urlConnection.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded"
                );
                urlConnection.setRequestProperty(
                        "Content-Length", String.valueOf(requestStringBytes.length)
                );

                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(requestStringBytes);

                // Here the status is read before the body, unlike in the GET helpers, so a non-200
                // status returns "" without reading the body.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    return readStream(in);
                } else if (responseCode == -1) {
                    return null;
                } else {
                    return "";
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                httpsPostConnection.disconnect();
                busy = false;
            }
        } else {
            byte[] requestStringBytes = json.toString().getBytes();
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                httpPostConnection = urlConnection;

                urlConnection.setConnectTimeout(timeout);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);

                if (secondaryCookies.getCookieStore().getCookies().size() > 0) {
                    urlConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", secondaryCookies.getCookieStore().getCookies()));
                }

                urlConnection.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded"
                );
                urlConnection.setRequestProperty(
                        "Content-Length", String.valueOf(requestStringBytes.length)
                );

                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(requestStringBytes);

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    return readStream(in);
                } else if (responseCode == -1) {
                    return null;
                } else {
                    return "";
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                httpPostConnection.disconnect();
                busy = false;
            }
        }
    }

    /**
     * POSTs buildQuery(dataMap) to apiUrl with the mainCookies cookies. fetchWithCookies must have
     * run first, or mainCookies is null. Same return rules as postJson.
     */
    public String postForm(Map<String, String> dataMap, String encode) {
        busy = true;
        URL url = toUrl(apiUrl);
        if ("https".equals(url.getProtocol().toLowerCase())) {
            byte[] requestStringBytes = buildQuery(dataMap, encode).toString().getBytes();
            try {
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                httpsPostConnection = urlConnection;

                if (mainCookies.getCookieStore().getCookies().size() > 0) {
                    urlConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", mainCookies.getCookieStore().getCookies()));
                }

                urlConnection.setConnectTimeout(timeout);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded"
                );
                urlConnection.setRequestProperty(
                        "Content-Length", String.valueOf(requestStringBytes.length)
                );

                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(requestStringBytes);

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    return readStream(in);

                } else if (responseCode == -1) {
                    return null;
                } else {
                    return "";
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                httpsPostConnection.disconnect();
                busy = false;
            }
        } else {
            byte[] requestStringBytes = buildQuery(dataMap, encode).toString().getBytes();
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                httpPostConnection = urlConnection;

                urlConnection.setConnectTimeout(timeout);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);

                if (mainCookies.getCookieStore().getCookies().size() > 0) {
                    urlConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", mainCookies.getCookieStore().getCookies()));
                }

                urlConnection.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded"
                );

                urlConnection.setRequestProperty(
                        "Content-Length", String.valueOf(requestStringBytes.length)
                );

                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(requestStringBytes);

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    return readStream(in);

                } else if (responseCode == -1) {
                    return null;
                } else {
                    return "";
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                httpPostConnection.disconnect();
                busy = false;
            }
        }
    }

    /**
     * Fetches the challenge and stores success, challenge and gt. Fields are read from a nested
     * "data" object when present, otherwise from the top level. A null fetch result makes length()
     * throw, and the catch turns that into a null return, just like any parse failure.
     */
    public JSONObject register(String urlPath) {
        JSONObject jsonObject = null;
        try {
            requestTag = "api1";
            String responseString = fetchWithCookies(captchaId, urlPath);
            // On "" (a non-200 status), the state is left untouched and null is returned.
            if (responseString.length() > 0) {
                jsonObject = new JSONObject(responseString);
                if (jsonObject.has("data")) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    challengeState.setSuccess(dataObject.getInt("success"));
                    challengeState.setChallenge(dataObject.getString("challenge"));
                    challengeState.setGt(dataObject.getString("gt"));
                } else {
                    challengeState.setSuccess(jsonObject.getInt("success"));
                    challengeState.setChallenge(jsonObject.getString("challenge"));
                    challengeState.setGt(jsonObject.getString("gt"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Builds the encrypted "w" payload from the user's answer and posts it to the api server that
     * loadCaptcha stored. Returns the parsed reply, or null on any failure.
     */
    public JSONObject validate(String secCode, String seccode, String validate) {
        JSONObject responseObject = null;
        if (seccode != null) {
            // Square brackets are dropped, e.g. "[ab, cd]" becomes "ab, cd". Spaces are removed
            // below, giving "ab,cd".
            seccode = seccode.replace("[", "").replace("]", "");
        }

        if (validate != null) {
            // Square and curly brackets are all removed. A JSON-like value loses its nesting
            // before it goes under "light".
            validate = validate.replace("]", "").replace("[", "").replace("{", "").replace("}", "");
        }

        JSONObject webMJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        try {
            if (secCode != null) {
                dataJson.put("mi", secCode.replaceAll(" ", ""));
            }
            if (seccode != null) {
                dataJson.put("m", seccode.replaceAll(" ", ""));
            }
            if (validate != null) {
                dataJson.put("light", validate.replaceAll(" ", ""));
            }

            // Random-looking token: the MD5 of gt + challenge + current millis, so it changes on
            // every call.
            dataJson.put("rp", Md5Util.md5(challengeState.getGt() + challengeState.getChallenge() + System.currentTimeMillis()));
            webMJson.put("gt", challengeState.getGt());
            webMJson.put("challenge", challengeState.getChallenge());
            webMJson.put("client_type", "android");

            try {
                // Needs secretKey from loadCaptcha. If encryption fails, "w" is left out and the
                // request is still sent.
                webMJson.put("w", String.valueOf(Base64Util.encode(AesUtil.encrypt(dataJson.toString(), secretKey))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String jsonString = postJson("https://" + challengeState.getApiServer() + "/ajax.php?gt=" + challengeState.getGt()
                    + "&challenge=" + challengeState.getChallenge() + "&client_type=android&lang=" + lang, webMJson, "utf-8");
            if (jsonString.length() > 0) {
                // Strips every "(" and ")" to unwrap a callback-style reply. Parentheses inside
                // values are removed too.
                jsonString = jsonString.replace("(", "").replace(")", "");
                responseObject = new JSONObject(jsonString);
                if (responseObject.has("user_error") && errorListener != null) {
                    // The message is URL-decoded. The error code keeps only non-letters, e.g.
                    // "error_21" becomes "_21". Nothing else in the state is changed on this path.
                    errorListener.onError(URLDecoder.decode(responseObject.getString("user_error"), "utf-8"),
                            responseObject.getString("error_code").replaceAll("[a-zA-Z]", ""));
                } else {
                    JSONObject resultJson = responseObject.getJSONObject("data");
                    challengeState.setResult(resultJson.getString("result"));
                    // Maps the result name through the "data" object from fetchTypeInfo. An
                    // unknown name stores "".
                    if (this.dataJson.has(resultJson.getString("result"))) {
                        challengeState.setResultData(this.dataJson.getString(resultJson.getString("result")));
                    } else {
                        challengeState.setResultData("");
                    }
                    // validate is kept only when the server sends it. Otherwise the earlier value
                    // remains.
                    if (resultJson.has("validate")) {
                        challengeState.setValidate(resultJson.getString("validate"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObject = null;
        }
        return responseObject;
    }

    /**
     * Same field parsing as register, but for a challenge the caller already has. An empty object
     * or a missing field returns null, and the state may be partly updated before the failure.
     */
    public JSONObject parseChallenge(JSONObject challengeJson) {
        try {
            if (challengeJson.length() > 0) {
                if (challengeJson.has("data")) {
                    JSONObject dataObject = challengeJson.getJSONObject("data");
                    challengeState.setSuccess(dataObject.getInt("success"));
                    challengeState.setChallenge(dataObject.getString("challenge"));
                    challengeState.setGt(dataObject.getString("gt"));
                } else {
                    challengeState.setSuccess(challengeJson.getInt("success"));
                    challengeState.setChallenge(challengeJson.getString("challenge"));
                    challengeState.setGt(challengeJson.getString("gt"));
                }
            } else {
                challengeJson = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            challengeJson = null;
        }
        return challengeJson;
    }

    public void setSuccess(int success) {
        // intentionally does nothing
    }

    public void setErrorListener(ErrorCallback errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Only success == 1 counts. Any other value, including the default, is false.
     */
    public boolean isSuccess() {
        return challengeState.getSuccess() == 1;
    }

    public boolean isAvailable() {
        return challengeState.isAvailable();
    }

    public String getChallenge() {
        return challengeState.getChallenge();
    }

    public String getGt() {
        return challengeState.getGt();
    }

    /**
     * Returns the mapped result data, not the server's "validate" string. That one comes from
     * getValidateResult.
     */
    public String getValidate() {
        return challengeState.getResultData();
    }

    public String getSecCode() {
        return challengeState.getSecCode();
    }

    public String getApiServer() {
        return challengeState.getApiServer();
    }

    public String getTheme() {
        return challengeState.getTheme();
    }

    public String getValidateResult() {
        return challengeState.getValidate();
    }

    /**
     * Fetches type info and stores its "data" in dataJson. This call also creates
     * secondaryCookies, so it must run before loadCaptcha, validate and getSecondaryCookies.
     */
    public JSONObject fetchTypeInfo() {
        JSONObject jsonObject = null;
        try {
            requestTag = "gettype";
            String responseString = fetchAndSaveCookies("https://api.geetest.com/gettype.php?gt=" +
                    challengeState.getGt() + "&client_type=android" + "&lang=" + lang, "");

            if (responseString.length() > 0) {
                // Every "(" and ")" is removed to unwrap the callback-style body before JSON
                // parsing.
                responseString = responseString.replace("(", "").replace(")", "");
                jsonObject = new JSONObject(responseString);
                if (jsonObject.has("user_error") && errorListener != null) {
                    errorListener.onError(URLDecoder.decode(jsonObject.getString("user_error"), "utf-8"),
                            jsonObject.getString("error_code").replaceAll("[a-zA-Z]", ""));
                } else {
                    dataJson = jsonObject.getJSONObject("data");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    // Requests the captcha configuration; the language is encrypted with a fresh random key
    public JSONObject loadCaptcha() {
        JSONObject jsonObject = null;
        // A new 16-character key for each call. validate reuses the latest one, so calling
        // loadCaptcha again changes the key for later validate calls.
        secretKey = RandomUtil.randomString(16);
        String joint = "";
        String w = "";
        try {
            // The key is RSA-encrypted and appended straight after w in the URL, with no
            // separator. If anything in this block throws, the part not yet built stays "" and the
            // request still goes out.
            joint = RsaUtil.encrypt(secretKey,
                    (RSAPublicKey) RsaUtil.loadPublicKey(RsaUtil.PUBLIC_KEY));
            JSONObject webMJson = new JSONObject();
            webMJson.put("lang", lang);
            w = String.valueOf(Base64Util.encode(AesUtil.encrypt(webMJson.toString(), secretKey)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            requestTag = "get";
            // client_type appears twice in the query. w and joint are appended without
            // URL-encoding.
            String responseString = fetchWithHeaders("https://api.geetest.com/get.php?gt="
                    + challengeState.getGt() + "&challenge=" + challengeState.getChallenge() + "&client_type=android"
                    + "&lang=" + lang + "&client_type=android" + "&w=" + w + joint, null);
            if (responseString.length() > 0) {
                responseString = responseString.replace("(", "").replace(")", "");
                jsonObject = new JSONObject(responseString);
                if (jsonObject.has("user_error") && errorListener != null) {
                    errorListener.onError(URLDecoder.decode(jsonObject.getString("user_error"), "utf-8"),
                            jsonObject.getString("error_code").replaceAll("[a-zA-Z]", ""));
                } else {
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    challengeState.setApiServer(dataJson.getString("api_server"));
                    challengeState.setTheme(dataJson.getString("theme"));
                    challengeState.setLogo(dataJson.getBoolean("logo"));
                    // Collected into the shared list only to build its toString form, e.g.
                    // ["a.com","b.com"] becomes "[a.com, b.com]". The list is cleared so repeated
                    // calls don't accumulate.
                    JSONArray staticServerArray = dataJson.getJSONArray("static_servers");
                    for (int i = 0; i < staticServerArray.length(); i++) {
                        staticServers.add(staticServerArray.getString(i));
                    }
                    challengeState.setStaticServers(staticServers.toString());
                    staticServers.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Throws NullPointerException if fetchAndSaveCookies has not run yet.
     */
    public String getSecondaryCookies() {
        return TextUtils.join(";", secondaryCookies.getCookieStore().getCookies());
    }
}
