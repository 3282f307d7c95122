package com.torrenia.englishdost2.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The app's user, one row. The id comes from the server (UserDTO); the columns match the ones
 * DatabaseHelper adds to older User tables.
 */
@DatabaseTable
public class User
{
    @DatabaseField(id = true)
    int id;

    @DatabaseField
    long facebookId;

    @DatabaseField
    long googleId;

    @DatabaseField
    String name;

    @DatabaseField
    int points;

    @DatabaseField
    long lastSyncTimestamp;

    @DatabaseField
    int userID;

    @DatabaseField
    boolean isPremium;

    @DatabaseField
    long premiumEndTimeStamp;

    public User() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPoints() {
        return points;
    }

    public long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }
}
