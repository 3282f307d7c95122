package com.torrenia.englishdost2.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A word the user learns, found by its name. The weight sets how much the word counts in scoring;
 * the score keeps the history of hits as bits.
 */
@DatabaseTable
public class Goal
{
    @DatabaseField(id = true)
    int id;

    @DatabaseField
    String goalType;

    @DatabaseField
    String goalSubtype;

    @DatabaseField
    String name;

    @DatabaseField
    int score;

    @DatabaseField
    long lastSyncTimestamp;

    @DatabaseField
    int weight;

    public Goal() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setGoalType(String goalType) {
        this.goalType = goalType;
    }

    public void setGoalSubtype(String goalSubtype) {
        this.goalSubtype = goalSubtype;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
