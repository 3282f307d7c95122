/*
 * Runs one spoken practice conversation. It loads the conversation's sentences in the background,
 * shows each prompt, lets the user answer aloud through the platform speech recognizer, and shows
 * scored feedback in a popup before moving on. Sentence lists and conversation updates arrive as
 * EventBus events on the main thread, while speech, analysis and text-to-speech results come back
 * through overridden callbacks. Text-to-speech utterance ids carry both the sentence index and the
 * next step, so onTtsDone can advance, unlock the feedback buttons or return the mic. A running
 * percentage score drives the score bar and three stars, and the recognizer is rebuilt on each
 * resume and destroyed on each pause.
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
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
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
import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles taps on its own buttons, feedback popup dismissal and animation ends, and overrides
 * callbacks declared in a supertype for speech, analysis and text-to-speech events.
 */
public class ActivityPracticeOnline extends ActivityBase implements View.OnClickListener, View.OnTouchListener, Animation.AnimationListener, PopupWindow.OnDismissListener {

    /**
     * Static, so one recognizer slot is shared by all instances; onResume stores a new recognizer
     * here and onPause destroys it.
     */
    private static SpeechRecognizer speechRecognizer;
    private final String logTag = "CONVERSATION_PAGE";
    /**
     * Set by handleNewSentence and read by the hint, feedback and scoring code; it stays null
     * until the first sentence is shown.
     */
    public Sentence currentSentence;
    /**
     * Cleared when listening starts and set by the first analysis result that opens the feedback
     * popup; a later ERROR result in the same attempt only replays speech.
     */
    private boolean hasResponded;
    private List<Sentence> sentences;
    private boolean conversationCompleted;
    /**
     * Guards onResume so the background sentence load starts only on the first resume.
     */
    private boolean sentencesRequested;
    private PopupWindow feedbackPopup;
    private PopupWindow quitPopup;
    private ImageView analyzingView;
    private Conversation conversation;
    /**
     * Taken from the intent first, then replaced by the parceled conversation's id when that id is
     * positive.
     */
    private int conversationId;
    private FeedbackResult feedbackResult;
    private Button feedbackContinueButton;
    private Button feedbackTryAgainButton;
    private CustomTextView feedbackText;
    private CustomTextView feedbackScore;
    private CustomTextView feedbackUserResponse;
    private ImageView feedbackSymbol;
    private ImageView micRing;
    private String popupSpeechText;
    private Button quitYesButton;
    private Button quitNoButton;
    private CustomTextView progressText;
    /**
     * Index into sentences of the sentence on screen; reaching sentences.size() ends the
     * conversation.
     */
    private int currentSentenceIndex = -1;
    /**
     * Last index that handleNewSentence showed; resumeConversation restarts from it after a pause,
     * or from 0 while it is still -1.
     */
    private int resumeSentenceIndex = -1;
    private TextView rightSpeakText;
    private TextView leftSpeakText;
    private boolean readyForInput = false;
    private boolean responseShown = false;
    private TextView nativeLanguageText;
    private CustomTextView targetLanguageText;
    private boolean hintShown = false;
    /**
     * Mirrors the current index for logging and for building utterance ids.
     */
    private AtomicInteger sentenceIndexCounter;
    /**
     * Holds the last utterance id given to text-to-speech: sentence index times 3 plus a step of
     * 0, 1 or 2.
     */
    private AtomicInteger utteranceIdCounter;
    private String feedbackTextValue;
    private ProgressBar scoreBar;
    private ImageView speakButton;
    private Sentence previousSentence;
    /**
     * Best score so far for the current sentence; retries only add the part that exceeds it.
     */
    private int lastResponseScore;
    /**
     * Running total in percent; each user sentence can add at most its score divided by
     * userSentenceCount.
     */
    private int conversationScore;
    /**
     * Set to 1, 2 or 3 by updateStars as the bar crosses a threshold, and passed on with the final
     * result.
     */
    private int starsEarned;
    private CustomTextView scoreText;
    private AnimationDrawable analyzingDrawable;
    /**
     * Start time of the analyzing animation, also logged as the id that links its start and end
     * events.
     */
    private long analyzingStartTime;
    private SpeechRecognitionListener recognitionListener;
    /**
     * Set by the feedback buttons before the popup is dismissed; onDismiss reads it to repeat the
     * sentence or go on.
     */
    private boolean retryRequested;
    /**
     * Per-word colored copy of the user's text, kept so showFeedbackText can show it again after
     * the popup closes.
     */
    private Spannable partialFeedbackText;
    private ImageView firstStar;
    private ImageView secondStar;
    private ImageView thirdStar;
    private int currentSentenceId;
    private int currentSentenceSpeaker;
    private long conversationStartTime;
    private long speakPressTime;
    private long speechStartTime;
    private long speechEndTime;
    private RelativeLayout quitBox;
    private LinearLayout feedbackBox;
    private long conversationEndTime;
    private RelativeLayout ftueActionLayout;
    private LinearLayout hintLayout;
    /**
     * Assigned CREATED in onCreate and PRE_PROCESS each time the flow advances.
     */
    private PageState pageState;
    /**
     * Locale for every text-to-speech call; useIndianEnglish does not change it and only affects
     * recognition.
     */
    private final Locale indianLocale = new Locale("en", "IN");

    /**
     * Time the mic was last enabled; logged with events and returned by getReadyTime.
     */
    private long micEnabledTime;
    /**
     * Number of sentences whose speaker is 0; scoring divides by it.
     */
    private int userSentenceCount;
    /**
     * Read from isIndianEnglish on each resume; when true the recognizer is asked for en-IN.
     */
    private boolean useIndianEnglish;


    /**
     * Coarse page stage; only CREATED and PRE_PROCESS are assigned in this class.
     */
    enum PageState {
        CREATED, FEEDBACK, CHAT_BOX_ADDED, PRE_PROCESS
    }

    /**
     * Outcome of one analyzed response, chosen by evaluateUserResponse from the numeric result
     * code.
     */
    enum FeedbackResult {
        CORRECT, INCORRECT, ERROR, PARTIALLY_CORRECT
    }

