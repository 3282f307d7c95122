/*
 * Shows the screen after a conversation ends and routes the learner onward. onCreate reads the
 * conversation from the Intent, loads its first stored ConversationResult and picks one of three
 * layouts. onResume then plays a sound matching that result's star count. Clicks lead to retry,
 * continue, home, feedback or video replay; for a conversation whose id is a multiple of three
 * above two, both retry and continue go through a rating or payment screen first. The current
 * sound's id is kept in a field so each new sound, and onPause, can stop the previous one.
 */
package com.torrenia.englishdost2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.helpers.SoundPlayer;
import com.torrenia.englishdost2.media.EventLogger;
import com.torrenia.englishdost2.payments.ActivityPayment;
import com.tordemex.konotor.Konotor;

import java.util.List;

/*
 * Takes up Conversation object through Intent(required)
 */
public class ActivityConversationExitPageOffline extends ActivityAdMob implements View.OnClickListener {

    /**
     * Required extra; when it is null onCreate logs and exits, so later methods assume it is set.
     */
    private Conversation conversation;
    /**
     * Conversation started by Continue; may be null, in which case continueToNext exits with an
     * error.
     */
    private Conversation nextConversation;

    private Button homeButton, feedbackButton, userVideoButton, correctVideoButton;
    private ConversationResult result;
    /**
     * Taken from the "conversationID" extra, 0 when absent; it is only logged and forwarded to the
     * next screens, while routing decisions use conversation.getId().
     */
    private int conversationId;
    /**
     * Built by continueToNext and read by startNextActivity, including after the payment screen
     * returns.
     */
    private Intent nextIntent;
    /**
     * Handle returned by SoundPlayer.play, kept so the sound can be stopped on the next play or in
     * onPause.
     */
    private int soundId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            conversation = getIntent().getParcelableExtra("conversation");
            nextConversation = getIntent().getParcelableExtra("nextConversation");
            conversationId = getIntent().getIntExtra("conversationID", 0);

            // Logged before the null check, so it fires even when the screen then exits on error.
            EventLogger.getInstance(this).trackEvent("CONVERSATION_COMPLETED","CONVERSATION_COMPLETED",String.valueOf(conversationId));

