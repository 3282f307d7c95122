/*
 * Keeps app-wide settings in one shared AppSettings object: each getter reads its value from the
 * ENGLISH_DOST_SHARED_PERF preferences file or from ScoreTracker on first use and caches it in a
 * field, and later calls return the cached field. The setters for stage, session id and sound
 * state also write through to storage, while the TTS and on/off setters change only memory. It
 * also lazily builds the analytics tracker and the Mixpanel instance from the stored application
 * context, and looks up the first stored User through DatabaseHelper.
 */
package com.torrenia.englishdost2.media;

import android.content.Context;

import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.User;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.List;

/**
 * Process-wide singleton caching settings read from the shared preferences file. An int field
 * holding -1, or null for userId, means not yet loaded.
 */
public class AppSettings {

    /**
     * Application context used for preferences, database and analytics calls; getInstance stores
     * only the application context, so no activity is held.
     */
    Context context;
    /**
     * Zero or less means not loaded; getStage reloads it from ScoreTracker in that case.
     */
    private int stage;
    /**
     * Held only in memory; it is not persisted and starts false in each process.
     */
    private boolean active;
    private String userId;
    private int scriptCache = -1;
    private int onOff = -1;
    private int nativeLanguage = -1;
    private int ttsOnOff = -1;
    private MixpanelAPI mixpanel;
    private Tracker analytics;
    /**
     * Zero means not loaded, so a stored zero is read from preferences again on every getSessionId
     * call.
     */
    private long sessionId;
    /**
     * NOT_SET makes isSoundOn read the stored value on its next call.
     */
    private CharacterCatalog.SoundState soundState = CharacterCatalog.SoundState.NOT_SET;
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static AppSettings instance;


    private AppSettings(Context context)
    {
        this.context = context;
    }

    /**
     * Not synchronized, so two threads can each create an instance. Only the application context
     * of the caller is kept.
     */
    public static AppSettings getInstance(Context context) {

        if (instance == null)
        {
            instance = createInstance(context.getApplicationContext());
            instance.context = context.getApplicationContext();
        }

        return instance;
    }

    private synchronized static AppSettings createInstance(Context context) {
        return new AppSettings(context.getApplicationContext());
    }

    /**
     * Returned by getUser whenever it is non-null; otherwise the database is queried.
     */
    private User cachedUser;

    /**
     * Builds the tracker once on the first call, turning on exception, advertising id and
     * automatic activity tracking; later calls return that same tracker.
     */
    public Tracker getAnalytics() {
        if (analytics == null) {
            analytics = GoogleAnalytics.getInstance(context).newTracker("YOUR_GA_TRACKING_ID");
            analytics.enableExceptionReporting(true);
            analytics.enableAdvertisingIdCollection(true);
            analytics.enableAutoActivityTracking(true);
        }

        return analytics;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public MixpanelAPI getMixpanel() {
        if (mixpanel == null) {
            mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
        }

        return mixpanel;
    }



    public int getStage(){

        // A stored stage of zero is re-read on every call, since zero is treated as not loaded.
        if(stage<=0){
            stage=new ScoreTracker().getScore(context);
        }
        return stage;
    }

    /**
     * Returns cachedUser when set; otherwise takes the first row of the user table, returning null
     * when the query throws, returns no rows or its first row is null. The result is not stored in
     * cachedUser, so each call queries again.
     */
    public User getUser() {

        User user = null;
        if (cachedUser != null) {
            return cachedUser;
        } else {
            List<User> users = null;
            try {
                users = DatabaseHelper.getInstance(context).getUserDao().queryForAll();
            } catch (Exception e) {

            }
            if (users != null && users.size() != 0 && users.get(0) != null) {
                user = users.get(0);
            }
        }
        return user;
    }

    /**
     * Updates the cache and writes through ScoreTracker so the stage survives restarts.
     */
    public void setStage(int stage){
        this.stage=stage;

        new ScoreTracker().setScore(context, stage);
    }


    public void setActive(boolean active){
        this.active=active;
    }

    public boolean isActive(){
        return active;
    }

    public void setUserId(String userId){
        this.userId=userId;
    }

    /**
     * A null id is loaded from ScoreTracker; if that also gives null, the next call tries again.
     */
    public String getUserId(){
        if(userId==null){
            userId=new ScoreTracker().getUserId(context);
        }
        return userId;
    }

    public int getScript()
    {
        // -1 means not read yet; stored values are Language codes 0 to 2, so they never collide
        // with it. A missing key defaults to HINDI, value 0.
        if(scriptCache==-1){
            scriptCache=context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                    Context.MODE_PRIVATE).getInt("SCRIPT", CharacterCatalog.Language.HINDI.getValue());
            return scriptCache;
        }else{
            return scriptCache;
        }
    }
    public int getOnOff()
    {
        // A missing key defaults to 0.
        if(onOff == -1)
            onOff = context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                    Context.MODE_PRIVATE).getInt("ONOFF", 0);

