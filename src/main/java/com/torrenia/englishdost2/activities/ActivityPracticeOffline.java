/*
 * Runs one offline speaking-practice conversation. It loads the conversation's sentences in the
 * background, then for each sentence shows the native-language text, lets the learner reveal and
 * hear the English hint, and records their spoken answer with MediaRecorder. Stopping a recording
 * saves a SentenceResponse and opens a feedback popup that speaks the correct answer and can
 * replay the learner's own recording; Continue advances and Try Again records the same sentence
 * again. currentIndex picks the sentence on screen, sentenceIndex mirrors it for text-to-speech
 * utterance ids, and state holds back speech and sounds while paused. After the last sentence a
 * ConversationResultTask runs, and a ConversationUpdateEvent received over EventBus opens the exit
 * page.
 */
package com.torrenia.englishdost2.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrenia.englishdost2.MyApplication;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.animations.ProgressBarAnimation;
import com.torrenia.englishdost2.background.ConversationResultTask;
import com.torrenia.englishdost2.background.SentenceLoadTask;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.db.SentenceResponse;
import com.torrenia.englishdost2.events.ConversationUpdateEvent;
import com.torrenia.englishdost2.events.SentenceListEvent;
import com.torrenia.englishdost2.helpers.SoundPlayer;
import com.torrenia.englishdost2.helpers.TTSDebugObject;
import com.torrenia.englishdost2.media.AppSettings;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens to its own MediaPlayer, MediaRecorder, view clicks and the feedback popup's dismissal,
 * so each step of the practice loop comes back through one of these callbacks or through the
 * text-to-speech completion methods at the end.
 */
