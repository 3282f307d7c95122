/*
 * Handles the install broadcast by storing the current time and the referrer in the
 * ENGLISH_DOST_SHARED_PERF preferences. It then passes the same intent on to the Mixpanel and
 * Google Analytics referrer receivers.
 */
package com.torrenia.englishdost2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.mixpanel.android.mpmetrics.InstallReferrerReceiver;

public class InstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // apply writes the install time asynchronously, while the referrer below is saved with
        // commit, which writes synchronously.
        context.getApplicationContext().getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE)
                .edit().putLong("INSTALL_TIME", System.currentTimeMillis()).apply();

        new InstallReferrerReceiver().onReceive(context, intent);
        saveInstallReferrer(context, intent);
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

    private void saveInstallReferrer(Context context, Intent intent) {
        // Requires the intent to carry extras; a missing referrer key gives null, and that null is
        // what gets stored.
        String referralString = intent.getExtras().getString("referrer");

        context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE)
                .edit().putString("INSTALL_REFERRER", referralString).commit();
    }
}
