/*
 * Runs the in-app messaging screen. onCreate applies the window and settings options, and loadView
 * builds the message list from MessageStore, wires the reply, voice, send and picture controls,
 * and shares one FeedbackUpdateCallback between the send and record listeners. onResume and
 * onPause bracket the visible period: they flip the static inboxVisible flag, register or
 * unregister the message receiver, report unread marketing messages as delivered and seen, and
 * then clear them. Pictures come from the gallery, or from a camera file whose path is held in
 * pendingPicturePath; handleOnPicSelected downsamples the picture, writes a full JPEG and a
 * thumbnail JPEG, and opens a preview dialog, while sendPicWithoutVoice saves the message and
 * queues a PostMessageTask. Audio recording is wired only once RECORD_AUDIO is granted, either
 * already or through onRequestPermissionsResult.
 */
package com.tordemex.konotor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordemex.konotor.access.K;
import com.tordemex.konotor.adapter.MessageListAdapter;
import com.tordemex.konotor.asynctask.AudioPlaybackTask;
import com.tordemex.konotor.asynctask.PostMessageTask;
import com.tordemex.konotor.asynctask.UpdateFeedbackScreenTask;
import com.tordemex.konotor.callback.FeedbackUpdateCallback;
import com.tordemex.konotor.callback.MessageBroadcastReceiver;
import com.tordemex.konotor.layout.MessageRelativeLayout;
import com.tordemex.konotor.listener.RecordVoiceTouchListener;
import com.tordemex.konotor.listener.SendMessageTouchListener;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.store.MessageStore;
import com.tordemex.konotor.util.LogUtils;
import com.tordemex.konotor.util.SettingsUtils;
import com.tordemex.konotor.util.VoiceRecorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/*
 * Activity which acts as the Messaging UI screen
 */
public class KonotorFeedbackActivity extends Activity {
  
  /**
   * Assigned in loadView and given its touch listener later by setupVoiceRecording, so loadView
   * must run before recording can be set up.
   */
  View voiceButton;

  private static String TAG = KonotorFeedbackActivity.class.getName();

  /**
   * Static so other code can ask through isInboxVisible whether the screen is showing; onResume
   * sets it to true and onPause sets it back to false.
   */
  private static boolean inboxVisible = false;

  public static boolean isInboxVisible() {
    return inboxVisible;
  }

  /**
   * Registered with LogUtils.messageIntentFilter() while the screen is active and unregistered in
   * onPause.
   */
  private MessageBroadcastReceiver messageReceiver = new MessageBroadcastReceiver();
  private MessageListAdapter messageAdapter;

  private String userAlias;

  /**
   * Matched in onRequestPermissionsResult to pick out the answer to the audio permission request.
   */
  private static int REQUEST_RECORD_AUDIO = 100;
  private static String[] audioPermissions = new String[] { Manifest.permission.RECORD_AUDIO };

  /**
   * Request codes passed to startActivityForResult; onActivityResult uses them to tell a gallery
   * pick from a camera capture.
   */
  private static final int REQUEST_GALLERY_PICK = 125;
  static final int REQUEST_CAMERA_CAPTURE =126;
  /**
   * Path of the file made by createImageFile for a camera capture. It is static, so it is not tied
   * to one activity instance, and it is reset to null once onActivityResult has handled it.
   */
  private static String pendingPicturePath = null;

  // common callback that will recieve asynctask message
  private static Handler.Callback messageCallback;

  /**
   * Cancels the conversation's own notification, then one notification per unread marketing id.
   * The ids come from LogUtils.notificationId, so the key strings built here must match the ones
   * used when posting. With an empty set, only the conversation notification is cancelled.
   */
  private void dismissAllNotifications(
      Set<Long> unreadMessages) {
    // clear all notifications posted
    NotificationManager nmgr = (NotificationManager) this
        .getApplicationContext().getSystemService(
            Context.NOTIFICATION_SERVICE);
    nmgr.cancel(LogUtils.notificationId(getConversationAlias()));

    if (!unreadMessages.isEmpty()) {
      for (Long unreadMarketingID : unreadMessages) {
        // The marketing key is the conversation and the id, as MessageNotifier posts it.
        nmgr.cancel(LogUtils.notificationId(getConversationAlias() + "_"
            + unreadMarketingID.toString()));
      }
    }
  }

