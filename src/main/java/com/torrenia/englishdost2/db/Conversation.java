/*
 * Holds one conversation as an ORMLite row and as an Android Parcelable, so the same object can be
 * loaded from the database and then passed between components. The Parcel format is three arrays
 * in a fixed order: seven ints, two booleans, then four strings. writeToParcel writes them and the
 * Parcel constructor reads them back by index, so the two methods must change together. CREATOR is
 * the hook Android uses to rebuild instances from that format.
 */
package com.torrenia.englishdost2.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Conversation implements Parcelable
{
    // Unique ID of this conversation used in sentence mapping
    @DatabaseField(id = true)
    int id;

    // Name of the conversation
    @DatabaseField
    String name;

    // ID shown to the user
    @DatabaseField
    String displayId;

    // Description of this conversation
    @DatabaseField
    String conversationDescription;

    @DatabaseField
    String notificationText;

    /**
     * Stored as a plain int and carried at int-array index 6 in the Parcel format.
     */
    @DatabaseField
    int bot;

    // Score of the conversation
    @DatabaseField
    int score;

    /**
     * Carried at int-array index 5 in the Parcel format.
     */
    @DatabaseField
    int star;

    // Maximum score of the conversation; the getter always reports 100
    @DatabaseField
    int maxScore;

    // Time of last synchronisation for this conversation
    @DatabaseField
    int lastSyncTimeStamp;

    // Type of conversation
    @DatabaseField(canBeNull = false)
    int conversationType;

    /**
     * The column defaults to false in the generated schema; in the Parcel format this is
     * boolean-array index 0.
     */
    @DatabaseField(defaultValue = "false")
    boolean isPassed;

    /**
     * Boolean-array index 1 in the Parcel format.
     */
    @DatabaseField(defaultValue = "false")
    boolean isUnlocked;

    /**
     * ORMLite builds objects from rows through a no-arg constructor and then fills the fields, so
     * this must stay.
     */
    public Conversation()
    {

    }

    /**
     * Must read exactly what writeToParcel wrote, in the same order: ints, then booleans, then
     * strings.
     */
    public Conversation(Parcel in) {
        // These lengths must equal the lengths writeToParcel uses (7, 2, 4); Parcel's typed array
        // readers reject a length mismatch with a runtime exception instead of truncating.
        int[] dataInt = new int[7];
        boolean[] dataBoolean = new boolean[2];
        String[] dataString = new String[4];

        in.readIntArray(dataInt);
        in.readBooleanArray(dataBoolean);
        in.readStringArray(dataString);

        // String indexes follow the write order (name, description, displayId, notificationText),
        // not the order the fields are declared in.
        this.name = dataString[0];
        this.conversationDescription = dataString[1];
        this.displayId = dataString[2];
        this.notificationText = dataString[3];

        // Index map for the ints: 0 id, 1 score, 2 conversationType, 3 lastSyncTimeStamp, 4
        // maxScore, 5 star, 6 bot.
        this.id  = dataInt[0];
        this.score = dataInt[1];
        this.conversationType = dataInt[2];
        this.lastSyncTimeStamp = dataInt[3];
        this.maxScore = dataInt[4];
        this.star = dataInt[5];
        this.bot = dataInt[6];

        this.isPassed = dataBoolean[0];
        this.isUnlocked = dataBoolean[1];
    }


    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means adding it here, growing the matching array size in the Parcel
        // constructor, and reading it at the same index there.
        dest.writeIntArray(new int[] { this.id , this.score, this.conversationType, this.lastSyncTimeStamp,
                                                this.maxScore, this.star, this.bot });
        dest.writeBooleanArray(new boolean[] { this.isPassed, this.isUnlocked});
        dest.writeStringArray(new String[] { this.name, this.conversationDescription,
                                                this.displayId, this.notificationText });
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * The int field is widened to long on return, while the setter still accepts only an int, so
     * values outside the int range cannot be stored.
     */
    public long getLastSyncTimeStamp() {
        return lastSyncTimeStamp;
    }

    public void setLastSyncTimeStamp(int lastSyncTimeStamp) {
        this.lastSyncTimeStamp = lastSyncTimeStamp;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public int getMaxScore() {
        return 100;
    }

    /**
     * The value is persisted and parcelled, but getMaxScore does not read it.
     */
    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }

    /**
     * Android looks up this public static field by name when unparcelling; createFromParcel
     * delegates to the Parcel constructor and newArray only allocates an array of nulls.
     */
    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getConversationDescription() {
        return conversationDescription;
    }

    public void setConversationDescription(String conversationDescription) {
        this.conversationDescription = conversationDescription;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public int getBot() {
        return bot;
    }

    public void setBot(int bot) {
        this.bot = bot;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isPassed() {
        return isPassed;
    }

    public void setIsPassed(boolean isPassed) {
        this.isPassed = isPassed;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public void setIsUnlocked(boolean isUnlocked) {
        this.isUnlocked = isUnlocked;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }
}
