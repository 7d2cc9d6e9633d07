/*
 * Holds two helpers for plug-ins. The first is a queued request that remembers its caller's code
 * and reports its answer through the plug-in host. The second is a one-shot HTTP form post. The
 * post task takes its fields either from a caller's map or from a client id, a func name and a
 * JSON object. It then runs on a new thread and hands success or failure back on the main looper,
 * so fields must be set before execute.
 */
package com.velverel.plugin;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The plug-ins' request queue items and their HTTP task.
 */
public class BaseUtil {

    /**
     * One queued request: the caller's request code, the step to run and that step's data.
     */
    public static class RequestListItem {
        /**
         * This is the game's request code; result passes it on, and the host drops a negative one.
         */
        private final int requestCode;
        private final int func;
        private final Object pluginParam;
        private final JSONObject params;

        public RequestListItem(int requestCode, int func, Object pluginParam, JSONObject params) {
            this.requestCode = requestCode;
            this.func = func;
            this.pluginParam = pluginParam;
            this.params = params;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getFunc() {
            return func;
        }

        public Object getPluginParam() {
            return pluginParam;
        }

        public JSONObject getParams() {
            return params;
        }

        public void result(int code, String result) {
            PluginUtils.onPluginResultAsync(requestCode, code, result);
        }
    }

    public interface TaskCallback {
        void onTaskCallback(boolean isSuccess, String retResult);
    }

    /**
     * Posts its fields as a form off the main thread, then calls back on the main thread: success
     * with the body for HTTP 200, else failure with the status or the error's text.
     */
    public static class HttpRequestTask {
        private final String url;
        private final TaskCallback callback;
        /**
         * Starts empty, so a task executed without fields posts an empty body.
         */
        private Map<String, String> params = new LinkedHashMap<>();

        public HttpRequestTask(String url, TaskCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        /**
         * Keeps the caller's map itself, so changes made to that map before the worker thread
         * reads it show up in the posted form.
         */
        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        public void setGenerateParams(int clientId, String func, JSONObject fields) {
            // Replaces any earlier fields. clientId and func come first because the map keeps
            // insertion order, and a JSON key named clientId or func overwrites their values.
            params = new LinkedHashMap<>();
            params.put("clientId", String.valueOf(clientId));
            params.put("func", func);
            if (fields != null) {
                Iterator<String> it = fields.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // optString turns numbers and booleans into text, so {"level":1} posts
                    // level=1.
                    params.put(key, fields.optString(key));
                }
            }
        }

        public void execute() {
            // The handler is bound to the main looper whatever thread calls execute, so the
            // callback always runs on the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    String result;
                    try {
                        result = post();
                        success = true;
                    } catch (Exception e) {
                        // Some exceptions carry no message, so toString supplies the class name
                        // instead; for a non-200 reply this is the status, for example "404".
                        result = e.getMessage() != null ? e.getMessage() : e.toString();
                    }
                    final boolean isSuccess = success;
                    final String retResult = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTaskCallback(isSuccess, retResult);
                        }
                    });
                }
            }).start();
        }

        private String post() throws Exception {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> field : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Both key and value are URL-encoded as UTF-8, so a value "a b&c" goes out as
                // a+b%26c; a null value is sent as the text null.
                form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200, including other 2xx codes, is a failure whose
                    // message is the number.
                    throw new Exception(String.valueOf(status));
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } finally {
                // Runs after success and after every exception, once the streams are closed.
                connection.disconnect();
            }
        }
    }
}
