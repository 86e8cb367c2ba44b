/*
 * Performs one blocking HTTP exchange per call and decodes the body as UTF-8 into a ResponseModel.
 * A 4xx or 5xx answer comes back as a normal response rather than an exception; connection
 * failures surface as IOException.
 */
package plobalapps.android.baselib.network;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import plobalapps.android.baselib.model.ResponseModel;

/** Sends an HTTP request and returns the response body. Call it off the main thread. */
public class ConnectionHelper {
    private static final ConnectionHelper instance = new ConnectionHelper();

    /**
     * The context is ignored, and every call returns the same eagerly created object, which keeps
     * no per-request state.
     */
    public static ConnectionHelper getInstance(Context context) {
        return instance;
    }

    /**
     * @param accessToken sent as a Bearer Authorization header when not empty
     * @param headers     request headers, by name
     */
    public ResponseModel executeRequest(String url, String contentType, String method, String accessToken,
                                        String body, ContentValues headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Allows 15 seconds for connecting and 15 for reading; a timeout propagates to the
            // caller as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", contentType);
            if (!TextUtils.isEmpty(accessToken)) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            // These are set after Content-Type and Authorization, so an entry of the same name in
            // headers replaces those values.
            if (headers != null) {
                for (String name : headers.keySet()) {
                    connection.setRequestProperty(name, headers.getAsString(name));
                }
            }
            // The output stream is opened only for a non-empty body; a null or empty body sends
            // nothing after the headers.
            if (!TextUtils.isEmpty(body)) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Codes of 400 and up are read from the error stream, which can be null when the
            // server sent no body; the response text is then empty.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
            }
            ResponseModel response = new ResponseModel();
            response.setResponse(bytes.toString("UTF-8"));
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
