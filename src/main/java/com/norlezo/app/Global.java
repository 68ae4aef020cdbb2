/*
 * Gathers app-wide static values: package info that NorlezoApplication stores once at startup and
 * the Package accessors read back, the HTTP paths and header names used to talk to a Norlezo
 * server, and two parse keys. The Package getters read the stored info directly, and so does the
 * user agent suffix built from them. They throw NullPointerException if setPackageInfo has not run
 * or was given null.
 */
package com.norlezo.app;

import android.content.pm.PackageInfo;

public class Global {
    private static PackageInfo packageInfo;

    /**
     * Static setter shared by the whole process; a later call replaces the value that every
     * accessor reads.
     */
    public static void setPackageInfo(PackageInfo packageInfo) {
        Global.packageInfo = packageInfo;
    }

    public static class Package {
        public static String getVersionName() {
            return packageInfo.versionName;
        }

        public static int getVersionCode() {
            return packageInfo.versionCode;
        }
    }

    public static class HTTP {
        /**
         * Host and port only, without a scheme.
         */
        public static final String DEFAULT_NORLEZO_INSTANCE = "localhost:8080";
        public static final String INSTANCE_RUNTIME_CONFIG_PATH = "/mobile/info";
        public static final String SESSION_VERIFICATION_PATH = "/mobile/verifysession";
        public static final String LOGIN_SUCCESS_PATH = "/mobile/loginsuccess";
        public static final String LOGIN_PATH = "/mobile/login";
        public static final String GET_NOTIFICATION_BASE_PATH = "/mobile/notifications/";
        public static final String LOGOUT_PATH = "/logout";
        public static final String MOBILE_UPLOAD_PATH = "/mobile/upload";
        public static final String LOCATION_UPDATE_PATH = "/rest/updatelocation";
        public static final String REGISTER_FOR_PUSH_PATH = "/mobile/registerForPushNotifications";
        public static final String UNREGISTER_FOR_PUSH_PATH = "/mobile/unregisterForPushNotifications";
        public static final String COOKIE_HEADER_NAME = "Cookie";
        public static final String SET_COOKIE_HEADER_NAME = "Set-Cookie";
        public static final String M_PUSH_TOKEN_HEADER_NAME = "X-Norlezo-M-Push-Token";
        public static final String SET_M_PUSH_TOKEN_HEADER_NAME = "X-Norlezo-Set-M-Push-Token";

        /**
         * Built on every call from the current package info; with versionName 2.1 and versionCode
         * 37 this returns NorlezoNativeApp/2.1-37.
         */
        public static String getNorlezoUserAgentAddition() {
            return "NorlezoNativeApp/" + Package.getVersionName() + "-" + Package.getVersionCode();
        }
    }

    public static class Parse {
        public static final String UsernameKey = "user";
        public static final String DomainKey = "domain";
    }
}
