/*
 * Shows the rate-us page and acts on its two buttons. The rate button logs an event and opens this
 * app's store listing, using the market URI first and the web page if no app can handle it. The
 * no-thanks button logs an event and, when a conversation arrived in the intent, moves on to the
 * next game screen. onCreate must run first, because it reads the intent extras
 * (RATE_US_CLICKED_TIME, isRetry, conversation) that onClick and navigateNext depend on.
 */
package com.torrenia.englishdost2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.media.EventLogger;

public class ActivityRate extends ActivityBase implements View.OnClickListener{

    private TextView noButton;
    private Button rateButton;
    private long rateUsClickedTime;

    private boolean isRetry;
    private Conversation conversation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_rateus);
        // Defaults to 0 when the extra is absent; the value is only used in the no-thanks event.
        rateUsClickedTime = getIntent().getLongExtra("RATE_US_CLICKED_TIME", 0);
        rateButton = (Button) findViewById(R.id.ratePage_rateButton);
        noButton = (TextView) findViewById(R.id.ratePage_noButton);
        noButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);


        //Next Navigation Stuffs
        isRetry = getIntent().getBooleanExtra("isRetry",false);
        // Forwarded unchanged to the next activity; when it is null the crash log records it and
        // onClick skips navigation.
        conversation = getIntent().getParcelableExtra("conversation");
        if (conversation==null){
            com.crashlytics.android.Crashlytics.log("Converation is null");
        }
    }

    /**
     * Picks the next screen from isRetry and the mode from getOnOffMode. On retry, 1 opens the
     * offline conversation, 2 the drag-drop game and any other value the conversation page.
     * Otherwise 2 opens the drag-drop intro and anything else the conversation intro, so isRetry
     * false with mode 2 leads to ActivityDragDropIntroPage.
     */
    private void navigateNext() {
        int gameType = getOnOffMode();
        if (isRetry) {
            Intent intent;
            if(gameType == 1) {
                intent = new Intent(this.getBaseContext(),
                        ActivityConversationOffline.class);
            } else if(gameType == 2) {
                intent = new Intent(
                        this.getBaseContext(),
                        ActivityDragDropWithoutTTS.class);
            }
            else
                intent = new Intent(this.getBaseContext(),
                        ActivityConversationPage.class);
            intent.putExtra("conversation", conversation);
            startActivity(intent);
            // Retry slides in from the left, which reverses the forward animation used for intro
            // pages below.
            overridePendingTransition(R.anim.activity_coming_from_left, R.anim.activity_going_right);
            this.finish();
        } else {
            Intent intent;
            if(gameType == 2)
                intent = new Intent(
                        this.getBaseContext(),
                        ActivityDragDropIntroPage.class);
            else
                intent = new Intent(
                        this.getBaseContext(),
                        ActivityConversationIntroPage.class);

            intent.putExtra("conversation", conversation);
            // CLEAR_TOP makes an intro page already in the task come forward and closes the
            // activities above it, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_coming_from_right,R.anim.activity_going_left);
            ActivityRate.this.finish();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ratePage_rateButton:
                // Records the click time itself, whereas no-thanks records the time passed in
                // through the intent.
                EventLogger.getInstance(getApplicationContext()).recordEvent("RATE_US_PLAY_STORE",
                        "timestamp="+String.valueOf(System.currentTimeMillis()));
                finish();
                openPlayStore();
                break;

            case R.id.ratePage_noButton:
                EventLogger.getInstance(getApplicationContext()).recordEvent("RATE_US_NO_THANKS",
                        "rateUsClickedTime="+String.valueOf(rateUsClickedTime));
                if (conversation!=null)
                    navigateNext();
                finish();
                break;
        }

    }
    @Override
    protected void openPlayStore() {

        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(goToMarket);
            finish();
            overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
        } catch (ActivityNotFoundException e) {
            // Play Store app missing, fall back to the web page
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
        }

    }
}
