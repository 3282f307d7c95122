/*
 * Runs one conversation lesson as a chat. Bot lines are added as left chat boxes and passed to
 * speak. For each user line, the learner rebuilds the sentence by tapping shuffled word buttons
 * into a chat box. Sentences load off the main thread and arrive through EventBus, which onStart
 * registers before onResume starts the load and onStop unregisters. Progress is driven by
 * animation and speech callbacks: a finished scroll speaks a bot line or advances past a user
 * line, the slide-in opens the answer area, the analyzer result shows feedback, and the slide-out
 * adds the user's colored chat box. currentIndex, sentences and the running score are shared by
 * all these callbacks, and finishing the last sentence starts a result task whose event opens the
 * exit page.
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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.events.CheckCompletedEvent;
import com.torrenia.englishdost2.events.ConversationUpdateEvent;
import com.torrenia.englishdost2.events.SentenceListEvent;
import com.torrenia.englishdost2.background.ConversationResultTask;
import com.torrenia.englishdost2.background.SentenceLoadTask;
import com.torrenia.englishdost2.background.UserResponseAnalyzer;
import com.torrenia.englishdost2.customViews.CrossMark;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.customViews.Loader;
import com.torrenia.englishdost2.customViews.TickMark;
import com.torrenia.englishdost2.animations.AnimationBuilder;
import com.torrenia.englishdost2.animations.AnimationBuilders;
import com.torrenia.englishdost2.animations.ProgressCallbackAnimation;
import com.torrenia.englishdost2.animations.ScrollSlideAnimation;
import com.torrenia.englishdost2.animations.MarginSlideAnimation;
import com.torrenia.englishdost2.animations.SmoothScrollAnimation;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.db.SentenceResponse;
import com.torrenia.englishdost2.helpers.SoundPlayer;
import com.torrenia.englishdost2.helpers.TTSDebugObject;
import com.torrenia.englishdost2.media.CharacterCatalog;
import com.torrenia.englishdost2.media.RetentionTracker;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * The activity is its own click, animation and popup-dismiss listener, so its handlers tell
 * callers apart by view id, view tag or animation type.
 */
public class ActivityDragDropTTS extends ActivityTtsBase implements View.OnClickListener, View.OnTouchListener, Animation.AnimationListener, PopupWindow.OnDismissListener {

	RelativeLayout leftChatLayout;
	LinearLayout chatBox;

	ScrollView conversationScroll;

	LinearLayout conversationLayout;
	RelativeLayout chatLayout;

	ScrollSlideAnimation slideInAnimation;
	MarginSlideAnimation slideOutAnimation;

	RelativeLayout quitBox;
	Button quitYesButton, quitNoButton;
	PopupWindow quitPopup;

	/**
	 * Running average shown on the score bar and in scoreText with a percent sign: totalScore
	 * divided by the number of user sentences, in integer division.
	 */
	int score;
	/**
	 * Sum of the positive sentence scores received so far.
	 */
	int totalScore;
	/**
	 * Star count from 0 to 3, set only in updateStars when a threshold is crossed; passed to the
	 * result task and written to the end log.
	 */
	int stars;
	/**
	 * 0 marks a user sentence; any other value is a bot speaker and indexes
	 * CharacterCatalog.conversationImages.
	 */
	int currentSpeaker;
	List<Sentence> sentences;
	/**
	 * Number of sentences whose speaker is 0, used as the divisor for the average score.
	 */
	int userSentenceCount;

	/**
	 * Logging variables
	 */
	long conversationStartTime, conversationEndTime;

	boolean isOnline;
	ActivityState state;
	long dragStartTime, dragEndTime, speechStartTime;

	/**
	 * Set once the first resume has started the sentence load, so later resumes don't start
	 * another load.
	 */
	boolean isLoaded;

	boolean isSlideOutPending;

	/**
	 * Mirrors currentIndex for the debug log lines.
	 */
	AtomicInteger indexTracker;

	/**
	 * UI Related Models
	 */
	int buttonPaddingHorizontal, buttonPaddingBottom, buttonWeight, buttonHeight, minButtonWidth, buttonMargin;

	private ProgressBar scoreBar;
	private CustomTextView scoreText, progressText;

	private ImageView firstStar, secondStar, thirdStar;

	/**
	 * Set when the last sentence finishes or the update event arrives; reported in the end log
	 * written in onStop.
	 */
	boolean isCompleted;

	/**
	 * Built anew for each chat box added; its end is what moves the conversation forward.
	 */
	SmoothScrollAnimation chatScrollAnimation;

	TextView instructionText;
	CustomTextView targetText;
	ImageView characterImage;

	protected TickMark tickMark;
	protected CrossMark crossMark;
	protected Loader loader;
	protected TextView scoreCircle;
	ImageView youImage;

	LinearLayout userChatContainer;

	enum ActivityState {
		CREATED, FEEDBACK, CHAT_BOX_ADDED, PRE_PROCESS, RESUMED;
	}

	/**
	 * Dragdrop Related Variables
	 */
	Conversation conversation;

	int conversationId;
	public Sentence currentSentence;
	int currentSentenceId;
	int sentenceScore;

	RelativeLayout calloutLayout;
	CustomTextView hindiText;

	LinearLayout answerLayout;

	/**
	 * Rows of shuffled word buttons; a new row starts when the next button does not fit in the
	 * current one.
	 */
	ArrayList<LinearLayout> answerRows = new ArrayList<>();
	/**
	 * Rows of placed words. Each row's tag is 0 while it is open and 1 once a button failed to fit
	 * in it.
	 */
	ArrayList<LinearLayout> chatBoxRows = new ArrayList<>();
	/**
	 * Holds the single feedback row; showFeedback puts its bubble at index 0.
	 */
	ArrayList<LinearLayout> botChatRows = new ArrayList<>();

	/**
	 * Word positions counted as correct. Empty means every word was wrong, a size equal to
	 * words.length means every word was right, and anything between gives per-word colors. Cleared
	 * at each slide-in end.
	 */
	ArrayList<Integer> correctIndices = new ArrayList<>();
	/**
	 * Word indices in the order the learner placed them, filled by collectResponse.
	 */
	ArrayList<Integer> responseIndices = new ArrayList<>();