  /**
   * Creates a new MessageStore on every call, so dismissAllNotifications reads the alias once for
   * the conversation and once for each unread id.
   */
  private String getConversationAlias() {
    MessageStore mstore = new MessageStore(this.getApplicationContext());
    return mstore.getConversationAlias();
  }

  /** init ui
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      // Any exception during setup is only logged, which leaves the activity open with whatever
      // views were built before the failure.
      try {


            super.onCreate(savedInstanceState);

          // Window features must be requested before setContentView, which is why the full-screen
          // flags are applied first.
          if (SettingsUtils.isFullScreen(getApplicationContext())) {
              this.requestWindowFeature(Window.FEATURE_NO_TITLE);
              this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
          }


          SettingsUtils.setupActivity(this);
            SettingsUtils
                  .initialize(getApplicationContext());
        
        // Requested again regardless of the full-screen setting, so the title bar is removed
        // whether or not full screen is on.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(K.layout.message_screen_layout);

        // Set the MessageRelativeLayout so that we can access the activity instance
        // from the Relative Layout context
        MessageRelativeLayout.setMessageActivity(this);

        // The icon in the layout is used when speakerphone is on; it is swapped for the off icon
        // only when speakerPhoneEnabled is false.
        ImageView speakerToggleImage = (ImageView) this.findViewById(K.id.speakerToggle_img);

        // set the initial state of the speaker toggle
        if (!SettingsUtils.speakerPhoneEnabled) {
          speakerToggleImage.setImageResource(K.drawable.speakeroff);
        }
        speakerToggleImage.setOnClickListener(new SpeakerToggleListener(this));
        // INVISIBLE rather than GONE hides the toggle but keeps its space in the header layout.
        if (SettingsUtils.isVoiceDisabled(getApplicationContext())) {
          speakerToggleImage.setVisibility(View.INVISIBLE);
        }

        // hide reply layout if replies are disabled
        View replyLayout = findViewById(K.id.relative_layout_reply);
        if (SettingsUtils.isReplyDisabled(getApplicationContext())) {
          replyLayout.setVisibility(View.GONE);
        } else {
          replyLayout.setVisibility(View.VISIBLE);
        }

        // Runs after setContentView because it looks up every control by id.
        loadView();
      } catch (Exception e) {
          LogUtils.logException(e);
      }
  }

  @Override
  protected void onResume() {
      try {

            super.onResume();
          // Cleared again in onPause, so the flag is true only while this screen is in the
          // foreground.
          inboxVisible = true;

        View mainView = this.findViewById(android.R.id.content);

        // Lets broadcasts reach messageReceiver while the screen is visible; onPause unregisters
        // it.
        this.registerReceiver(this.messageReceiver,
            LogUtils.messageIntentFilter());

        // Refreshes the screen in the background, working against the root content view.
        new UpdateFeedbackScreenTask.Builder().context(getApplicationContext())
            .view(mainView).build().execute(LogUtils.DEFAULT_PARAMS);

        // Set again here because onCreate does not run when an existing instance comes back to the
        // foreground.
        MessageRelativeLayout.setMessageActivity(this);
        MessageStore ms = new MessageStore(getApplicationContext());
        // The unread ids are read once and used both for status reporting and for cancelling
        // notifications, before clearUnread empties the store; clearing first would leave nothing
        // to report or dismiss.
        Set<Long> unreadMessages = ms.getUnreadMarketingIds();

        markDeliveredAndSeen(unreadMessages);
        dismissAllNotifications(unreadMessages);

        // clear unread messages once the inbox view appears
        ms.clearUnread();

        LogUtils.refreshState(getApplicationContext());
        
        // check if launched by a click on a marketing message
        Intent launchIntent = this.getIntent();
        // A launch from a marketing notification carries kon_clicked as a string. Boolean.valueOf
        // is true only for the text "true" in any case, and a missing extra gives null, which
        // counts as false. A missing marketing id defaults to -1.
        if (launchIntent != null) {
          try {
            String clicked = launchIntent
                .getStringExtra("kon_clicked");
            long receivedMarketingID = launchIntent.getLongExtra(
                "konotor_marketing_id", -1);

            if (Boolean.valueOf(clicked)) {

              // The click status also carries delivered and seen set to 1, so a clicked message is
              // reported in full with a single post.
              MarketingMessageStatus st = new MarketingMessageStatus.Builder()
                  .clicked(1).delivered(1).seen(1)
                  .marketingId(receivedMarketingID).build();

              SettingsUtils.postMarketingStatus(getApplicationContext(),
                  st);
            }
          } catch (Exception e) {
              LogUtils.logException(e);
          }
        }

      } catch (Exception e) {
          LogUtils.logException(e);
      }
  }

  /**
   * Posts one status per id, with delivered and seen set to 1. An exception ends the loop, so ids
   * after the failing one are not posted; an empty set posts nothing.
   */
  private void markDeliveredAndSeen(Set<Long> ids) {      

            try {
          for (long id : ids) {
            MarketingMessageStatus st = new MarketingMessageStatus.Builder()
                .delivered(1).seen(1).marketingId(id).build();
            SettingsUtils.postMarketingStatus(getApplicationContext(),
                st);
          }
          
        } catch (Exception e) {
            LogUtils.logException(e);
        }
  }

