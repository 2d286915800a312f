/*
 * Sends a Volley request whose body is a JSON object or array, turned into a UTF-8 string, along
 * with headers the caller sets. When the reply arrives, parseNetworkResponse decodes the body with
 * the charset named in the response headers. It then tries to read a JSON object, then a JSON
 * array, and otherwise uses an empty object, attaching any user data already set. On delivery the
 * listener receives the resulting AetherResponse, so setUserData must be called before the
 * response is parsed for that data to appear.
 */
package com.dordenix.aether.internal;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AetherRequest extends Request<AetherResponse> {

    private final static String LOG_TAG = "aether";
    private Map<String, String> mHeaders = new HashMap<>();
    private Response.Listener<AetherResponse> mResponseListener;
    private String mRequestBody;
    /**
     * Attached to the parsed response only when it is non-null at parse time.
     */
    private JSONObject mUserData = null;


    public AetherRequest(int method, String url, JSONObject requestObj, Response.Listener<AetherResponse> responseListener, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        // A null request object leaves the body null, so getBody then returns null.
        if (requestObj != null)
            mRequestBody = requestObj.toString();
        else
            mRequestBody = null;
        mResponseListener = responseListener;
    }

    public AetherRequest(int method, String url, JSONArray requestArr, Response.Listener<AetherResponse> responseListener, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        if (requestArr != null)
            mRequestBody = requestArr.toString();
        else
            mRequestBody = null;
        mResponseListener = responseListener;
    }

    /**
     * Stores one value per header name, with the latest call winning; getHeaders hands out this
     * same map.
     */
    public void addHeader(String name, String value)
    {
        if (mHeaders.containsKey(name))
        {
            mHeaders.remove(name);
        }
        mHeaders.put(name, value);
    }

    @Override
    public byte[] getBody()
    {
        try {
            // UTF-8 here matches the charset declared by getBodyContentType.
            return mRequestBody == null ? null : mRequestBody.getBytes(Charset.forName("UTF-8"));
        } catch (UnsupportedCharsetException e) {
            Log.e(LOG_TAG, "Unsupported charset.", e);
            return null;
        }
    }

    @Override
    public String getBodyContentType()
    {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        // Returns the live map, so headers added later are seen by later reads.
        return mHeaders;
    }

    @Override
    protected Response<AetherResponse> parseNetworkResponse(NetworkResponse response)
    {
        try {
            // The charset comes from the Content-Type response header, and HttpHeaderParser falls
            // back to Volley's default when none is given.
            String jsonData = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            try {
                JSONObject jsonObj = new JSONObject(jsonData);
                AetherResponse aetherResponse = new AetherResponse(response.statusCode, response.headers, jsonObj);
                if (mUserData != null)
                {
                    aetherResponse.setUserData(mUserData);
                }
                return Response.success(aetherResponse, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException jErr) {
                // The body is not a JSON object, so an array such as "[1,2]" is tried next.
                try {
                    JSONArray jsonArr = new JSONArray(jsonData);
                    AetherResponse aetherResponse = new AetherResponse(response.statusCode, response.headers, jsonArr);
                    if (mUserData != null)
                    {
                        aetherResponse.setUserData(mUserData);
                    }
                    return Response.success(aetherResponse, HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException aErr) {
                    // Neither form parses, for example an empty or plain-text body, yet the call
                    // still succeeds with an empty JSONObject, so such replies never reach the
                    // error listener.
                    AetherResponse aetherResponse = new AetherResponse(response.statusCode, response.headers, new JSONObject());
                    if (mUserData != null)
                    {
                        aetherResponse.setUserData(mUserData);
                    }
                    return Response.success(aetherResponse, HttpHeaderParser.parseCacheHeaders(response));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Only a charset name the platform does not know leads here, and it is reported to
            // Volley as an error.
            return Response.error(new VolleyError(e));
        }
    }

    public void setUserData(JSONObject obj)
    {
        mUserData = obj;
    }

    @Override
    protected void deliverResponse(AetherResponse response)
    {
        // With a null listener the parsed response is dropped without notice.
        if (mResponseListener != null)
            mResponseListener.onResponse(response);
    }
}
