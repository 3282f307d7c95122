/*
 * Gathers the layout, view id, drawable and string resource ids that the chat classes use into one
 * place. Each is copied from the app's R class into a nested class of the same name. Chat code
 * refers to K.id.x and the like, so a renamed or removed resource in the app shows up here as a
 * compile error.
 */
package com.tordemex.konotor.access;

import com.torrenia.englishdost2.R;

/** The resource ids the chat library uses, taken from the app's own R. */
public final class K {
  /**
   * Never instantiated; only the static fields of the nested classes are used.
   */
  private K() { }

  public static final class layout {
    public static final int message_screen_layout = R.layout.message_screen_layout;
    public static final int pic_select_layout = R.layout.pic_select_layout;
  }

  public static final class id {
    public static final int speakerToggle_img = R.id.speakerToggle_img;
    public static final int relative_layout_reply = R.id.relative_layout_reply;
    /**
     * The ListView that holds the messages; UpdateFeedbackScreenTask looks it up under this id to
     * refresh its adapter.
     */
    public static final int conversation_haed_list = R.id.conversation_haed_list;
    public static final int conv_heading = R.id.conv_heading;
    public static final int message_back_bt = R.id.message_back_bt;
    public static final int toast_text = R.id.toast_text;
    public static final int m_message_reply_text_bt = R.id.m_message_reply_text_bt;
    public static final int m_message_reply_voice_bt = R.id.m_message_reply_voice_bt;
    public static final int m_message_send_bt = R.id.m_message_send_bt;
    public static final int konotor_m_message_reply_pic = R.id.konotor_m_message_reply_pic;
    public static final int pic_send_without_voice = R.id.pic_send_without_voice;
    public static final int pic_selection_image = R.id.pic_selection_image;
    public static final int pic_send_close_bt = R.id.pic_send_close_bt;
  }

  public static final class drawable {
    public static final int speakeroff = R.drawable.speakeroff;
    public static final int speakeron = R.drawable.speakeron;
    public static final int camera_light = R.drawable.camera_light;
    public static final int content_picture = R.drawable.content_picture;
    public static final int chat = R.drawable.chat;
  }

  public static final class string {
    /**
     * Also used as a view tag key: RecordVoiceTouchListener reads the conversation alias from the
     * voice button's tag stored under this id.
     */
    public static final int conv_id = R.string.conv_id;
    public static final int konotor_server_url = R.string.konotor_server_url;
  }
}
