/*
 * Volley POST request that sends a JSON object and reduces the reply to a true or false outcome
 * for the listener. The body is decoded with the charset from the response headers on Volley's
 * worker thread, and deliverResponse passes the flag to the listener kept by the constructor.
 */
package com.bf.cabcontrol.net.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class RecordRequest extends JsonRequest<Boolean> {

    private Response.Listener<Boolean> listener;

    public RecordRequest(String url, JSONObject json, Response.Listener<Boolean> responseListener,
                         Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, json.toString(), responseListener, errorListener);
        listener = responseListener;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Response<Boolean> result;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            String badResponse = String.valueOf((char)21);
            // Only a body equal to the single character of value 21 gives false; any other body,
            // even an empty one, gives true, and nothing is cached.
            result = (jsonString.equals(badResponse)) ? Response.success(false, null) : Response.success(true, null);
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(Boolean response) {
        listener.onResponse(response);
    }
}
