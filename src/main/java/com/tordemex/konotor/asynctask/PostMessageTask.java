/*
 * Posts one conversation's pending messages to the chat server's /messages endpoint as a single
 * JSON body. The voice file, picture and thumbnail are embedded as Base64 strings when given. The
 * task is configured through its Builder and runs off the main thread. doInBackground stores the
 * server's conversation alias if the device has none, stamps it on every sent message with upload
 * state 1 and saves each one. onPostExecute asks the chat activity to reload when that succeeded.
 */
package com.tordemex.konotor.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.store.MessageStore;
import com.tordemex.konotor.util.HttpUtils;
import com.tordemex.konotor.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Sends a conversation's new messages, with an optional voice file and picture, to the chat
 * server; on success marks them uploaded under the conversation alias the server answers.
 */
public class PostMessageTask extends AsyncTask<Void, Void, Boolean> {
  private String voiceFilePath;
  private Context context;
  private Conversation conversation;
  private String picMimeType;
  private String thumbMimeType;
  private InputStream picStream;
  private InputStream thumbStream;
  private Activity activity;

  @Override
  protected Boolean doInBackground(Void... params) {
    try {
      JsonObject body = new JsonObject();
      body.addProperty("appAlias", conversation.getAppAlias());
      body.addProperty("userAlias", conversation.getConversationHostUserAlias());
      body.addProperty("conversationAlias", conversation.getAlias());
      body.add("messages", HttpUtils.GSON.toJsonTree(conversation.getMessages()));
      // The voice part is skipped when no path is given or the file no longer exists, so a text
      // message posts without it.
      if (voiceFilePath != null && new File(voiceFilePath).exists()) {
        body.addProperty("voice", encode(new FileInputStream(voiceFilePath)));
      }
      if (picStream != null) {
        body.addProperty("pic", encode(picStream));
        body.addProperty("picMimeType", picMimeType);
      }
      if (thumbStream != null) {
        body.addProperty("thumb", encode(thumbStream));
        body.addProperty("thumbMimeType", thumbMimeType);
      }
      // Any exception in this block, such as a failed request, is logged and returns false, and
      // the activity is then not reloaded.
      JsonObject answer = HttpUtils.post(context, "/messages", body);
      JsonElement alias = answer.get("conversationAlias");
      MessageStore store = new MessageStore(context);
      // The stored alias is set only once. The alias from the answer is still written into each
      // message below, even when the store already had one.
      if (store.getConversationAlias() == null) {
        store.setConversationAlias(alias.getAsString());
      }
      for (Message m : conversation.getMessages()) {
        m.setHostConversationAlias(alias.getAsString());
        // Upload state 1 is set only after the server has answered; the message is then saved
        // again with the server's conversation alias.
        m.setUploadState(1);
        store.saveMessage(m);
      }
      return true;
    } catch (Exception e) {
      LogUtils.logException(e);
      return false;
    }
  }

  private static String encode(InputStream in) throws Exception {
    // NO_WRAP keeps the Base64 text on one line, so it fits inside a JSON string without line
    // breaks.
    return Base64.encodeToString(HttpUtils.readAll(in), Base64.NO_WRAP);
  }

  @Override
  protected void onPostExecute(Boolean sent) {
    // The instanceof test also covers a null activity, because instanceof is false for null.
    if (sent && activity instanceof KonotorFeedbackActivity) {
      ((KonotorFeedbackActivity) activity).reloadData();
    }
  }

  /**
   * Each setter writes straight into the one task instance, and build returns that same object.
   * Because it is an AsyncTask, a built task can be executed only once.
   */
  public static class Builder {
    private final PostMessageTask task = new PostMessageTask();

    public Builder voiceFilePath(String v) { task.voiceFilePath = v; return this; }
    public Builder context(Context v) { task.context = v; return this; }
    public Builder conversation(Conversation v) { task.conversation = v; return this; }
    public Builder picMimeType(String v) { task.picMimeType = v; return this; }
    public Builder thumbMimeType(String v) { task.thumbMimeType = v; return this; }
    public Builder picStream(InputStream v) { task.picStream = v; return this; }
    public Builder thumbStream(InputStream v) { task.thumbStream = v; return this; }
    public Builder activity(Activity v) { task.activity = v; return this; }

    public PostMessageTask build() { return task; }
  }
}
