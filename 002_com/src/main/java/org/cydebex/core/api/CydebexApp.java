/*
 * Base for a client of one named API on one host. It builds endpoint URLs, creates configured
 * OkHttp clients, and sends GET or JSON POST requests either on the calling thread or on a
 * background daemon thread, turning each outcome into a call to an IAPIRequestCallback. A session
 * id captured from a sid cookie is kept on the app object and shared by every client that
 * getClient creates, so a session started by one request carries into later ones. Results flow
 * through onResponseSuccess or onResponseFailure, which subclasses may override.
 */
package org.cydebex.core.api;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public abstract class CydebexApp {
    protected static final Logger Log = LogManager.getLogger(CydebexApp.class);

    /**
     * Content type of every POST body sent by post.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String mName;

    private final String mHost;
    /**
     * Scheme used by builtRequestURL; changing it affects only URLs built afterwards.
     */
    private String mProtocol = "https";

    private final boolean mDebug;

    /**
     * Cookie name matched when saving from responses and used when sending the session back.
     */
    public final static String SID_NAME = "sid";

    /**
     * Session id from the last matching cookie; an empty value means no sid cookie is sent.
     */
    private String mSID = "";

    protected CydebexApp(String name, String host, boolean debug) {
        mName = name;
        mHost = host;
        mDebug = debug;
    }

    public String getName() {
        return mName;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void setProtocol(String protocol) {
        mProtocol = protocol;
    }

    public String getHost() {
        return mHost;
    }

    public String getSID() {
        // A null set through setSID is reported as empty, so the cookie jar's length check never
        // sees null.
        if (mSID == null) {
            return "";
        }
        return mSID;
    }

    public void setSID(String sid) {
        mSID = sid;
    }

    private int mConnectionTimeout = 0;
    private int mReadTimeout = 0;
    private int mWriteTimeout = 0;

    /**
     * Sets the connect timeout, in seconds, for new clients.
     * A value of 0 or less keeps the client's default.
     * @param timeout
     */
    public void setConnectionTimeout(int timeout) {
        mConnectionTimeout = timeout;
    }

    public int getConnectionTimeot() {
        return mConnectionTimeout;
    }

    /**
     * Sets the read timeout, in seconds, for new clients.
     * A value of 0 or less keeps the client's default.
     * @param timeout
     */
    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public int getReadTimeot() {
        return mReadTimeout;
    }

    /**
     * Sets the write timeout, in seconds, for new clients.
     * A value of 0 or less keeps the client's default.
     * @param timeout
     */
    public void setWriteTimeout(int timeout) {
        mWriteTimeout = timeout;
    }

    public int getWriteTimeot() {
        return mWriteTimeout;
    }

    public boolean isDebug() {
        return mDebug;
    }

    /**
     * Builds a new client on every call, so timeout changes apply only to clients obtained
     * afterwards. The cookie jar closes over this app, so all clients share the same session id.
     */
    public OkHttpClient getClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (getConnectionTimeot() > 0) {
            builder.connectTimeout(getConnectionTimeot(), TimeUnit.SECONDS);
        }
        if (getReadTimeot() > 0) {
            builder.readTimeout(getReadTimeot(), TimeUnit.SECONDS);
        }
        if (getWriteTimeot() > 0) {
            builder.writeTimeout(getWriteTimeot(), TimeUnit.SECONDS);
        }


        if (isDebug()) {
            // Debug clients accept any certificate and host name.
            try {
                final TrustManager[] trustAllCerts = new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                            }

                            @Override
                            public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[]{};
                            }
                        }
                };

                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new SecureRandom());
                final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                builder
                        .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0])
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return true;
                            }
                        }).build();
            } catch (Exception e){
            }

        }

        // Only the sid cookie with path / is kept, and its value replaces any earlier one; other
        // cookies are dropped. For example, a response setting sid=abc at path / makes later
        // requests send sid=abc.
        builder.cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                for (Cookie c: cookies){
                    if ("/".equals(c.path()) && SID_NAME.equals(c.name())){
                        setSID(c.value());
                    }
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> list = new ArrayList<>();

                // Sends the stored sid as a secure, HTTP-only cookie for the app's host; with no
                // stored sid the request carries no cookies.
                if (getSID().length() > 0){
                    Cookie sid = new Cookie.Builder()
                            .domain(getHost())
                            .path("/")
                            .name(SID_NAME)
                            .value(getSID())
                            .httpOnly()
                            .secure()
                            .build();
                    list.add(sid);
                }
                return list;
            }

        });

        return builder.build();
    }

    /**
     * Concatenates protocol, host, /api/, name, /v1/, the action and a trailing slash, so for
     * action login the path is /api/<name>/v1/login/; the action is inserted as given.
     */
    public String builtRequestURL(String action) {
        return getProtocol() + "://" + getHost() + "/api/" + getName() + "/v1/" + action + "/";
    }

    /**
     * Transport failures are reported as an error with status 500, a fixed message and the
     * exception text as detail; nothing happens when callback is null.
     */
    protected void onResponseFailure(Call call, IOException e, IAPIRequestCallback callback){
        APIError error = new APIError(500, "Невозможно подключиться к серверу. Повторите попытку позже", e.getMessage());
        if (callback != null) {
            callback.onAPIResponse(error, null);
        }
    }

    /**
     * Reads the whole body into text first, then chooses between an error and a response by status
     * code alone.
     */
    protected void onResponseSuccess(Call call, Response response, IAPIRequestCallback callback){

        String jsonData = "";
        try {
            // OkHttp lets a body be read only once, so the text is captured here and handed to
            // APIResponse; if reading fails the text stays empty.
            jsonData = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (isDebug()) {
            Log.debug("Response: "+call.request().url().toString());
            Log.debug("Request Content: "+jsonData);
        }

        APIError error = null;
        APIResponse apiResponse = null;

        String errMsg = "";
        String errDetailMsg = "";
        // Only 400, 401, 403, 404 and 500 become errors, and any other code, including 2xx and
        // 502, yields an APIResponse with the body text. For example, 404 gives an APIError with
        // code 404 and an empty detail, while 502 is treated as a normal response.
        switch (response.code()){
            case 400:
                errMsg = "Ошибка в запросе";
                errDetailMsg = "Пожалуйста, обратитесь к отдел поддержки и сообщите о проблеме";
                break;
            case 401:
            case 403:
                errMsg = "Доступ запрещен";
                break;
            case 404:
                errMsg = "Элемент не найден";
                break;
            case 500:
                errMsg = "Ошибка на сервере";
                errDetailMsg = "Пожалуйста, обратитесь к отдел поддержки и сообщите о проблеме";
                break;
            default:
        }

        if (!"".equals(errMsg)) {
            error = new APIError(response.code(), errMsg, errDetailMsg);
        } else {
            apiResponse = new APIResponse(call, response, jsonData);
        }

        // Exactly one of error and apiResponse is non-null when the callback runs.
        if (callback != null) {
            callback.onAPIResponse(error, apiResponse);
        }
    }

    /**
     * Sends json as the POST body. With sync true the request runs and the callback fires on the
     * calling thread before this returns. Otherwise it returns at once and the callback fires
     * later on a background thread.
     */
    public void post(String action, JSONObject json, final IAPIRequestCallback callback, boolean sync) {
        String url = builtRequestURL(action);

        RequestBody body = RequestBody.create(json.toString(), JSON);
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept-Language", "ru,en")
                .post(body)
                .build();

        if (sync) {

            Call call = getClient().newCall(request);
            try {
                Response response = call.execute();
                onResponseSuccess(call, response, callback);
            } catch (IOException e) {
                onResponseFailure(call, e, callback);
            } catch (Exception e) {
                // Exceptions other than IOException, including runtime ones thrown from the
                // callback, are printed and no further callback is made.
                e.printStackTrace();
            }

            return;
        }

        APITask task = new APITask(getClient(), request, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                onResponseSuccess(call, response, callback);
            }
            @Override
            public void onFailure(Call call, IOException e) {
                onResponseFailure(call, e, callback);
            }
        });

        // The task runs on a daemon thread, so a request still pending will not keep the JVM alive
        // at exit.
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Asynchronous form of post.
     */
    public void post(String action, JSONObject json, final IAPIRequestCallback callback) {
        post(action, json, callback, false);
    }

    /**
     * Same flow as post but sends a GET with no body, which is the builder's default method.
     */
    public void get(String action, IAPIRequestCallback callback, boolean sync) {
        String url = builtRequestURL(action);

        Request request = new Request.Builder().url(url)
                .addHeader("Accept-Language", "ru,en")
                .build();

        if (sync) {
            OkHttpClient client = getClient();

            Call call = client.newCall(request);
            try {
                Response response = call.execute();
                onResponseSuccess(call, response, callback);
            } catch (IOException e) {
                onResponseFailure(call, e, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        APITask task = new APITask(getClient(), request, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                onResponseSuccess(call, response, callback);
            }
            @Override
            public void onFailure(Call call, IOException e) {
                onResponseFailure(call, e, callback);
            }
        });

        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Asynchronous form of get.
     */
    public void get(String action, IAPIRequestCallback callback) {
        get(action, callback, false);
    }
}
