/*
 * Reads and writes the user's login state, permissions, auto-download settings, targeting, consent
 * and onboarding flags as entries of one preferences file. All methods are static and work only
 * through getPreferences, so there is no state in memory between calls. Sets of permissions are
 * stored as string sets, and a copy is edited before it is written back. Richer values such as the
 * selected region go through objectToString and stringToObject on their way in and out. The
 * permission getters merge purchase, login and selected permissions into a fresh set on every
 * call.
 */
package elnevo.interred.de.apppublishing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import elnevo.interred.de.apppublishing.R;
import pridano.interred.de.datalibrary.data.RegionData;

/**
 * The user's settings, login state and permissions. Everything lives in the shared preferences
 * named by R.string.shared_prefs_file_name; serializable values are kept there as Base64 text of
 * their Java serialization, which stringToObject turns back into the object.
 */
public class UserConfigurationManager {

    /**
     * These strings are the keys of data already stored on the device; renaming one makes the
     * earlier value unreadable.
     */
    private static final String VALID_LOGIN = "valid_login";
    private static final String USERNAME = "username_set";
    private static final String PASSWORD_HASH = "password_hash";
    private static final String LOGIN_PERMISSIONS = "login_permissions";
    private static final String USER_PERMISSIONS = "user_permissions";
    private static final String USER_SELECTED_PERMISSIONS = "user_selected_permissions";
    private static final String USER_SELECTED_REGION = "user_selected_region";
    private static final String AUTO_DOWNLOAD_ACTIVE = "auto_download";
    private static final String AUTO_DOWNLOAD_WIFI_ONLY = "auto_download_wifi_only";
    private static final String AUTO_DOWNLOAD_LAST_RUN = "auto_download_last_run";
    private static final String TARGET = "target";
    private static final String TARGETING_DONE = "targeting_done";
    private static final String ONBOARDING_STARTED = "onboarding_started";

    /**
     * Each call resolves the file by its resource name, so every method here reads and writes the
     * same file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_prefs_file_name), Context.MODE_PRIVATE);
    }

    public static String getProperty(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * A null value removes the property.
     */
    public static void setProperty(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static Serializable getPropertySerializable(Context context, String key) {
        return stringToObject(getPreferences(context).getString(key, null));
    }

    /**
     * A null object removes the property.
     */
    public static void setPropertySerializable(Context context, String key, Serializable object) {
        getPreferences(context).edit().putString(key, objectToString(object)).apply();
    }

    public static String objectToString(Serializable object) {
        // A null result is what setPropertySerializable stores, and storing null removes the key.
        if (object == null) {
            return null;
        }

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
            objectStream.writeObject(object);
            // Closing flushes the object stream, so the serialized bytes are complete in
            // byteStream before toByteArray reads them.
            objectStream.close();

            // NO_WRAP gives one line without line breaks and must match the flag used for decoding
            // in stringToObject.
            return Base64.encodeToString(byteStream.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null or empty string and for text that does not decode to an object.
     */
    public static Serializable stringToObject(String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }

        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which is why the
            // catch below includes it.
            ObjectInputStream objectStream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.NO_WRAP)));
            Object object = objectStream.readObject();
            objectStream.close();

            return object instanceof Serializable ? (Serializable) object : null;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean hasValidLogin(Context context) {
        // False until setValidLogin(true) has been called.
        return getPreferences(context).getBoolean(VALID_LOGIN, false);
    }

    public static void setValidLogin(Context context, boolean validLogin) {
        getPreferences(context).edit().putBoolean(VALID_LOGIN, validLogin).apply();
    }

    public static void setUsername(Context context, String username) {
        setProperty(context, USERNAME, username);
    }

    public static void setPasswordHash(Context context, String passwordHash) {
        setProperty(context, PASSWORD_HASH, passwordHash);
    }

    /**
     * The access groups granted by a login.
     */
    public static void addLoginPermission(Context context, String... permissions) {
        addToSet(context, LOGIN_PERMISSIONS, permissions);
    }

    public static void removeLoginPermission(Context context) {
        getPreferences(context).edit().remove(LOGIN_PERMISSIONS).apply();
    }

    /**
     * The access groups granted by in-app purchases.
     */
    public static void addUserPermission(Context context, String[] permissions) {
        addToSet(context, USER_PERMISSIONS, permissions);
    }

    public static void removeUserPermission(Context context, String[] permissions) {
        // The set from getStringSet must not be modified in place, so it is copied and the copy is
        // written back. Entries that are not stored are ignored by removeAll.
        Set<String> stored = new HashSet<>(getPreferences(context).getStringSet(USER_PERMISSIONS, new HashSet<String>()));
        stored.removeAll(Arrays.asList(permissions));
        getPreferences(context).edit().putStringSet(USER_PERMISSIONS, stored).apply();
    }

