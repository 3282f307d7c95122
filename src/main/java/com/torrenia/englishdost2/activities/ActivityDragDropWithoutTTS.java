/*
 * Runs one conversation lesson in which bot lines appear as left chat boxes and each user line is
 * answered by tapping shuffled word buttons into order. Sentences arrive through the event bus
 * after a background load, and showNextSentence and proceedToNextSentence walk
 * currentSentenceIndex through them; completion hands score and stars to a background task before
 * the exit screen opens. Most steps are chained through animations that onAnimationEnd tells apart
 * by class: a scroll end advances the index, a slide-in end marks the answer area shown, and a
 * slide-out end adds the user's chat box. Shared fields such as chatLayout, words and
 * partiallyCorrectIndices carry one sentence's state across these callbacks.
 */
package com.torrenia.englishdost2.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.events.CheckCompletedEvent;
import com.torrenia.englishdost2.events.ConversationUpdateEvent;
import com.torrenia.englishdost2.events.SentenceListEvent;
import com.torrenia.englishdost2.animations.AnimationBuilder;
import com.torrenia.englishdost2.animations.AnimationBuilders;
import com.torrenia.englishdost2.animations.MarginSlideAnimation;
import com.torrenia.englishdost2.animations.ProgressCallbackAnimation;
import com.torrenia.englishdost2.animations.ScrollSlideAnimation;
import com.torrenia.englishdost2.animations.SmoothScrollAnimation;
import com.torrenia.englishdost2.background.ConversationResultTask;
import com.torrenia.englishdost2.background.SentenceLoadTask;
import com.torrenia.englishdost2.background.UserResponseAnalyzer;
import com.torrenia.englishdost2.customViews.CrossMark;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.customViews.Loader;
import com.torrenia.englishdost2.customViews.TickMark;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.db.SentenceResponse;
import com.torrenia.englishdost2.helpers.SoundPlayer;
import com.torrenia.englishdost2.media.CharacterCatalog;
import com.torrenia.englishdost2.media.RetentionTracker;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Listens to its own clicks, animation ends and popup dismissal, so all callbacks come back to one
 * instance; the three onEventMainThread handlers receive events only between onStart and onStop.
 */
