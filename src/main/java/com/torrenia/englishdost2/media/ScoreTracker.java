/*
 * Reads the user id and score from the ENGLISH_DOST_SHARED_PERF preferences and falls back to the
 * first User row in the database when the preference is missing. setScore writes only to the
 * preference.
 */
package com.torrenia.englishdost2.media;

import android.content.Context;

import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.User;

import java.util.List;

public class ScoreTracker {

    /**
     * Returns the first row from queryForAll, or null when the table is empty or the query throws.
     */
    public User getUser(Context context){
        User user = null;

        try {
            List<User> users = DatabaseHelper.getInstance(context).getUserDao().queryForAll();
            if(users != null && users.size() > 0 && users.get(0) != null){
                user = users.get(0);
            }
        } catch (Exception e) {}

        return user;
    }

    /**
     * The stored preference takes priority; otherwise the database id is turned into a string, and
     * null is returned when neither exists.
     */
    public String getUserId(Context context) {
        String userId = context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getString("NEW_USER_ID", null);
        if(null == userId){
            User user = getUser(context);
            if(user != null) userId = String.valueOf(user.getId());
        }

        return userId;
    }

    /**
     * A score of 0 is treated as unset, so a stored 0 still triggers the database lookup. For
     * example, preference 0 and 40 database points returns 40.
     */
    public int getScore(Context context) {
        int score = context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getInt("USER_SCORE", 0);

        if(0 == score){
            User user = getUser(context);
            if(user != null) score = user.getPoints();
        }

        return score;
    }

    public void setScore(Context context, int score) {
        // commit writes to disk synchronously before returning.
        context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt("USER_SCORE", score).commit();
    }
}
