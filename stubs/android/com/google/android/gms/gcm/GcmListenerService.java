package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for GCM's GcmListenerService (play-services-gcm), which no reachable registry serves.
 * A push arrives as a start intent whose extras are the message data, as GCM delivers it.
 */
public class GcmListenerService extends Service {

    public void onMessageReceived(String from, android.os.Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