            if (conversation == null) {
                getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onCreate",
                        conversationId + ":" + System.currentTimeMillis());
                exitOnError();
            } else {
                // Looks up results whose conversation_id column matches this conversation; only
                // the first row is used, and result stays null if none exists.
                List<ConversationResult> conversationResults = getDatabaseHelper().getConversationResultDao().queryForEq("conversation_id", conversation);

                if (conversationResults != null && !conversationResults.isEmpty() && conversationResults.get(0) != null) {
                    result = conversationResults.get(0);
                }

                // Conversation 180 gets the end layout, with only the Home and Feedback buttons
                // wired here.
                if (conversation.getId() == 180){
                    setContentView(R.layout.exit_page_end);
                    homeButton = (Button) findViewById(R.id.exitpageHomeButton);
                    homeButton.setOnClickListener(this);
                    feedbackButton = (Button) findViewById(R.id.exitpageFeedbackButton);
                    feedbackButton.setOnClickListener(this);
                } else{
                    // Only type 1 conversations bind the user and correct video replay buttons;
                    // other types use the practice layout.
                    if (conversation.getConversationType() == 1) {

                        setContentView(R.layout.exit_page_offline);

                        bindVideoButtons();
                    } else {

                        setContentView(R.layout.exit_page_practice_offline);
                    }

                }
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Stops the previous sound before starting the new one at volume 0.75, so at most one exit
     * sound plays; failures are logged without leaving the screen.
     */
    private void playAudio(int rawId) {
        try {
            SoundPlayer.getInstance(getApplicationContext()).stop(soundId);
            soundId = SoundPlayer.getInstance(getApplicationContext()).play(this, rawId, 0.75f, 0);
        } catch (Exception e) {
            getLogger().logCaughtException(e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Runs on every resume, so returning from a video replay plays the star sound again.
            playStarFeedback();
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    private void playStarFeedback() {
        // Without a result row no star sound is played.
        switch (result != null ? result.getStar() : -1) {
            case 0:
                playAudio(R.raw.exitpage_0star);
                break;
            case 1:
                playAudio(R.raw.exitpage_1star);
                break;
            case 2:
                playAudio(R.raw.exitpage_2star1);
                break;
            case 3:
                playAudio(R.raw.exitpage_3star1);
                break;
        }
        // Sends the finished conversation id as LEVEL user metadata, whether or not a sound
        // played.
        Konotor.getInstance(getApplicationContext()).withUserMeta("LEVEL", String.valueOf(conversation.getId())).update();
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

        } catch (Exception e) {
            getLogger().logException(e);
        }
    }

    private void bindVideoButtons() {

        userVideoButton = (Button) findViewById(R.id.userVideo);
        userVideoButton.setOnClickListener(this);

        correctVideoButton = (Button) findViewById(R.id.correctVideo);
        correctVideoButton.setOnClickListener(this);
    }

    /**
     * Hands nextLevel to the rating screen, with isRetry telling it whether the learner retries or
     * continues, stamps the click time and finishes this page.
     */
    private void launchRateActivity(Conversation nextLevel, Boolean fromRetry) {
        Intent intent = new Intent(this, ActivityRate.class);
        intent.putExtra("RATE_US_CLICKED_TIME", System.currentTimeMillis());
        intent.putExtra("conversation", nextLevel);
        intent.putExtra("conversationID", conversationId);

        intent.putExtra("isRetry", fromRetry);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
        finish();
    }

    @Override
    /*
     * Handles on click events for Exit Page screen
     */
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.exitpageRetrybutton: {
                    // Retry proceeds only when showAdOnClick returns false; otherwise the retry is
                    // not started from here.
                    if(!showAdOnClick(v))
                    {
                        retryConversation();
                    }
                    break;
                }
                case R.id.exitpageContinuebutton: {
                    continueToNext();
                    break;
                }
                case R.id.exitpageHomeButton: {
                    openConversationList();
                    break;
                }
                case R.id.exitpageFeedbackButton: {
                    // Finishes after opening feedback, so back does not return to this page.
                    Konotor.getInstance(getApplicationContext()).launchFeedbackScreen(this);
                    finish();
                    break;
                }
                case R.id.correctVideo: {
                    replayCorrectVideo();
                    break;
                }
                case R.id.userVideo: {
                    replayUserVideo();
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Example of the gate: id 5 gives 5 % 3 = 2 and goes straight on; id 6 gives 0 and goes to
     * rating if the payment preference is true, else to the payment screen with request code 515.
     */
    private void continueToNext() {

        if(nextConversation==null)
        {
            getLogger().logInternalError("NEXT_CONVERSATION_NULL", getClass().getSimpleName() + ":startNextConversation", String.valueOf(conversationId));
            exitOnError();
        }else {
            getLogger().recordEvent("EXIT_PAGE_CONTINUE", "conversationID=" + String.valueOf(conversation.getId()));

            nextIntent = new Intent(getBaseContext(), ActivityDragDropIntroPage.class);

            nextIntent.putExtra("conversation", nextConversation);

            // If the intro page is already in the task, the activities above it are cleared
            // instead of stacking a new copy.
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (conversation.getId() <= 2 || conversation.getId() % 3 != 0) {
                startNextActivity();
            } else {
                boolean isPaymentDone = getSharedPreferences("ENGLISH_DOST_SHARED_PERF", 0).getBoolean("PREF_KEY_PAYMENT_DONE", false);
                if (isPaymentDone)
                    launchRateActivity(nextConversation, false);
                else {
                    // Does not finish here; onActivityResult continues once the payment screen
                    // closes.
                    startActivityForResult(new Intent(this, ActivityPayment.class), 515);
                }
            }
        }

    }

    /**
     * Needs nextIntent from continueToNext; finishing removes the exit page from the back stack.
     */
    private void startNextActivity() {
        startActivity(nextIntent);
        overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            // Continues to the next conversation for any result code, whether or not payment
            // succeeded.
            case 515 :{
                startNextActivity();
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the same id gate as continueToNext, but gated retries go to the rating screen with the
     * current conversation and isRetry true; other retries restart the conversation with a
     * left-to-right transition.
     */
    private void retryConversation() {
        getLogger().recordEvent("EXIT_PAGE_RETRY", "conversationID=" + String.valueOf(conversation.getId()));

        Intent intent;

        if (conversation != null && conversation.getConversationType() == 1) {
            intent = new Intent(getBaseContext(), ActivityConversationOffline.class);
        } else {
            intent = new Intent(getBaseContext(), ActivityPracticeOffline.class);
        }
        intent.putExtra("conversation", conversation);
        intent.putExtra("conversationID", conversationId);
        if (conversation.getId() <= 2 || conversation.getId() % 3 != 0) {
            startActivity(intent);
            overridePendingTransition(R.anim.activity_coming_from_left, R.anim.activity_going_right);
            finish();
        } else {
            launchRateActivity(conversation, true);
        }
    }

    /**
     * Unlike the other routes, the replay screens do not finish this page, so it stays behind them
     * and onResume replays the star sound on return.
     */
    private void replayUserVideo() {
        getLogger().recordEvent("EXIT_PAGE_USER_REPLAY", "conversationID=" + String.valueOf(conversationId));

        Intent intent = new Intent(getBaseContext(), ActivityConversationUserVideo.class);
        intent.putExtra("conversation", conversation);
        intent.putExtra("conversationID", conversationId);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
    }

    private void replayCorrectVideo() {
        getLogger().recordEvent("EXIT_PAGE_CORRECT_REPLAY", "conversationID=" + String.valueOf(conversationId));

        Intent intent = new Intent(getBaseContext(), ActivityConversationCorrectVideo.class);
        intent.putExtra("conversation", conversation);
        intent.putExtra("conversationID", conversationId);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // Stops the exit sound when the screen leaves the foreground, including when a replay
            // starts.
            SoundPlayer.getInstance(getApplicationContext()).stop(soundId);

        } catch (Exception e) {
            getLogger().logException(e);
        }
    }
}
