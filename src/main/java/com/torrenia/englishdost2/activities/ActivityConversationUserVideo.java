/*
 * Steps through a conversation's sentences one at a time, adding a chat box for each and advancing
 * only when that line has finished. The sentences are loaded in the background on first resume and
 * arrive through an EventBus event, which starts the first sentence. Lines from any non-zero
 * speaker are spoken by text-to-speech, and the TTS completion callbacks move on to the next
 * index. The user's lines (speaker 0) instead play a media file from external storage, and the
 * player's completion callback moves on. sentenceIndex, lastShownIndex and the lifecycle-driven
 * state field are shared by these callback paths and decide whether a call shows a new sentence,
 * repeats the current one or does nothing.
 */
package com.torrenia.englishdost2.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrenia.englishdost2.MyApplication;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.events.ConversationUpdateEvent;
import com.torrenia.englishdost2.events.SentenceListEvent;
import com.torrenia.englishdost2.animations.ProgressBarAnimation;
import com.torrenia.englishdost2.animations.SmoothScrollAnimation;
import com.torrenia.englishdost2.background.SentenceLoadTask;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.helpers.TTSDebugObject;
import com.torrenia.englishdost2.media.AppSettings;
import com.torrenia.englishdost2.media.CharacterCatalog;
import com.facebook.appevents.AppEventsLogger;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ActivityConversationUserVideo extends ActivityTtsBase implements MediaPlayer.OnPreparedListener,MediaRecorder.OnInfoListener,MediaRecorder.OnErrorListener, MediaPlayer.OnErrorListener,MediaPlayer.OnCompletionListener, Animation.AnimationListener {

	private final String logTag = "CONVERSATION_PAGE";
	private Conversation conversation;
	private List<Sentence> sentences;
	private boolean started;
	/**
	 * sentenceIndex is the position in sentences that is shown or about to be shown; speakerId
	 * mirrors the current sentence's speaker and picks the TTS or media path in every callback.
	 */
	private int sentenceIndex = 0, speakerId, conversationId;
	/**
	 * -1 means no sentence has been shown yet, so the first showNextSentence never takes the
	 * repeat branch.
	 */
	private int lastShownIndex = -1;
	private ProgressBar scoreBar;
	private CustomTextView scoreText;
	private ScrollView conversationScroll;
	private LinearLayout conversationLayout;
	private ImageView characterImage;

    private CustomTextView targetText;
    private SmoothScrollAnimation slideAnimation;
    private RelativeLayout chatBox;
    private TextView instructionText;
    /**
     * Set to RESUMED in onResume and PAUSED in onPause; the TTS callbacks advance only while
     * RESUMED, so speech finishing in the background does not move the conversation on.
     */
    private PlaybackState state;
    /**
     * Zero until the completion screen is scheduled or the activity first stops; onStop only fills
     * it when it is still zero.
     */
    private long completedAt;
    public Sentence currentSentence;
    private int sentenceId;
    private final Locale locale = new Locale("en", "IN");

    MediaPlayer player;
    private int extensionIndex=0;
    /**
     * extensionIndex picks the recording file's extension from this array; at 0 the path ends in
     * ".mp4".
     */
    private String[] extensions = new String[]{".mp4",".3gp"};



	@Override
	public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            conversation = getIntent().getParcelableExtra("conversation");
            // The conversation's own id wins when it is positive; this extra is the fallback and
            // is also what gets logged if the parcelable is missing.
            conversationId = getIntent().getIntExtra("conversationID",0);
            if(conversation==null){
                getLogger().logInternalError("CONVERSATION_NULL",getClass().getSimpleName()+ ":onCreate",conversationId+":"+System.currentTimeMillis());
                exitOnError();
            }else {
                conversationId =  conversation.getId() > 0 ? conversation.getId() : conversationId;
                started = false;
                setContentView(R.layout.conversation_page_video);
                initViews();
            }
        }catch(Exception e){
            getLogger().logException(e);
            exitOnError();
        }
	}

	private void initViews() {
		findViews();
		resetSession();
	}

	private void findViews() {
		scoreBar = (ProgressBar) findViewById(R.id.scoreBar);
		conversationScroll = (ScrollView) findViewById(R.id.scrollableConversationView);
		conversationLayout = (LinearLayout) findViewById(R.id.conversationLinearLayout);
		scoreText = (CustomTextView) findViewById(R.id.scoreText);
		scoreText.setText("0");
	}

	void resetSession() {
		sentenceIndex = 0;
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	
	public void onEventMainThread(SentenceListEvent sentenceListEvent) {
        try {
            if (sentenceListEvent.isSuccess() && sentenceListEvent.getSentences() != null && sentenceListEvent.getSentences().size() != 0) {
                sentences = sentenceListEvent.getSentences();
                scoreBar.setMax(sentences.size());
                updateScoreDisplay();
                showNextSentence();
            } else {
                getLogger().logInternalError("SENTENCE_LIST_NULL", getClass().getSimpleName() + ":setListOfSentencesInConversation", conversationId + ":" + System.currentTimeMillis());
                exitOnError();
            }
        }catch(Exception e){
            getLogger().logCaughtException(e);
            exitOnError();
        }
	}


	/**
	 * The task's result comes back as a SentenceListEvent handled by onEventMainThread, which
	 * starts the first sentence.
	 */
	void loadConversation() {
		new SentenceLoadTask(conversation,getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
	}


    @Override
    public void onStart() {
        super.onStart();
        // A fresh player is built on every start because onStop releases the previous one; it is
        // created here on the UI thread, so its callbacks arrive on the UI thread's looper.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        // Registration must come before onResume triggers loading, or the SentenceListEvent could
        // be missed.
        EventBus.getDefault().register(this);

    }

	@Override
	public void onResume() {
        try{
            super.onResume();
            if(conversation!=null){
                getLogger().recordEvent("CONVERSATION_RESUMED","conversationID="+String.valueOf(conversationId)+":" + "timestamp=" + String.valueOf(System.currentTimeMillis()));
                state = PlaybackState.RESUMED;
                // The first resume requests the sentences. A later resume before they arrive
                // fetches a held list through takeHeldSentenceList. A resume after they arrive
                // re-enters showNextSentence, which repeats the line on screen.
                if (!started) {
                    loadConversation();
                    started = true;
                } else if (sentences == null) {
                    takeHeldSentenceList();
                } else {
                    showNextSentence();
                }
            }else{
                getLogger().logInternalError("CONVERSATION_NULL",getClass().getSimpleName()+":onResume",conversationId+":"+System.currentTimeMillis());
                exitOnError();
            }
        }catch(Exception e){
            getLogger().logException(e);
            exitOnError();
        }
	}

    @Override
    public void onPause() {
        try{
            super.onPause();
            state = PlaybackState.PAUSED;
            // Flushed on pause so queued analytics are sent before the activity may be killed.
            getMixpanel().flush();
        }catch (Exception e){
            getLogger().logException(e);
        }
    }

    @Override
    protected void onStop() {
        try{
            // Released before unregistering; onStart pairs this by creating a new player.
            player.release();
            EventBus.getDefault().unregister(this);
            super.onStop();
            if (completedAt == 0) {
                completedAt = System.currentTimeMillis();
            }
        }catch (Exception e){
            getLogger().logException(e);
            exitOnError();
        }
    }

    private void setChatTexts(String instruction, String target) {
    	instructionText.setText(instruction);
    	targetText.setText(target);
    }

    public void onPlaybackFinished() {

    }

	// Speaker 0 is the user; any other speaker is a conversation character.
	void showNextSentence() throws IOException {
		// Re-entering for a sentence already on screen repeats its action without inflating
		// another chat box: the user's line is refilled and played again, a character line is
		// spoken again.
		if (lastShownIndex == sentenceIndex) {
            if (currentSentence == null) {
                getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName() + ":startConversation", conversationId + ":" + sentenceId + ":" + System.currentTimeMillis());
            }
            if (speakerId == 0) {
                prepareUserChatBox();
                startPlayback();
            } else {
                speakTargetText();
            }
			return;
		}
		// When TTS is not ready nothing is shown and lastShownIndex stays unchanged, so a later
		// call retries the same index.
		if (getTtsHelper().isReady()) {
			// Running past the last sentence only finishes the activity; the completion screen is
			// reached through ConversationUpdateEvent instead.
			if (sentences == null	|| sentenceIndex >= sentences.size()) {
				finish();
				return;
			}else{
                currentSentence = sentences.get(sentenceIndex);
                if (currentSentence == null) {
                    getLogger().logInternalError("CURRENT_SENTENCE_NULL", getClass().getSimpleName() + ":startConversation", sentenceIndex + ":" + conversationId + ":" + System.currentTimeMillis());
                    exitOnError();
                }else{
                    sentenceId = currentSentence.getId();
                    speakerId = currentSentence.getSpeaker();
                    updateScoreDisplay();
                    setUpChatBox();
                    updateSentenceText();
                    // Recording the index here makes any further call for the same sentenceIndex a
                    // repeat rather than a new chat box.
                    lastShownIndex = sentenceIndex;
                }
            }

		}
	}

	public void onEventMainThread(ConversationUpdateEvent conversationEvent) {
		try {
			// A null next conversation is treated as a failure and closes the activity instead of
			// showing the completion screen.
			if (conversationEvent.getNextConversation() == null) {
                getLogger().logInternalError("CONVERSATION_NULL", getClass().getSimpleName() + ":conversationUpdateCompleted", conversationId + ":" + System.currentTimeMillis());
                exitOnError();
            } else {
				showCompletionScreen(conversationEvent.isUnlocked(), conversationEvent.getNextConversation());
			}
		}catch(Exception e){
            getLogger().logException(e);
            exitOnError();
		}
	}

	private void setUpChatBox() throws IOException {
		// Character lines use the left layout with the character's image; the user's line uses the
		// right layout with empty texts, which updateSentenceText fills. conversationImages is
		// indexed by speakerId, so the user's box uses entry 0.
		if (speakerId != 0) {
			chatBox = (RelativeLayout) getWindow().getLayoutInflater().inflate(R.layout.left_chat, null);
			instructionText = (TextView) chatBox.findViewById(R.id.leftChatInstructionText);
			targetText = (CustomTextView) chatBox.findViewById(R.id.leftChatTargetText);
			characterImage = (ImageView) chatBox.findViewById(R.id.leftChatCharacter);
			characterImage.setImageResource(CharacterCatalog.conversationImages[speakerId]);
		} else{
			chatBox = (RelativeLayout) getWindow().getLayoutInflater().inflate(R.layout.right_chat, null);
			instructionText = (TextView) chatBox.findViewById(R.id.rightChatInstructionText);
			targetText = (CustomTextView) chatBox.findViewById(R.id.rightChatTargetText);
			characterImage = (ImageView) chatBox.findViewById(R.id.rightChatCharacter2);
			characterImage.setImageResource(CharacterCatalog.conversationImages[speakerId]);
			instructionText.setText("");
			targetText.setText("");

		}
		// Type 1 appends the box and scrolls it into view; when the scroll animation ends,
		// onAnimationEnd starts playback or speech. Other types skip the box and the scroll,
		// filling texts and starting media playback whatever the speaker.
		if (conversation.getConversationType() == 1) {
			conversationLayout.addView(chatBox);
			slideAnimation = new SmoothScrollAnimation(conversationScroll);
			slideAnimation.setDuration(500);
			slideAnimation.setAnimationListener(this);
			// Delayed 250 ms so the newly added box has been laid out and getHeight returns its
			// real size for the scroll distance.
			conversationScroll.postDelayed(new Runnable() {
				
				@Override
				public void run() {
                    slideAnimation.prepareScroll(chatBox.getHeight()+chatBox.getPaddingTop());
					conversationScroll.startAnimation(slideAnimation);
				}
			}, 250);
		} else {
            getLogger().logDebug(logTag,"Enabling speaking from display convesation layout");
            prepareUserChatBox();
            startPlayback();
        }
	}

	void updateSentenceText(){
		if (speakerId == 0) {
			prepareUserChatBox();
		} else {
			showTargetText();
		}
	}

    private void showTargetText() {
        setChatTexts(currentSentence.getFromText(), currentSentence.getTargetTextToDisplay());
    }

    private void prepareUserChatBox() {

        getLogger().logDebug(logTag,"prepareUserChatBox");
        // Uses the instructionText and targetText fields set by the latest setUpChatBox, so it
        // must run after a box has been inflated.
        instructionText.setText(currentSentence.getFromText());
        targetText.setText(currentSentence.getTargetTextToDisplay());
        targetText.setTextColor(getResources().getColor(R.color.correctText));
    }

    private void speakTargetText() {
        // The utterance id embeds the sentence id, e.g. "Sentence_42_Target".
        speak(currentSentence.getTargetTextToDisplay(),"Sentence_"+currentSentence.getId()+"_Target");
    }

    private String getRecordingPath(){
        String dir = Environment.getExternalStorageDirectory().getPath();
        File file = new File(dir, "Sentences");
        if(!file.exists()){
            file.mkdirs();
        }
        // For conversationId 3 and sentenceId 12 this gives <external storage>/Sentences/3_12.mp4;
        // the folder is created on first use.
        return file.getAbsolutePath()+"/"+conversationId+"_"+sentenceId+extensions[extensionIndex];
    }



	private void updateScoreDisplay() {
		// Shows a one-based position: index 2 of 5 sentences gives "3/5" and animates the bar to 3
		// out of a max of 5.
		scoreText.setText(sentenceIndex + 1 + "/" + sentences.size());
		animateProgressBar(sentenceIndex + 1);
	}

	private void animateProgressBar(int progress) {
		// Animates from the bar's current progress, so each step slides on from the previous value
		// instead of jumping from zero.
		ProgressBarAnimation anim = new ProgressBarAnimation(scoreBar,scoreBar.getProgress(), progress);
		anim.setDuration(500);
		scoreBar.startAnimation(anim);
	}

	private void showCompletionScreen(final boolean isUnlocked,
			final Conversation nextConversation) {
        // The Facebook event and the Mixpanel event inside the runnable both fire only for
        // conversation 1; the first checks the parcel's id, the second the resolved
        // conversationId.
        if(conversation.getId()==1){
            AppEventsLogger.newLogger(this).logEvent("FIRST_CONVERSATION_COMPLETED");
        }
		completedAt = System.currentTimeMillis();

		// The 1500 ms delay leaves the last line on screen before the exit page opens; finish runs
		// after startActivity so the transition animation applies.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
                    if (conversationId == 1) {
                        AppSettings.getInstance(getApplicationContext()).getMixpanel().track("CONVERSATION_COMPLETED", null);
                    }
                }
                catch (Exception e){
                    getLogger().logCaughtException(e);
                }
                Intent intent = new Intent(getBaseContext(), ActivityConversationExitPage.class);
				intent.putExtra("conversation", conversation);
                intent.putExtra("conversationID",conversationId);
				intent.putExtra("isUnlock", isUnlocked);
				intent.putExtra("nextConversation", nextConversation);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_coming_from_right,R.anim.activity_going_left);
				finish();
			}
		}, 1500);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Debug.stopMethodTracing();
	}

	@Override
	public void onTtsDebugReceived(TTSDebugObject object) {
		// A character line that has been spoken while resumed advances to the next sentence. It
		// runs on the UI thread because showNextSentence touches views.
		if(object.isSuccess() && state == PlaybackState.RESUMED){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    try{
                        if(speakerId!=0){
                            sentenceIndex++;
                            showNextSentence();
                        }
                    }catch (Exception e){
                        getLogger().logException(e);
                        exitOnError();
                    }
				}
			});

		}
	}


	@Override
	public void onTtsDone(String messageId, boolean interrupted) {
		// Same rule as the debug callback: finished speech on a character line moves to the next
		// sentence while resumed.
		if (!interrupted && state == PlaybackState.RESUMED) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    try{
                        if(speakerId!=0){
                            sentenceIndex++;
                            showNextSentence();
                        }
                    }catch (Exception e){
                        getLogger().logException(e);
                        exitOnError();
                    }
				}
			});
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
        try{
            // Only the chat-box scroll triggers the line's action; progress bar animations report
            // to their own listener.
            if(animation instanceof SmoothScrollAnimation){
                if(speakerId==0){
                    startPlayback();
                }else{
                    speakTargetText();
                }
            }
        }catch (Exception e){
            getLogger().logException(e);
            exitOnError();
        }
	}

    private void startPlayback() throws IOException {
        // reset returns the player to the idle state, which setDataSource requires after an
        // earlier playback; preparation is async and onPrepared starts it.
        player.reset();
        player.setDataSource(getRecordingPath());
        player.prepareAsync();
    }

    @Override
	public void onAnimationRepeat(Animation animation) {		
	}

    @Override
    public void onBackPressed() {
        // Leaves directly through finish, without the completion screen.
        finish();
    }


    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
    }

    enum PlaybackState{
        PAUSED, RESUMED
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false reports the error as unhandled, which makes MediaPlayer call
        // onCompletion, so a failed playback still advances to the next sentence.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        getLogger().logDebug(logTag,"OnPrepared");
        player.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only user lines are played through the player, so its completion always advances past a
        // user sentence; onResume and the TTS callbacks never reach this path.
        sentenceIndex++;
        try {
            showNextSentence();
        } catch (Exception e) {
            getLogger().logCaughtException(e);
            exitOnError();
        }

    }
}