	/**
	 * The compare text split on single spaces. A word's index here is the tag carried by both its
	 * answer button and its chat copy.
	 */
	String[] words;

	/**
	 * True from slide-in end until slide-out end. While it is true, onResume does nothing, so a
	 * resume during an answer does not restart the flow.
	 */
	boolean isSlideInDone = false;
	/**
	 * Set once every word is placed, so further taps are ignored until resetAfterAnswer clears it.
	 */
	boolean isAnswerLocked = false;

	/**
	 * Position in sentences. It equals sentences.size() only when the conversation is complete.
	 */
	int currentIndex = -1;

	/**
	 * Logging Related variables
	 */
	boolean isFirstDrag = true;
	private String logTag = "EXP_DRAG_DROP";

	/**
	 * Returned by isReviewMode; nothing in this class changes it.
	 */
	boolean speechMuted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without a conversation extra, the activity logs and exits at once. Otherwise the
		// parcel's id wins when positive: a parcel id of 7 with an int extra of 3 gives 7, and a
		// parcel id of 0 gives 3. The button dimensions are only read when answer buttons are
		// built later, so reading them after initViews is enough. Any exception is logged and the
		// activity exits.
		try {
			super.onCreate(savedInstanceState);

			state = ActivityState.CREATED;

			indexTracker = new AtomicInteger();

			conversation = getIntent().getParcelableExtra("conversation");
			conversationId = getIntent().getIntExtra("conversationID", 0);
			if (conversation == null) {
				getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onCreate", conversationId + ":" + System.currentTimeMillis());
				exitOnError();
				return;
			} else {
				conversationId = conversation.getId() > 0 ? conversation.getId() : conversationId;
				isLoaded = false;
				isCompleted = false;
				// The layout must be set before initViews, because that method only binds
				// views from this layout and sets up initial state.
				setContentView(R.layout.drag_drop_offline);
				initViews();
				this.buttonPaddingHorizontal = (int) getResources().getDimension(R.dimen.button_paddingLR);
				this.buttonPaddingBottom = (int) getResources().getDimension(R.dimen.button_paddingBottom);
				this.buttonWeight = (int) getResources().getDimension(R.dimen.button_weight);
				this.buttonHeight = (int) getResources().getDimension(R.dimen.button_height);
				this.minButtonWidth = (int) getResources().getDimension(R.dimen.min_button_width);
				this.buttonMargin = (int) getResources().getDimension(R.dimen.button_margin);
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}

	}

	@Override
	protected void onStop() {
		// Unregisters first, so no event reaches an activity that is stopping. conversationEndTime
		// is filled here only if completion has not already set it. The log line includes
		// currentIndex, which shows how far the learner got.
		try {
			EventBus.getDefault().unregister(this);
			super.onStop();

			if (conversationEndTime == 0) {
				conversationEndTime = System.currentTimeMillis();
			}

			String info = conversationStartTime + ":" + conversationEndTime;

			if (conversation == null)
				getLogger().recordEvent("CONVERSATION_END", info);
			else {
				info = "conversationID=" + String.valueOf(conversationId) + ":" + "conversationStartTime=" + conversationStartTime + ":conversationEndTime=" + conversationEndTime + ":conversationScore=" + score + ":conversationStar=" + stars + ":isCompleted=" + isCompleted + ":indexOfCurrentSentenceInConversation="
						+ currentIndex;
				getLogger().recordEvent("CONVERSATION_END", info);
			}
		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	/**
	 * The order matters. bindScoreViews looks up conversationScroll, and bindCalloutViews passes
	 * that view to both slide animations, so the score views must be bound first.
	 */
	void initViews() {
		bindScoreViews();
		bindCalloutViews();
		initConversationState();
		initQuitBox();
	}

	void bindScoreViews() {
		progressText = (CustomTextView) findViewById(R.id.progressText);

		scoreBar = (ProgressBar) findViewById(R.id.scoreBar);
		conversationScroll = (ScrollView) findViewById(R.id.scrollableConversationView);
		conversationLayout = (LinearLayout) findViewById(R.id.conversationLinearLayout);

		scoreText = (CustomTextView) findViewById(R.id.scoreText);
		scoreText.setText("0%");

		firstStar = (ImageView) findViewById(R.id.star1);
		secondStar = (ImageView) findViewById(R.id.star2);
		thirdStar = (ImageView) findViewById(R.id.star3);

		// Star right margins are 40%, 25% and 10% of the screen width. The float width is cast to
		// int before multiplying, so a 1080 px screen gives 432, 270 and 108 px.
		float widthInPixels = getResources().getDisplayMetrics().widthPixels;

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) firstStar.getLayoutParams();
		layoutParams.setMargins(0, 0, (int) widthInPixels * 40 / 100, 0);
		firstStar.setLayoutParams(layoutParams);

		ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) secondStar.getLayoutParams();
		layoutParams2.setMargins(0, 0, (int) widthInPixels * 25 / 100, 0);
		secondStar.setLayoutParams(layoutParams2);

		ViewGroup.MarginLayoutParams layoutParams3 = (ViewGroup.MarginLayoutParams) thirdStar.getLayoutParams();
		layoutParams3.setMargins(0, 0, (int) widthInPixels * 10 / 100, 0);
		thirdStar.setLayoutParams(layoutParams3);

		firstStar.requestLayout();
		secondStar.requestLayout();
		thirdStar.requestLayout();

	}