public class ActivityPracticeOffline extends ActivityTtsBase implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, View.OnClickListener,
		PopupWindow.OnDismissListener {

	private final String					logTag							= "CONVERSATION_PAGE";
	private MediaRecorder					recorder;
	/**
	 * True between a Start press and the next Stop press; onClick uses it to decide whether the
	 * speak button starts or stops recording.
	 */
	private boolean							recording;
	private ProgressBar						scoreBar;
	private Button							speakButton;
	private CustomTextView					scoreText;
	private TextView						leftSpeakText, rightSpeakText;
	private LinearLayout					questionClickArea;
	private TextView						nativeLanguageText;
	private CustomTextView					targetLanguageText;
	private PopupWindow						feedbackPopup, quitPopup;
	private Button							continueButton, tryAgainButton, quitYesButton, quitNoButton;
	private LinearLayout					feedbackLayout;
	private RelativeLayout					userMessageLayout, correctMessageLayout, quitLayout;
	private Conversation					conversation;
	/**
	 * RESUMED from onResume until onPause sets PAUSED; feedback speech and sounds are only started
	 * while RESUMED.
	 */
	private ResumeState						state;
	/**
	 * currentIndex is the position in sentences of the sentence on screen; it is set to 0 in
	 * resetConversationState and afterwards only increased by proceedToNextSentence, and reaching
	 * sentences.size() ends the conversation.
	 */
	private int								currentIndex					= 0, score, starCount, conversationId;
	private boolean							tryAgainSelected, conversationLoaded, hintShown = false;
	/**
	 * All are wall-clock milliseconds from System.currentTimeMillis; the mic times go to the event
	 * log and into each SentenceResponse.
	 */
	private long							micEnabledTime, micPressTime, micReleaseTime, sentenceShownTime, conversationStartTime,
			conversationEndTime;
	private List<Sentence>					sentences;
	/**
	 * Holds the id of the latest text-to-speech request, built as sentenceIndex * 3 + 1 for the
	 * correct answer and sentenceIndex * 3 + 2 for the hint, so the completion callbacks can tell
	 * them apart by the remainder.
	 */
	private AtomicInteger					utteranceCounter;
	public Sentence							currentSentence;
	/**
	 * Copy of currentIndex used for utterance ids and debug logs; it is set again whenever
	 * currentIndex changes or a sentence is re-shown.
	 */
	private AtomicInteger					sentenceIndex;
	private int								sentenceId;
	private CustomTextView					correctAnswerText;
	private boolean							conversationCompleted;
	/**
	 * English with the India region, the locale passed to the hint speech.
	 */
	private final Locale					indianEnglishLocale				= new Locale("en", "IN");

	// Recorder output parameters
	private int								outputFormats[]					= { MediaRecorder.OutputFormat.MPEG_4,
			MediaRecorder.OutputFormat.THREE_GPP						};
	private String							fileExtensions[]				= {".mp4", ".3gp"};
	/**
	 * Selects the entry of outputFormats and fileExtensions together, so the container the
	 * recorder writes and the file name used to write and replay it stay matched; at 0 that is
	 * MPEG_4 and ".mp4".
	 */
	private int								formatIndex						= 0;

	/**
	 * Tracks whether the activity is in the foreground; see the state field.
	 */
	enum ResumeState {
		PAUSED, RESUMED
	}

	MediaPlayer								audioPlayer;

	/**
	 * Reads the conversation and its id from the launching Intent. A missing conversation, or any
	 * exception while building the views, logs an error and leaves through exitOnError.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			sentenceIndex = new AtomicInteger();
			utteranceCounter = new AtomicInteger();
			Intent intent = getIntent();
			conversation = intent.getParcelableExtra("conversation");
			conversationId = intent.getIntExtra("conversationID", 0);
			if (conversation == null) {
				getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onCreate", conversationId + "");
				exitOnError();
			}
			else {
				// A positive id from the parcelled conversation replaces the "conversationID"
				// extra, which remains the fallback.
				if (conversation != null && conversation.getId() > 0) {
					conversationId = conversation.getId();
				}
				conversationLoaded = false;
				conversationCompleted = false;
				setContentView(R.layout.practice_page_offline);
				initializeViews();
			}
		}
		catch (Exception ex) {
			getLogger().logException(ex);
			exitOnError();
		}
	}

	/**
	 * Binds the main views, builds both popups and resets the counters; the popups must exist
	 * before onResume, since resumeConversation checks feedbackPopup.
	 */
	private void initializeViews() {
		bindScoreViews();
		createPopups();
		resetConversationState();
	}

	private void bindScoreViews() {
		scoreBar = (ProgressBar) findViewById(R.id.scoreBar);
		speakButton = (Button) findViewById(R.id.conversationpageSpeakbutton);
		speakButton.setOnClickListener(this);
		// The speak button stays unclickable until showCurrentSentence displays a sentence, so no
		// recording can start before the list loads.
		speakButton.setClickable(false);
		scoreText = (CustomTextView) findViewById(R.id.scoreText);
		scoreText.setText("0");
		bindQuestionViews();
		leftSpeakText = (TextView) findViewById(R.id.leftSpeakText);
		rightSpeakText = (TextView) findViewById(R.id.rightSpeakText);
		rightSpeakText.setVisibility(View.INVISIBLE);
		leftSpeakText.setVisibility(View.INVISIBLE);
	}

	private void bindQuestionViews() {
		questionClickArea = (LinearLayout) findViewById(R.id.questionLayout);
		nativeLanguageText = (CustomTextView) findViewById(R.id.nativeLanguage);
		targetLanguageText = (CustomTextView) findViewById(R.id.targetLanguage);
		questionClickArea.setOnClickListener(this);
	}

	/**
	 * Inflates the feedback and quit layouts once and wraps each in a full-screen PopupWindow,
	 * reused for every sentence. The feedback popup's dismiss listener is this activity, so
	 * closing it runs onDismiss, which chooses between retrying and advancing.
	 */
	void createPopups() {
		/**
		 * Create the Box popup which allows the user re-listen his voice answer or replay the correct answer.
		 */
		feedbackLayout = (LinearLayout) getWindow().getLayoutInflater()
				.inflate(R.layout.feedback_box_offline, null);
		continueButton = (Button) feedbackLayout.findViewById(R.id.feedbackPopupContinueButton);
		continueButton.setOnClickListener(this);
		tryAgainButton = (Button) feedbackLayout.findViewById(R.id.feedbackPopupTryAgainButton);
		tryAgainButton.setOnClickListener(this);
		userMessageLayout = (RelativeLayout) feedbackLayout.findViewById(R.id.popupMessageUserLayout);
		// Tapping the learner's message replays their recording; tapping the correct message
		// speaks the answer again (see onClick).
		userMessageLayout.setClickable(true);
		userMessageLayout.setOnClickListener(this);
		correctMessageLayout = (RelativeLayout) feedbackLayout.findViewById(R.id.popupMessageCorrectLayout);
		correctMessageLayout.setClickable(true);
		correctMessageLayout.setOnClickListener(this);
		correctAnswerText = (CustomTextView) feedbackLayout.findViewById(R.id.correctAnswer);
		feedbackPopup = new PopupWindow(feedbackLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		feedbackPopup.setContentView(feedbackLayout);
		feedbackPopup.setOnDismissListener(this);
		feedbackPopup.setOutsideTouchable(true);
		/**
		 * Create the Box popup which allows the user to quit the current conversation.
		 */
		quitLayout = (RelativeLayout) getWindow().getLayoutInflater()
				.inflate(R.layout.quit_box, null);
		quitYesButton = (Button) quitLayout.findViewById(R.id.quitBoxYesButton);
		quitNoButton = (Button) quitLayout.findViewById(R.id.quitBoxNoButton);
		quitYesButton.setOnClickListener(this);
		quitNoButton.setOnClickListener(this);
		quitPopup = new PopupWindow(quitLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		quitPopup.setContentView(quitLayout);
	}

	/**
	 * Resets score and position and keeps the screen on for the whole practice session.
	 */
	void resetConversationState() {
		score = 0;
		currentIndex = 0;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The MediaPlayer and the EventBus registration made here are undone in onStop, so the pair
	 * stays balanced across each start and stop. Registering lets the onEventMainThread methods
	 * receive events.
	 */
	@Override
	public void onStart() {
		super.onStart();
		audioPlayer = new MediaPlayer();
		audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		audioPlayer.setOnPreparedListener(this);
		audioPlayer.setOnCompletionListener(this);
		de.greenrobot.event.EventBus.getDefault().register(this);
		getLogger().recordEvent("CONVERSATION_STARTED", "conversationID=" + conversationId);
	}

	/**
	 * The first resume starts the background sentence load, and conversationLoaded is set at once
	 * so a later resume does not load again. If a load was started but no list has been received,
	 * takeHeldSentenceList is called; once the list exists, the conversation resumes at
	 * currentIndex.
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();
			if (conversation != null) {
				state = ResumeState.RESUMED;
				if (!conversationLoaded) {
					fetchSentences();
					conversationLoaded = true;
				}
				else if (sentences == null) {
					takeHeldSentenceList();
				}
				else {
					// While the feedback popup is up, the current sentence is not re-shown and only
					// the popup's buttons are enabled again. The popup keeps control until dismissed.
					resumeConversation();
				}
			}
			else {
				getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":onResume", conversationId + "");
				exitOnError();
			}
		}
		catch (Exception ex) {
			getLogger().logException(ex);
			exitOnError();
		}
	}

	/**
	 * Runs SentenceLoadTask on the thread pool executor so loading does not block the UI thread;
	 * nothing here waits for it.
	 */
	void fetchSentences() {
		new SentenceLoadTask(conversation, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
	}

	/**
	 * Called both when the sentence list first arrives and on later resumes; resetting recording
	 * makes the next speak press start a new recording rather than stop one.
	 */
	void resumeConversation() {
		if (feedbackPopup.isShowing()) {
			enableFeedbackButtons();
		}
		else {
			recording = false;
			showCurrentSentence();
			sentenceIndex.set(currentIndex);
		}
	}

	private void enableFeedbackButtons() {
		continueButton.setAlpha(1f);
		continueButton.setEnabled(true);
		continueButton.setClickable(true);
		tryAgainButton.setAlpha(1f);
		tryAgainButton.setEnabled(true);
		tryAgainButton.setClickable(true);
	}

	/**
	 * Shows sentences[currentIndex]: updates the progress, sets the native text and clears the
	 * hint, re-enables the hint area and offers a fresh Start button, stamping micEnabledTime. A
	 * null sentence, which happens only while the list is unset, leaves through exitOnError.
	 */
	void showCurrentSentence() {
		getLogger().logDebug(logTag, "handleNewSentence " + sentenceIndex.get());
		Sentence sentenceToShow = getCurrentSentence();
		if (sentenceToShow == null) {
			getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName() + ":startConversation", currentIndex + ":" + sentenceId);
			exitOnError();
		}
		else {
			currentSentence = sentenceToShow;
			sentenceId = currentSentence.getId();
			updateProgress();
			showSentenceText();
			enableQuestionClick();
			showSpeakButton();
		}
	}

	void enableQuestionClick() {
		questionClickArea.setAlpha(1f);
		questionClickArea.setClickable(true);
	}

	/**
	 * Returns null only while the list has not been set; an index past the end throws rather than
	 * returning null.
	 */
	@Override
	public Sentence getCurrentSentence() {
		getLogger().logDebug(logTag, "getCurrentSentence " + sentenceIndex.get());
		return sentences != null ? sentences.get(currentIndex) : null;
	}

	/**
	 * Counts are one-based for display: at currentIndex 2 of 5 sentences the text reads "3/5" and
	 * the bar animates to 3 of a maximum of 5, the maximum set when the list arrived.
	 */
	private void updateProgress() {
		scoreText.setText((currentIndex + 1) + "/" + sentences.size());
		animateProgress(currentIndex + 1);
	}

	private void animateProgress(int newProgress) {
		// Animates from the bar's present value to the new one over 500 ms instead of jumping.
		ProgressBarAnimation anim = new ProgressBarAnimation(scoreBar, scoreBar.getProgress(), newProgress);
		anim.setDuration(500);
		scoreBar.startAnimation(anim);
	}

	private void showSentenceText() {
		getLogger().logDebug(logTag, "processChatBox " + sentenceIndex.get());
		nativeLanguageText.setText(currentSentence.getFromText());
		// Clearing the English text hides the hint until the question area is tapped.
		targetLanguageText.setText("");
		questionClickArea.setClickable(true);
	}

	private void showSpeakButton() {
		// Time the mic became available, logged with MIC_ENABLED and later stored with the
		// response.
		micEnabledTime = System.currentTimeMillis();
		getLogger().recordEvent("MIC_ENABLED", "conversationID=" + conversationId + ":currentSentenceID=" + sentenceId + ":micEnabledTime=" + micEnabledTime);
		speakButton.setVisibility(View.VISIBLE);
		speakButton.setBackgroundResource(R.drawable.greenbutton);
		speakButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.startsymbol, 0, 0, 0);
		speakButton.setText(R.string.start_button_text);
		speakButton.setAlpha(1f);
		speakButton.setClickable(true);
		rightSpeakText.clearAnimation();
		leftSpeakText.clearAnimation();
		rightSpeakText.setVisibility(View.INVISIBLE);
		leftSpeakText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Handles every clickable view registered above, by id. Any exception escaping a case leaves
	 * the activity through exitOnError.
	 */
	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
				case R.id.questionLayout:
					// Hint: reveals the English sentence and speaks it while the speak button is
					// greyed out. When speech for utterance id sentenceIndex * 3 + 2 completes,
					// its remainder 2 brings the Start button back; for sentenceIndex 4 the id is
					// 14, and 14 % 3 = 2.
					getLogger().recordEvent("HINT", "conversationID=" + conversationId + ":currentSentenceID=" + sentenceId);
					hintShown = true;
					targetLanguageText.setText(currentSentence.getTargetTextToDisplay());
					resetSpeakButton();
					utteranceCounter.set((sentenceIndex.intValue() * 3) + 2);
					getTtsHelper().speak(currentSentence.getTargetTextToDisplay(), indianEnglishLocale, utteranceCounter + "", this);
					break;
				case R.id.conversationpageSpeakbutton:
					if (!recording) {
						// The first press asks for the permissions; once granted, Start records.
						if (askForRecordingPermissions()) {
							break;
						}
						// Start press with permissions granted: stamps micPressTime, which later
						// sets the feedback delay, then locks the hint area and begins recording.
						// A failure to show the stop button exits, while failures in logging or in
						// locking the hint are tolerated.
						micPressTime = System.currentTimeMillis();
						recording = true;
						try {
							getLogger().recordEvent("MIC_PRESSED", "conversationID=" + conversationId + ":currentSentenceID=" + sentenceId + ":micEnabledTime="
									+ micEnabledTime);
						}
						catch (Exception ex) {
							getLogger().logCaughtException(ex);
						}
						try {
							disableQuestionClick();
						}
						catch (Exception exQ) {
							// ignore
						}
						try {
							showStopButton();
						}
						catch (Exception ex) {
							getLogger().logException(ex);
							exitOnError();
						}
					}
					else {
						/**
						 * If button has to be stopped
						 */
						micReleaseTime = System.currentTimeMillis();
						// Stop press: the button is hidden before the recorder stops, the response
						// is saved with the three mic times, and the feedback popup follows.
						recording = false;
						hideSpeakButton();
						stopRecording();
						saveSentenceResponse();
						try {
							showCorrectAnswer(R.raw.conversationpage_correct1);
						}
						catch (Exception ex) {
							getLogger().logException(ex);
							exitOnError();
						}
					}
					break;
				case R.id.feedbackPopupContinueButton:
					if (currentSentence == null) {
						getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName() + ":onClick", conversationId + ":" + sentenceId);
					}
					getLogger().recordEvent("FEEDBACK_CONTINUE",
							"conversationID=" + conversationId + ":currentSentenceID=" + sentenceId + ":micEnabledTime=" + micEnabledTime);
					// Continue and Try Again only set tryAgainSelected and dismiss; onDismiss
					// reads the flag to choose the next step, so it must be set before dismiss.
					tryAgainSelected = false;
					feedbackPopup.dismiss();
					break;
				case R.id.feedbackPopupTryAgainButton:
					if (currentSentence == null) {
						getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName() + ":onClick", conversationId + ":" + sentenceId);
					}
					getLogger().recordEvent("FEEDBACK_TRYAGAIN",
							"conversationID=" + conversationId + ":currentSentenceID=" + sentenceId + ":micEnabledTime=" + micEnabledTime);
					tryAgainSelected = true;
					feedbackPopup.dismiss();
					break;
				case R.id.popupMessageCorrectLayout:
					// Replays the correct answer with utterance id sentenceIndex * 3 + 1; the
					// buttons stay disabled until its completion reports remainder 1.
					disableFeedbackButtons();
					utteranceCounter.set((sentenceIndex.intValue() * 3) + 1);
					speak(currentSentence.getTargetTextToCompare(), utteranceCounter + "");
					break;
				case R.id.popupMessageUserLayout:
					disableFeedbackButtons();
					// Plays the learner's recording from the same path it was written to. reset is
					// needed before setDataSource on a reused player, and prepareAsync ends in
					// onPrepared, which starts playback; onCompletion re-enables the buttons.
					audioPlayer.reset();
					audioPlayer.setDataSource(getRecordingPath());
					audioPlayer.prepareAsync();
					break;
				case R.id.quitBoxYesButton:
					try {
						getLogger().recordEvent("QUIT_BOX_YES", "conversationID=" + conversationId + ":currentSentenceID=" + sentenceId);
					}
					catch (Exception ex) {
						getLogger().logCaughtException(ex);
					}
					// super.onBackPressed performs the default back action, skipping this class's
					// override, which would show the quit popup again.
					super.onBackPressed();
					quitPopup.dismiss();
					break;
				case R.id.quitBoxNoButton:
					try {
						getLogger().recordEvent("QUIT_BOX_NO", "conversationID=" + conversationId + ":currentSentenceID=" + sentenceId);
					}
					catch (Exception ex) {
						getLogger().logCaughtException(ex);
					}
					// No only closes the popup and leaves the sentence as it was.
					quitPopup.dismiss();
					break;
			}
		}
		catch (Exception ex) {
			exitOnError();
		}
	}

	/**
	 * From API 23 the microphone and the external storage are granted at run time.
	 */
	private boolean askForRecordingPermissions() {
		// Returns false when both microphone and external storage are granted, so recording may go
		// on; otherwise it requests both with request code 1 and returns true, and the caller
		// drops this press.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		return true;
	}

	/**
	 * Switches the button to its red Stop look before recording starts; the next press of the same
	 * button takes the stop path through the recording flag.
	 */
	private void showStopButton() {
		speakButton.setBackgroundResource(R.drawable.redbutton);
		speakButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stopsymbol, 0, 0, 0);
		speakButton.setText(R.string.stop_button_text);
		startListening();
	}

	void startListening() {
		startRecording();
		getLogger().recordEvent("START_LISTENING", conversationId + ":" + sentenceId);
	}

	/**
	 * MediaRecorder needs this order: source, then format, then encoder and output file, then
	 * prepare and start. The format is outputFormats[formatIndex] with AMR narrow-band audio. If
	 * prepare or start throws, the error is only printed and recording stays true, so the next
	 * press still goes through the stop path.
	 */
	private void startRecording() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(outputFormats[formatIndex]);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(getRecordingPath());
		recorder.setOnErrorListener(this);
		recorder.setOnInfoListener(this);
		try {
			recorder.prepare();
			recorder.start();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the file under a "Sentences" folder in external storage, creating the folder if
	 * absent. The name depends only on conversation, sentence and format, so a retry overwrites
	 * the earlier attempt and playback finds the latest one: conversation 12, sentence 345 and
	 * formatIndex 0 give ".../Sentences/12_345.mp4".
	 */
	private String getRecordingPath() {
		String path = Environment.getExternalStorageDirectory().getPath();
		File dir = new File(path, "Sentences");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + "/" + conversationId + "_" + sentenceId + fileExtensions[formatIndex];
	}

	private void hideSpeakButton() {
		speakButton.setVisibility(View.INVISIBLE);
		resetSpeakButton();
	}

	/**
	 * Returns the button to its green Start look but leaves it unclickable at half opacity;
	 * showSpeakButton is what makes it usable again. Errors are ignored so the caller's flow
	 * continues.
	 */
	void resetSpeakButton() {
		try {
			speakButton.setBackgroundResource(R.drawable.greenbutton);
			speakButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.startsymbol, 0, 0, 0);
			speakButton.setText(R.string.start_button_text);
			speakButton.setClickable(false);
			speakButton.setAlpha(0.5f);
			speakButton.clearAnimation();
			clearSpeakAnimations();
		}
		catch (Exception ex) {
			// ignore
		}
	}

	private void clearSpeakAnimations() {
		rightSpeakText.clearAnimation();
		leftSpeakText.clearAnimation();
		rightSpeakText.setVisibility(View.INVISIBLE);
		leftSpeakText.setVisibility(View.INVISIBLE);
	}

	private void stopRecording() {
		// Does nothing if no recorder was created. The field is cleared after release so a second
		// call is harmless. stop throws when no audio was captured, such as a very short press; the
		// recorder is still released and the answer goes on to its feedback.
		if (recorder != null) {
			try {
				recorder.stop();
			}
			catch (RuntimeException ex) {
				// ignore
			}
			// reset then release frees the recorder; nulling the field lets onPause and later
			// calls see that no recorder is active.
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Writes one SentenceResponse per stop press through the database helper's DAO. The last
	 * argument is in seconds, milliseconds divided by 1000, while the mic times stay in
	 * milliseconds. Any failure is swallowed so the feedback popup still appears.
	 */
	private void saveSentenceResponse() {
		try {
			SentenceResponse response = new SentenceResponse();
			response.initialize(currentSentence, micEnabledTime, micPressTime, micReleaseTime, System.currentTimeMillis() / 1000);
			getDatabaseHelper().getSentenceResponseDao().create(response);
		}
		catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Fills the answer text and greys out the popup buttons before the popup appears, so they stay
	 * unusable until the spoken answer finishes or a paused state enables them.
	 */
	private void showCorrectAnswer(final int soundRes) {
		correctAnswerText.setText(currentSentence.getTargetTextToDisplay());
		disableFeedbackButtons();
		// Show the popup and play the sound 2 seconds after Mic is pressed
		long timeSinceMicPressed = System.currentTimeMillis() - micPressTime;
		// A press 500 ms ago gives a 1500 ms delay, and a press 3000 ms ago shows the popup at
		// once. The delayed runnable is posted on the speak button, so it runs on the UI thread.
		if (timeSinceMicPressed < 2000) {
			speakButton.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						showFeedbackPopup();
						playFeedbackSound(soundRes);
					}
					catch (Exception ex) {
						getLogger().logException(ex);
						exitOnError();
					}
				}
			}, (2000 - timeSinceMicPressed));
		}
		else {
			showFeedbackPopup();
			playFeedbackSound(soundRes);
		}
	}

	/**
	 * When resumed, speaks the correct answer with a remainder-1 utterance id, whose completion
	 * enables Continue and Try Again. When paused no speech is started, so the buttons are enabled
	 * at once and the popup is not left locked.
	 */
	private void showFeedbackPopup() {
		feedbackPopup.showAtLocation((View) findViewById(R.id.practiceLayout), Gravity.NO_GRAVITY, 0, 0);
		if (state == ResumeState.RESUMED) {
			getLogger().logDebug(logTag, "Display Text to speak in popup box = " + correctAnswerText);
			utteranceCounter.set((sentenceIndex.intValue() * 3) + 1);
			speak(currentSentence.getTargetTextToCompare(), utteranceCounter + "");
		}
		else {
			enableFeedbackButtons();
		}
	}

	/**
	 * Plays the feedback sound at 0.75 volume and only while resumed, matching the speech rule in
	 * showFeedbackPopup.
	 */
	private void playFeedbackSound(int sound) {
		if (state == ResumeState.RESUMED) {
			SoundPlayer.getInstance(getApplicationContext()).play(this, sound, 0.75f, 0);
		}
	}

	/**
	 * Runs whenever the feedback popup closes. Try Again offers the Start button again for the
	 * same sentence and keeps currentIndex; otherwise the button is restored in its disabled state
	 * and the next sentence, or the end of the conversation, follows.
	 */
	@Override
	public void onDismiss() {
		try {
			if (tryAgainSelected) {
				showSpeakButton();
			}
			else {
				restoreSpeakButton();
				proceedToNextSentence();
			}
		}
		catch (Exception ex) {
			getLogger().logException(ex);
			exitOnError();
		}
	}

	private void restoreSpeakButton() {
		speakButton.setVisibility(View.VISIBLE);
		resetSpeakButton();
	}

	/**
	 * Locks the hint area while recording; failures are reported to Crashlytics and otherwise
	 * ignored.
	 */
	void disableQuestionClick() {
		try {
			questionClickArea.setClickable(false);
		}
		catch (Exception ex) {
			com.crashlytics.android.Crashlytics.logException(ex);
		}
	}

	/**
	 * Advances both indexes together. With 5 sentences, Continue at index 4 makes currentIndex 5,
	 * equal to the size, so the conversation completes instead of reading past the list.
	 */
	private void proceedToNextSentence() {
		getLogger().logDebug(logTag, "proceedToNextSentence");
		currentIndex++;
		sentenceIndex.set(currentIndex);
		if (currentIndex == sentences.size()) {
			completeConversation();
		}
		else {
			showCurrentSentence();
		}
	}

	/**
	 * Stamps the conversation's last sync time in whole seconds, cast to int, and runs
	 * ConversationResultTask with the score and star count; the exit page is opened by
	 * onEventMainThread(ConversationUpdateEvent).
	 */
	private void completeConversation() {
		if (conversation != null) {
			getLogger().recordEvent("CONVERSATION_COMPLETED", "conversationID=" + conversationId + "");
			conversation.setLastSyncTimeStamp((int) (System.currentTimeMillis() / 1000));
			new ConversationResultTask(getApplicationContext(), score, starCount).execute(conversation);
		}
		else {
			getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":startConversation", conversationId + ":" + System.currentTimeMillis());
			exitOnError();
		}
	}

	/**
	 * Releases any active recorder, marks the state PAUSED so pending feedback neither speaks nor
	 * plays sounds, and stops every sound the application's sound controller is playing.
	 */
	@Override
	public void onPause() {
		try {
			super.onPause();
			if (recorder != null) {
				recorder.release();
			}
			state = ResumeState.PAUSED;
			MyApplication application = (MyApplication) getApplication();
			application.getSoundController().stopAll();
		}
		catch (Exception ex) {
			getLogger().logException(ex);
		}
	}

	/**
	 * Releases the MediaPlayer and unregisters from EventBus, matching onStart. The end time is
	 * kept if openExitPage already set it, otherwise it is taken now, and CONVERSATION_END is
	 * logged with the times, score, stars, completion flag and current index.
	 */
	@Override
	protected void onStop() {
		try {
			audioPlayer.release();
			de.greenrobot.event.EventBus.getDefault().unregister(this);
			super.onStop();
			if (conversationEndTime == 0) {
				conversationEndTime = System.currentTimeMillis();
			}
			String properties = conversationStartTime + ":" + conversationEndTime;
			if (conversation != null) {
				properties = "conversationID=" + conversationId + ":conversationStartTime=" + conversationStartTime + ":conversationEndTime="
						+ conversationEndTime + ":conversationScore=" + score + ":conversationStar=" + starCount + ":isCompleted="
						+ conversationCompleted + ":indexOfCurrentSentenceInConversation=" + currentIndex;
			}
			getLogger().recordEvent("CONVERSATION_END", properties);
		}
		catch (Exception ex) {
			getLogger().logException(ex);
			exitOnError();
		}
	}

	/**
	 * Registered on each recorder but takes no action; recording problems are handled only where
	 * prepare, start and stop are called.
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
	}

	/**
	 * Playback of the learner's recording has finished, so the popup buttons become usable again.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		enableFeedbackButtons();
	}

	/**
	 * prepareAsync has finished; the buttons stay disabled while the recording plays.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		disableFeedbackButtons();
		audioPlayer.start();
	}

	private void disableFeedbackButtons() {
		continueButton.setClickable(false);
		tryAgainButton.setClickable(false);
		continueButton.setAlpha(0.5f);
		tryAgainButton.setAlpha(0.5f);
	}

	/**
	 * EventBus delivers this on the main thread. A successful, non-empty list becomes sentences,
	 * sets the bar maximum, stamps the conversation start time and shows the current sentence;
	 * anything else logs LIST_SENTENCES_NULL and exits.
	 */
	public void onEventMainThread(SentenceListEvent event) {
		try {
			if (event.isSuccess() && event.getSentences() != null && event.getSentences().size() != 0) {
				sentences = event.getSentences();
				scoreBar.setMax(sentences.size());
				updateProgress();
				conversationStartTime = System.currentTimeMillis();
				getLogger().recordEvent("SENTENCE_LIST_FETCHED", "conversationID=" + conversationId + ":conversationStartTime=" + conversationStartTime);
				resumeConversation();
			}
			else {
				getLogger().logInternalError("LIST_SENTENCES_NULL", getClass().getSimpleName() + ":setListOfSentencesInConversation", conversationId + "");
				exitOnError();
			}
		}
		catch (Exception ex) {
			getLogger().logUncaughtException(ex);
			exitOnError();
		}
	}

	/**
	 * Opens the exit page when a next conversation is given, or for conversationId 180 even
	 * without one; otherwise it logs NEXT_CONVERSATION_NULL and exits.
	 */
	public void onEventMainThread(ConversationUpdateEvent conversationEvent) {
		try {
			if (conversationEvent.getNextConversation() != null || conversationId == 180) {
				openExitPage(conversationEvent.isUnlocked(), conversationEvent.getNextConversation());
			}
			else {
				getLogger().logInternalError("NEXT_CONVERSATION_NULL", getClass().getSimpleName() + ":conversationUpdateCompleted", conversationId + "");
				exitOnError();
			}
		}
		catch (Exception ex) {
			getLogger().logException(ex);
			exitOnError();
		}
	}

	/**
	 * Marks the conversation completed and fixes its end time at once, so onStop reports them.
	 * After 1500 ms it launches the exit page with the conversation, its id, the unlock flag and
	 * the next conversation, then finishes this activity. For conversationId 1 a completion event
	 * is tracked first, and a failure there does not stop the launch.
	 */
	private void openExitPage(final boolean isUnlock, final Conversation nextConversation) {
		conversationCompleted = true;
		conversationEndTime = System.currentTimeMillis();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (conversationId == 1) {
						AppSettings
								.getInstance(getApplicationContext())
								.getMixpanel()
								.track("CONVERSATION_COMPLETED", null);
					}
				}
				catch (Exception ex) {
					getLogger().logCaughtException(ex);
				}
				Intent intent = new Intent(getBaseContext(), ActivityConversationExitPageOffline.class);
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

	/**
	 * Back never leaves directly; it opens the quit popup, and only that popup's Yes button exits.
	 */
	@Override
	public void onBackPressed() {
		try {
			showQuitPopup();
		}
		catch (Exception ex) {
			getLogger().logCaughtException(ex);
		}
	}

	private void showQuitPopup() {
		// Posting defers showing the popup until the layout's message queue runs the runnable.
		findViewById(R.id.practiceLayout).post(new Runnable() {
			public void run() {
				quitPopup.showAtLocation((View) findViewById(R.id.practiceLayout), Gravity.CENTER, 0, 0);
			}
		});
	}

	// The utterance id modulo 3 tells which utterance finished: 1 is the correct answer, 2 is the hint
	@Override
	public void onTtsDebugReceived(TTSDebugObject ttsDebugObject) {
		getLogger().logDebug(logTag, "Text to Speech Completed Utterance id = " + ttsDebugObject.getUtteranceId());
		// The id is parsed back from its string form. For sentenceIndex 3 the answer id 10 gives 1
		// and the hint id 11 gives 2, while a remainder of 0 matches no case and does nothing;
		// callbacks with an error or while inactive are ignored.
		final int remainder = Integer.valueOf(ttsDebugObject.getUtteranceId()) % 3;
		getLogger().logDebug(logTag, "Remainder = " + remainder);
		if (!ttsDebugObject.hasError() && isActive()) {
			// runOnUiThread makes the button changes run on the UI thread, whichever thread
			// reports completion.
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						switch (remainder) {
							case 1:
								enableFeedbackButtons();
								break;
							case 2:
								showSpeakButton();
								break;
						}
					}
					catch (Exception ex) {
						getLogger().logException(ex);
						exitOnError();
					}
				}
			});
		}
	}

	/**
	 * Same dispatch as onTtsDebugReceived, keyed on the same remainder; an interrupted utterance
	 * or an inactive activity changes nothing.
	 */
	@Override
	public void onTtsDone(final String utteranceId, boolean interrupted) {
		getLogger().logDebug(logTag, "Text to Speech Completed Utterance id = " + utteranceId);
		final int remainder = Integer.valueOf(utteranceId) % 3;
		getLogger().logDebug(logTag, "Remainder = " + remainder);
		if (!interrupted && isActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						switch (remainder) {
							case 1:
								enableFeedbackButtons();
								break;
							case 2:
								showSpeakButton();
								break;
						}
					}
					catch (Exception ex) {
						getLogger().logException(ex);
						exitOnError();
					}
				}
			});
		}
	}
}
