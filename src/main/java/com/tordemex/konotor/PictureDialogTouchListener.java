/*
 * Closes the picture dialog when the user touches outside it. The constructor sets the window flag
 * that makes the system deliver outside touches as ACTION_OUTSIDE, then attaches this listener to
 * the dialog's decor view.
 */
package com.tordemex.konotor;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/** Watches touches outside the picture dialog and closes it on one. */
final class PictureDialogTouchListener implements View.OnTouchListener {
  private final Dialog dialog;

  PictureDialogTouchListener(KonotorFeedbackActivity activity, Dialog dialog) {
    this.dialog = dialog;
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    dialog.getWindow().getDecorView().setOnTouchListener(this);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
      dialog.dismiss();
      return true;
    }
    // Other touches are not consumed, so the dialog's own handling of them goes on as usual.
    return false;
  }
}
