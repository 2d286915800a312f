/*
 * Holds a parsed HTTP reply: its status code, headers, and a body that is either a JSON object or
 * a JSON array, plus optional user data attached after construction. The constructor used decides
 * which body getter returns null.
 */
package com.dordenix.aether.internal;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AetherResponse {

    final int mStatusCode;
    /**
     * Not final, because AetherRequest sets it after the response is built.
     */
    JSONObject mUserData = null;
    final Map<String, String> mResponseHeaders;
    final JSONObject mResponseObj;
    final JSONArray mResponseArr;

    public AetherResponse(int statusCode, Map<String, String> headers, JSONObject data)
    {
        mStatusCode = statusCode;
        mResponseHeaders = headers;
        mResponseObj = data;
        mResponseArr = null;
    }

    public AetherResponse(int statusCode, Map<String, String> headers, JSONArray data)
    {
        mStatusCode = statusCode;
        mResponseHeaders = headers;
        mResponseObj = null;
        mResponseArr = data;
    }

    /**
     * Null when this response was built from a JSONObject.
     */
    public JSONArray getJSONArray() {
        return mResponseArr;
    }

    public JSONObject getJSONObject()
    {
        return mResponseObj;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }

    public JSONObject getUserData()
    {
        return mUserData;
    }

    public void setUserData(JSONObject obj)
    {
        mUserData = obj;
    }
}
