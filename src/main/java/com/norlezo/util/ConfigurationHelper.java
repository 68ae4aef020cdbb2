/*
 * Resolves configuration values by key from three layers of properties files. A user file and an
 * instance file live in the app's private storage, and a branding file is bundled in assets. A
 * lookup checks them in that order and takes the first that holds the key, and the typed getters
 * parse the resulting string. The files are read again on every lookup with no cache, so a save
 * through the public save methods is seen by the next lookup.
 */
package com.norlezo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationHelper {

    /**
     * Used for both asset access and private-file access.
     */
    private Context appContext;
    private static String brandingProperties = "branding.properties";
    private static String userConfigProperties = "userConfig.properties";
    private static String instanceConfigProperties = "instanceConfig.properties";

    public ConfigurationHelper(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Reads the bundled asset, not private storage. If it cannot be opened or read, the error is
     * printed and an empty or partly loaded Properties is returned.
     */
    private Properties getBrandingProperties() {
        AssetManager assetManager = appContext.getAssets();

        Properties properties = new Properties();

        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(brandingProperties);
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }

    private Properties getInstanceBrandingProperties() {
        return getPropertiesFromFileName(instanceConfigProperties);
    }

    private Properties getUserBrandingProperties() {
        return getPropertiesFromFileName(userConfigProperties);
    }

    /**
     * A missing file throws FileNotFoundException, which is caught, so a layer that was never
     * saved yields an empty Properties and the lookup falls through to the next layer.
     */
    private Properties getPropertiesFromFileName(String propertiesName) {
        Properties properties = new Properties();

        InputStream inputStream = null;
        try {
            inputStream = appContext.openFileInput(propertiesName);
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }

    private void saveBrandingProperties(Properties properties, String propertiesName){
        OutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces any earlier file, so each save writes the complete set, and
            // keys left out of the new Properties are gone from that layer.
            outputStream = appContext.openFileOutput(propertiesName, Context.MODE_PRIVATE);
            properties.store(outputStream,null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void saveInstanceBrandingProperties(Properties properties) {
        saveBrandingProperties(properties,instanceConfigProperties);
    }

    public void saveUserBrandingProperties(Properties properties){
        saveBrandingProperties(properties,userConfigProperties);
    }

    /**
     * Returns "" when no layer holds the key. A key that is present with an empty value still
     * stops the search, so an empty user value hides the instance and branding values.
     */
    public String getPropertyForKey(String key) {
        String value = "";

        // Order of preferences - 1.) user config, 2.) instance config, 3.) branding.properties
        Properties userProperties = getUserBrandingProperties();
        if (userProperties.containsKey(key)) {
            value = userProperties.getProperty(key);

        } else {
            Properties instanceProperties = getInstanceBrandingProperties();
            if (instanceProperties.containsKey(key)) {
                value = instanceProperties.getProperty(key);

            }else {
                Properties brandingProperties = getBrandingProperties();
                if (brandingProperties.containsKey(key)) {
                    value = brandingProperties.getProperty(key);
                }else{
                    Log.e("ConfigurationHelper","Property key not found: " + key);
                }
            }
        }

        return value;
    }


    public Boolean getBooleanForKey(String key) {
        String stringValue = getPropertyForKey(key);
        // Only "true", in any letter case, gives true; a missing key gives "" and so false.
        return Boolean.parseBoolean(stringValue);
    }

    public Long getLongForKey(String key) {
        String stringValue = getPropertyForKey(key);
        // A missing key gives "", and parseLong throws NumberFormatException on it, as it does for
        // any non-numeric text.
        return Long.parseLong(stringValue);
    }

    public int getColorForKey(String key) {
        String stringValue = getPropertyForKey(key);
        // parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws on text it cannot
        // read.
        return Color.parseColor(stringValue);
    }

    public Boolean locationAllowed() {
        return getBooleanForKey("AWLocationAllowed");
    }

    public Boolean cameraAllowed() {
        return getBooleanForKey("AWCameraAllowed");
    }

    public Boolean pushAllowed() {
        return getBooleanForKey("AWPushAllowed");
    }

    public Long getGoogleProjectNr() {
        return getLongForKey("AWGoogleProjectNr");
    }

    public Boolean domStorageEnabled() {
        return getBooleanForKey("AWDOMStorageEnabled");
    }

    /**
     * Reads branding.properties alone, so the user and instance files cannot override this value.
     * It returns null if the key is absent there.
     */
    public String getInstanceUrl() {
        return getBrandingProperties().getProperty("AWInstanceURL");
    }

    /**
     * Copies each top-level key with its value as text. For example, {"a":true,"b":5} gives "true"
     * and "5", a nested object becomes its JSON text, and a JSON null becomes "null".
     */
    public static Properties convertJSONtoProperties( JSONObject dict) {
        Properties p = new Properties();

        Iterator<String> keys = dict.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                p.put(key, dict.get(key).toString());
            }catch (JSONException e){
                Log.e("ConfigurationHelper","Exception reading key" + e);
            }
        }

        return p;
    }

}
