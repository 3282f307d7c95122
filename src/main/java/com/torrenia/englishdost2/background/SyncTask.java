/*
 * Pushes local learning progress to the server. sync does nothing until a user id is stored. It
 * first uploads recorded sentence files. Then, if anything changed since the last sync, it builds
 * a UserDTO from device and preference details plus goal, conversation-result, sentence-response
 * and event rows whose lastSyncTimestamp falls in (last sync, now]. It sends the DTO through
 * ApiClient.syncUser and advances LAST_SYNC_TIMESTAMP. The helper and preferences fetched in the
 * constructor are shared by every method, and all row timestamps are compared in seconds.
 */
package com.torrenia.englishdost2.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.Event;
import com.torrenia.englishdost2.db.Goal;
import com.torrenia.englishdost2.db.SentenceResponse;
import com.torrenia.englishdost2.dto.ConversationResultDTO;
import com.torrenia.englishdost2.dto.FileUploadDTO;
import com.torrenia.englishdost2.dto.GoalHealthDTO;
import com.torrenia.englishdost2.dto.SentenceResponseDTO;
import com.torrenia.englishdost2.dto.StatusDTO;
import com.torrenia.englishdost2.dto.UserDTO;
import com.torrenia.englishdost2.dto.UserEventDTO;
import com.torrenia.englishdost2.media.ApiClient;
import com.torrenia.englishdost2.media.CharacterCatalog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SyncTask {

    private final String tag = "SyncTask";
    private final Context context;
    private DatabaseHelper databaseHelper;
    private SharedPreferences prefs;

    public SyncTask(Context context) {
        this.context = context;
        // instantiate the DatabaseHelper class.
        // This is how the app-code connects to the database.
        databaseHelper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);
        prefs = context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                Context.MODE_PRIVATE);
    }

    /**
     * Uploads recorded files from the Sentences folder on external storage, newest first, and
     * deletes each one the server accepts. A missing folder or an empty listing returns at once.
     */
    private void uploadSentenceFiles(String userId) {
        long timeNow = System.currentTimeMillis();
        String path = Environment.getExternalStorageDirectory().getPath();
        File directory = new File(path, "Sentences");
        if (!directory.exists() || !directory.isDirectory()) {
            return;
        }

        File[] files = directory.listFiles();

        if (files == null || files.length == 0) {
            return;
        }

        // sort according to last modified timestamp, newest first
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return compareByLastModified(f1, f2);
            }

            public int compareByLastModified(File f1, File f2) {
                // The arguments are swapped (f2 before f1) so larger lastModified values sort
                // first.
                return Long.valueOf(f2.lastModified()).compareTo(Long.valueOf(f1.lastModified()));
            }
        });

        // recent files of the latest conversation are kept until a file gets uploaded
        String currentConvId = null;
        boolean uploadedOnce = false;
        for (File file : files) {
            try {
                Log.d(tag, "upload file: " + file.getName());

                String filename = file.getName();
                FileUploadDTO fu = new FileUploadDTO();
                fu.userId = userId;
                fu.name = filename;

                // Names are parsed as conversationId_sentenceId.ext, e.g. 12_345.f gives 12 and
                // 345. A name without an underscore or a dot makes substring throw, so that file
                // is logged, skipped and kept.
                int i = filename.indexOf('_');
                fu.conversationId = filename.substring(0, i);
                fu.sentenceId = filename.substring(i + 1, filename.indexOf('.'));

                // The newest file's conversation is taken as the latest one.
                if (currentConvId == null)
                    currentConvId = fu.conversationId;

                // if not uploaded already, skip files of the latest conv that are <48 hrs old
                if (!uploadedOnce && currentConvId.equals(fu.conversationId)
                        && timeNow < file.lastModified()+(1000*60*60*48L)) {
                    continue;
                }

                // Set before the upload call, so even a failed upload ends the skipping, and every
                // later file is tried whatever its age or conversation. Example, newest first: A
                // (conv 7, 1 h old) is skipped, B (conv 6, 3 h) is uploaded, and every file after
                // B follows.
                uploadedOnce = true;

                Log.d(tag, "uploading: " + file.getName());

                StatusDTO status = ApiClient.uploadFile(context, file, fu);

                // A null or false status keeps the file for the next sync.
                if (status == null || !status.status) {
                    continue;
                }

                Log.d(tag, "delete: " + file.getName());

                file.delete();
            } catch (Exception e) {
                Log.e(tag, "unable to upload " + file.getAbsolutePath(), e);
            }
        }
    }

    void sync() {
        Log.i(tag, "starting sync with server");
        String userId = prefs.getString("NEW_USER_ID", "");

        // Runs before the user id check, but only once a user id is stored, so every file is
        // uploaded under its user.
        if (!userId.equals("")) uploadSentenceFiles(userId);

        Log.i(tag, "user id: " + userId);
        if (userId.equals("")) {
            Log.i(tag, "INIT not done, waiting for it...");
            return;
        }

        try {
            // Both values default to 0, so a first run with no rows passes the check below and
            // sends a sync.
            Long timeLastSync = prefs.getLong("LAST_SYNC_TIMESTAMP", 0);
            Long timeLastUpdate = Math.max(prefs.getLong("LAST_UPDATED", 0), latestChange());
            // Progress is sent only when the newest change (a row's lastSyncTimestamp or
            // LAST_UPDATED) is at least the last sync time. Equal values still sync.
            if (timeLastSync > timeLastUpdate) {
                return;
            }

            // If the package info can't be read, version stays empty instead of failing the sync.
            String version = "";
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                version = String.valueOf(info.versionCode);
            } catch (Exception e) {
            }

            String androidId = Settings.Secure.getString(context
                    .getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            TelephonyManager telephonyManager
                    = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            String serialId = Build.SERIAL;

            String androidVersion = Build.VERSION.RELEASE;

            // Seconds, matching the lastSyncTimestamp values the row queries compare against.
            Long timeNow = System.currentTimeMillis() / 1000;

            Log.i(tag, "Currenttime stamp is : " + timeNow
                    + " Last sync timestamp is " + timeLastSync);

            UserDTO userDTO = new UserDTO();
            // A numeric id goes into id and anything else into uuid, e.g. "42" sets id 42 while
            // "a1b" sets uuid.
            try {
                userDTO.id = Integer.parseInt(userId);
            } catch (NumberFormatException e) {
                userDTO.uuid = userId;
            }

            int score = prefs.getInt("USER_SCORE", 0);
            userDTO.points = score;
            // Colon-separated key=value pairs; language and TTS fall back to Hindi and ON when
            // never stored.
            userDTO.metadata = "manufacturer=" + Build.MANUFACTURER
                    + ":model=" + Build.MODEL
                    + ":deviceId=" + androidId
                    + ":userPhone=" + prefs.getString("USER_PHONE", "")
                    + ":installVersion=" + prefs.getString("INSTALL_VERSION", "")
                    + ":nativeLanguage=" + prefs.getInt("NATIVE_LANGUAGE", CharacterCatalog.Language.HINDI.getValue())
                    + ":ttsOnOff=" + prefs.getInt("TTS_ON_OFF", CharacterCatalog.ToggleState.ON.getValue());
            userDTO.emails = prefs.getString("USER_EMAIL", "");
            userDTO.onOff = prefs.getInt("ONOFF", 0);
            userDTO.script = prefs.getInt("SCRIPT", CharacterCatalog.Language.HINDI.getValue());
            userDTO.deviceId = androidId;
            userDTO.serialId = serialId;
            // Without phone-state permission getDeviceId throws SecurityException, and telephonyId
            // stays unset.
            try { userDTO.telephonyId = telephonyManager.getDeviceId(); } catch (SecurityException e) { }
            userDTO.androidVersion = androidVersion;
            userDTO.appVersion = version;

            // Each builder selects rows with lastSyncTimestamp in (last sync, now]. With last 1000
            // and now 1500 it takes 1001 through 1500, while a row stamped 1000 went with the
            // earlier sync. Each builder returns null, not an empty list, when nothing matches.
            userDTO.goalHealths = buildGoalHealthDtos(timeLastSync.intValue(), timeNow.intValue());
            userDTO.conversationResults = buildConversationResultDtos(timeLastSync.intValue(), timeNow.intValue());
            userDTO.sentenceResponces = buildSentenceResponseDtos(timeLastSync.intValue(), timeNow.intValue());
            
            // The stored values are divided by 1000 and cast to int; an unset value sends 0.
            userDTO.appFirstStartTime = (int) (prefs.getLong("FIRST_START_TIME", 0) / 1000);
            userDTO.appInstallTime = (int) (prefs.getLong("INSTALL_TIME", 0) / 1000);
            userDTO.installReferer = prefs.getString("INSTALL_REFERRER", null);
            userDTO.gcmRegId = prefs.getString("GCM_REG_ID", null);
            
            // A failed event query is ignored, leaving events null so the rest still goes out.
            try {
                userDTO.events = buildEventDtos(timeLastSync.intValue(), timeNow.intValue());
            } catch (Exception ex) {
            }

            StatusDTO status = ApiClient.syncUser(context, userDTO);

            if (status.latestAppVersion != null) {
                prefs.edit().putInt("LATEST_APP_VERSION", status.latestAppVersion).commit();
            }

            // Advanced only after syncUser returns. An SQLException or IOException skips this
            // step, so the same window is sent again next time.
            prefs.edit().putLong("LAST_SYNC_TIMESTAMP", timeNow).apply();

        } catch (SQLException e) {
        } catch (IOException e) {
        }
    }

    /** The newest lastSyncTimestamp (seconds) among the rows a sync sends; 0 when there are none. */
    private long latestChange() throws SQLException {
        long latest = 0;
        for (Dao<?, ?> dao : new Dao<?, ?>[]{databaseHelper.getEventDao(), databaseHelper.getSentenceResponseDao(),
                databaseHelper.getConversationResultDao(), databaseHelper.getGoalDao()}) {
            // MAX over an empty table yields a single NULL cell, so that table adds nothing.
            String[] max = dao.queryBuilder().selectRaw("MAX(lastSyncTimestamp)").queryRawFirst();
            if (max != null && max[0] != null) latest = Math.max(latest, Long.parseLong(max[0]));
        }
        return latest;
    }

    private List<UserEventDTO> buildEventDtos(int timeLastSync, int timeNow)
            throws SQLException {
        Dao<Event, Integer> eventsDao = databaseHelper.getEventDao();
        QueryBuilder<Event, Integer> queryBuilder = eventsDao.queryBuilder();
        Where<Event, Integer> where = queryBuilder.where();
        where.gt("lastSyncTimestamp", timeLastSync).and()
                .le("lastSyncTimestamp", timeNow);

        List<Event> events = queryBuilder.query();

        List<UserEventDTO> userEvents = null;

        if (events != null && !events.isEmpty()) {
            userEvents = new ArrayList<UserEventDTO>();

            for (Event event : events) {
                // The first argument is passed as null; a missing timestamp is sent as 0.
                UserEventDTO userEvent = new UserEventDTO(null,
                        event.getEventType(), event.getMetadata(),
                        event.getLastSyncTimestamp() == null ? 0 : event
                                .getLastSyncTimestamp().intValue());
                userEvents.add(userEvent);
            }
        }

        return userEvents;
    }

    /**
     * Maps each response in the window. The four stage times are divided by 1000 before the int
     * cast, e.g. 1500000 becomes 1500, and every row carries the same contentVersion metadata.
     */
    private List<SentenceResponseDTO> buildSentenceResponseDtos(
            int timeLastSync, int timeNow) throws SQLException {
        Dao<SentenceResponse, Integer> sentenceResponsesDao = databaseHelper
                .getSentenceResponseDao();
        QueryBuilder<SentenceResponse, Integer> queryBuilder = sentenceResponsesDao
                .queryBuilder();
        Where<SentenceResponse, Integer> where = queryBuilder.where();
        where.gt("lastSyncTimestamp", timeLastSync).and()
                .le("lastSyncTimestamp", timeNow);

        List<SentenceResponse> sentenceResponses = queryBuilder.query();

        List<SentenceResponseDTO> sentenceResponseDTOs = null;

        if (sentenceResponses != null && !sentenceResponses.isEmpty()) {
            sentenceResponseDTOs = new ArrayList<SentenceResponseDTO>();

            for (SentenceResponse sentenceResponse : sentenceResponses) {
                SentenceResponseDTO sentenceResponseDTO = new SentenceResponseDTO();
                sentenceResponseDTO.sentenceId = sentenceResponse.getSentence()
                        .getId();
                sentenceResponseDTO.score = sentenceResponse.getScore();
                sentenceResponseDTO.timestamp = (int) sentenceResponse
                        .getLastSyncTimestamp();

                sentenceResponseDTO.speechTotext = sentenceResponse
                        .getTranslatedTextByVoiceRecognition();
                sentenceResponseDTO.result = sentenceResponse.getResult();
                sentenceResponseDTO.hintUsed = sentenceResponse.isHint() ? 1
                        : 0;

                sentenceResponseDTO.nwStrength = sentenceResponse
                        .getNetworkStrength();
                sentenceResponseDTO.connType = sentenceResponse
                        .getConnectionType();
                sentenceResponseDTO.tsPromptCompletion = (int) (sentenceResponse
                        .getMicEnabled() / 1000);
                sentenceResponseDTO.tsMicPressed = (int) (sentenceResponse
                        .getMicPressed() / 1000);
                sentenceResponseDTO.tsSpeakingCompleted = (int) (sentenceResponse
                        .getSpeechCompleted() / 1000);
                sentenceResponseDTO.tsResult = (int) (sentenceResponse
                        .getSpeechRecognitionResultArrived() / 1000);

                sentenceResponseDTO.metadata = "contentVersion=1.2";

                sentenceResponseDTOs.add(sentenceResponseDTO);
            }
        }
        return sentenceResponseDTOs;
    }

    /**
     * Maps each result in the window, turning the passed and unlocked flags into 1 or 0 and
     * reading the conversation id through the result's conversation reference.
     */
    private List<ConversationResultDTO> buildConversationResultDtos(
            int timeLastSync, int timeNow) throws SQLException {
        Dao<ConversationResult, Integer> conversationResultDao = databaseHelper
                .getConversationResultDao();
        QueryBuilder<ConversationResult, Integer> queryBuilder = conversationResultDao
                .queryBuilder();
        Where<ConversationResult, Integer> where = queryBuilder.where();
        where.gt("lastSyncTimestamp", timeLastSync).and()
                .le("lastSyncTimestamp", timeNow);

        List<ConversationResult> conversationResults = queryBuilder.query();

        List<ConversationResultDTO> conversationResultDTOs = null;

        if (conversationResults != null && !conversationResults.isEmpty()) {
            conversationResultDTOs = new ArrayList<ConversationResultDTO>();

            for (ConversationResult conversationResult : conversationResults) {
                ConversationResultDTO conversationResultDTO = new ConversationResultDTO();

                conversationResultDTO.conversationId = conversationResult
                        .getConversation().getId();
                conversationResultDTO.score = conversationResult.getScore();
                conversationResultDTO.timestamp = (int) conversationResult
                        .getLastSyncTimeStamp();

                conversationResultDTO.isPassed = conversationResult
                        .isPassed() ? 1 : 0;
                conversationResultDTO.isUnlocked = conversationResult
                        .isUnlocked() ? 1 : 0;
                conversationResultDTO.star = conversationResult.getStar();

                conversationResultDTOs.add(conversationResultDTO);
            }
        }
        return conversationResultDTOs;
    }

    /**
     * Sends the id, score and int timestamp of each goal changed in the window.
     */
    private List<GoalHealthDTO> buildGoalHealthDtos(Integer timeLastSync,
                                                    Integer timeNow) throws SQLException {
        Dao<Goal, Integer> goalDao = databaseHelper.getGoalDao();
        QueryBuilder<Goal, Integer> queryBuilder = goalDao.queryBuilder();
        Where<Goal, Integer> where = queryBuilder.where();
        where.gt("lastSyncTimestamp", timeLastSync).and()
                .le("lastSyncTimestamp", timeNow);

        List<Goal> goals = queryBuilder.query();

        List<GoalHealthDTO> goalHealthDTOs = null;

        if (goals != null && !goals.isEmpty()) {
            goalHealthDTOs = new ArrayList<GoalHealthDTO>();

            for (Goal goal : goals) {
                GoalHealthDTO goalHealthDTO = new GoalHealthDTO();
                goalHealthDTO.goalId = goal.getId();
                goalHealthDTO.score = goal.getScore();
                goalHealthDTO.timestamp = (int) goal.getLastSyncTimestamp();

                goalHealthDTOs.add(goalHealthDTO);
            }
        }
        return goalHealthDTOs;
    }
}
