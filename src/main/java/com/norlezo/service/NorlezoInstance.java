/*
 * Groups the services that talk to one server host. Each service is created in a field initializer
 * with this object as its owner, and these initializers run before the constructor stores host.
 * That works because the services read the host only when they build a URL. The location manager
 * is given this instance's LocationService, so its fixes are sent with this instance's login
 * cookie.
 */
package com.norlezo.service;

import com.norlezo.manager.NorlezoLocationManager;

/**
 * Norlezo instance
 */
public class NorlezoInstance {

    private LoginService loginService = new LoginService(this);
    private PushService pushService = new PushService(this);
    private LocationService locationService = new LocationService(this);
    private NorlezoLocationManager norlezoLocationManager = new NorlezoLocationManager(locationService);
    private NotificationService notificationService = new NotificationService(this);
    private UploadService uploadService = new UploadService(this);
    private ConfigurationService configurationService = new ConfigurationService(this);

    private String host;

    public NorlezoInstance( String host ) {
        this.host = host;

    }


    public LocationService getLocationService() {
        return locationService;
    }

    public NorlezoLocationManager getNorlezoLocationManager() {
        return norlezoLocationManager;
    }

    public LoginService getLoginService() {
        return loginService;
    }

    public PushService getPushService() {
        return pushService;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public UploadService getUploadService() {
        return uploadService;
    }

    public ConfigurationService getConfigurationService() { return configurationService; }

    public String getHost() {
        return host;
    }



  }
