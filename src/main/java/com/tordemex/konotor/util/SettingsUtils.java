/*
 * Reads and writes the library's options in the private "konotor_settings" preferences, each
 * getter with its own default when unset. initialize loads the speaker choice into the static
 * field and creates a random user alias once; that alias, the package name as app alias and the
 * conversation alias kept by MessageStore make up the Conversation and the extra fields of
 * marketing status reports sent through HttpUtils. Writes use commit, so they are on disk when the
 * call returns.
 */
package com.tordemex.konotor.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.google.gson.JsonObject;
import com.tordemex.konotor.access.K;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.store.MessageStore;

import java.io.File;
import java.util.UUID;

/** Konotor's settings, kept in the "konotor_settings" shared preferences. */
public final class SettingsUtils {
  /** Whether voice messages play through the speaker (true) or the ear piece. */
  public static boolean speakerPhoneEnabled = true;

  private SettingsUtils() { }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("konotor_settings", Context.MODE_PRIVATE);
  }

  /**
   * The chat server's base url: the system property "konotor.server.url" when set, otherwise the
   * string resource konotor_server_url.
   */
  public static String getServerUrl(Context context) {
    // The resource string is looked up on every call even when the property is set, since it is
    // the default argument; callers append paths such as "/marketing".
    return System.getProperty("konotor.server.url",
        context.getString(K.string.konotor_server_url));
  }

  /** Reads the stored speaker choice and gives this device a user alias on first use. */
  public static void initialize(Context context) {
    // Defaults to true when the choice was never saved.
    speakerPhoneEnabled = prefs(context).getBoolean("SpeakerPhoneEnabled", true);
    // Only the first run stores an alias, so it stays the same across launches; before initialize
    // runs, getUserAlias returns null.
    if (getUserAlias(context) == null) {
      prefs(context).edit().putString("UserAlias", UUID.randomUUID().toString()).commit();
    }
  }

  public static void setupActivity(Activity activity) {
    // While this activity is in front, the volume keys change the media stream.
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  public static void savePreference(String key, boolean value, Context context) {
    prefs(context).edit().putBoolean(key, value).commit();
  }

  public static String getUserAlias(Context context) {
    return prefs(context).getString("UserAlias", null);
  }

  public static String getAppAlias(Context context) {
    return context.getPackageName();
  }

  /** The conversation held with the server, or null before one exists. */
  public static Conversation getConversation(Context context) {
    // Null until MessageStore.saveMessage has stored a host conversation alias.
    String alias = new MessageStore(context).getConversationAlias();
    if (alias == null) {
      return null;
    }
    return new Conversation.Builder().alias(alias)
        .conversationHostUserAlias(getUserAlias(context)).appAlias(getAppAlias(context)).build();
  }

  public static boolean isFullScreen(Context context) {
    return prefs(context).getBoolean("FullScreen", false);
  }

  /** Voice is off when the feature is off or the user refused the microphone. */
  public static boolean isVoiceDisabled(Context context) {
    // Either flag alone is enough, e.g. the feature enabled but VoiceDisabled true still gives
    // true.
    return isVoiceFeatureDisabled(context) || prefs(context).getBoolean("VoiceDisabled", false);
  }

  public static void setVoiceDisabled(Context context, boolean disabled) {
    savePreference("VoiceDisabled", disabled, context);
  }

  public static boolean isVoiceFeatureDisabled(Context context) {
    return prefs(context).getBoolean("VoiceFeatureDisabled", false);
  }

  public static boolean isReplyDisabled(Context context) {
    return prefs(context).getBoolean("ReplyDisabled", false);
  }

  public static boolean isPictureDisabled(Context context) {
    return prefs(context).getBoolean("PictureDisabled", false);
  }

  public static Boolean isReverseOrder(Context context) {
    return prefs(context).getBoolean("ReverseOrder", false);
  }

  public static boolean shouldLaunchAppOnExit(Context context) {
    return prefs(context).getBoolean("LaunchMainActivityOnFinish", false);
  }

  public static File getPictureDir(Context context) {
    return new File(context.getFilesDir(), "konotor_pictures");
  }

  public static File getCameraPictureDir(Context context) {
    // The external cache dir is null when external storage isn't available, so the internal cache
    // is used instead.
    File dir = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir()
        : context.getCacheDir(), "konotor_camera");
    // The result of mkdirs is ignored; it is also false when the dir already exists.
    dir.mkdirs();
    return dir;
  }

  public static int getDefaultNotificationPriority(Context context) {
    return prefs(context).getInt("NotificationPriority", 0);
  }

  public static int getNotificationIcon(Context context) {
    return prefs(context).getInt("NotificationIcon", 0);
  }

  public static boolean useDefaultNotificationIcon(Context context) {
    // Unlike the other flags here, this one defaults to true.
    return prefs(context).getBoolean("UseDefaultNotificationIcon", true);
  }

  public static int getLargeNotificationIcon(Context context) {
    return prefs(context).getInt("LargeNotificationIcon", 0);
  }

  public static boolean keepLaunchIntentForUrl(Context context) {
    return prefs(context).getBoolean("KeepLaunchIntentForUrl", false);
  }

  public static boolean isNotificationSoundDisabled(Context context) {
    return prefs(context).getBoolean("NotificationSoundDisabled", false);
  }

  /** Reports a marketing message's status to the server in the background. */
  public static void postMarketingStatus(final Context context, MarketingMessageStatus status) {
    // The status fields are serialized on the calling thread, then the user and app aliases are
    // added, replacing any same-named fields.
    final JsonObject body = HttpUtils.GSON.toJsonTree(status).getAsJsonObject();
    body.addProperty("userAlias", getUserAlias(context));
    body.addProperty("appAlias", getAppAlias(context));
    HttpUtils.inBackground(new Runnable() {
      @Override
      public void run() {
        try {
          // A failed report is only logged and not retried.
          HttpUtils.post(context, "/marketing", body);
        } catch (Exception e) {
          LogUtils.logException(e);
        }
      }
    });
  }
}
