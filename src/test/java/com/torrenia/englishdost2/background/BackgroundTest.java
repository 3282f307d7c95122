/*
 * Exercises the app's background work against a local BackendStub, whose URL reaches the app
 * through the backend.url system property. Covered are the periodic sync adapter, SyncTask's
 * upload and skip rules, the daily reminder alarm and its notification service, push broadcasts,
 * session-end logging and the install referrer. setUp resets the app's singletons and sets the
 * stub's latest version to 99; tearDown clears the property and stops the stub. Tests seed
 * preferences, database rows and recording files, run services or tasks directly, then read what
 * the stub received or what the app stored.
 */
package com.torrenia.englishdost2.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncContext;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.stmt.SelectIterator;
import com.tordemex.konotor.store.MessageStore;
import com.tordemex.konotor.util.LogUtils;
import com.torrenia.englishdost2.RegistrationIntentService;
import com.torrenia.englishdost2.TestSupport;
import com.torrenia.englishdost2.activities.ActivityStartup;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.media.EventLogger;
import com.torrenia.englishdost2.server.BackendStub;
import com.torrenia.englishdost2.services.BackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Sync with the backend stand-in, the daily reminder, push messages, the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private static final String AUTHORITY = "com.torrenia.englishdost2";
    /**
     * One day in milliseconds, used to backdate recordings.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Application app;
    private SharedPreferences prefs;
    /**
     * JUnit makes a new test instance per test, so each test gets its own stub.
     */
    private final BackendStub backend = new BackendStub();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE);
        backend.start(0);
        backend.setLatestAppVersion(99);
        System.setProperty("backend.url", backend.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.url");
        backend.stop();
    }

    /**
     * Writes a file named name under Sentences on external storage, holding "voice " followed by
     * the name, and backdates its modified time by age milliseconds so the sync's age rules can be
     * tested.
     */
    private File recording(String name, long age) throws Exception {
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Sentences"), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("voice " + name).getBytes());
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /** Runs an IntentService as the system does, until its work is done. */
    private static void runIntentService(Class<? extends android.app.IntentService> type, Intent intent,
                                         java.util.function.BooleanSupplier done) throws Exception {
        // Creates the service and delivers one start command. The work finishes off the main
        // thread, so the helper waits on done instead of returning right away.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        TestSupport.await(done);
    }

    @Test
    public void periodicSyncSendsProgressUploadsRecordingAndStoresLatestVersion() throws Exception {
        // Skips the introduction page and selects the drag-and-drop mode before startup runs.
        prefs.edit().putBoolean("DISPLAY_APP_INTRODUCTION_PAGE", false).putInt("ONOFF", 2).commit();
        Robolectric.buildActivity(ActivityStartup.class).setup();
        Account account = new Account("sync_englishdost", AUTHORITY);
        // Startup must register a periodic sync every 43200 seconds, which is 12 hours.
        assertEquals(43200L, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
        runIntentService(RegistrationIntentService.class, new Intent(), () -> prefs.contains("GCM_REG_ID"));

        DatabaseHelper db = DatabaseHelper.getInstance(app);
        Conversation first = db.getConversationDao().queryForId(1);
        // Calling doInBackground directly writes the rows at once, without a thread, so they exist
        // before the sync runs.
        new ConversationResultTask(app, 80, 3).doInBackground(first);
        new SentenceResponseTask(app, db.getSentenceDao().queryForAll().get(0), 1, 3, 1, 90,
                1000, 2000, 3000, 4000, false, "hello").doInBackground();
        EventLogger.getInstance(app).saveEvent("LESSON_END", "conversationID=1");
        // Three days old, so the sync must upload it and then remove it.
        File old = recording("1_2.wav", 3 * DAY);
        // current Android refuses the telephony id to ordinary apps
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);

        // the framework binds the manifest's sync service and starts a sync on its adapter
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        // The sync service must be the one the manifest declares for the SyncAdapter action.
        ResolveInfo info = app.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA);
        assertEquals(SyncService.class.getName(), info.serviceInfo.name);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(bind));
        CountDownLatch finished = new CountDownLatch(1);
        // The adapter is called as the system UID, as the framework would call it.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, AUTHORITY, account, new Bundle());
        // onFinished counts the latch down. The test fails if the sync has not finished within 20
        // seconds.
        assertTrue(finished.await(20, TimeUnit.SECONDS));

        // The stub stores users by the id the app saved as NEW_USER_ID.
        JsonObject user = backend.user(prefs.getString("NEW_USER_ID", ""));
        assertEquals(prefs.getString("GCM_REG_ID", ""), user.get("gcmRegId").getAsString());
        JsonObject result = user.getAsJsonArray("conversationResults").get(0).getAsJsonObject();
        assertEquals(80, result.get("score").getAsInt());
        assertEquals("hello", user.getAsJsonArray("sentenceResponces").get(0).getAsJsonObject()
                .get("speechTotext").getAsString());
        assertTrue(user.getAsJsonArray("events").toString().contains("LESSON_END"));
        assertArrayEquals("voice 1_2.wav".getBytes(), backend.file("1_2.wav"));
        // The second number in the file name is sent as sentenceId: "1_2.wav" gives "2".
        assertEquals("2", backend.fileMetadata("1_2.wav").get("sentenceId").getAsString());
        assertFalse(old.exists());
        assertEquals(99, prefs.getInt("LATEST_APP_VERSION", 0));

        // With LATEST_APP_VERSION now stored, a later start must show a popup window.
        Robolectric.buildActivity(ActivityStartup.class).setup();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void dailyAlarmPostsTheReminderWhoseTapOpensTheApp() throws Exception {
        prefs.edit().putBoolean("DISPLAY_APP_INTRODUCTION_PAGE", false).putInt("ONOFF", 2).commit();
        Robolectric.buildActivity(ActivityStartup.class).setup();
        TestSupport.nextStarted();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the reminder alarm that startup scheduled.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedService();
        // Skips any other services that startup started until the notification service's intent is
        // found.
        while (!started.getComponent().getClassName().equals(NotificationService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // A wake lock must be held from the alarm until the notification service finishes, and
        // then released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        runIntentService(NotificationService.class, started, () -> shadowOf(nm).size() == 1);
        TestSupport.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());

        Notification reminder = shadowOf(nm).getNotification(7);
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(ActivityStartup.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("FromNotification", false));
        // Tapping the reminder opens startup with FromNotification set, which must go straight to
        // conversation 1.
        Robolectric.buildActivity(ActivityStartup.class, tap).setup();
        Intent next = TestSupport.nextStarted();
        assertEquals(1, next.getIntExtra("conversationID", 0));
    }

    @Test
    public void anEveningStartSetsTheReminderForLaterNotAtOnce() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // Chooses an offset that puts local time at 20:xx. For example, at 09 UTC, (44 - 9) % 24 =
        // 11, and GMT+11 gives 20:00. The old zone is restored in finally even if startup throws.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (44 - utcHour) % 24)); // 20:xx there
        try {
            Robolectric.buildActivity(ActivityStartup.class).setup();
        } finally {
            TimeZone.setDefault(zone);
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The reminder must be scheduled for later, not in the past, where it would fire at once.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void loadingSentencesLeavesNoTargetTextQueryOpen() throws Exception {
        Conversation first = TestSupport.seed().getConversationDao().queryForId(1);
        for (Sentence sentence : new SentenceLoadTask(first, app).doInBackground()) {
            // Reads each lazy collection's last iterator through reflection. It must be null or
            // hold a closed cursor.
            Field last = LazyForeignCollection.class.getDeclaredField("lastIterator");
            last.setAccessible(true);
            SelectIterator<?, ?> query = (SelectIterator<?, ?>) last.get(sentence.getPossibleTargetTexts());
            assertTrue(query == null || ((AndroidDatabaseResults) query.getRawResults()).getRawCursor().isClosed());
        }
    }

    @Test
    public void chatPushBecomesANotificationAndOtherPushesDoNot() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push without the kon_ extras must not post a notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(AUTHORITY)
                .putExtra("collapse_key", "other"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(nm).size());

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(AUTHORITY)
                .putExtra("kon_m", "m1").putExtra("kon_c", "c1").putExtra("kon_m_text", "Hello")
                .putExtra("kon_m_he", "Support").putExtra("kon_m_bo", "Hello").putExtra("kon_message_type", "1")
                .putExtra("kon_created_mill", "1000").putExtra("kon_message_userid", "agent"));
        ShadowLooper.idleMainLooper();
        // The notification id comes from the conversation alias c1, the title from kon_m_he, and
        // the message is stored under alias m1.
        Notification n = shadowOf(nm).getNotification(LogUtils.notificationId("c1"));
        assertEquals("Support", shadowOf(n).getContentTitle().toString());
        assertEquals("Hello", new MessageStore(app).findByAlias("m1").getText());
    }

    @Test
    public void removingTheTaskRecordsTheSessionEndUnderThisSessionsId() throws Exception {
        // onTaskRemoved(null) writes SESSION_END off the main thread, so the check polls and
        // treats database errors as not yet written.
        Robolectric.buildService(BackgroundService.class).create().get().onTaskRemoved(null);
        TestSupport.await(() -> {
            try {
                return !DatabaseHelper.getInstance(app).getEventDao().queryForEq("eventType", "SESSION_END").isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        String details = DatabaseHelper.getInstance(app).getEventDao().queryForEq("eventType", "SESSION_END").get(0).getMetadata();
        assertTrue(details, details.startsWith("currentSessionID=1:"));
    }

    @Test
    public void installReferrerIsStored() {
        // The referrer string must be stored exactly as sent, along with a nonzero install time.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=friend"));
        ShadowLooper.idleMainLooper();
        assertEquals("utm_source=friend", prefs.getString("INSTALL_REFERRER", null));
        assertTrue(prefs.getLong("INSTALL_TIME", 0) > 0);
    }

    @Test
    public void freshRecordingsOfTheNewestConversationWaitFortyEightHours() throws Exception {
        prefs.edit().putString("NEW_USER_ID", "7").commit();
        // The zero-age recording stays local and is not uploaded. The three-day-old one is
        // uploaded with userId 7, then deleted.
        File fresh = recording("3_20.wav", 0);
        File older = recording("2_10.wav", 3 * DAY);
        new SyncTask(app).sync();
        assertTrue(fresh.exists());
        assertNull(backend.file("3_20.wav"));
        assertFalse(older.exists());
        assertEquals("7", backend.fileMetadata("2_10.wav").get("userId").getAsString());
    }

    @Test
    public void syncIsSkippedWhenNothingChanged() throws Exception {
        prefs.edit().putString("NEW_USER_ID", "7").commit();
        // The first sync stores 99. After the stub moves to 120, a sync with nothing new locally
        // is skipped and 99 stays; a new event makes the next sync run and store 120.
        new SyncTask(app).sync();
        assertEquals(99, prefs.getInt("LATEST_APP_VERSION", 0));

        backend.setLatestAppVersion(120);
        new SyncTask(app).sync();
        assertEquals(99, prefs.getInt("LATEST_APP_VERSION", 0));

        EventLogger.getInstance(app).saveEvent("LESSON_START", "conversationID=2");
        new SyncTask(app).sync();
        assertEquals(120, prefs.getInt("LATEST_APP_VERSION", 0));
    }
}
