/*
 * Dismisses the given picture dialog when its close button is clicked, so the picture shown there
 * is dropped without being sent.
 */
package com.tordemex.konotor;

import android.app.Dialog;
import android.view.View;

/** Closes the picture dialog without sending. */
final class DialogCloseListener implements View.OnClickListener {
  private final Dialog dialog;

  DialogCloseListener(KonotorFeedbackActivity activity, Dialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
  }
}
