package uk.ac.raltanor.mysurrey.User;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.Expose;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.raltanor.mysurrey.APIHander.APIAnnouncements;
import uk.ac.raltanor.mysurrey.APIHander.APIUserGroups;
import uk.ac.raltanor.mysurrey.APIHander.APIUsers;
import uk.ac.raltanor.mysurrey.CLConstants;
import uk.ac.raltanor.mysurrey.CLSettings;

public class User {
    /**
     * Broadcast actions this class sends. The failure broadcast usually carries a "response" extra
     * holding a JSON string with "status" and "reason", but not when the server reply could not be
     * parsed.
     */
    public static final String NOTIFICATION_USER_AUTHENTICATION_SUCCESSFUL = "NOTIFICATION_USER_AUTHENTICATION_SUCCESSFUL";
    public static final String NOTIFICATION_USER_AUTHENTICATION_FAILED = "NOTIFICATION_USER_AUTHENTICATION_FAILED";

    /**
     * UserType
     */
    public enum UserType {
        STUDENT,
        STAFF
    }

    // The Application Context
    public Context ctx;

    /**
     * Property - authenticated
     */
    @Expose
    private Boolean authenticated = false;

    /**
     * When true, a successful server response is handled like a failure, so a login that finishes
     * after being cancelled is not applied. Shared by every User, since the answer is handled by
     * the User that is registered for it rather than by the one a screen holds.
     */
    public static Boolean loginCancelled = false;

    /**
     * The User whose receivers are registered. Only the newest User listens, so an answer is
     * handled once and the Users before it are let go.
     */
    private static User listeningUser;

    /**
     * Property - userID
     */
    @Expose
    public Integer userID = 0;

    /**
     * Property - username
     */
    @Expose
    public String username;

    /**
     * Property - userType
     */
    @Expose
    public UserType userType;

    /**
     * Property - displayName
     */

    @Expose
    public String displayName;
    /**
     * Property - firstName
     */
    @Expose
    public String firstName;

    /**
     * Property - surname
     */
    @Expose
    public String surname;

    /**
     * Property - department
     */
    @Expose
    public String department;

    /**
     * Property - faculty
     */
    @Expose
    public String faculty;

    /**
     * Property - lastLogin
     */
    @Expose
    public Date lastLogin;

    /**
     * Constructor
     */
    public User(final Context context) {
        // Kept so finalize can unregister the same receivers that were registered below.
        this.ctx = context;

        Log.v("User", "Creating new user!");

        // The User created before this one stops listening.
        if (listeningUser != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(listeningUser.userAuthenticationResponse);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(listeningUser.didRegisterForPushNotifications);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(listeningUser.didUnRegisterForPushNotifications);
        }
        listeningUser = this;

        // Register ourselves for receiving AUTHENTICATE USER events
        LocalBroadcastManager.getInstance(context).registerReceiver(userAuthenticationResponse,
            new IntentFilter("NOTIFICATION_USER_AUTHENTICATION_RESULT"));

        // Register ourselves for receiving UPDATE TOKEN events
        LocalBroadcastManager.getInstance(context).registerReceiver(didRegisterForPushNotifications,
            new IntentFilter("NOTIFICATION_REGISTERED_FOR_PUSH_RESULT"));

        // Register ourselves for receiving DELETE TOKEN events
        LocalBroadcastManager.getInstance(context).registerReceiver(didUnRegisterForPushNotifications,
            new IntentFilter("NOTIFICATION_UNREGISTERED_FOR_PUSH_RESULT"));
    }

    /**
     * Finalize
     */
    @Override
    protected void finalize() throws Throwable {
        // Unregister ourselves from receiving AUTHENTICATE USER events
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(userAuthenticationResponse);

        // Unregister ourselves from receiving UPDATE TOKEN events
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(didRegisterForPushNotifications);

        // Unregister ourselves from receiving UNREGISTER TOKEN events
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(didUnRegisterForPushNotifications);

        // Call base classes finalize
        super.finalize();
    }

    /**
     * User authenticated?
     */
    public Boolean isAuthenticated() {
        // Logged before the check below, so this may show a stale true.
        Log.v("MySurrey", "isAuthenticated: " + authenticated.toString());

        // Side effect: a missing username or a userID of 0 or less clears the flag. A default user
        // (userID 0) therefore never counts as signed in.
        if (username == null
            || username.length() <= 0 || userID <= 0) {
            Log.v("MySurrey", "NOT AUTHENTICATED");
            authenticated = false;
        }

        return authenticated;
    }

    /**
     * Authenticate user from API
     */
    public void authenticateUser(String username, String password) {
        new APIUsers(ctx).authenticateUser(username, password);
    }

