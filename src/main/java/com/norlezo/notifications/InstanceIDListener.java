/*
 * On token refresh it only calls the base class, adding no behavior of its own.
 */
package com.norlezo.notifications;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDListener extends InstanceIDListenerService {

    public InstanceIDListener() {
        super();
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
