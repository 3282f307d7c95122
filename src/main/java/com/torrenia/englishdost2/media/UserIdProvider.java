/*
 * Finds the unlocked conversation result with the highest id and returns its conversation's id
 * minus one, e.g. 5 gives 4; no unlocked result, or any other failure, returns -1.
 */
package com.torrenia.englishdost2.media;

import android.content.Context;

import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.db.DatabaseHelper;

public class UserIdProvider {

    public static int getUnlockedConversationIndex(Context context) {
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            ConversationResult convResult = dbHelper.getConversationResultDao().queryBuilder()
                    .orderBy("id", false).where().eq("isUnlocked", true).query().get(0);
            return convResult.getConversation().getId()-1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
