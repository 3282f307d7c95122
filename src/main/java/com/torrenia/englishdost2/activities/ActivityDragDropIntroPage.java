/*
 * Shows the intro for a conversation and then opens the matching drag-drop or practice screen,
 * either when continue is tapped or after a 6000 ms timer. onCreate sets the bot layout for
 * conversation type 1 and the text layout for other types, and starts with a visible loading
 * layout and a dimmed, unclickable continue button. onResume hides the loading layout, enables the
 * button and posts the timer runnable. onPause removes that runnable, and the continue and speak
 * clicks clear all pending handler messages, so whichever path fires first launches the next
 * screen and finishes this one.
 */
package com.torrenia.englishdost2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.media.AppSettings;
import com.torrenia.englishdost2.media.CharacterCatalog;

import java.util.Locale;

public class ActivityDragDropIntroPage extends ActivityBase
{

    private CustomTextView titleView, descriptionView, botLabelView;
    private ImageView botImageView;
    private RelativeLayout speakLayout, textLayout, loadingLayout;
    private Conversation conversation;
    private int conversationId;
    private Button continueButton;
    private boolean backPressed, continuePressed;
    private final String logTag = "ActivityConversationIntroPage";

    Locale locale = new Locale("en", "IN");
    Handler handler;
    /**
     * Kept so that onPause removes exactly the runnable posted by the latest onResume.
     */
    Runnable pendingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            handler = new Handler();

            conversation = getIntent().getParcelableExtra("conversation");
            conversationId = getIntent().getIntExtra("conversationID", 0);

