/*
 * Splash activity that runs a chain of startup steps on every resume and then decides where the
 * user goes next. onResume seeds the database, bootstraps the user, sends analytics, schedules the
 * evening alarm, registers periodic sync and starts the background service, then calls
 * checkAppVersion. That step either shows the update popup, whose buttons lead to the store or
 * continue, or calls proceedAfterTtsCheck. Depending on the on/off mode, the flow then either
 * enters startMainFlow or first requires a speech recognizer, with store returns resumed in
 * onActivityResult by request code. startMainFlow shows onboarding once and afterwards opens the
 * conversation list or the conversation passed in the launching intent.
 */
package com.torrenia.englishdost2.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torrenia.englishdost2.MyApplication;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.RegistrationIntentService;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.media.AppSettings;
import com.torrenia.englishdost2.media.EventLogger;
import com.torrenia.englishdost2.media.UserBootstrap;
import com.torrenia.englishdost2.helpers.TTSDebugObject;
import com.torrenia.englishdost2.receivers.NotificationAlarmReceiver;
import com.torrenia.englishdost2.services.BackgroundService;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ActivityStartup extends ActivityTtsBase implements View.OnClickListener {
    /**
     * Read once from the launching intent in onCreate; when non-null, openNextScreen skips the
     * list and opens this conversation's drag-drop intro.
     */
    public Conversation conversation;
    /**
     * Set in onCreate and used by setupSyncAdapter from onResume, so onCreate must have run first.
     */
    Account account;
    private PopupWindow popupWindow;
    private RelativeLayout popupLayout;
    private Button yesButton;
    private Button noButton;
    private long resumeTimeMillis;
    /**
     * These three flags are created in onCreate and reset to false at the start of each onResume.
     */
    private AtomicBoolean appInitDone;
    private AtomicBoolean ttsInitDone;
    private AtomicBoolean infoUpdated;
    private final String TAG = "ActivityStartup";
    /**
     * Request codes matched in onActivityResult: 4 is the TTS data check, 5 is the return from the
     * TTS install store page, and 1 is the return from the speech recognizer store page.
     */
    private final int ttsCheckRequestCode = 4;
    private final int ttsInstallRequestCode = 5;
    private final int voiceInstallRequestCode = 1;
    private Object lock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is logged and ends in exitOnError, so the activity does not run
        // on with a half-built state.
        try {
            super.onCreate(savedInstanceState);

            getLogger().logDebug(TAG, "onCreate");

            // checkPlayServices may show an error dialog or finish the activity; the registration
            // service starts only when it returns true, but onCreate continues either way.
            if (checkPlayServices()) {
                Intent intent = new Intent(getApplicationContext(), RegistrationIntentService.class);
                startService(intent);
            }

            // The layout must be set before onResume looks up infoText and before checkAppVersion
            // posts to splashScreen1.
            setContentView(R.layout.splash_screen1);
            conversation = getIntent().getParcelableExtra("CONVERSATION");
            // The flags must exist before onResume calls set on them, which would otherwise throw.
            ttsInitDone = new AtomicBoolean(Boolean.FALSE);
            infoUpdated = new AtomicBoolean(Boolean.FALSE);
            appInitDone = new AtomicBoolean(Boolean.FALSE);

            account = createSyncAccount(this);

            initFacebook();
            // The popup must be built here because checkAppVersion, run from onResume, may show
            // it.
            initPopupUpdate();

            AppSettings.getInstance(getApplicationContext()).getMixpanel();

        } catch (Exception e) {
            getLogger().logUncaughtException(e);
            exitOnError();
        }
    }

    /**
     * Builds the full-screen update popup once; it appears only from checkAppVersion, and both
     * buttons report to this activity's onClick.
     */
    private void initPopupUpdate() {
        popupLayout = (RelativeLayout) getWindow().getLayoutInflater().inflate(R.layout.popup_update, null);
        popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setContentView(popupLayout);

        yesButton = (Button) popupLayout.findViewById(R.id.yesButton);
        yesButton.setOnClickListener(this);
        noButton = (Button) popupLayout.findViewById(R.id.noButton);
        noButton.setOnClickListener(this);
    }

    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Logs the App Links target URL when the launching intent carries one; nothing else uses
        // it.
        Uri targetUrl = bolts.AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            getLogger().logDebug(TAG, "Facebook Target URL = " + targetUrl);
        }
    }

    @Override
    public void onStart() {
        // super.onStart binds the TTS service (see ActivityTtsBase); the Branch session then
        // starts with the intent's data URI, and only a successful result is logged.
        super.onStart();
        getLogger().logDebug(TAG, "onStart");

        trackNotificationClick();

        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null)
                    Log.i("BranchConfigTest", "deep link data: " + referringParams.toString());
            }
        }, this.getIntent().getData(), this);

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the intent lets onStart's notification tracking and Branch session read the
        // new one; conversation is not reread, since only onCreate reads it.
        this.setIntent(intent);
    }

    private void trackNotificationClick() {
        try {

            // The extra defaults to false, so ordinary launches record no click.
            if (getIntent().getBooleanExtra("FromNotification", false)) {

                EventLogger.getInstance(getApplicationContext()).recordEvent("NOTIFICATION_CLICKED", "");
            }

        } catch (Exception e) {
            getLogger().logCaughtException(e);
        }

    }


    @Override
    protected void onResume() {
        try {
            // Runs on every resume, so every step below repeats each time the activity comes back
            // to the front.
            super.onResume();

            ((CustomTextView) findViewById(R.id.infoText)).setText("");

            getLogger().logDebug(TAG, "onResume");
            infoUpdated.set(Boolean.FALSE);
            appInitDone.set(Boolean.FALSE);
            ttsInitDone.set(Boolean.FALSE);
            resumeTimeMillis = System.currentTimeMillis();

            getLogger().logDebug("DEVUSER", "Calling initialize app " + resumeTimeMillis);
            // A SQLException thrown here reaches the catch below and ends in exitOnError.
            seedDatabase(getDatabaseHelper());
            new UserBootstrap(this.getApplicationContext()).run();
            sendAnalytics();
            scheduleDailyAlarm(getApplicationContext());
            setupSyncAdapter();
            startBackgroundService();
            checkAppVersion();// calls proceedAfterTtsCheck when no update is needed
            // Runs after checkAppVersion whether or not navigation has already started.
            checkRetentionEvents();

        }catch (Exception e){
            getLogger().logUncaughtException(e);
            exitOnError();
        }
    }

    /**
     * Sends one screen-view hit with custom dimensions 1 on/off mode, 2 version code, 3 native
     * language and 4 TTS on/off; if getVersionCode throws while building, the hit is dropped and
     * the error logged.
     */
    private void sendAnalytics() {
        com.google.android.gms.analytics.Tracker mTracker = AppSettings.getInstance(this).getAnalytics();

        mTracker.setScreenName("ActivityStartup");
        try {
            mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, "" + getOnOffMode())
                    .setCustomDimension(3, "" + getNativeLanguage())
                    .setCustomDimension(2, String.valueOf(getVersionCode(this)))
                    .setCustomDimension(4, "" + getTtsOnOff())
                    .build());
        } catch (Exception ex) {
            getLogger().logCaughtException(ex);
        }
    }

    private void seedDatabase(DatabaseHelper helper) throws java.sql.SQLException {
        helper.insertDataIntoTables();
    }


    /**
     * addPeriodicSync takes seconds, so 43200 schedules a sync every 12 hours for the fixed
     * account and authority.
     */
    private void setupSyncAdapter() {

        Log.i("ActivityStartup", "starting sync adaptor");
        ContentResolver.setIsSyncable(account, "com.torrenia.englishdost2", 1);
        ContentResolver.setSyncAutomatically(account, "com.torrenia.englishdost2", true);
        ContentResolver.addPeriodicSync(account, "com.torrenia.englishdost2", Bundle.EMPTY, 43200L);
    }

    /**
     * Static and called from onCreate and checkSpeechRecognition; because the name and type are
     * fixed, each call yields an equal Account, and the boolean from addAccountExplicitly is
     * ignored.
     */
    public static Account createSyncAccount(Context context) {
        // Create the account type and default account
        Account newAccount = new Account(
                "sync_englishdost", "com.torrenia.englishdost2");
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        ACCOUNT_SERVICE);
        /*
         * Add the account and account type, no password or user data.
         * The account is returned whether or not it was added.
         */
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {
        }
        return newAccount;
    }

    /**
     * Started on each resume; a second startService on a running service delivers another start
     * command rather than creating a new instance.
     */
    private void startBackgroundService() {
        Intent intent = new Intent(this.getApplicationContext(), BackgroundService.class);
        this.startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getLogger().logDebug(TAG, "onPause");
    }


    @Override
    protected void onStop() {
        super.onStop();
        getLogger().logDebug(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Reads versionCode for this app's own package; the checked exception must be handled by every
     * caller.
     */
    private int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return pInfo.versionCode;
    }

    /**
     * Compares the installed version code with LATEST_APP_VERSION from preferences. Example:
     * installed 12 and latest 15 shows the popup; latest 12 or a missing value (default 0)
     * continues to proceedAfterTtsCheck.
     */
    private void checkAppVersion() {
        try {
            int latestAppVersion = getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getInt("LATEST_APP_VERSION", 0);
            int currentAppVersion = getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getInt("CURRENT_APP_VERSION", 0);

            int version = getVersionCode(this);

            // CURRENT_APP_VERSION only ever moves up to the installed code.
            if (version > currentAppVersion) {
                getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt("CURRENT_APP_VERSION", version).apply();
            }

            if (version < latestAppVersion) {
                // Showing is posted 300 ms later on the splash view so that its window is
                // attached; showAtLocation needs that window's token.
                findViewById(R.id.splashScreen1).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.showAtLocation((View) findViewById(R.id.splashScreen1), Gravity.CENTER, 0, 0);
                    }
                }, 300);
            } else {
                proceedAfterTtsCheck();
            }
        } catch (Exception exp) {
            getLogger().logUncaughtException(exp);
            // On any failure, the version and mode checks are skipped and the flow goes straight
            // to the speech recognizer check.
            checkSpeechRecognition();
        }

    }

    /**
     * Works in whole hours since the epoch. Example: first start at hour 1000 and now hour 1030
     * gives 30, inside [24, 48), so the day-one event is sent once; 1180 gives 180, inside [168,
     * 192), for day seven. A missing FIRST_START_TIME gives installTime 0, far outside both
     * windows.
     */
    private void checkRetentionEvents() {

        try {
            int installTime = (int) (getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).getLong("FIRST_START_TIME", 0) / (60 * 60 * 1000));
            int currentTime = (int) (System.currentTimeMillis() / (60 * 60 * 1000));

            Boolean dayOneRetentionSent = getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).getBoolean("DAY_ONE_RETENTION_SENT", false);
            Boolean daySevenRetentionSent = getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).getBoolean("DAY_SEVEN_RETENTION_SENT", false);

            if ((currentTime - installTime) >= 24 && (currentTime - installTime) < 48 && !dayOneRetentionSent) {
                sendRetentionEvent(1);
            } else if ((currentTime - installTime) >= 168 && (currentTime - installTime) < 192 && !daySevenRetentionSent) {
                sendRetentionEvent(7);
            }
        } catch (Exception e) {
            getLogger().logUncaughtException(e);
        }
    }

    /**
     * Any day other than 1 logs the day-seven event; commit writes the sent flag synchronously, so
     * the next resume sees it and does not send the event again.
     */
    private void sendRetentionEvent(int day) {

        try {
            Bundle parm = new Bundle();
            parm.putInt("SCRIPT", getScript());
            parm.putInt("ONOFF", getOnOffMode());

            if (day == 1) {
                AppEventsLogger logger = AppEventsLogger.newLogger(this.getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
                logger.logEvent("DAY_ONE_RETENTION", parm);

                getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).edit().putBoolean("DAY_ONE_RETENTION_SENT", true).commit();
            } else {
                AppEventsLogger logger = AppEventsLogger.newLogger(this.getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
                logger.logEvent("DAY_SEVEN_RETENTION", parm);

                getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).edit().putBoolean("DAY_SEVEN_RETENTION_SENT", true).commit();
            }


        } catch (Exception ex) {
            getLogger().logUncaughtException(ex);
        }

    }


    /**
     * True when at least one activity resolves ACTION_RECOGNIZE_SPEECH; any exception counts as no
     * recognizer.
     */
    boolean hasSpeechRecognizer(Activity ctx) {
        try {

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            List<ResolveInfo> activities = ctx.getPackageManager().queryIntentActivities(intent, 0);
            return activities.size() != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both branches finish this activity, so Back does not return to the splash; the conversation
     * travels both as a parcelable and as its id.
     */
    void openNextScreen() {
        if (conversation == null) {
            startActivity(new Intent(this, ActivityListOfConversationPage.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            Intent intent = new Intent(getBaseContext(), ActivityDragDropIntroPage.class);
            intent.putExtra("conversation", conversation);
            intent.putExtra("conversationID", conversation.getId());
            startActivity(intent);
        }
        finish();
    }

    void openOnBoarding() {
        startActivity(new Intent(this, ActivityOnBoard1.class));
        finish();
    }

    /**
     * Dispatches on the request codes declared as fields; other codes fall through with only the
     * debug log.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getLogger().logDebug(TAG, "ActivityResultArrived");

        if (requestCode == ttsCheckRequestCode) {

            // On a pass, TTS_AVAILABLE is stored and the application starts TTS; otherwise the
            // install dialog opens and an event records the user id, or "0" when there is no user.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // check passed, initialize tts right now
                getLogger().logDebug(TAG, "TTS check passed");
                getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putBoolean("TTS_AVAILABLE", true).apply();

                ((MyApplication) getApplication()).initTts();

            } else {
                getLogger().logDebug(TAG, "TTS check failed");
                showTtsInstallDialog();
                EventLogger.getInstance(getApplicationContext()).recordEvent("TTS_BEING_INSTALLED", "userID=" + (AppSettings.getInstance(this).getUser() == null ? "0" : String.valueOf(AppSettings.getInstance(this).getUser().getId())));
            }

        } else if (requestCode == ttsInstallRequestCode) {
            // Starts TTS after the store returns, whether or not anything was installed.
            getLogger().logDebug(TAG, "TTS_INSTALL");
            ((MyApplication) getApplication()).initTts();

        } else if (requestCode == voiceInstallRequestCode) {
            // Continues into the main flow after the recognizer store page returns, whether or not
            // a recognizer was installed.
            try {
                getLogger().logDebug(TAG, "VOICE_INSTALLED");
                startMainFlow();


            } catch (Exception ex) {
            }
        }
    }

    /**
     * Install opens the store page with request code 5, and NO_HISTORY keeps it out of the back
     * stack; Cancel finishes this activity.
     */
    private void showTtsInstallDialog() {
        new AlertDialog.Builder(this)
                .setMessage("English mai sunne ke liye Google TTS install kare")
                .setTitle("Google play store se TTS install kare")
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("market://details?id=com.google.android.tts"));
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            startActivityForResult(i, ttsInstallRequestCode);
                        } catch (Exception ex) {
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityStartup.this.finish();
                    }
                })
                .create().show();
    }

    /**
     * Modes 1 and 2 go straight to the main flow; any other mode must first pass the speech
     * recognizer check.
     */
    private void proceedAfterTtsCheck() {
        if (getOnOffMode() == 1 || getOnOffMode() == 2) {
            startMainFlow();
        } else {
            checkSpeechRecognition();
        }

    }

    private void checkSpeechRecognition() {
        getLogger().logDebug(TAG, "Checking for Speech Recognition");
        // A present recognizer leads to startMainFlow; without one the store page of the Google
        // app opens with code 1, whose return continues in onActivityResult.
        if (hasSpeechRecognizer(this)) {
            startMainFlow();
        } else {
            getLogger().recordEvent("SPEECH_RECOGNITION_NOT_AVAILABLE", "");
            createSyncAccount(this);
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox")), voiceInstallRequestCode);
        }

    }

    /**
     * Yes dismisses the popup and opens the store; No dismisses it and continues as if no update
     * were needed.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.yesButton:
                    popupWindow.dismiss();
                    openPlayStore();
                    break;

                case R.id.noButton:
                    popupWindow.dismiss();
                    proceedAfterTtsCheck();
                    break;

                default:
                    break;
            }
        } catch (Exception exp) {
            getLogger().logUncaughtException(exp);
            exitOnError();
        }
    }

    /**
     * Only the hour is set to 19, so minutes and seconds come from now. Example: at 10:25:40 the
     * trigger is 19:25:40 today. From 19:00 on that time is not ahead any more, so the first
     * trigger moves to tomorrow; it then repeats daily.
     */
    private void scheduleDailyAlarm(Context context) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 19);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }


        // The PendingIntent always has request code 0 and the same target, so the AlarmManager
        // call on each resume replaces the earlier alarm instead of adding another.
        Intent alarmIntent = new Intent(context, NotificationAlarmReceiver.class);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        // Logs both the trigger time and the current time in milliseconds.
        getLogger().recordEvent("ALARM_SET", "4:" + "notificationTime=" + calendar.getTimeInMillis() + ":" + "currentTime=" + System.currentTimeMillis());
    }


    /**
     * Single entry point used by every branch that is allowed to leave the splash.
     */
    private void startMainFlow() {

        routeToIntroOrConversation();

    }

    private void routeToIntroOrConversation() {
        // The flag defaults to true, so the first run shows onboarding; it is cleared before
        // navigating, and later runs go to openNextScreen.
        if (getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getBoolean("DISPLAY_APP_INTRODUCTION_PAGE", true)) {
            getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putBoolean("DISPLAY_APP_INTRODUCTION_PAGE", false).apply();
            openOnBoarding();
        } else {

            openNextScreen();
        }
    }

    /**
     * A resolvable problem shows the Play services dialog; otherwise the activity finishes. Both
     * cases return false, and only success starts the registration service.
     */
    private boolean checkPlayServices() {
        com.google.android.gms.common.GoogleApiAvailability googleAPI = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // 0 means Google Play services are available
        if (result != 0) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The three overrides below replace the base class's empty hooks, and each appends timestamps
     * to infoText as service replies arrive.
     */
    @Override
    protected void onTtsInitTime() {
        CharSequence infoText = ((CustomTextView)findViewById(R.id.infoText)).getText();
        ((CustomTextView)findViewById(R.id.infoText)).setText(infoText +"\n TTS Init time = "+System.currentTimeMillis());
    }

    @Override
    protected void onTtsCreated() {
        CharSequence infoText = ((CustomTextView)findViewById(R.id.infoText)).getText();
        ((CustomTextView)findViewById(R.id.infoText)).setText(infoText+" \n TTS Created time = "+System.currentTimeMillis());
    }

    @Override
    protected void logTtsTimings(TTSDebugObject object) {
        CharSequence infoText = ((CustomTextView)findViewById(R.id.infoText)).getText();
        ((CustomTextView)findViewById(R.id.infoText)).setText(infoText+" \n TTS Created time = "+object.getStartTime()
                                                                +"\n TTS Init time = "+object.getInitTime()
                                                                +"\n TTS Speak time = "+object.getSpeakStartTime()
                                                                +"\n TTS Started time = "+object.getUtteranceStartTime()
        );
    }
}
