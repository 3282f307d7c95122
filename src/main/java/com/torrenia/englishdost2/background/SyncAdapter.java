/*
 * Sync-framework adapter whose onPerformSync builds a new SyncTask on the adapter's context and
 * runs its sync on the framework's sync thread. Exceptions are logged and not rethrown, and
 * syncResult is left unchanged, so the framework is never told of a failure.
 */
package com.torrenia.englishdost2.background;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

class SyncAdapter extends AbstractThreadedSyncAdapter {

    private final ContentResolver contentResolver;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(
            Account account,
            Bundle bundle,
            String authority,
            ContentProviderClient contentProviderClient,
            SyncResult syncResult) {

        Log.i("SyncAdapter", "Beginning network synchronization");

        try {
            // send local data to the server

            SyncTask syncTask = new SyncTask(getContext());

            // Each run starts a fresh SyncTask, which takes its own database helper reference and
            // reads preferences anew.
            syncTask.sync();

        } catch (Exception e) {
            Log.e("SyncAdapter", "sync failed", e);
        }


        /*
         * Log the synchronization.
		 */

        Log.i("SyncAdapter", "Network synchronization complete");
    }

}
