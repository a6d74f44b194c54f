/*
 * Executes one OkHttp request synchronously inside run and reports to the Callback: onResponse
 * with the response, or onFailure on an IOException.
 */
package org.cydebex.core.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class APITask extends Thread {

    private final OkHttpClient client;
    private final Request request;
    private Callback callback;

    public APITask(OkHttpClient client, Request request, Callback callback) {
        this.client = client;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            // An IOException thrown by onResponse is caught below too, so onFailure may follow
            // onResponse; other exceptions are only printed.
            callback.onResponse(call, response);
        } catch (IOException e) {
            callback.onFailure(call, e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
