/*
 * Backs the chat screen's message list with a BaseAdapter that draws each stored message as a
 * single TextView. refresh reloads the list from MessageStore, reverses it when the settings ask
 * for reverse order, and notifies the list. getView then styles each row by sender, wires voice
 * rows to AudioPlaybackTask and adds picture thumbnails from a per-adapter cache.
 */
package com.tordemex.konotor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.asynctask.AudioPlaybackTask;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.store.MessageStore;
import com.tordemex.konotor.util.ImageLoader;
import com.tordemex.konotor.util.SettingsUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows each message as one text row: the user's own on the right, the others on the left. A tap
 * on a voice row plays it; a picture row shows its thumbnail beside the words.
 */
public class MessageListAdapter extends BaseAdapter {
  private final Context context;
  private final int textViewId;
  /**
   * Not final, because refresh replaces it with a fresh list from the store instead of editing the
   * list passed in.
   */
  private List<Message> messages;
  private final KonotorFeedbackActivity activity;
  /** Picture rows' thumbnails by message alias, each read from its file once. */
  private final Map<String, Bitmap> thumbs = new HashMap<>();

  public MessageListAdapter(Context context, int textViewId, List<Message> messages,
      KonotorFeedbackActivity activity) {
    this.context = context;
    this.textViewId = textViewId;
    this.messages = messages;
    this.activity = activity;
  }

  /** Reloads the messages from the store, in the screen's order. */
  public void refresh() {
    messages = new MessageStore(context).getMessages();
    if (SettingsUtils.isReverseOrder(context)) {
      Collections.reverse(messages);
    }
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return messages.size();
  }

  @Override
  public Message getItem(int position) {
    return messages.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are just positions, so they shift whenever refresh reorders or adds messages.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row is reused as it is. Every attribute below is set again on each call,
    // including the click listener and the left drawable, so nothing from its previous message
    // carries over.
    TextView row = convertView != null ? (TextView) convertView : new TextView(context);
    row.setId(textViewId);
    final Message m = getItem(position);
    // A row counts as the user's own when its sender alias equals this device's user alias. A null
    // sender, or a sender such as the welcome message's "konotor", is shown as someone else's.
    boolean own = m.getMessageUserAlias() != null
        && m.getMessageUserAlias().equals(SettingsUtils.getUserAlias(context));
    row.setGravity(own ? Gravity.RIGHT : Gravity.LEFT);
    row.setTextColor(own ? Color.rgb(0, 70, 140) : Color.BLACK);
    row.setPadding(24, 12, 24, 12);
    // Type 2 (voice) shows the text with its length, e.g. "Voice Message (7s)". Tapping the row
    // stops anything playing, then plays the message's binary url.
    if (m.getMessageType() == 2) {
      row.setText(m.getText() + " (" + m.getDurationInSecs() + "s)");
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AudioPlaybackTask.stopAll();
          new AudioPlaybackTask(activity.getApplicationContext()).execute(m.getBinaryUrl());
        }
      });
    } else {
      row.setText(m.getText());
      row.setOnClickListener(null);
    }
    // Only type 3 rows load a thumbnail, and only once per alias. A null result is stored too, so
    // containsKey stays true and the load is not repeated for that alias.
    if (m.getMessageType() == 3 && !thumbs.containsKey(m.getAlias())) {
      thumbs.put(m.getAlias(), ImageLoader.loadBitmap(context, m.getPicThumbUrl(), "thumb_" + m.getAlias()));
    }
    // The cache is looked up for every row, so non-picture rows normally get null and have their
    // left drawable cleared.
    Bitmap thumb = thumbs.get(m.getAlias());
    row.setCompoundDrawablesWithIntrinsicBounds(thumb == null ? null
        : new BitmapDrawable(context.getResources(), thumb), null, null, null);
    return row;
  }
}
