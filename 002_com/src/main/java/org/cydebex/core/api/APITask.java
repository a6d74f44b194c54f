/*
 * Runs one OkHttp request synchronously on its own thread and reports the outcome to an OkHttp
 * Callback.
 */
package org.cydebex.core.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class APITask extends Thread {
    private final OkHttpClient mClient;
    private final Request mRequest;

    private Callback mCallback;

    public APITask(OkHttpClient client, Request request, Callback callback) {
        mClient = client;
        mRequest = request;
        mCallback = callback;
    }

    public void run() {
        Call call = mClient.newCall(mRequest);
        try {
            Response response = call.execute();
            mCallback.onResponse(call, response);
        } catch (IOException e){
            mCallback.onFailure(call, e);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