    /**
     * Relogin user from API
     */
    public void reloginUser() {
        if (isAuthenticated()) {
            // Relies on lastLogin having been set whenever the user is authenticated. The value is
            // in seconds; a 30-day limit, for example, would be 2,592,000 seconds.
            long timeSinceLastLogin = ((new Date()).getTime() - lastLogin.getTime()) / 1000;
            if (timeSinceLastLogin < (CLConstants.LOGIN_SESSION_TIMEOUT_DAYS * 24 * 60 * 60)) {
                // The outcome comes back through userAuthenticationResponse, not through a return
                // value.
                new APIUsers(ctx).authenticateUserAutomatic(userID, username);
            } else {
                try {
                    // Cleared and saved before the broadcast, so listeners that reload the stored
                    // user see it signed out.
                    this.authenticated = false;
                    this.save();
                    Intent intent = new Intent(User.NOTIFICATION_USER_AUTHENTICATION_FAILED);
                    intent.putExtra("response", (new JSONObject()).put("status", "bad").put("reason", "You haven't logged in for a while. Please login again.").toString());
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Not signed in: only the failure broadcast is sent and nothing is saved.
            try {
                Intent intent = new Intent(User.NOTIFICATION_USER_AUTHENTICATION_FAILED);
                intent.putExtra("response", (new JSONObject()).put("status", "bad").put("reason", "Automatic login failed. Please try logging in manually.").toString());
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logout user
     */
    public void logout() {
        // userID is left as it is because the unregister call below sends it. Nothing is saved
        // here.
        authenticated = false;
        unregisterForPushNotifications();
        new APIUserGroups(ctx).removeAllUsergroups();
        Crashlytics.setUserIdentifier("");
        Crashlytics.setUserName("");
        Crashlytics.setUserEmail("");
    }

    /**
     * Save user to settings
     */
    public void save() {
        // isAuthenticated() may clear the flag as a side effect, just before the user is stored.
        Log.v("MySurrey", "Saving current user - authenticated: " + this.isAuthenticated().toString());
        new CLSettings(this.ctx).setCurrentUser(this);
    }

    /**
     * Sync user usergroups
     */
    public void syncUserGroups() {
        (new APIUserGroups(this.ctx)).synchroniseUserGroups();
    }

    /**
     * Register for push notifications
     */
    public void registerForPushNotifications(String deviceToken) {
        Log.v("User", "Registring for push notifications...");
        (new APIAnnouncements(this.ctx))
            .updateDeviceToken((new CLSettings(this.ctx)).userPushToken(), deviceToken, userID);
    }

    /**
     * Unregister for push notifications
     */
    public void unregisterForPushNotifications() {
        (new APIAnnouncements(this.ctx)).unregisterDeviceToken((new CLSettings(this.ctx)).userPushToken(), userID);
    }

    /**
     * NOTIFICATION ACTION: AuthenticateUser
     */
    private BroadcastReceiver userAuthenticationResponse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final JSONObject response = new JSONObject(intent.getStringExtra("response"));
                // Any status other than "ok" (case-insensitive), or a cancelled login, takes the
                // failure branch.
                if (response.getString("status").equalsIgnoreCase("ok") && !loginCancelled) {
                    // Successful login
                    JSONObject userData = response.getJSONObject("data");

                    // Save the User's details
                    userID = userData.getInt("userid");
                    // A missing key throws JSONException and jumps to the catch block. Fields
                    // assigned before that point keep their new values and are not saved.
                    username = userData.getString("username");
                    // Any userType other than "staff" (case-insensitive) becomes STUDENT.
                    userType = (userData.getString("userType").equalsIgnoreCase("staff") ? UserType.STAFF : UserType.STUDENT);
                    displayName = userData.getString("displayname");
                    firstName = userData.getString("firstname");
                    surname = userData.getString("surname");
                    department = userData.getString("department");
                    faculty = userData.getString("faculty");
                    // reloginUser measures its session timeout from this time.
                    lastLogin = new Date();
                    authenticated = true;
                    // Saved only after authenticated is true, so the stored copy is signed in.
                    save();

                    // Track user on Crashlytics
                    Crashlytics.setUserIdentifier(Integer.toString(userID));
                    Crashlytics.setUserName(displayName);
                    Crashlytics.setUserEmail(username + "@university.example");

                    // Run on Main Thread
                    Handler h = new Handler(Looper.getMainLooper());
                    // Posted to the main looper, so these calls run after this receiver returns
                    // rather than inside it.
                    h.post(new Runnable() {
                        public void run() {
                            // Sync user groups to API
                            syncUserGroups();

                            // Register for notifications as user
                            registerForPushNotifications((new CLSettings(ctx)).devicePushToken());
                        }
                    });

                    // Issue a broadcast
                    Intent success_intent = new Intent(NOTIFICATION_USER_AUTHENTICATION_SUCCESSFUL);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(success_intent);
                } else {
                    // User could not be authenticated!
                    authenticated = false;
                    // The signed-out state is saved here, unlike in the parse-error branch below.
                    save();
                    Crashlytics.setUserIdentifier("");
                    Crashlytics.setUserName("");
                    Crashlytics.setUserEmail("");

                    // Issue a broadcast
                    Intent failed_intent = new Intent(NOTIFICATION_USER_AUTHENTICATION_FAILED);
                    // Forwards the server reply so listeners can show its reason.
                    failed_intent.putExtra("response", response.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(failed_intent);
                }
            } catch (JSONException e) {
                // Invalid response from server
                e.printStackTrace();
                // Not saved here, so the stored user keeps whatever state it had before.
                authenticated = false;
                Crashlytics.setUserIdentifier("");
                Crashlytics.setUserName("");
                Crashlytics.setUserEmail("");

                // Issue a broadcast
                Intent failed_intent = new Intent(NOTIFICATION_USER_AUTHENTICATION_FAILED);
                // This broadcast has no "response" extra, so listeners must handle it being
                // absent.
                LocalBroadcastManager.getInstance(context).sendBroadcast(failed_intent);
            }
        }
    };

    /**
     * NOTIFICATION ACTION: RegisterForPushNotifications
     */
    private BroadcastReceiver didRegisterForPushNotifications = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores the token from the "data" extra, or null if that extra is absent.
            new CLSettings(context).setUserPushToken(intent.getStringExtra("data"));
            Log.d("MySurrey", "Registered user for push notifications");
        }
    };

    /**
     * NOTIFICATION ACTION: UnregisterForPushNotifications
     */
    private BroadcastReceiver didUnRegisterForPushNotifications = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the token means the next unregister or update sends null as the old token.
            new CLSettings(context).setUserPushToken(null);
            Log.d("MySurrey", "Unregistered user for push notifications");
        }
    };

}
