/*
 * Each public request method builds a Volley request for baseUrl plus the path and adds it to one
 * shared queue, created on first use from the application instance. JSON calls go through send and
 * binary downloads through requestBytes. Both take their headers from withToken, which reads the
 * token only when Volley asks for the headers. Results and errors come back through the listeners
 * passed in, delivered by Volley on the main thread.
 */
package com.aldatix.managers;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.aldatix.EdafApplication;
import com.aldatix.shared.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Volley client of the sales API. Paths are relative to the base URL (system property
 * "sales.api.url", else the production address; tests and hosts may call setBaseUrl). Every call
 * sends the access token as the Authorization header; errors, HTTP 401 included, go to the
 * caller's ErrorListener (BaseActivity.conSessionErrorListener turns 401 into a new login).
 */
public class ConnectionManager {

    /**
     * Read once when the class loads; after setBaseUrl, every later request uses the new address,
     * since each one joins the base URL and path anew.
     */
    private static String baseUrl = System.getProperty("sales.api.url", "https://salesapi.example/api/");
    private static String accessToken;
    private static RequestQueue queue;

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /** Falls back to the token stored at login, so a restarted process stays signed in. */
    public static String getAccessToken() {
        // Only null triggers the lookup; an empty stored value is kept as it is and not read again
        // until setAccessToken(null).
        if (accessToken == null) accessToken = AppUtils.getStringPreference("accessToken", "");
        return accessToken;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static void getRequest(String path, Response.Listener<? super JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, path, null, listener, errorListener);
    }

    public static void postRequest(String path, JSONObject body, Response.Listener<? super JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, path, body, listener, errorListener);
    }

    public static void putRequest(String path, JSONObject body, Response.Listener<? super JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.PUT, path, body, listener, errorListener);
    }

    public static void deleteRequest(String path, JSONObject body, Response.Listener<? super JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.DELETE, path, body, listener, errorListener);
    }

    /** GET of a binary body (PDFs) with extra headers. */
    public static void requestBytes(String path, final Map<String, String> headers, final Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        // The full URL is fixed when the request is built, so changing the base URL later doesn't
        // move requests already queued.
        queue().add(new Request<byte[]>(Request.Method.GET, baseUrl + path, errorListener) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // The body bytes are passed on unparsed, with cache entries taken from the
                // response headers.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                listener.onResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                return withToken(headers);
            }
        });
    }

    private static void send(int method, String path, JSONObject body, final Response.Listener<? super JSONObject> listener, Response.ErrorListener errorListener) {
        // The method reference adapts the wider listener to the JSONObject listener that
        // JsonObjectRequest takes.
        queue().add(new JsonObjectRequest(method, baseUrl + path, body, listener::onResponse, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return withToken(null);
            }
        });
    }

    private static Map<String, String> withToken(Map<String, String> headers) {
        // Copies the caller's headers so their map is never changed; an Authorization entry of the
        // caller's is replaced by the token.
        Map<String, String> all = headers == null ? new HashMap<>() : new HashMap<>(headers);
        all.put("Authorization", getAccessToken());
        return all;
    }

    private static synchronized RequestQueue queue() {
        // Synchronized so two threads asking at once still share one queue.
        if (queue == null) queue = Volley.newRequestQueue(EdafApplication.getInstance());
        return queue;
    }
}
