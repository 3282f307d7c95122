/*
 * Connects the picture dialog's send button to the activity. The click hands the full picture
 * file, its thumbnail file and the decoded bitmap to sendPicWithoutVoice, then dismisses the
 * dialog.
 */
package com.tordemex.konotor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;

/** Sends the picture shown in the dialog, then closes the dialog. */
final class SendPictureListener implements View.OnClickListener {
  private final KonotorFeedbackActivity activity;
  /**
   * The files and the bitmap are fixed when the dialog is built, so each dialog sends exactly the
   * picture it showed.
   */
  private final File picFile;
  private final File thumbFile;
  private final Bitmap bitmap;
  private final Dialog dialog;

  SendPictureListener(KonotorFeedbackActivity activity, File picFile, File thumbFile, Bitmap bitmap,
      Dialog dialog) {
    this.activity = activity;
    this.picFile = picFile;
    this.thumbFile = thumbFile;
    this.bitmap = bitmap;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    activity.sendPicWithoutVoice(picFile, thumbFile, bitmap);
    dialog.dismiss();
  }
}