	void bindCalloutViews() {
		calloutLayout = (RelativeLayout) findViewById(R.id.dndCallout_layout);
		hindiText = (CustomTextView) findViewById(R.id.dndCallout_hindiText);
		chatBox = (LinearLayout) findViewById(R.id.dndCallout_chatBox);
		answerLayout = (LinearLayout) findViewById(R.id.dndCallout_answerButton_layout);

		/**
		 * @description: Crossmark and tickmark lib
		 */
		tickMark = (TickMark) findViewById(R.id.tick);
		crossMark = (CrossMark) findViewById(R.id.cross);
		loader = (Loader) findViewById(R.id.loader);
		scoreCircle = (TextView) findViewById(R.id.scoreCircle);
		youImage = (ImageView) findViewById(R.id.you);

		// The slide-out takes 600 ms at a steady pace and the slide-in takes 300 ms. Both report
		// to onAnimationEnd, which tells them apart by type.
		slideOutAnimation = new MarginSlideAnimation(conversationScroll, calloutLayout, getScreenWidth());
		slideOutAnimation.setDuration(600);
		slideOutAnimation.setInterpolator(new LinearInterpolator());
		slideOutAnimation.setAnimationListener(this);

		slideInAnimation = new ScrollSlideAnimation(conversationScroll, calloutLayout, getScreenWidth());
		slideInAnimation.setDuration(300);
		slideInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		slideInAnimation.setAnimationListener(this);
	}

