/*
 * Wraps one finished HTTP exchange: the OkHttp call, its response and the body text already read
 * into a string. The JSON view of that text is parsed on first request and cached. Callers may
 * attach a Model or ModelList so later consumers can read parsed data from the same object.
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
    protected final static Logger Log = LogManager.getLogger(APIResponse.class);

    private Call call;
    private Response response;
    private String responseText = "";

    private Model model;
    private ModelList modelList;

    public APIResponse(Call call, Response response, String responseText) {
        this.call = call;
        this.response = response;
        this.responseText = responseText;
    }

    public Call getCall() {
        return call;
    }

    public Response getResponse() {
        return response;
    }

    public String getResponseText() {
        return responseText;
    }

    /**
     * Set on the first getJSONObject call whether or not parsing succeeds, so a body that does not
     * parse is logged once and every later call returns null without retrying.
     */
    private boolean jsonParsed;
    private JSONObject jsonObject;

    public JSONObject getJSONObject() {
        if (jsonParsed) {
            return jsonObject;
        }
        jsonParsed = true;
        String str = "";
        try {
            str = responseText;
            jsonObject = new JSONObject(str);
        } catch (JSONException e) {
            Log.error("Error Request Content: " + str);
        }
        return jsonObject;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public Model getModel() {
        return model;
    }

    public void setModelList(ModelList modelList) {
        this.modelList = modelList;
    }

    public ModelList getModelList() {
        return modelList;
    }

}
