/*
 * Volley POST request that sends a JSON object as its body and hands the reply to the listener as
 * text. parseNetworkResponse decodes the body on Volley's worker thread with the charset from the
 * response headers, and deliverResponse passes the result to the listener kept by the constructor.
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

public class LoginRequest extends JsonRequest<String> {

    private Response.Listener<String> listener;

    public LoginRequest(String url, JSONObject json, Response.Listener<String> responseListener,
                         Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, json.toString(), responseListener, errorListener);
        listener = responseListener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> result;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Only a reply made of exactly this one character is singled out.
            String badResponse = String.valueOf((char)21);
            // Example: a body of just that character becomes ""; any other body, including an
            // empty one, is passed on unchanged. The null cache entry keeps the result out of
            // Volley's cache.
            result = (jsonString.equals(badResponse)) ? Response.success("", null) : Response.success(jsonString, null);
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
