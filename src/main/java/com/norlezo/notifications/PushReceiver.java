/*
 * Handles an incoming GCM push. It reads the notification id and domain from the payload. Only
 * when both are present does it ask the current instance's NotificationService for the full
 * notification by id. On success the result is shown through LocalNotificationHelper; on failure
 * only a log line is written. Nothing is displayed from the payload itself.
 */
package com.norlezo.notifications;

import android.os.Bundle;
import android.util.Log;

import com.norlezo.app.Global;
import com.norlezo.app.NorlezoApplication;
import com.norlezo.model.NorlezoNotification;
import com.norlezo.service.NorlezoInstance;
import com.norlezo.service.NotificationService;
import com.google.android.gms.gcm.GcmListenerService;

public class PushReceiver extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.i("PushReceiver", "received push" + data);
        Log.e("NorlezoPushB..Receiver", "Received Push");

        String appwaynotificationid = null;
        String appwaydomain = null;
        // A null data bundle makes getString throw. The catch then leaves both values null, so the
        // message is dropped.
        try {
            appwaynotificationid  = data.getString("appwaynotificationid");
            appwaydomain = data.getString(Global.Parse.DomainKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ( appwaydomain != null && appwaynotificationid != null) {
            // The cast requires the app's Application class to be NorlezoApplication.
            NorlezoApplication application = (NorlezoApplication) getApplicationContext();
            NorlezoInstance instance = application.getCurrentNorlezoInstance();
            NotificationService notificationService = instance.getNotificationService();
            notificationService.getNotificationForId(appwaynotificationid, new NotificationService.NotificationCallback() {
                @Override
                public void onSuccess(NorlezoNotification notification) {
                    // showNotification posts to the main thread itself, so this works on whatever
                    // thread the callback runs.
                    LocalNotificationHelper.showNotification(PushReceiver.this.getApplicationContext() ,notification.getAlertTitle(), notification.getAlertBody(), notification.getActionTitles(), notification.getActions(), notification.getHasActions(), notification.getAppwaynotificationid(), notification.getNotificationURL() );
                }

                @Override
                public void onFailure() {
                    Log.e("NorlezoPushB..Receiver", "Could not receive notification from server");
                }
            });
        }

    }
}