            if (conversation == null)
            {
                getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onCreate", String.valueOf(conversationId));
                exitOnError();
            }
            else
            {
                // Both layouts must contain the loading layout and continue button ids looked up
                // below, since those lookups run for either type.
                if (conversation.getConversationType() != 1)
                {
                    setContentView(R.layout.intro_page_practice);
                    setupTextViews();
                }
                else
                {
                    setContentView(R.layout.intro_page);
                    setupBotViews();
                }

                loadingLayout = (RelativeLayout)findViewById(R.id.loadingLayout);
                loadingLayout.setVisibility(View.VISIBLE);

                continueButton = (Button)findViewById(R.id.intropageContinueButton);
                // The button stays disabled and at half opacity until onResume calls
                // enableContinueButton.
                continueButton.setClickable(false);
                continueButton.setAlpha(0.5f);


            }
        }
        catch (Exception e)
        {
            getLogger().logException(e);
            exitOnError();
        }
    }

    private void setupTextViews()
    {
        titleView = (CustomTextView)findViewById(R.id.conversationTitle);
        titleView.setText(conversation.getName());

        descriptionView = (CustomTextView)findViewById(R.id.todoText);
        descriptionView.setText(conversation.getConversationDescription());

        updateUserActionLayout();
    }

    private void setupBotViews()
    {
        setupTextViews();

        // for bot views
        botImageView = (ImageView)findViewById(R.id.botImage);
        // getBot() indexes the CharacterCatalog image and name arrays; an index outside them
        // throws, and onCreate's catch logs it and exits.
        botImageView.setImageResource(CharacterCatalog.introImages[conversation.getBot()]);

        // bot label view
        botLabelView = (CustomTextView)findViewById(R.id.boticonLabel);
        botLabelView.setText(CharacterCatalog.characterNames[conversation.getBot()]);

        updateUserActionLayout();
    }

    /**
     * Reads ENABLE_SPEAKING, which defaults to false. True shows the speak layout and hides the
     * text layout; false does the reverse. INVISIBLE keeps each layout's space.
     */
    private void updateUserActionLayout()
    {
        // initializing content for user icons
        speakLayout = (RelativeLayout)findViewById(R.id.intropageUseractionLayout1);
        textLayout = (RelativeLayout)findViewById(R.id.intropageUseractionLayout);

        SharedPreferences myPrefs = getSharedPreferences(
            "ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE);

        if (myPrefs.getBoolean("ENABLE_SPEAKING", false))
        {
            textLayout.setVisibility(View.INVISIBLE);
            speakLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            textLayout.setVisibility(View.VISIBLE);
            speakLayout.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            getLogger().logDebug(logTag, "DRAG drop intro page resumed");
            // Resets the back flag on each return to the foreground before the timer is posted
            // again.
            backPressed = false;

            enableContinueButton();

            // Auto-advance after 6000 ms. Each resume posts a new runnable; onPause cancels it,
            // and the continue and speak clicks cancel it through removeCallbacksAndMessages.
            handler.postDelayed(pendingRunnable = new Runnable() {

                @Override
                public void run()
                {

                    try
                    {
                        // check if pressed continue

                        if (!continuePressed)
                        {
                            // timeout reached need to log
                            getLogger().logDebug(logTag,
                                " Starting next Activity " + System.currentTimeMillis());
                        }

                        // Even if timeout is reached or continue is pressed ,
                        // start next activity
                        onIntroCompleted();
                    }
                    catch (Exception e)
                    {
                    }

                }
            }, 6000);
        }
        catch (Exception e)
        {
            getLogger().logException(e);
            exitOnError();
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
            if (handler != null)
            {
                // Removes the pending timer so that it cannot launch the next screen while this
                // page is paused or after Back.
                handler.removeCallbacks(pendingRunnable);
            }
        }
        catch (Exception e)
        {
            getLogger().logException(e);
        }
    }

    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                // The user and bot images show a short centred toast naming the character.
                case R.id.userImage:
                    Toast toast = Toast
                            .makeText(this, R.string.conversation_intro_page_user_character,
                                Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                case R.id.botImage:
                    toast = Toast.makeText(this,
                        R.string.conversation_intro_page_bot_character, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                case R.id.intropageContinueButton1:
                case R.id.intropageContinueButton:
                    // Clears every pending message with the null token, so the timer cannot start
                    // the next screen a second time after this click.
                    handler.removeCallbacksAndMessages(null);

                    if (conversation != null)
                    {
                        continuePressed = true;
                        onIntroCompleted();
                    }
                    else
                    {
                        getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onClick", String.valueOf(conversationId));
                        exitOnError();
                    }

                    break;
                case R.id.speak:
                    // Cancels the timer before leaving for offline speaking, for the same reason
                    // as continue.
                    handler.removeCallbacksAndMessages(null);
                    startOfflineActivity();

                    break;
            }
        }
        catch (Exception e)
        {
            getLogger().logException(e);
            exitOnError();
        }
    }

    // used to start offline speaking activity when user clicks on speak layout
    // from intro page
    private void startOfflineActivity()
    {
        Intent intent = null;

        // Conversation type 1 opens the offline conversation screen; any other type, or a null
        // conversation, opens offline practice.
        if (conversation != null && conversation.getConversationType() == 1)
        {
            intent = new Intent(getBaseContext(), ActivityConversationOffline.class);
        }
        else
        {
            intent = new Intent(getBaseContext(), ActivityPracticeOffline.class);
        }
        intent.putExtra("conversation", conversation);
        intent.putExtra("conversationID", conversationId);

        startActivity(intent);

        overridePendingTransition(R.anim.activity_coming_from_right,
            R.anim.activity_going_left);

        finish();
    }

    /**
     * Reached from both the timer and the continue click; records completion with the conversation
     * id and then launches the next screen.
     */
    private void onIntroCompleted()
    {
        getLogger().recordEvent("INTRO_PAGE_COMPLETED", "conversationID=" + String.valueOf(conversationId));
        startNextActivity();
    }

    @Override
    public void onBackPressed()
    {
        // The event is recorded before super finishes the page, and onPause then removes the
        // pending timer.
        getLogger().recordEvent("INTRO_PAGE_BACK", "conversationID=" + String.valueOf(conversationId));
        super.onBackPressed();
        backPressed = true;
    }

    private void startNextActivity()
    {
        Intent intent = null;

        // Type 1 goes to the drag-drop screens and other types to practice. TTS_ON_OFF 1 picks the
        // TTS variant, while 2 or any other value picks the one without TTS, so intent is always
        // assigned.
        if (conversation != null && conversation.getConversationType() == 1)
        {
            switch (AppSettings.getInstance(this).getSettingValue("TTS_ON_OFF"))
            {
                case 1:
                    // TTS ON
                    intent = new Intent(getBaseContext(), ActivityDragDropTTS.class);
                    break;
                case 2:
                    // TTS OFF
                    intent = new Intent(getBaseContext(), ActivityDragDropWithoutTTS.class);
                    break;

                default:
                    intent = new Intent(getBaseContext(), ActivityDragDropWithoutTTS.class);
                    break;
            }
        }
        else
        {

            switch (AppSettings.getInstance(this).getSettingValue("TTS_ON_OFF"))
            {
                case 1:
                    // TTS ON
                    intent = new Intent(getBaseContext(), ActivityDragDropPractice.class);
                    break;
                case 2:
                    // TTS OFF
                    intent = new Intent(getBaseContext(), ActivityDragDropPracticeWithoutTTS.class);
                    break;

                default:
                    intent = new Intent(getBaseContext(), ActivityDragDropPracticeWithoutTTS.class);
                    break;
            }

        }
        intent.putExtra("conversation", conversation);
        intent.putExtra("conversationID", conversationId);

        getLogger().logDebug(logTag, "intro");

        startActivity(intent);

        overridePendingTransition(R.anim.activity_coming_from_right,
            R.anim.activity_going_left);

        finish();
    }

    /**
     * Undoes the loading state set in onCreate by hiding the loader and making continue clickable
     * at full opacity.
     */
    private void enableContinueButton()
    {
        loadingLayout.setVisibility(View.INVISIBLE);

        continueButton.setClickable(true);
        continueButton.setAlpha(1);
    }

}
