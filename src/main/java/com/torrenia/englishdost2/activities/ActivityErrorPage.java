/*
 * Shows the system error layout with two actions. Restart returns to ActivityStartup, clearing the
 * activities above any existing startup instance. Contact us opens the Konotor feedback screen
 * with an error welcome message. Each action first records an event with the current timestamp,
 * and click exceptions are only logged.
 */
package com.torrenia.englishdost2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torrenia.englishdost2.R;
import com.tordemex.konotor.Konotor;

public class ActivityErrorPage extends ActivityBase implements View.OnClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_system_error);
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.errorpageRestartbutton:
                    getLogger().recordEvent("RESTART", "timestamp=" + String.valueOf(System.currentTimeMillis()));
                    Intent intent = new Intent(getBaseContext(), ActivityStartup.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_coming_from_left,
                        R.anim.activity_going_right);
                    // Finishes the error page so that Back from the startup screen does not return
                    // to it.
                    finish();
                    break;
                case R.id.errorpageContactusbutton:
                    getLogger().recordEvent("CONTACT_US", "timestamp=" + String.valueOf(System.currentTimeMillis()));
                    launchKonotorFeedback();
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            getLogger().logException(e);
        }
    }


    private void launchKonotorFeedback()
    {
        getLogger().recordEvent("EVENT_KONOTOR_OPENED", "");

        // The welcome message comes from the konotor_on_error_message string resource.
        Konotor.getInstance(getApplicationContext()).withLaunchMainActivityOnFinish(true)
                .withWelcomeMessage(getResources().getString(R.string.konotor_on_error_message))
                .launchFeedbackScreen(this);
        overridePendingTransition(R.anim.activity_coming_from_right,
            R.anim.activity_going_left);
    }
}
