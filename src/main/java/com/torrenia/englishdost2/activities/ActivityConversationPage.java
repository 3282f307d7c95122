/*
 * Runs one spoken English conversation or practice session on a single screen. The sentence list
 * is loaded in the background and handed back as a SentenceListEvent. Each sentence then gets a
 * chat box, and the end of its scroll animation either speaks a bot line or enables the mic for
 * the user's line. A recognized answer comes back through onAnalysisResult, which scores it and
 * opens a feedback popup. Closing the popup either retries the sentence or moves on. After the
 * last sentence a ConversationResultTask runs, and the ConversationUpdateEvent that follows opens
 * the exit page. Text-to-speech utterance ids, built from stepCounter and speechCueId, tell
 * onTtsDone which step to run next.
 */
package com.torrenia.englishdost2.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.events.ConversationUpdateEvent;
import com.torrenia.englishdost2.events.SentenceListEvent;
import com.torrenia.englishdost2.animations.ProgressCallbackAnimation;
import com.torrenia.englishdost2.animations.SmoothScrollAnimation;
import com.torrenia.englishdost2.background.ConversationResultTask;
import com.torrenia.englishdost2.background.SentenceLoadTask;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.helpers.SoundPlayer;
import com.torrenia.englishdost2.helpers.SpeechRecognitionListener;
import com.torrenia.englishdost2.media.CharacterCatalog;
import com.facebook.appevents.AppEventsLogger;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

/**
 * Acts as its own click, touch, animation and popup-dismiss listener. It also overrides base-class
 * callbacks (onTtsDone, onAnalysisResult, updateStars, the speech callbacks), so most of the flow
 * arrives as callbacks on this object.
 */
