/*
 * Checks the conversation map's navigation drawer and the share screen's buttons through the
 * intents they start and the toasts they show. setUp resets singletons and stores user id "42",
 * which the share links are expected to carry as user=42. The Google invite and the Google+ share
 * are started for a result, so they are read from the for-result queue; the other actions are read
 * through TestSupport.nextStarted. Before the Facebook test builds the screen, facebookReady
 * resets the SDK's start flag and seeds its cached settings and package info.
 */
package com.torrenia.englishdost2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.tordemex.konotor.KonotorFeedbackActivity;
import com.torrenia.englishdost2.activities.ActivityListOfConversationPage;
import com.torrenia.englishdost2.activities.ActivityShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The map's drawer rows and the share screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The user id every share link is checked against.
        app.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit()
                .putString("NEW_USER_ID", "42").commit();
    }

    private static String text(RecyclerView list, int row) {
        // getChildAt counts laid-out rows, so row n is found only while the rows above it are on
        // screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.nav_item_title)).getText().toString();
    }

    @Test
    public void drawerRowsShowTitlesAndOpenShareFeedbackAndStore() throws Exception {
        TestSupport.seed();
        ActivityListOfConversationPage map = Robolectric.buildActivity(ActivityListOfConversationPage.class).setup().get();
        // Lets posted work run before the drawer rows are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView drawer = map.findViewById(R.id.left_drawer);
        // Rows 0, 2 and 4 are checked by title; row 1 is identified below by the screen it opens.
        assertEquals("Share", text(drawer, 0));
        assertEquals("Rate us", text(drawer, 2));
        assertEquals("Sound", text(drawer, 4));

        drawer.getChildAt(0).performClick();
        // Each click's intent is popped straight away, so the next nextStarted returns the
        // following click's intent rather than an older one.
        assertEquals(ActivityShare.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        drawer.getChildAt(1).performClick();
        assertEquals(KonotorFeedbackActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        drawer.getChildAt(2).performClick();
        Intent store = TestSupport.nextStarted();
        // Rate us opens a VIEW intent for this package's page in the store.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torrenia.englishdost2", store.getDataString());
    }

    private ActivityShare share() {
        // setup runs create, start, resume and visible, so the buttons are laid out and clickable.
        return Robolectric.buildActivity(ActivityShare.class).setup().get();
    }

    @Test
    public void googleInviteCarriesTheBranchLinkAndAFailedResultSaysSo() {
        ActivityShare screen = share();
        screen.findViewById(R.id.shareGoogleInvite).performClick();
        // The Google invite is started for a result, so it shows up in this queue rather than
        // through nextStarted.
        ShadowActivity.IntentForResult invite = shadowOf(screen).getNextStartedActivityForResult();
        // The deep link names the GOOGLE channel and the user id stored in setUp.
        Uri link = invite.intent.getParcelableExtra("deepLink");
        assertEquals("GOOGLE", link.getQueryParameter("channel"));
        assertEquals("42", link.getQueryParameter("user"));
        assertEquals(app.getString(R.string.invite_text), invite.intent.getStringExtra("message"));

        screen.findViewById(R.id.shareGooglePlus).performClick();
        ShadowActivity.IntentForResult plus = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, plus.intent.getAction());
        // A cancelled Google+ share shows no toast, while a cancelled invite does. Checking the
        // share first shows that the invite's toast is not left over from the share.
        shadowOf(screen).receiveResult(plus.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        shadowOf(screen).receiveResult(invite.intent, Activity.RESULT_CANCELED, null);
        // The expected text keeps its trailing space.
        assertEquals("Failed to send Invite ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whatsappAndSmsSendTheMessageWithTheirLink() {
        ActivityShare screen = share();
        screen.findViewById(R.id.shareWhatsapp).performClick();
        Intent whatsapp = TestSupport.nextStarted();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        String message = whatsapp.getStringExtra(Intent.EXTRA_TEXT);
        // The message is the invite text followed directly by the app's own link scheme, with a
        // channel query naming WHATSAPP. The SMS share below is checked only for its channel.
        assertTrue(message, message.startsWith(app.getString(R.string.invite_text) + "com.torrenia.englishdost2://link?"));
        assertTrue(message, message.contains("channel=WHATSAPP"));

        screen.findViewById(R.id.shareSms).performClick();
        Intent sms = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).contains("channel=SMS"));
    }

    /**
     * A fresh Facebook SDK start for this test's application, with the app settings the SDK caches
     * from Facebook naming a web fallback for the app-invite dialog (no Facebook app here).
     */
    private void facebookReady() throws Exception {
        // Clearing sdkInitialized makes the SDK start again against this test's application and
        // the settings written below, instead of state from an earlier test.
        Field initialized = FacebookSdk.class.getDeclaredField("sdkInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // The settings key joins the protocol action and the dialog name with "|". The cached JSON
        // holds one dialog config under that name.
        String feature = "com.facebook.platform.action.request.APPINVITES_DIALOG|APP_INVITES_DIALOG";
        app.getSharedPreferences("com.facebook.internal.preferences.APP_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("com.facebook.internal.APP_SETTINGS." + app.getString(R.string.facebook_app_id),
                        "{\"android_dialog_configs\":{\"data\":[{\"name\":\"" + feature
                                + "\",\"url\":\"https://m.facebook.com/v2.3/dialog/app_invites\",\"versions\":[20140701]}]}}")
                .commit();
        // The permission and the package signature are set on this application before share()
        // builds the screen, alongside the cached settings above.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
    }

    @Test
    public void facebookInviteAndShareOpenTheirDialogs() throws Exception {
        facebookReady();
        ActivityShare screen = share();
        screen.findViewById(R.id.shareFacebookInvite).performClick();
        Intent invite = TestSupport.nextStarted();
        assertEquals(FacebookActivity.class.getName(), invite.getComponent().getClassName());
        // The invite opens FacebookActivity with the invite protocol action.
        assertEquals("com.facebook.platform.action.request.APPINVITES_DIALOG",
                invite.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"));
        Bundle args = invite.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        // The method args hold a url whose method_args query carries the channel, the stage and
        // user 42.
        String inviteArgs = Uri.parse(args.getString("url")).getQueryParameter("method_args");
        assertTrue(inviteArgs, inviteArgs.contains("channel=FB&stage=lastUnlockedLevel&user=42"));

        screen.findViewById(R.id.shareFacebookPost).performClick();
        Intent post = TestSupport.nextStarted();
        assertEquals(FacebookActivity.class.getName(), post.getComponent().getClassName());
        args = post.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        // The post opens the same activity with a feed action and a fixed link in its params.
        assertEquals("feed", args.getString("action"));
        assertEquals("https://fb.me/944270352278348", args.getBundle("params").getString("link"));
    }

    @Test
    public void offlineInvitesAndAMissingWhatsappOnlySaySo() {
        ActivityShare screen = share();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the screen sees being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.findViewById(R.id.shareGoogleInvite).performClick();
        screen.findViewById(R.id.shareFacebookInvite).performClick();
        // Two toasts show that each invite click toasted once. The checks below show that neither
        // click started anything, in either queue.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.nextStarted());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // checkActivities(true) makes startActivity fail for intents that no installed activity
        // resolves. The shareWhatsapp intent names a package that is not installed, so the click
        // ends in the not-installed toast.
        shadowOf(app).checkActivities(true);
        screen.findViewById(R.id.shareWhatsapp).performClick();
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
    }
}
