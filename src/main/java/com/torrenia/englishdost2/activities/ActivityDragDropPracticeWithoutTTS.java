/*
 * Runs a word-ordering practice over the sentences of one conversation, receiving its inputs from
 * the intent and from EventBus events handled on the main thread. A background task loads the
 * sentence list, and for each sentence the source text is shown with its target words as shuffled
 * buttons. Taps move words between the answer rows and the chat rows until every word is placed,
 * and the placed order then goes to a background analyzer. Its result drives the running score,
 * the coloured feedback bubble and the tick or cross animation, and a CheckCompletedEvent then
 * animates progress, saves the response and advances. Per-sentence state lives in shared row lists
 * and the locked, ready and firstDrag flags, which resetSentenceState restores before the next
 * sentence; after the last one a ConversationUpdateEvent leads to the exit page.
 */
package com.torrenia.englishdost2.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.events.CheckCompletedEvent;
import com.torrenia.englishdost2.events.ConversationUpdateEvent;
import com.torrenia.englishdost2.events.SentenceListEvent;
import com.torrenia.englishdost2.animations.AnimationBuilder;
import com.torrenia.englishdost2.animations.AnimationBuilders;
import com.torrenia.englishdost2.animations.ProgressCallbackAnimation;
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
import com.torrenia.englishdost2.media.AppSettings;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ActivityDragDropPracticeWithoutTTS extends ActivityBase implements
		View.OnClickListener, Animation.AnimationListener {

	enum PracticeState {
		PAUSED, RESUMED
	}

	private RelativeLayout quitBoxLayout;
	private Button quitYesButton;
	private Button quitNoButton;
	private PopupWindow quitPopup;
	private CustomTextView progressText;

	private ProgressBar scoreBar;

	private CustomTextView scoreText;
	/**
	 * Id of the sentence on screen, copied from currentSentence in loadCurrentSentence and used
	 * only in log payloads.
	 */
	private int currentSentenceId;

	private List<Sentence> sentences;
	private Conversation conversation;
	private int conversationId;

	private ActivityDragDropPracticeWithoutTTS.PracticeState state;

	private ImageView star1;
	private ImageView star2;
	private ImageView star3;


	private long startTime;

	private long endTime;

	private boolean completed;

	private int scorePercent;

	private int starCount;

	private int userSentenceCount;

	/**
	 * Mirrors currentIndex for debug logging; sentence lookup itself reads currentIndex.
	 */
	private AtomicInteger sentenceIndexCounter;

	/**
	 * Set when the last word is placed and saved as the drag end in the SentenceResponse.
	 */
	private long dragEndTime;

	/**
	 * Holds an absolute timestamp in milliseconds (the finish time), not a duration.
	 */
	private long responseTime;

	protected CrossMark crossMark;
	protected Loader loader;
	protected TextView scoreCircle;
	protected TickMark tickMark;  
	public Sentence currentSentence;

	private boolean loaded;
	/**
	 * Holds the answer rows of shuffled word buttons; placed words leave their original here, made
	 * invisible, so it can be shown again.
	 */
	LinearLayout answerButtonLayout;
	RelativeLayout calloutLayout;
	/**
	 * Shows the source text of the current sentence, from getFromText.
	 */
	CustomTextView hindiText;

	/**
	 * Target sentence split on single spaces; a button's Integer tag is its index into this array.
	 */
	String[] targetWords;
	LinearLayout chatBox;
	/**
	 * Raw score of the last analysis; 0 selects the cross result and any other value the tick.
	 */
	int score;

	int buttonPaddingLR;
	int buttonPaddingBottom;
	int buttonWeight;
	int buttonHeight;
	int minButtonWidth;
	int buttonMargin;
	private long sentenceStartTime;
	long dragStartTime;
	long finishedTime;
	private final String logTag = "DRAG DROP PRACTICE";
	private int currentIndex = 0;
	boolean ready = true;

	/**
	 * Rows under answerButtonLayout, filled left to right by layoutWordButtons.
	 */
	ArrayList<LinearLayout> answerRows = new ArrayList<LinearLayout>();
	/**
	 * Rows under chatBox that take placed words; each row's Integer tag is 0 while open and 1 once
	 * moveWordToChatRow finds it full.
	 */
	ArrayList<LinearLayout> choiceRows = new ArrayList<LinearLayout>();
	ArrayList<LinearLayout> feedbackRows = new ArrayList<LinearLayout>();
	/**
	 * Word indices in placed order, filled once by collectResponse and cleared by
	 * resetSentenceState.
	 */
	ArrayList<Integer> responseIndices = new ArrayList<Integer>();
	/**
	 * Read by showFeedbackBubble to choose the colouring; the same list object is handed to the
	 * analyzer in the evaluation bundle.
	 */
	ArrayList<Integer> partiallyCorrectIndices = new ArrayList<Integer>();
	/**
	 * True until the first tap of a sentence, so DRAG_DROP_STARTED is logged once per sentence.
	 */
	boolean firstDrag = true;
	
	/**
	 * Set once every word is placed, so taps are ignored until resetSentenceState clears it after
	 * the result has been shown.
	 */
	boolean locked = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			sentenceIndexCounter = new AtomicInteger();
			conversation = getIntent().getParcelableExtra("conversation");
			// An id from the intent is kept as a fallback and replaced by the parcelled
			// conversation's id when that id is positive; extra 5 with conversation id 12 gives
			// 12, and with id 0 it gives 5.
			conversationId = getIntent()
					.getIntExtra("conversationID", 0);
			if (conversation == null) {
				getLogger().logInternalError("CONVERSATION_NULL",
						getClass().getSimpleName() + ":onCreate",
						String.valueOf(conversationId));
				exitOnError();
			} else {
				conversationId = conversation.getId() > 0 ? conversation
						.getId() : conversationId;
				loaded = false; 
				completed = false;
				setContentView(R.layout.drag_drop_practice); 
				initViews();
				// Dimension values are cast to int, dropping any fractional pixels; these sizes
				// drive button widths and row fitting in layoutWordButtons.
				buttonPaddingLR = (int) getResources().getDimension(
						R.dimen.button_paddingLR);
				buttonPaddingBottom = (int) getResources().getDimension(
						R.dimen.button_paddingBottom);
				buttonWeight = (int) getResources()
						.getDimension(R.dimen.button_weight);
				buttonHeight = (int) getResources()
						.getDimension(R.dimen.button_height);
				minButtonWidth = (int) getResources().getDimension(
						R.dimen.min_button_width);
				buttonMargin = (int) getResources().getDimension(
						R.dimen.button_margin);
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	private void initViews() {

			initProgressViews();
			initCalloutViews();
			initQuitBox();
			initWindow();
	}

	private void initProgressViews() {
		progressText = (CustomTextView) findViewById(R.id.progressText);
		scoreBar = (ProgressBar) findViewById(R.id.scoreBar);
		scoreText = (CustomTextView) findViewById(R.id.scoreText);
		scoreText.setText("0%");
		star1 = (ImageView) findViewById(R.id.star1);
		star2 = (ImageView) findViewById(R.id.star2);
		star3 = (ImageView) findViewById(R.id.star3);
		// Right margins of 40%, 25% and 10% of the screen width spread the stars along the score
		// bar; a 1080 px wide screen gives 432, 270 and 108 px. The int cast applies before the
		// multiply, so the arithmetic is integer.
		float containerWidth = getResources().getDisplayMetrics().widthPixels;
		ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) star1
				.getLayoutParams();
		int margin = (int) containerWidth * 40 / 100;
		params1.setMargins(0, 0, margin, 0);
		star1.setLayoutParams(params1);
		ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) star2
				.getLayoutParams();
		margin = (int) containerWidth * 25 / 100;
		params2.setMargins(0, 0, margin, 0);
		star2.setLayoutParams(params2);
		ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) star3
				.getLayoutParams();
		margin = (int) containerWidth * 10 / 100;
		params3.setMargins(0, 0, margin, 0);
		star3.setLayoutParams(params3);
		star1.requestLayout();
		star2.requestLayout();
		star3.requestLayout();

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
		loader.setStroke_color(R.color.grey1);
	}

	void initQuitBox() {
		// The quit box is inflated once and wrapped in a full-screen popup; both of its buttons
		// are routed to this activity's onClick.
		quitBoxLayout = (RelativeLayout) getWindow().getLayoutInflater()
				.inflate(R.layout.quit_box, null);
		quitYesButton = (Button) quitBoxLayout
				.findViewById(R.id.quitBoxYesButton);
		quitNoButton = (Button) quitBoxLayout
				.findViewById(R.id.quitBoxNoButton);
		quitYesButton.setOnClickListener(this);
		quitNoButton.setOnClickListener(this);
		quitPopup = new PopupWindow(quitBoxLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		quitPopup.setContentView(quitBoxLayout);
	}

	void initWindow() {
		scorePercent = 0;
		currentIndex = 0;
		// Keeps the screen on for as long as this window is shown.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration here and unregistering in onStop limit event delivery to the visible
		// period.
		EventBus.getDefault().register(this);
		getLogger().recordEvent("CONVERSATION_STARTED",
				"conversationID=" + String.valueOf(conversationId));
	}

	@Override
	public void onPause() {
		super.onPause();
		getLogger().logDebug(logTag, "onPause");
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// ready is false while a sentence is on screen, so a resume mid-sentence leaves the
			// current word layout alone. Otherwise, the first resume starts the load, a later one
			// before the list arrives calls takeHeldSentenceList, and one with a list in range
			// redraws the current sentence.
			if (ready) { 
				if (conversation != null) {
				   
					state = ActivityDragDropPracticeWithoutTTS.PracticeState.RESUMED; 
					if (!loaded) {
						fetchSentences();
						loaded = true;
					} else if (sentences == null) {
						takeHeldSentenceList();
					} else if (currentIndex < sentences.size()) {
						showCurrentSentence();
					}
				} else {
					getLogger().logInternalError("CONVERSATION_NULL",
							getClass().getSimpleName() + ":onResume",
							String.valueOf(conversationId));
					exitOnError();
				}
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	void fetchSentences() { 
		// Runs on the thread pool; the activity takes the resulting list in
		// onEventMainThread(SentenceListEvent).
		new SentenceLoadTask(conversation, getApplicationContext())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
	}

	void showCurrentSentence() {
		loadCurrentSentence(); // start conversation
		sentenceIndexCounter.set(currentIndex);

	}

	void loadCurrentSentence() {
		getLogger().logDebug(logTag, "handleNewSentence " + sentenceIndexCounter.get());
		// getCurrentSentence returns null only while the list has not been set; that case logs and
		// leaves the activity.
		Sentence sentence = getCurrentSentence();
		if (sentence == null) {
			getLogger().logInternalError("CURRENT_SENTENCE_NULL",
					getClass().getSimpleName() + ":startConversation",
					currentIndex + ":" + currentSentenceId);
			exitOnError();
		} else {
			currentSentence = sentence;
			currentSentenceId = currentSentence.getId();
			showProgressText();
			setupSentenceViews();

		}

	}

	void setupSentenceViews() {
	    // Clearing ready here stops onResume from rebuilding the layout until resetSentenceState
	    // sets it again.
	    ready = false;
		sentenceStartTime = System.currentTimeMillis();
		
		hindiText.setText(currentSentence.getFromText());
		String targetText = currentSentence.getTargetTextToCompare();
		// Both areas are emptied so the words of the previous sentence are not left behind.
		answerButtonLayout.removeAllViews();
		chatBox.removeAllViews();
		if (targetText != null) {
			// Splitting on a single space means two spaces in a row yield an empty word, which
			// still gets its own button.
			targetWords = targetText.split(" ");
			layoutWordButtons();
		}
		calloutLayout.setVisibility(View.VISIBLE);
	}

	private void addAnswerRow() {
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout newRow = new LinearLayout(this);
		newRow.setOrientation(LinearLayout.HORIZONTAL);
		newRow.setGravity(Gravity.CENTER_HORIZONTAL);
		newRow.setLayoutParams(rowParams);
		answerButtonLayout.addView(newRow);
		answerRows.add(newRow);

	}

	private void addChatRow() {
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout row = new LinearLayout(this);
		// Tag 0 marks the row as open for moveWordToChatRow.
		row.setTag(0); 
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(rowParams);
		chatBox.addView(row);
		choiceRows.add(row);
	}

	@SuppressWarnings("deprecation")
	private void layoutWordButtons() {
		// Every word gets a button tagged with its index, then the buttons are shuffled and packed
		// greedily into rows of answerButtonLayout's current width.
		int length = targetWords.length;
		int rowIndex = 0;
		addAnswerRow();
		addChatRow();
		int rowWidth = answerButtonLayout.getWidth();
		ArrayList<Button> buttons = new ArrayList<Button>(length);
		for (int i = 0; i < length; i++) {

			// Planned width is characters times buttonWeight plus buttonPaddingLR, raised to
			// minButtonWidth when smaller; with weight 20 and padding 40, "hello" plans 5*20+40 =
			// 140.
			int wordWidth = targetWords[i].length() * buttonWeight
					+ buttonPaddingLR;
			LinearLayout.LayoutParams params;
			Button button = new Button(this);
			button.setText(targetWords[i]);
			button.setTextColor(Color.WHITE);
			// The textButton key marks word buttons for onClick, and the buttonWidth key stores
			// the planned width for getRowTagWidth.
			button.setTag(R.id.textButton, 1);
			button.setBackgroundResource(R.drawable.pink_button);
			if (wordWidth < minButtonWidth) {
				params = new LinearLayout.LayoutParams(minButtonWidth,
						buttonHeight);
				params.setMargins(0, 0, buttonMargin, buttonMargin);
				button.setTag(R.id.buttonWidth, minButtonWidth);

			} else {
				params = new LinearLayout.LayoutParams(wordWidth, buttonHeight);
				params.setMargins(0, 0, buttonMargin, buttonMargin);
				button.setTag(R.id.buttonWidth, wordWidth);
			}

			button.setLayoutParams(params);
			button.setPadding(0, 0, 0, buttonPaddingBottom);
			// The plain tag is the word's index, carried over to clones so the placed order maps
			// back to targetWords.
			button.setTag(i);
			button.setOnClickListener(this);
			buttons.add(button);
		}

		// Shuffling happens after indices are assigned, so the indices still name the words in
		// target order.
		Collections.shuffle(buttons);
		for (int i = 0; i < buttons.size(); i++) {
			int availableSpace = rowWidth
					- getRowTagWidth(answerRows.get(rowIndex));
			int buttonWidth = (Integer) buttons.get(i).getTag(
					R.id.buttonWidth);
			// When the current row's free space is smaller than the button, a new row is appended
			// and takes the button; rows before it are not revisited.
			if (availableSpace < buttonWidth) {
				rowIndex++;
				addAnswerRow();
			}
			answerRows.get(rowIndex).addView(buttons.get(i));

		}

	}

	/**
	 * Sums the planned widths stored on each button plus one margin per child, so it works before
	 * any layout pass.
	 */
	int getRowTagWidth(LinearLayout row) {
		int width = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			width += (Integer) row.getChildAt(i)
					.getTag(R.id.buttonWidth)
					+ buttonMargin;
		}

		return width;
	}

	@Override
	public Sentence getCurrentSentence() {
		getLogger().logDebug(logTag, "getCurrentSentence " + sentenceIndexCounter.get());
		// Uses currentIndex; proceedToNextSentence checks the index against the list size before
		// this is reached.
		return sentences != null ? sentences.get(currentIndex) : null;

	}

	private void showProgressText() {
		// Shows a 1-based position, e.g. the third of eight sentences reads 3/8.
		progressText.setText((currentIndex + 1) + "/" + sentences.size());
	}

	@Override
	public void onClick(View v) {
		try {
			// Views are told apart by id: the two quit buttons have fixed ids, and word buttons
			// fall through to the default branch.
			switch (v.getId()) { 
			case R.id.quitBoxYesButton: {
				try {

					getLogger().recordEvent("QUIT_BOX_YES",
							"conversationID="
									+ String.valueOf(conversationId)
									+ ":currentSentenceID="
									+ String.valueOf(currentSentenceId));
				} catch (Exception e) {
					getLogger().logCaughtException(e);
				}
				quitPopup.dismiss();
				// openConversationList is inherited and takes the user out of the practice.
				openConversationList();
				break;
			}
			case R.id.quitBoxNoButton: {
				try {

					getLogger().recordEvent("QUIT_BOX_NO",
							"conversationID="
									+ String.valueOf(conversationId)
									+ ":currentSentenceID="
									+ String.valueOf(currentSentenceId));
				} catch (Exception e) {
					getLogger().logCaughtException(e);
				}

			}
				quitPopup.dismiss();
				break;
		
			// Only views carrying the textButton tag count as words, and only while the sentence
			// is not locked.
			default : if (v.getTag(R.id.textButton) != null && !locked) {
				onWordTapped(v);
			}
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	private void onWordTapped(View v) {
	    if (firstDrag) {
	    	dragStartTime = System.currentTimeMillis();
	    	getLogger().recordEvent("DRAG_DROP_STARTED",
				    conversationId + ":"
							+currentSentenceId + ":"+ dragStartTime);
	    	firstDrag = false;
	    }
		// The grandparent tells where the tapped word sits: a button in answerButtonLayout's rows
		// gets placed, a clone in chatBox's rows gets returned.
		if (v.getParent().getParent() == answerButtonLayout) {
			moveWordToChatRow(v);
		} else if (v.getParent().getParent() == chatBox) {
			// The original is found by its Integer word-index tag and shown again; the row is
			// reopened and the clone removed.
			answerButtonLayout.findViewWithTag(v.getTag()).setVisibility(
					View.VISIBLE); 
			LinearLayout row = (LinearLayout) v.getParent();
			row.setTag(0); 
			row.removeView(v);

		}
		// Checked after every tap; once the placed count equals the word count the sentence locks
		// and the order goes to the analyzer.
		if (allWordsPlaced()) {
			locked = true;
			dragEndTime = System.currentTimeMillis();
			collectResponse();
			startEvaluation();
		}
	}

	/**
	 * The analyzer gets the placed order, the partial list and the words in one bundle; its result
	 * arrives in onAnalysisResult.
	 */
	private void startEvaluation() {
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("response", responseIndices);
		bundle.putIntegerArrayList("partiallyCorrect", partiallyCorrectIndices);
		bundle.putStringArray("words", targetWords);
		// currentIndex still names this sentence, since it only advances in proceedToNextSentence.
		new UserResponseAnalyzer(this, getCurrentSentence())
		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
	}

	@Override
	public void onAnalysisResult(int result, int rawscore,
			String matchedText, List<Integer> matchedIndices) {
		try {
			// The score is stored for showResultIndicator and for the DRAG_DROP_FINISHED log, and
			// shown in the score circle.
			this.score = rawscore;
			scoreCircle.setText("" + score);
			addScore(rawscore);
			// The feedback bubble follows 300 ms later.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					showFeedbackBubble();

				}
			}, 300);

		} catch (Exception e) {
			getLogger().logException(e);
		}

	}

	private void addScore(int score) {
		getLogger().logDebug(logTag, "evaluateSentenceScore " + sentenceIndexCounter.get());
		// Each positive score adds its share of the whole conversation using integer division; a
		// score of 85 with 4 user sentences adds 21 and drops the remainder. Zero scores add
		// nothing.
		if (score > 0) { 
			if (countSpeakerZeroSentences() > 0) {
				scorePercent += score / userSentenceCount;
			} else { 
				getLogger().logInternalError("USER_SENTENCE_NO_ZER0", "",
						conversationId + ":" + currentSentenceId);
			}
		}
	}

	private void animateProgress(int percent) { 
		// Animates the bar from its current progress to percent over 500 ms; onAnimationEnd then
		// writes the percent text. The activity is also passed into the animation object itself.
		ProgressCallbackAnimation anim = new ProgressCallbackAnimation(
				scoreBar, scoreBar.getProgress(), percent, this);
		anim.setDuration(500);
		anim.setAnimationListener(this); 
		scoreBar.startAnimation(anim);
	}

	private boolean allWordsPlaced() {
		int placedCount = 0;
		for (int i = 0; i < choiceRows.size(); i++) {
			placedCount += choiceRows.get(i).getChildCount();
		}

		// Placed words are counted as children across all chat rows, so the check passes only when
		// every word has a clone in the chat box.
		return placedCount == targetWords.length;
	}

	private Button cloneWordButton(View v) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				v.getWidth(), buttonHeight);
		params.setMargins(0, 0, buttonMargin, buttonMargin);
		Button button = new Button(this);
		button.setTag(R.id.textButton, 1);
		button.setTag(v.getTag());
		button.setText(((Button) v).getText());
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.pink_button);
		button.setPadding(0, 0, 0, buttonPaddingBottom);
		button.setLayoutParams(params);
		button.setOnClickListener(this);
		return button;
	}

	int getRowContentWidth(LinearLayout row) {
		int width = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			// Uses measured widths plus one margin per child, unlike getRowTagWidth, which reads
			// the planned widths.
			width += row.getChildAt(i).getWidth() + buttonMargin;
		}

		return width;
	}

	/**
	 * responseIndices gets the word indices in the order the user placed them, row by row, left to
	 * right.
	 */
	private void collectResponse() {
		for (int i = 0; i < choiceRows.size(); i++) {
			for (int j = 0; j < choiceRows.get(i).getChildCount(); j++) {
				View button = choiceRows.get(i).getChildAt(j);
				int wordIndex = (Integer) button.getTag();
				responseIndices.add(wordIndex);
				// Each row read is also reset to the open tag 0.
				choiceRows.get(i).setTag(0); 
			}
		}
	}
	 
	/**
	 * Each feedback row joins feedbackRows, which showFeedbackBubble reads back at index 0.
	 */
	private void addChatBubbleRow() {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL); 
		chatBox.addView(row);
		feedbackRows.add(row);
	}

	@SuppressWarnings("deprecation")
	void showFeedbackBubble() {
	    int soundId = R.raw.conversationpage_correct1;
		// The bubble is as wide as the chat box less its padding, and the chat box is emptied
		// first, so the bubble replaces the placed words.
		int chatBoxWidth = chatBox.getWidth()
				- (int) getResources().getDimension(R.dimen.chatBox_padding);
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
				chatBoxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		chatBox.removeAllViews();
		addChatBubbleRow();
		TextView feedback = new TextView(this);
		feedback.setBackgroundColor(getResources().getColor(
				R.color.practiceChatboxBackground));
		feedback.setLayoutParams(textViewParams);
		feedback.setTextSize(19);
		
		// An empty partial list shows the whole sentence in the wrong colour with the incorrect
		// sound; a list as long as the word count shows it all in the correct colour. Anything
		// between colours word by word, and both of these cases keep the default correct sound.
		if (partiallyCorrectIndices.size() == 0) {
			feedback.setText(currentSentence.getTargetTextToCompare()); 
			feedback.setTextColor(getResources().getColor(R.color.wrongText));
			soundId = R.raw.conversationpage_incorrect1;
		} else if (partiallyCorrectIndices.size() == targetWords.length) {
			feedback.setText(currentSentence.getTargetTextToCompare());
			feedback.setTextColor(getResources().getColor(R.color.correctText));
		}  else { 
			feedback.setText(currentSentence.getTargetTextToCompare(),
					TextView.BufferType.SPANNABLE);
			colorizeWords((Spannable) feedback.getText(),
					partiallyCorrectIndices);
		}
		feedbackRows.get(0).addView(feedback);
		
		
		  // The sound and the loader animation start together; the tick or cross waits for the
		  // loader animation to end.
		  playFeedbackSound(soundId); startLoaderAnimation();
		 

	}

	private void startLoaderAnimation() {
		// Runs a 100 ms scale animation on the loader and shows the result indicator only when it
		// ends.
		AnimationBuilders.objectAnimator().scale(loader, 0, 0, 1, 1)
				.duration(100)
				.listener(new AnimationBuilder.EndListener() {
					@Override
					public void onEnd() {
						showResultIndicator();
					}
				}).start();
	}

	private void playFeedbackSound(int soundId) {
		if(isSoundOn()) {
		// Played at volume 0.75, and only when the sound setting is on.
		SoundPlayer.getInstance(getApplicationContext()).play(
				this, soundId, 0.75f, 0);
		}
	}


	private void showResultIndicator() {
		loader.setVisibility(View.VISIBLE);
		// For a zero score the loader turns the wrong colour and sweeps a full 360 degrees at once
		// (duration 0) before the cross is drawn; any other score draws the tick, which is given
		// the loader.
		if (score == 0) {
			loader.setStroke_color(R.color.wrongTick);
			AnimationBuilders.objectAnimator()
					.property(loader, "sweep_angle", 0, 360).duration(0).start();
		}
		if (score == 0) {
			showCrossResult();
		} else {
			showTickResult();
		}
	}

	private void showTickResult() {
		tickMark.setVisibility(View.VISIBLE);
		scoreCircle.setTextColor(getResources().getColor(R.color.greenMain));
		tickMark.start(tickMark, scoreCircle, loader, 360);
	}

	private void showCrossResult() {
		crossMark.setVisibility(View.VISIBLE);
		scoreCircle.setTextColor(getResources().getColor(R.color.wrongText));
		crossMark.start(crossMark, scoreCircle);
	}

	public void onDragDropFinished() {
		try {
			// A failure in the progress animation is logged without stopping the move to the next
			// sentence.
			animateProgress(scorePercent);
		} catch (Exception e) {
			getLogger().logCaughtException(e);
		}
		finishedTime = System.currentTimeMillis();
		// The finish timestamp is kept as the response time stored by saveSentenceResponse.
		responseTime = finishedTime;
	    
		getLogger().recordEvent("DRAG_DROP_FINISHED",
				"conversationID=" + conversationId
						+ ":currentSentenceID=" + currentSentenceId + ":speechEndedTime"
						+ finishedTime
						+ ":score=" + score); 

		scheduleNextSentence();

	}

	private void moveWordToChatRow(View v) {
		// Rows are tried in order. For example, with a 600 px chat width, a row holding 500 px and
		// a 120 px word, 100 <= 120 marks the row full and, if it is the last one, appends an
		// empty row, which the loop then reaches and fills.
		int chatBoxWidth = chatBox.getWidth()
				- (int) getResources().getDimension(R.dimen.chatBox_padding);
		int wordWidth = v.getWidth(); 
		// The original stays in its row, invisible, keeping its slot for when the word is
		// returned.
		v.setVisibility(View.INVISIBLE);
		for (int i = 0; i < choiceRows.size(); i++) {
			// a row tagged 1 is full; the word goes to the first row with room, or to an empty one
			if (chatBoxWidth - getRowContentWidth(choiceRows.get(i)) <= wordWidth
					&& choiceRows.get(i).getChildCount() > 0
					|| (Integer) choiceRows.get(i).getTag() == 1) { 
				choiceRows.get(i).setTag(1); 
				if (i == choiceRows.size() - 1) {
					addChatRow();
				}

			} else {
				choiceRows.get(i).addView(cloneWordButton(v));
				break;
			}
		}

	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) { 
		try {
			// Only the score bar's animation updates the percent text, once the bar has reached
			// its value.
			if (animation instanceof ProgressCallbackAnimation) {
				scoreText.setText(String.valueOf(scorePercent) + "%");
				

			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	void scheduleNextSentence() {
		try {
			showProgressText();
			// After one second the response is saved, the views reset and the next sentence is
			// loaded; exceptions inside are caught and ignored.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						saveSentenceResponse(); 
						resetSentenceState();
						proceedToNextSentence();
					} catch (Exception e) {

					}
				}
			}, 1000);
		} catch (Exception e) {

		}

	}

	/**
	 * Returns the indicator views, row lists and flags to their per-sentence start, so the next
	 * sentence starts with fresh rows and taps are accepted again. answerButtonLayout itself is
	 * emptied later, in setupSentenceViews.
	 */
	private void resetSentenceState() {
		loader.setVisibility(View.INVISIBLE);
		loader.setStroke_color(R.color.grey1);
		tickMark.setVisibility(View.INVISIBLE);
		crossMark.setVisibility(View.INVISIBLE);
		scoreCircle.setVisibility(View.INVISIBLE);
		chatBox.removeAllViews();
		choiceRows.clear();
		answerRows.clear();
		feedbackRows.clear();
		responseIndices.clear();
		locked = false;
		ready = true;
		partiallyCorrectIndices.clear();
		firstDrag = true;
		
		finishedTime = System.currentTimeMillis();
	    
		// Records a second DRAG_DROP_FINISHED event, this time without the score.
		getLogger().recordEvent("DRAG_DROP_FINISHED",
				"conversationID=" + conversationId
						+ ":currentSentenceID=" + currentSentenceId + ":speechEndedTime="
						+ finishedTime);
	}

	void colorizeWords(Spannable result, List<Integer> partiallyMatched) {
		int startIndex = 0;
		int endIndex = 0;
		String toBeColorized = result.toString();
		String[] words = toBeColorized.split(" ");
		for (int i = 0; i < words.length; i++) {
			endIndex = startIndex + words[i].length();
			if (partiallyMatched.contains(i)) {
				result.setSpan(new ForegroundColorSpan(
						getResources().getColor(
								R.color.correctText)), startIndex, endIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				result.setSpan(new ForegroundColorSpan(
						getResources().getColor(
								R.color.wrongText)), startIndex, endIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			startIndex = endIndex + 1;

		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	private void saveSentenceResponse() {
		try {
			SentenceResponse resp = new SentenceResponse();
			// The start, drag-end and response times are in milliseconds; the last argument is the
			// current time in seconds. A failed insert is ignored.
			resp.initialize(currentSentence, sentenceStartTime, dragEndTime, responseTime,
					(System.currentTimeMillis() / 1000));
			getDatabaseHelper().getSentenceResponseDao().create(resp);
		} catch (Exception e) {

		}
	}

	private void proceedToNextSentence() {
		getLogger().logDebug(logTag, "proceedToNextSentence");
		currentIndex++;
		sentenceIndexCounter.set(currentIndex);
		// The conversation ends when the incremented index equals the list size; with 5 sentences,
		// finishing index 4 gives 5 and calls finishConversation.
		if (!(currentIndex == sentences.size())) {
			loadCurrentSentence();
		} else {
			finishConversation();
		}
	}

	private void finishConversation() {
		if (conversation != null) {
			getLogger().recordEvent("CONVERSATION_COMPLETED",
					"conversationID=" + String.valueOf(conversationId));
			// The sync timestamp is stored as whole seconds cast to int.
			conversation.setLastSyncTimeStamp((int) (System.currentTimeMillis() / 1000));
			// The final percent and star count go to the result task.
			new ConversationResultTask(getApplicationContext(), scorePercent,
					starCount)
					.execute(conversation);
		} else {
			getLogger().logInternalError("CONVERSATION_NULL",
					getClass().getSimpleName() + ":startConversation",
					conversationId + ":" + System.currentTimeMillis());
			exitOnError();
		}
	}

	@Override
	protected void onStop() {
		try {
			// Unregistering before anything else stops events from arriving after the activity is
			// hidden.
			EventBus.getDefault().unregister(this);
			super.onStop();
			// endTime keeps the value openExitPage set, if any, and otherwise takes the stop time.
			if (endTime == 0) {
				endTime = System.currentTimeMillis();
			}
			String appendStr = startTime + ":" + endTime;

			if (conversation != null) {
				appendStr = "conversationID=" + String.valueOf(conversationId)
						+ ":conversationStartTime=" + startTime
						+ ":conversationEndTime=" + endTime
						+ ":conversationScore=" + scorePercent
						+ ":conversationStar=" + starCount + ":isCompleted="
						+ completed + ":indexOfCurrentSentenceInConversation="
						+ currentIndex;
			}
			getLogger().recordEvent("CONVERSATION_END", appendStr);

		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}

	}

	public void onEventMainThread(SentenceListEvent event) {
		try {
			if (event.isSuccess() && event.getSentences() != null
					&& !(event.getSentences().size() == 0)) {
				sentences = event.getSentences();
				// The bar runs on a 0 to 100 scale to match scorePercent.
				scoreBar.setMax(100);
				showProgressText(); 
				// startTime marks when the list arrived and is reported again in the
				// CONVERSATION_END event.
				startTime = System.currentTimeMillis();
				getLogger().recordEvent(
						"SENTENCE_LIST_FETCHED",
						"conversationID=" + conversationId
								+ ":conversationStartTime=" + startTime);
				showCurrentSentence();
			} else {
				Log.d("find", "list of sentences null! ");
				getLogger().logInternalError("LIST_SENTENCES_NULL",
						getClass().getSimpleName()
								+ ":setListOfSentencesInConversation",
						String.valueOf(conversationId));
				exitOnError();
			}
		} catch (Exception e) {
			getLogger().logUncaughtException(e);
			Log.d("find", "list fetched");
			exitOnError();
		}
	}

	public void onEventMainThread(ConversationUpdateEvent event) {
		try {
			// A missing next conversation is accepted only for conversation id 180, which opens
			// the exit page with a null next conversation; any other id logs an error and exits.
			if (event.getNextConversation() == null) {
				if (conversationId == 180) {
					    openExitPage(event.isUnlocked(), event.getNextConversation()); 
				} else {
					getLogger().logInternalError(
							"NEXT_CONVERSATION_NULL",
							getClass().getSimpleName()
									+ ":conversationUpdateCompleted", String.valueOf(conversationId));
					exitOnError();
				}

			} else {

				openExitPage(event.isUnlocked(), event.getNextConversation());
			}

		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}

	}

	private void openExitPage(final boolean isUnlocked,
			final Conversation nextConversation) {
		// completed and endTime are set before the delay, so a stop during the 1.5 s wait reports
		// the conversation as completed.
		completed = true;
		endTime = System.currentTimeMillis();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// The analytics event from getMixpanel is sent only for conversation id 1, and
					// its failure does not block the exit page.
					if (conversationId == 1) {
						AppSettings.getInstance(
								getApplicationContext()).getMixpanel().track(
								"CONVERSATION_COMPLETED", (JSONObject) null);

					}

				} catch (Exception e) {
					getLogger().logCaughtException(e);
				}
				Intent intent = new Intent(getBaseContext(),
						ActivityDragDropExitPage.class); 
				intent.putExtra("conversation", conversation);
				intent.putExtra("conversationID", conversationId);
				intent.putExtra("isUnlock", isUnlocked);
				intent.putExtra("nextConversation", nextConversation);
				startActivity(intent); 
				overridePendingTransition(R.anim.activity_coming_from_right,
						R.anim.activity_going_left);
				// finish removes this activity, so going back from the exit page does not return
				// to the practice.
				finish();
			}
		}, 1500);
	}

	@Override
	public void onBackPressed() {
		try {
			// Back opens the quit popup instead of closing the activity.
			showQuitDialog();
		} catch (Exception e) {
			getLogger().logCaughtException(e);
		}

	}

	private void showQuitDialog() {
		// Posting to the practice layout runs the show call after pending UI work, when the layout
		// can anchor the popup.
		findViewById(R.id.practiceLayout).post(new Runnable() {
			@Override
			public void run() {
				quitPopup.showAtLocation(
						(View) findViewById(R.id.practiceLayout), Gravity.CENTER,
						0, 0);
			}
		});
	}

	private int countSpeakerZeroSentences() {
		// The count is cached in userSentenceCount and recounted only while it is 0; speakers
		// 0,1,0,1,0,1 give 3.
		if (userSentenceCount > 0) {
			return userSentenceCount;
		} else {
			if (sentences != null && (!(sentences.size() == 0))) {
				for (Sentence sentence : sentences) {
					if (sentence.getSpeaker() == 0) {
						userSentenceCount++;
					}
				}
			}
			return userSentenceCount;
		}
	}

	@Override
	public void updateStars(float newScore, float oldScore) { 
		try {
			// Scores are turned into percentages of the conversation's maximum score, and a star
			// is awarded when this call crosses 60, 75 or 90. With a maximum of 200, going from
			// 110 (55%) to 130 (65%) lights one star. Only one branch runs per call, and the 90
			// branch fills all three images itself.
			newScore = newScore / conversation.getMaxScore() * 100;
			oldScore = oldScore / conversation.getMaxScore() * 100;
			if (newScore > 90 && oldScore <= 90) {
				starCount = 3;
				star3.setImageResource(R.drawable.conversationpage_starred);
				animateStarView(star3);
				star2.setImageResource(R.drawable.conversationpage_starred);
				star1.setImageResource(R.drawable.conversationpage_starred);
			} else if (newScore > 75 && oldScore <= 75) {
				star2.setImageResource(R.drawable.conversationpage_starred);
				animateStarView(star2);
				star1.setImageResource(R.drawable.conversationpage_starred);
				starCount = 2;
			} else if (newScore > 60 && oldScore <= 60) {
				starCount = 1;
				star1.setImageResource(R.drawable.conversationpage_starred);
				animateStarView(star1);
			}
		} catch (Exception e) {
			getLogger().logUncaughtException(e);
			exitOnError();
		}

	}

	private void animateStarView(View starView) {
		// The star drops from 20 px above while shrinking from double size over 400 ms, and
		// fillAfter keeps its final position.
		TranslateAnimation translate = new TranslateAnimation(0, 0, -20, 0);
		ScaleAnimation scale = new ScaleAnimation(2, 1, 2, 1);
		AnimationBuilders.animationSet()
				.add(starView, translate, scale).duration(400)
				.interpolator(new AccelerateInterpolator()).fillAfter(true).start();
	}

	public void onEventMainThread(CheckCompletedEvent event) {
		// The end of the check leads to the progress update and the timed move to the next
		// sentence.
		onDragDropFinished();

	}

}