public class ActivityConversationPage extends ActivityBase implements View.OnClickListener, View.OnTouchListener,
        Animation.AnimationListener, PopupWindow.OnDismissListener {
    /**
     * Sentence at currentSentenceIndex. It is set only in handleNewSentence, and the hint,
     * feedback and speech steps read it.
     */
    public Sentence currentSentence;
    /**
     * Text written into the target chat box when the feedback popup closes: the corrected text, or
     * on ERROR the sentence's comparison text.
     */
    private String feedbackAnswerText;
    /**
     * Mirrors currentSentenceIndex and is set together with it. Utterance ids are derived from it,
     * so a spoken cue can be matched to its step.
     */
    private AtomicInteger stepCounter;
    /**
     * Last utterance id handed to text to speech, always step*3 plus an offset of 0, 1 or 2.
     */
    private AtomicInteger speechCueId;
    /**
     * Written by prepareFeedbackPopup and read by applyFeedbackStyle when the popup closes.
     */
    private FeedbackResult feedbackResult;
    /**
     * Best feedback code so far for the sentence held in previousSentence, so a retry adds only
     * its improvement to the conversation score.
     */
    private int lastSentenceScore;
    /**
     * Running score in percent. Each user sentence can add at most its best code divided by
     * userSentenceCount, using integer division.
     */
    private int conversationScore;
    /**
     * Set by the two feedback buttons just before dismissing. onDismiss reads it to choose between
     * retrying and advancing.
     */
    private boolean tryAgainRequested;
    /**
     * Speaker of the current sentence. 0 means the user; any value also indexes
     * CharacterCatalog.conversationImages for the chat box picture.
     */
    private int currentSentenceSpeaker;
    /**
     * Coloured spannable built for a PARTIALLY_CORRECT result. It is reused as the target text
     * after the popup closes.
     */
    private Spannable partialFeedbackText;
    /**
     * A new one is made for each chat box, and its end drives onSentenceAnimationEnd.
     */
    private SmoothScrollAnimation chatScrollAnimation;
    private SpeechRecognitionListener speechListener;
    private ScrollView conversationScroll;
    private TextView instructionText;
    private CustomTextView targetText;
    private TextView leftSpeakText;
    private TextView rightSpeakText;
    private ImageView analyzingImage;
    private AnimationDrawable analyzingDrawable;
    private LinearLayout conversationLayout;
    private LinearLayout hintButtonLayout;
    private ImageView speakButton;
    private CustomTextView scoreText;
    private CustomTextView progressText;
    private ProgressBar scoreBar;
    /**
     * Most recently inflated chat box, bot or user. Scrolling and the onboarding overlay margins
     * use its height.
     */
    private RelativeLayout chatBox;
    /**
     * Last bot chat box. The first speak onboarding uses its height to size its message area.
     */
    private RelativeLayout lastBotChatBox;
    private ImageView characterImage;
    private LinearLayout feedbackBox;
    private Button feedbackContinueButton;
    private Button feedbackTryAgainButton;
    private RelativeLayout quitBox;
    private Button quitYesButton;
    private Button quitNoButton;
    /**
     * Full-screen popup whose dismissal, by a button or by an outside touch, runs onDismiss.
     */
    private PopupWindow feedbackPopup;
    private PopupWindow quitPopup;
    private CustomTextView feedbackText;
    private CustomTextView feedbackResponseText;
    private RelativeLayout ftueSpeakMessageLayout;
    private RelativeLayout ftueUserActionLayout;
    private RelativeLayout ftueHintLayout;
    private RelativeLayout ftueAfterHintSpeakLayout;
    private ImageView speakArrow;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    /**
     * Each onboarding has its own Timer and TimerTask pair, recreated before every scheduling
     * because a cancelled Timer cannot take new tasks.
     */
    private Timer speakFtueSecondTimer;
    private TimerTask speakFtueSecondTask;
    private Timer hintFtueTimer;
    private TimerTask hintFtueTask;
    private boolean userResponded;
    /**
     * Number of sentences with speaker 0. It is the divisor for every score step.
     */
    private int userSentenceCount;
    /**
     * Time of the last mic press. It sets the 3-second minimum before feedback and is reported by
     * getSpeechStartTime.
     */
    private long micPressedTime;

    /**
     * Sets a shared-preference flag the first time the user gives an incorrect or partially
     * correct answer. Reading first skips the write once the flag is already true.
     */
    private void recordIncorrectResponse() {
        boolean recorded = getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE)
                .getBoolean("USER_HAD_INCORRECT_RESPONSE", false);

        if (!recorded) {
            getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).edit()
                    .putBoolean("USER_HAD_INCORRECT_RESPONSE", true).apply();
        }
    }
    /**
     * Outcome of one attempt, derived from the response code in evaluateUserResponse.
     */
    enum FeedbackResult {
        CORRECT, INCORRECT, ERROR, PARTIALLY_CORRECT
    }
    /**
     * Page step: CREATED in onCreate, PRE_PROCESS while advancing, CHAT_BOX_ADDED once a box is in
     * the layout.
     */
    enum PageState {
        CREATED, FEEDBACK, CHAT_BOX_ADDED, PRE_PROCESS
    }
    private PageState pageState;
    /**
     * Called on every click, so any pending onboarding timers are cancelled once the user acts.
     * The onboarding views exist only outside practice mode.
     */
    private void hideFtueViews() {
        if (!isPractice) {
            ftueSpeakMessageLayout.setVisibility(View.GONE);
            ftueAfterHintSpeakLayout.setVisibility(View.GONE);
            ftueHintLayout.setVisibility(View.GONE);
            speakArrow.clearAnimation();
            speakArrow.setVisibility(View.GONE);
        }
        // Timer.cancel discards any task not yet run. This is why the maybeShow methods always
        // build a fresh Timer before scheduling.
        if (speakFtueTimer != null) {
            speakFtueTimer.cancel();
        }
        if (speakFtueSecondTimer != null) {
            speakFtueSecondTimer.cancel();
        }
        if (hintFtueTimer != null) {
            hintFtueTimer.cancel();
        }
        if(afterHintFtueTimer != null)
            afterHintFtueTimer.cancel();
    }
    private Timer speakFtueTimer;
    private TimerTask speakFtueTask;

    /**
     * Builds the first speak onboarding task. The timer fires on its own thread, so the view work
     * is posted to the UI thread, and any failure there closes the page through exitOnError.
     */
    private void createSpeakFtueTask() {
        speakFtueTimer = new Timer();
        speakFtueTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showConversationSpeakFtue();
                        } catch (Exception e) {
                            getLogger().logException(e);
                            exitOnError();
                        }
                    }
                });
                // The flag is cleared on the timer thread right after posting. Once the task has
                // run, this onboarding is not scheduled again, but a timer cancelled before firing
                // leaves the flag set for the next mic enable.
                getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).edit()
                        .putBoolean("DISPLAY_CONVERSATION_SPEAK_FTUE", false).apply();
            }
        };
    }

    /**
     * Same pattern as createSpeakFtueTask for the second speak prompt, clearing its own preference
     * flag when it fires.
     */
    private void createSpeakFtueSecondTask() {
        speakFtueSecondTimer = new Timer();
        speakFtueSecondTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showSpeakFtueSecondTime();
                        } catch (Exception e) {
                            getLogger().logException(e);
                            exitOnError();
                        }
                    }
                });
                getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).edit()
                        .putBoolean("DISPLAY_CONVERSATION_SPEAK_FTUE_SECOND_TIME", false).apply();
            }
        };
    }

    /**
     * Same pattern for the hint onboarding, clearing its flag when it fires.
     */
    private void createHintFtueTask() {
        hintFtueTimer = new Timer();
        hintFtueTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showHintFtue();
                        } catch (Exception e) {
                            getLogger().logException(e);
                            exitOnError();
                        }
                    }
                });
                getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).edit()
                        .putBoolean("DISPLAY_CONVERSATION_HINT_FTUE", false).apply();
            }
        };
    }
    private Timer afterHintFtueTimer;
    private TimerTask afterHintFtueTask;
    /**
     * Same pattern for the prompt shown after a hint, clearing its flag when it fires.
     */
    private void createAfterHintFtueTask() {
        afterHintFtueTimer = new Timer();
        afterHintFtueTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showAfterHintSpeakFtue();
                        } catch (Exception e) {
                            getLogger().logException(e);
                            exitOnError();
                        }
                    }
                });
                getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).edit()
                        .putBoolean("DISPLAY_CONVERSATION_AFTER_HINT_SPEAK_FTUE", false).apply();
            }
        };
    }
    /**
     * Hides the arrow and the three onboarding overlays. Each overlay is clickable, so a tap on it
     * closes it and keeps the tap from reaching the views beneath.
     */
    private void initFtueViews() {
        speakArrow = (ImageView) findViewById(R.id.speakArrow);
        speakArrow.setVisibility(View.GONE);
        ftueAfterHintSpeakLayout = (RelativeLayout) findViewById(R.id.ftueAfterHintSpeakLayout);
        ftueAfterHintSpeakLayout.setVisibility(View.GONE);
        ftueAfterHintSpeakLayout.setClickable(true);
        ftueAfterHintSpeakLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ftueAfterHintSpeakLayout.setVisibility(View.GONE);
                speakArrow.setVisibility(View.GONE);
            }
        });
        ftueHintLayout = (RelativeLayout) findViewById(R.id.ftueHintLayout);
        ftueHintLayout.setVisibility(View.GONE);
        ftueHintLayout.setClickable(true);
        ftueHintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ftueHintLayout.setVisibility(View.GONE);
            }
        });
        ftueSpeakMessageLayout = (RelativeLayout) findViewById(R.id.ftue_speak_message);
        ftueSpeakMessageLayout.setVisibility(View.GONE);
        ftueSpeakMessageLayout.setClickable(true);
        ftueSpeakMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ftueSpeakMessageLayout.setVisibility(View.GONE);
                speakArrow.setVisibility(View.GONE);
            }
        });

    }
    /**
     * The bottom margin equals the current chat box height, so the overlay stops above it. With a
     * 300 px chat box, the lowest 300 px stay uncovered.
     */
    private void showAfterHintSpeakFtue() {
        if (!isPractice) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lp.bottomMargin = chatBox.getHeight();
            ftueAfterHintSpeakLayout.setLayoutParams(lp);
            speakArrow.setVisibility(View.VISIBLE);
            ftueAfterHintSpeakLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same bottom margin rule as showAfterHintSpeakFtue, keeping the current chat box uncovered.
     */
    private void showHintFtue() {
        if (!isPractice) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lp.bottomMargin = chatBox.getHeight();
            ftueHintLayout.setLayoutParams(lp);
            ftueHintLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns the mic green and clickable again after maybeShowSpeakFtue disabled it. The message
     * area is sized only when its layout params, the header and a bot chat box all exist;
     * otherwise the gap is logged and only the arrow appears.
     */
    private void showConversationSpeakFtue() {
        if (!isPractice) {
            speakArrow.setVisibility(View.VISIBLE);
            speakButton.setImageResource(R.drawable.conversationpage_roundmic_green);
            speakButton.setAlpha(1f);
            speakButton.setClickable(true);
            ViewGroup.LayoutParams ftueMessageLp = findViewById(R.id.ftueMessageLayout).getLayoutParams();
            View headerLayout = findViewById(R.id.conversation_headerLayout);
            if (ftueMessageLp == null) {
                getLogger().logInternalError("LAYOUT_PARAM_NULL", "ActivityConversationPage.showConversationSpeakFTUE",
                        "converationID=" + conversationId + ":sentenceID=" + currentSentenceId);
            } else if (headerLayout == null) {
                getLogger().logInternalError("HEADER_LAYOUT_NULL", "ActivityConversationPage.showConversationSpeakFTUE",
                        "converationID=" + conversationId + ":sentenceID=" + currentSentenceId);
            } else if (lastBotChatBox == null) {
                getLogger().logInternalError("LAST_BOT_CHAT_LAYOUT_NULL", "ActivityConversationPage.showConversationSpeakFTUE",
                        "converationID=" + conversationId + ":sentenceID=" + currentSentenceId);
            } else {
                // Message area height is the header height plus the last bot chat box height; for
                // example 120 px + 260 px gives 380 px.
                ftueMessageLp.height = headerLayout.getLayoutParams().height
                        + lastBotChatBox.getHeight();
                ftueSpeakMessageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showSpeakFtueSecondTime() {
        if (!isPractice) {
            speakArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The preference defaults to true, so the first mic enable of a fresh install schedules the
     * speak onboarding 500 ms later.
     */
    private void maybeShowSpeakFtue() {
        boolean displaySpeakFtue = this.getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                MODE_PRIVATE).getBoolean("DISPLAY_CONVERSATION_SPEAK_FTUE", true);

        if (displaySpeakFtue) {
            createSpeakFtueTask();
            // The mic stays disabled until the speak onboarding appears 500 ms later;
            // showConversationSpeakFtue enables it again. Practice mode shows no onboarding, so
            // its mic stays enabled.
            if (!isPractice)
                disableMicButton();
            speakFtueTimer.schedule(speakFtueTask, 500);
        }

    }

    /**
     * Runs only after the first speak onboarding has fired (its flag is false) and while this
     * one's flag is still true.
     */
    private void maybeShowSpeakFtueSecondTime() {
        boolean displaySpeakFtue = this.getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                MODE_PRIVATE).getBoolean("DISPLAY_CONVERSATION_SPEAK_FTUE", true);

        boolean displaySpeakFtueSecondTime = this.getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                MODE_PRIVATE).getBoolean("DISPLAY_CONVERSATION_SPEAK_FTUE_SECOND_TIME", true);

        if (!displaySpeakFtue && displaySpeakFtueSecondTime) {
            createSpeakFtueSecondTask();
            speakFtueSecondTimer.schedule(speakFtueSecondTask, 500);
        }
    }
    /**
     * The hint onboarding waits until both speak onboardings have fired and the sentence index is
     * above 2, so index 3 (the fourth sentence) is the earliest.
     */
    private void maybeShowHintFtue() {
        boolean displayHintFtue = this.getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                MODE_PRIVATE).getBoolean("DISPLAY_CONVERSATION_HINT_FTUE", true);

        boolean displaySpeakFtue = this.getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                MODE_PRIVATE).getBoolean("DISPLAY_CONVERSATION_SPEAK_FTUE", true);

        boolean displaySpeakFtueSecondTime = this.getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                MODE_PRIVATE).getBoolean("DISPLAY_CONVERSATION_SPEAK_FTUE_SECOND_TIME", true);

        if (displayHintFtue && !displaySpeakFtueSecondTime && !displaySpeakFtue && currentSentenceIndex > 2) {
            createHintFtueTask();
            hintFtueTimer.schedule(hintFtueTask, 500);
        }
    }
    /**
     * Shown only when a hint was used on the current sentence; proceedToNextSentence clears
     * hintUsed.
     */
    private void maybeShowAfterHintSpeakFtue() {
        boolean displayAfterHintSpeakFtue = this.getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
                MODE_PRIVATE).getBoolean("DISPLAY_CONVERSATION_AFTER_HINT_SPEAK_FTUE", true);

        if (displayAfterHintSpeakFtue && hintUsed) {
            createAfterHintFtueTask();
            afterHintFtueTimer.schedule(afterHintFtueTask, 500);

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The conversation is taken from the intent. A conversation type of 1 selects the
            // two-way layout and any other type selects the practice layout, which also sets
            // isPractice. A missing conversation or any exception closes the page through
            // exitOnError.
            super.onCreate(savedInstanceState);
            pageState = PageState.CREATED;
            stepCounter= new AtomicInteger();
            speechCueId = new AtomicInteger();
            conversation = getIntent().getParcelableExtra("conversation");
            conversationId = getIntent().getIntExtra("conversationID", 0);

            if(conversation == null) {
                getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName()+":onCreate", conversationId+":"+System.currentTimeMillis());
                exitOnError();
            } else {
                // A positive id on the conversation wins over the intent's id; for example, an id
                // of 0 with an extra of 7 keeps 7.
                conversationId = conversation.getId()>0?conversation.getId():conversationId;
                conversationFetched = false;
                isCompleted = false;
                if (conversation.getConversationType() == 1) {
                    setContentView(R.layout.conversation_page1);
                    isPractice = false;
                } else {
                    isPractice = true;
                    setContentView(R.layout.practice_page1);
                }
                initViews();
            }

        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }

    }

    /**
     * The onboarding views are looked up only for the two-way layout. The methods that touch them
     * check isPractice first.
     */
    private void initViews() {
        if (!isPractice)
            initFtueViews();
        findMainViews();
        createPopups();

        initConversationState();
    }

    private void findMainViews() {

        ftueUserActionLayout = (RelativeLayout) findViewById(R.id.ftueUserActionLayout);
        micRing = (ImageView) findViewById(R.id.micRing);
        micRing.setVisibility(View.INVISIBLE);
        progressText = (CustomTextView) findViewById(R.id.progressText);
        scoreBar = (ProgressBar) findViewById(R.id.scoreBar);
        conversationScroll = (ScrollView) findViewById(R.id.scrollableConversationView);
        conversationLayout = (LinearLayout) findViewById(R.id.conversationLinearLayout);
        speakButton = (ImageButton) findViewById(R.id.conversationpageSpeakbutton);
        speakButton.setOnClickListener(this);
        // The mic stays unclickable until onMicEnabled runs for a user sentence (set after the
        // listener, which would make it clickable again).
        speakButton.setClickable(false);

        scoreText = (CustomTextView) findViewById(R.id.scoreText);

        scoreText.setText("0%");

        // conversation starts therefore score still 0%

        star1 = (ImageView) findViewById(R.id.star1);

        star2 = (ImageView) findViewById(R.id.star2);

        star3 = (ImageView) findViewById(R.id.star3);

        // Star right margins are 40%, 25% and 10% of the screen width; a 1080 px wide screen gives
        // 432, 270 and 108 px.
        int deviceWidth = getResources().getDisplayMetrics().widthPixels;

        ViewGroup.MarginLayoutParams star1_lp = (ViewGroup.MarginLayoutParams) star1.getLayoutParams();
        star1_lp.setMargins(0, 0, deviceWidth * 40/100 ,0 );
        star1.setLayoutParams(star1_lp);

        ViewGroup.MarginLayoutParams star2_lp = (ViewGroup.MarginLayoutParams) star2.getLayoutParams();
        star2_lp.setMargins(0, 0, deviceWidth * 25/100 ,0 );
        star2.setLayoutParams(star2_lp);

        ViewGroup.MarginLayoutParams star3_lp = (ViewGroup.MarginLayoutParams) star3.getLayoutParams();
        star3_lp.setMargins(0, 0, deviceWidth * 10/100 ,0 );
        star3.setLayoutParams(star3_lp);

        star1.requestLayout();
        star2.requestLayout();
        star3.requestLayout();

        analyzingImage = (ImageView) findViewById(R.id.analyzingAnimation);
        leftSpeakText = (TextView) findViewById(R.id.leftSpeakText);
        rightSpeakText = (TextView) findViewById(R.id.rightSpeakText);
        rightSpeakText.setVisibility(View.INVISIBLE);

        leftSpeakText.setVisibility(View.INVISIBLE);
    }


    /**
     * Both popups are inflated without a parent and cover the whole screen. Only the feedback
     * popup has a dismiss listener and outside-touch dismissal, so only it leads to onDismiss.
     */
    void createPopups() {
        feedbackBox = (LinearLayout) getWindow().getLayoutInflater().inflate(R.layout.feedback_box, null);
        feedbackContinueButton = (Button) feedbackBox.findViewById(R.id.feedbackPopupContinueButton);
        feedbackContinueButton.setOnClickListener(this);

        feedbackTryAgainButton = (Button) feedbackBox.findViewById(R.id.feedbackPopupTryAgainButton);
        feedbackTryAgainButton.setOnClickListener(this);

        feedbackText = (CustomTextView) feedbackBox.findViewById(R.id.feedbackPopupText);
        feedbackScoreText = (CustomTextView) feedbackBox.findViewById(R.id.feedbackPopupScore);
        feedbackResponseText = (CustomTextView) feedbackBox.findViewById(R.id.feedbackPopupUserResponse);

        feedbackSymbol = (ImageView) feedbackBox.findViewById(R.id.feedbackPopupSymbol);

        feedbackPopup = new PopupWindow( feedbackBox, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        feedbackPopup.setContentView(feedbackBox);
        feedbackPopup.setOnDismissListener(this);
        feedbackPopup.setOutsideTouchable(true);

        quitBox = (RelativeLayout) getWindow().getLayoutInflater().inflate(R.layout.quit_box, null);
        quitYesButton = (Button) quitBox.findViewById(R.id.quitBoxYesButton);
        quitNoButton = (Button) quitBox.findViewById(R.id.quitBoxNoButton);
        quitYesButton.setOnClickListener(this);
        quitNoButton.setOnClickListener(this);

        quitPopup = new PopupWindow(quitBox, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        quitPopup.setContentView(quitBox);
    }

    /**
     * Creates a fresh recognizer and listener on every onResume, because onPause destroys the
     * previous recognizer. The static field holds only the latest instance.
     */
    private void initSpeechRecognizer() {
        speechRecognizer  = SpeechRecognizer.createSpeechRecognizer(this);
        speechListener = new SpeechRecognitionListener(this);
        speechRecognizer.setRecognitionListener(speechListener);
    }

    /**
     * Also keeps the screen on for as long as this window is shown.
     */
    void initConversationState() {
        conversationScore = 0;
        currentSentenceIndex = 0;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }



    private List<Sentence> sentences;

    /**
     * EventBus calls this on the main thread with the loaded sentences. A failed or empty list
     * closes the page. Otherwise it counts the user sentences, sets the score bar's range, starts
     * the conversation clock and resumes at the right sentence.
     */
    public void onEventMainThread(SentenceListEvent event) {
        try {
            if (!event.isSuccess() || event.getSentences() == null || event.getSentences().size() == 0) {
                getLogger().logInternalError("LIST_SENTENCES_NULL", getClass().getSimpleName()+":setListOfSentencesInConversation", conversationId+":"+System.currentTimeMillis());
                exitOnError();
            } else {

                sentences = event.getSentences();

                for (Sentence s : sentences) {
                    if (s.getSpeaker() == 0) {
                        userSentenceCount++;
                    }
                }

                // A maximum of 100 lets conversationScore be shown directly as a percentage.
                scoreBar.setMax(100);
                updateProgressText();
                conversationStartTime = System.currentTimeMillis();

                getLogger().recordEvent("SENTENCE_LIST_FETCHED", "conversationID="+String.valueOf(conversationId));
                resumeConversation();
            }

        } catch (Exception e) {
            getLogger().logCaughtException(e);
            exitOnError();
        }

    }

    /**
     * The load runs on the shared AsyncTask thread pool. The list comes back through
     * onEventMainThread(SentenceListEvent).
     */
    void fetchSentences() {
        getLogger().logDebug(logTag, "getListOfSentencesInTheConversation "+stepCounter.get());
        SentenceLoadTask task = new SentenceLoadTask(conversation, getApplicationContext());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with the unregister in onStop, so events are received only while
        // the page is started.
        EventBus.getDefault().register(this);
        getLogger().recordEvent("CONVERSATION_STARTED", "conversationID"+String.valueOf(conversationId));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * On the first resume it starts fetching sentences. On later resumes it takes the held list if
     * none has arrived yet, or picks the conversation back up when no feedback popup is open. The
     * speech recognizer is rebuilt every time.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            if(conversation != null) {
                useIndianEnglish = isIndianEnglish();
                initSpeechRecognizer();
                if (!conversationFetched) {
                    fetchSentences();
                    conversationFetched = true;
                } else if (sentences == null) {
                    takeHeldSentenceList();
                } else if (!feedbackPopup.isShowing()) {
                    resumeConversation();
                }
            } else {
                getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName()+":onResume", conversationId+":"+System.currentTimeMillis());
                exitOnError();
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Pauses text to speech together with the recognizer (a released engine would leave the next
     * bot line unspoken after a resume). Failures from cancel or destroy are ignored so onPause
     * can still clear the speech UI.
     */
    private void stopSpeechRecognizer() {
        getTtsHelper().pause();
        try {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Speech is stopped before its UI is cleared. A failure here is only logged and does
            // not close the page.
            stopSpeechRecognizer();
            cleanupSpeechUi();
        } catch (Exception e) {
            getLogger().logException(e);
        }

    }

    /**
     * Clears all UI traces of speech recognition if on conversation screen is paused.
     */
    private void cleanupSpeechUi() {
        stopAnalyzingAnimation();
        clearSpeakTextAnimation();
        hideMicRing();
    }

    @Override
    protected void onStop() {
        // Unregisters from EventBus, then logs a CONVERSATION_END event. If the conversation never
        // finished, the stop time becomes the end time, so the logged end is always set.
        try {
            EventBus.getDefault().unregister(this);
            super.onStop();
            if(conversationEndTime == 0) {
                // record the current time as conversation end time if it was not set yet.
                conversationEndTime = System.currentTimeMillis();
            }
            // Used as is only when the conversation is null; otherwise it is replaced by the full
            // key=value summary.
            String extra = conversationStartTime+":"+conversationEndTime;
            if(conversation != null) {
                extra =
                        "conversationID="+String.valueOf(conversationId)+":conversationStartTime="+
                                conversationStartTime+":conversationEndTime="+
                                conversationEndTime+":conversationScore="+
                                conversationScore+":conversationStar="+
                                conversationStars+":isCompleted="+
                                isCompleted+
                                ":indexOfCurrentSentenceInConversation="+
                                currentSentenceIndex;
            }
            getLogger().recordEvent("CONVERSATION_END", extra);
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    public void onNetworkLost() {

    }

    public void onNetworkRestored() {

    }

    /**
     * If the feedback popup is open, only its buttons are enabled. In the two-way layout an empty
     * layout starts at sentence 0; otherwise the last box's sentence is picked up again, and its
     * scroll animation re-runs the step. Practice mode continues with the branch below.
     */
    void resumeConversation() {
        if(feedbackPopup.isShowing()) {
            enableFeedbackButtons();
        } else {
            if (conversation.getConversationType() == 1) {
                int childCount = conversationLayout.getChildCount();
                if (childCount == 0) {
                    currentSentenceIndex = 0;
                    stepCounter.set(currentSentenceIndex);
                    handleNewSentence();
                } else {
                    // Each box is one sentence, so 4 boxes put the index at 3, the sentence of the
                    // newest box.
                    currentSentenceIndex = childCount - 1;
                    stepCounter.set(currentSentenceIndex);
                    scrollToChatBox();
                }
            } else {
                // Practice mode restarts at savedSentenceIndex when that is 0 or more, otherwise
                // at the first sentence. The saved sentence's chat box is added again, so its old
                // box is removed first.
                currentSentenceIndex = 0;
                if (savedSentenceIndex >= 0) {
                    currentSentenceIndex = savedSentenceIndex;
                    conversationLayout.removeView(chatBox);
                }
                handleNewSentence();
                stepCounter.set(currentSentenceIndex);
            }
        }
    }

    /**
     * Static, so a single recognizer is shared by every instance of this page.
     */
    private static SpeechRecognizer speechRecognizer;

    /**
     * Arrives after the conversation result has been processed; without a next conversation the
     * page cannot continue, so it closes with an error, except after the last conversation (180),
     * whose exit page has no continue.
     */
    public void onEventMainThread(ConversationUpdateEvent event) {
        try {
            if(event.getNextConversation() == null && conversationId != 180) {
                getLogger().logInternalError("NEXT_CONVERSATION_NULL", getClass().getSimpleName()+":conversationUpdateCompleted", conversationId+":"+System.currentTimeMillis());
                exitOnError();
            } else {
                finishConversation(event.isUnlocked(), event.getNextConversation());
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }

    }

    /**
     * Speaks the bot's sentence. Every utterance id is the step times three plus an offset, so when
     * speaking completes, id % 3 tells what comes next:
     * 0 --> proceed to the next sentence
     * 1 --> enable the feedback popup buttons
     * 2 --> enable the mic
     */
    private void speakTargetText() {
        // Offset 0 marks a bot line; for example step 4 gives id 12, and 12 % 3 is 0, so its
        // completion advances to the next sentence.
        speechCueId.set(stepCounter.intValue()*3);
        getTtsHelper().speak(currentSentence.getTargetTextToDisplay(), locale, String.valueOf(speechCueId.get()), this);
    }

    /**
     * Asks for free-form recognition with up to 10 candidate results. en-IN is requested only when
     * useIndianEnglish is set, and en-GB is added as an extra language. Two string extras ask for
     * the recorded audio in AMR format.
     */
    void startSpeechRecognizerIntent() {
        getLogger().logDebug(logTag, "startSpeechRecognizer "+stepCounter.get());
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if(useIndianEnglish)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN");

        intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{"en-GB"});
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "voice.recognition.test");
        intent.putExtra("android.speech.extra.GET_AUDIO_FORMAT","audio/AMR");
        intent.putExtra("android.speech.extra.GET_AUDIO",true);

        // The listener is reset before startListening, so it is ready before any callback of the
        // new session.
        speechListener.reset();
        speechRecognizer.startListening(intent);
    }

    void startListeningForResponse() {
        getLogger().logDebug(logTag, "startListening "+stepCounter.get());
        // Clearing feedbackArrived lets the first analysis result of this attempt open the popup,
        // even when that result is an error.
        feedbackArrived = false;
        startSpeechRecognizerIntent();

        startSpeakTextAnimation();
    }

    /**
     * Shows a 1-based position, so index 2 of 10 sentences reads "3/10".
     */
    private void updateProgressText() {
        progressText.setText(String.valueOf(currentSentenceIndex+1)+"/"+sentences.size());
    }


    /**
     * Animates the bar from its current progress to the new score in 500 ms. This activity gets
     * updateStars calls during the move and onAnimationEnd at the end, which updates the
     * percentage text.
     */
    private void animateScoreBar(int score) {
        ProgressCallbackAnimation progressAnimation = new ProgressCallbackAnimation(scoreBar, scoreBar.getProgress(), score, this);
        progressAnimation.setDuration(500);
        progressAnimation.setAnimationListener(this);
        scoreBar.startAnimation(progressAnimation);
    }


    /**
     * Marks the conversation complete and stamps its end time. After 1.5 s it opens the exit page
     * with the conversation, the unlock flag and the next conversation, then finishes this page.
     */
    private void finishConversation(final boolean isUnlock, final Conversation nextConversation) {
        isCompleted = true;
        conversationEndTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (conversationId == 1) {
                        getMixpanel().track("CONVERSATION_COMPLETED", null);
                    }
                } catch (Exception e) {
                    getLogger().logCaughtException(e);
                }
                Intent intent = new Intent(getBaseContext(), ActivityConversationExitPage.class);
                intent.putExtra("conversation", conversation);
                intent.putExtra("conversationID", conversationId);
                intent.putExtra("isUnlock", isUnlock);
                intent.putExtra("nextConversation", nextConversation);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_coming_from_right,
                        R.anim.activity_going_left );

                finish();
            }
        }, 1500);
    }

    /**
     * The mic turns red and unclickable before listening starts, so a second press cannot start
     * another session.
     */
    private void startMicCapture() {
        speakButton.setImageResource(R.drawable.conversationpage_roundmic_red);
        speakButton.setClickable(false);
        startListeningForResponse();
    }

    @Override
    public void onClick(View v) {
        // Any click first removes the onboarding overlays and cancels their pending timers.
        hideFtueViews();
        try {
            switch (v.getId()) {

                case R.id.conversationpageSpeakbutton:
                    try {
                        if(conversationId == 1 && currentSentenceId == 2) {

                            getMixpanel().track("MIC_PRESSED", null);
                        }
                    } catch (Exception e) {
                        getLogger().logCaughtException(e);
                    }
                    try {
                        getLogger().recordEvent("MIC_PRESSED", "conversationID="+conversationId+
                                ":currentSentenceID=" + currentSentenceId+
                                ":micEnabledTime="+micEnabledTime);
                    } catch (Exception e) {
                        getLogger().logCaughtException(e);
                    }
                    speakButton.clearAnimation();
                    micPressedTime = System.currentTimeMillis();
                    disableHintButton();
                    startMicCapture();
                    break;
                // The question layout and the user chat box's hint area both reveal the target
                // text and read it aloud, disabling the mic until that reading finishes.
                case R.id.questionLayout:
                case R.id.rightChatLinearLayout:
                    getLogger().recordEvent("HINT", "conversationID="+conversationId+":currentSentenceID="+currentSentenceId);
                    hintUsed = true;
                    targetText.setText(currentSentence.getTargetTextToDisplay());

                    disableMicButton();
                    // Offset 2 marks this utterance so that, once the hint is read aloud,
                    // onTtsDone re-enables the mic for the same sentence.
                    // String.valueOf on the AtomicInteger yields its current number.
                    speechCueId.set(stepCounter.intValue()*3+2);
                    getTtsHelper().speak(currentSentence.getTargetTextToDisplay(), locale, String.valueOf(speechCueId), this);

                    break;
                // Continue and Try Again only set tryAgainRequested and dismiss. The real work
                // happens in onDismiss, which is why the flag must be set before dismiss.
                case R.id.feedbackPopupContinueButton:
                    getLogger().logDebug(logTag, "feedbackPopupContinueButton Pressed");
                    if(currentSentence == null) {
                        getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName()+":onClick", conversationId+":"+currentSentenceId+":"+System.currentTimeMillis());
                    }
                    getLogger().recordEvent("FEEDBACK_CONTINUE", "conversationID="+conversationId+
                            ":currentSentenceID=" + currentSentenceId+
                            ":micEnabledTime="+micEnabledTime);
                    tryAgainRequested = false;
                    feedbackPopup.dismiss();
                    break;
                case R.id.feedbackPopupTryAgainButton:
                    if(currentSentence == null) {
                        getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName()+":onClick", conversationId+":"+currentSentenceId+":"+System.currentTimeMillis());
                    }
                    getLogger().recordEvent("FEEDBACK_TRYAGAIN", "conversationID="+conversationId+
                            ":currentSentenceID=" + currentSentenceId +
                            ":micEnabledTime="+micEnabledTime );
                    tryAgainRequested = true;
                    feedbackPopup.dismiss();
                    break;
                case R.id.quitBoxNoButton:
                    try {
                        getLogger().recordEvent("QUIT_BOX_NO", "conversationID="+conversationId+
                                ":currentSentenceID=" + currentSentenceId);
                    } catch (Exception e) {
                        getLogger().logCaughtException(e);
                    }
                    quitPopup.dismiss();
                    break;
                // Calls the superclass back handling directly, because this class's onBackPressed
                // would only open the quit box again.
                case R.id.quitBoxYesButton:
                    try {
                        getLogger().recordEvent("QUIT_BOX_YES", "conversationID="+conversationId+
                                ":currentSentenceID=" + currentSentenceId);
                    } catch (Exception e) {
                        getLogger().logCaughtException(e);
                    }
                    super.onBackPressed();
                    quitPopup.dismiss();
                    break;
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Also runs when the popup is closed by a touch outside it. A retry re-enables the hint and
     * mic for the same sentence; otherwise the result is styled into the chat box and the page
     * advances.
     */
    @Override
    public void onDismiss() {
        try {
            ftueUserActionLayout.setVisibility(View.VISIBLE);
            analyzingImage.setVisibility(View.INVISIBLE);
            if (tryAgainRequested) {
                enableHintButton();
                onMicEnabled();
            } else {
                // Styling must come before proceedToNextSentence, since preparing the next chat
                // box replaces targetText.
                applyFeedbackStyle();
                disableHintButton();
                proceedToNextSentence();
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Styles the target text by the type of the last feedback: the corrected text is shown in
     * green if correct and in red if incorrect.
     */
    private void applyFeedbackStyle() {
        switch (feedbackResult) {
            case CORRECT:
                targetText.setText(feedbackAnswerText);
                targetText.setTextColor(getResources().getColor(R.color.correctText));
                break;
            case INCORRECT:
                targetText.setText(feedbackAnswerText);
                targetText.setTextColor(getResources().getColor(R.color.wrongText));
                break;
            // Keeps the per-word span colours, so no single text colour is set here.
            case PARTIALLY_CORRECT:
                targetText.setText(partialFeedbackText);
                break;
            case ERROR:
                targetText.setText(feedbackAnswerText);
                targetText.setTextColor(getResources().getColor(R.color.blueMain));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Debug.stopMethodTracing();
    }

    /**
     * Records when the mic became usable, shows it green, clickable and pulsing, then checks the
     * onboardings in order. maybeShowSpeakFtue may disable the mic again until its prompt appears.
     */
    private void onMicEnabled() {
        try {
            if(conversationId == 1 && currentSentenceId == 2) {
                getMixpanel().track("MIC_ENABLED", null);
            }
        } catch (Exception e) {
            getLogger().logCaughtException(e);
        }

        micEnabledTime = System.currentTimeMillis();
        getLogger().recordEvent("MIC_ENABLED", "conversationID="+conversationId+
                ":currentSentenceID=" + currentSentenceId +
                ":micEnabledTime="+micEnabledTime);
        speakButton.setVisibility(View.VISIBLE);
        speakButton.setImageResource(R.drawable.conversationpage_roundmic_green);
        speakButton.setAlpha(1f);
        speakButton.setClickable(true);
        clearSpeakTextAnimation();
        startPulseAnimation(speakButton);

        maybeShowSpeakFtue();

        maybeShowSpeakFtueSecondTime();

        maybeShowHintFtue();

        maybeShowAfterHintSpeakFtue();
    }

    /**
     * The mic stays visible but half transparent and unclickable, and any blinking "SPEAK NOW"
     * text is cleared.
     */
    void disableMicButton() {
        speakButton.setImageResource(R.drawable.conversationpage_roundmic_green);
        speakButton.setClickable(false);
        speakButton.setAlpha(0.5f);
        clearSpeakTextAnimation();
    }

    /**
     * Enable user to ask for hint.
     */
    void enableHintButton() {
        try {
            // hintButtonLayout is assigned only in prepareUserChatBox. Before the first user
            // sentence it is null, and the exception is logged instead of thrown.
            hintButtonLayout.setAlpha(1f);
            hintButtonLayout.setClickable(true);
        } catch (Exception e) {
            getLogger().logInternalError("HINT_BUTTON_NULL", "ActivityConversationPage.enableHintButton", "conversationID="+conversationId+":sentenceID="+currentSentenceId);
        }

    }

    /**
     * Disable user from asking hint.
     */
    void disableHintButton() {
        try {
            // Same rule as enableHintButton: with no user chat box yet, the failure is only
            // logged.
            hintButtonLayout.setClickable(false);
        } catch (Exception e) {
            getLogger().logInternalError("HINT_BUTTON_NULL", "ActivityConversationPage.disableHintButton", "conversationID="+conversationId+":sentenceID="+currentSentenceId);
        }
    }



    /**
     * Leaves the view visible but half transparent and unclickable; enableFeedbackButtons reverses
     * this for the popup buttons.
     */
    private void disableView(View view) {
        view.setClickable(false);
        view.setAlpha(0.5f);
    }

    private void hideView(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setClickable(false);
    }



    /**
     * Hides the ring shown while the user is speaking and stops its animation.
     */
    private void hideMicRing() {
        micRing.setVisibility(View.INVISIBLE);
        micRing.clearAnimation();
    }



    private boolean useIndianEnglish;
    private static final String logTag = "CONVERSATION_PAGE";
    private boolean feedbackArrived;
    private long conversationStartTime;
    private long conversationEndTime;
    private Conversation conversation;
    private int conversationId;
    private int currentSentenceId;
    private Sentence previousSentence;
    /**
     * -1 until initConversationState sets it to 0.
     */
    private int currentSentenceIndex = -1;
    /**
     * -1 means no sentence yet; handleNewSentence stores the index of each sentence it shows, and
     * practice-mode resume restarts there.
     */
    private int savedSentenceIndex = -1;
    /**
     * Locale used for every text-to-speech call on this page.
     */
    private final Locale locale = new Locale("en", "IN");
    private boolean conversationFetched;
    private boolean isPractice;
    private boolean isCompleted;
    int conversationStars;

    /**
     * A retry of the same sentence adds only the gain over its best code. For example, with 4 user
     * sentences a first try of 60 adds 15, a retry of 80 adds (80-60)/4 = 5, and a retry of 70
     * adds nothing. A first try of 0 adds nothing and does not record the sentence, so the next
     * try counts as a first attempt.
     */
    private void evaluateSentenceScore(int feedbackCode) {
        getLogger().logDebug(logTag, "evaluateSentenceScore "+stepCounter.get());
        if (previousSentence != null && (currentSentence != null) && previousSentence.getId() == currentSentenceId) {
            if(feedbackCode > lastSentenceScore) {
                if(getUserSentenceCount() > 0) {
                    conversationScore += (feedbackCode-lastSentenceScore)/userSentenceCount;
                    animateScoreBar(conversationScore);
                    lastSentenceScore = feedbackCode;
                } else {
                  getLogger().logInternalError("USER_SENTENCE_NO_ZER0", "", conversationId+":"+currentSentenceId);
                }
            }
        } else {
            if (feedbackCode > 0) {
                if (getUserSentenceCount() > 0) {
                    previousSentence = currentSentence;
                    // Integer division truncates; with 3 user sentences a code of 50 adds 16.
                    conversationScore += feedbackCode / userSentenceCount;
                    animateScoreBar(conversationScore);
                    lastSentenceScore = feedbackCode;
                } else {
                    getLogger().logInternalError("USER_SENTENCE_NO_ZER0", "", conversationId + ":" + currentSentenceId);
                }
            }
        }
    }

    /**
     * Called by ProgressCallbackAnimation as the score bar (in percent) moves: passing 60, 75 and
     * 90 earns one, two and three stars, where the star views sit on the bar.
     */
    @Override
    public void updateStars(float newScore, float oldScore) {
        // Checked from the highest threshold down, so a single call sets at most one star.
        if (newScore > 90 && oldScore <= 90) {
            conversationStars = 3;
            star3.setImageResource(R.drawable.conversationpage_starred);
        } else if (newScore > 75 && oldScore <= 75) {
            conversationStars = 2;
            star2.setImageResource(R.drawable.conversationpage_starred);
        } else if (newScore > 60 && oldScore <= 60) {
            conversationStars = 1;
            star1.setImageResource(R.drawable.conversationpage_starred);
        }
    }

    /**
     * An ERROR that arrives after feedback was already shown for this attempt only re-reads the
     * answer, with offset 1, so the popup buttons enable afterwards. Any other result hides the
     * mic, updates the score, fills the popup and shows it after the minimum delay.
     */
    @Override
    public void onAnalysisResult(int responseCode, int feedbackCode, String correctedText,
                            List<Integer> correctWordIndices) {
        try {
            getLogger().logDebug(logTag, "userResponseCallback " + stepCounter.get());
            clearSpeakTextAnimation();
            FeedbackResult updatedFeedbackResult
                    = evaluateUserResponse(responseCode);

            if (feedbackArrived && (updatedFeedbackResult == FeedbackResult.ERROR)) {
                getTtsHelper().stop();
                getLogger().logDebug(logTag, "Text to speech from has feedbackArrived");
                speechCueId.set(stepCounter.get() * 3 + 1);
                getTtsHelper().speak(feedbackAnswerText, locale, String.valueOf(speechCueId.get()), this);
            } else {
                feedbackArrived = true;
                userResponded = true;
                clearSpeakTextAnimation();
                hideMicRing();
                speakButton.clearAnimation();
                hideView(speakButton);

                evaluateSentenceScore(feedbackCode);
                int feedbackSoundId = prepareFeedbackPopup(updatedFeedbackResult, correctWordIndices, feedbackCode, correctedText);
                showFeedbackPopupAfterDelay(feedbackSoundId);
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Maps the response code to a feedback type and sets the error message of the feedback box.
     *
     * @param responseCode
     * @return
     */
    private FeedbackResult evaluateUserResponse(int responseCode) {
        FeedbackResult result;
        getLogger().logDebug(logTag, "evaluateUserResponse "+stepCounter.get());
        // Codes 10, 11 and 12 are the analysis outcomes, and 11 and 12 also set the
        // incorrect-response flag. A speech timeout shows the no-voice message, the other listed
        // recognizer errors show the network message, and any other code is an ERROR that leaves
        // the message text unchanged.
        switch (responseCode) {
            case 10: // correct
                result = FeedbackResult.CORRECT;
                break;
            case 12: // partially correct
                result = FeedbackResult.PARTIALLY_CORRECT;
                recordIncorrectResponse();
                break;
            case 11: // incorrect
                result = FeedbackResult.INCORRECT;
                recordIncorrectResponse();
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                feedbackText.setText(R.string.feedback_box_error_no_voice);
                result = FeedbackResult.ERROR;
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_AUDIO:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_CLIENT:
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                feedbackText.setText(R.string.feedback_box_error_network);
                result = FeedbackResult.ERROR;
                break;
            default:
                result = FeedbackResult.ERROR;
        }
        return result;
    }

    private static final int INCORRECT1 = R.raw.conversationpage_incorrect1;
    private static final int CORRECT1 = R.raw.conversationpage_correct1;

    /**
     * Plays the chosen feedback sound only when sound is on.
     */
    private void playFeedbackSound(int feedbackSoundId) {
        if (isSoundOn()) {
            SoundPlayer.getInstance(getApplicationContext()).
                    play(this, feedbackSoundId, 0.75f, 0);
        }
    }

    /**
     * Text read aloud when the feedback popup opens: the corrected text, or the sentence's
     * comparison text on ERROR.
     */
    private String pendingFeedbackText;
    private ImageView feedbackSymbol;
    private CustomTextView feedbackScoreText;

    /**
     * 1. Disable feedback buttons.
     * 2. Show score.
     *
     * @return sound resource to play with the feedback
     */
    private int prepareFeedbackPopup(FeedbackResult updatedFeedbackResult, List<Integer> correctWordIndices,
                                     int feedbackCode, String correctedText) {
        // The sound starts as the incorrect one; CORRECT, PARTIALLY_CORRECT and the default branch
        // switch it to the correct sound.
        int feedbackSoundId = INCORRECT1;
        getLogger().logDebug(logTag, "prepareFeedbackPopup");
        // The buttons stay disabled until the spoken feedback finishes (offset 1), or until
        // showFeedbackPopup enables them straight away when sound is off.
        disableView(feedbackContinueButton);
        disableView(feedbackTryAgainButton);
        feedbackScoreText.setVisibility(View.VISIBLE);
        feedbackScoreText.setText(feedbackCode + "%");
        pendingFeedbackText = correctedText;
        feedbackAnswerText = pendingFeedbackText; // to be used by style selector.
        feedbackResult = updatedFeedbackResult; // used by applyFeedbackStyle method
        switch (updatedFeedbackResult) {
            case CORRECT:
                feedbackText.setText(R.string.feedback_box_correct);
                feedbackResponseText.setText(correctedText);

                feedbackResponseText.setTextColor(getResources().getColor(R.color.correctText));
                feedbackResponseText.setBackgroundColor(getResources().getColor(R.color.backgroundColorForCorrectAndPartiallyCorrect));
                feedbackSymbol.setImageResource(R.drawable.feedbackbox_correct_smiley);
                feedbackPopup.setFocusable(true);
                feedbackSoundId = CORRECT1;
                break;
            case INCORRECT:
                feedbackText.setText(R.string.feedback_box_incorrect);

                feedbackResponseText.setBackgroundColor(getResources().getColor(R.color.backgroundColorForWrong));
                feedbackResponseText.setText(correctedText);
                feedbackResponseText.setTextColor(getResources().getColor(R.color.wrongText));
                feedbackSymbol.setImageResource(R.drawable.feedbackbox_incorrect_smiley);

                feedbackPopup.setFocusable(true);
                break;
            case PARTIALLY_CORRECT:
                feedbackText.setText(R.string.feedback_box_partially);

                feedbackResponseText.setText(correctedText, TextView.BufferType.SPANNABLE);
                colorizeWords((Spannable) feedbackResponseText.getText(), correctWordIndices);
                partialFeedbackText = (Spannable) feedbackResponseText.getText();
                feedbackResponseText.setBackgroundColor(getResources().getColor(R.color.backgroundColorForCorrectAndPartiallyCorrect));
                feedbackSymbol.setImageResource(R.drawable.feedbackbox_correct_smiley);
                feedbackPopup.setFocusable(true);
                feedbackSoundId = CORRECT1;
                break;
            case ERROR:
                // On ERROR no score is shown. The sentence's comparison text is shown in blue and
                // becomes the text later written into the chat box.
                String targetText = currentSentence.getTargetTextToCompare();
                feedbackScoreText.setVisibility(View.INVISIBLE);
                pendingFeedbackText = targetText;
                feedbackAnswerText = pendingFeedbackText;
                userResponded = true;
                feedbackResponseText.setText(targetText);
                feedbackResponseText.setTextColor(getResources().getColor(R.color.blueMain));
                feedbackResponseText.setBackgroundColor(getResources().getColor(R.color.backgroundColorForError));
                feedbackSymbol.setImageResource(R.drawable.feedbackbox_error_smiley);
                feedbackPopup.setFocusable(true);
                break;
            default:
                feedbackSoundId = CORRECT1;
                break;
        }
        return feedbackSoundId;
    }

    /**
     * Shows the feedback popup once at least 3 seconds have passed since the mic was pressed.
     *
     * @param feedbackSoundId
     */
    private void showFeedbackPopupAfterDelay(final int feedbackSoundId) {
        // For example, if the mic was pressed 1,200 ms ago, the popup waits another 1,800 ms so
        // the analyzing animation runs for at least 3 s.
        long timeElapsedInShowingGif = System.currentTimeMillis() - micPressedTime;
        if(timeElapsedInShowingGif < 3000) {
           // there is time remaining, show the feedback after the remainder
            speakButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showFeedbackPopup();
                        stopAnalyzingAnimation();
                        playFeedbackSound(feedbackSoundId);
                    } catch (Exception e) {
                        getLogger().logException(e);
                        exitOnError();
                    }
                }
            }, 3000-timeElapsedInShowingGif);
        } else {
            showFeedbackPopup();
            stopAnalyzingAnimation();
            playFeedbackSound(feedbackSoundId);
        }
    }

    /**
     * To be called when partial correct feedback
     * colorize words : correct and the others depending on index
     * @param correctWordIndices
     */

    void colorizeWords(Spannable feedbackText, List<Integer> correctWordIndices) {
        String[] words = feedbackText.toString().split(" ");
        int mark = 0;
        for (int i=0; i<words.length; i++) {
            int end = mark+words[i].length();
            if (correctWordIndices.contains(i)) {
                feedbackText.setSpan(new ForegroundColorSpan(getResources()
                        .getColor(R.color.correctText)), mark, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                feedbackText.setSpan(new ForegroundColorSpan(getResources()
                        .getColor(R.color.wrongText)), mark, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mark = end+1;
        }
    }

    /**
     * Clears the hint state and moves the index and step counter on together. Reaching the list
     * size ends the conversation instead of showing another sentence.
     */
    private void proceedToNextSentence() {
        getLogger().logDebug(logTag, "proceedToNextSentence");
        hintUsed = false;
        currentSentenceIndex++;
        stepCounter.set(currentSentenceIndex);
        pageState = PageState.PRE_PROCESS;
        if(currentSentenceIndex == sentences.size()) {
            completeConversation();
        } else {
            handleNewSentence();
        }
    }

    /**
     * Logs completion, stamps the sync time and starts ConversationResultTask with the final score
     * and stars. Its processed result comes back through
     * onEventMainThread(ConversationUpdateEvent). For conversation 1 only, AppEventsLogger also
     * records the completion.
     */
    private void completeConversation() {
        if (conversation != null) {
            if (conversationId == 1) {
                Bundle parameters = new Bundle();
                parameters.putInt("CONVERSATION", conversationId);
                parameters.putInt("SCRIPT", getScript());
                parameters.putInt("ONOFF", getOnOffMode());

                AppEventsLogger logger = AppEventsLogger.newLogger(this.getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
                logger.logEvent("CONVERSATION_COMPLETED", parameters);
            }
            getLogger().recordEvent("CONVERSATION_COMPLETED", "conversationID="+conversationId+":conversationScore="+conversationScore);
            // Stored as whole seconds since the epoch, cast to int.
            conversation.setLastSyncTimeStamp((int)(System.currentTimeMillis()/1000L));
            new ConversationResultTask(getApplicationContext(), conversationScore, conversationStars)
                    .execute(conversation);
        } else {
            getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName()+":startConversation", conversationId+":"+System.currentTimeMillis());
            exitOnError();
        }
    }

    /**
     * Stores the sentence and its index for practice-mode resume, then adds a bot or user chat
     * box. In both cases the scroll animation's end decides what happens next; a user sentence
     * also re-enables the hint.
     */
    void handleNewSentence() {
        getLogger().logDebug(logTag, "handleNewSentence "+stepCounter.get());
        Sentence s = getCurrentSentence();
        if(s == null) {
            getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName()+":startConversation", currentSentenceIndex+":"+currentSentenceId+":"+System.currentTimeMillis());
            exitOnError();
        } else {
            this.currentSentence = s;
            this.savedSentenceIndex = currentSentenceIndex;
            this.currentSentenceSpeaker = currentSentence.getSpeaker();
            this.currentSentenceId = currentSentence.getId();
            updateProgressText();

            if (currentSentenceSpeaker != 0) {
                prepareBotChatBox();
                addChatBoxToConversation();
                scrollToChatBox();

            } else {
                prepareUserChatBox();
                addChatBoxToConversation();
                enableHintButton();
                scrollToChatBox();
            }
        }
    }

    /**
     * Bot box: shows the sentence's from-text and full target text, picks the speaker's picture,
     * and becomes lastBotChatBox for the speak onboarding.
     */
    private void prepareBotChatBox() {
        getLogger().logDebug(logTag, "prepareBotChatBox "+stepCounter.get());
        chatBox = (RelativeLayout) getWindow().getLayoutInflater().inflate(R.layout.left_chat, null);
        instructionText = (TextView) chatBox.findViewById(R.id.leftChatInstructionText);
        targetText = (CustomTextView) chatBox.findViewById(R.id.leftChatTargetText);
        characterImage = (ImageView) chatBox.findViewById(R.id.leftChatCharacter);
        characterImage.setImageResource(CharacterCatalog.conversationImages[currentSentenceSpeaker]);

        lastBotChatBox = chatBox;

        instructionText.setText(currentSentence.getFromText());
        targetText.setText(currentSentence.getTargetTextToDisplay());
    }

    /**
     * A new scroll animation is made for each box and not started here; scrollToChatBox starts it
     * once the box has been laid out.
     */
    private void addChatBoxToConversation() {
        getLogger().logDebug(logTag, "addChatBoxToConversation "+stepCounter.get());
        conversationLayout.addView(chatBox);

        pageState = PageState.CHAT_BOX_ADDED;

        chatScrollAnimation = new SmoothScrollAnimation(conversationScroll);
        chatScrollAnimation.setDuration(500);
        chatScrollAnimation.setAnimationListener(this);
    }

    /**
     * User box: the target text starts empty and is filled by a hint or by the feedback result.
     * Its hint area replaces hintButtonLayout and clicks on it come to onClick.
     */
    private void prepareUserChatBox() {
        getLogger().logDebug(logTag, "prepareUserChatBox "+stepCounter.get());
        chatBox = (RelativeLayout) getWindow().getLayoutInflater().inflate(R.layout.right_chat, null);
        instructionText = (TextView) chatBox.findViewById(R.id.rightChatInstructionText);
        targetText = (CustomTextView) chatBox.findViewById(R.id.rightChatTargetText);
        hintButtonLayout = (LinearLayout) chatBox.findViewById(R.id.rightChatLinearLayout);
        hintButtonLayout.setOnClickListener(this);

        characterImage = (ImageView) chatBox.findViewById(R.id.rightChatCharacter2);
        characterImage.setImageResource(CharacterCatalog.conversationImages[currentSentenceSpeaker]);
        instructionText.setText(currentSentence.getFromText());
        targetText.setText("");
    }

    /**
     * Scroll distance is the new box's height plus its top padding.
     */
    private void scrollToChatBox() {
        // Delayed so that the newly added chat box has its height.
        conversationScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                chatScrollAnimation.prepareScroll(chatBox.getHeight() + chatBox.getPaddingTop());
                conversationScroll.startAnimation(chatScrollAnimation);
            }
        }, 250);

    }

    @Override
    public Sentence getCurrentSentence() {
        getLogger().logDebug(logTag, "getCurrentSentence "+stepCounter.get());
        // Returns null while no list is loaded; a loaded list must hold currentSentenceIndex,
        // which proceedToNextSentence keeps below its size.
        return (sentences != null)?sentences.get(currentSentenceIndex):null;
    }

    /**
     * Decodes the utterance id (see {@link #speakTargetText()}) and continues accordingly.
     * @param utteranceId
     * @param hasError
     */
    @Override
    public void onTtsDone(String utteranceId, boolean hasError) {
        getLogger().logDebug(logTag, "Text to Speech Completed Utterance id = "+utteranceId);
        // Every id this page speaks is a number, as parsing here requires. For example "13" gives
        // remainder 1, which enables the feedback buttons.
        final int remainder = Integer.valueOf(utteranceId)%3;
        getLogger().logDebug(logTag, "Remainder = "+remainder);
        // When speaking fails, nothing follows from this callback. Bot lines and hints are spoken
        // whether sound is on or off, so their completion moves the flow on either way.
        if (!hasError) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        switch (remainder) {
                            case 0:
                                proceedToNextSentence();
                                break;
                            case 1:
                                enableFeedbackButtons();
                                break;
                            case 2:
                                onMicEnabled();
                                break;
                        }
                    } catch (Exception e) {
                        getLogger().logException(e);
                        exitOnError();
                    }
                }
            });
        }
    }

    /**
     * Speech timings reported through the getters below.
     */
    private long speechEndedTime;
    private long micEnabledTime;
    private long speechResultTime;
    private boolean hintUsed;

    @Override
    public void onSpeechResults() {
        speechResultTime = System.currentTimeMillis();
        getLogger().recordEvent("RESPONSE_RECEIVED", "conversationID="+conversationId+
                ":currentSentenceID=" + currentSentenceId+
                ":speechRecognitionResultArrived="+speechResultTime+
                ":micEnabledTime="+micEnabledTime);
    }

    @Override
    public void onSpeechEnd() {
        try {
            getLogger().logDebug(logTag, "Speech Ended "+stepCounter.get());
            speechEndedTime = System.currentTimeMillis();
            getLogger().recordEvent("SPEECH_ENDED", "conversationID="+conversationId+
                    ":currentSentenceID=" + currentSentenceId +
                    ":speechEndedTime="+speechEndedTime+
                    ":micEnabledTime="+micEnabledTime );
            speechRecognizer.stopListening();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    micRing.setVisibility(View.INVISIBLE);
                    micRing.clearAnimation();
                }
            });

            startAnalyzingAnimation();
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    private ImageView micRing;

    private void startSpeakTextAnimation() {
        getLogger().logDebug(logTag, "startSpeakTextAnimation");
        // A repeat count of -1 loops forever, and REVERSE fades in and out every 400 ms. Both
        // labels share this one animation.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
        fadeIn.setDuration(400);
        fadeIn.setRepeatCount(-1);
        fadeIn.setRepeatMode(Animation.REVERSE);

        rightSpeakText.setText("SPEAK NOW");
        leftSpeakText.setText("SPEAK NOW");
        rightSpeakText.setVisibility(View.VISIBLE);
        leftSpeakText.setVisibility(View.VISIBLE);
        rightSpeakText.startAnimation(fadeIn);
        leftSpeakText.startAnimation(fadeIn);
    }

    private void clearSpeakTextAnimation() {
        rightSpeakText.clearAnimation();
        leftSpeakText.clearAnimation();
        rightSpeakText.setVisibility(View.INVISIBLE);
        leftSpeakText.setVisibility(View.INVISIBLE);
    }

    /**
     * Pulses the given view without end until its animation is cleared.
     */
    private void startPulseAnimation(View v) {
        Animation pulse = AnimationUtils.loadAnimation(this, R.anim.speak_button_animation);
        pulse.setDuration(500);
        pulse.setRepeatCount(-1);
        pulse.setRepeatMode(Animation.REVERSE);
        v.startAnimation(pulse);
    }

    private void stopAnalyzingAnimation() {
        getLogger().logDebug(logTag, "Analyzing animation ends "+stepCounter);
        getLogger().recordEvent("ANALYZING_ANIMATION_END", "conversationID="+conversationId+":analyzingAnimationEventID="+analyzingStartTime);
        // analyzingDrawable is null until the first analysis starts, and onPause can call this
        // before that.
        if (analyzingDrawable != null) analyzingDrawable.stop();
        analyzingImage.setVisibility(View.INVISIBLE);
    }
    private long analyzingStartTime;
    /**
     * The start time doubles as the event id that pairs the start and end events in the log.
     */
    private void startAnalyzingAnimation() {
        getLogger().logDebug(logTag, "Analyzing Animation started "+stepCounter);
        analyzingStartTime = System.currentTimeMillis();
        getLogger().recordEvent("ANALYZING_ANIMATION_START", "conversationID="+conversationId+":analyzingAnimationEventID="+analyzingStartTime);
        speakButton.setVisibility(View.INVISIBLE);
        analyzingImage.setVisibility(View.VISIBLE);
        analyzingImage.setBackgroundResource(R.drawable.speech_analyzing_animation);
        analyzingDrawable = (AnimationDrawable) analyzingImage.getBackground();
        analyzingDrawable.setOneShot(false);
        analyzingDrawable.start();
    }

    /**
     * Once the user starts talking, the blinking prompt gives way to the animated ring around the
     * mic.
     */
    @Override
    public void onSpeechBegin() {
        try {
            getLogger().logDebug(logTag, "Speach Started "+stepCounter);
            clearSpeakTextAnimation();
            getLogger().recordEvent("STARTED_SPEAKING", "conversationID="+conversationId+":currentSentenceID="+currentSentenceId+":micEnabledTime="+micEnabledTime);

            micRing.setVisibility(View.VISIBLE);
            Animation micRingAnimation = AnimationUtils.loadAnimation(this, R.anim.mic_ring_animation);
            micRingAnimation.setAnimationListener(this);
            micRing.startAnimation(micRingAnimation);
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        getLogger().logDebug(logTag, "onAnimationEnd "+ String.valueOf(animation.getClass()));
        try {
            // Only the chat scroll and the score bar animations are handled here. The mic ring
            // animation also reports here but matches neither type.
            if (animation instanceof SmoothScrollAnimation) {
                onSentenceAnimationEnd();
            } else if (animation instanceof ProgressCallbackAnimation) {
                scoreText.setText(String.valueOf(conversationScore) + "%");
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * A user sentence enables the mic and hint. A bot sentence is spoken, and its completion with
     * offset 0 advances the flow.
     */
    private void onSentenceAnimationEnd() {
        if(currentSentenceSpeaker == 0) {
            onMicEnabled();
            enableHintButton();
        } else { // bot sentence
            speakTargetText();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves touch events to the view's normal handling.
        return false;
    }

    /**
     * Reports whether a hint was used on the current sentence.
     */
    @Override
    public boolean isReviewMode() {
        return hintUsed;
    }

    @Override
    public long getSpeechStartTime() {
        return micPressedTime;
    }

    @Override
    public long getReadyTime() {
        return micEnabledTime;
    }

    @Override
    public long getSpeechEndTime() {
        return speechEndedTime;
    }

    @Override
    public long getSpeechResultTime() {
        return speechResultTime;
    }

    /**
     * Back opens the quit box instead of leaving; only its yes button leaves the page.
     */
    @Override
    public void onBackPressed() {
        try {
            showQuitBox();
        } catch (Exception e) {
            getLogger().logCaughtException(e);
        }

    }

    /**
     * The popup is shown from a runnable posted to the root view, so it opens after that view is
     * ready in its window. Practice and two-way layouts use different roots.
     */
    private void showQuitBox() {
        getLogger().logDebug(logTag, "showQuitBox");
        if(isPractice) {
            findViewById(R.id.practiceLayout).post(new Runnable() {
                @Override
                public void run() {
                    quitPopup.showAtLocation((View) findViewById(R.id.practiceLayout), Gravity.CENTER, 0, 0);
                }
            });

        } else {
            findViewById(R.id.twoWayConversation).post(new Runnable() {
                @Override
                public void run() {
                    quitPopup.showAtLocation((View) findViewById(R.id.twoWayConversation), Gravity.CENTER, 0, 0);
                }
            });
        }
    }

    /**
     * The recognizer is ready: the mic shows red and cannot be pressed again, and "SPEAK NOW"
     * starts blinking.
     */
    @Override
    public void onSpeechReady() {
        getLogger().logDebug(logTag, "readyForSpeech");

        try {
            speakButton.setImageResource(R.drawable.conversationpage_roundmic_red);
            speakButton.setClickable(false); // user should not be allowed to press again
            speakButton.setAlpha(1f);
            speakButton.setVisibility(View.VISIBLE);
            getLogger().logDebug(logTag, "Starting speak text animation "+stepCounter);
            startSpeakTextAnimation();
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Shows feedback box for user for his response.
     */
    private void showFeedbackPopup() {
        ftueUserActionLayout.setVisibility(View.INVISIBLE);
        // Practice mode shows the popup over its own layout, which has no two-way conversation view.
        if(!isPractice) {
            feedbackPopup.showAtLocation((View) findViewById(R.id.twoWayConversation), Gravity.NO_GRAVITY, 0, 0);
        } else {
            feedbackPopup.showAtLocation((View) findViewById(R.id.practiceLayout), Gravity.NO_GRAVITY, 0, 0);
        }

        // With sound on, the feedback text is read with offset 1, and onTtsDone enables the
        // buttons when reading ends; with sound off they are enabled at once.
        if (isSoundOn()) {
            speechCueId.set(stepCounter.get() * 3 + 1);
            getLogger().logDebug(logTag, "Display Text to speak in popup box = "+pendingFeedbackText);
            getTtsHelper().speak(pendingFeedbackText, locale, String.valueOf(speechCueId), this);
        } else {
            enableFeedbackButtons();
        }
    }

    /**
     * Undoes disableView on both popup buttons and also re-enables them.
     */
    private void enableFeedbackButtons() {
        feedbackTryAgainButton.setAlpha(1f);
        feedbackContinueButton.setAlpha(1f);
        feedbackTryAgainButton.setEnabled(true);
        feedbackContinueButton.setEnabled(true);
        feedbackTryAgainButton.setClickable(true);
        feedbackContinueButton.setClickable(true);
    }

    /**
     * Counts user sentences only while the stored count is 0. A list with no user sentences keeps
     * returning 0, and evaluateSentenceScore then logs instead of dividing.
     */
    private int getUserSentenceCount() {
        if (this.userSentenceCount > 0) {
            return userSentenceCount;
        } else {
            if (sentences == null || sentences.size() == 0)
                return userSentenceCount;

            for (Sentence s : sentences) {
                if (s.getSpeaker() == 0) {
                    userSentenceCount += 1;
                }
            }
            return userSentenceCount;
        }
    }
}
