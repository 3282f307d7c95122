/*
 * Drives push-to-talk on the voice button. Touch down starts the VoiceRecorder. Touch up stops it
 * and, when a file comes back, builds a type 2 message and hands it to
 * SendMessageTouchListener.send together with the file path for upload.
 */
package com.tordemex.konotor.listener;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.util.LogUtils;
import com.tordemex.konotor.util.VoiceRecorder;

import java.io.File;

/** Records while the voice button is held and sends the recording when it is released. */
public class RecordVoiceTouchListener implements View.OnTouchListener {
  private final VoiceRecorder voice;
  private final Handler.Callback callback;
  private final Context context;
  private final KonotorFeedbackActivity activity;

  public RecordVoiceTouchListener(VoiceRecorder voice, Handler.Callback callback, Context context,
      KonotorFeedbackActivity activity) {
    this.voice = voice;
    this.callback = callback;
    this.context = context;
    this.activity = activity;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    try {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        voice.start();
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        File file = voice.stop();
        if (file != null) {
          // The conversation alias is read from the button's tag under the K.string.conv_id key,
          // so that tag must be set on the view before recording.
          send(file, (String) v.getTag(com.tordemex.konotor.access.K.string.conv_id));
        }
      }
    } catch (Exception e) {
      LogUtils.logException(e);
    }
    // Every event is consumed, including moves and cancels; a cancel neither stops nor sends the
    // recording.
    return true;
  }

  private void send(File file, String conversationAlias) {
    Message m = new Message();
    m.setText("Voice Message");
    m.setMessageType(2);
    m.setBinaryUrl("file://" + file.getAbsolutePath());
    m.setDurationInSecs(voice.getDurationInSecs());
    SendMessageTouchListener.send(context, activity, callback, conversationAlias, m, "kon_m_v",
        file.getPath());
  }
}