  // reopen the app's launch activity on exit unless launched from another activity
  final void handleOnFinishBehavior(final Context context) {

          try {
                  boolean reopenActivity = SettingsUtils.shouldLaunchAppOnExit(context);
        if (reopenActivity) {
          Intent intent = this.getIntent();
          if (null != intent) { // Null Checking
            boolean launchedFromActivity = intent
                .getBooleanExtra("konotor_launched_from_activity",
                    false);

            if (launchedFromActivity) {
              return;
            }
          }
          Intent launchIntent;

          String packageName = context.getPackageName();

          launchIntent = context.getPackageManager()
              .getLaunchIntentForPackage(packageName);
          if (launchIntent != null) {
            startActivity(launchIntent);
          }
        }
        }  catch (Exception e) {
              LogUtils.logException(e);
            }
  } // fn closes

  /**
   * The order matters here: messageCallback and userAlias are both set before
   * checkAudioPermissionAndSetupRecording, because setupVoiceRecording passes them to
   * VoiceRecorder and RecordVoiceTouchListener.
   */
  private void loadView() {

    ListView messageList = (ListView) findViewById(K.id.conversation_haed_list);
    TextView headerText = (TextView) findViewById(K.id.conv_heading);
    ImageView backButton = (ImageView) findViewById(K.id.message_back_bt);
    backButton.setOnClickListener(new BackButtonListener(this));

    headerText.setText("");

    MessageStore ms = new MessageStore(getApplicationContext());
    List<Message> messagelist = ms.getMessages();

    // if list is in reverse order show as per reverse order

    Context lContext = getApplicationContext();
    // With reverse order on, the list from MessageStore is flipped in place before it reaches the
    // adapter.
    Boolean reverseOrder = SettingsUtils.isReverseOrder(lContext);

    if (reverseOrder)
      Collections.reverse(messagelist);

    messageAdapter = new MessageListAdapter(this, K.id.toast_text,
        messagelist, this);
    EditText replyBt = (EditText) findViewById(K.id.m_message_reply_text_bt);

    voiceButton = findViewById(K.id.m_message_reply_voice_bt);

    // send bt only visible in edittext of msg watcher
    View sendBt = findViewById(K.id.m_message_send_bt);
    View camBt = findViewById(K.id.konotor_m_message_reply_pic);

    initCameraView(camBt);

    // If there is no conversation yet, aliasVal stays null, and both the voice button tag and the
    // send listener receive a null alias.
    Conversation c = SettingsUtils.getConversation(getApplicationContext());

    String aliasVal= null;

    if (c !=null)
      aliasVal = c.getAlias();


    voiceButton.setTag(K.string.conv_id, aliasVal);

    // Stored in the static messageCallback and shared by the send listener below and the record
    // listener made in setupVoiceRecording, so it has to exist before either listener is built.
    messageCallback = new FeedbackUpdateCallback(
        messageAdapter, this);

    SendMessageTouchListener messageListener = new SendMessageTouchListener(
        lContext, aliasVal, this, messageCallback);

    // The focus listener receives the send and camera buttons so it can change them while the
    // reply field has focus.
    replyBt.setOnFocusChangeListener(new ReplyFocusListener(this,
        sendBt, camBt));

    // set the message listener to send messages
    sendBt.setOnTouchListener(messageListener);

    // Read after the send listener is built but before voice setup, which is the only step here
    // that uses it.
    userAlias = SettingsUtils
        .getUserAlias(lContext);

    // fall back to a temporary user name in case
    // it is not yet there
    if (userAlias == null) {
      userAlias = "temp";
    }

    // With voice off, the send button takes the voice button's place; otherwise recording is wired
    // only after the permission check.
    if (SettingsUtils.isVoiceDisabled(getApplicationContext())) {
      sendBt.setVisibility(View.VISIBLE);
      voiceButton.setVisibility(View.INVISIBLE);
    } else {
      checkAudioPermissionAndSetupRecording();
    }


    // GONE removes the camera button from the layout entirely when pictures are disabled.
    if (SettingsUtils.isPictureDisabled(getApplicationContext())) {

      camBt.setVisibility(View.GONE);
    } else {
      camBt.setVisibility(View.VISIBLE);
    }
    messageList.setAdapter(messageAdapter);

    this.registerReceiver(messageReceiver, LogUtils.messageIntentFilter());

    // In normal order the newest message is last, so the list jumps to index getCount() - 1; in
    // reversed order it stays at the top, where the newest message already is.
    if (!reverseOrder)
      messageList.setSelection(messageAdapter.getCount() - 1);

    messageList.requestFocus();


  } // loadView

