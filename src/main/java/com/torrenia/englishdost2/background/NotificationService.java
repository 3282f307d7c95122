/*
 * Runs on IntentService's worker thread when the alarm fires. It looks up the unlocked result with
 * the highest conversation id, loads that conversation, and posts a tapping notification that
 * carries it to ActivityStartup. The wake lock taken by NotificationAlarmReceiver is released in
 * all cases, including when nothing is unlocked or a step fails.
 */
package com.torrenia.englishdost2.background;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.activities.ActivityStartup;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.media.EventLogger;
import com.torrenia.englishdost2.receivers.NotificationAlarmReceiver;

/**
 * Started by NotificationAlarmReceiver: posts the daily reminder for the newest unlocked
 * conversation, whose tap opens ActivityStartup with that conversation, then releases the
 * receiver's wake lock.
 */
public class NotificationService extends IntentService {

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
            // Sorting by id in descending order and taking the first unlocked row picks the
            // furthest level reached; null means no level is unlocked and nothing is posted.
            ConversationResult latest = helper.getConversationResultDao().queryBuilder()
                    .orderBy("conversation_id", false).where().eq("isUnlocked", true).queryForFirst();
            if (latest != null) {
                Conversation conversation = latest.getConversation();
                // The result holds the conversation only partly loaded, so it is refreshed before
                // its name and text are read.
                helper.getConversationDao().refresh(conversation);
                Intent open = new Intent(this, ActivityStartup.class)
                        .putExtra("FromNotification", true)
                        .putExtra("CONVERSATION", conversation)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_UPDATE_CURRENT swaps in this intent's extras if a pending intent with
                // request code 0 already exists, so the tap always opens the latest conversation.
                PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The name is used when the conversation has no notification text of its own.
                String text = conversation.getNotificationText() != null
                        ? conversation.getNotificationText() : conversation.getName();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.layoutpage_levelcurrent)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setContentIntent(pending);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(intent.getIntExtra("NOTIFICATION_TYPE", 7), builder.build());
                // The notification id comes from the intent's NOTIFICATION_TYPE extra and is 7
                // when that extra is absent; posting again with the same id replaces the earlier
                // notice.
                EventLogger.getInstance(this).recordEvent("NOTIFICATION_SHOWN", "conversationID=" + conversation.getId());
            }
        } catch (Exception e) {
            EventLogger.getInstance(this).logCaughtException(e);
        } finally {
            // In finally, so the wake lock is released even after an exception or an early skip.
            NotificationAlarmReceiver.completeWakefulIntent(intent);
        }
    }
}
