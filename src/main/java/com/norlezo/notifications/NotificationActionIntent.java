/*
 * An Intent that carries an action name and a notification id as extras. getAction is overridden
 * to return the action extra, so on this object a value passed to setAction is never what
 * getAction returns. Both getters log the value they read.
 */
package com.norlezo.notifications;

import android.content.Intent;
import android.util.Log;

public class NotificationActionIntent extends Intent {

    public NotificationActionIntent( String action, String appwaynotificationid ) {
        super();
        this.putExtra("action", action);
        this.putExtra("appwaynotificationid", appwaynotificationid);
    }

    @Override
    public String getAction() {
        String action = this.getStringExtra("action");
        Log.e("DBG","Action : " + action);
        return action;
    }

    public String getNorlezoNotificationId() {
        String appwaynotificationid = this.getStringExtra("appwaynotificationid");
        Log.e("DBG", "notification id extra: " + appwaynotificationid);
        return appwaynotificationid;
    }
}