  /**
   * Recording counts as allowed only when every entry in audioPermissions is granted. Where
   * ApiLevel reports no runtime permissions, the install-time grant is assumed. Otherwise a
   * rationale may be shown and the system is asked, and its answer arrives in
   * onRequestPermissionsResult.
   */
  private void checkAudioPermissionAndSetupRecording() {
    boolean audioPermissionsGranted = false;

    int count = 0;

    String[] permissions = audioPermissions;

    if (ApiLevel.supportsRuntimePermissions()) {
      for (String p : permissions) {
        if (checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) {
          count++;
        }
      }

      if (count == permissions.length) {
        audioPermissionsGranted = true;
      }
    } else {
      audioPermissionsGranted = true;

    }

    if (audioPermissionsGranted) {
      // permissions already granted
      setupVoiceRecording();
    } else {
      Log.i(TAG, "Audio Recording permissions has NOT been granted. Requesting permission.");

      if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
        LogUtils.showMessage(
            "Audio Recording permission is required to capture and send audio messages", this);
      }

      requestPermissions(audioPermissions, REQUEST_RECORD_AUDIO);

    }
  }

  /**
   * Needs userAlias and messageCallback from loadView. It is also called from
   * onRequestPermissionsResult after a grant, and by then loadView has already set both.
   */
  private void setupVoiceRecording() {

    VoiceRecorder voice = new VoiceRecorder(userAlias,
        getApplicationContext(), this);
    voice.setName(null);

    // record voice message
    RecordVoiceTouchListener recordListener = new RecordVoiceTouchListener(voice,
        messageCallback, getApplicationContext(), this);
    voiceButton.setOnTouchListener(recordListener);
  }

  /**
   * Hides the soft keyboard using the reply field's window token.
   */
  final void hideKeyboard() {

    InputMethodManager imm = (InputMethodManager) getSystemService(
    Context.INPUT_METHOD_SERVICE);
    TextView replyBt = (TextView) findViewById(K.id.m_message_reply_text_bt);
     imm.hideSoftInputFromWindow(replyBt.getWindowToken(), 0);

  }

  public MessageListAdapter getMessageAdapter() {
    return messageAdapter;
  }

  /**
   * super.onPause and the flag reset run outside the try, so inboxVisible is cleared even if a
   * later step throws.
   */
  @Override
  protected void onPause() {
    super.onPause();
      inboxVisible = false;
      try {


      this.unregisterReceiver(messageReceiver);

      // Reports unread marketing ids the same way onResume does, so messages that arrived while
      // the screen was open are also marked delivered and seen. Notifications are not cancelled
      // here.
      MessageStore ms = new MessageStore(getApplicationContext());
      Set<Long> unreadMessages = ms.getUnreadMarketingIds();

      markDeliveredAndSeen(unreadMessages);

      // clear unread messages
      ms.clearUnread();

      LogUtils.refreshState(getApplicationContext());


    } catch (Exception e) {
          LogUtils.logException(e);
      }
  }

  /**
   * Errors from refresh, including a null adapter when loadView has not completed, are only
   * logged.
   */
  public void reloadData() {

    try {
      this.messageAdapter.refresh();
    } catch (Exception e) {
      LogUtils.logException(e);
    }
  }

  /**
   * If the keyboard is active for the reply field, back only hides it and restores the send and
   * voice buttons. Only a back press without the keyboard stops playback, applies the exit
   * behavior and finishes the screen.
   */
  @Override
  public void onBackPressed() {

      View voiceReplyBt;

      voiceReplyBt = this
          .findViewById(K.id.m_message_reply_voice_bt);

      InputMethodManager imm = (InputMethodManager) getSystemService(
          Context.INPUT_METHOD_SERVICE);
      TextView replyBt = (TextView) this
          .findViewById(K.id.m_message_reply_text_bt);

      if (imm.isActive(replyBt)) {

        // Focus moves to the list first, so the reply field loses focus before the keyboard is
        // hidden.
        View messageList = this.
            findViewById(K.id.conversation_haed_list);
        // set the focus on listview to remove focus from EditText
        messageList.requestFocus();
        hideKeyboard();

        View sendBt = this
            .findViewById(K.id.m_message_send_bt);

        // Applies the same visibility rule as loadView: the send button shows only when voice is
        // disabled, and the voice button shows otherwise.
        if (SettingsUtils
            .isVoiceDisabled(getApplicationContext())) {
          sendBt.setVisibility(View.VISIBLE);
          voiceReplyBt.setVisibility(View.INVISIBLE);
        } else {
          sendBt.setVisibility(View.INVISIBLE);
          voiceReplyBt.setVisibility(View.VISIBLE);
        }

      } else {
       // Playback is stopped before the screen finishes, and the exit behavior runs before
       // super.onBackPressed.
       stopAllVoiceMedia();
      handleOnFinishBehavior(this.getApplicationContext());
      super.onBackPressed();
      }
  }

  /**
   * Skips the call entirely when voice is disabled; a failure while stopping is only logged.
   */
  final void stopAllVoiceMedia() {

    if (!SettingsUtils.isVoiceDisabled(getApplicationContext())) {
      try {
        AudioPlaybackTask.stopAll();

      } catch (Exception e) {
        LogUtils.logException(e);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled gallery pick matches neither branch and is ignored.
    if (requestCode == REQUEST_GALLERY_PICK && resultCode == Activity.RESULT_OK) {
      try {
        handleOnPicSelected(data.getData(),requestCode);
      } catch (Exception e) {
        LogUtils.logException(e);
      }
    } else if (requestCode == REQUEST_CAMERA_CAPTURE ) {
        // Only a taken picture with a pending path is loaded; a cancelled capture's empty file is
        // deleted. The path is cleared so the same file is not handled twice.
        if (pendingPicturePath != null) {
          if (resultCode == Activity.RESULT_OK)
            handleOnPicSelected(Uri.parse(pendingPicturePath),requestCode);
          else
            new File(pendingPicturePath).delete();
          pendingPicturePath=null;
        }

    }
  }

  /**
   * Decodes in two passes: the first reads only the bounds to choose a sample size, and the second
   * decodes the downsampled bitmap. Each pass opens a fresh stream because the first one has been
   * read. Camera pictures are opened by file path and gallery pictures by their uri. Any failure
   * shows "The picture could not be loaded".
   */
  private void handleOnPicSelected(Uri data,int requestCode) {
    try {


      InputStream stream;

      if (requestCode== REQUEST_CAMERA_CAPTURE) {
       stream = LogUtils.openFileStream("file:///" + data.getPath());
      }
      else {
       stream = LogUtils.openUriStream(data,getApplicationContext());
      }
      // scale the image
      BitmapFactory.Options o = new BitmapFactory.Options();
      // With only bounds decoded, no bitmap is built; only outWidth and outHeight are filled in.
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(stream, null, o);
      stream.close();

      Bitmap bm = null;

      // limit width to 600
      final int REQUIRED_WIDTH = 600;
      int width_tmp = o.outWidth, height_tmp = o.outHeight;

      // The integer division happens before Math.round, so the scale is the number of whole
      // 600-pixel widths. For example, a width of 1300 gives 1300 / 600 = 2, about 650 pixels wide
      // after decoding. A width under 600 gives 0, which is raised to 1 and keeps full size.
      int scale = 1;
      // calculate scale
      scale = Math.round(width_tmp / REQUIRED_WIDTH);

      if (scale <= 0)
        scale = 1;

      o = new BitmapFactory.Options();
      o.inSampleSize = scale;

      if (requestCode== REQUEST_CAMERA_CAPTURE) {
        stream = LogUtils.openFileStream("file:///" + data.getPath());
      }
      else {
        stream = LogUtils.openUriStream(data,getApplicationContext());
      }
      bm = BitmapFactory.decodeStream(stream, null, o);
      stream.close();

      // if thumb dir does not exist
      File thumbDir = SettingsUtils.getPictureDir(getApplicationContext());

      // mkdir creates only the last directory of the path.
      if (!thumbDir.exists())
        thumbDir.mkdir();

      // add base dir and timestamp
      long currentTime = System.nanoTime();
      // Both files share one nanoTime stamp, so a picture and its thumbnail are paired by name,
      // for example 42.img and 42.img.t.
      File tempFileBig = new File(thumbDir, currentTime + ".img");
      // add base dir and timestamp
      File tempFileThumb = new File(thumbDir, currentTime + ".img.t");

      // Both files are written from the same downsampled bitmap, so the thumbnail differs only in
      // JPEG quality (70 instead of 85), not in pixel size.
      FileOutputStream fosBig = new FileOutputStream(tempFileBig);
      FileOutputStream fosSmall = new FileOutputStream(tempFileThumb);
      // compress quality 0-100 , stream fos and compression quality
      bm.compress(Bitmap.CompressFormat.JPEG, 85, fosBig);
      bm.compress(Bitmap.CompressFormat.JPEG, 70, fosSmall);
      fosBig.close();
      fosSmall.close();

      // show buttons for send with voice or send without voice
      final Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(K.layout.pic_select_layout);
      dialog.setCancelable(true);
      Window window = dialog.getWindow();

      // Dims the screen behind the preview dialog.
      window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
      WindowManager.LayoutParams.FLAG_DIM_BEHIND);

      ImageView sendWithoutVoiceImage = (ImageView) dialog
      .findViewById(K.id.pic_send_without_voice);

      ImageView pic_selection_image = (ImageView) dialog
      .findViewById(K.id.pic_selection_image);

      ImageView closeButtonImage = (ImageView) dialog
      .findViewById(K.id.pic_send_close_bt);

      // The close button and the send button both receive the dialog, and the send listener also
      // gets both files and the decoded bitmap.
      closeButtonImage.setOnClickListener(new DialogCloseListener(this, dialog));
      pic_selection_image.setImageBitmap(bm);

      sendWithoutVoiceImage.setOnClickListener(new SendPictureListener(this, tempFileBig,
      tempFileThumb, bm, dialog));


      new PictureDialogTouchListener(this, dialog);
      WindowManager.LayoutParams wlp = window.getAttributes();
      // Places the preview at the top of the screen instead of centering it.
      wlp.gravity = Gravity.TOP;
      window.setAttributes(wlp);

      dialog.show();

    } catch (Exception e) {
      e.printStackTrace();
      LogUtils.showMessage("The picture could not be loaded", this);
    }
  }


  /**
   * Saves the picture message locally, updates the list through a FeedbackUpdateCallback, then
   * queues a PostMessageTask with buffered streams over both files. The streams are handed to the
   * task and are not closed in this method. A failure at any step is only logged.
   */
  final void sendPicWithoutVoice(File picFile, File thumbFile, Bitmap bm) {
    try {


      // The thumbnail and the full picture get the same width and height, because both files hold
      // this same bitmap.
      int height = bm.getHeight();
      int width = bm.getWidth();

      // create streams
      BufferedInputStream bigstream = new BufferedInputStream(
          new FileInputStream(picFile));
      BufferedInputStream thumbStream = new BufferedInputStream(
          new FileInputStream(thumbFile));

      FeedbackUpdateCallback handler = new FeedbackUpdateCallback(
          this.getMessageAdapter(), this);

      try {
        // fixed text for picture messages
        String messageText = "Picture Message";

        // don't allow to send blank messages (with whitespace etc.) to the server
        if (messageText.trim().isEmpty()) {
          return;
        }

        Message pictureMessage = new Message();

        // The message alias is the user alias, an underscore and the current milliseconds; for
        // example, user u1 at 5000 ms gives u1_5000.
        String ownUserAlias = SettingsUtils.getUserAlias(getApplicationContext());

        // set alias for message
        String alias = ownUserAlias + "_"
            + System.currentTimeMillis();

        Conversation msgsConv = SettingsUtils.getConversation(getApplicationContext());

        String msgConAlias = null;
        if (msgsConv!=null ) {
          msgConAlias = msgsConv.getAlias();
        }

        // If there is no conversation, the host conversation alias stays null.
        pictureMessage.setHostConversationAlias(msgConAlias);
        pictureMessage.setAlias(alias);
        pictureMessage.setMessageUserAlias(ownUserAlias);
        pictureMessage.setText(messageText);
        pictureMessage.setRead(true);
        pictureMessage.setMessageType(3);

        // store incoming thumb, guess pic mime type
        pictureMessage.setPicThumbMimeFormat("image/jpeg");
        pictureMessage.setPicThumbWidth(width);
        pictureMessage.setPicThumbHeight(height);
        pictureMessage.setPicThumbUrl("file:///" + thumbFile.getAbsolutePath());

        // store incoming pic, guess pic mime type
        pictureMessage.setPicMimeFormat("image/jpeg");
        pictureMessage.setPicWidth(width);
        pictureMessage.setPicHeight(height);
        pictureMessage.setPicUrl("file:///" + picFile.getAbsolutePath());

        pictureMessage.setCreatedMillis(LogUtils.currentTimestamp());

        // push object in db
        MessageStore ms = new MessageStore(this
            .getApplicationContext());
        // The message is stored locally before the UI callback runs and before the upload is
        // queued.
        ms.saveMessage(pictureMessage);

        // update UI
        // update ui in common std format
        android.os.Message msg = new android.os.Message();
        // The callback is called directly on this thread with a bundle from ResultBundles.create
        // under the key kon_m_p with value 1.
        final Bundle resultMessage =
            com.tordemex.konotor.asynctask.support.bundle.ResultBundles
                .create("kon_m_p", 1);
        msg.setData(resultMessage);
        handler.handleMessage(msg);

        List<Message> lst = new ArrayList<Message>();

        lst.add(pictureMessage);

        String ownHash = SettingsUtils.getAppAlias(getApplicationContext());

        Conversation c = SettingsUtils.getConversation(getApplicationContext());

        String convAlias = null;

        if (c!=null )
          convAlias = c.getAlias();

        // A one-message conversation carries this picture together with the user alias and the app
        // alias for the upload.
        Conversation userCon = new Conversation.Builder().alias(convAlias)
            .conversationHostUserAlias(ownUserAlias).messages(lst).appAlias(ownHash).build();

        // put in chat background queue
        PostMessageTask.Builder builder = new PostMessageTask.Builder();
        // A null voice file path with both picture streams set makes the task a picture-only post.
        PostMessageTask task = builder.voiceFilePath(null)
            .context(getApplicationContext()).conversation(userCon).picMimeType("image/jpeg")
            .thumbMimeType("image/jpeg").picStream(bigstream).thumbStream(thumbStream)
            .activity(this).build();
        LogUtils.executeTask(task);
      } catch (Exception e) {
          LogUtils.logException(e);
      }
    } catch (Exception e) {
      LogUtils.logException(e);
    }
  }

  /**
   * Asks for openable content of any image type; the result comes back in onActivityResult under
   * REQUEST_GALLERY_PICK.
   */
  public void pickImage() {

    Intent mIntent = new Intent();
    mIntent.setType("image/*");
    mIntent.setAction(Intent.ACTION_GET_CONTENT);
    mIntent.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(mIntent, REQUEST_GALLERY_PICK);
  }


  /**
   * Builds a two-item menu with item ids 1 and 2. CameraButtonListener receives the menu and is
   * attached to the camera button, and a selection goes to PictureSourceListener.
   */
  private void initCameraView(View cameraText) {
    com.tordemex.menu.PopupMenuItem menuItem1 = new com.tordemex.menu.PopupMenuItem(1, "Take a picture",
        getResources().getDrawable(K.drawable.camera_light));
    com.tordemex.menu.PopupMenuItem menuItem2 = new com.tordemex.menu.PopupMenuItem(2, "Upload from gallery",
        getResources().getDrawable(K.drawable.content_picture));

    final com.tordemex.menu.PopupActionMenu contextMenu = new com.tordemex.menu.PopupActionMenu(this, 1);
    contextMenu.addItem(menuItem1);
    contextMenu.addItem(menuItem2);

    cameraText.setOnClickListener(new CameraButtonListener(this, contextMenu));
    contextMenu.setOnItemClickListener(new PictureSourceListener(this));
  }


  /**
   * Clears pendingPicturePath first, so if createTempFile throws, the path stays null and
   * onActivityResult ignores the camera result. createTempFile adds a unique part between the
   * prefix and .jpg, so repeated captures do not overwrite each other.
   */
  final File createImageFile() throws IOException {
    // Create an image file name
    File albumF = null;
    pendingPicturePath =null;
    String imageFileName = "PhonOnSnap" + "123456";
    albumF = SettingsUtils.getCameraPictureDir(getApplicationContext());
    File imageF = File.createTempFile(imageFileName, ".jpg", albumF);

    pendingPicturePath = imageF.getPath();
    return imageF;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    if (requestCode == REQUEST_RECORD_AUDIO) {
      Log.i(TAG, "Received response for audio recording permission request.");
      boolean allGranted = true;
      // Stops at the first denied result.
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          allGranted = false;
          break;
        }
      }

      if (allGranted) {
        Log.i(TAG, "RECORD_AUDIO permission has now been granted");
        LogUtils.showMessage("RECORD_AUDIO permission has now been granted", this);
        // On a grant, voice is switched back on and the volume keys are set to the music stream,
        // but only when the voice feature itself is not turned off in settings; recording is wired
        // either way.
        if (!SettingsUtils.isVoiceFeatureDisabled(getApplicationContext())) {
          SettingsUtils.setVoiceDisabled(getApplicationContext(), false);
          this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        setupVoiceRecording();
      } else {
        Log.i(TAG, "RECORD_AUDIO permission has NOT granted, exiting");
        LogUtils.showMessage(
            "RECORD_AUDIO permission has not been granted, turning off voice messaging", this);
        // A denial turns voice messaging off in settings, and the voice button is left without a
        // record listener.
        SettingsUtils.setVoiceDisabled(getApplicationContext(), true);
      }
    } else

      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