	/**
	 * Resets score and index for a fresh run and keeps the screen on for the whole lesson.
	 */
	void initConversationState() {
		score = 0;
		totalScore = 0;
	
		currentIndex = 0;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The quit popup is built once and fills the screen. Both of its buttons route to onClick,
	 * which tells them apart by id.
	 */
	void initQuitBox() {
		quitBox = (RelativeLayout) (getWindow().getLayoutInflater().inflate(R.layout.quit_box, null));
		quitYesButton = (Button) quitBox.findViewById(R.id.quitBoxYesButton);
		quitNoButton = (Button) quitBox.findViewById(R.id.quitBoxNoButton);

		quitYesButton.setOnClickListener(this);
		quitNoButton.setOnClickListener(this);

		quitPopup = new PopupWindow(quitBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		quitPopup.setContentView(quitBox);
	}

	/**
	 * Screen width in pixels from the default display, passed to both slide animations.
	 */
	private int getScreenWidth() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registering here, before onResume starts the load, means the SentenceListEvent cannot
		// arrive unheard.
		EventBus.getDefault().register(this);
		getLogger().recordEvent("CONVERSATION_STARTED", "conversationID=" + String.valueOf(conversationId));
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			getLogger().logDebug(logTag, "onResume");
			// Skipped while the answer area is open, so a resume between slide-in and slide-out
			// leaves the current answer untouched.
			if (!isSlideInDone) {
				if (conversation == null) {
					getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onResume", String.valueOf(conversationId) + ":" + System.currentTimeMillis());
					exitOnError();
				} else {
					isOnline = isNetworkAvailable();
					state = ActivityState.RESUMED;
					// The first resume loads sentences. Later resumes continue from the chat boxes
					// already on screen, once the sentences have loaded.
					if (!isLoaded) {
						loadSentences();
						isLoaded = true;
					} else if (sentences == null) {
						takeHeldSentenceList();
					} else {
						resumeConversation();
					}
				}
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	/**
	 * The load task runs on the thread pool executor. Its result comes back as a SentenceListEvent
	 * handled below.
	 */
	void loadSentences() {
		getLogger().logDebug(logTag, "getListOfSentencesInTheConversation " + indexTracker.get());

		new SentenceLoadTask(conversation, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	public void onEventMainThread(SentenceListEvent event) {
		// Runs on the main thread. A failed, null or empty list exits. Setting the score bar max
		// to 100 lets the average score be used directly as progress. The start time is taken
		// here, so loading time is not counted.
		try {
			if (event.isSuccess() && event.getSentences() != null && event.getSentences().size() != 0) {
				sentences = event.getSentences();
				for (Sentence sentence : sentences) {
					if (sentence.getSpeaker() == 0) {
						userSentenceCount++;
					}
				}

				scoreBar.setMax(100);
				updateProgressText();

				conversationStartTime = System.currentTimeMillis();
				getLogger().recordEvent("SENTENCE_LIST_FETCHED", "conversationID=" + String.valueOf(conversationId));
				resumeConversation();

			} else {
				Log.d(logTag, "sentences list null");
				getLogger().logInternalError("SENTENCE_LIST_NULL", getClass().getSimpleName() + ":setListOfSentencesInConversation", String.valueOf(conversationId));
				exitOnError();
			}
		} catch (Exception e) {
			getLogger().logUncaughtException(e);
			exitOnError();
		}
	}


	/**
	 * Next Conversation Schedule
	 */
	public void onEventMainThread(ConversationUpdateEvent event) {
		// Without a next conversation there is nothing to open on the exit page, so this logs and
		// exits.
		try {
			if (event.getNextConversation() == null) {
				getLogger().logInternalError("NEXT_CONVERSATION_NULL", getClass().getSimpleName() + ":conversationUpdateCompleted", conversationId + ":" + System.currentTimeMillis());
				exitOnError();
			} else {
				onConversationUpdated(event.isUnlocked(), event.getNextConversation());
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	void resumeConversation() {
		// Only conversation type 1 is handled; other types exit. With chat boxes already on
		// screen, the index moves to the last box (4 boxes give index 3) and the scroll to it
		// re-fires the scroll-end step that continues the flow.
		if (conversation.getConversationType() == 1) {
			int count = conversationLayout.getChildCount();
			if (count == 0) {
				currentIndex = 0;
				indexTracker.set(currentIndex);
				startCurrentSentence();
			} else {
				count--;
				currentIndex = count;
				indexTracker.set(currentIndex);
				scrollToChatBox();
			}
		} else {
			exitOnError();
		}
	}

	void startCurrentSentence() {
		// Bot lines get a left chat box that is scrolled into view. User lines build the answer
		// options and then slide the callout in. The slide is posted to calloutLayout so it runs
		// after layout, when the callout and youImage have real heights. The travel is the callout
		// height plus half the avatar height: 400 and 120 px give 460.
		Sentence sentence = getCurrentSentence();
		if (sentence == null) {
			getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName() + ":startConversation", currentIndex + ":" + currentSentenceId + ":" + System.currentTimeMillis());
			exitOnError();
		} else {
			currentSentence = sentence;
			currentSpeaker = currentSentence.getSpeaker();
			currentSentenceId = currentSentence.getId();
			if (currentSpeaker != 0) {
				prepareBotChatBox();
				addChatBoxToConversation();
				scrollToChatBox();
				updateProgressText();
			} else { // User Speaker
				speechStartTime = System.currentTimeMillis();
				showAnswerOptions();
				calloutLayout.post(new Runnable() {

					@Override
					public void run() {
						slideInAnimation.setMarginStart(calloutLayout.getHeight() + youImage.getHeight() / 2);
						slideInAnimation.prepareScroll(calloutLayout.getHeight() + youImage.getHeight() / 2);
						conversationScroll.startAnimation(slideInAnimation);
					}
				});
			}
		}
	}

	@Override
	public Sentence getCurrentSentence() {
		getLogger().logDebug(logTag, "getCurrentSentence " + indexTracker.get());
		return (sentences == null) ? null : sentences.get(currentIndex);
	}

	void prepareBotChatBox() {
		// Inflates a new left chat box each time and makes it chatLayout, which
		// addChatBoxToConversation and scrollToChatBox use next.
		getLogger().logDebug(logTag, "prepareBotChatBox " + indexTracker.get());
		leftChatLayout = (RelativeLayout) (getWindow().getLayoutInflater().inflate(R.layout.left_chat, null));
		instructionText = (TextView) leftChatLayout.findViewById(R.id.leftChatInstructionText);
		targetText = (CustomTextView) leftChatLayout.findViewById(R.id.leftChatTargetText);
		characterImage = (ImageView) leftChatLayout.findViewById(R.id.leftChatCharacter);

		characterImage.setImageResource(CharacterCatalog.conversationImages[currentSpeaker]);
		chatLayout = leftChatLayout;

		instructionText.setText(currentSentence.getFromText());
		targetText.setText(currentSentence.getTargetTextToDisplay());
	}

	void addChatBoxToConversation() {
		// Each new box gets its own SmoothScrollAnimation with this as listener, so the end of its
		// scroll drives the next step.
		getLogger().logDebug(logTag, "addChatBoxToConversation " + indexTracker.get());
		conversationLayout.addView(chatLayout);
		state = ActivityState.CHAT_BOX_ADDED;

		chatScrollAnimation = new SmoothScrollAnimation(conversationScroll);
		chatScrollAnimation.setDuration(500);
		chatScrollAnimation.setAnimationListener(this);
	}

	void scrollToChatBox() {
		// The 300 ms delay gives the new box time to be measured. The scroll distance is its
		// height plus its top padding.
		conversationScroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				chatScrollAnimation.prepareScroll(chatLayout.getHeight() + chatLayout.getPaddingTop());
				conversationScroll.startAnimation(chatScrollAnimation);
			}
		}, 300);
	}

	/**
	 * DragDrop Related Methods
	 */

	void showAnswerOptions() {
		// Clears every row and index list left from the previous user sentence before building
		// buttons; correctIndices is cleared at slide-in end instead. The callout is shown even
		// when the compare text is null and no buttons are built.
		hindiText.setText(currentSentence.getFromText());
		String answer = currentSentence.getTargetTextToCompare();
		answerLayout.removeAllViews();
		chatBox.removeAllViews();
		this.chatBoxRows.clear();
		this.answerRows.clear();
		this.botChatRows.clear();
		this.responseIndices.clear();
		if (answer != null) {
			words = answer.split(" ");
			layoutAnswerButtons();
		}
		calloutLayout.setVisibility(View.VISIBLE);
	}

	private void addAnswerRow() {
		// The row goes into both answerLayout and answerRows, so row indices match between the
		// two.
		LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setLayoutParams(rowLayoutParams);
		answerLayout.addView(layout);
		answerRows.add(layout);
	}

	private void addChatBoxRow() {
		// A left-aligned row with tag 0, which marks it as open for moveToChatBox.
		LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = new LinearLayout(this);
		layout.setTag(0);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(rowLayoutParams);
		chatBox.addView(layout);
		chatBoxRows.add(layout);
	}

	private void layoutAnswerButtons() {
		// Width is letters times buttonWeight plus horizontal padding, raised to minButtonWidth if
		// smaller. With weight 20 and padding 30, the word "I" gives 50 and would use an 80
		// minimum. Each button is tagged with its word index before the shuffle, so the tag always
		// names its word. During wrapping, a row of widths 200 and 150 with 10 px margins in a 600
		// px layout leaves 230, so a 240 button starts a new row.
		int currentRowIndex = 0;
		addAnswerRow();
		addChatBoxRow();
		int layoutWidth = answerLayout.getWidth();
		ArrayList<Button> answerButtons = new ArrayList<Button>();

		for (int i = 0; i < words.length; i++) {
			int buttonWidth = words[i].length() * buttonWeight + buttonPaddingHorizontal;
			Button button = new Button(this);
			button.setText(words[i]);
			button.setTextColor(Color.WHITE);
			button.setTag(R.id.textButton, 1);
			button.setBackgroundResource(R.drawable.pink_button);

			LinearLayout.LayoutParams layoutParams;
			if (buttonWidth < minButtonWidth) {
				layoutParams = new LinearLayout.LayoutParams(minButtonWidth, buttonHeight);
				layoutParams.setMargins(0, 0, buttonMargin, buttonMargin);
				button.setTag(R.id.buttonWidth, minButtonWidth);
			} else {
				layoutParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
				layoutParams.setMargins(0, 0, buttonMargin, buttonMargin);
				button.setTag(R.id.buttonWidth, buttonWidth);
			}

			button.setLayoutParams(layoutParams);
			button.setPadding(0, 0, 0, buttonPaddingBottom);
			button.setTag(i);
			button.setOnClickListener(this);
			answerButtons.add(button);
		}
		Collections.shuffle(answerButtons);

		for (int i = 0; i < answerButtons.size(); i++) {
			int remainingWidth = layoutWidth - measureRowWidth(answerRows.get(currentRowIndex));
			int buttonWidth = (Integer) answerButtons.get(i).getTag(R.id.buttonWidth);
			if (remainingWidth < buttonWidth) {
				currentRowIndex++;
				addAnswerRow();
			}
			LinearLayout currentRow = answerRows.get(currentRowIndex);
			currentRow.addView(answerButtons.get(i));
		}
	}

	int measureRowWidth(LinearLayout row) {
		// Sums the stored buttonWidth tags rather than view widths, so it works before the buttons
		// are laid out. Each button adds one margin: widths 80 and 120 with margin 10 give 220.
		int margins = buttonMargin;
		int width = 0;
		for (int i = 0; i < row.getChildCount(); i++)
			width += (Integer) row.getChildAt(i).getTag(R.id.buttonWidth) + margins;
		return width;
	}

	void updateProgressText() {
		// The count is 1-based: index 2 of 7 sentences shows "3/7".
		progressText.setText((currentIndex + 1) + "/" + (sentences.size()));
	}

	private void moveToChatBox(View b) {
		// The tapped answer button is made INVISIBLE rather than GONE, so it keeps its space and
		// the answer rows don't reflow. Rows are tried in order. An open row takes a copy if it
		// has strictly more room than the button, or if it is empty. Otherwise the row is marked
		// full, and if it is the last row a new one is added. The loop reads the size again, so
		// the new empty row is visited next and takes the button. With 500 px available and 420
		// used, a 100 px button opens a new row.
		int maxWidth = chatBox.getWidth() - (int) getResources().getDimension(R.dimen.chatBox_padding);
		int buttonWidth = b.getWidth();
		b.setVisibility(View.INVISIBLE);
		for (int i = 0; i < chatBoxRows.size(); i++) {
			int remainingWidth = maxWidth - measureChatBoxRow(chatBoxRows.get(i));
			// The fit test is strict: remaining width must exceed the button width, not just equal
			// it. An empty row takes any button.
			if ((remainingWidth > buttonWidth || chatBoxRows.get(i).getChildCount() == 0)
					&& (Integer) chatBoxRows.get(i).getTag() == 0) {
				chatBoxRows.get(i).addView(createChatButton(b));
				break;
			} else {
				chatBoxRows.get(i).setTag(1);// Mark the row as full
				if (i == chatBoxRows.size() - 1) {
					addChatBoxRow();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getLogger().logDebug(logTag, "onPause");

	}

	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
				case R.id.quitBoxYesButton:
					try {
						getLogger().recordEvent("QUIT_BOX_YES", "conversationID=" + conversationId + ":currentSentenceID=" + currentSentenceId);
					} catch (Exception e) {
						getLogger().logCaughtException(e);
					}
					quitPopup.dismiss();
					openConversationList();
					break;

				case R.id.quitBoxNoButton:
					try {
						getLogger().recordEvent("QUIT_BOX_NO", "conversationID=" + conversationId + ":currentSentenceID=" + currentSentenceId);
					} catch (Exception e) {
						getLogger().logCaughtException(e);
					}
					quitPopup.dismiss();
					break;

				default:
					if ((view.getTag(R.id.textButton) != null) && !isAnswerLocked)
						onAnswerButtonClicked(view);
					break;
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	private void onAnswerButtonClicked(View view) {
		// The first tap of each sentence stamps dragStartTime; isFirstDrag is set again at
		// slide-out end. The grandparent decides the direction, since answer buttons sit in a row
		// inside answerLayout and chat copies sit in a row inside chatBox. Taking a word back
		// finds the hidden answer button by the shared word-index tag, shows it again and reopens
		// the row.
		if (isFirstDrag) {
			dragStartTime = System.currentTimeMillis();
			getLogger().recordEvent("DRAG_DROP_STARTED", conversationId + ":" + currentSentenceId + ":" + dragStartTime);
			isFirstDrag = false;
		}

		if (view.getParent().getParent() == answerLayout) {
			moveToChatBox(view);
		} else if (view.getParent().getParent() == chatBox) {
			answerLayout.findViewWithTag(view.getTag()).setVisibility(View.VISIBLE);
			LinearLayout row = (LinearLayout) view.getParent();
			row.setTag(0);// Reset full tag
			row.removeView(view);
		}

		// Locking comes before collecting, so no tap can change the rows while the response is
		// read and sent.
		if (isAllAnswered()) {
			isAnswerLocked = true;
			collectResponse();
			submitResponse();
		}
	}

	private boolean isAllAnswered() {
		// True when the chat rows together hold exactly as many buttons as there are words.
		boolean allSet = false;
		int buttonCount = 0;
		for (int i = 0; i < chatBoxRows.size(); i++) {
			buttonCount += chatBoxRows.get(i).getChildCount();
		}
		if (buttonCount == words.length) {
			allSet = true;
		}
		return allSet;
	}

	private Button createChatButton(View answerButton) {
		// The copy takes the answer button's current width and its word-index tag; the tag is what
		// lets onAnswerButtonClicked find the original again.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(answerButton.getWidth(), buttonHeight);
		layoutParams.setMargins(0, 0, buttonMargin, buttonMargin);
		Button chatBoxButton = new Button(this);
		chatBoxButton.setTag(R.id.textButton, 1);
		chatBoxButton.setTag(answerButton.getTag());
		chatBoxButton.setText(((Button) answerButton).getText());
		chatBoxButton.setTextColor(Color.WHITE);
		chatBoxButton.setBackgroundResource(R.drawable.pink_button);
		chatBoxButton.setPadding(0, 0, 0, buttonPaddingBottom);
		chatBoxButton.setLayoutParams(layoutParams);
		chatBoxButton.setOnClickListener(this);

		return chatBoxButton;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Returning false leaves the touch unconsumed, so click handling still runs.
		return false;
	}

	int measureChatBoxRow(LinearLayout row) {
		// Uses the measured widths of the chat buttons plus one margin per button.
		int margins = buttonMargin;
		int width = 0;
		for (int i = 0; i < row.getChildCount(); i++)
			width += row.getChildAt(i).getWidth() + margins;
		return width;
	}

	private void collectResponse() {
		for (int i = 0; i < chatBoxRows.size(); i++) {
			for (int j = 0; j < chatBoxRows.get(i).getChildCount(); j++) {
				int word = (Integer) chatBoxRows.get(i).getChildAt(j).getTag();
				this.responseIndices.add(word);
				chatBoxRows.get(i).setTag(0);
			}
		}
	}

	private void submitResponse() {
		// The bundle carries the placed order, correctIndices and the words. The analyzer runs on
		// the thread pool with this activity as its receiver, and its score reaches
		// onAnalysisResult.
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("response", responseIndices);
		bundle.putIntegerArrayList("partiallyCorrect", correctIndices);
		bundle.putStringArray("words", words);
		new UserResponseAnalyzer(this, getCurrentSentence()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
	}

	@Override
	public void onAnalysisResult(int result, int score, String sentenceResponse, List<Integer> correctIndices) {
		// Only score is used here. Feedback waits 300 ms after the score circle is updated.
		try {

			this.sentenceScore = score;
			scoreCircle.setText((score) + "");
			evaluateSentenceScore(score);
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

	private void evaluateSentenceScore(int score) {
		// Zero scores leave the totals unchanged, but the divisor counts every user sentence. With
		// 3 user sentences scoring 80, 0 and 90, score goes 26, 26, 56.
		getLogger().logDebug(logTag, "evaluateSentenceScore " + indexTracker.get());

		if (score > 0) {
			if (getUserSentenceCount() > 0) {
				totalScore += score;
				this.score = totalScore / userSentenceCount;
			} else {
				getLogger().logInternalError("USER_SENTENCE_NO_ZER0", "", conversationId + ":" + currentSentenceId);
			}

		}
	}

	private void animateScoreBar(float newScore) {
		// Animates from the bar's current progress to the new score. The animation also receives
		// this activity, and its end sets scoreText in onAnimationEnd.
		ProgressCallbackAnimation progressAnimation = new ProgressCallbackAnimation(scoreBar, scoreBar.getProgress(), newScore, this);
		progressAnimation.setDuration(500);
		progressAnimation.setAnimationListener(this);
		scoreBar.startAnimation(progressAnimation);
	}

	private void addBotRow() {
		// Adds the row that showFeedback fills with its bubble.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		chatBox.addView(layout);
		this.botChatRows.add(layout);
	}

	void showFeedback() {

		// maxWidth is read before the chat box is emptied, while the box still has its laid-out
		// width. There are three cases: no correct words shows red text and plays the incorrect
		// sound, all correct shows green text, and a mix colors each word and plays the correct
		// sound.
		final int maxWidth = chatBox.getWidth() - (int) getResources().getDimension(R.dimen.chatBox_padding);
		chatBox.removeAllViews();

		addBotRow();
		TextView bubble = new TextView(this);
		bubble.setBackgroundColor(getResources().getColor(R.color.chatboxBackground));
		bubble.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		bubble.setTextSize(19);

		if (this.correctIndices.size() == 0) {
			bubble.setText(this.currentSentence.getTargetTextToCompare());
			bubble.setTextColor(getResources().getColor(R.color.wrongText));
			playSound(R.raw.conversationpage_incorrect1);
		} else if (this.correctIndices.size() == this.words.length) {
			bubble.setText(this.currentSentence.getTargetTextToCompare());
			bubble.setTextColor(getResources().getColor(R.color.correctText));
			playSound(R.raw.conversationpage_correct1);

		} else {
			bubble.setText(this.currentSentence.getTargetTextToCompare(), TextView.BufferType.SPANNABLE);
			colorizeWords((Spannable) bubble.getText(), this.correctIndices);
			playSound(R.raw.conversationpage_correct1);
		}
		botChatRows.get(0).addView(bubble);
		flipYouImage();
	}

	public void flipYouImage() {
		// Starts a chain in which each step begins from the previous step's end listener: the
		// avatar turns away, the loader turns in, then the tick or cross shows. Each turn takes 50
		// ms.
		AnimationBuilders.objectAnimator().rotate(this.youImage, 0f, 90f).duration(50).listener(new AnimationBuilder.EndListener() {

			@Override
			public void onEnd() {
				youImage.setVisibility(View.INVISIBLE);
				youImage.setRotationY(youImage.getRotationY() - 90f);
				showLoaderAnimation();
			}
		}).start();
	}

	public void showLoaderAnimation() {
		// The loader starts grey and turns from 90 to 180 degrees before the result is shown.
		loader.setVisibility(View.VISIBLE);
		loader.setStroke_color(R.color.grey1);
		AnimationBuilders.objectAnimator().rotate(loader, 90f, 180f).duration(50).listener(new AnimationBuilder.EndListener() {

			@Override
			public void onEnd() {
				showLoaderResult();
			}
		}).start();
	}

	private void showLoaderResult() {
		// A zero score turns the loader red, sets its sweep straight to -360 and shows the cross.
		// Any other score keeps the loader grey and shows the tick.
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

	private void showCorrectTick() {
		// The score circle turns green and the tick is started along with the loader.
		tickMark.setVisibility(View.VISIBLE);
		scoreCircle.setTextColor(getResources().getColor(R.color.greenMain));
		tickMark.start(tickMark, scoreCircle, loader, -360);
	}

	private void showCrossMark() {
		// The score circle turns red and the cross is started.
		crossMark.setVisibility(View.VISIBLE);
		scoreCircle.setTextColor(getResources().getColor(R.color.wrongText));
		crossMark.start(crossMark, scoreCircle);
	}

	public void onDragDropFinished() {
		// A failed score bar animation is only logged, so the slide-out is still scheduled. After
		// 200 ms, the callout slides out by its height plus half the avatar height, matching the
		// slide-in distance.
		try {
			animateScoreBar(this.score);
		} catch (Exception e) {
			getLogger().logCaughtException(e);
		}

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				dragEndTime = System.currentTimeMillis();
				getLogger().recordEvent("DRAG_DROP_FINISHED",
						"conversationID=" + conversationId + ":" + "currentSentenceID=" + currentSentenceId + ":" + "speechEndedTime" + dragEndTime + ":score=" + sentenceScore);
				slideOutAnimation.setMarginTravel(calloutLayout.getHeight() + youImage.getHeight() / 2);
				conversationScroll.startAnimation(slideOutAnimation);
			}
		}, 200);
	}

	@Override
	void openConversationList() {
		// CLEAR_TOP returns to an existing list screen, and NO_HISTORY keeps the started screen
		// off the back stack. This activity is then finished.
		Intent intent = new Intent(getBaseContext(), ActivityListOfConversationPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_coming_from_left, R.anim.activity_going_right);
		finish();
	}

	@Override
	public void onDismiss() {
		// If isSlideOutPending is set, the slide-in is replayed. Otherwise the user's chat box is
		// added and scrolled to, as in resetAfterAnswer but without resetting the icons or saving.
		try {
			if (isSlideOutPending) {

				slideInAnimation.setMarginStart((calloutLayout.getHeight() + youImage.getHeight() / 2));
				slideInAnimation.prepareScroll(calloutLayout.getHeight() + youImage.getHeight() / 2);
				conversationScroll.startAnimation(slideInAnimation);
			} else {
				prepareUserChatBox();
				addChatBoxToConversation();
				fillUserChatBox();
				scrollToChatBox();
				updateProgressText();
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	private void prepareUserChatBox() {
		// Inflates a right chat box and leaves the target text blank; fillUserChatBox fills it in.
		getLogger().logDebug(logTag, "prepareUserChatBox " + indexTracker.get());

		chatLayout = (RelativeLayout) getWindow().getLayoutInflater().inflate(R.layout.right_chat, null);
		instructionText = (TextView) chatLayout.findViewById(R.id.rightChatInstructionText);
		targetText = (CustomTextView) chatLayout.findViewById(R.id.rightChatTargetText);
		userChatContainer = (LinearLayout) chatLayout.findViewById(R.id.rightChatLinearLayout);
		characterImage = (ImageView) chatLayout.findViewById(R.id.rightChatCharacter2);
		characterImage.setImageResource(CharacterCatalog.conversationImages[currentSpeaker]);
		instructionText.setText(currentSentence.getFromText());
		this.targetText.setText("");
		
	}

	private void fillUserChatBox() {
		// Uses the same three cases as showFeedback, but with the display text instead of the
		// compare text.
		if (correctIndices.size() == 0) {
			targetText.setText(this.currentSentence.getTargetTextToDisplay());
			targetText.setTextColor(getResources().getColor(R.color.wrongText));
		} else if (correctIndices.size() == this.words.length) {
			targetText.setText(this.currentSentence.getTargetTextToDisplay());
			targetText.setTextColor(getResources().getColor(R.color.correctText));

		} else {
			targetText.setText(this.currentSentence.getTargetTextToDisplay(), TextView.BufferType.SPANNABLE);
			colorizeWords((Spannable) targetText.getText(), this.correctIndices);
		}
	}

	void colorizeWords(Spannable text, List<Integer> correctIndices) {
		String[] words = text.toString().split(" ");
		int totalLength = 0;
		for (int i = 0; i < words.length; i++) {
			int wordLength = words[i].length();
			if (correctIndices.contains(i)) {
				text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.correctText)), totalLength, (totalLength + wordLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wrongText)), totalLength, (totalLength + wordLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			totalLength += wordLength + 1;
		}
	}

	void resetAfterAnswer() {
		// Runs at slide-out end. The user's box is added before the scroll, so when the scroll
		// ends the speaker is 0 and the flow moves to the next sentence.
		try {
			youImage.setVisibility(View.VISIBLE);
			loader.setVisibility(View.INVISIBLE);
			tickMark.setVisibility(View.INVISIBLE);
			crossMark.setVisibility(View.INVISIBLE);
			scoreCircle.setVisibility(View.INVISIBLE);
			isAnswerLocked = false;
			
			prepareUserChatBox();
			addChatBoxToConversation();
			fillUserChatBox();
			scrollToChatBox();
			updateProgressText();
			saveSentenceResponse();
		} catch (Exception e) {

		}
	}

	private void saveSentenceResponse() {
		try {
			SentenceResponse sr = new SentenceResponse();
			// The last argument is in seconds, while the other times are milliseconds from
			// currentTimeMillis.
			sr.initialize(currentSentence, speechStartTime, dragStartTime, dragEndTime, System.currentTimeMillis() / 1000);
			getDatabaseHelper().getSentenceResponseDao().create(sr);

		} catch (Exception e) {
			getLogger().logException(e);

		}

	}

	void proceedToNextSentence() {
		getLogger().logDebug(logTag, "proceedToNextSentence");
		// The index reaching sentences.size() means every sentence is done: with 5 sentences,
		// going from index 4 to 5 completes the conversation.
		currentIndex++;
		indexTracker.set(currentIndex);
		if (currentIndex == sentences.size()) {
			completeConversation();
		} else {
			startCurrentSentence();
		}
	}

	private void completeConversation() {
		// Recomputes the average and keeps the larger of it and the current score. For
		// conversation id 1 only, a Facebook app event is also logged. The result task receives
		// score, stars and the conversation.
		if (conversation != null) {
			isCompleted = true;
			if ((totalScore / userSentenceCount) > score) {
				score = (totalScore / userSentenceCount);
			}

			if (conversationId == 1) {
				Bundle bundle = new Bundle();
				bundle.putInt("CONVERSATION", conversationId);
				bundle.putInt("SCRIPT", getScript());
				bundle.putInt("ONOFF", getOnOffMode());
				AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
				logger.logEvent("CONVERSATION_COMPLETED", bundle);
			}
			getLogger().recordEvent("CONVERSATION_COMPLETED", "conversationID=" + String.valueOf(conversationId));
			new ConversationResultTask(getApplicationContext(), score, stars).execute(conversation);

		} else {
			getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":startConversation", (conversationId + ":" + System.currentTimeMillis()));
			exitOnError();
		}
	}

	void onConversationUpdated(boolean isUnlock, Conversation nextConversation) {
		// Marks completion and the end time, so onStop logs them. The exit page opens after a 1500
		// ms pause. Mixpanel tracking for conversation id 1 is wrapped separately, so a failure
		// there does not stop the move to the exit page.
		this.isCompleted = true;
		this.conversationEndTime = System.currentTimeMillis();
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
				Intent intent = new Intent(getBaseContext(), ActivityDragDropExitPage.class);
				intent.putExtra("conversation", conversation);
				intent.putExtra("conversationID", conversationId);
				intent.putExtra("isUnlock", isUnlock);
				intent.putExtra("nextConversation", nextConversation);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
				finish();
			}
		}, 1500);
	}

	@Override
	public boolean isReviewMode() {
		return this.speechMuted;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The branch is chosen by the first type that matches. Scroll end waits 500 ms, then moves
		// past a user line or speaks a bot line. Slide-out end adds the user's box and re-arms the
		// flags for the next answer. Slide-in end opens the answer and clears old correct indices.
		// Progress end shows the new score.
		getLogger().logDebug(logTag, "onAnimationEnd " + String.valueOf(animation.getClass()));
		try {
			if (animation instanceof SmoothScrollAnimation) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (currentSentence.getSpeaker() == 0) {
								proceedToNextSentence();
							} else {
								getLogger().logDebug(logTag, " Trying to speak " + System.currentTimeMillis());
								speak(currentSentence.getTargetTextToCompare());
								getLogger().logDebug(logTag, " Speak Done " + System.currentTimeMillis());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 500);

			} else if (animation instanceof MarginSlideAnimation) {
				getLogger().logDebug(logTag, "Slide out ends " + indexTracker);
				resetAfterAnswer();
				isSlideInDone = false;
				isFirstDrag = true;
			} else if (animation instanceof ScrollSlideAnimation) {
				isSlideInDone = true;
				correctIndices.clear();
				getLogger().logDebug(logTag, "Slide in ends " + indexTracker);

			} else if (animation instanceof ProgressCallbackAnimation) {
				scoreText.setText(String.valueOf(score) + "%");
			}

		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onBackPressed() {
		// Shows the quit box instead of the default back action.
		try {
			showQuitBox();
		} catch (Exception e) {
			getLogger().logCaughtException(e);
		}
	}

	void showQuitBox() {
		// Posted to the root view, so the popup is shown after that view is attached and can
		// anchor to its window.
		getLogger().logDebug(logTag, "showQuitBox");
		findViewById(R.id.twoWayConversation).post(new Runnable() {
			@Override
			public void run() {
				quitPopup.showAtLocation((View) findViewById(R.id.twoWayConversation), Gravity.CENTER, 0, 0);
			}
		});
	}

	private int getUserSentenceCount() {
		// Counts user sentences again only when the count is not positive and a list exists; it
		// stays 0 if no sentence has speaker 0.
		if (userSentenceCount <= 0) {
			if (sentences != null && sentences.size() != 0) {
				for (Sentence sentence : sentences) {
					if (sentence.getSpeaker() == 0) {
						userSentenceCount++;
					}
				}
			} else {
				return userSentenceCount;
			}
		}

		return userSentenceCount;
	}

	@Override
	public void updateStars(float newScore, float oldScore) {
		// Old and new scores become percentages of the conversation's max score, and a star is
		// awarded when one is crossed from at most 60, 75 or 90 to above it. Only one branch runs
		// per call: with max 100, going from 70 to 95 gives 3 stars, and from 50 to 80 gives 2.
		try {
			float newScorePercentage = (newScore / conversation.getMaxScore()) * 100;
			float oldScorePercentage = (oldScore / conversation.getMaxScore()) * 100;
			if (newScorePercentage > 90 && oldScorePercentage <= 90) {
				stars = 3;
				thirdStar.setImageResource(R.drawable.conversationpage_starred);
				bounceView(thirdStar);
				secondStar.setImageResource(R.drawable.conversationpage_starred);
				firstStar.setImageResource(R.drawable.conversationpage_starred);
			} else if (newScorePercentage > 75 && oldScorePercentage <= 75) {
				secondStar.setImageResource(R.drawable.conversationpage_starred);
				bounceView(secondStar);
				firstStar.setImageResource(R.drawable.conversationpage_starred);
				stars = 2;
			} else if (newScorePercentage > 60 && oldScorePercentage <= 60) {
				stars = 1;
				firstStar.setImageResource(R.drawable.conversationpage_starred);
				bounceView(firstStar);
			}
		} catch (Exception e) {
			getLogger().logUncaughtException(e);
			exitOnError();
		}
	}

	private void bounceView(View view) {
		// The star drops from 20 px above while shrinking from double size over 300 ms; fillAfter
		// keeps the final state.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -20, 0);
		ScaleAnimation scaleAnimation = new ScaleAnimation(2, 1, 2, 1);
		AnimationBuilders.animationSet().add(view, translateAnimation, scaleAnimation).duration(300).interpolator(new AccelerateInterpolator()).fillAfter(true).start();
	}

	private void playSound(int resId) {
		// Plays only when sound is on, at volume 0.75.
		if (isSoundOn()) {
			SoundPlayer.getInstance(getApplicationContext()).play(this, resId, 0.75f, 0);
		}
	}

	@Override
	protected void onTtsDebugReceived(TTSDebugObject ttsDebugObject) {
		// When speech reports back, a user sentence moves to the slide-out and a bot sentence
		// moves to the next sentence.
		super.onTtsDebugReceived(ttsDebugObject);

		if (currentSentence.getSpeaker() == 0) {
			onDragDropFinished();
		} else {
			try {
				proceedToNextSentence();
			} catch (Exception e) {
				getLogger().logException(e);
				exitOnError();
			}
		}
	}

	/**
	 * Speaks the correct sentence. When speech reports back, onTtsDebugReceived sees speaker 0 and
	 * calls onDragDropFinished.
	 */
	public void onEventMainThread(CheckCompletedEvent event) {
		speak(currentSentence.getTargetTextToCompare());
	}

}
