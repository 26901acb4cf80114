/*
 * Exposes a uni-app JS method that POSTs a JSON body to a given URL on a background thread and
 * streams the reply back through one callback. On HTTP 200, each response line goes out as {data:
 * line} through invokeAndKeepAlive, which keeps the callback usable, and a final invoke with
 * complete true ends the stream. Any other status produces one result holding status, the full
 * body as error, and complete. An exception produces one result holding only msg.
 */
package com.wy.wy_stream;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class StreamModule extends UniModule {
    private static final String TAG = "StreamModule";

    /**
     * inputData should hold url, with optional data and headers objects; a missing url makes the
     * URL constructor throw inside the thread, which is reported as msg.
     */
    @UniJSMethod(uiThread = false)
    public void post(JSONObject inputData, UniJSCallback callback) {
        String url = inputData.getString("url");
        JSONObject data = inputData.getJSONObject("data");
        JSONObject headers = inputData.getJSONObject("headers");

        Log.d(TAG, "请求地址: " + url);
        Log.d(TAG, "请求数据: " + data);
        // Only header names are logged, since values may carry credentials
        Log.d(TAG, "请求头: " + (headers == null ? null : headers.keySet()));

        // Reading blocks until the server closes the stream, so the work runs on its own thread
        // and every callback fires from that thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");

                // Custom headers are applied after the default, so a Content-Type entry here
                // replaces application/json.
                if (headers != null) {
                    for (Map.Entry<String, Object> entry : headers.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }

                if (data != null) {
                    String body = data.toJSONString();
                    Log.d(TAG, "写入请求体: " + body);
                    conn.getOutputStream().write(body.getBytes("UTF-8"));
                }

                conn.connect();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "HTTP响应码: " + responseCode);
                Log.d(TAG, "连接成功，开始读取响应...");

                // Only exactly 200 streams; a 201, for example, lands in the else branch and
                // arrives as one result whose error field holds the body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    // readLine strips line endings, so blank separator lines are forwarded as
                    // empty data strings.
                    while ((line = reader.readLine()) != null) {
                        Log.d(TAG, "收到行: " + line);
                        JSONObject result = new JSONObject();
                        result.put("data", line);
                        callback.invokeAndKeepAlive(result);
                    }
                    reader.close();
                    Log.d(TAG, "读取结束，调用 complete");

                    // The non-keep-alive invoke releases the callback, so it must come after the
                    // last line.
                    callback.invoke(new JSONObject().fluentPut("complete", true));
                } else {
                    // Below 400 the body comes from the input stream; an error with no body has no error stream and reads as empty.
                    InputStream errorStream = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
                    StringBuilder errorBody = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) errorBody.append(line);
                    reader.close();

                    Log.e(TAG, "非200响应: " + errorBody);

                    JSONObject result = new JSONObject();
                    result.put("status", responseCode);
                    result.put("error", errorBody.toString());
                    result.put("complete", true);
                    callback.invoke(result);
                }
            } catch (Exception e) {
                Log.e(TAG, "发生异常: " + e.getMessage(), e);
                JSONObject result = new JSONObject();
                // Failure results carry no status or complete key, and one raised mid-stream
                // follows the data results already sent.
                result.put("msg", e.getMessage());
                callback.invoke(result);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                    Log.d(TAG, "连接已断开");
                }
            }
        }).start();
    }
}
