package com.tordemex.konotor;

import android.view.View;

/** The header's back arrow acts as the back key. */
final class BackButtonListener implements View.OnClickListener {
  private final KonotorFeedbackActivity activity;

  BackButtonListener(KonotorFeedbackActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.onBackPressed();
  }
}
