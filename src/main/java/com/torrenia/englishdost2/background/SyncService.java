package com.torrenia.englishdost2.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the sync framework binds for the "com.torrenia.englishdost2" authority
 * (res/xml/syncadapter.xml): hands it SyncAdapter's binder, whose sync runs SyncTask.
 */
public class SyncService extends Service {

    private SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
