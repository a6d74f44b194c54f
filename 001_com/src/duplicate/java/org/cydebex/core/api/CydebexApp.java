/*
 * Base client for a JSON API identified by a name and a host. Each request gets a freshly built
 * OkHttp client with the configured timeouts and a cookie jar that reads and writes the session id
 * held on this instance, so the session carries across requests. post and get run the call on the
 * caller's thread or on a daemon thread. onResponseSuccess or onResponseFailure then hands the
 * caller's IAPIRequestCallback exactly one non-null value: an APIError or an APIResponse.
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

    public static final String SID_NAME = "sid";

    protected final static Logger Log = LogManager.getLogger(CydebexApp.class);
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String name;
    private final String host;
    private String protocol = "https";
    private final boolean debug;
    /**
     * Filled by the cookie jar from responses and sent back on later requests; getSID maps null to
     * "" so the length check in loadForRequest is safe.
     */
    private String sid = "";

    /**
     * Seconds; zero or a negative value means getClient leaves the OkHttp default for that
     * timeout.
     */
    private int connectionTimeout = 0;
    private int readTimeout = 0;
    private int writeTimeout = 0;


    protected CydebexApp(String name, String host, boolean debug) {
        this.name = name;
        this.host = host;
        this.debug = debug;
    }

    public String getName() {
        return name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public String getSID() {
        return sid == null ? "" : sid;
    }

    public void setSID(String sid) {
        this.sid = sid;
    }

    public int getConnectionTimeot() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeot() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getWriteTimeot() {
        return writeTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * A new client is built on every call, so timeout and protocol changes take effect on the next
     * request, while the session id persists because the jar reads it from this instance.
     */
    public OkHttpClient getClient() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        if (getConnectionTimeot() > 0) {
            httpClient.connectTimeout(getConnectionTimeot(), TimeUnit.SECONDS);
        }
        if (getReadTimeot() > 0) {
            httpClient.readTimeout(getReadTimeot(), TimeUnit.SECONDS);
        }
        if (getWriteTimeot() > 0) {
            httpClient.writeTimeout(getWriteTimeot(), TimeUnit.SECONDS);
        }

        // In debug mode any server certificate and host name are accepted
        if (isDebug()) {
            try {
                final TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                    @Override
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }};
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAll, new SecureRandom());
                httpClient
                        .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustAll[0])
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return true;
                            }
                        }).build();
            } catch (Exception e) {
            }
        }


        // Only one cookie is tracked: the session id. Every other cookie the server sets is
        // dropped.
        httpClient.cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                for (Cookie cookie : cookies) {
                    // Only a root-path cookie named sid replaces the stored session id; the same
                    // name on any other path is ignored.
                    if ("/".equals(cookie.path()) && SID_NAME.equals(cookie.name())) {
                        setSID(cookie.value());
                    }
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = new ArrayList();
                // No cookie is sent until a session id has been received or set, and it is always
                // sent as a secure, http-only cookie for the host at path "/".
                if (getSID().length() > 0) {
                    cookies.add(new Cookie.Builder()
                            .domain(getHost())
                            .path("/")
                            .name(SID_NAME)
                            .value(getSID())
                            .httpOnly()
                            .secure()
                            .build());
                }
                return cookies;
            }
        });
        return httpClient.build();
    }

    public String builtRequestURL(String req) {
        return getProtocol() + "://" + getHost() + "/api/" + getName() + "/v1/" + req + "/";
    }

    /**
     * Transport failures are reported as status 500 with a fixed user-facing message, and the
     * exception text goes in the description.
     */
    protected void onResponseFailure(Call call, IOException e, IAPIRequestCallback apiRequestCallback) {
        APIError error = new APIError(500, "Невозможно подключиться к серверу. Повторите попытку позже", e.getMessage());
        if (apiRequestCallback != null) {
            apiRequestCallback.onAPIResponse(error, null);
        }
    }

    protected void onResponseSuccess(Call call, Response response, IAPIRequestCallback apiRequestCallback) {
        String content = "";
        try {
            // If the body cannot be read, content stays "" and the response is still classified by
            // its status code below.
            content = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (isDebug()) {
            Log.debug("Response: " + call.request().url().toString());
            Log.debug("Request Content: " + content);
        }

        APIError error = null;
        APIResponse apiResponse = null;
        String message = "";
        String description = "";

        // Only 400, 401, 403, 404 and 500 become errors. Any other status, including other 4xx and
        // 5xx codes, falls to default and is delivered as an APIResponse.
        switch (response.code()) {
            case 400:
                message = "Ошибка в запросе";
                description = "Пожалуйста, обратитесь к отдел поддержки и сообщите о проблеме";
                break;
            case 401:
            case 403:
                message = "Доступ запрещен";
                break;
            case 404:
                message = "Элемент не найден";
                break;
            case 500:
                message = "Ошибка на сервере";
                description = "Пожалуйста, обратитесь к отдел поддержки и сообщите о проблеме";
                break;
            default:
                break;
        }

        // A non-empty message marks an error case; then no APIResponse is built, so the callback
        // receives either an error or a response, never both.
        if (!"".equals(message)) {
            error = new APIError(response.code(), message, description);
        } else {
            apiResponse = new APIResponse(call, response, content);
        }

        if (apiRequestCallback != null) {
            apiRequestCallback.onAPIResponse(error, apiResponse);
        }
    }

    /**
     * With sync true, the callback runs on the calling thread before this method returns.
     * Otherwise it runs later on a background thread.
     */
    public void post(String req, JSONObject data, IAPIRequestCallback apiRequestCallback, boolean sync) {
        String url = builtRequestURL(req);

        RequestBody body = RequestBody.create(data.toString(), JSON);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept-Language", "ru,en")
                .post(body)
                .build();

        if(sync){
            Call call = getClient().newCall(request);
            try {
                // Exceptions other than IOException are only printed, and in that case the
                // callback is never invoked.
                onResponseSuccess(call, call.execute(), apiRequestCallback);
            } catch (IOException e) {
                onResponseFailure(call, e, apiRequestCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            APITask task = new APITask(getClient(), request, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onResponseFailure(call, e, apiRequestCallback);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    onResponseSuccess(call, response, apiRequestCallback);
                }
            });

            // The task is a daemon, so a pending request does not keep the JVM alive once all
            // non-daemon threads finish.
            Thread apiThread = new Thread(task);
            apiThread.setDaemon(true);
            apiThread.start();
        }

    }

    /**
     * Asynchronous by default.
     */
    public void post(String req, JSONObject data, IAPIRequestCallback apiRequestCallback) {
        post(req, data, apiRequestCallback, false);
    }

    /**
     * Same flow as post, but builds a GET request with no body.
     */
    public void get(String req, IAPIRequestCallback apiRequestCallback, boolean sync){
        String url = builtRequestURL(req);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept-Language", "ru,en")
                .build();

        if(sync){
            Call call = getClient().newCall(request);
            try {
                onResponseSuccess(call, call.execute(), apiRequestCallback);
            } catch (IOException e) {
                onResponseFailure(call, e, apiRequestCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            APITask task = new APITask(getClient(), request, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    onResponseFailure(call, e, apiRequestCallback);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    onResponseSuccess(call, response, apiRequestCallback);
                }
            });

            Thread apiThread = new Thread(task);
            apiThread.setDaemon(true);
            apiThread.start();
        }
    }

    /**
     * Asynchronous by default.
     */
    public void get(String req, IAPIRequestCallback apiRequestCallback){
        get(req, apiRequestCallback, false);
    }
}
