/*
 * Shows a system notification built from the given texts, buttons and ids. showNotification may be
 * called from any thread: it posts the work to the main looper and builds the notification there.
 * It adds one broadcast button per action and a tap intent that opens MainActivity with the id and
 * URL as extras. It hides the platform's right-side small icon if that view exists, then posts the
 * notification under a fixed id.
 */
package com.norlezo.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.norlezo.app.MainActivity;
import com.norlezo.app.R;

import java.util.List;

public class LocalNotificationHelper {

    public static void showNotification(final Context context, final String title, final String content, final List<String> actionTitles, final List<String> actions, final boolean hasActions, final String appwaynotificationid, final String appwaynotificationurl) {

        Log.e("DBG","ShowNotification ::: title: " + title + "\n\tcontent: " + content + "\n\tactionTiles: ( " + actionTitles + ")" );
        // The caller returns at once, so an exception thrown inside run surfaces on the main
        // thread, not in the caller.
        Handler mainThread = new Handler(context.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                final NotificationManager mNotificationManager;
                final NotificationCompat.Builder mBuilder;


                Log.e("DBG", "Notification content: " + content);

                // The id is fixed, so each new notification replaces the one shown before instead
                // of stacking.
                int id = 2;
                mBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setColor(Color.GRAY)
                        .setSmallIcon(R.drawable.sphere_background)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_circle))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content));

                if ( hasActions ) {
                    // Request code i keeps each action's PendingIntent separate within one
                    // notification, because extras do not count when PendingIntents are matched.
                    // For the same reason FLAG_CANCEL_CURRENT replaces an unused one left by the
                    // notification before, so the action carries this notification's extras.
                    // FLAG_ONE_SHOT lets each action fire at most once.
                    for ( int i=0; i<actions.size(); i++) {
                        // Entry i of actions is paired with entry i of actionTitles. If
                        // actionTitles is shorter, this throws IndexOutOfBoundsException on the
                        // main thread.
                        String action  = actions.get(i);
                        String actionTitle = actionTitles.get(i);
                        // The intent carries the action name and the notification id as extras,
                        // for whatever receives the broadcast.
                        NotificationActionIntent actionIntent = new NotificationActionIntent(action,appwaynotificationid);
                        actionIntent.setAction("notificationActionCalled");
                        PendingIntent pI = PendingIntent.getBroadcast(context, i, actionIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
                        mBuilder.addAction(0, actionTitle, pI);
                    }
                }

                //  open activity if user taps on notification
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setAction("notificationOpened");
                // If MainActivity is already in the task, the activities above it are closed and
                // it receives this intent through onNewIntent rather than being recreated.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("appwaynotificationid", appwaynotificationid);
                notificationIntent.putExtra("appwaynotificationurl", appwaynotificationurl);
                // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous tap intent, so the
                // extras are always those of the newest notification.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                        notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(contentIntent);

                Notification not = mBuilder.build();
                // hide the small icon shown on the right side of the notification layout
                int smallIcoRightId = context.getResources().getIdentifier("right_" + "icon", "id", android.R.class.getPackage().getName());

                if (smallIcoRightId != 0) {
                    Log.e("DBG", "about to set visibility as INVISIBLE");
                    not.contentView.setViewVisibility(smallIcoRightId, View.INVISIBLE);
                }

                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    mNotificationManager.notify(id, not);
                } catch (Exception e) {
                    // try again with sound and lights only
                    if (not != null && mNotificationManager != null) {
                        // DEFAULT_ALL includes vibration, while the retry keeps only sound and
                        // lights. A second failure is not caught and escapes the posted Runnable.
                        not.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                        mNotificationManager.notify(id, not);
                    }
                }
            }
        });
    }
}
