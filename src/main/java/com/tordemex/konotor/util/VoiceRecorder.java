package com.tordemex.konotor.util;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Records one voice message at a time from the microphone into the app's files dir. */
public class VoiceRecorder {
  private final String userAlias;
  private final Context context;
  private final Activity activity;
  private String name;
  private MediaRecorder recorder;
  private File file;
  private FileOutputStream output;
  private long startedAt;
  private int durationInSecs;

  public VoiceRecorder(String userAlias, Context context, Activity activity) {
    this.userAlias = userAlias;
    this.context = context;
    this.activity = activity;
  }

  /** The file name of the next recording; null names it after the user and the time. */
  public void setName(String name) {
    this.name = name;
  }

  public void start() throws Exception {
    File dir = new File(context.getFilesDir(), "konotor_voice");
    dir.mkdirs();
    file = new File(dir, name != null ? name : userAlias + "_" + System.currentTimeMillis() + ".3gp");
    recorder = new MediaRecorder();
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    output = new FileOutputStream(file);
    recorder.setOutputFile(output.getFD());
    recorder.prepare();
    recorder.start();
    startedAt = SystemClock.elapsedRealtime();
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /** Stops recording and returns the file, or null when nothing was recording. */
  public File stop() {
    if (recorder == null) {
      return null;
    }
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    try {
      recorder.stop();
    } finally {
      recorder.release();
      recorder = null;
      try {
        output.close();
      } catch (IOException e) {
        LogUtils.logException(e);
      }
    }
    durationInSecs = (int) ((SystemClock.elapsedRealtime() - startedAt) / 1000);
    return file;
  }

  public int getDurationInSecs() {
    return durationInSecs;
  }
}
