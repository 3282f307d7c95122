package com.torrenia.englishdost2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.helpers.SoundPlayer;
import com.torrenia.englishdost2.helpers.TTSHelper;
import com.torrenia.englishdost2.media.AppSettings;
import com.torrenia.englishdost2.media.EventLogger;
import com.torrenia.englishdost2.services.ServiceTTS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/** Test helpers: a fresh process state for each test, seeding, waiting and following screens. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Drops the process-wide singletons a previous test's application left behind. */
    public static void resetSingletons() throws Exception {
        setStatic(EventLogger.class, "instance", null);
        setStatic(AppSettings.class, "instance", null);
        setStatic(DatabaseHelper.class, "sInstance", null);
        setStatic(TTSHelper.class, "instance", null);
        setStatic(SoundPlayer.class, "instance", null);
        setStatic(OpenHelperManager.class, "helper", null);
        setStatic(OpenHelperManager.class, "instanceCount", 0);
        setStatic(EventBus.class, "defaultInstance", null);
        bindTtsService();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets bindService reach the real ServiceTTS, as the device would. */
    public static void bindTtsService() {
        ServiceTTS service = Robolectric.buildService(ServiceTTS.class).create().get();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ServiceTTS.class),
                new ComponentName(app, ServiceTTS.class), service.onBind(new Intent()));
    }

    /** Seeds the lessons as the first start does. */
    public static DatabaseHelper seed() throws Exception {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.insertDataIntoTables();
        return helper;
    }

    /** Lets background work and the main looper run until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
