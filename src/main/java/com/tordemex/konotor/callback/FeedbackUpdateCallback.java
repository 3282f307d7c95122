/*
 * Handler callback that refreshes the message list adapter on any message and ignores the
 * message's contents. It returns false without refreshing when it has no adapter or the activity
 * is finishing, so a closing screen is not redrawn.
 */
package com.tordemex.konotor.callback;

import android.os.Handler;
import android.os.Message;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.adapter.MessageListAdapter;

/** Refreshes the message list when a task or listener reports a change. */
public class FeedbackUpdateCallback implements Handler.Callback {
  private final MessageListAdapter adapter;
  private final KonotorFeedbackActivity activity;

  public FeedbackUpdateCallback(MessageListAdapter adapter, KonotorFeedbackActivity activity) {
    this.adapter = adapter;
    this.activity = activity;
  }

  @Override
  public boolean handleMessage(Message msg) {
    if (adapter == null || activity.isFinishing()) {
      return false;
    }
    adapter.refresh();
    return true;
  }
}