        return onOff;
    }


    public int getTtsOnOff()
    {
        // A missing key defaults to ToggleState.ON, value 1.
        if(ttsOnOff == -1)
            ttsOnOff = context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                    Context.MODE_PRIVATE).getInt("TTS_ON_OFF", CharacterCatalog.ToggleState.ON.getValue());

        return ttsOnOff;
    }

    /**
     * Changes only the cached value; nothing is written to preferences, so after a restart the
     * stored value is read again.
     */
    public void setTtsOnOff(int ttsOnOff) {
        this.ttsOnOff = ttsOnOff;
    }


    /**
     * Memory only, like setTtsOnOff; the preferences file is not touched.
     */
    public void setOnOff(int onOff)
    {
        this.onOff = onOff;
    }

    public int getNativeLanguage()
    {
        // A missing key defaults to HINDI, value 0; the result stays cached for the life of the
        // instance.
        if(nativeLanguage==-1){
            nativeLanguage=context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                    Context.MODE_PRIVATE).getInt("NATIVE_LANGUAGE", CharacterCatalog.Language.HINDI.getValue());
            return nativeLanguage;
        }else{
            return nativeLanguage;
        }
    }

    public long getSessionId() {

        if (sessionId != 0)
            return sessionId;

        sessionId = context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                Context.MODE_PRIVATE).getLong("SESSION_ID", 0);

        return sessionId;
    }

    public long incrementSessionId() {
        // Reads the stored id rather than the cached field, adds one and commits it synchronously;
        // for example a stored 4 becomes 5, is saved and returned, and getSessionId then returns 5
        // without reading preferences.
        sessionId = context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                Context.MODE_PRIVATE).getLong("SESSION_ID", 0) + 1;

        context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                Context.MODE_PRIVATE).edit().putLong("SESSION_ID", sessionId).commit();

        return sessionId;
    }

    public void setSoundState(CharacterCatalog.SoundState soundState) {

        // Caches the state and stores its int code under LAYOUT_SOUND with a synchronous commit;
        // setting NOT_SET stores 0, which isSoundOn later resolves to ON.
        this.soundState = soundState;

        context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                Context.MODE_PRIVATE).edit().putInt("LAYOUT_SOUND", soundState.getValue()).commit();
    }

    public boolean isSoundOn() {

        if (soundState == CharacterCatalog.SoundState.NOT_SET) {
            // A missing key defaults to OFF (2); any other stored number, such as 1 for ON or 0,
            // resolves to ON.
            if (context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                    Context.MODE_PRIVATE).getInt("LAYOUT_SOUND", CharacterCatalog.SoundState.OFF.getValue()) == CharacterCatalog.SoundState.OFF.getValue()) {
                soundState = CharacterCatalog.SoundState.OFF;
            } else {
                soundState = CharacterCatalog.SoundState.ON;
            }
        }

        if (soundState == CharacterCatalog.SoundState.ON)
            return true;

        return false;
    }


    /**
     * Only TTS_ON_OFF triggers a load; any other code returns the cached TTS value, which is -1 if
     * nothing has read it yet. A null code throws NullPointerException from the string switch.
     */
    public int getSettingValue(String settingCode){

        switch (settingCode)
        {

            case "TTS_ON_OFF":
                if(ttsOnOff == -1)
                    ttsOnOff = context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                            Context.MODE_PRIVATE).getInt("TTS_ON_OFF", CharacterCatalog.ToggleState.ON.getValue());

                return ttsOnOff;

            default:
                return ttsOnOff;
        }
    }
}
