/*
 * Pulls the conversation's messages from the chat server and saves, marked read, those whose alias
 * the store does not have. Nothing is fetched until a conversation alias is stored. If any message
 * was added, onPostExecute finds the message list inside the given view and refreshes its
 * MessageListAdapter.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.tordemex.konotor.access.K;
import com.tordemex.konotor.adapter.MessageListAdapter;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.store.MessageStore;
import com.tordemex.konotor.util.HttpUtils;
import com.tordemex.konotor.util.LogUtils;

import java.net.URLEncoder;

/**
 * Reads the conversation's messages from the chat server, stores those the device lacks and then
 * refreshes the message list inside the given view.
 */
public class UpdateFeedbackScreenTask extends AsyncTask<Void, Void, Boolean> {
  private Context context;
  private View view;

  @Override
  protected Boolean doInBackground(Void... params) {
    MessageStore store = new MessageStore(context);
    String alias = store.getConversationAlias();
    if (alias == null) {
      return false;
    }
    try {
      boolean added = false;
      // The alias is URL-encoded as UTF-8, so characters such as & or spaces cannot break the
      // query string.
      for (JsonElement e : HttpUtils.get(context, "/messages?conversation="
          + URLEncoder.encode(alias, "UTF-8")).getAsJsonArray("messages")) {
        Message m = HttpUtils.GSON.fromJson(e, Message.class);
        // Messages are matched by alias only. One already on the device is left as stored, even if
        // the server's copy differs.
        if (store.findByAlias(m.getAlias()) == null) {
          // arrives while the screen is open
          m.setRead(true);
          store.saveMessage(m);
          added = true;
        }
      }
      return added;
    } catch (Exception e) {
      LogUtils.logException(e);
      return false;
    }
  }

  @Override
  protected void onPostExecute(Boolean added) {
    // A null view, a missing list or an adapter of another type just skips the refresh.
    ListView list = view == null ? null : (ListView) view.findViewById(K.id.conversation_haed_list);
    if (added && list != null && list.getAdapter() instanceof MessageListAdapter) {
      ((MessageListAdapter) list.getAdapter()).refresh();
    }
  }

  public static class Builder {
    private final UpdateFeedbackScreenTask task = new UpdateFeedbackScreenTask();

    public Builder context(Context v) { task.context = v; return this; }
    public Builder view(View v) { task.view = v; return this; }

    public UpdateFeedbackScreenTask build() { return task; }
  }
}
