package com.torrenia.englishdost2.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

// stores all the events that happen
@DatabaseTable
public class Event
{
    //This would store the event Type
    @DatabaseField
    String eventType;

    //Metadata for the event
    @DatabaseField
    String metadata;

    // Creation time in seconds
    @DatabaseField
    Long lastSyncTimestamp;

    // Unique ID of the event
    @DatabaseField(generatedId = true)
    int id;

    /**
     * ORMLite needs a no-arg constructor; rows built this way leave lastSyncTimestamp null.
     */
    public Event() {
        
    }
    
    public Event(String eventType, String metadata) {
        this.eventType = eventType;
        this.metadata = metadata;
        // Converts milliseconds to whole seconds, truncating: 1700000001999 ms becomes 1700000001.
        this.lastSyncTimestamp = System.currentTimeMillis() / 1000;
    }

    public String getEventType() {
        return eventType;
    }

    public Long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public String getMetadata() {
        return metadata;
    }
}
