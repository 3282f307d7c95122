/*
 * Acts on the choice made in the picture-source menu. Action id 2 opens the gallery picker through
 * the activity. Any other id starts the camera app with an output file the activity creates, under
 * the activity's camera request code.
 */
package com.tordemex.konotor;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.tordemex.konotor.util.LogUtils;
import com.tordemex.menu.PopupActionMenu;

/** Item 1 takes a picture with the camera, item 2 picks one from the gallery. */
final class PictureSourceListener implements PopupActionMenu.OnActionItemClickListener {
  private final KonotorFeedbackActivity activity;

  PictureSourceListener(KonotorFeedbackActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(PopupActionMenu source, int pos, int actionId) {
    if (actionId == 2) {
      activity.pickImage();
      return;
    }
    // A failure while creating the file or starting the camera is only logged, and no picture
    // request is started.
    try {
      Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(activity.createImageFile()));
      activity.startActivityForResult(capture, KonotorFeedbackActivity.REQUEST_CAMERA_CAPTURE);
    } catch (Exception e) {
      LogUtils.logException(e);
    }
  }
}
