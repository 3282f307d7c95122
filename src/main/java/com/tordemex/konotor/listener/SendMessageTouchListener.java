/*
 * Sends the reply field's text when the send button is released; its static send method is the
 * shared path for both text and voice messages. send fills in the message's alias, sender and
 * time, saves it in MessageStore, calls the screen's callback synchronously, then starts a
 * PostMessageTask for a one-message Conversation.
 */
package com.tordemex.konotor.listener;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.access.K;
import com.tordemex.konotor.asynctask.PostMessageTask;
import com.tordemex.konotor.asynctask.support.bundle.ResultBundles;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.store.MessageStore;
import com.tordemex.konotor.util.LogUtils;
import com.tordemex.konotor.util.SettingsUtils;

import java.util.ArrayList;
import java.util.List;

/** Sends the typed reply as a text message when the send button is released. */
public class SendMessageTouchListener implements View.OnTouchListener {
  private final Context context;
  private final String conversationAlias;
  private final KonotorFeedbackActivity activity;
  private final Handler.Callback callback;

  public SendMessageTouchListener(Context context, String conversationAlias,
      KonotorFeedbackActivity activity, Handler.Callback callback) {
    this.context = context;
    this.conversationAlias = conversationAlias;
    this.activity = activity;
    this.callback = callback;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Down and move events are consumed but ignored, so one press sends exactly once, on release.
    if (event.getAction() != MotionEvent.ACTION_UP) {
      return true;
    }
    EditText reply = (EditText) activity.findViewById(K.id.m_message_reply_text_bt);
    String text = reply.getText().toString();
    // blank messages are not sent
    if (text.trim().isEmpty()) {
      return true;
    }
    Message m = new Message();
    m.setText(text);
    m.setMessageType(1);
    // The field is cleared before sending; its text is already in the message.
    reply.setText("");
    send(context, activity, callback, conversationAlias, m, "kon_m_t", null);
    return true;
  }

  /**
   * Stores the user's message, tells the screen under eventKey and posts it (with the voice file,
   * if any) to the chat server.
   */
  static void send(Context context, KonotorFeedbackActivity activity, Handler.Callback callback,
      String conversationAlias, Message m, String eventKey, String voiceFilePath) {
    String userAlias = SettingsUtils.getUserAlias(context);
    // The alias joins the user alias and the current milliseconds; for example, user alias u42
    // gives u42_ followed by the millisecond count.
    m.setAlias(userAlias + "_" + System.currentTimeMillis());
    m.setHostConversationAlias(conversationAlias);
    m.setMessageUserAlias(userAlias);
    // Own messages are stored as read and saved before posting, so the list can show them at once
    // even if the upload fails. PostMessageTask saves them again on success.
    m.setRead(true);
    m.setCreatedMillis(LogUtils.currentTimestamp());
    new MessageStore(context).saveMessage(m);

    android.os.Message msg = new android.os.Message();
    msg.setData(ResultBundles.create(eventKey, 1));
    // The callback runs on the caller's thread with a bundle mapping eventKey to 1.
    // FeedbackUpdateCallback, for one, ignores the bundle and just refreshes the list.
    callback.handleMessage(msg);

    List<Message> list = new ArrayList<Message>();
    list.add(m);
    Conversation c = new Conversation.Builder().alias(conversationAlias)
        .conversationHostUserAlias(userAlias).messages(list)
        .appAlias(SettingsUtils.getAppAlias(context)).build();
    LogUtils.executeTask(new PostMessageTask.Builder().voiceFilePath(voiceFilePath)
        .context(context).conversation(c).activity(activity).build());
  }
}
