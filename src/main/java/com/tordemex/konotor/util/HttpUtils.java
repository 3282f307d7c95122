/*
 * Exchanges JSON objects with the chat server over HttpURLConnection, at the base url from
 * SettingsUtils.getServerUrl plus a path. post writes the Gson-serialized body as UTF-8 and get
 * just opens the connection with its default GET; both hand off to read, which turns any status
 * other than 200 into an IOException and parses the body as a JsonObject. The calls block, so
 * callers run them through inBackground on AsyncTask's shared thread pool.
 */
package com.tordemex.konotor.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** JSON over HTTP to the chat server named by SettingsUtils.getServerUrl. */
public final class HttpUtils {
  public static final Gson GSON = new Gson();

  private HttpUtils() { }

  public static void inBackground(Runnable job) {
    AsyncTask.THREAD_POOL_EXECUTOR.execute(job);
  }

  public static JsonObject post(Context context, String path, JsonObject body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(SettingsUtils.getServerUrl(context) + path)
        .openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    OutputStream out = c.getOutputStream();
    out.write(GSON.toJson(body).getBytes("UTF-8"));
    out.close();
    return read(c);
  }

  public static JsonObject get(Context context, String path) throws IOException {
    return read((HttpURLConnection) new URL(SettingsUtils.getServerUrl(context) + path)
        .openConnection());
  }

  private static JsonObject read(HttpURLConnection c) throws IOException {
    try {
      // Any other success code, such as 201 or 204, is also rejected.
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Chat server answered " + c.getResponseCode());
      }
      return GSON.fromJson(new String(readAll(c.getInputStream()), "UTF-8"), JsonObject.class);
    } finally {
      // Runs after both a parsed reply and a thrown error.
      c.disconnect();
    }
  }

  public static byte[] readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      // Ends when read returns -1 at end of stream; the stream is closed in the finally block
      // either way.
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
