/*
 * A startup routine that fills in preferences and identity on each run. run() sets the TTS toggle,
 * the user id, score and sync timestamp, and the display flags. It then records the install
 * version, checks day-one activation, reports the user id and settings to Mixpanel, Konotor and
 * Crashlytics, and logs the first start. The order matters: initTtsOnOff runs before syncUser
 * because it checks NEW_USER_ID to tell a new user from an existing one. syncUser must also set
 * the id before the reporting steps read it through userId(). State lives in the
 * ENGLISH_DOST_SHARED_PERF preferences and is copied into the AppSettings singleton.
 */
package com.torrenia.englishdost2.media;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.User;
import com.tordemex.konotor.Konotor;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserBootstrap {

    Context context;

    public UserBootstrap(Context context){
        this.context = context;
    }

    public void run(){
        try{
            // The helper taken from OpenHelperManager must be released, which the finally block
            // does even when a step throws.
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context,DatabaseHelper.class);

            initTtsOnOff();
            syncUser(databaseHelper);
            storeInstallVersion();

            RetentionTracker retentionTracker = new RetentionTracker(context);
            retentionTracker.checkDayOneActivation();

            initMixpanel();
            updateKonotor();
            reportUser();

            logFirstStart();
        } catch (Exception e){
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * A missing, empty or null first row takes the new-user path. Otherwise the existing row is
     * copied into preferences. Email and phone collection runs on both paths.
     */
    private void syncUser(DatabaseHelper databaseHelper) throws SQLException{
        List<User> users = databaseHelper.getUserDao().queryForAll();

        if(users == null || users.size() == 0 || users.get(0) == null){
            initNewUser();
        }else{
            applyUser(users.get(0));
        }

        collectEmail();
        collectPhone();
    }

    private void collectEmail(){
        try{
            if(!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("USER_EMAIL")){
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                Account[] accounts = AccountManager.get(context).getAccounts();
                String emails = "";
                for (Account account : accounts) {
                    if (emailPattern.matcher(account.name).matches()) {
                        emails = emails + account.name + " ";
                    }
                }

                context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putString("USER_EMAIL", emails).commit();
            }
        }catch(Exception e){}
    }

    /**
     * The line number is read on every run, before the preference check. Phone-like account names
     * are appended to it, separated by spaces.
     */
    private void collectPhone() {
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        try{
            String number = tMgr.getLine1Number();
            if(!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("USER_PHONE")){
                Pattern phonePattern = Patterns.PHONE;
                Account[] accounts = AccountManager.get(context.getApplicationContext()).getAccounts();
                for (Account account : accounts) {
                    if (phonePattern.matcher(account.name).matches()) {
                        number = (number == null ? "" : number + " ") + account.name;
                    }
                }

                // With no number and no match this passes null, and putString with null removes
                // the key instead of storing it, so the check runs again on the next launch.
                context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putString("USER_PHONE", number).commit();
            }
        }catch(Exception e){}
    }

    /**
     * UUID_CREATED guards creation, so a generated id survives later runs even though no User row
     * exists. The UUID is stored both as a string and as its two 64-bit halves. Each key is
     * committed separately.
     */
    private void initNewUser() {
        if (!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getBoolean("UUID_CREATED", false)) {

            UUID uuid = UUID.randomUUID();

            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putString("NEW_USER_ID", uuid.toString()).commit();
            AppSettings.getInstance(context).setUserId(uuid.toString());
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putLong("UUID_LSB", uuid.getLeastSignificantBits()).commit();
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putLong("UUID_MSB", uuid.getMostSignificantBits()).commit();
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putBoolean("UUID_CREATED", true).commit();
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putLong("LAST_SYNC_TIMESTAMP", 0).commit();
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt("USER_SCORE", 0).commit();

            // New users get ONOFF 2, while applyUser gives existing users 0.
            initOnOff();
        } else {
            // On later runs the in-memory settings are restored from preferences, with the stage
            // taken from USER_SCORE.
            AppSettings.getInstance(context).setUserId(context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getString("NEW_USER_ID", ""));
            AppSettings.getInstance(context).setStage(context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getInt("USER_SCORE", 0));
        }
    }

    private void initOnOff() {
        if (!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("ONOFF")) {
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt("ONOFF", 2).commit();
            AppSettings.getInstance(context).setOnOff(2);
        }
    }

    /**
     * Acts only while TTS_ON_OFF is absent. A user with no NEW_USER_ID gets a random number from 0
     * to 99: odd turns TTS on and even turns it off, for an exact 50/50 split (for example 37
     * gives ON). Users who already have an id always get OFF.
     */
    private void initTtsOnOff() {
        if (!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("TTS_ON_OFF")) {
            if(!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("NEW_USER_ID")){
                //New user flow
                int i = new Random().nextInt(100);
                if(i%2 == 1){
                    context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt("TTS_ON_OFF", CharacterCatalog.ToggleState.ON.getValue()).commit();
                    AppSettings.getInstance(context).setTtsOnOff(CharacterCatalog.ToggleState.ON.getValue());
                }else{
                    context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt("TTS_ON_OFF", CharacterCatalog.ToggleState.OFF.getValue()).commit();
                    AppSettings.getInstance(context).setTtsOnOff(CharacterCatalog.ToggleState.OFF.getValue());
                }
            }else{
                //Existing user flow
                context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt("TTS_ON_OFF", CharacterCatalog.ToggleState.OFF.getValue()).commit();
                AppSettings.getInstance(context).setTtsOnOff(CharacterCatalog.ToggleState.OFF.getValue());
            }
        }
    }

    /**
     * Each key is filled only if it is missing, so existing preferences win over values from the
     * database row. Some writes use apply, which is asynchronous, and others use commit, which is
     * synchronous.
     */
    private void applyUser(User user) {
        if (!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("NEW_USER_ID")) {
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putString("NEW_USER_ID", String.valueOf(user.getId())).apply();
            AppSettings.getInstance(context).setUserId(String.valueOf(user.getId()));
        }

        if (!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("USER_SCORE")) {
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt("USER_SCORE", user.getPoints()).apply();
            AppSettings.getInstance(context).setStage(user.getPoints());
        }

        if (!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("LAST_SYNC_TIMESTAMP")) {
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putLong("LAST_SYNC_TIMESTAMP", user.getLastSyncTimestamp()).apply();
        }

        if (!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("ONOFF")) {
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt("ONOFF", 0).commit();
        }

        if (!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("SCRIPT")) {
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt("SCRIPT", CharacterCatalog.Language.HINDI.getValue()).commit();
        }
    }


    /**
     * Stores the version code only on the first run, so later upgrades keep the original install
     * version.
     */
    private void storeInstallVersion() {
        if (!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("INSTALL_VERSION")) {
            String appVersion = getVersionCode();
            if(appVersion != null || !appVersion.isEmpty()) context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putString("INSTALL_VERSION", appVersion).commit();
        }
    }

    /**
     * Returns the versionCode as text, or an empty string if the package lookup throws.
     */
    private String getVersionCode(){
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = String.valueOf(pInfo.versionCode);
        } catch ( Exception e ) {}

        return version;
    }

    /**
     * Sends the user id as the identifier and the script and on-off settings as string metadata.
     */
    private void updateKonotor(){
        Konotor.getInstance(context.getApplicationContext())
                .withIdentifier(userId())
                .withUserMeta("SCRIPT", String.valueOf(script()))
                .withUserMeta("ON-OFF", String.valueOf(onOff()))
                .update();
    }

    /**
     * The first run aliases the user id once and sets MIXPANEL_ALIAS, and later runs call identify
     * instead. The super properties then attach ONOFF and SCRIPT to every later Mixpanel event. A
     * JSONException only prints its trace.
     */
    private void initMixpanel() {
        if(!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getBoolean("MIXPANEL_ALIAS", false)){
            AppSettings.getInstance(context).getMixpanel().alias(userId(), null);
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putBoolean("MIXPANEL_ALIAS", true).commit();
        } else {
            AppSettings.getInstance(context).getMixpanel().identify(userId());
        }

        try{
            JSONObject props = new JSONObject();
            props.put("ONOFF", AppSettings.getInstance(context).getOnOff());
            props.put("SCRIPT", AppSettings.getInstance(context).getScript());

            AppSettings.getInstance(context).getMixpanel().registerSuperProperties(props);
        } catch (Exception e){e.printStackTrace();}
    }

    private void reportUser(){
        // Sets the same identifier through both the instance's core and the static method.
        com.crashlytics.android.Crashlytics.getInstance().core.setUserIdentifier(userId());
        com.crashlytics.android.Crashlytics.setUserIdentifier(userId());
    }

    /**
     * FIRST_START_TIME is written only once, after the event has been recorded with the same
     * timestamp.
     */
    private void logFirstStart() {
        if(!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("FIRST_START_TIME")){
            Long current = System.currentTimeMillis();
            EventLogger.getInstance(context).recordEvent("SHARED_PREFERENCE_FIRST_START", "timestamp=" + current);
            context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putLong("FIRST_START_TIME", current).apply();
        }
    }

    /**
     * Prefers the value in AppSettings. If that is null, it reads NEW_USER_ID, defaulting to an
     * empty string, and caches the result in AppSettings. Because an empty string is non-null, it
     * stays cached for later calls.
     */
    protected String userId(){
        String userId = null;
        if(AppSettings.getInstance(context).getUserId() != null) {
            userId = AppSettings.getInstance(context).getUserId();
        } else {
            userId = context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getString("NEW_USER_ID", "");
            AppSettings.getInstance(context).setUserId(userId);
        }
        return userId;
    }

    protected int script(){
        return AppSettings.getInstance(context).getScript();
    }

    protected int onOff(){
        return AppSettings.getInstance(context).getOnOff();
    }

}
