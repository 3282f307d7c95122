package com.tordemex.konotor.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.layout.MessageRelativeLayout;

/** Reloads the open chat screen when a new message has been received. */
public class MessageBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    KonotorFeedbackActivity activity = MessageRelativeLayout.getMessageActivity();
    if (activity != null) {
      activity.reloadData();
    }
  }
}
