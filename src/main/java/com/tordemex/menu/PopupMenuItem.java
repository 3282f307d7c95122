package com.tordemex.menu;

import android.graphics.drawable.Drawable;

/** One entry of a PopupActionMenu: its action id, title and icon. */
public class PopupMenuItem {
  final int actionId;
  final String title;
  final Drawable icon;

  public PopupMenuItem(int actionId, String title, Drawable icon) {
    this.actionId = actionId;
    this.title = title;
    this.icon = icon;
  }
}
