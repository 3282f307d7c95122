package com.tordemex.konotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.store.MessageStore;
import com.tordemex.konotor.util.HttpUtils;
import com.tordemex.konotor.util.LogUtils;
import com.tordemex.konotor.util.SettingsUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/** Entry point of the feedback chat: who the user is, and opening the chat screen. */
public class Konotor {
  private static Konotor instance;

  private Context context;
  private String identifier;
  private final Map<String, String> userMeta = new LinkedHashMap<String, String>();

  private Konotor() { }

  public static synchronized Konotor getInstance(Context context) {
    if (instance == null) {
      instance = new Konotor();
    }
    instance.context = context.getApplicationContext();
    SettingsUtils.initialize(instance.context);
    return instance;
  }

  /** The app's own id for this user, sent with the next update(). */
  public Konotor withIdentifier(String identifier) {
    this.identifier = identifier;
    return this;
  }

  /** A key/value about this user, sent with the next update(). */
  public Konotor withUserMeta(String key, String value) {
    synchronized (userMeta) {
      userMeta.put(key, value);
    }
    return this;
  }

  /** Whether leaving the chat screen opens the app's launch activity. */
  public Konotor withLaunchMainActivityOnFinish(boolean launch) {
    SettingsUtils.savePreference("LaunchMainActivityOnFinish", launch, context);
    return this;
  }

  /** A message from the support side shown at the top of the chat once it opens. */
  public Konotor withWelcomeMessage(String text) {
    context.getSharedPreferences("konotor_settings", Context.MODE_PRIVATE).edit()
        .putString("WelcomeMessage", text).commit();
    return this;
  }

  /** Sends the identifier and user meta to the chat server in the background. */
  public void update() {
    final Context ctx = context;
    final JsonObject body = new JsonObject();
    body.addProperty("appAlias", SettingsUtils.getAppAlias(ctx));
    body.addProperty("userAlias", SettingsUtils.getUserAlias(ctx));
    body.addProperty("identifier", identifier);
    synchronized (userMeta) {
      body.add("meta", HttpUtils.GSON.toJsonTree(userMeta));
    }
    HttpUtils.inBackground(new Runnable() {
      @Override
      public void run() {
        try {
          JsonObject answer = HttpUtils.post(ctx, "/user", body);
          MessageStore store = new MessageStore(ctx);
          if (store.getConversationAlias() == null) {
            store.setConversationAlias(answer.get("conversationAlias").getAsString());
          }
        } catch (Exception e) {
          LogUtils.logException(e);
        }
      }
    });
  }

  public void launchFeedbackScreen(Activity activity) {
    String welcomeMessage = context.getSharedPreferences("konotor_settings", Context.MODE_PRIVATE)
        .getString("WelcomeMessage", null);
    if (welcomeMessage != null) {
      MessageStore store = new MessageStore(context);
      String alias = "welcome_" + welcomeMessage.hashCode();
      if (store.findByAlias(alias) == null) {
        store.saveMessage(new Message.Builder().alias(alias).messageType(1).text(welcomeMessage)
            .messageUserAlias("konotor").createdMillis(LogUtils.currentTimestamp()).build());
      }
    }
    activity.startActivity(new Intent(activity, KonotorFeedbackActivity.class));
  }
}
