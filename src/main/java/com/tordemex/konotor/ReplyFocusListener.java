package com.tordemex.konotor;

import android.view.View;

/**
 * While the reply field has focus the send button replaces the voice button; onBackPressed puts
 * them back. The picture button stays as it is.
 */
final class ReplyFocusListener implements View.OnFocusChangeListener {
  private final KonotorFeedbackActivity activity;
  private final View sendButton;

  ReplyFocusListener(KonotorFeedbackActivity activity, View sendButton, View cameraButton) {
    this.activity = activity;
    this.sendButton = sendButton;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      sendButton.setVisibility(View.VISIBLE);
      activity.voiceButton.setVisibility(View.INVISIBLE);
    }
  }
}
