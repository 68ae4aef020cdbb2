package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for GCM's InstanceIDListenerService (play-services-iid), which no reachable registry
 * serves. No token is ever refreshed here, so onTokenRefresh does nothing.
 */
public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
