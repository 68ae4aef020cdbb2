/*
 * Static accessors for the default shared preferences, which hold the username and installation
 * id, plus the instance URL read through ConfigurationHelper. Getters return null for values never
 * set. Setters use apply, which updates memory at once and writes to disk in the background.
 */
package com.norlezo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsHelper {

	static SharedPreferences getSharedPreferences(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static String getCurrentNorlezoInstance(Context c) {
		return new ConfigurationHelper(c).getInstanceUrl();
	}


	public static void setCurrentUsername(Context c, String username) {
		getSharedPreferences(c).edit().putString("username", username).apply();
	}

	public static String getCurrentUsername(Context c) {
		return getSharedPreferences(c).getString("username", null);
	}

	public static String getInstallationID(Context c) {
		return getSharedPreferences(c).getString("NorlezoInstallationID", null);
	}

	public static void setInstallationID(Context c, String id) {
		getSharedPreferences(c).edit().putString("NorlezoInstallationID", id).apply();
	}
}
