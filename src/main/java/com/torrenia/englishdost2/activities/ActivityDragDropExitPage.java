/*
 * Shows the result screen after a drag-drop conversation ends, and routes the learner to retry,
 * continue, home, feedback or offline speaking. onCreate reads the conversation from the intent
 * and loads its ConversationResult from the database. It then sets the end layout for conversation
 * id 180, and for any other id the share layout with score and star views. onResume plays the
 * score counter and a star sound; when the counter ends, onAnimationEnd starts a chain in which
 * each star's end listener starts the next while the star count allows. Continue either starts the
 * next intro at once or, for ids of at least 3 divisible by three, goes through the rate screen or
 * a payment screen whose result comes back through onActivityResult with request code 515.
 */
package com.torrenia.englishdost2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.animations.AnimationBuilder;
import com.torrenia.englishdost2.animations.AnimationBuilders;
import com.torrenia.englishdost2.animations.CounterAnimation;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.helpers.SoundPlayer;
import com.torrenia.englishdost2.media.AppSettings;
import com.torrenia.englishdost2.media.EventLogger;
import com.torrenia.englishdost2.payments.ActivityPayment;
import com.tordemex.konotor.Konotor;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.List;

public class ActivityDragDropExitPage extends ActivityAdMob implements View.OnClickListener,
        Animation.AnimationListener, InterstitialAdListener
{

    /**
     * Registered with callbackManager in onCreate; onActivityResult forwards every result to
     * callbackManager so that share outcomes reach the registered callback.
     */
    ShareDialog shareDialog;
    CallbackManager callbackManager;
    private ImageView star1View, star2View, star3View;
    private Button homeButton, feedbackButton, continueButton;
    private CustomTextView scoreView, feedbackTitleView, feedbackTextView;
    private Conversation conversation, nextConversation;
    private ConversationResult conversationResult;
    private InterstitialAd interstitialAd;
    /**
     * Stream id returned by SoundPlayer.play. It is stopped before each new sound and in onPause,
     * so at most one exit-page sound plays at a time.
     */
    private int conversationId, soundStreamId;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Vertical start offset for each star's TranslateAnimation; with these constructor arguments
     * it is an absolute value, so each star starts 60 pixels above its place and drops in.
     */
    private float slideDistance = 60;
    private boolean shareShown, adLoaded;
    /**
     * Built in continueToNextConversation and held here so startNextIntro can launch it later,
     * either right away or once the payment screen returns with request code 515.
     */
    private Intent nextIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            conversation = getIntent().getParcelableExtra("conversation");
            nextConversation = getIntent().getParcelableExtra("nextConversation");
            // Falls back to 0 when the extra is missing. The value is used for logging and
            // forwarding.
            conversationId = getIntent().getIntExtra("conversationID", 0);

            // The SDK is initialized before the CallbackManager and ShareDialog below are created.
            FacebookSdk.sdkInitialize(getApplicationContext());

            EventLogger.getInstance(this).trackEvent(
                "CONVERSATION_COMPLETED", "CONVERSATION_COMPLETED", String.valueOf(conversationId));

            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(this);
            // The callback is registered against callbackManager, which is why onActivityResult
            // must pass results on to it.
            shareDialog.registerCallback(callbackManager,
                new FacebookCallback<Sharer.Result>()
                {

                    @Override
                    public void onCancel()
                    {
                    }

                    @Override
                    public void onError(FacebookException error)
                    {
                    }

                    @Override
                    public void onSuccess(Sharer.Result result)
                    {
                        handleShareResult(result);
                    }

                    public void handleShareResult(Sharer.Result result)
                    {
                    }
                });

            // Without a conversation no layout is set; the id and the current time are logged and
            // the page exits.
            if (conversation == null)
            {
                getLogger().logInternalError("CONVERSATION_NULL",
                    getClass().getSimpleName() + ":onCreate", conversationId + ":" + System.currentTimeMillis());
                exitOnError();
            }
            else
            {
                // getting the appropriate result object for current
                // conversation
                List<ConversationResult> conversationResultObjects = getDatabaseHelper()
                        .getConversationResultDao().queryForEq("conversation_id", conversation);

                // This checks the list and its first element for null. An empty list makes get(0)
                // throw, which the outer catch logs before calling exitOnError.
                if (conversationResultObjects != null
                    && conversationResultObjects.get(0) != null)
                {
                    conversationResult = conversationResultObjects.get(0);
                }

                // Conversation id 180 gets the end layout with only home and feedback buttons;
                // every other id gets the share layout, whose result views bindResultViews fills.
                if (conversation.getId() == 180)
                {
                    setContentView(R.layout.exit_page_end);

                    homeButton = (Button)findViewById(R.id.exitpageHomeButton);
                    homeButton.setOnClickListener(this);

                    feedbackButton = (Button)findViewById(R.id.exitpageFeedbackButton);
                    feedbackButton.setOnClickListener(this);
                }
                else
                {
                    setContentView(R.layout.exit_page_share);

                    bindResultViews();

                    shareShown = false;
                }

            }

        }
        catch (Exception e)
        {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Does nothing unless the dialog can show link content. The description joins the score into
     * the text, so a score of 85 gives "My English Dost score is 85.Can you beat me?" with no
     * space after the period. Needs conversationResult to be non-null.
     */
    public void share(View v)
    {

        if (ShareDialog.canShow(ShareLinkContent.class))
        {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle("English Dost")
                    .setContentDescription(
                        "My English Dost score is "
                            + conversationResult.getScore() + "." + "Can you beat me?")
                    .setContentUrl(Uri.parse("https://share.example/app"))
                    .setImageUrl(
                        Uri.parse("https://images.example/app-icon.png"))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 515 is the payment screen started by continueToNextConversation; whatever
        // its result code, the next intro starts from nextIntent.
        if (requestCode == 515)
        {
            startNextIntro();
        }
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stops the previous stream before playing the new one so sounds never overlap. Failures are
     * only logged, so a sound error does not close the page.
     */
    private void playSound(int soundResId)
    {
        try
        {
            SoundPlayer.getInstance(getApplicationContext()).stop(soundStreamId);

            soundStreamId = SoundPlayer.getInstance(getApplicationContext()).play(this, soundResId, 0.75f, 0);
        }
        catch (Exception e)
        {
            getLogger().logCaughtException(e);
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();

            // This branches on conversation.getId(), as onCreate does. playResultFeedback uses
            // continueButton and scoreView, which onCreate only binds when the id is not 180.
            if (conversation.getId() != 180)
            {
                playResultFeedback();
            }
            else
            {
                onResumeEndPage();
            }
        }
        catch (Exception e)
        {
            getLogger().logException(e);
            exitOnError();
        }
    }

    private void onResumeEndPage()
    {

    }

    /**
     * The counter runs only for a score above 0. With a score of 0, onAnimationEnd never fires, so
     * no star animates and the continue button, never disabled, stays clickable.
     */
    private void playResultFeedback()
    {
        // only incrementing score view if its value is greater than zero
        if (conversationResult.getScore() > 0)
        {
            // disabling the continue button to avoid click on it when score is
            // animating
            continueButton.setEnabled(false);
            CounterAnimation counter = new CounterAnimation(scoreView, 0,
                conversationResult.getScore());
            // Counts the score view up from 0 to the score over 750 ms; for a score of 80 the text
            // runs from 0 to 80.
            counter.setDuration(750);
            counter.setAnimationListener(this);
            scoreView.startAnimation(counter);
        }

        // Star values outside 0 to 3 match no case and play no sound.
        switch (conversationResult.getStar())
        {
            case 0:
                // result with no star
                playSound(R.raw.exitpage_0star);
                break;
            case 1:
                playSound(R.raw.exitpage_1star);
                break;
            case 2:
                playSound(R.raw.exitpage_2star1);
                break;
            case 3:
                playSound(R.raw.exitpage_3star1);
                break;

        }

        // Sends the conversation id to Konotor as the "LEVEL" user metadata each time the page
        // resumes.
        Konotor.getInstance(getApplicationContext())
                .withUserMeta("LEVEL", String.valueOf(conversation.getId()))
                .update();

    }

    @Override
    protected void onDestroy()
    {
        try
        {
            if (interstitialAd != null)
            {
                interstitialAd.destroy();
            }
            super.onDestroy();
        }
        catch (Exception e)
        {
            getLogger().logException(e);
        }
    }

    /**
     * used to fill in result views for - end of exercise -
     */
    private void bindResultViews()
    {
        feedbackTitleView = (CustomTextView)findViewById(R.id.feedbackTitle);
        feedbackTextView = (CustomTextView)findViewById(R.id.feedbackText);
        star1View = (ImageView)findViewById(R.id.exitstar1);
        star2View = (ImageView)findViewById(R.id.exitstar2);
        star3View = (ImageView)findViewById(R.id.exitstar3);
        scoreView = (CustomTextView)findViewById(R.id.score);
        continueButton = (Button)findViewById(R.id.exitpageContinuebutton);

        // Shows the final score at once, for example "85%", before playResultFeedback animates the
        // same view from 0.
        scoreView.setText(String.valueOf(conversationResult.getScore()) + "%");
        // A passed result picks title and message by star count, and any value other than 1, 2 or
        // 3 falls to the 0-star pass text. A failed result turns all three stars red and uses the
        // fail text whatever its star count.
        if (conversationResult.isPassed())
        {
            switch (conversationResult.getStar())
            {
                case 1:
                    feedbackTextView.setText(R.string.exitPage_message_1star);
                    feedbackTitleView.setText(R.string.exitPage_prompt_1star);
                    break;
                case 2:
                    feedbackTextView.setText(R.string.exitPage_message_2star);
                    feedbackTitleView.setText(R.string.exitPage_prompt_2star);
                    break;
                case 3:
                    feedbackTextView.setText(R.string.exitPage_message_3star);
                    feedbackTitleView.setText(R.string.exitPage_prompt_3star);
                    break;
                default:
                    feedbackTextView.setText(R.string.exitPage_message_0star_pass);
                    feedbackTitleView.setText(R.string.exitPage_prompt_0star_pass);
                    break;

            }

        }
        else
        {
            star3View.setImageResource(R.drawable.exitpage_redstar);
            star2View.setImageResource(R.drawable.exitpage_redstar);
            star1View.setImageResource(R.drawable.exitpage_redstar);
            feedbackTitleView.setText(R.string.exitPage_prompt_0star_fail);
            feedbackTextView.setText(R.string.exitPage_message_0star_fail);
        }

    }

    /**
     * Drops the first star from slideDistance above while it shrinks from 3x to 1x over 400 ms
     * with acceleration. fillAfter keeps the end state. On end, the chain goes on only for a
     * passed result with at least 2 stars, so a 2-star result animates two stars and stops.
     */
    public void animateFirstStar()
    {
        AnimationBuilders
                .animationSet()
                .add(
                    star1View,

                    new TranslateAnimation(0, 0, -slideDistance, 0),
                    new ScaleAnimation(3.0f, 1.0f, 3.0f, 1.0f))

                .duration(400).fillAfter(true)
                .interpolator(new AccelerateInterpolator())
                .listener(new AnimationBuilder.EndListener()
                {

                    @Override
                    public void onEnd()
                    {
                        // also calling second animation after first one
                        // ends
                        if (conversationResult.isPassed() && conversationResult.getStar() >= 2)
                        {
                            animateSecondStar();

                        }
                    }
                })
                .start();
    }

    /**
     * Makes the second star visible just before animating it, then chains to the third only when
     * the result has 3 stars.
     */
    private void animateSecondStar()
    {

        star2View.setVisibility(View.VISIBLE);

        AnimationBuilders
                .animationSet()
                .add(
                    star2View,

                    new TranslateAnimation(0, 0, -slideDistance, 0),
                    new ScaleAnimation(3.0f, 1.0f, 3.0f, 1.0f))

                .duration(400).fillAfter(true)
                .interpolator(new AccelerateInterpolator())
                .listener(new AnimationBuilder.EndListener()
                {

                    @Override
                    public void onEnd()
                    {
                        // also calling third animation after second one
                        // ends
                        if (conversationResult.isPassed() && conversationResult.getStar() >= 3)
                        {
                            animateThirdStar();
                        }
                    }
                })
                .start();

    }

    /**
     * Last step of the chain, so it has no end listener.
     */
    private void animateThirdStar()
    {
        star3View.setVisibility(View.VISIBLE);

        AnimationBuilders
                .animationSet()
                .add(
                    star3View,

                    new TranslateAnimation(0, 0, -slideDistance, 0),
                    new ScaleAnimation(3.0f, 1.0f, 3.0f, 1.0f))

                .duration(400).fillAfter(true)
                .interpolator(new AccelerateInterpolator())
                .start();
    }

    /**
     * c is the current conversation for a retry and the next one for a continue. The click time
     * and isRetry go along, and this page finishes so Back does not return to it.
     */
    private void openRateScreen(Conversation c, Boolean isRetry)
    {
        Intent i = new Intent(this, ActivityRate.class);
        i.putExtra("RATE_US_CLICKED_TIME", System.currentTimeMillis());
        i.putExtra("conversation", c);
        i.putExtra("conversationID", conversationId);
        i.putExtra("isRetry", isRetry);

        startActivity(i);

        overridePendingTransition(R.anim.activity_coming_from_right,
            R.anim.activity_going_left);

        finish();
    }

    /**
     * Conversation type 1 goes to the drag-drop screens and any other type, or a null
     * conversation, to the practice screens. A TTS_ON_OFF value of 1 picks the TTS variant, while
     * 2 or any other value picks the one without TTS. Every path assigns intent, so it is never
     * null below.
     */
    private void openPractice()
    {
        Intent intent = null;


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

        startActivity(intent);

        overridePendingTransition(R.anim.activity_coming_from_right,
            R.anim.activity_going_left);

        finish();
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {

                // Retry is guarded against double clicks. Ids of at least 3 divisible by three (3,
                // 6, 9, ...) pass through the rate screen with isRetry true, so id 6 goes to the
                // rate screen and id 7 straight to practice.
                case R.id.exitpageRetrybutton:
                    if (!isDoubleClick(v))
                    {
                        getLogger().recordEvent("EXIT_PAGE_RETRY", "conversationID=" + String.valueOf(conversation.getId()));

                        if (conversation.getId() >= 3 && conversation.getId() % 3 == 0)
                        {
                            openRateScreen(conversation, true);
                        }
                        else
                        {
                            openPractice();
                        }

                    }
                    break;
                case R.id.exitpageContinuebutton:
                    continueToNextConversation();
                    break;
                case R.id.exitpageHomeButton:
                    openConversationList();
                    break;
                // Opens Konotor feedback and finishes this page at once.
                case R.id.exitpageFeedbackButton:
                    Konotor.getInstance(getApplicationContext()).launchFeedbackScreen(ActivityDragDropExitPage.this);
                    finish();
                    break;
                // Sets ENABLE_SPEAKING before leaving, because the intro page reads this flag to
                // choose between the speak and the text action layout. commit writes
                // synchronously, so the flag is stored before the next screen starts.
                case R.id.exitpageSpeaklayout:
                case R.id.imageButton:
                    if (!isDoubleClick(v))
                    {
                        SharedPreferences myPrefs = getSharedPreferences(
                            "ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = myPrefs.edit();

                        edit.putBoolean("ENABLE_SPEAKING", true);
                        edit.commit();

                        openOfflinePractice();

                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            getLogger().logException(e);
            exitOnError();
        }
    }

    // used to start offline speaking activity when user clicks on speak
    // layout from exit page
    private void openOfflinePractice()
    {
        // Conversation type 1 opens the offline conversation screen; any other type, or a null
        // conversation, opens offline practice.
        Intent intent = null;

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

    private void continueToNextConversation()
    {
        // starting the next conversation passing the next conversation
        if (nextConversation != null)
        {

            getLogger().recordEvent("EXIT_PAGE_CONTINUE", "conversationID=" + String.valueOf(conversation.getId()));

            // Built before the branch because the plain path and the payment-return path both
            // launch it through startNextIntro. FLAG_ACTIVITY_CLEAR_TOP clears the activities
            // above any intro page instance already in the task.
            nextIntent = new Intent(getBaseContext(), ActivityDragDropIntroPage.class);
            nextIntent.putExtra("conversation", nextConversation);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // every 3rd conversation shows the rate screen, or the payment
            // screen if payment is not done yet
            if (conversation.getId() >= 3 && conversation.getId() % 3 == 0)
            {
                SharedPreferences prefs = getSharedPreferences(
                    "ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE);

                boolean paymentDone = prefs.getBoolean(
                    "PREF_KEY_PAYMENT_DONE", false);

                // If payment is done, the rate screen gets the next conversation and nextIntent
                // goes unused. Otherwise the payment screen starts for result 515, and this page
                // stays open until onActivityResult starts the next intro.
                if (paymentDone)
                {
                    openRateScreen(nextConversation, false);

                }
                else
                {
                    Intent paymentIntent = new Intent(this, ActivityPayment.class);
                    startActivityForResult(paymentIntent, 515);
                }

            }
            else
            {
                startNextIntro();
            }


        }
        else
        {
            // With no next conversation, the event is logged with the current id and the page
            // exits on error.
            getLogger().logInternalError("NEXT_CONVERSATION_NULL",
                getClass().getSimpleName() + ":startNextConversation", String.valueOf(conversationId));
            exitOnError();
        }
    }


    /**
     * Needs nextIntent to be set, so it is reached only after continueToNextConversation has built
     * it.
     */
    private void startNextIntro()
    {

        startActivity(nextIntent);
        overridePendingTransition(R.anim.activity_coming_from_right,
            R.anim.activity_going_left);
        finish();
    }

    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
            // Stops the exit sound so that it does not go on playing after the page leaves the
            // foreground.
            SoundPlayer.getInstance(getApplicationContext()).stop(soundStreamId);
        }
        catch (Exception e)
        {
            getLogger().logException(e);
        }
    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    /**
     * In the shown code this listener is set only on the score counter. It starts the star chain
     * for a passed result with at least 1 star and re-enables continue, so continue becomes
     * clickable while the stars are still animating.
     */
    @Override
    public void onAnimationEnd(Animation animation)
    {
        // starting the first star animation after the score text animation
        // ends
        if (conversationResult.isPassed() && conversationResult.getStar() >= 1)
        {
            animateFirstStar();
        }
        continueButton.setEnabled(true);


    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

    /**
     * These interstitial callbacks only log under the "FACEBOOK" tag.
     */
    @Override
    public void onError(Ad ad, AdError error)
    {
        getLogger().logDebug("FACEBOOK", "ONERROR" + error.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad)
    {
        getLogger().logDebug("FACEBOOK", "ADLoaded");
        if (adLoaded)
        {

        }

    }

    @Override
    public void onAdClicked(Ad ad)
    {
        getLogger().logDebug("FACEBOOK", "onAdClicked");
    }

    @Override
    public void onInterstitialDisplayed(Ad ad)
    {
        getLogger().logDebug("FACEBOOK", "onInterstitialDisplayed");
    }

    @Override
    public void onInterstitialDismissed(Ad ad)
    {
        getLogger().logDebug("FACEBOOK", "onInterstitialDismissed");
    }

}
