/*
 * Builds the process-wide state once at startup and hands it to activities through getters: a
 * persistent installation ID, the package info that Global serves, crash reporting, the default
 * font, the current server instance and the configuration helper. The configuration helper must
 * exist before the push check, and setPackageInfo must run before anything reads Global.Package.
 * The class also holds the last camera picture as a one-slot handoff that MainActivity reads and
 * clears.
 */
package com.norlezo.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.norlezo.notifications.LocalNotificationHelper;
import com.norlezo.service.NorlezoInstance;
import com.norlezo.service.NotificationService;
import com.norlezo.util.ConfigurationHelper;
import com.norlezo.util.SettingsHelper;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.UUID;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class NorlezoApplication extends Application {

    private ConfigurationHelper configurationHelper;
    private NorlezoInstance currentNorlezoInstance;
    private String installationID;
    /**
     * Holds at most one picture; a second set before it is read replaces the first.
     */
    private Bitmap lastImageFromCamera;

    public void setLastImageFromCamera(Bitmap image) {
        this.lastImageFromCamera = image;
    }

    public Bitmap getLastImageFromCamera() {
        return lastImageFromCamera;
    }

    private void loadInstallationID() {
        installationID = SettingsHelper.getInstallationID(NorlezoApplication.this);

        //if installationID is not set yet, generate a new one
        if (installationID == null) {
            installationID = UUID.randomUUID().toString();

            SettingsHelper.setInstallationID(this, installationID);
        }

        Log.i("NorlezoApplication", "Installation ID: " + getInstallationID());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        loadInstallationID();

        try {
            // If the lookup fails, only an error is logged and Global keeps no package info, so
            // later reads of the version throw.
            Global.setPackageInfo(getPackageManager().getPackageInfo(this.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NorlezoApplication", "FATAL ERROR, COULD NOT LOAD PACKAGE", e);
        }

        // Crashlytics core is explicitly enabled, then registered with Fabric for this
        // application.
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();

        Fabric.with(this, new Crashlytics.Builder().core(crashlyticsCore).build(),
                new Crashlytics());

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/sourcesanspro-regular-webfont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // The instance is read from stored settings; updateCurrentNorlezoInstance can be called
        // again later to replace it.
        updateCurrentNorlezoInstance();
        createConfigurationHelper();

        //set up push handler for notification actions; only senders that hold the app's signature
        //permission reach it, as its own notification actions do
        if(configurationHelper.pushAllowed()) {
            IntentFilter filter = new IntentFilter("notificationActionCalled");
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    final String action = intent.getStringExtra("action");
                    final String notificationId = intent.getStringExtra("appwaynotificationid");

                    // The field is read at receive time, so the current instance handles the
                    // reply. The notification's ID and chosen action are sent through its
                    // notification service, and any title and text it reports are shown as a local
                    // notification.
                    currentNorlezoInstance.getNotificationService().replyToNotificationWithId(notificationId, action, new NotificationService.InfoBackToUserCallback() {
                        @Override
                        public void onInfo(String title, String info) {
                            LocalNotificationHelper.showNotification(getApplicationContext(), title, info, null, null, false, null, null);
                        }
                    });
                }
            }, filter, Manifest.permission.C2D_MESSAGE, null);
        }
    }

    public void updateCurrentNorlezoInstance() {
        // Replaces rather than updates: holders of the previous object keep the old instance.
        currentNorlezoInstance = new NorlezoInstance(SettingsHelper.getCurrentNorlezoInstance(getApplicationContext()));
    }

    private void createConfigurationHelper() {
        configurationHelper = new ConfigurationHelper(getApplicationContext());
    }

    public String getInstallationID() {
        return installationID;
    }

    public NorlezoInstance getCurrentNorlezoInstance() {
        return this.currentNorlezoInstance;
    }

    public ConfigurationHelper getConfigurationHelper() {
        return configurationHelper;
    }
}
