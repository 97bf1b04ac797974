/*
 * Drives the sign-in screen. onCreate sets up fonts and buttons, starts GCM registration in the
 * background when no usable push token is stored, and starts the data syncs. For a user who is
 * already authenticated, it also reveals the form and logs them in again once layout has finished.
 * Login requests go through User, and the outcome comes back as a local broadcast that
 * LoginBroadcastReceiver acts on only while the loggingIn flag is set. startLogin and endLogin
 * switch the form between busy and editable, and receiversRegistered keeps the local receiver's
 * register and unregister calls paired across the lifecycle methods.
 */
package uk.ac.raltanor.mysurrey;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.raltanor.mysurrey.APIHander.APIContactDetails;
import uk.ac.raltanor.mysurrey.APIHander.APIMap;
import uk.ac.raltanor.mysurrey.APIHander.APINews;
import uk.ac.raltanor.mysurrey.APIHander.APIPlaces;
import uk.ac.raltanor.mysurrey.APIHander.APIStaffDirectory;
import uk.ac.raltanor.mysurrey.APIHander.APITouchPoint;
import uk.ac.raltanor.mysurrey.About.AboutActivity;
import uk.ac.raltanor.mysurrey.LoginHelp.LoginHelpActivity;
import uk.ac.raltanor.mysurrey.PrivacyPolicy.PrivacyPolicyActivity;
import uk.ac.raltanor.mysurrey.User.User;
import uk.ac.raltanor.mysurrey.Utils.WakeLocker;

public class LoginActivity extends Activity {

