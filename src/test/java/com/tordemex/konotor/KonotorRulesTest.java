/*
 * Checks the chat's boundary rules under Robolectric using the shared base helpers. The rules
 * covered are blank input, duplicate marketing pushes, marketing status reports, messages that
 * arrive while the inbox is open, and a refused microphone. statusPosted scans the server's
 * marketing status reports for one with the given marketing id and the named flag set to 1.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.tordemex.konotor.access.K;
import com.tordemex.konotor.store.MessageStore;
import com.tordemex.konotor.util.LogUtils;
import com.tordemex.konotor.util.SettingsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Set;

public class KonotorRulesTest extends KonotorTestBase {

  private boolean statusPosted(long id, String flag) {
    for (JsonObject s : server.marketingStatuses()) {
      if (s.get("marketingId").getAsLong() == id && s.get(flag).getAsInt() == 1) return true;
    }
    return false;
  }

  @Test
  public void blankMessageIsNeitherStoredNorSent() throws Exception {
    KonotorFeedbackActivity a = open();
    ((EditText) a.findViewById(K.id.m_message_reply_text_bt)).setText("   ");
    touch(a.findViewById(K.id.m_message_send_bt), MotionEvent.ACTION_UP);
    assertTrue(rows(a).isEmpty());
    assertTrue(new MessageStore(app).getMessages().isEmpty());
    // There is nothing to poll for, so a short sleep gives any stray background send time to reach
    // the server before the test checks that no conversation exists.
    Thread.sleep(200);
    assertNull(server.conversationOf(SettingsUtils.getUserAlias(app)));
  }

  @Test
  public void marketingMessageIsDeliveredOnceThenSeenAndClearedWhenInboxOpens() throws Exception {
    // Marketing notifications are keyed by conversation and marketing id joined with an
    // underscore, here c1_42.
    int id = LogUtils.notificationId("c1_42");
    MessageNotifier.postMessageNotification(push("mk1", "c1", "42"), nm, app);
    MessageNotifier.postMessageNotification(push("mk2", "c1", "42"), nm, app); // same marketing id
    assertNotNull(shadowOf(nm).getNotification(id));
    // One notification only, and mk2 is never stored, because a push repeating a known marketing
    // id is dropped.
    assertEquals(1, shadowOf(nm).size());
    assertNull(new MessageStore(app).findByAlias("mk2"));
    // The marketing id stays listed as unread until the inbox is opened.
    assertEquals(Set.of(42L), new MessageStore(app).getUnreadMarketingIds());
    await(() -> statusPosted(42, "delivered"));

    // Opening the chat screen must cancel the notification, clear the unread ids and report seen
    // to the server.
    open();
    assertNull(shadowOf(nm).getNotification(id));
    assertTrue(new MessageStore(app).getUnreadMarketingIds().isEmpty());
    await(() -> statusPosted(42, "seen"));
  }

  @Test
  public void tappedMarketingNotificationReportsClickAndOpensItsUrl() throws Exception {
    MessageNotifier.postMessageNotification(push("mk3", "c1", "7")
        .putExtra("kon_m_url", "https://example.org/offer"), nm, app);
    // Takes the tap intent from the only notification and launches the activity it names.
    Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
    KonotorNotificationActionActivity a =
        Robolectric.buildActivity(KonotorNotificationActionActivity.class, tap).create().get();
    // That activity must forward the URL as an ACTION_VIEW intent, remove the notification and
    // report a click.
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/offer", view.getDataString());
    assertEquals(0, shadowOf(nm).size());
    await(() -> statusPosted(7, "clicked"));
  }

  @Test
  public void messageArrivingWhileInboxIsOpenIsListedWithoutNotification() {
    KonotorFeedbackActivity a = open();
    MessageNotifier.postMessageNotification(push("m5", "c1", null), nm, app);
    // Idling the main looper delivers pending work to the open screen before the checks run.
    shadowOf(Looper.getMainLooper()).idle();
    // While the inbox is open, the push is listed but no notification is posted.
    assertEquals(0, shadowOf(nm).size());
    assertEquals(List.of("Hi m5"), rows(a)); // reloaded by the broadcast
  }

  @Test
  public void refusedMicrophoneKeepsVoiceOff() {
    KonotorFeedbackActivity a = open();
    // Simulates the user denying RECORD_AUDIO in the permission dialog.
    a.onRequestPermissionsResult(100, new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_DENIED});
    // The denial is remembered: a newly opened screen hides the voice button and the speaker
    // toggle and shows the text send button.
    KonotorFeedbackActivity again = open();
    assertEquals(View.INVISIBLE, again.findViewById(K.id.m_message_reply_voice_bt).getVisibility());
    assertEquals(View.VISIBLE, again.findViewById(K.id.m_message_send_bt).getVisibility());
    assertEquals(View.INVISIBLE, again.findViewById(K.id.speakerToggle_img).getVisibility());
  }
}