public class ActivityDragDropWithoutTTS extends ActivityBase implements View.OnClickListener, View.OnTouchListener,
		Animation.AnimationListener, PopupWindow.OnDismissListener {

	/**
	 * Read from the intent, then replaced by the conversation's own id when that id is positive.
	 */
	int conversationId;
	Conversation conversation;
	List<Sentence> sentences;
	private String logTag = "EXP_DRAG_DROP";

	/**
	 * Mirrors currentSentenceIndex and is read only in debug log messages.
	 */
	AtomicInteger sentenceIndexCounter;
	/**
	 * Number of sentences with speaker 0, the user's lines; it is the divisor of the running
	 * score.
	 */
	int userSentenceCount;

	public Sentence currentSentence;
	int currentSentenceId;

	/**
	 * Set when the sentence list arrives; the end time is set on completion, or in onStop if it is
	 * still 0.
	 */
	long conversationStartTime;
	long conversationEndTime;
	/**
	 * Time of the first tap on a word for the current user sentence; stored with the sentence
	 * response along with the speech start and end times.
	 */
	long dragStartTime;
	long speechStartTime;
	long speechEndTime;
	private ProgressBar scoreBar;
	private CustomTextView scoreText;

	private CustomTextView progressText;
	RelativeLayout botChatLayout;
	RelativeLayout chatLayout;
	ActivityDragDropWithoutTTS.ConversationState state;
	protected TickMark tickMark;

	protected CrossMark crossMark;

	protected Loader loader;
	protected TextView scoreCircle;
	private ImageView firstStar;
	private ImageView secondStar;
	private ImageView thirdStar;

	boolean conversationCompleted;
	boolean wasOnline;
	/**
	 * Read in onDismiss to choose between sliding the answer area back in and adding the user's
	 * chat box.
	 */
	boolean isQuitPending;
	/**
	 * Set once the background load has been started, so later resumes don't start it again.
	 */
	boolean sentencesLoaded;
	/**
	 * Returned by isReviewMode.
	 */
	boolean dragDisabled = false;
	RelativeLayout quitBox;
	Button quitYesButton;
	Button quitNoButton;
	PopupWindow quitPopup;
	/**
	 * Starts at -1, but initState sets it to 0 during onCreate.
	 */
	int currentSentenceIndex = -1;

	LinearLayout chatBox;
	LinearLayout rightChatLayout;

	TextView instructionText;
	CustomTextView hindiText, targetText;

	ImageView youImage;
	ImageView characterImage;
	LinearLayout answerButtonLayout;
	/**
	 * Rows of shuffled word buttons under the callout.
	 */
	ArrayList<LinearLayout> answerRows = new ArrayList<LinearLayout>();
	/**
	 * Rows inside chatBox that hold the words the user has placed, in tap order.
	 */
	ArrayList<LinearLayout> chatRows = new ArrayList<LinearLayout>();
	ArrayList<LinearLayout> feedbackRows = new ArrayList<LinearLayout>();
	/**
	 * Word positions judged correct; passed to the analyzer in the bundle and read by the feedback
	 * methods, where its size against words.length picks all-wrong, all-right or per-word
	 * coloring. Cleared at each slide-in end.
	 */
	ArrayList<Integer> partiallyCorrectIndices = new ArrayList<Integer>();
	/**
	 * Word indices in the order the user placed them; cleared in prepareAnswerArea.
	 */
	ArrayList<Integer> responseIndices = new ArrayList<Integer>();

	/**
	 * The compare text split on single spaces; each word button's plain tag is its index here.
	 */
	String[] words;
	/**
	 * Pixel sizes from dimension resources, read in onCreate; a button's planned width is
	 * buttonPaddingLR plus charWidthMultiplier per character, never below minButtonWidth.
	 */
	int buttonPaddingLR;
	int buttonPaddingBottom;
	int charWidthMultiplier;
	int buttonHeight;
	int minButtonWidth;
	int buttonMargin;
	ScrollSlideAnimation slideInAnimation;
	MarginSlideAnimation slideOutAnimation;
	SmoothScrollAnimation chatBoxAnimation;
	LinearLayout conversationLayout;
	ScrollView conversationScrollView;
	RelativeLayout calloutLayout;
	/**
	 * True from the end of the slide-in until the end of the slide-out, while the user answers;
	 * onResume does nothing in that span.
	 */
	boolean isSlideInDone = false;
	/**
	 * True from scrollToChatBottom until the handler after that scroll ends; keeps onResume from
	 * starting a second advance.
	 */
	boolean isAdvancePending = false;
	/**
	 * Cleared on the first tap of each user sentence and set again when the answer area slides
	 * out.
	 */
	boolean isFirstDrag = true;
	/**
	 * Set once every word is placed and cleared in resetForNextSentence; word taps are ignored
	 * while it is set.
	 */
	boolean isAnswerLocked = false;

	/**
	 * Integer average over all user sentences: the sum of positive sentence scores divided by
	 * userSentenceCount.
	 */
	int score;
	int sentenceScore;
	int scoreSum;
	/**
	 * Highest star level reached, set by updateStars and sent with the conversation result.
	 */
	int starCount;
	/**
	 * Speaker of the current sentence; 0 is the user, and the value also indexes the character
	 * image array.
	 */
	int speaker;
	@Override
	public void onCreate(Bundle savedInstance) {

		try {
			super.onCreate(savedInstance);
			state = ActivityDragDropWithoutTTS.ConversationState.CREATED;
			sentenceIndexCounter = new AtomicInteger();
			// The conversation arrives as a parcelable extra; without it the activity logs the
			// error and exits.
			conversation = getIntent().getParcelableExtra("conversation");
			conversationId = getIntent().getIntExtra("conversationID", 0);
			if (conversation == null) {
				getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onCreate", conversationId + ":"
						+ System.currentTimeMillis());
				exitOnError();
			} else {

				// Prefers the parcel's id when positive, otherwise keeps the extra, which defaults
				// to 0.
				conversationId = (conversation.getId() > 0) ? conversation.getId() : conversationId;
				sentencesLoaded = false;
				conversationCompleted = false;
				setContentView(R.layout.drag_drop_offline);

				initViews();
				// Dimensions are cast to whole pixels; they are first used when answer buttons are
				// built, after the sentences load.
				buttonPaddingLR = (int) getResources().getDimension(R.dimen.button_paddingLR);

				buttonPaddingBottom = (int) getResources().getDimension(R.dimen.button_paddingBottom);
				charWidthMultiplier = (int) getResources().getDimension(R.dimen.button_weight);

				buttonHeight = (int) getResources().getDimension(R.dimen.button_height);

				minButtonWidth = (int) getResources().getDimension(R.dimen.min_button_width);

				buttonMargin = (int) getResources().getDimension(R.dimen.button_margin);

			}
		} catch (Exception e) {
			// Any failure during setup leaves the screen unusable, so the activity exits.
			getLogger().logException(e);
			exitOnError();
		}
	}

	@Override
	protected void onStop() {
		try {
			// Pairs with the registration in onStart, so events posted while stopped are not
			// delivered to this instance.
			de.greenrobot.event.EventBus.getDefault().unregister(this);
			super.onStop();
			// A conversation left early has no end time yet, so the stop time is used.
			if (conversationEndTime == 0) {
				conversationEndTime = System.currentTimeMillis();
			}
			String params = conversationStartTime + ":" + conversationEndTime;

			if (conversation != null) {
				// Fields are joined as key=value pairs separated by colons; without a conversation
				// only the start and end times are logged.
				params = "conversationID=" + String.valueOf(conversationId) + ":" + "conversationStartTime="
						+ conversationStartTime + ":" + "conversationEndTime=" + conversationEndTime + ":"
						+ "conversationScore=" + score + ":" + "conversationStar=" + starCount + ":" + "isCompleted="
						+ conversationCompleted + ":" + "indexOfCurrentSentenceInConversation=" + currentSentenceIndex;

			}
			getLogger().recordEvent("CONVERSATION_END", params);

		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	void initViews() {
		initScoreViews();
		initCalloutViews();
		initState();
		initQuitBox();

	}

	void initScoreViews() {
		progressText = (CustomTextView) findViewById(R.id.progressText);
		scoreBar = (ProgressBar) findViewById(R.id.scoreBar);
		conversationScrollView = (ScrollView) findViewById(R.id.scrollableConversationView);
		conversationLayout = (LinearLayout) findViewById(R.id.conversationLinearLayout);
		scoreText = (CustomTextView) findViewById(R.id.scoreText);
		scoreText.setText("0%");

		firstStar = (ImageView) findViewById(R.id.star1);
		secondStar = (ImageView) findViewById(R.id.star2);
		thirdStar = (ImageView) findViewById(R.id.star3);
		float screenWidth = getResources().getDisplayMetrics().widthPixels;

		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) firstStar.getLayoutParams();
		// Right margins are 40, 25 and 10 percent of the screen width; on a 1080 px screen that
		// gives 432, 270 and 108 px. The int cast applies to screenWidth before the
		// multiplication.
		p.setMargins(0, 0, (int) screenWidth * 40 / 100, 0);
		firstStar.setLayoutParams(p);

		p = (ViewGroup.MarginLayoutParams) secondStar.getLayoutParams();
		p.setMargins(0, 0, (int) screenWidth * 25 / 100, 0);
		secondStar.setLayoutParams(p);

		p = (ViewGroup.MarginLayoutParams) thirdStar.getLayoutParams();
		p.setMargins(0, 0, (int) screenWidth * 10 / 100, 0);
		thirdStar.setLayoutParams(p);

		firstStar.requestLayout();
		secondStar.requestLayout();
		thirdStar.requestLayout();
	}

	void initCalloutViews() {
		calloutLayout = (RelativeLayout) findViewById(R.id.dndCallout_layout);
		hindiText = (CustomTextView) findViewById(R.id.dndCallout_hindiText);
		chatBox = (LinearLayout) findViewById(R.id.dndCallout_chatBox);
		answerButtonLayout = (LinearLayout) findViewById(R.id.dndCallout_answerButton_layout);

		tickMark = (TickMark) findViewById(R.id.tick);
		crossMark = (CrossMark) findViewById(R.id.cross);
		loader = (Loader) findViewById(R.id.loader);
		scoreCircle = (TextView) findViewById(R.id.scoreCircle);
		youImage = (ImageView) findViewById(R.id.you);

		// Both slide animations are built on the scroll view and callout with the screen width and
		// share this activity as listener. The slide-out takes 600 ms at constant speed, the
		// slide-in 300 ms.
		slideOutAnimation = new MarginSlideAnimation(conversationScrollView, calloutLayout, getScreenWidth());
		slideOutAnimation.setDuration(600);
		slideOutAnimation.setInterpolator(new LinearInterpolator());
		slideOutAnimation.setAnimationListener(this);

		slideInAnimation = new ScrollSlideAnimation(conversationScrollView, calloutLayout, getScreenWidth());
		slideInAnimation.setDuration(300);
		slideInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		slideInAnimation.setAnimationListener(this);
	}

	void initState() {
		score = 0;
		scoreSum = 0;
		currentSentenceIndex = 0;
		// Keeps the screen from turning off while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void initQuitBox() {
		quitBox = (RelativeLayout) getWindow().getLayoutInflater().inflate(R.layout.quit_box, null);
		quitYesButton = (Button) quitBox.findViewById(R.id.quitBoxYesButton);
		quitNoButton = (Button) quitBox.findViewById(R.id.quitBoxNoButton);
		quitYesButton.setOnClickListener(this);
		quitNoButton.setOnClickListener(this);
		// The popup covers the full window; both of its buttons report to onClick by id.
		quitPopup = new PopupWindow(quitBox, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		quitPopup.setContentView(quitBox);
	}

	private int getScreenWidth() {
		// Reads the default display's width in pixels, the range given to both slide animations.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration makes the onEventMainThread methods receive events on the main thread until
		// onStop unregisters.
		de.greenrobot.event.EventBus.getDefault().register(this);
		getLogger().recordEvent("CONVERSATION_STARTED", "conversationID=" + String.valueOf(conversationId));
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			getLogger().logDebug(logTag, "onResume");
			// While the answer area is on screen, resuming changes nothing, so a half-built answer
			// survives.
			if (!isSlideInDone) {
				if (conversation != null) {
					wasOnline = isNetworkAvailable();
					state = ActivityDragDropWithoutTTS.ConversationState.RESUMED;
					// The first resume loads the sentences. Later resumes continue from what is
					// already displayed, unless the sentences are still loading or a chat box's
					// scroll is still to advance the conversation.
					if (!sentencesLoaded) {
						fetchSentences();
						sentencesLoaded = true;
					} else if (sentences == null) {
						takeHeldSentenceList();
					} else if (!isAdvancePending) {
						showNextSentence();
					}
				} else {
					getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onResume",
							String.valueOf(conversationId) + ":" + System.currentTimeMillis());
					exitOnError();
				}
			}

		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	void fetchSentences() {
		getLogger().logDebug(logTag, "getListOfSentencesInTheConversation " + sentenceIndexCounter.get());
		(new SentenceLoadTask(conversation, getApplicationContext())).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, null);

	}

	/**
	 * A failed, missing or empty list ends the activity. Otherwise user sentences are counted, the
	 * bar's maximum is set to 100 so its progress is the percentage score, the clock starts and
	 * the first sentence is shown.
	 */
	public void onEventMainThread(SentenceListEvent event) {
		try {
			if (event.isSuccess() && event.getSentences() != null && event.getSentences().size() != 0) {
				sentences = event.getSentences();
				for (Sentence s : sentences) {
					if (s.getSpeaker() == 0) {
						userSentenceCount++;
					}
				}
				scoreBar.setMax(100);
				updateProgressText();
				conversationStartTime = System.currentTimeMillis();
				getLogger().recordEvent("SENTENCE_LIST_FETCHED", "conversationID=" + String.valueOf(conversationId));

				showNextSentence();
			} else {
				Log.d(logTag, "sentences list null");
				getLogger().logInternalError("SENTENCE_LIST_NULL", getClass().getSimpleName() + ":setListOfSentencesInConversation",
						String.valueOf(conversationId));
				exitOnError();
			}
		} catch (Exception e) {
			getLogger().logUncaughtException(e);
			exitOnError();
		}
	}

	/**
	 * A missing next conversation is treated as an error; otherwise the exit screen is opened
	 * through onConversationUpdated.
	 */
	public void onEventMainThread(ConversationUpdateEvent event) {
		try {

			if (event.getNextConversation() == null) {
				getLogger().logInternalError("NEXT_CONVERSATION_NULL", getClass().getSimpleName() + ":conversationUpdateCompleted",
						conversationId + ":" + System.currentTimeMillis());
				exitOnError();
			} else {
				onConversationUpdated(event.isUnlocked(), event.getNextConversation());
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	/**
	 * Only conversation type 1 is handled; any other type exits. With no chat boxes yet, play
	 * starts at sentence 0. Otherwise the index is set to the last displayed box and the scroll's
	 * end handler increments it, so with 3 boxes the index becomes 2 and play continues at
	 * sentence 3.
	 */
	void showNextSentence() {

		if (conversation.getConversationType() == 1) {

			int chatBoxCount = conversationLayout.getChildCount();
			if (chatBoxCount == 0) {
				currentSentenceIndex = 0;
				sentenceIndexCounter.set(currentSentenceIndex);
				startConversation();
			} else {
				currentSentenceIndex = chatBoxCount - 1;
				sentenceIndexCounter.set(currentSentenceIndex);
				scrollToChatBottom();
			}
		}
		else{
			exitOnError();
		}
	}

	/**
	 * Speaker 0 is the user: the answer area is filled and slid in. Any other speaker gets a left
	 * chat box that is added and scrolled to; that scroll's end moves on to the next sentence
	 * without user input.
	 */
	void startConversation() {

		Sentence sentence = getCurrentSentence();
		if (sentence == null) {
			getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName() + ":startConversation",
					currentSentenceIndex + ":" + currentSentenceId + ":" + System.currentTimeMillis());
			exitOnError();
		} else {

			currentSentence = sentence;
			speaker = currentSentence.getSpeaker();
			currentSentenceId = currentSentence.getId();
			if (speaker != 0) {
				prepareBotChatBox();
				addChatBox();
				scrollToChatBottom();
				updateProgressText();
			} else {
				speechStartTime = System.currentTimeMillis();
				prepareAnswerArea();
				// Posted so the callout is laid out before its height is read; the travel is the
				// callout height plus half the avatar height, for example 400 + 120/2 = 460 px.
				calloutLayout.post(new Runnable() {
					@Override
					public void run() {
						slideInAnimation.setMarginStart(calloutLayout.getHeight() + youImage.getHeight() / 2);
						slideInAnimation.prepareScroll(calloutLayout.getHeight() + youImage.getHeight() / 2);
						conversationScrollView.startAnimation(slideInAnimation);
					}
				});

			}
		}
	}

	@Override
	public Sentence getCurrentSentence() {
		getLogger().logDebug(logTag, "getCurrentSentence " + sentenceIndexCounter.get());
		return (sentences != null) ? sentences.get(currentSentenceIndex) : null;
	}

	/**
	 * Inflates a fresh left chat box into chatLayout and botChatLayout, to be attached by
	 * addChatBox.
	 */
	void prepareBotChatBox() {
		getLogger().logDebug(logTag, "prepareBotChatBox " + sentenceIndexCounter.get());
		chatLayout = (RelativeLayout) getWindow().getLayoutInflater().inflate(R.layout.left_chat, null);
		instructionText = (TextView) chatLayout.findViewById(R.id.leftChatInstructionText);
		targetText = (CustomTextView) chatLayout.findViewById(R.id.leftChatTargetText);
		characterImage = (ImageView) chatLayout.findViewById(R.id.leftChatCharacter);
		// The speaker number indexes the character image array, so it must be within its bounds.
		characterImage.setImageResource(CharacterCatalog.conversationImages[speaker]);

		botChatLayout = chatLayout;
		instructionText.setText(currentSentence.getFromText());
		targetText.setText(currentSentence.getTargetTextToDisplay());

	}

	/**
	 * A new scroll animation is made for each box; its end, handled in onAnimationEnd, is what
	 * advances the index.
	 */
	void addChatBox() {
		getLogger().logDebug(logTag, "addChatBoxToConversation " + sentenceIndexCounter.get());
		conversationLayout.addView(chatLayout);
		state = ActivityDragDropWithoutTTS.ConversationState.CHAT_BOX_ADDED;
		chatBoxAnimation = new SmoothScrollAnimation(conversationScrollView);
		chatBoxAnimation.setDuration(500);
		chatBoxAnimation.setAnimationListener(this);
	}

	/**
	 * The 300 ms delay lets the new box be measured before its height is read; the scroll distance
	 * is that height plus top padding. isAdvancePending stays true until the handler after the
	 * scroll clears it.
	 */
	void scrollToChatBottom() {
		isAdvancePending = true;
		conversationScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				chatBoxAnimation.prepareScroll((chatLayout.getHeight() + chatLayout.getPaddingTop()));
				conversationScrollView.startAnimation(chatBoxAnimation);
			}
		}, 300);
	}

	/**
	 * Clears every row list and view from the previous user sentence before building buttons; a
	 * null compare text builds no buttons.
	 */
	void prepareAnswerArea() {

		hindiText.setText(currentSentence.getFromText());

		String translation = currentSentence.getTargetTextToCompare();

		answerButtonLayout.removeAllViews();
		chatBox.removeAllViews();

		chatRows.clear();
		answerRows.clear();
		feedbackRows.clear();
		responseIndices.clear();

		if (translation != null) {
			words = translation.split(" ");
			createAnswerButtons();
		}

		calloutLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Answer rows are centred, and each new row goes below the last.
	 */
	private void addAnswerRow() {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_HORIZONTAL);
		row.setLayoutParams(lp);
		answerButtonLayout.addView(row);
		answerRows.add(row);
	}

	// A chat row tagged 0 still accepts buttons; 1 marks it as full.
	private void addChatRow() {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout row = new LinearLayout(this);
		row.setTag(0);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(lp);
		chatBox.addView(row);
		chatRows.add(row);
	}

	/**
	 * Each button's planned width goes in the buttonWidth tag because newly created buttons are
	 * not measured yet; the plain tag keeps the word's position in the sentence so the order
	 * survives the shuffle.
	 */
	private void createAnswerButtons() {

		int rowIndex = 0;
		addAnswerRow();
		addChatRow();

		// Read at call time, so it is the width from the last layout pass.
		int rowWidth = answerButtonLayout.getWidth();
		ArrayList<Button> allButtons = new ArrayList<Button>();
		for (int i = 0; i < words.length; i++) {

			// For example, with padding 20, 15 per character and a minimum of 100, the word "fine"
			// gives 20 + 60 = 80, raised to 100, while "because" gives 125.
			int charWidth = words[i].length() * charWidthMultiplier;
			int buttonWidth = buttonPaddingLR + charWidth;
			Button b = new Button(this);
			b.setText(words[i]);
			b.setTextColor(Color.WHITE);
			b.setTag(R.id.textButton, 1);
			b.setBackgroundResource(R.drawable.pink_button);
			LayoutParams buttonParams;
			if (buttonWidth < minButtonWidth) {
				buttonParams = new LayoutParams(minButtonWidth, buttonHeight);
				buttonParams.setMargins(0, 0, buttonMargin, buttonMargin);
				b.setTag(R.id.buttonWidth, minButtonWidth);
			} else {
				buttonParams = new LayoutParams(buttonWidth, buttonHeight);
				buttonParams.setMargins(0, 0, buttonMargin, buttonMargin);
				b.setTag(R.id.buttonWidth, buttonWidth);
			}
			b.setLayoutParams(buttonParams);
			b.setPadding(0, 0, 0, buttonPaddingBottom);
			b.setTag(i);
			b.setOnClickListener(this);
			allButtons.add(b);
		}
		Collections.shuffle(allButtons);
		// A new row starts whenever the free width left in the current row is smaller than the
		// next button's planned width.
		for (int j = 0; j < allButtons.size(); j++) {

			if ((rowWidth - getRowContentWidth(answerRows.get(rowIndex))) < (Integer) allButtons.get(j).getTag(
					R.id.buttonWidth)) {
				rowIndex++;
				addAnswerRow();
			}
			answerRows.get(rowIndex).addView(allButtons.get(j));
		}
	}

	/**
	 * Sums planned widths plus one margin per button; buttons of 100 and 125 with a margin of 10
	 * give 245.
	 */
	int getRowContentWidth(LinearLayout row) {
		int margin = buttonMargin;
		int rowWidth = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			rowWidth += (Integer) row.getChildAt(i).getTag(R.id.buttonWidth) + margin;
		}
		return rowWidth;
	}

	/**
	 * Shows the 1-based position, such as 3/8 for index 2 of eight sentences.
	 */
	void updateProgressText() {
		progressText.setText((currentSentenceIndex + 1) + "/" + sentences.size());
	}

	/**
	 * Hides the tapped answer button instead of removing it, so the answer rows keep their layout
	 * and the button can be shown again, and puts a copy in the first chat row with room. Widths
	 * here are measured, since tapped buttons are already laid out.
	 */
	private void moveToChatBox(View v) {

		int rowWidth = chatBox.getWidth() - (int) getResources().getDimension(R.dimen.chatBox_padding);
		int btnWidth = v.getWidth();
		v.setVisibility(View.INVISIBLE);

		// When the last row is rejected, a new row is appended and the loop, whose bound grows
		// with the list, visits it next, where the empty-row rule lets it take the button. With
		// 600 px usable and 500 px used, a 120 px button marks that row full and moves on.
		for (int i = 0; i < chatRows.size(); i++) {

			// A row takes the button only if its free width is strictly greater than the button
			// width, or the row is empty, and its tag is still 0.
			if ((rowWidth - getChatRowWidth(chatRows.get(i)) > btnWidth || chatRows.get(i).getChildCount() == 0)
					&& (Integer) chatRows.get(i).getTag() == 0) {
				chatRows.get(i).addView(createChatButton(v));
				break;
			} else {
				chatRows.get(i).setTag(1);
				if (i == chatRows.size() - 1) {
					addChatRow();
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Only logs; the sentence state stays in fields across pauses.
		super.onPause();
		getLogger().logDebug(logTag, "onPause");
	}

	@Override
	public void onClick(View v) {

		try {
			// Quit buttons are matched by id; any other view reaches onAnswerTapped only if it
			// carries the textButton tag and answers are not locked.
			switch (v.getId()) {
			case R.id.quitBoxYesButton: {
				try {
					getLogger().recordEvent("QUIT_BOX_YES",
							"conversationID=" + conversationId + ":" + "currentSentenceID=" + currentSentenceId);
				} catch (Exception e) {
					getLogger().logCaughtException(e);
				}

				// Yes closes the popup before leaving for the conversation list.
				quitPopup.dismiss();
				openConversationList();

				break;
			}

			case R.id.quitBoxNoButton: {
				try {
					getLogger().recordEvent("QUIT_BOX_NO",
							"conversationID=" + conversationId + ":" + "currentSentenceID=" + currentSentenceId);
				} catch (Exception e) {
					getLogger().logCaughtException(e);
				}
				quitPopup.dismiss();
				break;
			}
			default: {
				if (v.getTag(R.id.textButton) != null && !isAnswerLocked) {
					onAnswerTapped(v);
				}
			}
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	/**
	 * A button's grandparent tells where it sits: under answerButtonLayout it moves to the chat
	 * box, under chatBox it goes back. Going back shows the hidden original again, found by its
	 * word index tag, and reopens the row to new buttons.
	 */
	private void onAnswerTapped(View v) {

		if (isFirstDrag) {
			dragStartTime = System.currentTimeMillis();
			getLogger().recordEvent("DRAG_DROP_STARTED", conversationId + ":" + currentSentenceId + ":" + dragStartTime);
			isFirstDrag = false;
		}
		if (v.getParent().getParent() == answerButtonLayout) {
			moveToChatBox(v);
		} else if (v.getParent().getParent() == chatBox) {
			answerButtonLayout.findViewWithTag(v.getTag()).setVisibility(View.VISIBLE);
			LinearLayout row = (LinearLayout) v.getParent();
			row.setTag(0);
			row.removeView(v);
		}
		// Once the placed count equals the word count, the answer locks and goes for analysis, so
		// the last tap submits without a confirm step.
		if (isAllAnswered()) {
			isAnswerLocked = true;
			collectResponse();
			submitResponse();
		}
	}

	/**
	 * Counts placed buttons across all chat rows; a three-word sentence needs three placed
	 * buttons.
	 */
	private boolean isAllAnswered() {
		int childCount = 0;
		boolean isAllAnswered = false;
		for (int i = 0; i < chatRows.size(); i++)
			childCount += chatRows.get(i).getChildCount();
		if (childCount == words.length)
			isAllAnswered = true;
		return isAllAnswered;
	}

	/**
	 * The copy takes the tapped button's measured width, text and word index, and listens on this
	 * activity so tapping it sends the word back.
	 */
	private Button createChatButton(View v) {

		LayoutParams btnParams = new LayoutParams(v.getWidth(), buttonHeight);
		btnParams.setMargins(0, 0, buttonMargin, buttonMargin);

		Button chatButton = new Button(this);
		chatButton.setTag(R.id.textButton, 1);
		chatButton.setTag(v.getTag());
		chatButton.setText(((Button) v).getText());
		chatButton.setTextColor(Color.WHITE);
		chatButton.setBackgroundResource(R.drawable.pink_button);
		chatButton.setPadding(0, 0, 0, buttonPaddingBottom);
		chatButton.setLayoutParams(btnParams);
		chatButton.setOnClickListener(this);
		return chatButton;
	}

	/**
	 * Measured widths plus one margin per child; unlike getRowContentWidth it relies on laid-out
	 * buttons.
	 */
	int getChatRowWidth(LinearLayout row) {

		int margin = buttonMargin;
		int rowWidth = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			rowWidth += row.getChildAt(i).getWidth() + margin;
		}
		return rowWidth;
	}

	private void collectResponse() {

		for (int i = 0; i < chatRows.size(); i++) {
			for (int j = 0; j < chatRows.get(i).getChildCount(); j++) {
				int wordIndex = (Integer) chatRows.get(i).getChildAt(j).getTag();
				responseIndices.add(wordIndex);
				chatRows.get(i).setTag(0);
			}
		}
	}

	/**
	 * Bundles the placed order, the partial-correct list and the words, and runs the analyzer for
	 * the current sentence on the thread pool.
	 */
	private void submitResponse() {
		Bundle args = new Bundle();

		args.putIntegerArrayList("response", responseIndices);
		args.putIntegerArrayList("partiallyCorrect", partiallyCorrectIndices);
		args.putStringArray("words", words);
		new UserResponseAnalyzer(this, getCurrentSentence()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}

	@Override
	public void onAnalysisResult(int result,int sentenceScore,String matchedText,List<Integer> matchedIndices){

		try{
			this.sentenceScore = sentenceScore;
			scoreCircle.setText(sentenceScore +"");
			addScore(sentenceScore);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					showFeedback();
				}
			}, 300);
		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Zero scores change nothing. The divisor is every user sentence, not just those answered so
	 * far, so the score only rises: with 4 user sentences and scores 80 then 60, score goes 20
	 * then 35.
	 */
	private void addScore(int sentenceScore) {
		getLogger().logDebug(logTag, "evaluateSentenceScore " + sentenceIndexCounter.get());
		if (sentenceScore > 0) {
			if (getUserSentenceCount() > 0) {
				scoreSum += sentenceScore;

				score = scoreSum / userSentenceCount;
			} else {
				getLogger().logInternalError("USER_SENTENCE_NO_ZER0", "", conversationId + ":" + currentSentenceId);
			}
		}
	}

	/**
	 * Animates the bar from its current progress to the score over 500 ms with this activity as
	 * the progress callback; the end of the animation writes the percentage text.
	 */
	private void animateScoreBar(float score) {
		ProgressCallbackAnimation anim = new ProgressCallbackAnimation(scoreBar, scoreBar.getProgress(),
				score, this);
		anim.setDuration(500);
		anim.setAnimationListener(this);
		scoreBar.startAnimation(anim);
	}

	/**
	 * Feedback rows go into chatBox after its word rows are removed.
	 */
	private void addResponseRow() {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		chatBox.addView(row);
		feedbackRows.add(row);
	}

	/**
	 * Replaces the placed words with the full compare text, its width limited to the chat box
	 * minus padding. No correct words colors it all wrong with the incorrect sound, all words
	 * correct colors it all right, and anything between colors word by word with the correct
	 * sound.
	 */
	void showFeedback() {

		int maxWidth = chatBox.getWidth() - (int) getResources().getDimension(R.dimen.chatBox_padding);

		chatBox.removeAllViews();
		addResponseRow();
		TextView response = new TextView(this);
		response.setBackgroundColor(getResources().getColor(R.color.chatboxBackground));
		response.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT));
		response.setTextSize(19);

		if (partiallyCorrectIndices.size() == 0) {
			response.setText(currentSentence.getTargetTextToCompare());
			response.setTextColor(getResources().getColor(R.color.wrongText));
			playSound(R.raw.conversationpage_incorrect1);
		} else if (partiallyCorrectIndices.size() == words.length) {
			response.setText(currentSentence.getTargetTextToCompare());
			response.setTextColor(getResources().getColor(R.color.correctText));
			playSound(R.raw.conversationpage_correct1);
		} else {
			response.setText(currentSentence.getTargetTextToCompare(), TextView.BufferType.SPANNABLE);
			colorWords((Spannable) response.getText(), partiallyCorrectIndices);
			playSound(R.raw.conversationpage_correct1);
		}


		feedbackRows.get(0).addView(response);
		flipCharacterOut();
	}

	/**
	 * Rotates the avatar 90 degrees in 50 ms, hides it, takes 90 back off its Y rotation so the
	 * next sentence shows it unturned, then runs the loader step.
	 */
	public void flipCharacterOut() {

		AnimationBuilders.objectAnimator().rotate(youImage, 0F, 90F).duration(50).listener(new AnimationBuilder.EndListener() {
			@Override
			public void onEnd() {
				youImage.setVisibility(View.INVISIBLE);
				youImage.setRotationY(youImage.getRotationY() - 90);
				showLoaderAnimation();
			}
		}).start();
	}

	/**
	 * Shows the loader in grey and rotates it from 90 to 180 degrees in 50 ms; the end of that
	 * rotation shows the result.
	 */
	public void showLoaderAnimation() {

		loader.setVisibility(View.VISIBLE);
		loader.setStroke_color(R.color.grey1);
		AnimationBuilders.objectAnimator().rotate(loader, 90F, 180f).duration(50).listener(new AnimationBuilder.EndListener() {
			@Override
			public void onEnd() {
				showFeedbackResult();
			}
		}).start();

	}

	/**
	 * A score of 0 fills the loader ring in the wrong-tick color at once and draws a cross; any
	 * other score keeps the ring grey and draws the tick.
	 */
	private void showFeedbackResult() {

		youImage.setVisibility(View.INVISIBLE);
		if (sentenceScore == 0) {

			loader.setVisibility(View.VISIBLE);
			loader.setStroke_color(R.color.wrongTick);
			AnimationBuilders.objectAnimator().property(loader, "sweep_angle", 0, -360).duration(0).start();
		}

		if (sentenceScore == 0) {

			showCrossMark();

		} else {
			loader.setStroke_color(R.color.grey1);
			showCorrectTick();
		}
	}

	/**
	 * Colors the score circle with greenMain and starts the tick with the circle and loader.
	 */
	private void showCorrectTick() {

		tickMark.setVisibility(View.VISIBLE);
		scoreCircle.setTextColor(getResources().getColor(R.color.greenMain));
		tickMark.start(tickMark, scoreCircle, loader, -360);
	}


	/**
	 * Colors the score circle with wrongText and starts the cross with the circle.
	 */
	private void showCrossMark() {

		crossMark.setVisibility(View.VISIBLE);
		scoreCircle.setTextColor(getResources().getColor(R.color.wrongText));
		crossMark.start(crossMark, scoreCircle);
	}

	/**
	 * Animates the score bar, then 200 ms later logs the finish and slides the answer area out by
	 * the same distance it slid in; the slide-out end continues in resetForNextSentence.
	 */
	public void onDragDropFinished() {

		try {
			// A bar failure is only logged, so the slide-out still runs.
			animateScoreBar(score);
		} catch (Exception e) {
			getLogger().logCaughtException(e);
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				speechEndTime = System.currentTimeMillis();
				getLogger().recordEvent(
						"DRAG_DROP_FINISHED",
						"conversationID=" + conversationId + ":" + "currentSentenceID=" + currentSentenceId + ":"
								+ "speechEndedTime" + speechEndTime + ":" + "score=" + sentenceScore);

				// slides the callout view out
				slideOutAnimation.setMarginTravel(calloutLayout.getHeight() + youImage.getHeight() / 2);

				conversationScrollView.startAnimation(slideOutAnimation);
			}
		}, 200);
	}

	@Override
	void openConversationList() {
		Intent i = new Intent(getBaseContext(), ActivityListOfConversationPage.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(i);
		overridePendingTransition(R.anim.activity_coming_from_left, R.anim.activity_going_right);
		finish();
	}

	@Override
	public void onDismiss() {
		try {
			if (isQuitPending) {
				slideInAnimation.setMarginStart(calloutLayout.getHeight() + youImage.getHeight() / 2);
				slideInAnimation.prepareScroll(calloutLayout.getHeight() + youImage.getHeight() / 2);
				conversationScrollView.startAnimation(slideInAnimation);
			} else {
				prepareUserChatBox();
				addChatBox();
				showUserTargetText();
				scrollToChatBottom();
				updateProgressText();
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	/**
	 * Inflates a right chat box into chatLayout with the prompt text and an empty target text,
	 * filled later by showUserTargetText.
	 */
	private void prepareUserChatBox() {
		getLogger().logDebug(logTag, "prepareUserChatBox " + sentenceIndexCounter.get());
		chatLayout = (RelativeLayout) getWindow().getLayoutInflater().inflate(R.layout.right_chat, null);
		instructionText = (TextView) chatLayout.findViewById(R.id.rightChatInstructionText);
		targetText = (CustomTextView) chatLayout.findViewById(R.id.rightChatTargetText);
		rightChatLayout = (LinearLayout) chatLayout.findViewById(R.id.rightChatLinearLayout);
		characterImage = (ImageView) chatLayout.findViewById(R.id.rightChatCharacter2);
		characterImage.setImageResource(CharacterCatalog.conversationImages[speaker]);
		instructionText.setText(currentSentence.getFromText());
		targetText.setText("");
	}

	/**
	 * Colors the display text with the same three cases as showFeedback, reading
	 * partiallyCorrectIndices before the next slide-in clears it.
	 */
	private void showUserTargetText() {
		if (partiallyCorrectIndices.size() == 0) {
			targetText.setText(currentSentence.getTargetTextToDisplay());
			targetText.setTextColor(getResources().getColor(R.color.wrongText));
		} else if (partiallyCorrectIndices.size() == words.length) {
			targetText.setText(currentSentence.getTargetTextToDisplay());
			targetText.setTextColor(getResources().getColor(R.color.correctText));
		} else {
			targetText.setText(currentSentence.getTargetTextToDisplay(), TextView.BufferType.SPANNABLE);
			colorWords((Spannable) targetText.getText(), partiallyCorrectIndices);
		}
	}
	void colorWords(Spannable text, List<Integer> partiallyCorrectIndices) {

		String checkText = text.toString();
		String[] separateWords = checkText.split(" ");
		int start = 0;
		for (int i = 0; i < separateWords.length; i++) {
			int end = start + separateWords[i].length();
			if (partiallyCorrectIndices.contains(i)) {
				text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.correctText)), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wrongText)), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// Skips the one space after each word.
			start = end + 1;
		}
	}

	/**
	 * Runs at the slide-out end: restores the avatar, hides the result marks and score circle,
	 * unlocks taps, adds and scrolls to the user's chat box, then saves the sentence response.
	 */
	void resetForNextSentence() {

		try {
			youImage.setVisibility(View.VISIBLE);
			loader.setVisibility(View.INVISIBLE);
			tickMark.setVisibility(View.INVISIBLE);
			crossMark.setVisibility(View.INVISIBLE);
			scoreCircle.setVisibility(View.INVISIBLE);

			isAnswerLocked = false;
			prepareUserChatBox();
			addChatBox();
			showUserTargetText();
			scrollToChatBottom();
			updateProgressText();
			saveSentenceResponse();
		}catch(Exception e){

		}
	}
	/**
	 * Stores the three millisecond timestamps for the sentence with the current time in whole
	 * seconds; a database error is logged and play continues.
	 */
	private void saveSentenceResponse() {

		try {
			SentenceResponse sentenceResponse = new SentenceResponse();
			sentenceResponse.initialize(currentSentence, speechStartTime, dragStartTime, speechEndTime,
                    System.currentTimeMillis() / 1000L);
			getDatabaseHelper().getSentenceResponseDao().create(sentenceResponse);
		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * Runs after each chat box scroll; moving past the last index completes the conversation, as
	 * when index 7 becomes 8 in an eight-sentence list.
	 */
	void proceedToNextSentence() {

		getLogger().logDebug(logTag, "proceedToNextSentence");
		currentSentenceIndex++;
		sentenceIndexCounter.set(currentSentenceIndex);
		if (currentSentenceIndex == sentences.size()) {
			completeConversation();
		} else {
			startConversation();
		}
	}

	/**
	 * Recomputes the average and keeps the larger of it and the current score, logs completion,
	 * with an extra analytics event for conversation 1, then saves score and stars in a background
	 * task on the default executor.
	 */
	private void completeConversation() {

		if (conversation != null) {
			conversationCompleted = true;
			if ((scoreSum / userSentenceCount) > score) {
				score = (scoreSum / userSentenceCount);

			}

			if (conversationId == 1) {
				Bundle bundle = new Bundle();
				bundle.putInt("CONVERSATION", conversationId);
				bundle.putInt("SCRIPT", getScript());
				bundle.putInt("ONOFF", getOnOffMode());
				AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext(),
						"YOUR_FACEBOOK_APP_ID");

				logger.logEvent("CONVERSATION_COMPLETED", bundle);
			}

			getLogger().recordEvent("CONVERSATION_COMPLETED", "conversationID=" + String.valueOf(conversationId));

			(new ConversationResultTask(getApplicationContext(), score, starCount)).execute(conversation);

		} else {
			getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":startConversation",
					conversationId + ":" + System.currentTimeMillis());
			exitOnError();
		}
	}

	/**
	 * Records the end time so onStop keeps it, reports activation, and 1500 ms later opens the
	 * exit page with this and the next conversation and the unlock flag, then finishes.
	 */
	void onConversationUpdated(final boolean isUnlock, final Conversation nextConversation) {

		conversationCompleted = true;
		conversationEndTime = System.currentTimeMillis();

		RetentionTracker.forContext(this).reportL2Activation();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (conversationId == 1) {
						getMixpanel().track("CONVERSATION_COMPLETED", (JSONObject) null);
					}
				} catch (Exception e) {
					getLogger().logCaughtException(e);
				}

				Intent i = new Intent(getBaseContext(), ActivityDragDropExitPage.class);
				i.putExtra("conversation", conversation);
				i.putExtra("conversationID", conversationId);
				i.putExtra("isUnlock", isUnlock);
				i.putExtra("nextConversation", nextConversation);
				startActivity(i);
				overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
				finish();
			}
		}, 1500);
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		getLogger().logDebug(logTag, "onAnimationEnd " + String.valueOf(animation.getClass()));
		try {
			if (animation instanceof SmoothScrollAnimation) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							isAdvancePending = false;
							proceedToNextSentence();
						} catch (Exception e) {
						}
					}
				}, 500);
			} else if (animation instanceof MarginSlideAnimation) {
				getLogger().logDebug(logTag, "Slide out ends " + sentenceIndexCounter);
				resetForNextSentence();
				isSlideInDone = false;
				isFirstDrag = true;
			} else if (animation instanceof ScrollSlideAnimation) {

				isSlideInDone = true;
				partiallyCorrectIndices.clear();
				getLogger().logDebug(logTag, "Slide in ends " + sentenceIndexCounter);
			}else if(animation instanceof ProgressCallbackAnimation){
				// The text changes only when the bar finishes, for example to 35%.
				scoreText.setText(String.valueOf(score)+"%");

			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touch handling to the views.
		return false;
	}

	@Override
	public boolean isReviewMode() {
		return dragDisabled;
	}

	@Override
	public void onBackPressed() {
		// Back never leaves directly; it opens the quit popup.
		try {
			showQuitBox();
		} catch (Exception e) {
			getLogger().logCaughtException(e);
		}
	}

	void showQuitBox() {
		getLogger().logDebug(logTag, "showQuitBox");
		// Showing is posted to the root view, so it runs after pending work on the main thread.
		findViewById(R.id.twoWayConversation).post(new Runnable() {
			public void run() {
				quitPopup.showAtLocation((View) findViewById(R.id.twoWayConversation), Gravity.CENTER, 0, 0);
			}
		});

	}

	/**
	 * Counts user sentences only if none were counted yet; with no sentences it returns the count
	 * unchanged.
	 */
	private int getUserSentenceCount() {

		if (userSentenceCount <= 0) {
			if (sentences == null || sentences.size() == 0) {
				return userSentenceCount;
			}
			for (Sentence s : sentences) {
				if (s.getSpeaker() == 0) {
					userSentenceCount++;
				}
			}
			return userSentenceCount;
		} else {
			return userSentenceCount;
		}
	}

	/**
	 * Values stored in state as the activity is created, resumed and adds chat boxes.
	 */
	enum ConversationState {
		CREATED, FEEDBACK, CHAT_BOX_ADDED, PRE_PROCESS, RESUMED;
	}

	@Override
	public void updateStars(float newScore, float oldScore) {

		try {
			float newPercent = (newScore / conversation.getMaxScore()) * 100f;
			float oldPercent = (oldScore / conversation.getMaxScore()) * 100f;

			if (newPercent > 90 && oldPercent <= 90) {
				starCount = 3;
				thirdStar.setImageResource(R.drawable.conversationpage_starred);
				animateStarPop(thirdStar);
				secondStar.setImageResource(R.drawable.conversationpage_starred);

				firstStar.setImageResource(R.drawable.conversationpage_starred);

			} else if (newPercent > 75 && oldPercent <= 75) {
				secondStar.setImageResource(R.drawable.conversationpage_starred);
				animateStarPop(secondStar);
				firstStar.setImageResource(R.drawable.conversationpage_starred);

				starCount = 2;

			} else if (newPercent > 60 && oldPercent <= 60) {
				starCount = 1;
				firstStar.setImageResource(R.drawable.conversationpage_starred);
				animateStarPop(firstStar);

			}
		} catch (Exception e) {
			getLogger().logUncaughtException(e);
			exitOnError();
		}
	}

	/**
	 * Drops the star 20 px into place while shrinking it from double size over 300 ms, keeping the
	 * end state.
	 */
	private void animateStarPop(View star) {
		TranslateAnimation trans = new TranslateAnimation(0, 0, -20, 0);
		ScaleAnimation scale = new ScaleAnimation(2f, 1f, 2f, 1f);
		AnimationBuilders.animationSet().add(star, trans, scale).duration(300).interpolator(new AccelerateInterpolator()).fillAfter(true).start();
	}

	/**
	 * Plays at 0.75 volume only when the sound setting is on.
	 */
	private void playSound(int sound) {
		if (isSoundOn()) {
			SoundPlayer.getInstance(getApplicationContext()).play(this, sound, 0.75F, 0);
		}
	}

	/**
	 * Receiving this event starts the finish sequence for the current answer.
	 */
	public void onEventMainThread(CheckCompletedEvent event) {
		onDragDropFinished();
	}

}
