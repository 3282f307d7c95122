/*
 * Shows the result screen after a conversation. onCreate reads the finished conversation, the next
 * one and the stored ConversationResult. It then inflates either the score layout with stars and
 * feedback text or, for conversation id 180, an end layout with only home and feedback buttons.
 * onResume counts the score up, plays a sound chosen by the star count and sends the level to the
 * feedback library. Clicks lead to a retry, the next conversation's intro page, the conversation
 * list or the feedback screen; retry and continue from ids 3, 6, 9 and so on pass through the rate
 * screen first.
 */
package com.torrenia.englishdost2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.animations.CounterAnimation;
import com.torrenia.englishdost2.customViews.CustomTextView;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.helpers.SoundPlayer;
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

public class ActivityConversationExitPage extends ActivityAdMob implements
		View.OnClickListener,Animation.AnimationListener,InterstitialAdListener {
	private Button continueButton, homeButton,feedbackButton;
	private CustomTextView scoreText, feedbackText, feedbackTitle;
	private ImageView star1, star2,star3;
	/**
	 * Handle of the sound last started through SoundPlayer; it is stopped before a new sound plays
	 * and when the page pauses.
	 */
	private int soundId;
	private Conversation conversation,nextConversation;
	private ConversationResult result;
	private int conversationId;
	ShareDialog shareDialog;
	/**
	 * Receives the results forwarded from onActivityResult, which is how the share dialog's
	 * registered callback learns the outcome.
	 */
	CallbackManager callbackManager;
	private boolean adShown;
	private boolean adReady;
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			conversation = getIntent().getParcelableExtra(
					"conversation");
			nextConversation=getIntent().getParcelableExtra("nextConversation");
			conversationId = getIntent().getIntExtra(
					"conversationID", 0);
			// The SDK is initialised before the CallbackManager and ShareDialog that depend on it
			// are created.
			FacebookSdk.sdkInitialize(getApplicationContext());
			callbackManager = CallbackManager.Factory.create();
			shareDialog = new ShareDialog(this);
			shareDialog.registerCallback(
		    callbackManager,
		    new FacebookCallback<Sharer.Result>() {
		        @Override
		        public void onSuccess(Sharer.Result result) {
		        }

		        @Override
		        public void onCancel() {
		        }

		        @Override
		        public void onError(FacebookException error) {
		        }
		});

			if (conversation == null) {
				getLogger().logInternalError("CONVERSATION_NULL",
						getClass().getSimpleName() + ":onCreate",
						conversationId + ":" + System.currentTimeMillis());
				exitOnError();
			} else {
				// Looks up the stored result by the "conversation_id" column using the
				// conversation object and keeps the first match; with no match, result stays null.
				List<ConversationResult> queriedResults = getDatabaseHelper()
						.getConversationResultDao().queryForEq("conversation_id",
								conversation);
				if (queriedResults != null && !queriedResults.isEmpty() && queriedResults.get(0) != null) {
					result = queriedResults.get(0);
				}
				// Conversation 180 gets the end layout and skips setupViews, so scoreText and
				// continueButton stay null; showResults relies on the null continueButton to skip
				// the score animation.
				if(conversation.getId()==180){
					setContentView(R.layout.exit_page_end);
					homeButton = (Button) findViewById(R.id.exitpageHomeButton);
					homeButton.setOnClickListener(this);
					feedbackButton = (Button) findViewById(R.id.exitpageFeedbackButton);
					feedbackButton.setOnClickListener(this);
				}
				else{
					setContentView(R.layout.exit_page);
					setupViews();
				adShown = false;
				}
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}

	}
	/**
	 * Takes a View so it can be bound as a click handler in a layout. It shares a link whose
	 * description carries the score, and only when the dialog can show link content.
	 */
	public void share(View view){
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent content = new ShareLinkContent.Builder()
			.setContentTitle("English Dost")
			.setContentDescription("My English Dost score is "+result.getScore()+".Can you beat me?")
			.setContentUrl(Uri.parse("https://share.example/app"))
			.setImageUrl(Uri.parse("https://images.example/app-icon.png"))
							.build();
			shareDialog.show(content);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setupViews() {
		
	feedbackTitle=(CustomTextView)findViewById(R.id.feedbackTitle);
	feedbackText=(CustomTextView)findViewById(R.id.feedbackText);
	star1 = (ImageView) findViewById(R.id.exitstar1);
	star2 = (ImageView) findViewById(R.id.exitstar2);
	star3=(ImageView)findViewById(R.id.exitstar3);
	scoreText = (CustomTextView) findViewById(R.id.score);
	continueButton=(Button)findViewById(R.id.exitpageContinuebutton);
	// A score of 85 shows "85%" here; showResults then counts it up from 0.
	scoreText.setText(String.valueOf(result.getScore())+'%');
	// On a pass, a star count of 1 to 3 keeps that many stars visible, starting from star1, and
	// picks the matching texts; any other count hides all three. On a fail, star visibility is
	// left as the layout sets it and all three show the red star image.
	if (result.isPassed()) {
			switch (result.getStar()) {
			case 1:
				star3.setVisibility(View.INVISIBLE);
				star2.setVisibility(View.INVISIBLE);
				star1.setVisibility(View.VISIBLE);
				feedbackText.setText(R.string.exitPage_message_1star);
				feedbackTitle.setText(R.string.exitPage_prompt_1star);
				break;
	
			case 2:
				star3.setVisibility(View.INVISIBLE);
				star2.setVisibility(View.VISIBLE);
				star1.setVisibility(View.VISIBLE);
				feedbackText.setText(R.string.exitPage_message_2star);
				feedbackTitle.setText(R.string.exitPage_prompt_2star);
				break;
			case 3:
				star3.setVisibility(View.VISIBLE);
				star2.setVisibility(View.VISIBLE);
				star1.setVisibility(View.VISIBLE);
				feedbackText.setText(R.string.exitPage_message_3star);
				feedbackTitle.setText(R.string.exitPage_prompt_3star);
				break;
			default:
				star3.setVisibility(View.INVISIBLE);
				star2.setVisibility(View.INVISIBLE);
				star1.setVisibility(View.INVISIBLE);
				feedbackText.setText(R.string.exitPage_message_0star_pass);
				feedbackTitle.setText(R.string.exitPage_prompt_0star_pass);
				break;
			}
		}
		else{
			star3.setImageResource(R.drawable.exitpage_redstar);
			star2.setImageResource(R.drawable.exitpage_redstar);
			star1.setImageResource(R.drawable.exitpage_redstar);
			feedbackTitle.setText(R.string.exitPage_prompt_0star_fail);
			feedbackText.setText(R.string.exitPage_message_0star_fail);
		}

	}

	/**
	 * Hands the rate screen the conversation to go on to, plus isRetry, so it knows where to
	 * continue, and closes this page.
	 */
	private void openRateScreen(Conversation conversation, Boolean isRetry){
		Intent i=new Intent(this,ActivityRate.class);
		i.putExtra("RATE_US_CLICKED_TIME",System.currentTimeMillis());
		i.putExtra("conversation", conversation);
		i.putExtra("conversationID", conversationId);
		i.putExtra("isRetry", isRetry);
		startActivity(i);
		overridePendingTransition(R.anim.activity_coming_from_right,
				R.anim.activity_going_left);
		finish();
	}
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			// isDoubleClick guards against a double launch. Conversation type 1 is replayed in
			// ActivityConversationPage, and every other type in ActivityPracticeOnline.
			case R.id.exitpageRetrybutton:
				if (!isDoubleClick(v)) {
					getLogger().recordEvent(
							"EXIT_PAGE_RETRY",
							"conversationID="
									+ String.valueOf(conversation.getId()));
					Intent intent=null;
					if(conversation!=null && conversation.getConversationType()==1)
						intent=new Intent(getBaseContext(),ActivityConversationPage.class);
					else
						intent=new Intent(getBaseContext(),ActivityPracticeOnline.class);
					intent.putExtra("conversation", conversation);
					intent.putExtra("conversationID", conversationId);
					// Id 6 detours through the rate screen with isRetry true, and the prepared
					// intent is not started here; id 7 starts the retry directly.
					if(conversation.getId()>=3 && (conversation.getId() % 3)==0){
						openRateScreen(conversation, true);
					}
					else{
						startActivity(intent);
						overridePendingTransition(R.anim.activity_coming_from_left,
							R.anim.activity_going_right);
						finish();
					}
				}
				break;
			case R.id.exitpageContinuebutton:
				startNextConversation();
				break;
			case R.id.exitpageHomeButton:
				openConversationList();
				break;
			case R.id.exitpageFeedbackButton:
				// Opens the feedback library's screen and closes this page behind it.
				Konotor.getInstance(getApplicationContext()).launchFeedbackScreen(this);
				finish();
				break;
				
			}
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
	}
	}

	/**
	 * Opens the intro page of nextConversation with FLAG_ACTIVITY_CLEAR_TOP. The rate check uses
	 * the finished conversation's id, so finishing id 9 opens the rate screen with the next
	 * conversation and isRetry false. A missing next conversation is logged and closes the page.
	 */
	private void startNextConversation() {
		if (nextConversation != null) {
			getLogger().recordEvent("EXIT_PAGE_CONTINUE", "conversationID=" + String.valueOf(conversation.getId()));
			Intent intent = new Intent(getBaseContext(),ActivityConversationIntroPage.class);
			intent.putExtra("conversation", nextConversation);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(conversation.getId()>=3 && (conversation.getId()%3)==0){
				openRateScreen(nextConversation, false);
			}
			else{
				startActivity(intent);
				overridePendingTransition(R.anim.activity_coming_from_right,
					R.anim.activity_going_left);
				finish();
			}
		} else {
			getLogger().logInternalError("NEXT_CONVERSATION_NULL",
					getClass().getSimpleName() + ":startNextConversation",
					String.valueOf(conversationId));
			exitOnError();
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			showResults();
		} catch (Exception e) {
			getLogger().logException(e);
			exitOnError();
		}
	}

	private void showResults() {
		// With a score of 0, or on the end layout (no score or continue views), there is no
		// animation, and the continue button is never disabled.
		// Otherwise onAnimationEnd enables it again after 750 ms.
		if (result.getScore() > 0 && continueButton != null) {
			// keeps the user from continuing before the score animation completes
			continueButton.setEnabled(false);
			CounterAnimation anim = new CounterAnimation(scoreText, 0,result.getScore());
			anim.setDuration(750);
			anim.setAnimationListener(this);
			scoreText.startAnimation(anim);
		}
		// Star counts outside 0 to 3 play no sound.
		switch (result.getStar()) {
		case 0:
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
		// Sends the finished conversation's id as the "LEVEL" user metadata each time the page
		// resumes.
		Konotor.getInstance(getApplicationContext()).withUserMeta("LEVEL",String.valueOf(conversation.getId())).update();
	}
	
	/**
	 * Stops the previous sound first so sounds do not stack, then plays the new one at volume
	 * 0.75. A failure is only logged, so a sound problem does not close the page.
	 */
	private void playSound(int resourceId) {
		try {
			SoundPlayer.getInstance(getApplicationContext()).stop(soundId);
			soundId = SoundPlayer.getInstance(getApplicationContext()).play(this, resourceId,0.75f, 0);
		} catch (Exception e) {
			getLogger().logCaughtException(e);
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
			// Cuts off the result sound when the page leaves the foreground.
			SoundPlayer.getInstance(getApplicationContext()).stop(soundId);
		} catch (Exception e) {
			getLogger().logException(e);
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			if (interstitialAd != null ) {
				interstitialAd.destroy();
			}
			super.onDestroy();
		} catch (Exception e) {
			getLogger().logException(e);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	/**
	 * Only the score CounterAnimation registers this listener, so this re-enables continue once
	 * counting finishes.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		continueButton.setEnabled(true);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	/**
	 * The ad listener callbacks here only write debug log lines.
	 */
	@Override
	public void onError(Ad ad, AdError error) {
		getLogger().logDebug("FACEBOOK", "ONERROR"+error.getErrorMessage());
	}

	@Override
	public void onAdLoaded(Ad adLoaded) {
		getLogger().logDebug("FACEBOOK", "ADLoaded");
		if (adReady) {
		}
	}
	@Override
	public void onAdClicked(Ad ad) {
		getLogger().logDebug("FACEBOOK", "onAdClicked");
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
		getLogger().logDebug("FACEBOOK", "onInterstitialDisplayed");
	}
	@Override
	public void onInterstitialDismissed(Ad ad) {
		getLogger().logDebug("FACEBOOK", "onInterstitialDismissed");
	}

}
