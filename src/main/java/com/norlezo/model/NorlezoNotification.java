/*
 * Holds one notification as a plain mutable bean with no validation, and every field starts as
 * null or false. PushReceiver passes its title, body, actions, action titles, action flag, id and
 * URL to LocalNotificationHelper, which builds the system notification from them. toString prints
 * every field and quotes hasActions like the strings.
 */
package com.norlezo.model;

import java.util.List;

public class NorlezoNotification {

    /**
     * Sent as an extra both on the intent that opens the app on tap and on each action's broadcast
     * intent.
     */
    private String appwaynotificationid;
    private String alertBody;
    private String alertTitle;
    private String soundName;
    /**
     * When true, LocalNotificationHelper reads actions and actionTitles, so both lists must then
     * be non-null.
     */
    private boolean hasActions;
    /**
     * Parallel to actionTitles: LocalNotificationHelper pairs entry i of each list and loops over
     * the length of actions, so actionTitles needs at least as many entries. Each entry becomes
     * the action extra of one button's broadcast.
     */
    private List<String> actions;
    private List<String> actionTitles;
    private String destructiveAction;
    /**
     * Sent as the appwaynotificationurl extra of the intent that opens MainActivity on tap.
     */
    private String notificationURL;


    public String getAppwaynotificationid() {
        return appwaynotificationid;
    }

    public void setAppwaynotificationid(String appwaynotificationid) {
        this.appwaynotificationid = appwaynotificationid;
    }

    public String getAlertBody() {
        return alertBody;
    }

    public void setAlertBody(String alertBody) {
        this.alertBody = alertBody;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public String getSoundName() {
        return soundName;
    }

    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    public boolean getHasActions() {
        return hasActions;
    }

    public void setHasActions(boolean hasActions) {
        this.hasActions = hasActions;
    }

    public List<String> getActions() {
        return actions;
    }

    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    public List<String> getActionTitles() {
        return actionTitles;
    }

    public void setActionTitles(List<String> actionTitles) {
        this.actionTitles = actionTitles;
    }

    public String getDestructiveAction() {
        return destructiveAction;
    }

    public void setDestructiveAction(String destructiveAction) {
        this.destructiveAction = destructiveAction;
    }

    public String getNotificationURL() {
        return notificationURL;
    }

    public void setNotificationURL(String notificationURL) {
        this.notificationURL = notificationURL;
    }

    @Override
    public String toString() {
        return "NorlezoNotification{" +
                "appwaynotificationid='" + appwaynotificationid + '\'' +
                ", alertBody='" + alertBody + '\'' +
                ", alertTitle='" + alertTitle + '\'' +
                ", soundName='" + soundName + '\'' +
                ", hasActions='" + hasActions + '\'' +
                ", actions=" + actions +
                ", actionTitles=" + actionTitles +
                ", destructiveAction='" + destructiveAction + '\'' +
                ", notificationURL='" + notificationURL + '\'' +
                '}';
    }
}
