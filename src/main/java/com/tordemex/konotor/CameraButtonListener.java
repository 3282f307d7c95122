/*
 * Handles a click on the chat screen's picture button. The screen's keyboard is hidden first, then
 * the popup menu is shown anchored to the clicked view.
 */
package com.tordemex.konotor;

import android.view.View;

import com.tordemex.menu.PopupActionMenu;

/** Opens the menu choosing where a picture comes from. */
final class CameraButtonListener implements View.OnClickListener {
  private final KonotorFeedbackActivity activity;
  private final PopupActionMenu menu;

  CameraButtonListener(KonotorFeedbackActivity activity, PopupActionMenu menu) {
    this.activity = activity;
    this.menu = menu;
  }

  @Override
  public void onClick(View v) {
    activity.hideKeyboard();
    menu.show(v);
  }
}
