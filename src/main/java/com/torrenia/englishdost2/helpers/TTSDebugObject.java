/*
 * Carries the timing and outcome details of one text-to-speech utterance as a Parcelable.
 * writeToParcel packs the seven long values, the two strings and the success flag into three
 * arrays, and the Parcel constructor unpacks them from the same positions; both creator fields
 * build instances through that constructor. The remaining methods are plain accessors, with
 * hasError and setError as the inverse view of success.
 */
package com.torrenia.englishdost2.helpers;

import android.os.Parcel;
import android.os.Parcelable;

public class TTSDebugObject implements Parcelable {

    long startTime;
    long endTime;
    long duration;
    long latency;
    /**
     * pauseTime has a setter but no getter and is not among the parceled values, so a copy read
     * back from a parcel holds 0.
     */
    long pauseTime;
    long initTime;
    long speakStartTime;
    long utteranceStartTime;
    String text;
    String utteranceId;
    boolean success;

    public TTSDebugObject() {

    }

    /**
     * The read order must match writeToParcel exactly: longs as start, end, latency, duration
     * (latency before duration), init, speak start, utterance start, then text and utterance id, then one boolean. The array sizes must equal
     * the written lengths, since readLongArray and its siblings throw on a length mismatch.
     */
    public TTSDebugObject(Parcel in) {
        // For example, a parcel written with startTime 100 and endTime 350 yields longs[0] = 100
        // and longs[1] = 350 here.
        long[] longs = new long[7];
        String[] strings = new String[2];
        in.readLongArray(longs);
        startTime = longs[0];
        endTime = longs[1];
        latency = longs[2];
        duration = longs[3];
        initTime = longs[4];
        speakStartTime = longs[5];
        utteranceStartTime = longs[6];

        in.readStringArray(strings);
        text = strings[0];
        utteranceId = strings[1];

        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
        success = booleans[0];
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means appending it here and enlarging the matching array and index list
        // in the Parcel constructor.
        dest.writeLongArray(new long[] {startTime, endTime, latency, duration, initTime, speakStartTime, utteranceStartTime});
        dest.writeStringArray(new String[] {text, utteranceId});
        dest.writeBooleanArray(new boolean[] {success});
    }

    /**
     * Android finds a Parcelable's creator through this static field named CREATOR; readFromParcel
     * and createArray are helpers that createFromParcel and newArray delegate to.
     */
    public static final Parcelable.Creator<TTSDebugObject> CREATOR
            = new Parcelable.Creator<TTSDebugObject>() {
        public TTSDebugObject readFromParcel(Parcel in) {
            return new TTSDebugObject(in);
        }

        @Override
        public TTSDebugObject createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public TTSDebugObject[] newArray(int size) {
            return createArray(size);
        }

        public TTSDebugObject[] createArray(int size) {
            return new TTSDebugObject[size];
        }
    };

    /**
     * The ClassLoader argument is ignored, so both createFromParcel forms read the parcel the same
     * way.
     */
    public static final Parcelable.ClassLoaderCreator<TTSDebugObject> CLASS_LOADER_CREATOR =
            new ClassLoaderCreator<TTSDebugObject>() {

                @Override
                public TTSDebugObject createFromParcel(Parcel source, ClassLoader loader) {
                    return readFromParcel(source, loader);
                }

                public TTSDebugObject readFromParcel(Parcel in, ClassLoader loader) {
                    return new TTSDebugObject(in);
                }

                public TTSDebugObject readFromParcel(Parcel in) {
                    return new TTSDebugObject(in);
                }

                @Override
                public TTSDebugObject createFromParcel(Parcel source) {
                    return readFromParcel(source);
                }

                @Override
                public TTSDebugObject[] newArray(int size) {
                    return createArray(size);
                }

                public TTSDebugObject[] createArray(int size) {
                    return new TTSDebugObject[size];
                }
            };

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getLatency() {
        return latency;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getInitTime() {
        return initTime;
    }

    public void setInitTime(long initTime) {
        this.initTime = initTime;
    }

    public long getSpeakStartTime() {
        return speakStartTime;
    }

    public void setSpeakStartTime(long speakStartTime) {
        this.speakStartTime = speakStartTime;
    }

    public long getUtteranceStartTime() {
        return utteranceStartTime;
    }

    public void setUtteranceStartTime(long utteranceStartTime) {
        this.utteranceStartTime = utteranceStartTime;
    }

    public String getUtteranceId() {
        return utteranceId;
    }

    public void setUtteranceId(String utteranceId) {
        this.utteranceId = utteranceId;
    }

    /**
     * A new object has success false, so hasError reports true until setSuccess(true) or
     * setError(false) is called.
     */
    public boolean hasError() {
        return !success;
    }

    /**
     * setError(true) stores success = false; setError(false) stores success = true.
     */
    public void setError(boolean error) {
        this.success = !error;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
