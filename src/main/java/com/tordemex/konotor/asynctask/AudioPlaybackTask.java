/*
 * Plays one voice message per task on a background thread and keeps every started player in a
 * shared static list. Each task routes sound by SettingsUtils.speakerPhoneEnabled, prepares the
 * player synchronously, adds it to the list and starts it. On completion a player is removed and
 * released, and stopAll stops and releases all that remain.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.tordemex.konotor.util.LogUtils;
import com.tordemex.konotor.util.SettingsUtils;

import java.util.ArrayList;
import java.util.List;

/** Plays a voice message (file path or url) through the speaker or the ear piece. */
public class AudioPlaybackTask extends AsyncTask<String, Void, Void> {
  /**
   * Shared by all tasks and by the static stopAll, so every access is synchronized on the list
   * itself.
   */
  private static final List<MediaPlayer> PLAYING = new ArrayList<MediaPlayer>();
  private final Context context;

  public AudioPlaybackTask(Context context) {
    this.context = context;
  }

  @Override
  protected Void doInBackground(String... urls) {
    final MediaPlayer player = new MediaPlayer();
    try {
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      am.setSpeakerphoneOn(SettingsUtils.speakerPhoneEnabled);
      player.setAudioStreamType(SettingsUtils.speakerPhoneEnabled ? AudioManager.STREAM_MUSIC
          : AudioManager.STREAM_VOICE_CALL);
      player.setDataSource(urls[0].startsWith("file://") ? urls[0].substring(7) : urls[0]);
      player.prepare();
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          synchronized (PLAYING) {
            PLAYING.remove(mp);
          }
          mp.release();
        }
      });
      synchronized (PLAYING) {
        PLAYING.add(player);
      }
      player.start();
    } catch (Exception e) {
      // On any failure the player is released. It was never added to the list, because the add
      // comes after prepare.
      player.release();
      LogUtils.logException(e);
    }
    return null;
  }

  /** Stops and releases every voice message playing. */
  public static void stopAll() {
    synchronized (PLAYING) {
      for (MediaPlayer p : PLAYING) {
        p.stop();
        p.release();
      }
      PLAYING.clear();
    }
  }
}
