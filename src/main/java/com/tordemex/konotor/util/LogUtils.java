package com.tordemex.konotor.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.tordemex.konotor.asynctask.PostMessageTask;
import com.tordemex.konotor.store.MessageStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Small helpers of the chat screen: logging, notification ids, streams and task start. */
public final class LogUtils {
  public static final String MESSAGE_RECEIVED = "com.tordemex.konotor.message.received";
  public static final Void[] DEFAULT_PARAMS = new Void[0];

  private LogUtils() { }

  public static void logException(Exception e) {
    Log.e("Konotor", String.valueOf(e), e);
  }

  /** The notification id for a key, the same for every caller with the same key. */
  public static int notificationId(String key) {
    return String.valueOf(key).hashCode();
  }

  public static IntentFilter messageIntentFilter() {
    return new IntentFilter(MESSAGE_RECEIVED);
  }

  /** Stores the count of unread messages under "UnreadCount" in the konotor settings. */
  public static void refreshState(Context context) {
    context.getSharedPreferences("konotor_settings", Context.MODE_PRIVATE).edit()
        .putInt("UnreadCount", new MessageStore(context).getUnreadCount()).commit();
  }

  public static void onMessageNotified(Context context) {
    refreshState(context);
  }

  /** Opens a "file://" url (or a plain path) as a stream. */
  public static InputStream openFileStream(String url) throws IOException {
    return new FileInputStream(url.startsWith("file://") ? url.substring(7) : url);
  }

  public static InputStream openUriStream(Uri uri, Context context) throws IOException {
    return context.getContentResolver().openInputStream(uri);
  }

  public static long currentTimestamp() {
    return System.currentTimeMillis();
  }

  public static void executeTask(PostMessageTask task) {
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DEFAULT_PARAMS);
  }

  public static void showMessage(String text, Context context) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
  }
}
