/*
 * Runs the feedback chat end to end under Robolectric. Each test opens the chat screen through the
 * base-class helpers, acts on its views or on push intents, then checks the listed rows, the local
 * MessageStore, the notifications and what the local chat server received. Server-side checks poll
 * with await because sending happens on background work. sent and hasSent look up a message of a
 * given type in the current user's conversation on that server. Covered here are text, voice and
 * picture messages, camera file handling, the speaker toggle, push notifications and the update
 * call.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tordemex.konotor.access.K;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.store.MessageStore;
import com.tordemex.konotor.util.SettingsUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class KonotorJobsTest extends KonotorTestBase {

  /**
   * Finds the conversation the server holds for this device's user alias and returns its first
   * message of the given type, or null when none matches.
   */
  private JsonObject sent(int type) {
    List<JsonObject> msgs = server.messages(server.conversationOf(SettingsUtils.getUserAlias(app)));
    for (JsonObject m : msgs) {
      if (m.get("messageType").getAsInt() == type) return m;
    }
    return null;
  }

  private boolean hasSent(int type) {
    // Checks that the server has a conversation for the alias before searching it, so polling can
    // start before the first message exists.
    return server.conversationOf(SettingsUtils.getUserAlias(app)) != null && sent(type) != null;
  }

  @Test
  public void feedbackScreenShowsStoredWelcomeAndServerMessages() throws Exception {
    MessageStore store = new MessageStore(app);
    // This message sits in the local store under conversation conv-9, and the server reply below
    // goes to that same conversation, so opening the screen has to merge both sources.
    store.saveMessage(new Message.Builder().alias("old").hostConversationAlias("conv-9")
        .messageType(1).text("Stored hello").createdMillis(1L).build());
    server.reply("conv-9", "agent", "How can we help?");
    Konotor.getInstance(app).withWelcomeMessage("Welcome to English Dost");
    KonotorFeedbackActivity a = open();
    // Three rows are expected: the stored message first, then the welcome text and the agent reply
    // in either order, as containsAll allows.
    await(() -> rows(a).size() == 3);
    assertEquals("Stored hello", rows(a).get(0));
    assertTrue(rows(a).containsAll(List.of("Welcome to English Dost", "How can we help?")));
  }

  @Test
  public void textMessageIsListedAndReachesServer() throws Exception {
    KonotorFeedbackActivity a = open();
    EditText reply = a.findViewById(K.id.m_message_reply_text_bt);
    reply.setText("My lesson froze");
    // The send button is driven by a raw ACTION_UP touch rather than a click.
    touch(a.findViewById(K.id.m_message_send_bt), MotionEvent.ACTION_UP);
    assertEquals(List.of("My lesson froze"), rows(a));
    // The reply box must be emptied once the message is listed.
    assertEquals("", reply.getText().toString());
    // Waits for two things: the type 1 message on the server and the conversation alias saved
    // locally. That alias must then equal the server's conversation for this user.
    await(() -> hasSent(1) && new MessageStore(app).getConversationAlias() != null);
    assertEquals("My lesson froze", sent(1).get("text").getAsString());
    assertEquals(server.conversationOf(SettingsUtils.getUserAlias(app)),
        new MessageStore(app).getConversationAlias());
  }

  @Test
  public void voiceMessageIsRecordedAndSent() throws Exception {
    // Granting RECORD_AUDIO up front lets pressing the voice button start a recording.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    KonotorFeedbackActivity a = open();
    // Pressing with ACTION_DOWN starts the recording, which leaves exactly one file in the
    // konotor_voice folder.
    touch(a.findViewById(K.id.m_message_reply_voice_bt), MotionEvent.ACTION_DOWN);
    File[] recording = new File(app.getFilesDir(), "konotor_voice").listFiles();
    assertEquals(1, recording.length);
    byte[] audio = {1, 2, 3, 4};
    // Known bytes are written into that file so the upload can be compared byte for byte.
    try (FileOutputStream out = new FileOutputStream(recording[0])) {
      out.write(audio); // what the microphone would have written
    }
    // Releasing the button ends the recording and sends it; the row shows the fixed label checked
    // below.
    touch(a.findViewById(K.id.m_message_reply_voice_bt), MotionEvent.ACTION_UP);
    assertEquals(List.of("Voice Message"), rows(a));
    await(() -> hasSent(2));
    // The server's stored binary for the type 2 message must be exactly the four bytes written
    // above.
    assertArrayEquals(audio, server.binary(sent(2).get("binaryUrl").getAsString()));
  }

  @Test
  public void pickedPictureIsSent() throws Exception {
    KonotorFeedbackActivity a = open();
    a.findViewById(K.id.konotor_m_message_reply_pic).performClick();
    // The picture button opens a popup: its first child starts the camera (used in the next test)
    // and its second picks from the gallery.
    ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
    menu.getChildAt(1).performClick(); // "Upload from gallery"
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A real 40x30 PNG is served for the content URI, so the picture can be decoded for the
    // thumbnail and the upload.
    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    Uri uri = Uri.parse("content://gallery/1");
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
        () -> new ByteArrayInputStream(png.toByteArray()));
    // Delivering the gallery result opens a dialog, and sending without voice posts the picture.
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    ShadowDialog.getLatestDialog().findViewById(K.id.pic_send_without_voice).performClick();

    assertEquals(List.of("Picture Message"), rows(a));
    ListView list = a.findViewById(K.id.conversation_haed_list);
    // Builds the first row's view from the adapter to inspect its drawables.
    TextView row = (TextView) list.getAdapter().getView(0, null, list);
    assertNotNull(row.getCompoundDrawables()[0]); // the thumbnail beside the words
    await(() -> hasSent(3));
    // The uploaded picture must be non-empty, and a thumbnail URL must accompany it.
    assertTrue(server.binary(sent(3).get("picUrl").getAsString()).length > 0);
    assertNotNull(sent(3).get("picThumbUrl"));
  }

  @Test
  public void cameraPictureFilesAreClosedOnceShown() throws Exception {
    KonotorFeedbackActivity a = open();
    a.findViewById(K.id.konotor_m_message_reply_pic).performClick();
    ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
    Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
    // The camera intent names its output file through EXTRA_OUTPUT, and the test writes the
    // picture there itself.
    File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    try (FileOutputStream out = new FileOutputStream(shot)) { // what the camera app would write
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // A null data intent mirrors a camera that wrote to EXTRA_OUTPUT, so the screen must read the
    // file it chose itself.
    shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
    assertNotNull(ShadowDialog.getLatestDialog().findViewById(K.id.pic_send_without_voice));
    // Lists this process's open file descriptors; none may still point into the camera or picture
    // folders once the send dialog is up.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      String target = fd.getCanonicalPath();
      assertFalse(target, target.contains("konotor_camera") || target.contains("konotor_pictures"));
    }
  }

  @Test
  public void speakerToggleSwitchesAndIsRemembered() {
    KonotorFeedbackActivity a = open();
    ImageView toggle = a.findViewById(K.id.speakerToggle_img);
    // One click turns the speaker off, and both the static flag in SettingsUtils and the icon must
    // change.
    toggle.performClick();
    assertFalse(SettingsUtils.speakerPhoneEnabled);
    assertEquals(K.drawable.speakeroff, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    // A newly opened screen must start with the off icon, so the choice outlives one activity.
    ImageView reopened = open().findViewById(K.id.speakerToggle_img);
    assertEquals(K.drawable.speakeroff, shadowOf(reopened.getDrawable()).getCreatedFromResId());
    // Clicking again restores both the flag and the on icon.
    reopened.performClick();
    assertTrue(SettingsUtils.speakerPhoneEnabled);
    assertEquals(K.drawable.speakeron, shadowOf(reopened.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void pushIsStoredAndNotifiedWithTapOpeningActionActivity() {
    // The kon_m_url and kon_m_label extras give the notification a link.
    Intent push = push("m1", "c1", null).putExtra("kon_m_url", "https://example.org/lesson")
        .putExtra("kon_m_label", "Open");
    // Called directly: this is the same entry point PushReceiver uses for pushes with kon_ extras.
    MessageNotifier.postMessageNotification(push, nm, app);
    assertEquals("Hi m1", new MessageStore(app).findByAlias("m1").getText());
    // Notifications are keyed by LogUtils.notificationId of the conversation alias, so each
    // conversation has its own slot.
    Notification n = shadowOf(nm).getNotification(com.tordemex.konotor.util.LogUtils.notificationId("c1"));
    assertEquals("Support", shadowOf(n).getContentTitle().toString());
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    // A tap goes through KonotorNotificationActionActivity instead of opening the URL directly.
    assertEquals(KonotorNotificationActionActivity.class.getName(), tap.getComponent().getClassName());
  }

  /**
   * Posts a push with a URL and the given konotor_no_save value, then returns the notification
   * stored for that conversation.
   */
  private Notification notifyWithUrl(String alias, String conversation, String url, String noSave) {
    MessageNotifier.postMessageNotification(push(alias, conversation, null).putExtra("kon_m_url", url)
        .putExtra("kon_m_label", "Open").putExtra("konotor_no_save", noSave), nm, app);
    return shadowOf(nm).getNotification(com.tordemex.konotor.util.LogUtils.notificationId(conversation));
  }

  @Test
  public void eachNotificationButtonAndTapOpensItsOwnUrl() {
    // Two notifications in a row: the second one's action button must carry its own URL, not the
    // first one's.
    notifyWithUrl("m1", "c1", "https://example.org/first", "false");
    Notification second = notifyWithUrl("m2", "c2", "https://example.org/second", "false");
    assertEquals("https://example.org/second",
        shadowOf(second.actions[0].actionIntent).getSavedIntent().getStringExtra("kon_m_url"));
    // The same check with konotor_no_save set to true, this time on the tap intent.
    notifyWithUrl("m3", "c3", "https://example.org/third", "true");
    Notification fourth = notifyWithUrl("m4", "c4", "https://example.org/fourth", "true");
    assertEquals("https://example.org/fourth",
        shadowOf(fourth.contentIntent).getSavedIntent().getStringExtra("kon_m_url"));
  }

  @Test
  public void updateDeliversIdentifierAndMeta() throws Exception {
    // update sends the identifier and the meta; the test then polls for the user record on the
    // server and the locally saved conversation alias.
    Konotor.getInstance(app).withIdentifier("user-7").withUserMeta("LEVEL", "3").update();
    String alias = SettingsUtils.getUserAlias(app);
    await(() -> server.user(alias) != null && new MessageStore(app).getConversationAlias() != null);
    assertEquals("user-7", server.user(alias).get("identifier").getAsString());
    assertEquals("3", server.user(alias).getAsJsonObject("meta").get("LEVEL").getAsString());
    assertEquals(server.conversationOf(alias), new MessageStore(app).getConversationAlias());
  }
}
