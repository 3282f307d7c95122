package com.tordemex.konotor.listener;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.asynctask.PostMessageTask;
import com.tordemex.konotor.asynctask.support.bundle.ResultBundles;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.store.MessageStore;
import com.tordemex.konotor.util.LogUtils;
import com.tordemex.konotor.util.SettingsUtils;
import com.tordemex.konotor.util.VoiceRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
          send(file, (String) v.getTag(com.tordemex.konotor.access.K.string.conv_id));
        }
      }
    } catch (Exception e) {
      LogUtils.logException(e);
    }
    return true;
  }

  private void send(File file, String conversationAlias) {
    String userAlias = SettingsUtils.getUserAlias(context);
    Message m = new Message();
    m.setAlias(userAlias + "_" + System.currentTimeMillis());
    m.setHostConversationAlias(conversationAlias);
    m.setMessageUserAlias(userAlias);
    m.setText("Voice Message");
    m.setRead(true);
    m.setMessageType(2);
    m.setBinaryUrl("file://" + file.getAbsolutePath());
    m.setDurationInSecs(voice.getDurationInSecs());
    m.setCreatedMillis(LogUtils.currentTimestamp());
    new MessageStore(context).saveMessage(m);

    android.os.Message msg = new android.os.Message();
    msg.setData(ResultBundles.create("kon_m_v", 1));
    callback.handleMessage(msg);

    List<Message> list = new ArrayList<Message>();
    list.add(m);
    Conversation c = new Conversation.Builder().alias(conversationAlias)
        .conversationHostUserAlias(userAlias).messages(list)
        .appAlias(SettingsUtils.getAppAlias(context)).build();
    LogUtils.executeTask(new PostMessageTask.Builder().voiceFilePath(file.getPath())
        .context(context).conversation(c).activity(activity).build());
  }
}
