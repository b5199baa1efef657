/*
 * Sends GET and POST requests to paths under one base URL through a single OkHttp client,
 * returning JSON objects or streaming raw response bytes into a caller's OutputStream. Each method
 * builds the full URL the same way and runs the call synchronously on the calling thread. A
 * non-2xx status becomes a null or false result rather than an exception. The constructor also
 * installs a process-wide default cookie manager.
 */
package com.jalderex.bts;

import android.net.Uri;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONWebClient {

    private static final Logger sLogger = LoggerFactory.getLogger(JSONWebClient.class);

    private String mBaseURL;
    private OkHttpClient mClient;

    public static final MediaType MEDIA_TYPE_JSON
            = MediaType.parse("application/json");


    public JSONWebClient(String baseURL) throws KeyManagementException, NoSuchAlgorithmException {

        mBaseURL = baseURL;

        mClient = new OkHttpClient();
        // CookieHandler.setDefault is global to the process, so each new client replaces the
        // default cookie handler set by an earlier one.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
    }

    public JSONObject executeGET(String urlPath) throws IOException, JSONException {
        JSONObject jsonResponse = null;
        // appendEncodedPath adds urlPath as already-encoded text, so callers must escape special
        // characters themselves; a path of a/b becomes base/a/b.
        String urlString = Uri.parse(mBaseURL).buildUpon()
                .appendEncodedPath(urlPath)
                .build().toString();

        sLogger.debug("executing GET from URL " + urlString);

        Request request = new Request.Builder()
                .url(urlString)
                .build();

        // execute blocks until the response arrives and throws IOException on network failure, so
        // these methods must not run on the main thread.
        Response response = mClient.newCall(request).execute();
        sLogger.debug("got response " + response.code() + " " + response.message());
        if(response.isSuccessful()){
            // Throws JSONException if the successful body is not a single JSON object.
            jsonResponse = new JSONObject(response.body().string());
        }
        return jsonResponse;
    }


    public JSONObject executePOST(String urlPath, JSONObject body) throws IOException, JSONException {
        JSONObject jsonResponse = null;
        String bodyString = body.toString();
        String urlString = Uri.parse(mBaseURL).buildUpon()
                .appendEncodedPath(urlPath)
                .build().toString();

        sLogger.debug("executing POST to URL " + urlPath + " with body " + bodyString);

        Request request = new Request.Builder()
                .url(urlString)
                .post(RequestBody.create(MEDIA_TYPE_JSON, bodyString))
                .build();

        Response response = mClient.newCall(request).execute();
        sLogger.debug("got response " + response.code() + " " + response.message());

        if(response.isSuccessful()){
            jsonResponse = new JSONObject(response.body().string());
        }
        return jsonResponse;
    }


    public boolean executeGET(String urlPath, OutputStream output) throws IOException, JSONException {
        boolean success = false;
        String urlString = Uri.parse(mBaseURL).buildUpon()
                .appendEncodedPath(urlPath)
                .build().toString();

        sLogger.debug("executing GET from URL " + urlString);

        Request request = new Request.Builder()
                .url(urlString)
                .build();

        Response response = mClient.newCall(request).execute();
        sLogger.debug("got response " + response.code() + " " + response.message());
        if(response.isSuccessful()){
            InputStream in = response.body().byteStream();

            byte[] buffer = new byte[100 * 1024];// 100kB
            int read = 0;
            // Copies in chunks until read signals end of stream with -1. The output stream is
            // flushed but left open for the caller to close.
            while ((read = in.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
            success = true;
        }
        return success;
    }
}