    /**
     * Shows each GCM announcement as a long toast. It is registered in onCreate and removed in
     * onDestroy, so it listens for the whole life of the activity, not only while it is resumed.
     */
    private final BroadcastReceiver handleAnnouncementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent must carry extras, and the text is read from their message key.
            String message = intent.getExtras().getString("message");
            // The wake lock is held only while the toast is shown and is released straight after.
            WakeLocker.acquire(getApplicationContext());
            Toast.makeText(getApplicationContext(), "MySurrey Announcement: " + message, Toast.LENGTH_LONG).show();
            WakeLocker.release();
        }
    };
    /**
     * Loaded from CLSettings in onCreate. It is used for the automatic relogin and by the login
     * button to authenticate.
     */
    private User currentUser;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Handles the authentication success and failure broadcasts sent through
     * localBroadcastManager.
     */
    private LoginBroadcastReceiver loginBroadcastReceiver;
    /**
     * True while loginBroadcastReceiver is registered with localBroadcastManager, so each
     * unregister call matches an earlier register.
     */
    private Boolean receiversRegistered = false;
    /**
     * Set when a login request starts and cleared by cancel or by the first result. Success or
     * failure broadcasts are ignored while it is false, so a result that arrives after cancelling,
     * or a repeat of one already acted on, does nothing.
     */
    private Boolean loggingIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before the layout or any other setup runs.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_login);

        // Created first because the receiver registration later in onCreate, and the one in
        // onResume, both use them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        loginBroadcastReceiver = new LoginBroadcastReceiver();

        setupFonts();

        Button btnGuest = (Button) findViewById(R.id.btnGuest);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnGuest.setWidth(btnGuest.getWidth() - 7);
        btnLogin.setWidth(btnLogin.getWidth() - 7);


        // Get GCM Registration ID
        registerReceiver(handleAnnouncementReceiver, new IntentFilter(GCMBroadcastReceiver.DISPLAY_ANNOUNCEMENT_MESSAGE_ACTION));
        // An empty result means either no stored token or a token saved under a different app
        // version; in both cases a fresh registration is started.
        String regId = getRegistrationId(getApplicationContext());

        if (regId.length() == 0) {
            registerGCMBackground();
        }


        setupButtons();

        // Registered here as well as in onResume. The flag makes the onResume call skip when
        // onCreate has already registered it.
        if (!receiversRegistered) {
            receiversRegistered = true;
            IntentFilter intentFilter = new IntentFilter("NOTIFICATION_USER_AUTHENTICATION_SUCCESSFUL");
            intentFilter.addAction("NOTIFICATION_USER_AUTHENTICATION_FAILED");
            localBroadcastManager.registerReceiver(loginBroadcastReceiver, intentFilter);
        }


        // Each API helper starts its own map file creation or synchronisation. This happens on
        // every creation of the activity, before the login state is checked.
        new APIMap(this).create_map_file();
        new APIPlaces(this).synchronisePlaces();
        new APIContactDetails(this).synchroniseContactDetails();
        new APIStaffDirectory(this).synchroniseStaffDirectory();
        new APITouchPoint(this).synchroniseTouchPoints();
        new APINews(this).synchroniseNews();


        //Check to see if user is logged in.
        this.currentUser = new CLSettings(this).currentUser();

        // An authenticated user skips the splash buttons. The form can only be shown after layout,
        // because showLoginForm positions views from their measured sizes and positions.
        if (this.currentUser.isAuthenticated()) {

            //Attach a global layout listener so that we can setup the activity views after the layout has been calculated
            View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
            ViewTreeObserver vto = rootView.getViewTreeObserver();

            // The listener fires after every layout pass, so it removes itself first and the
            // relogin runs only once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {    //Method changed in API Level 16
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    //Go directly to the login form screen
                    showLoginForm(false);

                    //Set the valid username in to the textbox
                    TextView txtUsername = (TextView) findViewById(R.id.txtUsername);
                    txtUsername.setText(currentUser.username);

                    Log.i("LoginActivity", "Relogging in user " + currentUser.username);
                    // Same sequence as the login button: disable the form, set loggingIn so the
                    // result broadcast is handled, clear the shared cancel flag, then call
                    // reloginUser.
                    startLogin();
                    loggingIn = true;
                    User.loginCancelled = false;
                    currentUser.reloginUser();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        Log.i("LoginActivity", "OnResume");

        // Re-registers after onPause removed the receiver. Results broadcast while the activity
        // was paused are not delivered here.
        if (!receiversRegistered) {
            receiversRegistered = true;
            IntentFilter intentFilter = new IntentFilter("NOTIFICATION_USER_AUTHENTICATION_SUCCESSFUL");
            intentFilter.addAction("NOTIFICATION_USER_AUTHENTICATION_FAILED");
            localBroadcastManager.registerReceiver(loginBroadcastReceiver, intentFilter);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("LoginActivity", "OnPause");

        // Removing the receiver here means a login result broadcast while another screen is in
        // front is not acted on by this activity.
        if (receiversRegistered) {
            localBroadcastManager.unregisterReceiver(loginBroadcastReceiver);
            receiversRegistered = false;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stopping puts the form back into its editable state but leaves loggingIn unchanged. A
        // result that arrives after the activity resumes is therefore still handled.
        endLogin();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // onPause has normally removed it already; the flag prevents a second unregister call.
        if (receiversRegistered) {
            localBroadcastManager.unregisterReceiver(loginBroadcastReceiver);
            receiversRegistered = false;
        }
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(handleAnnouncementReceiver);
        super.onDestroy();
    }

    /**
     * Applies the typefaces that MySurreyApplication loaded at startup. The cast requires the app
     * to run with MySurreyApplication as its application class.
     */
    private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication) this.getApplication();

        TextView title = (TextView) findViewById(R.id.mysurrey_title);
        TextView version = (TextView) findViewById(R.id.mysurrey_version);
        TextView whatson = (TextView) findViewById(R.id.whatson);
        EditText txtUsername = (EditText) findViewById(R.id.txtUsername);
        EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        Button btnGuest = (Button) findViewById(R.id.btnGuest);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        Button btnCancelLogin = (Button) findViewById(R.id.btnCancelLogin);
        Button loginHelp = (Button) findViewById(R.id.btnLoginHelp);
        Button tandc = (Button) findViewById(R.id.btnTandC);
        Button aboutApp = (Button) findViewById(R.id.btnAboutApp);

        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        version.setTypeface(app.HELVETICA_NEUE_REGULAR);
        whatson.setTypeface(app.HELVETICA_NEUE_REGULAR);
        txtUsername.setTypeface(app.GEORGIA_PRO_LIGHT);
        txtPassword.setTypeface(app.GEORGIA_PRO_LIGHT);
        btnGuest.setTypeface(app.HELVETICA_NEUE_REGULAR);
        btnLogin.setTypeface(app.HELVETICA_NEUE_REGULAR);
        btnCancelLogin.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        loginHelp.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        tandc.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        aboutApp.setTypeface(app.HELVETICA_NEUE_MEDIUM);
    }

    /**
     * Returns the stored GCM token, or an empty string when none is stored or when it was saved
     * under a different versionCode from the running app. Example: a token saved at versionCode 4
     * with the app now at 5 gives an empty result, and onCreate re-registers.
     */
    private String getRegistrationId(Context context) {

        String registrationId = "";

        CLSettings settings = new CLSettings(context);
        registrationId = settings.devicePushToken();
        if (registrationId.length() == 0) {
            Log.v("LoginActivity", "GCM registration not found.");
            return "";
        }

        // check if app was updated; if so, the registration id must be renewed
        int registeredVersion = settings.GCMRegistrationAppVersion();
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.v("LoginActivity", "App version changed so must re-register for GCM");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads the versionCode of this app's own package. The checked NameNotFoundException is
     * rethrown as an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerGCMBackground() {
        // Get the GCM Registration ID and save it to the user. Perform this on a background thread so that it is not blocking the main UI.
        new AsyncTask<Void, Void, String>() {
            // Registers with GCM, then stores the new token and the versionCode it belongs to. The
            // token is sent to the server through User only when it differs from the old one and a
            // user is authenticated. An IOException is logged and returned as the message.
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    String regId = gcm.register(CLConstants.GCM_SENDER_ID);

                    CLSettings settings = new CLSettings(getApplicationContext());
                    // Read before the new token is saved, so the comparison below sees the
                    // previous value.
                    String oldRegId = settings.devicePushToken();
                    User currentUser = settings.currentUser();

                    settings.setDevicePushToken(regId);
                    // Saving the versionCode with the token is what lets getRegistrationId detect
                    // an app update later.
                    settings.setGCMRegistrationAppVersion(getAppVersion(getApplicationContext()));

                    if (!oldRegId.equals(regId)) {
                        // Is the user currently logged in?
                        if (currentUser.isAuthenticated()) {
                            Log.v("GCMIntentService", "Registering for push");
                            currentUser.registerForPushNotifications(regId);
                        }
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.e("LoginActivity", msg);
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * Puts the form into its busy state: fields disabled, login and guest buttons removed from the
     * layout, progress indicator shown. Callers set loggingIn and clear User.loginCancelled right
     * after calling it.
     */
    private void startLogin() {
        TextView txtUsername = (TextView) findViewById(R.id.txtUsername);
        TextView txtPassword = (TextView) findViewById(R.id.txtPassword);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        Button btnGuest = (Button) findViewById(R.id.btnGuest);
        LinearLayout activityIndicator = (LinearLayout) findViewById(R.id.activityIndicator);

        txtUsername.setEnabled(false);
        txtPassword.setEnabled(false);
        btnLogin.setVisibility(View.GONE);
        btnGuest.setVisibility(View.GONE);
        activityIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses startLogin. It is called on cancel, on a failed login and in onStop.
     */
    private void endLogin() {
        TextView txtUsername = (TextView) findViewById(R.id.txtUsername);
        TextView txtPassword = (TextView) findViewById(R.id.txtPassword);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        Button btnGuest = (Button) findViewById(R.id.btnGuest);
        LinearLayout activityIndicator = (LinearLayout) findViewById(R.id.activityIndicator);

        txtUsername.setEnabled(true);
        txtPassword.setEnabled(true);
        btnLogin.setVisibility(View.VISIBLE);
        btnGuest.setVisibility(View.VISIBLE);
        activityIndicator.setVisibility(View.GONE);
    }

    /**
     * Moves from the splash layout to the login form by fading in the text boxes and sliding the
     * buttons into place. When animated is false the duration is 0, so the views jump straight to
     * the end state; the relogin path in onCreate uses this. Positions come from the current view
     * geometry, so layout must already be complete.
     */
    private void showLoginForm(Boolean animated) {
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        Button btnGuest = (Button) findViewById(R.id.btnGuest);
        LinearLayout textboxContainer = (LinearLayout) findViewById(R.id.textboxContainer);
        LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);
        LinearLayout btnLoginContainer = (LinearLayout) findViewById(R.id.btnLoginContainer);

        // Places the button row 20 pixels below the text boxes. Example: a container at y 300 with
        // height 200 gives y 520.
        float buttonContainerY = textboxContainer.getY() + textboxContainer.getHeight() + 20;
        // Right-aligns the login button within its container. Example: a container 600 wide and a
        // button 200 wide give x 400.
        float btnLoginX = btnLoginContainer.getWidth() - btnLogin.getWidth();

        long duration = 0;
        if (animated) {
            duration = 500;
        }

        AlphaAnimation fadeInTextboxAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInTextboxAnimation.setDuration(duration);
        fadeInTextboxAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInTextboxAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The container only becomes visible as the fade starts. The login button checks
                // this visibility to tell the first press apart from a login attempt.
                textboxContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation and setting alpha to 1 leaves the container fully opaque,
                // with no animation attached, once the fade ends.
                textboxContainer.clearAnimation();
                textboxContainer.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        textboxContainer.startAnimation(fadeInTextboxAnimation);


        ObjectAnimator buttonContainerAnim = ObjectAnimator.ofFloat(buttonContainer, "y", buttonContainerY);
        ObjectAnimator btnGuestAnim = ObjectAnimator.ofFloat(btnGuest, "x", 0);
        ObjectAnimator btnLoginXAnim = ObjectAnimator.ofFloat(btnLogin, "x", btnLoginX);
        // Moves the login button's container to the top of its parent.
        ObjectAnimator btnLoginYAnim = ObjectAnimator.ofFloat(btnLoginContainer, "y", 0);

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(duration);
        // All four moves run in parallel and share the same duration, which is 0 when not
        // animated.
        animSet.playTogether(
                buttonContainerAnim,
                btnGuestAnim,
                btnLoginXAnim,
                btnLoginYAnim
        );
        animSet.start();
    }

    /**
     * Wires up every click handler on the screen. The login button does two jobs, depending on
     * whether the form has been shown yet.
     */
    public void setupButtons() {
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        Button btnGuest = (Button) findViewById(R.id.btnGuest);

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LinearLayout textboxContainer = (LinearLayout) findViewById(R.id.textboxContainer);

                // INVISIBLE means the form has not been shown, so the first press only reveals it.
                // Later presses submit the entered credentials.
                if (textboxContainer.getVisibility() == View.INVISIBLE) {
                    Log.i("LoginActivity", "Login button pressed - Showing login form");
                    showLoginForm(true);
                } else {
                    Log.i("LoginActivity", "Login button pressed - Attempting Login");

                    EditText username = (EditText) findViewById(R.id.txtUsername);
                    EditText password = (EditText) findViewById(R.id.txtPassword);

                    // loggingIn must be true before the result broadcast arrives, or the result is
                    // ignored. Clearing User.loginCancelled undoes any earlier cancel.
                    startLogin();
                    loggingIn = true;
                    User.loginCancelled = false;
                    currentUser.authenticateUser(username.getText().toString(), password.getText().toString());
                }
            }
        });

        // Guest access opens the home screen without any login.
        btnGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Create the intent
                Intent homeScreen = new Intent(getApplicationContext(), HomeActivity.class);
                // Start the new activity
                startActivity(homeScreen);
            }
        });

        Button btnCancelLogin = (Button) findViewById(R.id.btnCancelLogin);
        btnCancelLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag shared by every User plus clearing loggingIn means a late result is
                // not saved as signed in, and neither opens the home screen nor shows an error.
                User.loginCancelled = true;
                loggingIn = false;
                endLogin();
            }
        });

        Button btnLoginHelp = (Button) findViewById(R.id.btnLoginHelp);
        Button btnTandC = (Button) findViewById(R.id.btnTandC);
        Button btnAboutApp = (Button) findViewById(R.id.btnAboutApp);

        // Each of the three remaining buttons opens an information screen.
        btnLoginHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Create the intent
                Intent loginHelpScreen = new Intent(getApplicationContext(), LoginHelpActivity.class);
                // Start the new activity
                startActivity(loginHelpScreen);
            }
        });

        btnTandC.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Create the intent
                Intent tcScreen = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                // Start the new activity
                startActivity(tcScreen);
            }
        });

        btnAboutApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Create the intent
                Intent aboutScreen = new Intent(getApplicationContext(), AboutActivity.class);
                // Start the new activity
                startActivity(aboutScreen);
            }
        });

    }

    /**
     * Acts on a result only while loggingIn is true, and clears the flag first, so each login
     * request is handled at most once. Success opens the home screen. Failure shows the server's
     * reason when the broadcast carries a response, then re-enables the form.
     */
    private class LoginBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no action is ignored.
            if (intent.getAction() != null) {
                if (intent.getAction().equals("NOTIFICATION_USER_AUTHENTICATION_SUCCESSFUL")) {
                    if (loggingIn) {
                        loggingIn = false;
                        Log.i("LoginActivity", "Login Successful");
                        // Take the user to the home screen
                        // Create the intent
                        Intent homeScreen = new Intent(getApplicationContext(), HomeActivity.class);
                        // Start the new activity
                        startActivity(homeScreen);
                    }
                } else if (intent.getAction().equals("NOTIFICATION_USER_AUTHENTICATION_FAILED")) {
                    if (loggingIn) {
                        loggingIn = false;
                        try {
                            Log.i("LoginActivity", "Login Failed");

                            // Without a response extra no dialog is shown, but the form is still
                            // re-enabled.
                            if (intent.hasExtra("response")) {
                                // The response extra must be JSON with a reason string. If parsing
                                // or the reason lookup fails, the catch below still re-enables the
                                // form.
                                JSONObject response = new JSONObject(intent.getStringExtra("response"));

                                // Built on the activity rather than the application context,
                                // because a dialog needs an activity window.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                                alertDialogBuilder.setTitle("Failed to Log In");
                                alertDialogBuilder
                                        .setMessage(response.getString("reason"))
                                        .setCancelable(false)
                                        .setPositiveButton("OK", null);

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }

                            endLogin();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            endLogin();
                        }
                    }
                }
            }
        }
    }
}
