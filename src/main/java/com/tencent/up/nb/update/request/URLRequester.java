/*
 * Sends a GET on a new thread per call and delivers exactly one onResult with a code and text.
 * resolve swaps the scheme and host for the nb.server property when it is set. getUrl checks the
 * resulting URL before starting the thread. The thread maps 200 to the body, 302 to the Location
 * header, other statuses to themselves, and I/O failures to -1.
 */
package com.tencent.up.nb.update.request;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.up.nb.common.FuncUtils;
import com.tencent.up.nb.common.TLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 异步GET请求。系统属性 nb.server（如 http://127.0.0.1:8080）设置后，请求地址的协议和主机换成它，
 * 路径和参数不变；不设置时使用代码中的地址。
 */
public class URLRequester {
    public static final String SERVER_PROPERTY = "nb.server";
    public static final int RET_SUCCESS = 0;
    public static final int RET_REDIRECT = 302;
    public static final int RET_NETWORK_ERROR = -1;

    static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String rest = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (uri.getEncodedQuery() != null) {
            rest += "?" + uri.getEncodedQuery();
        }
        return server + rest;
    }

    /**
     * @return false 当请求无法发起（地址不合法）
     */
    public static boolean getUrl(String url, final IURLRequestListener listener) {
        final URL requestUrl;
        try {
            requestUrl = new URL(resolve(url));
        } catch (MalformedURLException | NullPointerException e) {
            TLog.e("URLRequester", "bad url " + url);
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = RET_NETWORK_ERROR;
                String result = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) requestUrl.openConnection();
                    // Redirects are not followed, so a 302 reaches the listener together with its
                    // Location header.
                    connection.setInstanceFollowRedirects(false);
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        ret = RET_SUCCESS;
                        result = read(connection.getInputStream());
                    } else if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                        ret = RET_REDIRECT;
                        result = connection.getHeaderField("Location");
                    } else {
                        // Other statuses pass through unchanged; for example, 404 results in
                        // onResult(404, null).
                        ret = code;
                    }
                } catch (IOException e) {
                    TLog.e("URLRequester", "getUrl " + requestUrl + " " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // The listener runs on the request thread, not on the main thread.
                if (listener != null) {
                    listener.onResult(ret, result);
                }
            }
        }, "URLRequester").start();
        return true;
    }

    private static String read(InputStream in) throws IOException {
        // Closes the stream in every case and decodes the whole body as UTF-8.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FuncUtils.copyStream(input, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