    /**
     * Sets a private preference flag the first time a response is judged incorrect or partial;
     * once the flag is true, later calls only read it.
     */
    private void markIncorrectResponse() {
        boolean incorrectResponseMarked = getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).getBoolean("USER_HAD_INCORRECT_RESPONSE", false);
        if (!incorrectResponseMarked) {
            getApplication().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", MODE_PRIVATE).edit().putBoolean("USER_HAD_INCORRECT_RESPONSE", true).apply();
        }
    }

    /**
     * Reads the conversation from the intent and builds the screen; a missing conversation or any
     * thrown exception is logged and handed to exitOnError.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            pageState = PageState.CREATED;
            sentenceIndexCounter = new AtomicInteger();
            utteranceIdCounter = new AtomicInteger();
            conversation = getIntent().getParcelableExtra("conversation");
            conversationId = getIntent().getIntExtra("conversationID", 0);
            if (conversation == null) {
                getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onCreate", String.valueOf(conversationId));
                exitOnError();
            } else {
                // Example: a conversation whose id is 0 with an intent extra of 7 keeps 7, while a
                // conversation id of 12 replaces it.
                conversationId = conversation.getId() > 0 ? conversation.getId() : conversationId;
                sentencesRequested = false;
                conversationCompleted = false;
                setContentView(R.layout.practice_page1);
                setupScreen();
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    private void setupScreen() {
        bindViews();
        createPopups();
        checkSpeechAvailable();
    }

    /**
     * Looks up the practice views, starts the score label at 0% and places the three stars along
     * the bar with right margins of 40, 25 and 10 percent of the screen width.
     */
    private void bindViews() {
        ftueActionLayout = (RelativeLayout) findViewById(R.id.ftueUserActionLayout);
        micRing = (ImageView) findViewById(R.id.micRing);
        micRing.setVisibility(View.INVISIBLE);
        progressText = (CustomTextView) findViewById(R.id.progressText);
        scoreBar = (ProgressBar) findViewById(R.id.scoreBar);
        speakButton = (ImageButton) findViewById(R.id.conversationpageSpeakbutton);
        speakButton.setOnClickListener(this);
        // The mic stays inert until enableMicButton runs for the first sentence (set after the
        // listener, which would make it clickable again).
        speakButton.setClickable(false);
        scoreText = (CustomTextView) findViewById(R.id.scoreText);
        scoreText.setText("0%");
        firstStar = (ImageView) findViewById(R.id.star1);
        secondStar = (ImageView) findViewById(R.id.star2);
        thirdStar = (ImageView) findViewById(R.id.star3);
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) firstStar.getLayoutParams();
        // The cast binds before the arithmetic, so the margin is whole-pixel integer math: a 1080
        // px wide screen gives 1080 * 40 / 100 = 432 px.
        marginParams.setMargins(0, 0, (int) screenWidth * 40 / 100, 0);
        firstStar.setLayoutParams(marginParams);
        marginParams = (ViewGroup.MarginLayoutParams) secondStar.getLayoutParams();
        marginParams.setMargins(0, 0, (int) screenWidth * 25 / 100, 0);
        secondStar.setLayoutParams(marginParams);
        marginParams = (ViewGroup.MarginLayoutParams) thirdStar.getLayoutParams();
        marginParams.setMargins(0, 0, (int) screenWidth * 10 / 100, 0);
        thirdStar.setLayoutParams(marginParams);
        firstStar.requestLayout();
        secondStar.requestLayout();
        thirdStar.requestLayout();
        analyzingView = (ImageView) findViewById(R.id.analyzingAnimation);
        hintLayout = (LinearLayout) findViewById(R.id.questionLayout);
        nativeLanguageText = (CustomTextView) findViewById(R.id.nativeLanguage);
        targetLanguageText = (CustomTextView) findViewById(R.id.targetLanguage);
        // onClick handles hint taps under the view id R.id.questionLayout.
        // Like the mic, it stays inert until the first sentence enables it.
        hintLayout.setOnClickListener(this);
        hintLayout.setClickable(false);
        leftSpeakText = (TextView) findViewById(R.id.leftSpeakText);
        rightSpeakText = (TextView) findViewById(R.id.rightSpeakText);
        // The blinking prompts stay hidden until listening starts.
        rightSpeakText.setVisibility(View.INVISIBLE);
        leftSpeakText.setVisibility(View.INVISIBLE);
    }

    /**
     * Inflates the feedback and quit boxes into full-screen popups and sends all four of their
     * buttons to onClick.
     */
    void createPopups() {
        // feedback popup
        LayoutInflater inflater = getWindow().getLayoutInflater();
        feedbackBox = (LinearLayout) inflater.inflate(R.layout.feedback_box, null);
        feedbackContinueButton = (Button) feedbackBox.findViewById(R.id.feedbackPopupContinueButton);
        feedbackContinueButton.setOnClickListener(this);
        feedbackTryAgainButton = (Button) feedbackBox.findViewById(R.id.feedbackPopupTryAgainButton);
        feedbackTryAgainButton.setOnClickListener(this);
        feedbackText = (CustomTextView) feedbackBox.findViewById(R.id.feedbackPopupText);
        feedbackScore = (CustomTextView) feedbackBox.findViewById(R.id.feedbackPopupScore);
        feedbackUserResponse = (CustomTextView) feedbackBox.findViewById(R.id.feedbackPopupUserResponse);
        feedbackSymbol = (ImageView) feedbackBox.findViewById(R.id.feedbackPopupSymbol);
        feedbackPopup = new PopupWindow(feedbackBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        feedbackPopup.setContentView(feedbackBox);
        // Closing the feedback popup runs onDismiss, which either repeats the sentence or moves
        // on.
        feedbackPopup.setOnDismissListener(this);
        feedbackPopup.setOutsideTouchable(true);

        // quit popup
        quitBox = (RelativeLayout) getWindow().getLayoutInflater().inflate(R.layout.quit_box, null);
        quitYesButton = (Button) quitBox.findViewById(R.id.quitBoxYesButton);
        quitNoButton = (Button) quitBox.findViewById(R.id.quitBoxNoButton);
        quitYesButton.setOnClickListener(this);
        quitNoButton.setOnClickListener(this);
        quitPopup = new PopupWindow(quitBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        quitPopup.setContentView(quitBox);
    }

    /**
     * Called on each resume because onPause destroys the previous recognizer; the new listener is
     * built around this activity.
     */
    private void createSpeechRecognizer() {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognitionListener = new SpeechRecognitionListener(this);
        speechRecognizer.setRecognitionListener(recognitionListener);
    }

    /**
     * Only logs when recognition is unavailable; the page still goes on to the first sentence.
     */
    void checkSpeechAvailable() {
        conversationScore = 0;
        //checks if speech recognition is available
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            getLogger().logInternalError("SPEECH_RECOGNITION_NOT_AVAILABLE", getClass().getSimpleName() + ":checkSpeechAvailable", String.valueOf(conversationId));
            getLogger().recordEvent("SPEECH_RECOGNITION_NOT_AVAILABLE", "conversationID=" + String.valueOf(conversationId));
        }
        currentSentenceIndex = 0;
        // Keeps the screen awake while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * EventBus delivers this on the main thread because of the method name. A failed, null or
     * empty list ends the page through exitOnError; otherwise the speaker-0 sentences are counted
     * and the conversation starts.
     */
    public void onEventMainThread(SentenceListEvent event) {
        try {
            if (event.isSuccess() && event.getSentences() != null && event.getSentences().size() != 0) {
                sentences = event.getSentences();
                for (Sentence sentence : sentences) {
                    if (sentence.getSpeaker() == 0) {
                        userSentenceCount++;
                    }
                }
                // The bar works in percent, matching conversationScore.
                scoreBar.setMax(100);
                updateProgressText();
                conversationStartTime = System.currentTimeMillis();
                getLogger().recordEvent("SENTENCE_LIST_FETCHED", "conversationID=" + conversationId + ":conversationStartTime=" + String.valueOf(conversationStartTime) + ":" + "analyzingAnimationEventID=" + analyzingStartTime);
                resumeConversation();
            } else {
                getLogger().logInternalError("LIST_SENTENCES_NULL", getClass().getSimpleName() + ":setListOfSentencesInConversation", String.valueOf(conversationId));
                exitOnError();
            }
        } catch (Exception e) {
            getLogger().logUncaughtException(e);
            exitOnError();
        }
    }

    /**
     * Runs SentenceLoadTask on AsyncTask's shared thread pool, so the load stays off the main
     * thread.
     */
    void fetchSentences() {
        getLogger().logDebug(logTag, "getListOfSentencesInTheConversation " + sentenceIndexCounter.get());
        new SentenceLoadTask(conversation, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Registering here and unregistering in onStop means the event handlers are only registered
     * while the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        getLogger().recordEvent("CONVERSATION_STARTED", "conversationID=" + String.valueOf(conversationId));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Three cases: the first resume starts the sentence load; a later resume before the list has
     * arrived calls takeHeldSentenceList; once sentences exist, the saved sentence is shown again
     * unless feedback is still on screen.
     */
    @Override
    public void onResume() {

        try {
            super.onResume();
            if (conversation != null) {
                useIndianEnglish = isIndianEnglish();
                createSpeechRecognizer();
                if (!sentencesRequested) {
                    fetchSentences();
                    sentencesRequested = true;
                } else if (sentences == null) {
                    takeHeldSentenceList();
                } else {
                    if (!feedbackPopup.isShowing()) {
                        resumeConversation();
                    }
                }
            } else {
                getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onResume", String.valueOf(conversationId));
                exitOnError();
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Pauses text-to-speech, then cancels and destroys the recognizer; an exception from the
     * recognizer is ignored so onPause can still reset the animations.
     */
    private void releaseSpeechRecognizer() {
        getTtsHelper().pause();
        try {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        } catch (Exception ignore) {

        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            releaseSpeechRecognizer();
            resetAnimations();
        } catch (Exception e) {
            getLogger().logException(e);
        }
    }

    /**
     * Returns the analyzing view, blinking prompt and mic ring to their idle state so nothing
     * keeps animating across a pause.
     */
    private void resetAnimations() {
        endAnalyzingAnimation();
        stopSpeakTextAnimation();
        hideMicRing();
    }

    /**
     * Unregisters from EventBus and records a CONVERSATION_END event. The end time is set here
     * only if openExitPage has not already set it, so a finished conversation keeps its completion
     * time.
     */
    @Override
    protected void onStop() {
        try {
            EventBus.getDefault().unregister(this);
            super.onStop();
            if (conversationEndTime == 0) {
                conversationEndTime = System.currentTimeMillis();
            }
            String analyticsData = conversationStartTime + ":" + conversationEndTime;
            String conversationDetails = "conversationID=" + conversationId + ":conversationStartTime=" + conversationStartTime + ":conversationEndTime=" + conversationEndTime + ":conversationScore=" + conversationScore + ":conversationStar" + starsEarned + ":isCompleted=" + conversationCompleted + ":indexOfCurrentSentenceInConversation=" + currentSentenceIndex;
            // The detailed string is used whenever a conversation was loaded; the bare start:end
            // pair is used only when it is null.
            analyticsData = conversation != null ? conversationDetails : analyticsData;
            getLogger().recordEvent("CONVERSATION_END", analyticsData);
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    public void onPopupDismissed() {

    }

    public void onPopupCancelled() {

    }

    /**
     * If feedback is still on screen, its buttons are enabled directly so the user can go on
     * without waiting for speech. Otherwise the saved sentence starts again from the beginning, so
     * an attempt cut off by a pause is repeated.
     */
    void resumeConversation() {
        if (feedbackPopup.isShowing()) {
            enableFeedbackButtons();
        } else {
            currentSentenceIndex = resumeSentenceIndex >= 0 ? resumeSentenceIndex : 0;
            handleNewSentence();
            sentenceIndexCounter.set(currentSentenceIndex);
        }

    }

    /**
     * Delivered on the main thread by EventBus; passes the unlock flag and the next conversation
     * to openExitPage.
     */
    public void onEventMainThread(ConversationUpdateEvent event) {
        try {
            // Without a next conversation the page closes, except after the last level (180).
            if (event.getNextConversation() == null && conversationId != 180) {
                getLogger().logInternalError("NEXT_CONVERSATION_NULL", getClass().getSimpleName() + ":conversationUpdateCompleted", String.valueOf(conversationId));
                exitOnError();
            } else {
                openExitPage(event.isUnlocked(), event.getNextConversation());
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Reads a non-user speaker's sentence with step 0, so when it finishes onTtsDone advances to
     * the next sentence. Example: sentence index 3 gives utterance id 9.
     */
    private void speakTargetText() {
        utteranceIdCounter.set(sentenceIndexCounter.intValue() * 3);
        getTtsHelper().speak(currentSentence.getTargetTextToDisplay(), indianLocale, String.valueOf(utteranceIdCounter.get()), this);
    }

    /**
     * Builds a free-form recognition request for up to ten alternatives, with en-GB as an
     * additional language, en-IN as the language when useIndianEnglish is set, and recorded audio
     * in AMR format.
     */
    void startSpeechRecognizer() {
        getLogger().logDebug(logTag, "startSpeechRecognizer " + sentenceIndexCounter.get());
        Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (useIndianEnglish) {
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN");
        }
        speechRecognizerIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{"en-GB"});
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
        speechRecognizerIntent.putExtra("calling_package", "voice.recognition.test");
        speechRecognizerIntent.putExtra("android.speech.extra.GET_AUDIO_FORMAT", "audio/AMR");
        speechRecognizerIntent.putExtra("android.speech.extra.GET_AUDIO", true);
        recognitionListener.reset();
        speechRecognizer.startListening(speechRecognizerIntent);
        getLogger().recordEvent("START_LISTENING", "conversationID=" + conversationId + ":currentSentenceID=" + currentSentenceId);
    }

    /**
     * Clearing hasResponded makes the first analysis result of this attempt open the feedback
     * popup.
     */
    void startListening() {
        getLogger().logDebug(logTag, "startListening " + sentenceIndexCounter.get());
        hasResponded = false;
        startSpeechRecognizer();
        startSpeakTextAnimation();
        getLogger().recordEvent("START_LISTENING", conversationId + ":" + currentSentenceId);
    }

    /**
     * Shows a 1-based position: index 2 in a list of 5 sentences reads 3/5.
     */
    private void updateProgressText() {
        progressText.setText((currentSentenceIndex + 1) + "/" + sentences.size());
    }

    /**
     * Animates the bar from its current progress to the new total over 500 ms, and passes this
     * activity to the animation so star changes can follow the moving value.
     */
    private void animateScoreBar(int score) {
        ProgressCallbackAnimation animation = new ProgressCallbackAnimation(scoreBar, scoreBar.getProgress(), score, this);
        animation.setDuration(500L);
        scoreBar.startAnimation(animation);
    }

    /**
     * Marks the conversation complete and fixes its end time at once. After 1.5 s it opens the
     * exit page with the conversation, its id, the unlock flag and the next conversation, then
     * finishes this activity. The Handler uses the calling thread's looper, which is the main
     * thread for the event handler that calls this.
     */
    private void openExitPage(final boolean unlock, final Conversation next) {
        conversationCompleted = true;
        conversationEndTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(getBaseContext(), ActivityConversationExitPage.class);
                i.putExtra("conversation", conversation);
                i.putExtra("conversationID", conversationId);
                i.putExtra("isUnlock", unlock);
                i.putExtra("nextConversation", next);
                startActivity(i);
                overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
                finish();
            }
        }, 1500L);
    }

    /**
     * Turns the mic red and unclickable before listening, so a second press cannot start another
     * attempt.
     */
    private void beginListening() {
        speakButton.setImageResource(R.drawable.conversationpage_roundmic_red);
        speakButton.setClickable(false);
        startListening();
    }


    /**
     * Dispatches taps from the hint area, both popups and the mic, and any exception ends the page
     * through exitOnError. Each analytics call has its own try block so a logging failure does not
     * stop the action.
     */
    @Override
    public void onClick(View v) {

        try {
            switch (v.getId()) {
                case R.id.questionLayout:
                    getLogger().recordEvent("HINT", "conversationID=" + conversationId + ":currentSentenceID=" + currentSentenceId);
                    // Marks the sentence as hinted, which isReviewMode reports.
                    hintShown = true;
                    targetLanguageText.setText(currentSentence.getTargetTextToDisplay());
                    // The mic stays off until the hint has been spoken, when onTtsDone sees step 2
                    // and enables it again. Example: at index 4 the id is 14, and 14 % 3 = 2.
                    disableMicButton();
                    utteranceIdCounter.set(sentenceIndexCounter.intValue() * 3 + 2);
                    getTtsHelper().speak(currentSentence.getTargetTextToDisplay(), indianLocale, String.valueOf(utteranceIdCounter), this);
                    break;
                case R.id.quitBoxNoButton:
                    try {
                        getLogger().recordEvent("QUIT_BOX_NO", "conversationID=" + conversationId + ":currentSentenceID=" + currentSentenceId);
                    } catch (Exception e) {
                        getLogger().logCaughtException(e);
                    }
                    quitPopup.dismiss();
                    break;
                case R.id.quitBoxYesButton:
                    try {
                        getLogger().recordEvent("QUIT_BOX_YES", "conversationID=" + conversationId + ":currentSentenceID=" + currentSentenceId);
                    } catch (Exception e) {
                        getLogger().logCaughtException(e);
                    }
                    // Calls the superclass back handling directly, because this class's
                    // onBackPressed would only show the quit box again.
                    super.onBackPressed();
                    quitPopup.dismiss();
                    break;
                case R.id.conversationpageSpeakbutton:
                    try {
                        if (conversationId == 1 && currentSentenceId == 2) {
                            getMixpanel().track("MIC_PRESSED", null);
                        }
                    } catch (Exception e) {
                        getLogger().logCaughtException(e);
                    }
                    try {
                        getLogger().recordEvent("MIC_PRESSED", "conversationID=" + conversationId + ":currentSentenceID=" + currentSentenceId + ":micEnabledTime=" + micEnabledTime);
                    } catch (Exception e) {
                        getLogger().logCaughtException(e);
                    }
                    // Stops the pulse that enableMicButton started.
                    speakButton.clearAnimation();
                    // The press time sets the earliest moment the feedback popup may appear in
                    // showFeedbackPopup.
                    speakPressTime = System.currentTimeMillis();
                    disableQuestionLayout();
                    beginListening();
                    break;
                case R.id.feedbackPopupContinueButton:
                    getLogger().logDebug(logTag, "feedbackPopupContinueButton Pressed");
                    if (currentSentence == null) {
                        getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName() + ":onClick", conversationId + ":" + currentSentenceId + ":" + System.currentTimeMillis());
                    }
                    getLogger().recordEvent("FEEDBACK_CONTINUE", "conversationID=" + conversationId + ":currentSentenceID=" + currentSentenceId + ":isSentenceCorrect=" + feedbackResult.name() + ":micEnabledTime=" + micEnabledTime);
                    // Set before dismiss because closing the popup runs onDismiss, which reads
                    // this flag.
                    retryRequested = false;
                    feedbackPopup.dismiss();
                    break;
                case R.id.feedbackPopupTryAgainButton:
                    if (currentSentence == null) {
                        getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName() + ":onClick", conversationId + ":" + currentSentenceId + ":" + System.currentTimeMillis());
                    }
                    getLogger().recordEvent("FEEDBACK_TRYAGAIN", "conversationID=" + conversationId + ":currentSentenceID=" + currentSentenceId + ":isSentenceCorrect=" + feedbackResult.name() + ":micEnabledTime=" + micEnabledTime);
                    // Set before dismiss for the same reason; onDismiss then offers the same
                    // sentence again.
                    retryRequested = true;
                    feedbackPopup.dismiss();
                    break;

            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Runs whenever the feedback popup closes. On a retry the hint and mic come back for the same
     * sentence; otherwise the result is copied to the target line and the next sentence follows.
     */
    @Override
    public void onDismiss() {
        try {
            ftueActionLayout.setVisibility(View.VISIBLE);
            analyzingView.setVisibility(View.INVISIBLE);

            if (retryRequested) {
                enableQuestionLayout();
                enableMicButton();
            } else {
                showFeedbackText();
                disableQuestionLayout();
                proceedToNextSentence();
            }

        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Copies the last feedback into the target line colored by result; the partial case keeps the
     * per-word colors of partialFeedbackText instead of a single color.
     */
    private void showFeedbackText() {
        switch (feedbackResult) {
            case CORRECT:
                targetLanguageText.setText(feedbackTextValue);
                targetLanguageText.setTextColor(getResources().getColor(R.color.correctText));
                break;
            case INCORRECT:
                targetLanguageText.setText(feedbackTextValue);
                targetLanguageText.setTextColor(getResources().getColor(R.color.wrongText));
                break;
            case PARTIALLY_CORRECT:
                targetLanguageText.setText(partialFeedbackText);
                break;
            case ERROR:
                targetLanguageText.setText(feedbackTextValue);
                targetLanguageText.setTextColor(getResources().getColor(R.color.blueMain));
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Debug.stopMethodTracing();
    }

    /**
     * Makes the mic a green, fully opaque, clickable button with a pulse, hides the blinking
     * prompt and records the enable time for later events.
     */
    private void enableMicButton() {
        try {
            if (conversationId == 1 && currentSentenceId == 2) {
                getMixpanel().track("MIC_ENABLED", null);
            }
        } catch (Exception e) {
            getLogger().logCaughtException(e);
        }
        micEnabledTime = System.currentTimeMillis();
        getLogger().recordEvent("MIC_ENABLED", "conversationID=" + conversationId + ":currentSentenceID=" + currentSentenceId + ":micEnabledTime=" + micEnabledTime);
        speakButton.setVisibility(View.VISIBLE);
        speakButton.setImageResource(R.drawable.conversationpage_roundmic_green);
        speakButton.setAlpha(1f);
        speakButton.setClickable(true);
        stopSpeakTextAnimation();
        startButtonPulse(speakButton);
    }

    /**
     * Leaves the mic visible but half transparent and unclickable.
     */
    void disableMicButton() {
        speakButton.setImageResource(R.drawable.conversationpage_roundmic_green);
        speakButton.setClickable(false);
        speakButton.setAlpha(0.5f);
        stopSpeakTextAnimation();
    }

    void enableQuestionLayout() {
        hintLayout.setAlpha(1f);
        hintLayout.setClickable(true);
    }

    /**
     * A failure is reported to Crashlytics and does not stop the caller.
     */
    void disableQuestionLayout() {
        try {
            hintLayout.setClickable(false);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Used for the feedback buttons until enableFeedbackButtons restores them.
     */
    private void dimView(View v) {
        v.setClickable(false);
        v.setAlpha(0.5f);
    }

    private void hideView(View v) {
        v.setVisibility(View.INVISIBLE);
        v.setClickable(false);
    }

    private void hideMicRing() {
        micRing.setVisibility(View.INVISIBLE);
        micRing.clearAnimation();
    }

    /**
     * Returns the count of speaker-0 sentences, counting them again only when the stored count is
     * zero or less. With no sentence list it returns 0, and awardScore then skips scoring.
     */
    private int countUserSentences() {
        if (userSentenceCount <= 0) {
            if (sentences != null && sentences.size() != 0) {
                for (Sentence sentence : sentences) {
                    if (sentence.getSpeaker() == 0) {
                        userSentenceCount++;
                    }
                }
            }
            return userSentenceCount;
        } else {
            return userSentenceCount;
        }
    }

    /**
     * Adds this response to the running total. A first scored answer to a sentence adds score /
     * userSentenceCount; a retry adds only the improvement. Integer division drops remainders:
     * with 4 user sentences a score of 90 adds 22, and a retry scoring 100 adds (100 - 90) / 4 =
     * 2.
     */
    private void awardScore(int score) {
        getLogger().logDebug(logTag, "evaluateSentenceScore " + sentenceIndexCounter.get());
        // The first branch applies when no sentence has been scored yet or the last scored
        // sentence is not the current one.
        if (previousSentence == null || currentSentence == null || previousSentence.getId() != currentSentenceId) {
            // A score of 0 adds nothing and leaves previousSentence unchanged, so the next attempt
            // at the same sentence still counts as the first.
            if (score > 0) {
                if (countUserSentences() > 0) {
                    // Remembering the sentence sends later attempts at it to the retry branch.
                    previousSentence = currentSentence;
                    conversationScore += score / userSentenceCount;
                    animateScoreBar(conversationScore);
                    lastResponseScore = score;
                } else {
                    getLogger().logInternalError("USER_SENTENCE_NO_ZER0", "", conversationId + ":" + currentSentenceId);
                }
            }

        } else {
            // a retry of the same sentence only adds the improvement over the last score
            if (score > lastResponseScore) {
                if (countUserSentences() > 0) {
                    conversationScore += (score - lastResponseScore) / userSentenceCount;
                    animateScoreBar(conversationScore);
                    lastResponseScore = score;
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
        // Only one star changes per call because of the else-if chain; a jump from 58 to 92 in one
        // step marks only the third star and sets starsEarned to 3.
        if (newScore > 90 && oldScore <= 90) {
            starsEarned = 3;
            thirdStar.setImageResource(R.drawable.conversationpage_starred);
        } else if (newScore > 75 && oldScore <= 75) {
            starsEarned = 2;
            secondStar.setImageResource(R.drawable.conversationpage_starred);
        } else if (newScore > 60 && oldScore <= 60) {
            starsEarned = 1;
            firstStar.setImageResource(R.drawable.conversationpage_starred);
        }
    }

    /**
     * Receives the analyzed response: a numeric result code, a percent score, the text to show and
     * the indexes of the correct words. The first result of an attempt stops the prompts, hides
     * the mic, scores the answer and opens the feedback popup; an ERROR after that only speaks the
     * last feedback text again with step 1.
     */
    @Override
    public void onAnalysisResult(int result, int score, String correctedText, List<Integer> correctWords) {
        // Analytics runs in its own try block so a tracking failure cannot block the feedback.
        try {
            trackResponseReceived();
        } catch (Exception e) {
            getLogger().logCaughtException(e);
        }
        try {
            getLogger().logDebug(logTag, "userResponseCallback " + sentenceIndexCounter.get());
            stopSpeakTextAnimation();
            FeedbackResult resultVal = evaluateUserResponse(result);
            if (hasResponded && resultVal == FeedbackResult.ERROR) {
                getTtsHelper().stop();
                getLogger().logDebug(logTag, "Text to speech from has feedbackArrived");
                utteranceIdCounter.set(sentenceIndexCounter.get() * 3 + 1);
                getTtsHelper().speak(feedbackTextValue, indianLocale, String.valueOf(utteranceIdCounter.get()), this);
            } else {
                getLogger().recordEvent("RESPONSE_RECEIVED", conversationId + ":" + currentSentenceId + ":" + result + ":" + score + ":" + micEnabledTime);
                hasResponded = true;
                responseShown = true;
                stopSpeakTextAnimation();
                hideMicRing();
                speakButton.clearAnimation();
                hideView(speakButton);
                // The label is set before awardScore, so it shows the total as it stood before
                // this response.
                scoreText.setText(String.valueOf(conversationScore) + "%");
                awardScore(score);
                // The popup content and sound are chosen first; showFeedbackPopup then decides
                // when to show them.
                int soundId = prepareFeedbackPopup(resultVal, correctWords, score, correctedText);
                showFeedbackPopup(soundId);
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Mixpanel tracking here is limited to conversation 1, sentence id 2, the same pair checked
     * for the mic events.
     */
    private void trackResponseReceived() {
        if (conversationId == 1 && currentSentenceId == 2) {
            getMixpanel().track("RESPONSE_RECEIVED", null);
        }
    }

    /**
     * Maps result codes to outcomes: 10 is correct, 11 incorrect, 12 partially correct, and every
     * other code an error. Codes 1 to 9 also set the popup's error message, code 6 with the
     * no-voice text; code 0 and unknown codes leave the message as it was.
     */
    private FeedbackResult evaluateUserResponse(int result) {
        getLogger().logDebug(logTag, "evaluateUserResponse " + sentenceIndexCounter.get());
        FeedbackResult resultVal;
        switch (result) {
            case 0:
                resultVal = FeedbackResult.ERROR;
                break;
            case 1:
                resultVal = FeedbackResult.ERROR;
                feedbackText.setText(R.string.feedback_box_error_network);
                break;
            case 2:
                resultVal = FeedbackResult.ERROR;
                feedbackText.setText(R.string.feedback_box_error_network);
                break;
            case 3:
                resultVal = FeedbackResult.ERROR;
                feedbackText.setText(R.string.feedback_box_error_network);
                break;
            case 4:
                resultVal = FeedbackResult.ERROR;
                feedbackText.setText(R.string.feedback_box_error_network);
                break;
            case 5:
                resultVal = FeedbackResult.ERROR;
                feedbackText.setText(R.string.feedback_box_error_network);
                break;
            case 6:
                resultVal = FeedbackResult.ERROR;
                feedbackText.setText(R.string.feedback_box_error_no_voice);
                break;
            case 7:
                resultVal = FeedbackResult.ERROR;
                feedbackText.setText(R.string.feedback_box_error_network);
                break;
            case 8:
                resultVal = FeedbackResult.ERROR;
                feedbackText.setText(R.string.feedback_box_error_network);
                break;
            case 9:
                resultVal = FeedbackResult.ERROR;
                feedbackText.setText(R.string.feedback_box_error_network);
                break;
            case 10:
                resultVal = FeedbackResult.CORRECT;
                break;
            case 11:
                resultVal = FeedbackResult.INCORRECT;
                // Incorrect and partial answers both set the shared preference flag.
                markIncorrectResponse();
                break;
            case 12:
                resultVal = FeedbackResult.PARTIALLY_CORRECT;
                markIncorrectResponse();
                break;
            default:
                resultVal = FeedbackResult.ERROR;
        }
        return resultVal;
    }

    /**
     * Does nothing when sound is off.
     */
    private void playFeedbackSound(int soundId) {
        if (isSoundOn()) {
            SoundPlayer.getInstance(getApplicationContext()).play(this, soundId, 0.75F, 0);
        }
    }

    /**
     * Fills the feedback popup for this outcome and returns the sound to play: the correct sound
     * for correct and partial answers, the incorrect sound otherwise. Both buttons start dimmed
     * and unclickable, and enableFeedbackButtons brings them back once the feedback has been
     * spoken, or at once when sound is off.
     */
    private int prepareFeedbackPopup(FeedbackResult result, List<Integer> correctWords, int score, String correctedText) {
        int soundId = R.raw.conversationpage_incorrect1;
        getLogger().logDebug(logTag, "prepareFeedbackPopup");
        dimView(feedbackContinueButton);
        dimView(feedbackTryAgainButton);
        feedbackScore.setVisibility(View.VISIBLE);
        feedbackScore.setText(score + "%");
        String speechTextForFeedBack = correctedText;
        // For a scored answer the text to speak is the corrected user text; the error case below
        // replaces it with the expected sentence.
        feedbackTextValue = speechTextForFeedBack;
        feedbackResult = result;
        switch (result) {
            case CORRECT:
                feedbackText.setText(R.string.feedback_box_correct);
                feedbackUserResponse.setText(correctedText);
                feedbackUserResponse.setTextColor(getResources().getColor(R.color.correctText));
                feedbackUserResponse.setBackgroundColor(getResources().getColor(R.color.backgroundColorForCorrectAndPartiallyCorrect));
                feedbackSymbol.setImageResource(R.drawable.feedbackbox_correct_smiley);
                feedbackPopup.setFocusable(true);
                soundId = R.raw.conversationpage_correct1;
                break;
            case INCORRECT:
                feedbackText.setText(R.string.feedback_box_incorrect);
                feedbackUserResponse.setBackgroundColor(getResources().getColor(R.color.backgroundColorForWrong));
                feedbackUserResponse.setText(correctedText);
                feedbackUserResponse.setTextColor(getResources().getColor(R.color.wrongText));
                feedbackSymbol.setImageResource(R.drawable.feedbackbox_incorrect_smiley);
                feedbackPopup.setFocusable(true);
                break;
            case PARTIALLY_CORRECT:
                feedbackText.setText(R.string.feedback_box_partially);
                feedbackUserResponse.setText(correctedText, TextView.BufferType.SPANNABLE);
                // Colors each word of the shown text in place, then keeps that same spannable for
                // showFeedbackText.
                colorWords((Spannable) feedbackUserResponse.getText(), correctWords);
                partialFeedbackText = (Spannable) feedbackUserResponse.getText();
                feedbackUserResponse.setBackgroundColor(getResources().getColor(R.color.backgroundColorForCorrectAndPartiallyCorrect));
                feedbackSymbol.setImageResource(R.drawable.feedbackbox_correct_smiley);
                feedbackPopup.setFocusable(true);
                soundId = R.raw.conversationpage_correct1;
                break;
            case ERROR:
                // With no usable answer the popup shows and speaks the expected sentence and hides
                // the score.
                String correctText = currentSentence.getTargetTextToCompare();
                feedbackScore.setVisibility(View.INVISIBLE);
                speechTextForFeedBack = correctText;
                feedbackTextValue = speechTextForFeedBack;
                responseShown = true;
                feedbackUserResponse.setText(correctText);
                feedbackUserResponse.setTextColor(getResources().getColor(R.color.blueMain));
                feedbackUserResponse.setBackgroundColor(getResources().getColor(R.color.backgroundColorForError));
                feedbackSymbol.setImageResource(R.drawable.feedbackbox_error_smiley);
                feedbackPopup.setFocusable(true);
                break;
        }
        // showFeedbackBox speaks this text.
        popupSpeechText = speechTextForFeedBack;
        return soundId;
    }

    /**
     * Shows the popup, stops the analyzing animation and plays the sound, either now or after the
     * 3 s minimum has passed. Example: if the mic was pressed 1200 ms ago the delay is 1800 ms; at
     * 3500 ms the delay is negative and everything happens at once.
     */
    private void showFeedbackPopup(final int soundId) {
        // the feedback box appears no earlier than 3 seconds after the mic was pressed
        final long delayFromStartOfSpeech = 3000 - (System.currentTimeMillis() - speakPressTime);

        if (delayFromStartOfSpeech > 0) {
            // Posting through the mic view runs the delayed work on the main thread.
            speakButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showFeedbackBox();
                        endAnalyzingAnimation();
                        playFeedbackSound(soundId);
                    } catch (Exception e) {
                        getLogger().logException(e);
                        exitOnError();
                    }


                }
            }, delayFromStartOfSpeech);
        } else {
            showFeedbackBox();
            endAnalyzingAnimation();
            playFeedbackSound(soundId);
        }
    }

    void colorWords(Spannable finalMessage, List<Integer> correctWords) {
        int startIndex = 0;
        String[] words = finalMessage.toString().split(" ");
        for (int i = 0, wordsLength = words.length; i < wordsLength; i++) {
            String word = words[i];
            int endIndex = startIndex + word.length();
            if (correctWords.contains(i))
            {
                finalMessage.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.correctText)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                finalMessage.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.wrongText)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Counts exactly one character between words, so the split and these offsets must
            // agree for the spans to line up.
            startIndex = endIndex + 1;
        }
    }

    /**
     * Moves on after the feedback is dismissed or a speaker's line has been read; when the index
     * reaches the list size the conversation is completed instead of another sentence being shown.
     */
    private void proceedToNextSentence() {
        getLogger().logDebug(logTag, "proceedToNextSentence");
        hintShown = false;
        currentSentenceIndex++;
        sentenceIndexCounter.set(currentSentenceIndex);
        pageState = PageState.PRE_PROCESS;
        // Equality is the end test, so the index is compared against sentences.size() right after
        // each single step.
        if (currentSentenceIndex == sentences.size()) {
            completeConversation();
        } else {
            handleNewSentence();
        }
    }

    /**
     * Stamps the conversation with the current time in whole seconds and hands the score and stars
     * to ConversationResultTask in the background.
     */
    private void completeConversation() {
        if (conversation != null) {
            getLogger().recordEvent("CONVERSATION_COMPLETED", "conversationID=" + conversationId + ":conversationScore=" + conversationScore);
            conversation.setLastSyncTimeStamp((int) (System.currentTimeMillis() / 1000));
            new ConversationResultTask(getApplicationContext(), conversationScore, starsEarned).execute(conversation);
        } else {
            getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":startConversation", String.valueOf(conversationId));
            exitOnError();
        }


    }

    /**
     * Shows the sentence at currentSentenceIndex: it saves that index as the resume point, shows
     * the native-language text, clears the target line and enables the hint and mic. A missing
     * list ends the page.
     */
    void handleNewSentence() {
        getLogger().logDebug(logTag, "handleNewSentence " + sentenceIndexCounter.get());

        Sentence sentence = getCurrentSentence();
        if (sentence == null) {
            getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName() + ":startConversation", currentSentenceIndex + ":" + currentSentenceId);
            exitOnError();
        } else {
            currentSentence = sentence;
            // Saving the index here makes resumeConversation repeat this sentence after a pause.
            resumeSentenceIndex = currentSentenceIndex;
            currentSentenceSpeaker = currentSentence.getSpeaker();
            currentSentenceId = currentSentence.getId();
            updateProgressText();
            prepareUserChatBox();
            enableQuestionLayout();
            enableMicButton();
        }
    }

    /**
     * The target line stays empty until a hint or the feedback fills it.
     */
    private void prepareUserChatBox() {
        getLogger().logDebug(logTag, "prepareUserChatBox " + sentenceIndexCounter.get());
        nativeLanguageText.setText(currentSentence.getFromText());
        targetLanguageText.setText("");
    }

    /**
     * Returns null only while the list has not loaded; an index outside the list makes List.get
     * throw instead.
     */
    @Override
    public Sentence getCurrentSentence() {
        getLogger().logDebug(logTag, "getCurrentSentence " + sentenceIndexCounter.get());
        return sentences != null ? sentences.get(currentSentenceIndex) : null;
    }

    @Override
    public void onTtsDone(String utteranceId, boolean interrupted) {
        getLogger().logDebug(logTag, "Text to Speech Completed Utterance id = " + utteranceId);
        // utterance ids are sentenceIndex * 3 + step: 0 next sentence, 1 feedback buttons, 2 mic after hint
        final int remainder = Integer.valueOf(utteranceId) % 3;
        getLogger().logDebug(logTag, "Remainder = " + remainder);
        // Only an uninterrupted utterance moves the flow on. Hints are spoken whether sound is on
        // or off, so their completion gives the mic back either way.
        if (!interrupted) {
            {
                // Posted to the UI thread because each step changes views. Example: id 13 from
                // sentence index 4 gives 13 % 3 = 1, which enables the feedback buttons.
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
                                    enableMicButton();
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
    }

    /**
     * Records when the user began speaking and starts the mic ring.
     */
    @Override
    public void onSpeechBegin() {
        speechStartTime = System.currentTimeMillis();
        onSpeechStarted();
    }

    /**
     * Stops the recognizer, records the end time, hides the ring through runOnUiThread and starts
     * the analyzing animation.
     */
    @Override
    public void onSpeechEnd() {
        try {
            getLogger().logDebug(logTag, "Speech Ended " + sentenceIndexCounter.get());
            speechRecognizer.stopListening();
            speechEndTime = System.currentTimeMillis();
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

    /**
     * Blinks SPEAK NOW on both sides, fading in over 400 ms and back out, until
     * stopSpeakTextAnimation runs. One animation object drives both labels, so they blink in step.
     */
    private void startSpeakTextAnimation() {
        getLogger().logDebug(logTag, "startSpeakTextAnimation");
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400L);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        rightSpeakText.setText("SPEAK NOW");
        leftSpeakText.setText("SPEAK NOW");
        rightSpeakText.setVisibility(View.VISIBLE);
        leftSpeakText.setVisibility(View.VISIBLE);
        rightSpeakText.startAnimation(animation);
        leftSpeakText.startAnimation(animation);
    }

    private void stopSpeakTextAnimation() {
        rightSpeakText.clearAnimation();
        leftSpeakText.clearAnimation();
        rightSpeakText.setVisibility(View.INVISIBLE);
        leftSpeakText.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads the pulse from resources and sets it to a 500 ms cycle that reverses and repeats
     * without end.
     */
    private void startButtonPulse(View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.speak_button_animation);
        animation.setDuration(500L);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    /**
     * analyzingDrawable is null until the first analysis starts, hence the check; the view is
     * hidden either way.
     */
    private void endAnalyzingAnimation() {
        getLogger().logDebug(logTag, "Analyzing animation ends " + sentenceIndexCounter);
        getLogger().recordEvent("ANALYZING_ANIMATION_END", "conversationID=" + conversationId + ":analyzingAnimationEventID=" + analyzingStartTime);
        if (analyzingDrawable != null) {
            analyzingDrawable.stop();
        }
        analyzingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the mic and loops the analyzing frames until endAnalyzingAnimation stops them.
     */
    private void startAnalyzingAnimation() {
        getLogger().logDebug(logTag, "Analyzing Animation started " + sentenceIndexCounter);
        analyzingStartTime = System.currentTimeMillis();
        getLogger().recordEvent("ANALYZING_ANIMATION_START", "conversationID=" + conversationId + ":analyzingAnimationEventID=" + analyzingStartTime);
        speakButton.setVisibility(View.INVISIBLE);
        analyzingView.setVisibility(View.VISIBLE);
        analyzingView.setBackgroundResource(R.drawable.speech_analyzing_animation);
        analyzingDrawable = (AnimationDrawable) analyzingView.getBackground();
        analyzingDrawable.setOneShot(false);
        analyzingDrawable.start();
    }

    /**
     * Shows the mic ring with this activity as its listener; when the ring animation ends,
     * onAnimationEnd ignores it.
     */
    public void onSpeechStarted() {
        try {
            getLogger().logDebug(logTag, "Speach Started " + sentenceIndexCounter);
            stopSpeakTextAnimation();
            getLogger().recordEvent("STARTED_SPEAKING", "conversationID=" + conversationId + ":currentSentenceID=" + currentSentenceId + ":micEnabledTime=" + micEnabledTime);
            micRing.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.mic_ring_animation);
            animation.setAnimationListener(this);
            micRing.startAnimation(animation);
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Only a SmoothScrollAnimation ending moves the flow on; other animations reporting to this
     * listener, such as the mic ring, are ignored.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        getLogger().logDebug(logTag, "onAnimationEnd " + animation.getClass().toString());
        try {
            if (animation instanceof SmoothScrollAnimation) {
                afterChatBubble();
            }
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Once a SmoothScrollAnimation ends, a user sentence (speaker 0) gets the mic and hint, and
     * any other speaker's sentence is read aloud.
     */
    private void afterChatBubble() {

        if (currentSentenceSpeaker == 0) {
            enableMicButton();
            enableQuestionLayout();
        } else {
            speakTargetText();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        return false;
    }

    /**
     * True once a hint has been shown for the current sentence; cleared when the flow advances.
     */
    @Override
    public boolean isReviewMode() {
        return hintShown;
    }

    public long getSpeakPressTime() {
        return speakPressTime;
    }

    @Override
    public long getReadyTime() {
        return micEnabledTime;
    }

    @Override
    public long getSpeechEndTime() {
        return speechEndTime;
    }

    @Override
    public long getSpeechStartTime() {
        return speechStartTime;
    }

    /**
     * Back never leaves directly; it opens the quit box, whose Yes button does the leaving.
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
     * Shows the quit popup from a post on the root layout, so it runs later from the main queue
     * rather than inside the current call.
     */
    private void showQuitBox() {
        getLogger().logDebug(logTag, "showQuitBox");
        findViewById(R.id.practiceLayout).post(new Runnable() {
            @Override
            public void run() {
                quitPopup.showAtLocation((View) findViewById(R.id.practiceLayout), Gravity.CENTER, 0, 0);
            }
        });

    }

    /**
     * Marks that the recognizer is listening: a red, unclickable mic at full opacity and the
     * blinking prompt.
     */
    @Override
    public void onSpeechReady() {
        getLogger().logDebug(logTag, "readyForSpeech");
        try {
            speakButton.setImageResource(R.drawable.conversationpage_roundmic_red);
            speakButton.setClickable(false);
            speakButton.setAlpha(1f);
            speakButton.setVisibility(View.VISIBLE);
            getLogger().logDebug(logTag, "Starting speak text animation " + sentenceIndexCounter);
            startSpeakTextAnimation();
        } catch (Exception e) {
            getLogger().logException(e);
            exitOnError();
        }
    }

    /**
     * Hides the action row and shows the popup over the whole layout. With sound on, the feedback
     * is spoken with step 1 and the buttons wait for onTtsDone; with sound off they are enabled at
     * once.
     */
    private void showFeedbackBox() {
        ftueActionLayout.setVisibility(View.INVISIBLE);
        feedbackPopup.showAtLocation((View) findViewById(R.id.practiceLayout), Gravity.NO_GRAVITY, 0, 0);
        if (isSoundOn()) {
            utteranceIdCounter.set(sentenceIndexCounter.get() * 3 + 1);
            getLogger().logDebug(logTag, "Display Text to speak in popup box = " + popupSpeechText);
            getTtsHelper().speak(popupSpeechText, indianLocale, String.valueOf(utteranceIdCounter), this);
        } else {
            enableFeedbackButtons();
        }

    }

    /**
     * Undoes dimView on both feedback buttons and also marks them enabled.
     */
    private void enableFeedbackButtons() {
        feedbackTryAgainButton.setAlpha(1f);
        feedbackContinueButton.setAlpha(1f);
        feedbackTryAgainButton.setEnabled(true);
        feedbackContinueButton.setEnabled(true);
        feedbackTryAgainButton.setClickable(true);
        feedbackContinueButton.setClickable(true);
    }


}
