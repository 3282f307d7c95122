/*
 * Plays a finished conversation back as a scripted chat that reads each line aloud. On the first
 * resume a background task loads the conversation's sentences and posts them on the event bus.
 * Each sentence then becomes a left or right chat bubble, is scrolled into view and is spoken by
 * text-to-speech. The end of each scroll starts speech, and each error-free TTS completion
 * advances sentenceIndex, so bubble, scroll, speech and advance repeat until the last sentence
 * finishes the activity. Advancing happens only while playState is RESUMED, and pausing stops
 * speech, so playback freezes on the current bubble.
 */
package com.torrenia.englishdost2.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrenia.englishdost2.MyApplication;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.events.SentenceListEvent;
import com.torrenia.englishdost2.animations.ProgressBarAnimation;
import com.torrenia.englishdost2.animations.SmoothScrollAnimation;
import com.torrenia.englishdost2.background.SentenceLoadTask;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.helpers.TTSDebugObject;
import com.torrenia.englishdost2.media.CharacterCatalog;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

/**
 * Foreground state checked by the TTS callbacks, so an utterance that completes while the activity
 * is paused does not advance playback.
 */
enum ResumeState { PAUSED,RESUMED}
public class ActivityConversationCorrectVideo extends ActivityTtsBase implements
		Animation.AnimationListener{
	private ScrollView conversationScroll;
	public Sentence currentSentence;
	private List<Sentence> sentences;
	private int sentenceId;
	private int conversationId;
	private Conversation conversation;
	private ProgressBar progressBar;
	private CustomTextView scoreText;
	private RelativeLayout chatBox;
	private LinearLayout conversationLayout;
	private SmoothScrollAnimation scrollAnimation;
	/**
	 * Mirrors sentenceIndex; in this class it is read only by the debug log lines.
	 */
	private AtomicInteger sentenceCounter;
	private ImageView characterImage;
	private TextView instructionText;
	private CustomTextView targetText;
	private final String logTag = "CONVERSATION_PAGE";
	/**
	 * Set once the sentence load has been launched, so later resumes do not start a second load.
	 */
	private boolean started;
	private boolean chatReady;
	/**
	 * Zero-based position in sentences of the bubble now shown; reaching sentences.size() ends the
	 * conversation.
	 */
	private int sentenceIndex=0;
	/**
	 * Speaker of the current sentence: 0 selects the right-hand user bubble and the compare text
	 * for speech, any other value a left-hand bubble and the display text; it also indexes
	 * CharacterCatalog.conversationImages.
	 */
	private int speaker;
	private ResumeState playState;
	private final Locale locale=new Locale("en", "IN");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			sentenceCounter = new AtomicInteger();
			conversation = getIntent().getParcelableExtra(
					"conversation");
			conversationId = getIntent().getIntExtra(
					"conversationID", 0);
			// Without a conversation no layout is set; onResume repeats this null check, so
			// playback never starts in that case.
			if (conversation == null) {
				getLogger().logInternalError("CONVERSATION_NULL",
						getClass().getSimpleName() + ":onCreate",
						conversationId + ":" + System.currentTimeMillis());
				exitOnError();
			} else {
				// A positive id inside the parcel overrides the "conversationID" extra, which
				// otherwise remains only for log messages.
				if (conversation.getId() > 0) {
					conversationId = conversation.getId();
				}
				started = false;
				chatReady = false;
				setContentView(R.layout.conversation_page_video);
				setupViews();
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}

	}

	private void setupViews() {
		bindViews();
		resetSession();

	}

	private void bindViews() {
		progressBar = (ProgressBar) findViewById(R.id.scoreBar);
		conversationScroll = (ScrollView) findViewById(R.id.scrollableConversationView);
		conversationLayout = (LinearLayout) findViewById(R.id.conversationLinearLayout);
		scoreText = (CustomTextView) findViewById(R.id.scoreText);
		scoreText.setText("0");

	}

	/**
	 * Rewinds to the first sentence and keeps the screen on for the length of the playback.
	 */
	void resetSession() {
		sentenceIndex = 0;
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Delivered on the main thread with the result of SentenceLoadTask. A null or empty list is an
	 * error. With 8 sentences the bar's max becomes 8 and the text reads "1/8"; syncSentenceIndex
	 * then starts or resumes playback.
	 */
	public void onEventMainThread(SentenceListEvent event) {
		try {
			if (event.isSuccess() && event.getSentences()!=null && event.getSentences().size()!=0) {
				sentences = event.getSentences();
				progressBar.setMax(sentences.size());
				updateProgress();
				syncSentenceIndex();
			} else {
				getLogger().logInternalError(
						"LIST_SENTENCES_NULL",
						getClass().getSimpleName()
								+ ":setListOfSentencesInConversation",
						conversationId + ":" + System.currentTimeMillis());
				exitOnError();
			}
		} catch (Exception e) {
			getLogger().logCaughtException(e);
			exitOnError();
		}
	}

	/**
	 * The load runs on the thread pool, and its result arrives only as a SentenceListEvent, which
	 * reaches this activity only while it is registered between onStart and onStop.
	 */
	void startLoadingSentences() {
		new SentenceLoadTask(conversation, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			if (conversation != null) {
				getLogger().recordEvent("CONVERSATION_RESUMED",
						"conversationID=" + String.valueOf(conversationId)
								+ ":timestamp="
								+ String.valueOf(System.currentTimeMillis()));
				playState = ResumeState.RESUMED;
				// The first resume launches the load. A later resume before a list has been
				// received calls takeHeldSentenceList, and one after loading resyncs to the
				// bubbles already on screen.
				if(!started){
					startLoadingSentences();
					started=true;
				}
				else if (sentences == null) {
					takeHeldSentenceList();
				}
				else{
					syncSentenceIndex();
				}
			} else {
				getLogger().logInternalError("CONVERSATION_NULL",
						getClass().getSimpleName() + ":onResume",
						conversationId + ":" + System.currentTimeMillis());
				exitOnError();

			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}


	@Override
	public void onPause() {
		try {
			super.onPause();
			// PAUSED makes onTtsDone and onTtsDebugReceived ignore completions, and stopSpeaking
			// cuts off the current utterance.
			playState=ResumeState.PAUSED;
			stopSpeaking();
		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	public void onTtsReady() {

	}

	/**
	 * Derives the position from the bubbles already in conversationLayout. With none, it starts at
	 * sentence 0 and builds the first bubble. With 3 bubbles, the index becomes 2 and only the
	 * scroll is replayed; that scroll's end speaks sentence 2 again, resuming where playback
	 * stopped.
	 */
	void syncSentenceIndex() {
		int totalSentences = conversationLayout.getChildCount();
		if (totalSentences == 0) {
			sentenceIndex = 0;
			sentenceCounter.set(sentenceIndex);
			handleNewSentence();
		} else {
			sentenceIndex = totalSentences - 1;
			sentenceCounter.set(sentenceIndex);
			animateScrollDown();
		}
	}

	/**
	 * Reads the sentence at sentenceIndex and stores its speaker and id. It then updates progress,
	 * builds the bubble for that speaker's side, appends it and schedules the scroll whose end
	 * triggers speech.
	 */
	void handleNewSentence() {
		getLogger().logDebug(logTag, "handleNewSentence " + sentenceCounter.get());
		Sentence sentence = getCurrentSentence();
		if (sentence == null) {
			getLogger().logInternalError(
					"CURRENT_SENTENCE_NULL",
					getClass().getSimpleName() + ":startConversation",
					sentenceIndex + ":" + sentenceId + ":"
							+ System.currentTimeMillis());
			exitOnError();
		} else {
			currentSentence = sentence;
			speaker = currentSentence.getSpeaker();
			sentenceId = currentSentence.getId();
			updateProgress();
			if (speaker != 0) {
				prepareBotChatBox();
			} else {
				prepareUserChatBox();
			}
			addChatBox();
			animateScrollDown();
		}
	}
	@Override
	public Sentence getCurrentSentence() {
		getLogger().logDebug(logTag, "getCurrentSentence "+ sentenceCounter.get());
		// Null only before a sentence list has been received.
		return sentences != null ? sentences.get(sentenceIndex) : null;
	}
 
	/**
	 * A new SmoothScrollAnimation is made for each bubble with this activity as listener, so each
	 * scroll's end starts speech for that bubble.
	 */
	private void addChatBox() {
		getLogger().logDebug(logTag, "addChatBoxToConversation "+ sentenceCounter.get());
		conversationLayout.addView(chatBox);
		scrollAnimation = new SmoothScrollAnimation(conversationScroll);
		scrollAnimation.setDuration(500);
		scrollAnimation.setAnimationListener(this);
	}

	private void animateScrollDown() {
		// The 250 ms delay gives the newly added bubble time to be laid out so its height is
		// known; the scroll distance is that height plus its top padding.
		conversationScroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollAnimation.prepareScroll(chatBox.getHeight()+ chatBox.getPaddingTop());
				conversationScroll.startAnimation(scrollAnimation);
			}
		}, 250);
	}

	/**
	 * The user bubble uses the right-hand layout and colours the target text with correctText;
	 * otherwise it is filled like the bot bubble.
	 */
	private void prepareUserChatBox() {
		getLogger().logDebug(logTag, "prepareUserChatBox");
		chatBox = (RelativeLayout) this.getWindow().getLayoutInflater()
				.inflate(R.layout.right_chat, null);
		instructionText = (TextView) chatBox
				.findViewById(R.id.rightChatInstructionText);
		targetText = (CustomTextView) chatBox
				.findViewById(R.id.rightChatTargetText);
		characterImage = (ImageView) chatBox
				.findViewById(R.id.rightChatCharacter2);
		characterImage.setImageResource(CharacterCatalog.conversationImages[speaker]);
		instructionText.setText(currentSentence.getFromText());
		targetText.setText(currentSentence.getTargetTextToDisplay());
		targetText.setTextColor(getResources().getColor(R.color.correctText));
	}

	private void prepareBotChatBox() {
		chatBox = (RelativeLayout) this.getWindow().getLayoutInflater()
				.inflate(R.layout.left_chat, null);
		instructionText = (TextView) chatBox
				.findViewById(R.id.leftChatInstructionText);
		targetText = (CustomTextView) chatBox
				.findViewById(R.id.leftChatTargetText);
		characterImage = (ImageView) chatBox
				.findViewById(R.id.leftChatCharacter);
		characterImage
				.setImageResource(CharacterCatalog.conversationImages[speaker]);
		instructionText.setText(currentSentence.getFromText());
		targetText.setText(currentSentence.getTargetTextToDisplay());
	}

	private void speakTargetText() {
		speak(currentSentence.getTargetTextToDisplay(), "Sentence_" + currentSentence.getId() +"_" + "Target");
	}

	/**
	 * User lines are spoken from getTargetTextToCompare, not the display text; both speak methods
	 * use the utterance id "Sentence_<id>_Target".
	 */
	private void speakCompareText() {
		speak(currentSentence.getTargetTextToCompare(), "Sentence_" + currentSentence.getId() +"_" + "Target");
	}

	/**
	 * At index 2 of 5 this shows "3/5" and animates the bar from its current progress to 3 over
	 * 500 ms.
	 */
	private void updateProgress() {
		scoreText.setText((sentenceIndex + 1) + "/" + sentences.size());
		animateProgressTo(sentenceIndex + 1);
	}

	private void animateProgressTo(int progress) {
		ProgressBarAnimation anim = new ProgressBarAnimation(progressBar,
				progressBar.getProgress(), progress);
		anim.setDuration(500);
		progressBar.startAnimation(anim);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Debug.stopMethodTracing();
	}
	
	/**
	 * An error-free debug response advances playback in the same way as onTtsDone.
	 */
	@Override
	public void onTtsDebugReceived(TTSDebugObject response) {
		if(!response.hasError()){
			if (playState == ResumeState.RESUMED) {
				// The advance is posted to the UI thread because it adds views and starts
				// animations; any exception in it closes the activity.
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							proceedToNextSentence();
						} catch (Exception e) {
							getLogger().logException(e);
							exitOnError();
						}
					}
				});
			}
		}
	}

	@Override
	public void onTtsDone(final String utteranceId, boolean isError) {
		if (!isError) {
			if (playState == ResumeState.RESUMED) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							proceedToNextSentence();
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
	 * With 4 sentences, finishing index 3 makes the index 4, which equals the size and ends the
	 * conversation instead of building a bubble.
	 */
	private void proceedToNextSentence() {
		getLogger().logDebug(logTag, "proceedToNextSentence");
		sentenceIndex++;
		sentenceCounter.set(sentenceIndex);
		if (sentenceIndex == sentences.size()) {
			finishConversation();
		} else {
			handleNewSentence();
		}
	}

	private void finishConversation() {
		finish();
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		try {
			// Only the scroll animation triggers speech; progress-bar animations do not register
			// this listener.
			if (animation instanceof SmoothScrollAnimation) {
				if(speaker==0){
					speakCompareText();
				}
				else{
					speakTargetText();
				}
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
	
	/**
	 * Back closes the playback directly.
	 */
	public void onBackPressed() {
		finish();
	}

}
