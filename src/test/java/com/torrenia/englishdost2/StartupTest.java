/*
 * Follows ActivityStartup's routing and the screens it leads to. Each test reads the next screen
 * from TestSupport.nextStarted and opens that intent with TestSupport.open, as the system would.
 * later marks the introduction as already shown and stores one more preference, which is how a
 * test picks its launch path: no preferences, an ONOFF mode, or a LATEST_APP_VERSION that brings
 * up the update popup. The map tests compare level images by drawable resource id through
 * imageRes. The sound test reads SoundPlayer's private pool by reflection to see what was played.
 */
package com.torrenia.englishdost2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.torrenia.englishdost2.activities.ActivityErrorPage;
import com.torrenia.englishdost2.activities.ActivityListOfConversationPage;
import com.torrenia.englishdost2.activities.ActivityOnBoard1;
import com.torrenia.englishdost2.activities.ActivityStartup;
import com.torrenia.englishdost2.helpers.SoundPlayer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/** The start-up route, the map, the update popup, the music switch and the error page. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private void later(String key, int value) {
        // Without the false flag, startup routes to onboarding, as the first-launch test shows.
        app.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit()
                .putBoolean("DISPLAY_APP_INTRODUCTION_PAGE", false).putInt(key, value).commit();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static int imageRes(ImageView view) {
        Drawable drawable = view.getDrawable();
        // getCreatedFromResId gives the resource a drawable was loaded from, so images are
        // compared by id rather than by pixels.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void firstLaunchOpensOnboardingWhoseLastPageOpensTheMap() throws Exception {
        // With no preferences stored, startup opens onboarding.
        Robolectric.buildActivity(ActivityStartup.class).setup();
        Intent next = TestSupport.nextStarted();
        assertEquals(ActivityOnBoard1.class.getName(), screen(next));

        ActivityOnBoard1 onboarding = TestSupport.open(next);
        ViewPager pager = onboarding.findViewById(R.id.onboardPager);
        assertEquals(4, pager.getAdapter().getCount());
        // Pages 1 and 2 start nothing. Reaching the fourth page, index 3, starts the map.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        assertNull(TestSupport.nextStarted());
        pager.setCurrentItem(3);
        assertEquals(ActivityListOfConversationPage.class.getName(), screen(TestSupport.nextStarted()));
    }

    @Test
    public void laterLaunchOpensTheMapWithTheFirstLevelCurrentAndTheRestLocked() throws Exception {
        // With ONOFF 2, startup opens the map directly, unlike mode 0 below.
        later("ONOFF", 2);
        Robolectric.buildActivity(ActivityStartup.class).setup();
        Intent next = TestSupport.nextStarted();
        assertEquals(ActivityListOfConversationPage.class.getName(), screen(next));

        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as after the user's tap
        ActivityListOfConversationPage map = TestSupport.open(next);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView levels = map.findViewById(R.id.levelList);
        // Child 0 is the first laid-out page. Its framelayout holds the level views at fixed child
        // positions.
        ViewGroup page = (ViewGroup) levels.getChildAt(0).findViewById(R.id.framelayout);
        // The pages climb from the bottom, where the map opens on page 0.
        assertEquals(0, levels.getChildAdapterPosition(page));
        // Page 0's bottom equals the list's height, so it sits on the list's bottom edge.
        assertEquals(levels.getHeight(), page.getBottom());
        // Child 4 holds level 1, following the level-plus-3 rule below, and it shows as current.
        assertEquals(R.drawable.layoutpage_levelcurrent,
                imageRes((ImageView) page.getChildAt(4).findViewById(R.id.layoutPage_levelImage)));
        for (int level = 2; level <= 10; level++) {
            // Level n sits at child n + 3. Levels 5 and 10 are practices and show the
            // practice-locked image, the rest the plain locked one. For example, level 5 is child
            // 8 with practicelocked and level 6 is child 9 with levellocked.
            int locked = level % 5 == 0 ? R.drawable.layoutpage_practicelocked : R.drawable.layoutpage_levellocked;
            assertEquals(locked, imageRes((ImageView) page.getChildAt(level + 3).findViewById(R.id.layoutPage_levelImage)));
        }
    }

    @Test
    public void updatePopupYesOpensTheStoreAndNoGoesOn() throws Exception {
        // A stored LATEST_APP_VERSION of 99 leads startup to show the update popup instead of
        // moving on.
        later("LATEST_APP_VERSION", 99);
        Robolectric.buildActivity(ActivityStartup.class).setup();
        // The popup is read only after 300 ms of looper time.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // While the popup shows, no screen has been started yet.
        assertNull(TestSupport.nextStarted());
        popup.getContentView().findViewById(R.id.noButton).performClick();
        assertEquals(ActivityListOfConversationPage.class.getName(), screen(TestSupport.nextStarted()));

        // A second startup builds a new popup, and getLatestPopupWindow returns that one.
        Robolectric.buildActivity(ActivityStartup.class).setup();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.yesButton).performClick();
        Intent store = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torrenia.englishdost2", store.getDataString());
    }

    @Test
    public void withoutASpeechRecognizerTheStoreOpensAndItsReturnGoesOn() throws Exception {
        later("ONOFF", 0); // spoken online
        ActivityStartup startup = Robolectric.buildActivity(ActivityStartup.class).setup().get();
        // With mode 0 and no recognizer present, startup opens the search app's store page instead
        // of the map.
        Intent store = TestSupport.nextStarted();
        assertEquals("market://details?id=com.google.android.googlequicksearchbox", store.getDataString());
        // Feeding the store's result back with RESULT_OK lets startup go on to the map.
        shadowOf(startup).receiveResult(store, Activity.RESULT_OK, null);
        assertEquals(ActivityListOfConversationPage.class.getName(), screen(TestSupport.nextStarted()));
    }

    @Test
    public void phoneAccountIsStoredWithoutALineNumber() throws Exception {
        // Only an account holds the number here, since no line number is set, and its name still
        // ends up in USER_PHONE.
        AccountManager.get(app).addAccountExplicitly(new Account("9876543210", "com.example.chat"), null, null);
        Robolectric.buildActivity(ActivityStartup.class).setup();
        assertEquals("9876543210", app.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE)
                .getString("USER_PHONE", null));
    }

    @Test
    public void soundSwitchPlaysAndStopsTheBackgroundMusic() throws Exception {
        TestSupport.seed();
        ActivityListOfConversationPage map = Robolectric.buildActivity(ActivityListOfConversationPage.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView drawer = map.findViewById(R.id.left_drawer);
        // The sound switch is the drawer's last row.
        Switch toggle = drawer.getChildAt(drawer.getChildCount() - 1).findViewById(R.id.nav_switch);
        // soundPool is private, so it is read by reflection from the SoundPlayer instance built
        // for this application after resetSingletons.
        Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((android.media.SoundPool) pool.get(SoundPlayer.getInstance(app)));

        toggle.setChecked(true);
        ShadowLooper.idleMainLooper();
        assertTrue(sounds.wasResourcePlayed(R.raw.layoutpage_bg));

        toggle.setChecked(false);
        ShadowLooper.idleMainLooper();
        // Records from switching on are cleared first. After a true value is posted on the default
        // bus, the background track must not have played again.
        sounds.clearPlayed();
        EventBus.getDefault().post(true);
        ShadowLooper.idleMainLooper();
        assertFalse(sounds.wasResourcePlayed(R.raw.layoutpage_bg));
    }

    @Test
    public void errorPageRestartsTheAppOrOpensTheFeedbackChat() throws Exception {
        ActivityErrorPage error = Robolectric.buildActivity(ActivityErrorPage.class).setup().get();
        error.findViewById(R.id.errorpageContactusbutton).performClick();
        assertEquals(KonotorFeedbackActivity.class.getName(), screen(TestSupport.nextStarted()));

        error.findViewById(R.id.errorpageRestartbutton).performClick();
        Intent restart = TestSupport.nextStarted();
        assertEquals(ActivityStartup.class.getName(), screen(restart));
        // The restart intent clears the activities above startup, and the error page finishes
        // itself.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(error.isFinishing());
    }
}
