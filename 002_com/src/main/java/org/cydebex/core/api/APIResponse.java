/*
 * Bundles the call, response and body text of one finished API request and parses the text into a
 * JSONObject on demand. It also carries a Model or ModelList slot that callers fill through the
 * setters.
 */
package org.cydebex.core.api;

import okhttp3.Call;
import okhttp3.Response;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class APIResponse {

    protected static final Logger Log = LogManager.getLogger(APIResponse.class);

    private Call mCall;
    private Response mResponse;
    private String mResponseText = "";

    public APIResponse(Call call, Response response, String responseText) {
        mCall = call;
        mResponse = response;
        mResponseText = responseText;
    }

    public Call getCall() {
        return mCall;
    }

    public Response getResponse() {
        return mResponse;
    }

    public String getResponseText() {
        return mResponseText;
    }

    private boolean mIsInitJSONObject;
    private JSONObject mJSONObject;

    /**
     * Parses at most once, because the flag is set before parsing. If the text is not valid JSON,
     * for example empty, the error is logged and this and every later call return null.
     */
    public JSONObject getJSONObject() {
        if (mIsInitJSONObject){
            return mJSONObject;
        }
        mIsInitJSONObject = true;
        String json = "";
        try {
            json = mResponseText;
            mJSONObject = new JSONObject(json);
        } catch (JSONException e) {
            Log.error("Error Request Content: "+json);
        }
        return mJSONObject;
    }

    /**
     * Null until setModel is called.
     */
    private Model mModel;

    public void setModel(Model model) {
        mModel = model;
    }

    public Model getModel() {
        return mModel;
    }

    private ModelList mModelList;

    public void setModelList(ModelList modelList) {
        mModelList = modelList;
    }

    public ModelList getModelList() {
        return mModelList;
    }
}
