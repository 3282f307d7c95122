/*
 * Shows a conversation's title and description before it starts, reads the description aloud, then
 * opens the conversation screen. onCreate picks a layout by conversation type and disables
 * Continue behind a loading overlay. onResume either speaks at once or asks the application to
 * initialise text-to-speech, whose TtsInitEvent arrives through the sticky EventBus registration
 * made in onStart. Speaking re-enables Continue, and the conversation starts either when Continue
 * is clicked or when speech finishes uninterrupted. The backPressed and continueClicked flags keep
 * the speech callback from navigating after the user has already left or moved on.
 */
package com.torrenia.englishdost2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torrenia.englishdost2.MyApplication;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.events.TtsInitEvent;
import com.torrenia.englishdost2.media.CharacterCatalog;

import java.util.Locale;

/*This class is used to create a conversation's introductory page which gives a brief intro about the current conversation.
 *This requires an Object of conversation.
 */

public class ActivityConversationIntroPage extends ActivityBase {

    /**
     * Tag for this screen's debug log lines.
     */
    private final String TAG = "ActivityConversationIntroPage";
    private Conversation conversation;
    private CustomTextView titleText, descriptionText, botLabel;
    private ImageView botImage;
    /**
     * backPressed is reset on each resume and set after back; continueClicked stays set once
     * Continue is clicked, so the speech callback cannot start the conversation a second time.
     */
    private boolean backPressed, continueClicked;
    private RelativeLayout loadingLayout;
    private Button continueButton;
    private int conversationId;
    /**
     * Speech locale for the description: English, India.
     */
    Locale locale = new Locale("en", "IN");

    enum TtsStatus {
        TTS_COMPLETED, TTS_NOT_COMPLETED
    }

    /**
     * Set to TTS_COMPLETED only when the description finished speaking without interruption.
     */
    TtsStatus ttsState;
    Handler handler;
    /**
     * onPause cancels this runnable on handler when a handler is set.
     */
    Runnable delayedRunnable;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            conversation = getIntent().getParcelableExtra("conversation");
            conversationId = getIntent().getIntExtra("conversationID", 0);

