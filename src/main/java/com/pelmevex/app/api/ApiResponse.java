/*
 * Wraps a server answer parsed as a JSON object. An answer counts as an error only when it has an
 * "error" key.
 */
package com.pelmevex.app.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer: {"error": "<code>"} or {"data": ...}.
 */
public class ApiResponse {
    private final JSONObject json;

    public ApiResponse(String body) throws JSONException {
        json = new JSONObject(body);
    }

    public boolean isError() {
        return json.has("error");
    }

    public String getErrorCode() {
        return json.optString("error");
    }

    /**
     * Returns null when "data" is missing or holds an array; getDataList does the same for a
     * missing value or an object.
     */
    public JSONObject getData() {
        return json.optJSONObject("data");
    }

    public JSONArray getDataList() {
        return json.optJSONArray("data");
    }
}
