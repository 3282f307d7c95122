/*
 * Runs a word-ordering exercise for one conversation, shown one sentence at a time. The prompt
 * text is shown, and the words of the target sentence become shuffled buttons; tapping a button
 * moves a copy into the chat box, and tapping the copy puts the word back. Once every word is
 * placed, the order is sent to UserResponseAnalyzer; onAnalysisResult then adds to the running
 * score and shows the coloured feedback and a tick or cross. A CheckCompletedEvent makes the
 * activity speak the sentence, and the TTS callback then animates the score bar and moves to the
 * next sentence. After the last sentence, ConversationResultTask is started, and its
 * ConversationUpdateEvent opens the exit page.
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
import android.view.LayoutInflater;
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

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
import com.torrenia.englishdost2.helpers.TTSDebugObject;
import com.torrenia.englishdost2.media.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The activity listens both for its own clicks (quit box and word buttons) and for the end of the
 * score bar animation. Sentence loading and conversation results reach it as EventBus events,
 * which are registered in onStart and unregistered in onStop.
 */
public class ActivityDragDropPractice extends ActivityTtsBase implements
		View.OnClickListener, Animation.AnimationListener {

	private final String TAG = "DRAG DROP PRACTICE";
	private int conversationId;
	private Conversation conversation;
	private List<Sentence> sentences;
	private int currentSentenceId, score;
	private long conversationStartTime, conversationEndTime;
	private CustomTextView progressText, scoreText;
	private boolean started, conversationCompleted;
	private ProgressBar scoreBar;
	private int stars;
	private PopupWindow quitPopup;
	private RelativeLayout quitBoxLayout;
	private Button quitYesButton, quitNoButton;
	private ConversationState state;
	private ImageView star1, star2, star3;
	/**
	 * Holds the same value as sentenceIndex and is set wherever that index changes. It is read
	 * only by the debug log lines.
	 */
	private AtomicInteger indexTracker;

	protected TickMark tickMark;
	protected CrossMark crossMark;
	protected Loader loader;
	protected TextView scoreCircle;

	/**
	 * The sentence now on screen. It is read again after the sentence is answered, by the
	 * feedback, saveSentenceResponse and the spoken check.
	 */
	public Sentence currentSentence;
	LinearLayout answerButtonLayout, chatBox;
	RelativeLayout calloutLayout;
	CustomTextView hindiText;
	String[] words;
	int lastScore;
	/**
	 * Pixel sizes read from dimension resources in onCreate. A button's width is buttonWeight per
	 * character plus buttonPaddingLR, and it is never narrower than minButtonWidth.
	 */
	int buttonPaddingLR, buttonPaddingBottom, buttonWeight, buttonHeight, minButtonWidth, buttonMargin;
	private int sentenceIndex = 0;
	/**
	 * Is false from renderSentence until resetForNextSentence, so onResume does not redraw a
	 * sentence that is half answered.
	 */
	boolean sentenceReady = true;
	/**
	 * answerRows and chatRows hold the row layouts of the current sentence, in order.
	 * resetForNextSentence clears both lists, and layoutWordButtons relies on that, because it
	 * always starts filling at row 0.
	 */
	ArrayList<LinearLayout> answerRows = new ArrayList<LinearLayout>();
	ArrayList<LinearLayout> chatRows = new ArrayList<LinearLayout>();
	ArrayList<LinearLayout> feedbackRows = new ArrayList<LinearLayout>();
	/**
	 * The word indices in the order the user placed them. The list is filled by
	 * collectResponseIndices and cleared in resetForNextSentence.
	 */
	ArrayList<Integer> responseIndices = new ArrayList<Integer>();
	ArrayList<Integer> partiallyCorrectIndices = new ArrayList<Integer>();
	private int speakerZeroCount;
	private long sentenceStartTime, sentenceEndTime, sentenceSpeakTime;
	long dragStartTime, speechEndTime;
	/**
	 * firstDrag makes only the first tap of a sentence record DRAG_DROP_STARTED. submitted blocks
	 * word taps from the moment a full answer is sent until the next sentence.
	 */
	boolean firstDrag = true, submitted = false;

	enum ConversationState {
		PAUSED, RESUMED
	}

	@Override
	public void onCreate(Bundle bundle) {
		try {
			super.onCreate(bundle);
			indexTracker = new AtomicInteger();
			conversation = getIntent().getParcelableExtra("conversation");
			// Used as a fallback when the conversation's own id is not positive. It is also logged
			// when the conversation extra is missing.
			conversationId = getIntent().getIntExtra("conversationID", 0);
			if (conversation == null) {
				getLogger().logInternalError("CONVERSATION_NULL",
						getClass().getSimpleName() + ":onCreate",
						String.valueOf(conversationId));
				exitOnError();
			} else {
				conversationId = (conversation.getId() > 0) ? conversation
						.getId() : conversationId;
				started = false;
				conversationCompleted = false;
				// The layout must be set before initViews, because every findViewById call in the
				// init methods looks it up. Any exception in this setup is logged and ends the
				// screen through exitOnError.
				setContentView(R.layout.drag_drop_practice);
				initViews();
				buttonPaddingLR = (int) getResources().getDimension(
						R.dimen.button_paddingLR);
				buttonPaddingBottom = (int) getResources().getDimension(
						R.dimen.button_paddingBottom);
				buttonWeight = (int) getResources().getDimension(
						R.dimen.button_weight);
				buttonHeight = (int) getResources().getDimension(
						R.dimen.button_height);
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
		initScoreViews();
		initCalloutViews();
		initQuitBox();
		resetAndKeepScreenOn();
	}

	/**
	 * Each star's right margin is a share of the screen width. On a 1080 px screen they are 432,
	 * 270 and 108 px. The 40, 25 and 10 percent shares match the 60, 75 and 90 percent thresholds
	 * in updateStars.
	 */
	private void initScoreViews() {
		progressText = (CustomTextView) findViewById(R.id.progressText);
		scoreBar = (ProgressBar) findViewById(R.id.scoreBar);
		scoreText = (CustomTextView) findViewById(R.id.scoreText);
		scoreText.setText("0%");
		star1 = (ImageView) findViewById(R.id.star1);
		star2 = (ImageView) findViewById(R.id.star2);
		star3 = (ImageView) findViewById(R.id.star3);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) star1.getLayoutParams();
		params.setMargins(0, 0, (screenWidth * 40) / 100, 0);
		star1.setLayoutParams(params);
		params = (ViewGroup.MarginLayoutParams) star2.getLayoutParams();
		params.setMargins(0, 0, (screenWidth * 25) / 100, 0);
		star2.setLayoutParams(params);
		params = (ViewGroup.MarginLayoutParams) star3.getLayoutParams();
		params.setMargins(0, 0, (screenWidth * 10) / 100, 0);
		star3.setLayoutParams(params);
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
		// Grey is the neutral loader colour. showScoreResult switches it to the wrong colour for a
		// zero score, and resetForNextSentence switches it back.
		this.loader.setStroke_color(R.color.grey1);
	}

	/**
	 * The quit box is inflated once without a parent and wrapped in a full-screen PopupWindow. Its
	 * two buttons share this activity's onClick.
	 */
	void initQuitBox() {
		LayoutInflater inflater = this.getWindow().getLayoutInflater();
		this.quitBoxLayout = (RelativeLayout) inflater.inflate(
				R.layout.quit_box, null);
		quitYesButton = (Button) this.quitBoxLayout
				.findViewById(R.id.quitBoxYesButton);
		quitNoButton = (Button) this.quitBoxLayout
				.findViewById(R.id.quitBoxNoButton);
		quitYesButton.setOnClickListener(this);
		quitNoButton.setOnClickListener(this);
		quitPopup = new PopupWindow(quitBoxLayout, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		quitPopup.setContentView(this.quitBoxLayout);
	}

	void resetAndKeepScreenOn() {
		score = 0;
		sentenceIndex = 0;
		// FLAG_KEEP_SCREEN_ON keeps the display awake while this activity's window is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering here lets the onEventMainThread methods receive the sentence list, check and
		// conversation update events while the activity is started.
		de.greenrobot.event.EventBus.getDefault().register(this);
		getLogger().recordEvent("CONVERSATION_STARTED",
				"conversationID=" + String.valueOf(conversationId));
	}

	@Override
	public void onPause() {
		super.onPause();
		getLogger().logDebug("DRAG DROP PRACTICE", "onPause");
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// Nothing happens while a sentence is being answered (sentenceReady false). This keeps
			// the user's placed words when the activity comes back.
			if (sentenceReady) {
				if (conversation != null) {
					state = ConversationState.RESUMED;
					// The first resume loads the sentences. Later resumes show sentenceIndex
					// again, once the sentences have loaded and while one is left to show.
					if (!started) {
						fetchConversation();
						started = true;
					} else if (sentences == null) {
						takeHeldSentenceList();
					} else if (sentenceIndex < sentences.size())
						showCurrentSentence();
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

	/**
	 * Loads the sentences on a pool thread. The result arrives as a SentenceListEvent in
	 * onEventMainThread.
	 */
	void fetchConversation() {
		new SentenceLoadTask(conversation, getApplicationContext())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	void showCurrentSentence() {
		displayNextSentence();
		// The tracker is set after the sentence is drawn, so the debug lines logged during drawing
		// still show the previous value.
		indexTracker.set(sentenceIndex);
	}

	void displayNextSentence() {
		getLogger().logDebug("DRAG DROP PRACTICE",
				"handleNewSentence " + indexTracker.get());
		// This is null until the sentence list has arrived, and then the screen is closed with an
		// internal error.
		Sentence sentence = getCurrentSentence();
		if (sentence == null) {
			getLogger().logInternalError("CURRENT_SENTENCE_NULL",
					getClass().getSimpleName() + ":startConversation",
					sentenceIndex + ":" + currentSentenceId);
			exitOnError();
		} else {
			currentSentence = sentence;
			currentSentenceId = currentSentence.getId();
			updateProgressText();
			renderSentence();
		}
	}

	/**
	 * Each word of the target text, split on single spaces, becomes one button. The prompt is
	 * shown above them. Both button areas are emptied first, so views from the last sentence are
	 * never left behind.
	 */
	void renderSentence() {
		sentenceReady = false;
		sentenceStartTime = System.currentTimeMillis();
		hindiText.setText(currentSentence.getFromText());
		String sentence = currentSentence.getTargetTextToCompare();
		answerButtonLayout.removeAllViews();
		chatBox.removeAllViews();

		if (sentence != null) {
			words = sentence.split(" ");
			layoutWordButtons();
		}
		calloutLayout.setVisibility(View.VISIBLE);
	}

	private void addAnswerRow() {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		ll.setLayoutParams(layoutParams);
		answerButtonLayout.addView(ll);
		answerRows.add(ll);
	}

	private void addChatRow() {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		LinearLayout ll = new LinearLayout(this);
		// Tag 0 marks the row as open for new words. moveButtonToChat sets it to 1 once a word did
		// not fit.
		ll.setTag(0);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(layoutParams);
		chatBox.addView(ll);
		chatRows.add(ll);
	}

	private void layoutWordButtons() {
		int rowNumber = 0;
		addAnswerRow();
		addChatRow();
		// The width of the answer area is read as it is now, so the row breaking below depends on
		// that area having been laid out.
		int totalWidth = answerButtonLayout.getWidth();
		ArrayList<Button> shuffledButtons = new ArrayList<Button>();
		for (int i = 0; i < words.length; i++) {
			Button btn;
			LinearLayout.LayoutParams lparams;
			// For example, with buttonWeight 20 and buttonPaddingLR 30, the word "hello" gets
			// 5*20+30 = 130 px. A two-letter word would get 70 px and be raised to minButtonWidth.
			int buttonWidth = buttonWeight * words[i].length();
			int width = buttonPaddingLR + buttonWidth;
			btn = new Button(this);
			btn.setText(words[i]);
			btn.setTextColor(Color.WHITE);
			// The textButton tag marks the view as a word button for onClick. The buttonWidth tag
			// stores the planned width, because the button has not been measured yet.
			btn.setTag(R.id.textButton, 1);
			btn.setBackgroundResource(R.drawable.pink_button);
			if (width < minButtonWidth) {
				lparams = new LinearLayout.LayoutParams(minButtonWidth,
						buttonHeight);
				lparams.setMargins(0, 0, buttonMargin, buttonMargin);
				btn.setTag(R.id.buttonWidth, minButtonWidth);
			} else {
				lparams = new LinearLayout.LayoutParams(width,
						buttonHeight);
				lparams.setMargins(0, 0, buttonMargin, buttonMargin);
				btn.setTag(R.id.buttonWidth, width);
			}
			btn.setLayoutParams(lparams);
			btn.setPadding(0, 0, 0, buttonPaddingBottom);
			// The plain tag is the word's index in words. It is copied to the chat copy, so the
			// original can be found again with findViewWithTag.
			btn.setTag(i);
			btn.setOnClickListener(this);
			shuffledButtons.add(btn);
		}

		Collections.shuffle(shuffledButtons);
		// Start a new row whenever the next button no longer fits in the current one
		for (int i = 0; i < shuffledButtons.size(); i++) {
			// With a 700 px area, 200 px buttons and 10 px margins, three buttons use 630 px. That
			// leaves 70 px, so the fourth starts a new row. A button wider than the whole area
			// still gets a row of its own.
			if ((totalWidth - getRowWidth(answerRows.get(rowNumber))) < (int) shuffledButtons
					.get(i).getTag(R.id.buttonWidth)) {
				rowNumber++;
				addAnswerRow();
			}
			answerRows.get(rowNumber).addView(shuffledButtons.get(i));
		}

	}

	/**
	 * Adds the stored planned widths plus one margin per button. This works before layout, unlike
	 * getRowMeasuredWidth.
	 */
	int getRowWidth(LinearLayout rowLayout) {
		int widthCount = 0;
		for (int i = 0; i < rowLayout.getChildCount(); i++) {
			View btnView = rowLayout.getChildAt(i);
			widthCount += (int) btnView.getTag(R.id.buttonWidth) + buttonMargin;
		}
		return widthCount;
	}

	@Override
	public Sentence getCurrentSentence() {
		getLogger().logDebug("DRAG DROP PRACTICE",
				"getCurrentSentence " + indexTracker.get());
		// sentenceIndex must be below the list size here. proceedToNextSentence finishes the
		// conversation before it can reach the size.
		return (sentences != null) ? sentences.get(sentenceIndex) : null;
	}

	private void updateProgressText() {
		progressText.setText((sentenceIndex + 1) + "/" + sentences.size());
	}

	@Override
	public void onClick(View v) {
		try {
			// Word buttons are built in code without an id, so they fall through to the default
			// branch and are told apart by their textButton tag.
			switch (v.getId()) {
			case R.id.quitBoxNoButton:
				try {
					getLogger().recordEvent(
							"QUIT_BOX_NO",
							"conversationID=" + conversationId
									+ ":currentSentenceID=" + currentSentenceId);
				} catch (Exception e) {
					getLogger().logCaughtException(e);
				}
				quitPopup.dismiss();
				break;

			case R.id.quitBoxYesButton:
				try {
					getLogger().recordEvent(
							"QUIT_BOX_YES",
							"conversationID=" + conversationId
									+ ":currentSentenceID=" + currentSentenceId);
				} catch (Exception e) {
					getLogger().logCaughtException(e);
				}
				quitPopup.dismiss();
				// Leaves the exercise without saving a result. The No button only closes the box.
				openConversationList();
				break;

			default:
				if (v.getTag(R.id.textButton) != null) {
					if (submitted)
						break;
					onWordClicked(v);
				}
				break;
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	private void onWordClicked(View v) {
		if (firstDrag) {
			dragStartTime = System.currentTimeMillis();
			getLogger().recordEvent(
					"DRAG_DROP_STARTED",
					conversationId + ":" + currentSentenceId + ":"
							+ dragStartTime);
			firstDrag = false;
		}
		// Word buttons sit inside a row, and the row sits inside either the answer area or the
		// chat box. The grandparent therefore tells which way the tap moves the word.
		if (v.getParent().getParent() == answerButtonLayout)
			moveButtonToChat(v);
		else if (v.getParent().getParent() == chatBox) {
			// The original in the answer area was only hidden, so showing it again returns the
			// word to its old place. The copy's row is reopened (tag 0), because it has room
			// again.
			answerButtonLayout.findViewWithTag(v.getTag())
					.setVisibility(View.VISIBLE);
			LinearLayout ll = (LinearLayout) v.getParent();
			ll.setTag(0);
			ll.removeView(v);
		}
		// The count is taken after the move. The answer is sent as soon as the last word lands,
		// and there is no separate submit button.
		if (isAllWordsPlaced()) {
			submitted = true;
			sentenceEndTime = System.currentTimeMillis();
			collectResponseIndices();
			submitResponse();
		}
	}

	private void submitResponse() {
		Bundle bundle = new Bundle();
		// The analyzer gets the placed order, the partially correct list and the words. It reports
		// for the sentence at sentenceIndex.
		bundle.putIntegerArrayList("response", responseIndices);
		bundle.putIntegerArrayList("partiallyCorrect", partiallyCorrectIndices);
		bundle.putStringArray("words", words);
		UserResponseAnalyzer urt = new UserResponseAnalyzer(this, getCurrentSentence());
		urt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
	}

	@Override
	public void onAnalysisResult(int result,
			int correctWordCount, String matchedText, List<Integer> matchedIndices) {
		try {
			lastScore = correctWordCount;
			scoreCircle.setText(""+correctWordCount);
			evaluateSentenceScore(lastScore);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showFeedbackChat();
				}
			}, 300);
		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	private void evaluateSentenceScore(int score) {
		getLogger().logDebug("DRAG DROP PRACTICE",
				"evaluateSentenceScore " + indexTracker.get());
		// A zero score adds nothing. Otherwise the score is split over the sentences the user
		// answers, using integer division. For example, a score of 7 with 4 user sentences adds 1
		// point.
		if (score > 0) {
			int userSentences = countUserSentences();
			if (userSentences > 0)
				this.score += (score / userSentences);
			else
				getLogger().logInternalError("USER_SENTENCE_NO_ZER0", "",
						conversationId + ":" + currentSentenceId);
		}
	}

	/**
	 * The bar animates from its current progress to the running score over 500 ms. onAnimationEnd
	 * then writes the new percentage.
	 */
	private void animateScoreBar(int progress) {
		ProgressCallbackAnimation animation = new ProgressCallbackAnimation(
				scoreBar, scoreBar.getProgress(), progress, this);
		animation.setDuration(500);
		animation.setAnimationListener(this);
		scoreBar.startAnimation(animation);
	}

	/**
	 * The answer is complete when the chat rows hold exactly as many buttons as the sentence has
	 * words.
	 */
	private boolean isAllWordsPlaced() {
		int chatButtons = 0;
		for (int i = 0; i < chatRows.size(); i++) {
			chatButtons += chatRows.get(i).getChildCount();
		}
		if (chatButtons == words.length)
			return true;
		else
			return false;
	}

	/**
	 * The copy takes the original's measured width, so chat rows can be measured with
	 * getRowMeasuredWidth. It keeps the word index tag and the textButton marker, so tapping it
	 * sends the word back.
	 */
	private Button createDropButton(View v) {
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				v.getWidth(), buttonHeight);
		lparams.setMargins(0, 0, buttonMargin, buttonMargin);
		Button btn = new Button(this);
		btn.setTag(R.id.textButton, 1);
		btn.setTag(v.getTag());
		btn.setText(((Button) v).getText());
		btn.setTextColor(Color.WHITE);
		btn.setBackgroundResource(R.drawable.pink_button);
		btn.setPadding(0, 0, 0, buttonPaddingBottom);
		btn.setLayoutParams(lparams);
		btn.setOnClickListener(this);
		return btn;
	}

	/**
	 * Uses the real on-screen widths plus one margin per button. That is right for chat copies,
	 * whose originals were already laid out.
	 */
	int getRowMeasuredWidth(LinearLayout rowLayout) {
		int widthCount = 0;
		for (int i = 0; i < rowLayout.getChildCount(); i++) {
			View btnView = rowLayout.getChildAt(i);
			widthCount += btnView.getWidth() + buttonMargin;
		}
		return widthCount;
	}

	/**
	 * Reads row by row, left to right, so the list gives the order in which the user built the
	 * sentence.
	 */
	private void collectResponseIndices() {
		for (int i = 0; i < chatRows.size(); i++) {
			for (int j = 0; j < chatRows.get(i).getChildCount(); j++) {
				View button = chatRows.get(i).getChildAt(j);
				int tag = (Integer) button.getTag();
				responseIndices.add(tag);
				chatRows.get(i).setTag(0);
			}
		}
	}

	private void addFeedbackRow() {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		chatBox.addView(ll);
		feedbackRows.add(ll);
	}

	/**
	 * The chat box is emptied and replaced by one row that holds the full target sentence. An
	 * empty partially correct list shows it all in the wrong colour with the incorrect sound. A
	 * list covering every word shows it all in the correct colour, and anything in between is
	 * coloured word by word.
	 */
	void showFeedbackChat() {
		int soundRes = R.raw.conversationpage_correct1;
		// The width of the text is the chat box width minus its padding, taken before the box is
		// emptied.
		int chatboxWidth = chatBox.getWidth()
				- (int) getResources().getDimension(R.dimen.chatBox_padding);
		chatBox.removeAllViews();
		addFeedbackRow();
		TextView feedbackText = new TextView(this);
		feedbackText.setBackgroundColor(getResources().getColor(
				R.color.practiceChatboxBackground));
		feedbackText
				.setLayoutParams(new LinearLayout.LayoutParams(chatboxWidth,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		feedbackText.setTextSize(19);
		if (partiallyCorrectIndices.size() == 0) {
			feedbackText.setText(currentSentence.getTargetTextToCompare());
			feedbackText.setTextColor(getResources().getColor(
					R.color.wrongText));
			soundRes = R.raw.conversationpage_incorrect1;
		} else if (partiallyCorrectIndices.size() == words.length) {
			feedbackText.setText(currentSentence.getTargetTextToCompare());
			feedbackText.setTextColor(getResources().getColor(
					R.color.correctText));
		} else {
			feedbackText.setText(currentSentence.getTargetTextToCompare(),
					BufferType.SPANNABLE);
			colorWords((Spannable) feedbackText.getText(),
					partiallyCorrectIndices);
		}
		feedbackRows.get(0).addView(feedbackText);
		playFeedbackSound(soundRes);
		animateFeedbackIn();
	}

	/**
	 * Runs a 100 ms scale animation on the loader. Its end listener then shows the tick or the
	 * cross.
	 */
	private void animateFeedbackIn() {
		AnimationBuilders.objectAnimator().scale(loader, 0.0f, 0.0f, 1.0f, 1.0f)
		.duration(100).listener(new AnimationBuilder.EndListener() {
			@Override
			public void onEnd() {
				showScoreResult();
			}
		})
		.start();
		
	}

	private void playFeedbackSound(int soundRes) {
		if (isSoundOn()) {
			SoundPlayer.getInstance(getApplicationContext()).play(
					ActivityDragDropPractice.this, soundRes, 0.75f, 0);
		}
	}

	/**
	 * For a zero score, the loader ring is drawn in the wrong colour at a full 360 degree sweep
	 * right away, and the cross is shown. Any other score shows the tick, which is handed the
	 * loader and the full sweep to draw.
	 */
	private void showScoreResult() {
		loader.setVisibility(View.VISIBLE);
		
		if(lastScore == 0){
			loader.setStroke_color(R.color.wrongTick);
			AnimationBuilders.objectAnimator().property(loader, "sweep_angle", 0, 360).duration(0)
			.start();
		}
		
		if (lastScore == 0)
			{showWrongCross();}
		else
			{showCorrectTick();}
	}

	private void showCorrectTick() {
		tickMark.setVisibility(View.VISIBLE);
		scoreCircle.setTextColor(getResources().getColor(R.color.greenMain));
		tickMark.start(tickMark, scoreCircle, loader, 360);
	}

	private void showWrongCross() {
		crossMark.setVisibility(View.VISIBLE);
		scoreCircle.setTextColor(getResources().getColor(R.color.wrongText));
		crossMark.start(crossMark, scoreCircle);
	}

	/**
	 * The running score is used as the bar's progress, on the scale of 0 to 100 set when the
	 * sentences loaded. The speaking time that is saved is the moment this method runs.
	 */
	public void onDragDropFinished() {
		try {
			animateScoreBar(score);
		} catch (Exception e) {
			getLogger().logCaughtException(e);
		}
		speechEndTime = System.currentTimeMillis();
		sentenceSpeakTime = speechEndTime;
		getLogger().recordEvent(
				"DRAG_DROP_FINISHED",
				"conversationID=" + conversationId
						+ ":currentSentenceID=" + currentSentenceId
						+ ":speechEndedTime" + speechEndTime
						+ ":score=" + lastScore);
		finishSentenceWithDelay();
	}

	private void moveButtonToChat(View selectedButton) {
		// The free space is the chat box width minus its padding, the same measure
		// showFeedbackChat uses.
		int freeChatSpace = chatBox.getWidth()
				- (int) getResources().getDimension(R.dimen.chatBox_padding);
		int buttonWidth = selectedButton.getWidth();
		// The original is hidden rather than removed, so the answer rows keep their layout and the
		// word can come back to the same spot.
		selectedButton.setVisibility(View.INVISIBLE);
		// Rows that cannot take the word are marked full (tag 1); a new row is added after the last one
		for (int i = 0; i < chatRows.size(); i++) {
			// A row takes the word only if the space left is strictly greater than the word's
			// width and the row is still open (tag 0). For example, with a 600 px box and 40 px
			// padding, 560 px are free. A row holding two 150 px buttons with 10 px margins uses
			// 320 px, so a 200 px word fits because 240 > 200. An open empty row takes any word.
			if ((freeChatSpace - getRowMeasuredWidth(chatRows.get(i)) > buttonWidth
					|| chatRows.get(i).getChildCount() == 0)
					&& ((int) (chatRows.get(i).getTag()) == 0)) {
				chatRows.get(i).addView(createDropButton(selectedButton));
				break;
			} else {
				chatRows.get(i).setTag(1);
				// When the last row is full, a new open row is appended. The loop then reaches it
				// on its next pass, because the loop bound reads chatRows.size() again.
				if (i == chatRows.size() - 1)
					addChatRow();
			}
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		try {
			// Only the score bar's progress animation updates the percentage text, and the text
			// uses the final running score.
			if (animation instanceof ProgressCallbackAnimation) {
				scoreText.setText(String.valueOf(score) + "%");
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	/**
	 * The progress text is refreshed, and after one second the response is saved, the screen is
	 * reset and the next sentence starts. Saving comes first because it reads the current sentence
	 * and its times. The reset must come before proceedToNextSentence, which draws into freshly
	 * cleared row lists.
	 */
	void finishSentenceWithDelay() {
		try {
			updateProgressText();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						saveSentenceResponse();
						resetForNextSentence();
						proceedToNextSentence();
					} catch (Exception e) {
					}
				}
			}, 1000);
		} catch (Exception e) {

		}
	}

	/**
	 * This undoes everything the last sentence set: result marks, loader colour, rows, indices and
	 * flags. Setting sentenceReady to true lets the next render and onResume go ahead.
	 */
	private void resetForNextSentence() {
		loader.setVisibility(View.INVISIBLE);
		loader.setStroke_color(R.color.grey1);
		tickMark.setVisibility(View.INVISIBLE);
		crossMark.setVisibility(View.INVISIBLE);
		scoreCircle.setVisibility(View.INVISIBLE);
		chatBox.removeAllViews();
		chatRows.clear();
		answerRows.clear();
		feedbackRows.clear();
		responseIndices.clear();
		submitted = false;
		sentenceReady = true;
		partiallyCorrectIndices.clear();
		firstDrag = true;
		speechEndTime = System.currentTimeMillis();
		getLogger().recordEvent(
				"DRAG_DROP_FINISHED",
				"conversationID=" + conversationId
						+ ":currentSentenceID=" + currentSentenceId
						+ ":speechEndedTime=" + speechEndTime);
	}

	// Words whose index is in the list are shown as correct, the others as wrong
	void colorWords(Spannable spannable, List<Integer> correctIndices) {
		String[] textWords = spannable.toString().split(" ");
		int startIndex = 0;
		for (int i = 0; i < textWords.length; i++) {
			int endIndex = startIndex + textWords[i].length();
			if (correctIndices.contains(i))
				spannable.setSpan(new ForegroundColorSpan(getResources()
						.getColor(R.color.correctText)), startIndex, endIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			else
				spannable.setSpan(new ForegroundColorSpan(getResources()
						.getColor(R.color.wrongText)), startIndex, endIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			startIndex = endIndex + 1;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	private void saveSentenceResponse() {
		try {
			SentenceResponse sentenceResponse = new SentenceResponse();
			// The three times are in milliseconds. The last value is the current time in whole
			// seconds.
			sentenceResponse.initialize(currentSentence, sentenceStartTime,
					sentenceEndTime, sentenceSpeakTime,
					System.currentTimeMillis() / 1000);
			getDatabaseHelper().getSentenceResponseDao().create(sentenceResponse);
		} catch (Exception e) {

		}
	}

	private void proceedToNextSentence() {
		getLogger().logDebug("DRAG DROP PRACTICE", "proceedToNextSentence");
		sentenceIndex++;
		indexTracker.set(sentenceIndex);
		// When the index reaches the list size, there are no sentences left and the conversation
		// is finished. Otherwise the sentence at the new index is shown.
		if (sentenceIndex == sentences.size())
			completeConversation();
		else
			displayNextSentence();
	}

	private void completeConversation() {
		if (conversation != null) {
			getLogger().recordEvent("CONVERSATION_COMPLETED",
					"conversationID=" + String.valueOf(conversationId));
			// The sync timestamp is the current time in whole seconds, cast to int. The result
			// task receives the running score and the stars won.
			conversation
					.setLastSyncTimeStamp((int) (System.currentTimeMillis() / 1000));
			new ConversationResultTask(getApplicationContext(), score, stars)
					.execute(conversation);
		} else {
			getLogger().logInternalError(
					"CONVERSATION_NULL",
					getClass().getSimpleName() + ":startConversation",
					conversationId + ":" + System.currentTimeMillis());
			exitOnError();
		}
	}

	@Override
	protected void onStop() {
		try {
			// Unregistering first stops events from reaching the activity once it is no longer
			// visible.
			de.greenrobot.event.EventBus.getDefault().unregister(this);
			super.onStop();
			// The end time is only set here when navigateToExitPage has not already set it. An
			// unfinished session therefore ends at the moment the activity stops.
			if (conversationEndTime == 0)
				conversationEndTime = System.currentTimeMillis();
			String infoPublished = conversationStartTime + ":"
					+ conversationEndTime;
			if (conversation != null)
				infoPublished = "conversationID="
						+ String.valueOf(conversationId)
						+ ":conversationStartTime=" + conversationStartTime
						+ ":conversationEndTime=" + conversationEndTime
						+ ":conversationScore=" + score + ":conversationStar="
						+ stars + ":isCompleted=" + conversationCompleted
						+ ":indexOfCurrentSentenceInConversation="
						+ sentenceIndex;
			getLogger().recordEvent("CONVERSATION_END", infoPublished);
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	/**
	 * Any failed, null or empty list closes the screen. Otherwise the first sentence is shown, and
	 * the conversation timer starts from this moment.
	 */
	public void onEventMainThread(SentenceListEvent event) {
		try {
			if (!event.isSuccess() || event.getSentences() == null
					|| event.getSentences().size() == 0) {
				Log.d("find", "list of sentences null! ");
				getLogger().logInternalError(
						"LIST_SENTENCES_NULL",
						getClass().getSimpleName()
								+ ":setListOfSentencesInConversation",
						String.valueOf(conversationId));
				exitOnError();
			} else {
				sentences = event.getSentences();
				scoreBar.setMax(100);
				updateProgressText();
				conversationStartTime = System.currentTimeMillis();
				getLogger().recordEvent("SENTENCE_LIST_FETCHED",
						"conversationID=" + conversationId
								+ ":conversationStartTime="
								+ conversationStartTime);
				showCurrentSentence();
			}
		} catch (Exception e) {
			getLogger().logUncaughtException(e);
			Log.d("find", "list fetched");
			exitOnError();
		}
	}

	public void onEventMainThread(ConversationUpdateEvent event) {
		try {
			// A missing next conversation is treated as an error for every conversation id except
			// 180.
			if (event.getNextConversation() == null
					&& (conversationId != 180)) {
				getLogger().logInternalError(
						"NEXT_CONVERSATION_NULL",
						getClass().getSimpleName()
								+ ":conversationUpdateCompleted",
						String.valueOf(conversationId));
				exitOnError();
			} else {
				navigateToExitPage(event.isUnlocked(), event.getNextConversation());
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	/**
	 * The completed flag and end time are set at once, so the CONVERSATION_END record in onStop
	 * reports them. The exit page opens 1.5 s later.
	 */
	private void navigateToExitPage(final boolean isUnlock,
			final Conversation nextConversation) {
		this.conversationCompleted = true;
		this.conversationEndTime = System.currentTimeMillis();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Only conversation id 1 sends this extra analytics event. A failure there is
					// logged, and the exit page still opens.
					if (conversationId == 1)
						AppSettings
								.getInstance(getApplicationContext())
								.getMixpanel()
								.track("CONVERSATION_COMPLETED",
										(JSONObject) null);
				} catch (Exception e) {
					getLogger().logCaughtException(e);
				}
				Intent intent = new Intent(ActivityDragDropPractice.this
						.getBaseContext(), ActivityDragDropExitPage.class);
				intent.putExtra("conversation", conversation);
				intent.putExtra("conversationID", conversationId);
				intent.putExtra("isUnlock", isUnlock);
				intent.putExtra("nextConversation", nextConversation);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_coming_from_right,
						R.anim.activity_going_left);
				finish();
			}
		}, 1500);
	}

	@Override
	public void onBackPressed() {
		try {
			showQuitBox();
		} catch (Exception e) {
			getLogger().logCaughtException(e);
		}
	}

	/**
	 * The popup is shown from a posted runnable, so it waits until the practice layout is attached
	 * and has a window to show in.
	 */
	private void showQuitBox() {
		findViewById(R.id.practiceLayout).post(new Runnable() {
			public void run() {
				quitPopup.showAtLocation((View) findViewById(R.id.practiceLayout),
						Gravity.CENTER, 0, 0);
			}
		});
	}

	/**
	 * Counts the sentences whose speaker is 0 and caches the count. The count is redone only while
	 * it is zero or less, so with no such sentence it is redone on every call and returns 0.
	 */
	private int countUserSentences() {
		if (this.speakerZeroCount <= 0) {
			if (sentences != null && sentences.size() != 0) {
				for (Sentence sentence : sentences) {
					if (sentence.getSpeaker() == 0) {
						this.speakerZeroCount++;
					}
				}
			}
		}
		return this.speakerZeroCount;
	}

	@Override
	public void updateStars(float newScore, float oldScore) {
		try {
			// Percent is taken of the conversation's maximum score. For example, 185 of 200 is
			// 92.5 %. Stars are awarded only when this step crosses a threshold (90, 75, 60)
			// that the old score had not. Otherwise stars is left unchanged.
			float newPercent = (newScore / conversation.getMaxScore()) * 100;
			float oldPercent = (oldScore / conversation.getMaxScore()) * 100;
			// Thresholds are checked from the highest down, so one jump over several of them gives
			// the highest award. For example, going from 50 to 80 percent fails the first check
			// and passes the second, so stars becomes 2 and two stars are filled.
			if (newPercent > 90 && oldPercent <= 90) {
				stars = 3;
				star3.setImageResource(R.drawable.conversationpage_starred);
				animateStarPop(star3);
				star2.setImageResource(R.drawable.conversationpage_starred);
				star1.setImageResource(R.drawable.conversationpage_starred);
			} else if (newPercent > 75 && oldPercent <= 75) {
				star2.setImageResource(R.drawable.conversationpage_starred);
				animateStarPop(star2);
				star1.setImageResource(R.drawable.conversationpage_starred);
				stars = 2;
			} else if (newPercent > 60 && oldPercent <= 60) {
				stars = 1;
				star1.setImageResource(R.drawable.conversationpage_starred);
				animateStarPop(star1);
			}
		} catch (Exception e) {
			getLogger().logUncaughtException(e);
			exitOnError();
		}
	}

	@Override
	protected void onTtsDebugReceived(TTSDebugObject ttsObject) {
		super.onTtsDebugReceived(ttsObject);
		onDragDropFinished();
	}

	/**
	 * The star drops in from 20 px above while shrinking from double size, over 400 ms. fillAfter
	 * keeps it in its final position.
	 */
	private void animateStarPop(View view) {
		TranslateAnimation translate = new TranslateAnimation(0, 0, -20, 0);
		ScaleAnimation scale = new ScaleAnimation(2, 1, 2, 1);
		AnimationBuilders.animationSet()
				.add(view, translate, scale)
				.duration(400)
				.interpolator(new AccelerateInterpolator())
				.fillAfter(true).start();
	}

	public void onEventMainThread(CheckCompletedEvent event) {
		// Speaking the target text leads to onDragDropFinished, which animates the bar and schedules
		// the next sentence.
		speak(currentSentence.getTargetTextToCompare());
	}

}
