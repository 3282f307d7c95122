/*
 * Keeps one application-wide SoundPool of short sounds keyed by their raw resource ids. loadSounds
 * must run before play, since it creates the pool and the map from resource id to the pool's
 * sample id; play looks the sample up there. The pool loads asynchronously, and its load callback
 * posts a sticky true event once the background track is ready.
 */
package com.torrenia.englishdost2.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.torrenia.englishdost2.R;

import java.util.HashMap;

public class SoundPlayer implements SoundPool.OnLoadCompleteListener {

    private static SoundPlayer instance;
    Context context;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds;


    public static SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    private static synchronized SoundPlayer createInstance(Context context) {
        return new SoundPlayer(context.getApplicationContext());
    }

    private SoundPlayer(Context context) {
        this.context = context;
    }

    public void loadSounds() {
        // At most two streams play at once; starting a third ends one of the lower-priority or
        // older ones.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
        soundPool.setOnLoadCompleteListener(this);
        soundIds = new HashMap<>();
        soundIds.put(R.raw.layoutpage_bg, soundPool.load(context, R.raw.layoutpage_bg, 1));
        soundIds.put(R.raw.conversationpage_correct1, soundPool.load(context, R.raw.conversationpage_correct1, 1));
        soundIds.put(R.raw.conversationpage_incorrect1, soundPool.load(context, R.raw.conversationpage_incorrect1, 1));
        soundIds.put(R.raw.exitpage_2star1, soundPool.load(context, R.raw.exitpage_2star1, 1));
        soundIds.put(R.raw.exitpage_3star1, soundPool.load(context, R.raw.exitpage_3star1, 1));
        soundIds.put(R.raw.exitpage_1star, soundPool.load(context, R.raw.exitpage_1star, 1));
        soundIds.put(R.raw.exitpage_0star, soundPool.load(context, R.raw.exitpage_0star, 1));
    }

    public int play(Context context, int soundId, float volume, int loop) {
        // soundId must be one of the seven loaded resource ids; any other gives a null lookup that
        // fails when unboxed. The returned stream id is what stop takes.
        return soundPool.play(soundIds.get(soundId), volume, volume, 1, loop, 1f);
    }

    public void stop(int streamId) {
        if(soundPool!=null && soundIds!=null) {
            soundPool.stop(streamId);
        }
    }

    public void stopAll() {
        if (soundPool != null) {
            // autoPause pauses every active stream rather than stopping it.
            soundPool.autoPause();
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        //notify that the background music has loaded
        if(status == 0 && sampleId == soundIds.get(R.raw.layoutpage_bg)) {
            de.greenrobot.event.EventBus.getDefault().postSticky(true);
        }
    }
}