            if (conversation == null) {
                getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onCreate", String.valueOf(conversationId));
                exitOnError();
            } else {
                // Type 1 conversations also show the bot picture and name; other types show just
                // title and description.
                if (conversation.getConversationType() != 1) {
                    setContentView(R.layout.intro_page_practice);
                    bindTitleAndDescription();
                } else {
                    setContentView(R.layout.intro_page);
                    bindBotViews();
                }

                loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
                loadingLayout.setVisibility(View.VISIBLE);

                continueButton = (Button) findViewById(R.id.intropageContinueButton);
                // Continue stays disabled and dimmed until speakDescription runs, so the user
                // cannot skip ahead before speech is ready.
                continueButton.setClickable(false);
                continueButton.setAlpha(0.5f);

                ttsState = TtsStatus.TTS_NOT_COMPLETED;
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /*Changes the text in titleText and the descriptionText*/
    private void bindTitleAndDescription() {
        titleText = (CustomTextView) findViewById(R.id.conversationTitle);
        titleText.setText(conversation.getName());

        descriptionText = (CustomTextView) findViewById(R.id.todoText);
        descriptionText.setText(conversation.getConversationDescription());
    }

    /*Shows the bot's image and label in addition to the title and description*/
    private void bindBotViews() {
        bindTitleAndDescription();

        botImage = (ImageView) findViewById(R.id.botImage);
        // getBot() indexes both CharacterCatalog arrays, so it must be in range for each; an
        // out-of-range value throws inside onCreate and exits the screen through its catch block.
        botImage.setImageResource(CharacterCatalog.introImages[conversation.getBot()]);

        botLabel = (CustomTextView) findViewById(R.id.boticonLabel);
        botLabel.setText(CharacterCatalog.characterNames[conversation.getBot()]);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sticky registration delivers a TtsInitEvent posted before this activity started, so an
        // initialisation that finished while the screen was hidden is not lost.
        de.greenrobot.event.EventBus.getDefault().registerSticky(this);
    }

    @Override
    /*initialises backPressd to false and ensuresTTSReady */
    protected void onResume() {
        try {
            super.onResume();

            getLogger().recordEvent("INTRO_PAGE_RESUMED", "conversationID=" + String.valueOf(conversationId));

            // Cleared on each resume so the description spoken next can move on when it finishes.
            backPressed = false;
            ensureTtsReady();

        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    @Override
    /*stops TTS if the activity is paused*/
    protected void onPause() {
        try {
            super.onPause();
            if (handler != null)
                handler.removeCallbacks(delayedRunnable);
            // Stops speech when leaving the foreground; the next onResume speaks the whole
            // description again.
            getTtsHelper().stop();
        } catch (Exception e) {
            getLogger().logException(e);
        }
    }

    @Override
    protected void onStop() {
        try {
            // Unregistering before super.onStop ends event delivery once the screen is no longer
            // visible.
            de.greenrobot.event.EventBus.getDefault().unregister(this);
            super.onStop();
        } catch (Exception e) {
            getLogger().logException(e);
        }
    }

    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.userImage:

                    Toast toast = Toast.makeText(this, R.string.conversation_intro_page_user_character, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    break;
                case R.id.botImage:

                    toast = Toast.makeText(this, R.string.conversation_intro_page_bot_character, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    break;
                case R.id.intropageContinueButton:
                    if (conversation != null) {
                        // Set before proceeding so a later onTtsDone does not navigate again.
                        continueClicked = true;
                        proceedAfterIntro();
                    } else {
                        getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onClick", String.valueOf(conversationId));
                        exitOnError();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    private void proceedAfterIntro() {
        getLogger().recordEvent("INTRO_PAGE_COMPLETED", "conversationID=" + String.valueOf(conversationId));
        // A connection type of 1 starts the offline flow; 0 and every other value start the online
        // flow.
        int connectionStatus=getConnectionType();
        Log.d("test", "" + connectionStatus);
        switch(connectionStatus){
            case 0: {
                startOnlineConversation();
            }
            break;
            case 1:
                {
                startOfflineConversation();

            }
            break;
            default: {
                startOnlineConversation();
            }
        }
        // The start methods also finish this activity before this call.
        finish();
    }

    /*once the description has been spoken without being aborted, and neither back nor continue was pressed,
     *moves on to the conversation */
    @Override
    public void onTtsDone(String utteranceId, boolean aborted) {
        // Aborted speech, back or a manual Continue each suppress the automatic move to the
        // conversation.
        if (!aborted && !backPressed && !continueClicked) {
            ttsState = TtsStatus.TTS_COMPLETED;

            try {
                proceedAfterIntro();
            } catch (Exception e) {
                getLogger().logException(e);
                exitOnError();
            }
        }
    }

    @Override
    public void onBackPressed() {
        getLogger().recordEvent("INTRO_PAGE_BACK", "conversationID=" + String.valueOf(conversationId));

        super.onBackPressed();
        // Set after super so any speech callback arriving later does nothing.
        backPressed = true;
    }

    //starts an offline Conversation

    private void startOfflineConversation() {
        getLogger().logDebug(TAG, "starting offline Conversation");
        Intent intent;
        // Type 1 opens the offline conversation screen, any other type the offline practice
        // screen; both receive the conversation and its id.
        if (conversation != null && conversation.getConversationType() == 1) {
            intent = new Intent(getBaseContext(), ActivityConversationOffline.class);
        } else {
            intent = new Intent(getBaseContext(), ActivityPracticeOffline.class);
        }
        intent.putExtra("conversation", conversation);
        intent.putExtra("conversationID", conversationId);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
        finish();
    }

    private void startOnlineConversation(){
        Intent intent;
        // Same type split as the offline route, against the online conversation and practice
        // screens.
        if (conversation != null && conversation.getConversationType() == 1) {
            intent = new Intent(getBaseContext(), ActivityConversationPage.class);
        } else {
            intent = new Intent(getBaseContext(), ActivityPracticeOnline.class);
        }
        intent.putExtra("conversation", conversation);
        intent.putExtra("conversationID", conversationId);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
        finish();
    }

    /*Ensures if Text-To-Speech is ready or not. If initialized then speak out the Conversation Description*/
    private void ensureTtsReady() {
        // When not initialised, speech starts later from onEventMainThread once the application
        // posts TtsInitEvent.
        if (!getTtsHelper().isInitialized()) {
            getLogger().logDebug(TAG, "Init not done initializing Text To Speech");
            ((MyApplication) getApplication()).initTts();
        } else {
            getLogger().logDebug(TAG, "Init done.");
            speakDescription();
        }
    }

    private void speakDescription() {
        // The conversation id serves as the utterance id passed back to onTtsDone; Continue is
        // enabled as soon as speech is queued, not when it ends.
        getTtsHelper().speak(conversation.getConversationDescription(), locale, String.valueOf(conversation.getId()), this);
        loadingLayout.setVisibility(View.INVISIBLE);
        continueButton.setClickable(true);
        continueButton.setAlpha(1.0f);
    }

    /*Handles the result of the Text To Speech initialisation*/
    public void onEventMainThread(TtsInitEvent event) {
        // Removing the sticky event keeps it from being redelivered on the next onStart, which
        // could speak the description a second time.
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(event);

        if (event.isSuccess()) {
            speakDescription();
        } else {
            getLogger().recordEvent("TTS_INIT_FAILED", "timestamp=" + String.valueOf(System.currentTimeMillis()));
            // A failed initialisation leaves the screen, since Continue would otherwise stay
            // disabled.
            exitOnError();
        }
    }
}
