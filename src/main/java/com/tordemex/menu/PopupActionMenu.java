/*
 * Shows a list of icon-and-title rows in a focusable popup below an anchor view. Items are added
 * with addItem before show; each show builds a new LinearLayout of TextViews in the given
 * orientation from the current items and a new PopupWindow stored in the window field. Clicking a
 * row dismisses that window and then passes the row's position and action id to the listener, when
 * one is set.
 */
package com.tordemex.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A small popup of icon-and-title items shown below an anchor view. */
public class PopupActionMenu {
  public interface OnActionItemClickListener {
    void onItemClick(PopupActionMenu source, int pos, int actionId);
  }

  private final Context context;
  private final int orientation;
  private final List<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
  /**
   * May stay null; a click then only dismisses the popup.
   */
  private OnActionItemClickListener listener;
  private PopupWindow window;

  /** orientation is LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1). */
  public PopupActionMenu(Context context, int orientation) {
    this.context = context;
    this.orientation = orientation;
  }

  public void addItem(PopupMenuItem item) {
    items.add(item);
  }

  public void setOnItemClickListener(OnActionItemClickListener listener) {
    this.listener = listener;
  }

  public void show(View anchor) {
    LinearLayout content = new LinearLayout(context);
    content.setOrientation(orientation);
    content.setBackgroundColor(Color.WHITE);
    for (int i = 0; i < items.size(); i++) {
      // Final copies so each click handler keeps its own row's position and item.
      final int pos = i;
      final PopupMenuItem item = items.get(i);
      TextView row = new TextView(context);
      row.setText(item.title);
      row.setTextColor(Color.BLACK);
      row.setPadding(24, 16, 24, 16);
      // The icon goes left of the title; a null icon leaves the row text only.
      row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Dismissed before the listener runs, so the listener may call show again and replace
          // window.
          window.dismiss();
          if (listener != null) {
            listener.onItemClick(PopupActionMenu.this, pos, item.actionId);
          }
        }
      });
      content.addView(row);
    }
    window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, true);
    window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    window.showAsDropDown(anchor);
  }
}
