/*
 * Handles a tap on a notification and finishes at once without showing a screen. It cancels the
 * tapped notification and reports a click for marketing messages. It then opens the kon_m_url link
 * with the marketing id, the conversation and the original extras, or falls back to the app's
 * launch intent when there is no link or nothing can open it.
 */
package com.tordemex.konotor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.util.LogUtils;
import com.tordemex.konotor.util.SettingsUtils;

/**
 * this activity will be launched from the notification
 */
public class KonotorNotificationActionActivity extends Activity {

  private static String TAG = KonotorNotificationActionActivity.class
      .getName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String redirect = null;
    // falls back to the app's launch intent when no url can be opened
    Intent resumeIntent  = null;
    
    Intent intent = null;

    try {
      String packageName = this.getApplicationContext().getPackageName();

      intent = this.getIntent();
      resumeIntent = this.getApplicationContext().getPackageManager()
          .getLaunchIntentForPackage(packageName);

      redirect = intent.getStringExtra("kon_m_url");

    } catch (Exception e) {
        LogUtils.logException(e);
    }

    // Kept so the fallback below can tell whether resumeIntent was replaced by the link intent.
    Intent launchIntent = resumeIntent;
    long marketingID = 0;
    String conv = null;

    // post message clicked and delivered if present
    try {
      String clicked = intent.getStringExtra("kon_clicked");
      marketingID = intent
          .getLongExtra("konotor_marketing_id", -1);

      conv = intent.getStringExtra("kon_c");

      int id = -1;

      // Marketing notifications are keyed by conversation and id, and plain ones by conversation
      // alone. A missing id gives -1 and so the plain key.
      if (marketingID> 0) {
        id = LogUtils.notificationId(conv + "_"+marketingID);

      }
      else
      {
        id = LogUtils.notificationId(conv);
      }

      ((NotificationManager) this.getApplicationContext().getSystemService(
          Context.NOTIFICATION_SERVICE)).cancel(id);

      // Unlike the feedback screen, this click status carries no seen flag.
      if (Boolean.valueOf(clicked)) {


        MarketingMessageStatus st = new MarketingMessageStatus.Builder()
            .clicked(1).delivered(1).marketingId(marketingID).build();

        SettingsUtils.postMarketingStatus(getApplicationContext(), st);
      }

    } catch (Exception e) {
        LogUtils.logException(e);
    }

    try {
      // Uri.parse throws on a null link, which skips the rest of this block, so the launch intent
      // is used without the notification's extras.
      Uri uri = Uri.parse(redirect);
      if (uri!=null) {
        resumeIntent = new Intent(Intent.ACTION_VIEW, uri);
        // add custom extras to the intent for further tracking
        try {
          resumeIntent.putExtra("konotor_marketing_id",
                  marketingID);

          resumeIntent.putExtra("kon_c",
                  conv);
        } catch (Exception e) {
            LogUtils.logException(e);
        }
      }

      // Copies every extra from the notification intent; keys it shares with the two set above
      // overwrite them.
      resumeIntent.putExtras(intent.getExtras());

    } catch (Exception e) {
        LogUtils.logException(e);
    }

    try {
      // If starting the link intent fails, the catch opens the launch intent instead, unless that
      // launch intent was the one that failed.
      startActivityForResult(resumeIntent, 0);
    } catch (Exception e) {
        LogUtils.logException(e);
        // no app opens the url, so the app itself is opened instead
        if (resumeIntent != launchIntent && launchIntent != null) {
          startActivity(launchIntent);
        }
    }
    finish();
  } // oncreate
}
