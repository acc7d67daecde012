package com.welvoza.iiyh.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Talks JSON with the content and member services: a GET whose reply is read as a JSON object, or
 * a POST of a JSON object. Error replies (4xx, 5xx) are read as well, since they carry the code
 * and message the screens show.
 */
public class JsonHandler {
    static final int TIMEOUT = 15000;

    /**
     * Returns the reply, or null when the request or the parse fails.
     */
    public static JSONObject getJson(String url) {
        try {
            return read(open(url));
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject SendHttpPost(String url, JSONObject data) throws Exception {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(data.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return read(connection);
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private static JSONObject read(HttpURLConnection connection) throws Exception {
        try {
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new JSONObject(new String(readAll(in), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
