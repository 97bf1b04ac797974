/*
 * Persists app settings in the application's default SharedPreferences, one key per value. Each
 * setter opens an editor, stores one value and commits it at once, and the matching getter reads
 * that key back, falling back to a fixed default when nothing has been saved. The current user is
 * stored as JSON made by Gson from only the fields marked with @Expose, then rebuilt on read and
 * given this object's Context. Instances keep no state of their own, so any number of them read
 * and write the same values.
 */
package uk.ac.raltanor.mysurrey;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import uk.ac.raltanor.mysurrey.User.User;

/**
 * Helpful wrapper class for easy handling of settings via SharedPreferences
 */
public class CLSettings {

    // Setting keys
    private static final String SETTINGS_GCMREGISTRATION_APPVERSION = "SETTINGS_GCMREGISTRATION_APPVERSION";
    private static final String SETTINGS_USER_PUSHTOKEN = "SETTINGS_USER_PUSHTOKEN";
    private static final String SETTINGS_DEVICE_PUSH_TOKEN = "SETTINGS_DEVICE_PUSH_TOKEN";
    private static final String SETTINGS_CURRENT_USER = "SETTINGS_CURRENT_USER";
    private static final String SETTINGS_FIRST_USE = "SETTINGS_FIRST_USE";
    private static final String SETTINGS_MAP_VERSION = "SETTINGS_MAP_VERSION";
    private static final String STAFFDIRECTORY_UPDATEID = "STAFFDIRECTORY_UPDATEID";

    // Required variables
    private Context context;                // Application Context
    private SharedPreferences preferences;  // Default Shared Preferences of the application

    /**
     * Constructor
     *
     * @param c The calling Activity or Fragment's Context
     */
    public CLSettings(Context c) {
        this.context = c;
        // Taking the preferences from the application context means every instance opens the same
        // file, whichever Activity or Fragment created it.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    // Setters

    public void setGCMRegistrationAppVersion(Integer value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SETTINGS_GCMREGISTRATION_APPVERSION, value);
        // commit() writes synchronously on the calling thread, so the value is on disk before the
        // method returns.
        editor.commit();
    }

    public void setDevicePushToken(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SETTINGS_DEVICE_PUSH_TOKEN, value);
        editor.commit();
    }

    public void setStaffDirectoryUpdateID(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(STAFFDIRECTORY_UPDATEID, value);
        editor.commit();
    }

    public void setCurrentUser(User user) {
        SharedPreferences.Editor editor = preferences.edit();
        // Only fields marked @Expose reach the JSON, so any other User field is lost between
        // setCurrentUser and currentUser.
        editor.putString(SETTINGS_CURRENT_USER,
                new GsonBuilder().
                        excludeFieldsWithoutExposeAnnotation().
                        create().
                        toJson(user));
        editor.commit();
    }

    public void setUserPushToken(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SETTINGS_USER_PUSHTOKEN, value);
        editor.commit();
    }

    public void setFirstUse(Boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SETTINGS_FIRST_USE, value);
        editor.commit();
    }

    public void setMapVersion(Integer value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SETTINGS_MAP_VERSION, value);
        editor.commit();
    }

    //  Getters

    public Integer GCMRegistrationAppVersion() {
        return preferences.getInt(SETTINGS_GCMREGISTRATION_APPVERSION, 0);
    }

    public String devicePushToken() {
        return preferences.getString(SETTINGS_DEVICE_PUSH_TOKEN, "");
    }

    public String staffDirectoryUpdateID() {
        return preferences.getString(STAFFDIRECTORY_UPDATEID, "");
    }

    public User currentUser() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String json = preferences.
                getString(SETTINGS_CURRENT_USER, // default to a new, empty user
                        gson.toJson(new User(context)));
        User user = gson.fromJson(json, User.class);
        // The Context is assigned after parsing, so the returned user carries the Context of this
        // settings instance.
        user.ctx = context;
        return user;
    }

    public String userPushToken() {
        // This getter defaults to null rather than the empty string the other token uses, so
        // callers must check for null.
        return preferences.getString(SETTINGS_USER_PUSHTOKEN, null);
    }

    public Boolean firstUse() {
        return preferences.getBoolean(SETTINGS_FIRST_USE, true);
    }

    public Integer mapVersion() {
        return preferences.getInt(SETTINGS_MAP_VERSION, 1); // use 1 if not saved
    }
}
