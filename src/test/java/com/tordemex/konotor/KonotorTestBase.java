/*
 * Gives each chat test a fresh local chat server, the application context and the notification
 * manager. It also provides helpers for opening the chat screen, touching views, reading list
 * rows, building push intents and polling. Every screen that open creates is remembered, so the
 * After step can tear each one down before the server stops.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.server.ChatServerStub;
import com.tordemex.konotor.util.SettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the chat-server stand-in on a free loopback port and points the client at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class KonotorTestBase {
  ChatServerStub server;
  Application app;
  NotificationManager nm;
  /**
   * Every controller created by open, kept so that stopServer can pause, stop and destroy each
   * one.
   */
  private final List<ActivityController<KonotorFeedbackActivity>> opened = new ArrayList<>();

  @Before
  public void startServer() throws Exception {
    server = new ChatServerStub();
    server.start(0);
    System.setProperty("konotor.server.url", server.url());
    app = RuntimeEnvironment.getApplication();
    nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    SettingsUtils.initialize(app);
  }

  @After
  public void stopServer() {
    for (ActivityController<KonotorFeedbackActivity> c : opened) {
      // Activities are destroyed first, then the server is stopped, and then the property is
      // cleared so no later test inherits this address.
      c.pause().stop().destroy();
    }
    server.stop();
    System.clearProperty("konotor.server.url");
  }

  /** Lets background work and the main looper run until the condition holds (at most 10 s). */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 200 rounds, each sleeping 50 ms and then idling the main looper, with the condition
    // checked before each round. A condition that turns true after 3 rounds ends in about 150 ms;
    // one that never holds fails the final assertion after about 10 s.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  /** Opens the chat screen the way the app does, through Konotor.launchFeedbackScreen. */
  KonotorFeedbackActivity open() {
    // A plain host activity is needed because launchFeedbackScreen starts the chat screen from an
    // activity. The intent it started is then built into the real screen, and setup runs create,
    // start and resume.
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    Konotor.getInstance(host).launchFeedbackScreen(host);
    Intent started = shadowOf(host).getNextStartedActivity();
    opened.add(Robolectric.buildActivity(KonotorFeedbackActivity.class, started).setup());
    return opened.get(opened.size() - 1).get();
  }

  static void touch(View v, int action) {
    // A touch at (0,0) with zero times and no meta state; only the action is varied by callers.
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
  }

  static List<String> rows(KonotorFeedbackActivity a) {
    // Reads the texts straight from the list's adapter, so rows need not be laid out; every item
    // must be a Message.
    ListAdapter adapter = ((ListView) a.findViewById(com.tordemex.konotor.access.K.id.conversation_haed_list)).getAdapter();
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      texts.add(((Message) adapter.getItem(i)).getText());
    }
    return texts;
  }

  static Intent push(String alias, String conversation, String marketingId) {
    // Builds the kon_ extras of a chat push: message alias, conversation, text and body both set
    // to "Hi " plus the alias, kon_m_he set to Support, type 1, creation time 1000 and sender
    // agent.
    Intent push = new Intent().putExtra("kon_m", alias).putExtra("kon_c", conversation)
        .putExtra("kon_m_text", "Hi " + alias).putExtra("kon_m_he", "Support")
        .putExtra("kon_m_bo", "Hi " + alias).putExtra("kon_message_type", "1")
        .putExtra("kon_created_mill", "1000").putExtra("kon_message_userid", "agent");
    // A marketing id is added only when one is given, which turns the push into a marketing
    // message.
    return marketingId == null ? push : push.putExtra("kon_message_marketingid", marketingId);
  }
}