    /**
     * A null set removes every purchase permission.
     */
    public static void setUserPermissions(Context context, Set<String> permissions) {
        getPreferences(context).edit().putStringSet(USER_PERMISSIONS, permissions == null ? null : new HashSet<>(permissions)).apply();
    }

    /**
     * The access groups of purchases and login together.
     */
    public static Collection<String> getUserPermissions(Context context) {
        // The union of both sets; purchases {a, b} and login {b, c} give {a, b, c}. Changes to the
        // result do not reach the preferences.
        Set<String> permissions = new HashSet<>(getPreferences(context).getStringSet(USER_PERMISSIONS, new HashSet<String>()));
        permissions.addAll(getPreferences(context).getStringSet(LOGIN_PERMISSIONS, new HashSet<String>()));

        return permissions;
    }

    /**
     * The user's permissions plus those stored for the selected region or account
     * (user_selected_permissions).
     */
    public static Set<String> getAllUserAccessGroups(Context context) {
        Set<String> accessGroups = new HashSet<>(getUserPermissions(context));
        // A missing or undecodable value is null and fails the instanceof check, so only the user
        // permissions are returned. Entries that are not strings are skipped.
        Serializable selectedPermissions = getPropertySerializable(context, USER_SELECTED_PERMISSIONS);

        if (selectedPermissions instanceof Collection) {
            for (Object permission : (Collection<?>) selectedPermissions) {
                if (permission instanceof String) {
                    accessGroups.add((String) permission);
                }
            }
        }

        return accessGroups;
    }

    private static void addToSet(Context context, String key, String[] values) {
        // Works on a copy of the stored set; null entries in values are left out, and the
        // resulting set replaces the stored one.
        Set<String> stored = new HashSet<>(getPreferences(context).getStringSet(key, new HashSet<String>()));

        for (String value : values) {
            if (value != null) {
                stored.add(value);
            }
        }

        getPreferences(context).edit().putStringSet(key, stored).apply();
    }

    public static boolean getAutoDownloadActive(Context context) {
        // The flag is kept as text, so only exactly "true" counts; "TRUE", "yes" or a missing key
        // give false.
        return "true".equals(getProperty(context, AUTO_DOWNLOAD_ACTIVE, "false"));
    }

    public static boolean getAutoDownloadWifiOnly(Context context) {
        return "true".equals(getProperty(context, AUTO_DOWNLOAD_WIFI_ONLY, "false"));
    }

    public static String autoDownloadLastRun(Context context) {
        // An empty string means no run has been recorded.
        return getProperty(context, AUTO_DOWNLOAD_LAST_RUN, "");
    }

    public static void setAutodownloadLastRun(Context context, String lastRun) {
        setProperty(context, AUTO_DOWNLOAD_LAST_RUN, lastRun);
    }

    /**
     * The edition is the key of the selected region, or null without one.
     */
    public static String readPreferredEdition(Context context) {
        Serializable selectedRegion = getPropertySerializable(context, USER_SELECTED_REGION);

        return selectedRegion instanceof RegionData ? ((RegionData) selectedRegion).getRegionKey() : null;
    }

    public static String getTarget(Context context) {
        // A null context gives "" without touching the preferences.
        return context == null ? "" : getProperty(context, TARGET, "");
    }

    public static void setTarget(Context context, String target) {
        setProperty(context, TARGET, target);
    }

    public static void setTargetingDone(Context context) {
        getPreferences(context).edit().putBoolean(TARGETING_DONE, true).apply();
    }

    public static boolean shouldShowTargeting(Context context) {
        // Returns true until setTargetingDone has been called; no method in this class sets the
        // flag back to false.
        return !getPreferences(context).getBoolean(TARGETING_DONE, false);
    }

    public static boolean hasGdprAccepted(Context context, String gdprKey) {
        // The caller's key is used directly as a preference key in the same file, so it must not
        // equal any of the keys declared above.
        return getPreferences(context).getBoolean(gdprKey, false);
    }

    public static void setGdprAccepted(Context context, String gdprKey) {
        getPreferences(context).edit().putBoolean(gdprKey, true).apply();
    }

    public static boolean onboardingAllreadyStarted(Context context) {
        return getPreferences(context).getBoolean(ONBOARDING_STARTED, false);
    }

    public static void setOnboardingStarted(Context context, Boolean started) {
        getPreferences(context).edit().putBoolean(ONBOARDING_STARTED, started).apply();
    }
}
