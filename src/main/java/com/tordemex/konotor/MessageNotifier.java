/*
 * Turns a pushed message, delivered as string extras on an Intent, into a stored Message and a
 * system notification, then broadcasts a reload. postMessageNotification runs
 * showMessageNotification first and sends the MESSAGE_RECEIVED broadcast afterwards, so listeners
 * reload after any save has happened. showMessageNotification parses the extras and returns early
 * when the marketing id or message alias is already in the MessageStore. Otherwise it saves the
 * new message and picks the tap target, icons, expanded style and optional URL action before
 * posting. Settings read through SettingsUtils decide icons, priority, sound and how a URL is
 * handled, and marketing messages end with a delivered status post.
 */
package com.tordemex.konotor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;

import com.tordemex.konotor.access.K;
import com.tordemex.konotor.store.MessageStore;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.util.ImageLoader;
import com.tordemex.konotor.util.LogUtils;
import com.tordemex.konotor.util.SettingsUtils;

import java.util.UUID;

public class MessageNotifier {

    private static int levelOne = 1;
    private static int levelTwo = 2;
    private static int levelThree = 3;

    /**
     * Entry point for a received message. Exceptions thrown inside showMessageNotification are not
     * caught here, such as the NumberFormatException from a missing or non-numeric
     * kon_created_mill extra. They leave this method before the reload broadcast is sent, and only
     * a failure while sending the broadcast itself is logged and swallowed.
     */
    public static void postMessageNotification(Intent intent,
                                               NotificationManager notificationManager, Context context) {
        showMessageNotification(context, intent, notificationManager);
        try {
            // The broadcast carries an empty conversationid and reload set to true. It goes out
            // even when showMessageNotification returned early for a duplicate.
            Intent reloadIntent = new Intent();
            reloadIntent.setAction(LogUtils.MESSAGE_RECEIVED);
            reloadIntent.putExtra("conversationid", "");
            reloadIntent.putExtra("reload", true);
            context.sendBroadcast(reloadIntent);
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    private static void postMessageNotificationInternal(Intent intent,
                                                        NotificationManager notificationManager, Context context) {
        String conversationAlias = intent.getStringExtra("kon_c");
        Intent feedbackIntent = new Intent(context, KonotorFeedbackActivity.class);
        feedbackIntent.setAction(String.valueOf(System.nanoTime()));
        String title = intent.getStringExtra("kon_m_he");
        CharSequence body = intent.getStringExtra("kon_m_bo");
        String userAlias = intent.getStringExtra("kon_message_userid");
        String binaryUrl = intent.getStringExtra("kon_m_bin_url");
        String durationText = intent.getStringExtra("kon_m_duration");
        int durationInSecs = 0;
        if (durationText != null) {
            durationInSecs = Integer.valueOf(durationText);
        }
        String picUrl = intent.getStringExtra("kon_m_p_url");
        String picHeightText = intent.getStringExtra("kon_m_p_height");
        String picWidthText = intent.getStringExtra("kon_m_p_width");
        String picThumbUrl = intent.getStringExtra("kon_m_pt_url");
        String picThumbHeightText = intent.getStringExtra("kon_m_pt_height");
        String picThumbWidthText = intent.getStringExtra("kon_m_pt_width");
        String priorityText = intent.getStringExtra("kon_notif_priority");
        String actionUrl = intent.getStringExtra("kon_m_url");
        String actionLabel = intent.getStringExtra("kon_m_label");
        int picHeight = 0;
        int picThumbHeight = 0;
        int picThumbWidth = 0;
        int picWidth;
        parseSizes: {
            Exception parseError;
            parseFailed: {
                if (picUrl != null) {
                    picWidth = 0;
                    try {
                        if (picHeightText != null) {
                            picHeight = Integer.valueOf(picHeightText);
                        }
                        if (picWidthText != null) {
                            picWidth = Integer.valueOf(picWidthText);
                        } else {
                            picWidth = 0;
                        }
                    } catch (Exception e) {
                        parseError = e;
                        break parseFailed;
                    }
                } else {
                    picWidth = 0;
                }
                if (picThumbUrl == null) {
                    break parseSizes;
                }
                try {
                    if (picThumbHeightText != null) {
                        picThumbHeight = Integer.valueOf(picThumbHeightText);
                    }
                    if (picThumbWidthText != null) {
                        picThumbWidth = Integer.valueOf(picThumbWidthText);
                    }
                    break parseSizes;
                } catch (Exception e) {
                    parseError = e;
                }
            }
            LogUtils.logException(parseError);
        }
        String messageTypeText = intent.getStringExtra("kon_message_type");
        Integer messageType = Integer.valueOf(messageTypeText == null ? "-1" : messageTypeText);
        String text = intent.getStringExtra("kon_m_text");
        String messageAlias = intent.getStringExtra("kon_m");
        boolean noSave = Boolean.valueOf(intent.getStringExtra("konotor_no_save"));
        int priority = 0;
        try {
            priority = priorityText == null ? SettingsUtils.getDefaultNotificationPriority(context)
                    : Integer.valueOf(priorityText).intValue();
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        Long createdMillis = Long.valueOf(intent.getStringExtra("kon_created_mill"));
        long marketingId = -1L;
        String marketingIdText = intent.getStringExtra("kon_message_marketingid");
        if (marketingIdText != null) {
            marketingId = Long.valueOf(marketingIdText);
        }
        handleMessage: {
            if (marketingId > 0L) {
                Message marketingMessage = new MessageStore(context).findByMarketingId(marketingId);
                if (marketingMessage != null) {
                    break handleMessage;
                }
                feedbackIntent.putExtra("kon_clicked", "true");
                feedbackIntent.putExtra("konotor_marketing_id", marketingId);
            }
            MessageStore messageStore = new MessageStore(context);
            Message duplicateMessage;
            if (messageAlias != null && !messageAlias.isEmpty()
                    && (duplicateMessage = messageStore.findByAlias(messageAlias)) != null) {
                // A duplicate is neither saved nor notified.
            } else {
                Message message = new Message.Builder().alias(messageAlias).hostConversationAlias(conversationAlias)
                        .messageType(messageType).messageUserAlias(userAlias).createdMillis(createdMillis).text(text)
                        .uploadState(1).marketingId(marketingId).binaryUrl(binaryUrl).durationInSecs(durationInSecs)
                        .picUrl(picUrl).picHeight(picHeight).picWidth(picWidth).picThumbUrl(picThumbUrl)
                        .picThumbHeight(picThumbHeight).picThumbWidth(picThumbWidth)
                        .messageActionUrl(actionUrl).messageActionLabel(actionLabel).build();
                messageStore.saveMessage(message);
                Intent launchIntent;
                if (noSave) {
                    messageStore.deleteMessage(messageAlias);
                    String packageName = context.getPackageName();
                    launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntent == null) {
                        launchIntent = feedbackIntent;
                    }
                } else {
                    launchIntent = feedbackIntent;
                }
                int smallIcon = K.drawable.chat;
                if (SettingsUtils.getNotificationIcon(context) != 0) {
                    smallIcon = SettingsUtils.getNotificationIcon(context);
                } else if (!SettingsUtils.useDefaultNotificationIcon(context)) {
                    try {
                        smallIcon = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
                    } catch (Exception e) {
                        LogUtils.logException(e);
                    }
                }
                int largeIcon;
                if (SettingsUtils.getLargeNotificationIcon(context) != 0) {
                    largeIcon = SettingsUtils.getLargeNotificationIcon(context);
                } else {
                    largeIcon = smallIcon;
                }
                if (body != null && messageType.intValue() == 4) {
                    Spanned spanned = Html.fromHtml(body.toString());
                    body = spanned.subSequence(0, spanned.length());
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(smallIcon).setContentTitle(title)
                        .setContentText(body).setTicker(body).setPriority(priority).setWhen(createdMillis.longValue());
                if (largeIcon != smallIcon) {
                    try {
                        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
                    } catch (Exception e) {
                        LogUtils.logException(e);
                    }
                }
                if (messageType.intValue() != 1 && messageType.intValue() != 4) {
                    if (messageType.intValue() == 3 || messageType.intValue() == 5) {
                        Bitmap bitmap = ImageLoader.loadBitmap(context, picUrl, UUID.randomUUID().toString());
                        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(body));
                    }
                } else {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
                }
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (!noSave) {
                    launchIntent.putExtra("kon_c", conversationAlias);
                    launchIntent.putExtra("kon_c_s", "");
                    launchIntent.putExtra("kon_r_n", "");
                }
                if (actionUrl != null) {
                    try {
                        Intent actionIntent = new Intent(context, KonotorNotificationActionActivity.class);
                        actionIntent.setAction(String.valueOf(System.nanoTime()));
                        actionIntent.putExtra("kon_m_url", actionUrl);
                        actionIntent.putExtra("kon_clicked", "true");
                        actionIntent.putExtra("konotor_marketing_id", marketingId);
                        actionIntent.putExtra("kon_c", conversationAlias);
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            actionIntent.putExtras(extras);
                        }
                        if (!SettingsUtils.keepLaunchIntentForUrl(context)) {
                            launchIntent.setClass(context, KonotorNotificationActionActivity.class);
                            launchIntent.setAction(String.valueOf(System.nanoTime()));
                            launchIntent.putExtra("kon_m_url", actionUrl);
                            if (extras != null) {
                                launchIntent.putExtras(intent.getExtras());
                            }
                        }
                        if (Uri.parse(actionUrl) != null && actionLabel != null && !actionLabel.trim().isEmpty()) {
                            builder.addAction(0, actionLabel,
                                    PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_ONE_SHOT));
                        }
                    } catch (Exception e) {
                        LogUtils.logException(e);
                    }
                }
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(contentIntent);
                Notification notification = builder.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                if (!SettingsUtils.isNotificationSoundDisabled(context)) {
                    notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                int notificationId;
                if (marketingId > 0L) {
                    notificationId = LogUtils.notificationId(new StringBuilder(String.valueOf(conversationAlias))
                            .append("_").append(String.valueOf(marketingId)).toString());
                } else {
                    notificationId = LogUtils.notificationId(conversationAlias);
                }
                if (!KonotorFeedbackActivity.isInboxVisible() || noSave) {
                    notificationManager.notify(notificationId, notification);
                }
                LogUtils.onMessageNotified(context);
                if (marketingId > 0L) {
                    markMarketingDelivered(context, marketingId);
                }
            }
        }
        try {
            Intent reloadIntent = new Intent();
            reloadIntent.setAction(LogUtils.MESSAGE_RECEIVED);
            reloadIntent.putExtra("conversationid", "");
            reloadIntent.putExtra("reload", true);
            context.sendBroadcast(reloadIntent);
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    /**
     * Builds and posts the notification for one message intent, in this order: parse extras, drop
     * marketing or alias duplicates, save, choose the launch intent, then build and post. The
     * early returns leave nothing saved or shown. The duration, message type, creation time and
     * marketing id are parsed outside any try block, so non-numeric values there throw to the
     * caller. Size and priority parse errors are only logged.
     */
    private static void showMessageNotification(Context context, Intent intent, NotificationManager notificationManager) {
        String conversationAlias = intent.getStringExtra("kon_c");
        Intent feedbackIntent = new Intent(context, KonotorFeedbackActivity.class);
        // The unique action keeps each notification's intent distinct under Intent.filterEquals,
        // so PendingIntent.getActivity with request code 0 does not match an older pending intent
        // and reuse its extras. The app's launch intent chosen below keeps its own action unless a
        // URL redirects it, and the action intent gets its own.
        feedbackIntent.setAction(String.valueOf(System.nanoTime()));
        String title = intent.getStringExtra("kon_m_he");
        CharSequence body = intent.getStringExtra("kon_m_bo");
        String userAlias = intent.getStringExtra("kon_message_userid");
        String binaryUrl = intent.getStringExtra("kon_m_bin_url");
        String durationText = intent.getStringExtra("kon_m_duration");
        int durationInSecs = 0;
        if (durationText != null) {
            durationInSecs = Integer.valueOf(durationText);
        }
        String picUrl = intent.getStringExtra("kon_m_p_url");
        String picHeightText = intent.getStringExtra("kon_m_p_height");
        String picWidthText = intent.getStringExtra("kon_m_p_width");
        String picThumbUrl = intent.getStringExtra("kon_m_pt_url");
        String picThumbHeightText = intent.getStringExtra("kon_m_pt_height");
        String picThumbWidthText = intent.getStringExtra("kon_m_pt_width");
        String priorityText = intent.getStringExtra("kon_notif_priority");
        String actionUrl = intent.getStringExtra("kon_m_url");
        String actionLabel = intent.getStringExtra("kon_m_label");
        int picHeight = 0;
        int picThumbHeight = 0;
        int picThumbWidth = 0;
        // picWidth has no initializer, so every path through the labelled block below must assign
        // it before the builder reads it, as Java's definite-assignment check requires.
        int picWidth;
        // The two labels form a shared error path. A parse failure in either try block ends at
        // LogUtils.logException, while a missing thumbnail URL or a clean thumbnail parse breaks
        // out of parseSizes and skips the log. A failure on the main picture jumps past the
        // thumbnail parsing, so thumbnail sizes stay 0. Example: height "480" and width "abc"
        // leave picHeight 480, picWidth 0 and both thumbnail sizes 0, with one exception logged.
        parseSizes: {
            Exception parseError;
            parseFailed: {
                // Sizes are parsed only when the matching URL is present; without it they stay 0
                // even if size extras were sent.
                if (picUrl != null) {
                    // Set before the try so picWidth is still assigned when Integer.valueOf throws
                    // and control leaves through the catch.
                    picWidth = 0;
                    try {
                        if (picHeightText != null) {
                            picHeight = Integer.valueOf(picHeightText);
                        }
                        if (picWidthText != null) {
                            picWidth = Integer.valueOf(picWidthText);
                        } else {
                            picWidth = 0;
                        }
                    } catch (Exception e) {
                        parseError = e;
                        break parseFailed;
                    }
                } else {
                    picWidth = 0;
                }
                // No thumbnail URL: leave with thumbnail sizes at 0 and nothing logged.
                if (picThumbUrl == null) {
                    break parseSizes;
                }
                try {
                    if (picThumbHeightText != null) {
                        picThumbHeight = Integer.valueOf(picThumbHeightText);
                    }
                    if (picThumbWidthText != null) {
                        picThumbWidth = Integer.valueOf(picThumbWidthText);
                    }
                    break parseSizes;
                } catch (Exception e) {
                    parseError = e;
                }
            }
            // Reached only through break parseFailed or by falling out of the thumbnail catch, so
            // parseError is assigned on both paths.
            LogUtils.logException(parseError);
        }
        String messageTypeText = intent.getStringExtra("kon_message_type");
        // A missing type becomes -1, which matches none of the types 1, 3, 4 or 5 that choose HTML
        // handling or a notification style below.
        Integer messageType = Integer.valueOf(messageTypeText == null ? "-1" : messageTypeText);
        String text = intent.getStringExtra("kon_m_text");
        String messageAlias = intent.getStringExtra("kon_m");
        // Boolean.valueOf(String) is true only for "true" in any letter case, so a missing or
        // other value means the message is kept.
        boolean noSave = Boolean.valueOf(intent.getStringExtra("konotor_no_save"));
        // A missing extra takes the configured default. A non-numeric extra, or a settings lookup
        // that throws, leaves priority at 0 because the exception is logged and the initial value
        // kept.
        int priority = 0;
        try {
            priority = priorityText == null ? SettingsUtils.getDefaultNotificationPriority(context)
                    : Integer.valueOf(priorityText).intValue();
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        Long createdMillis = Long.valueOf(intent.getStringExtra("kon_created_mill"));
        // -1 means no marketing id. Every later check uses > 0, so a sent value of 0 or below is
        // treated the same as none.
        long marketingId = -1L;
        String marketingIdText = intent.getStringExtra("kon_message_marketingid");
        if (marketingIdText != null) {
            marketingId = Long.valueOf(marketingIdText);
        }
        // A marketing id already found in the store ends the method before saving or notifying, so
        // a campaign message is shown at most once while it stays stored. A new one tags the
        // feedback intent with kon_clicked and the marketing id.
        if (marketingId > 0L) {
            Message marketingMessage = new MessageStore(context).findByMarketingId(marketingId);
            if (marketingMessage != null) {
                return;
            }
            feedbackIntent.putExtra("kon_clicked", "true");
            feedbackIntent.putExtra("konotor_marketing_id", marketingId);
        }
        MessageStore messageStore = new MessageStore(context);
        // A stored alias ends the method. A null or empty alias skips the lookup, so such messages
        // are saved and notified every time they arrive.
        if (messageAlias != null && !messageAlias.isEmpty()) {
            Message duplicateMessage = messageStore.findByAlias(messageAlias);
            if (duplicateMessage != null) {
                return;
            }
        }
        Message message = new Message.Builder().alias(messageAlias).hostConversationAlias(conversationAlias)
                .messageType(messageType).messageUserAlias(userAlias).createdMillis(createdMillis).text(text)
                .uploadState(1).marketingId(marketingId).binaryUrl(binaryUrl).durationInSecs(durationInSecs)
                .picUrl(picUrl).picHeight(picHeight).picWidth(picWidth).picThumbUrl(picThumbUrl)
                .picThumbHeight(picThumbHeight).picThumbWidth(picThumbWidth)
                .messageActionUrl(actionUrl).messageActionLabel(actionLabel).build();
        // The message is saved before any notification work. In no-save mode it is deleted again
        // by alias straight after, so only the notification remains.
        messageStore.saveMessage(message);
        Intent launchIntent;
        // In no-save mode a tap opens the app's own launcher activity. getLaunchIntentForPackage
        // returns null when the package has none, and then the feedback activity is used instead.
        if (noSave) {
            messageStore.deleteMessage(messageAlias);
            String packageName = context.getPackageName();
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                launchIntent = feedbackIntent;
            }
        } else {
            launchIntent = feedbackIntent;
        }
        // Small icon precedence: a non-zero configured icon first. Next comes the app's own icon
        // unless the default is requested, and last the bundled chat drawable. A failed
        // application-info lookup is logged and leaves the chat drawable.
        int smallIcon = K.drawable.chat;
        if (SettingsUtils.getNotificationIcon(context) != 0) {
            smallIcon = SettingsUtils.getNotificationIcon(context);
        } else if (!SettingsUtils.useDefaultNotificationIcon(context)) {
            try {
                smallIcon = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
        // Without a configured large icon this equals the small icon, and the check below then
        // sets no large icon. Otherwise the resource is decoded into a Bitmap, and a decode
        // failure is logged while the notification goes out without it.
        int largeIcon;
        if (SettingsUtils.getLargeNotificationIcon(context) != 0) {
            largeIcon = SettingsUtils.getLargeNotificationIcon(context);
        } else {
            largeIcon = smallIcon;
        }
        // Type 4 bodies are HTML. Html.fromHtml turns the markup into styled text so tags are not
        // shown literally, and the result replaces the body for content text, ticker and big text
        // alike.
        if (body != null && messageType.intValue() == 4) {
            Spanned spanned = Html.fromHtml(body.toString());
            body = spanned.subSequence(0, spanned.length());
        }
        // setWhen uses the message's creation time, so the shown time is when the message was
        // created, not when this intent arrived.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(smallIcon).setContentTitle(title).setContentText(body)
                .setTicker(body).setPriority(priority).setWhen(createdMillis.longValue());
        if (largeIcon != smallIcon) {
            try {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
        // Style by type: 1 and 4 get BigTextStyle so long bodies expand. 3 and 5 get
        // BigPictureStyle with the bitmap from picUrl and the body as summary. Any other type,
        // such as 2 or -1, keeps the plain layout.
        if (messageType.intValue() != 1 && messageType.intValue() != 4) {
            if (messageType.intValue() == 3 || messageType.intValue() == 5) {
                Bitmap bitmap = ImageLoader.loadBitmap(context, picUrl, UUID.randomUUID().toString());
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(body));
            }
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }
        // setFlags replaces any flags already on the launch intent, including those of the package
        // launch intent. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target forward
        // by closing the activities above it.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only the kept-message path, where the launch intent is the feedback activity, receives
        // the conversation alias and the empty kon_c_s and kon_r_n extras.
        if (!noSave) {
            launchIntent.putExtra("kon_c", conversationAlias);
            launchIntent.putExtra("kon_c_s", "");
            launchIntent.putExtra("kon_r_n", "");
        }
        if (actionUrl != null) {
            try {
                // The button's intent targets the action activity with the URL, clicked flag,
                // marketing id and conversation alias. putExtras runs after these, so any
                // same-named extra from the incoming intent replaces a value set here.
                Intent actionIntent = new Intent(context, KonotorNotificationActionActivity.class);
                actionIntent.setAction(String.valueOf(System.nanoTime()));
                actionIntent.putExtra("kon_m_url", actionUrl);
                actionIntent.putExtra("kon_clicked", "true");
                actionIntent.putExtra("konotor_marketing_id", marketingId);
                actionIntent.putExtra("kon_c", conversationAlias);
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    actionIntent.putExtras(extras);
                }
                // Unless configured otherwise, tapping the notification body also opens the action
                // activity with the URL. This replaces the component and action of the launch intent
                // chosen above, but its flags and extras stay.
                if (!SettingsUtils.keepLaunchIntentForUrl(context)) {
                    launchIntent.setClass(context, KonotorNotificationActionActivity.class);
                    launchIntent.setAction(String.valueOf(System.nanoTime()));
                    launchIntent.putExtra("kon_m_url", actionUrl);
                    if (extras != null) {
                        launchIntent.putExtras(intent.getExtras());
                    }
                }
                // The button is added only for a non-blank label. Without one, the URL is still
                // reached through the body tap unless keepLaunchIntentForUrl is set.
                if (Uri.parse(actionUrl) != null && actionLabel != null && !actionLabel.trim().isEmpty()) {
                    builder.addAction(0, actionLabel, PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_ONE_SHOT));
                }
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
        // FLAG_ONE_SHOT lets this pending intent fire only once. The action button's
        // pending intent uses the same flag.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL dismisses the notification when tapped. Plain assignment
        // replaces every flag the builder set.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        if (!SettingsUtils.isNotificationSoundDisabled(context)) {
            // The default notification sound.
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // The id key is the conversation alias, with "_" and the marketing id appended for
        // marketing messages. Alias abc and marketing id 42 give abc_42, so a campaign message
        // uses a different key from that conversation's ordinary messages.
        int notificationId;
        if (marketingId > 0L) {
            notificationId = LogUtils.notificationId(new StringBuilder(String.valueOf(conversationAlias))
                    .append("_").append(String.valueOf(marketingId)).toString());
        } else {
            notificationId = LogUtils.notificationId(conversationAlias);
        }
        // While the inbox is visible nothing is posted unless in no-save mode. The message stays
        // saved and the calls below still run.
        if (!KonotorFeedbackActivity.isInboxVisible() || noSave) {
            notificationManager.notify(notificationId, notification);
        }
        // Runs whether or not notify was called above.
        LogUtils.onMessageNotified(context);
        // Marketing messages report delivered status 1 for their id. A failure is only logged, so
        // the posted notification is unaffected.
        if (marketingId > 0L) {
            try {
                SettingsUtils.postMarketingStatus(context,
                        new MarketingMessageStatus.Builder().delivered(1).marketingId(marketingId).build());
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
    }

    private static void markMarketingDelivered(Context context, long marketingId) {
        try {
            SettingsUtils.postMarketingStatus(context,
                    new MarketingMessageStatus.Builder().delivered(1).marketingId(marketingId).build());
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    private static Bitmap loadBitmap(Context context, String url, String name) {
        return ImageLoader.loadBitmap(context, url, name);
    }
}
