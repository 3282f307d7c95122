/*
 * Root view class of the chat screen that also keeps a static weak reference to the chat activity
 * registered last. MessageBroadcastReceiver reads it to reload an open screen. Because the
 * reference is weak, a destroyed activity can be collected, and getMessageActivity then returns
 * null.
 */
package com.tordemex.konotor.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.tordemex.konotor.KonotorFeedbackActivity;

import java.lang.ref.WeakReference;

/** Root layout of the chat screen; holds the chat activity now in front. */
public class MessageRelativeLayout extends RelativeLayout {
  private static WeakReference<KonotorFeedbackActivity> messageActivity =
      new WeakReference<KonotorFeedbackActivity>(null);

  public MessageRelativeLayout(Context context) {
    super(context);
  }

  public MessageRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public static void setMessageActivity(KonotorFeedbackActivity activity) {
    messageActivity = new WeakReference<KonotorFeedbackActivity>(activity);
  }

  public static KonotorFeedbackActivity getMessageActivity() {
    return messageActivity.get();
  }
}
