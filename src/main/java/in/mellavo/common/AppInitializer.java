/*
 * Sends form-encoded POST requests to the game's server, on a new thread for each call, and routes
 * the reply two ways. A 200 response body goes first to GameSpecificBridge.handleServerResponse
 * and then to the callback's onSuccess. Any other status, or any exception, reaches only the
 * callback's onFailure as a VolleyError. The callback is read when sendRequest is called, so setup
 * must come before the request it should serve. Both callbacks run on the worker thread, not the
 * main thread.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import in.mellavo.GameSpecificBridge;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Client for the game's server: posts form-encoded parameters off the main thread and hands the
 * answer to GameSpecificBridge and to the callback set with setup. When the system property
 * in.mellavo.server is set, it takes the place of the url's scheme and host.
 */
public class AppInitializer {
    private static Context context;
    private final String url;
    private ResponseCallback callback;

    public AppInitializer(String url) {
        this.url = url;
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }

    public void setup(ResponseCallback callback) {
        this.callback = callback;
    }

    public void sendRequest(String controller, String action, HashMap<String, String> params) {
        // Copied now, so a later setup call cannot change which callback this request reports to.
        final ResponseCallback callback = this.callback;
        new Thread(() -> {
            try {
                StringBuilder form = new StringBuilder();
                // HashMap order decides the field order. An empty map posts an empty body, and a
                // null key or value makes encode throw, which ends in onFailure.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                URL target = new URL(url);
                String server = System.getProperty("in.mellavo.server");
                // getFile keeps the path and the query, so a url ending in /api/x?v=1 posts to
                // /api/x?v=1 on the server named by the property.
                if (server != null) target = new URL(server + target.getFile());
                HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Any status but 200, including the other 2xx codes, counts as a failure; the
                // controller and action appear only in this message and in the log.
                if (status != 200) throw new VolleyError("status " + status + " for " + controller + "/" + action);
                String response = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                GameSpecificBridge.handleServerResponse(response);
                if (callback != null) callback.onSuccess(response);
            } catch (Exception e) {
                Log.i("wordsearch", "server: " + controller + "/" + action + " failed: " + e);
                if (callback != null) callback.onFailure(e instanceof VolleyError ? (VolleyError) e : new VolleyError(e));
            }
        }).start();
    }

    public abstract static class ResponseCallback {
        abstract void onSuccess(String response);

        abstract void onFailure(VolleyError error);
    }
}
