/*
 * Drives the login screen against the fake API held by AppTestSupport: startup work, guest entry,
 * a successful login, wrong credentials, an unreachable server, cancelling, a stored session older
 * or younger than fourteen days, and the help, policy and about screens. Much of this finishes off
 * the main thread, so the tests poll with waitFor and then read results from CLSettings, the
 * database session, the shown dialogs and the log. getNextStartedActivity and next consume a
 * started intent, while peekNextStartedActivity waits for one without taking it, leaving it for
 * next.
 */
package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.raltanor.mysurrey.AppTestSupport.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Date;

import uk.ac.raltanor.mysurrey.About.AboutActivity;
import uk.ac.raltanor.mysurrey.LoginHelp.LoginHelpActivity;
import uk.ac.raltanor.mysurrey.PrivacyPolicy.PrivacyPolicyActivity;
import uk.ac.raltanor.mysurrey.User.User;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {
    @Test
    public void startUpSetsUpFontsDatabaseMapAndSyncs() throws Exception {
        LoginActivity login = launch();
        MySurreyApplication app = (MySurreyApplication) login.getApplication();
        assertNotNull(app.HELVETICA_NEUE_CONDENSED_BOLD);
        // The title must carry the very Typeface object the application created, so plain equality
        // on it is enough.
        assertEquals(app.HELVETICA_NEUE_CONDENSED_BOLD, ((TextView) login.findViewById(R.id.mysurrey_title)).getTypeface());

        waitForStartupSyncs();
        // Startup writes the tile file into the external cache directory; a length above zero
        // shows the file has content, not just that it exists.
        waitFor(() -> new File(login.getExternalCacheDir(), "MySurrey-Retina.mbtiles").length() > 0);
        // The place with short name AB must be in the database once the startup syncs are done.
        assertEquals("Austin Building", session().getPlaceDao().queryBuilder().where(
                uk.ac.raltanor.mysurrey.Database.PlaceDao.Properties.Building_short_name.eq("AB")).unique().getName());
        assertTrue(new CLSettings(login).devicePushToken().contains("uk.ac.raltanor.mysurrey"));
    }

    @Test
    public void guestButtonOpensTheDashboard() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.btnGuest).performClick();
        next(login, HomeActivity.class);
    }

    @Test
    public void rightCredentialsOpenOneDashboardStoreTheUserAndRegisterThePushToken() throws Exception {
        LoginActivity login = loggedIn();
        next(login, HomeActivity.class);
        // next has already taken the dashboard, so a null here shows the login started only one.
        assertNull("a second dashboard", shadowOf(login).getNextStartedActivity());
        // The user-groups endpoint must be hit exactly once for this login.
        assertEquals(1, api.served("get_usergroups_for_user"));

        User user = new CLSettings(login).currentUser();
        assertTrue(user.isAuthenticated());
        assertEquals(Integer.valueOf(1001), user.userID);
        assertEquals("Computer Science", user.department);

        String deviceToken = new CLSettings(login).devicePushToken();
        // The fake API keys registered tokens by the user ID as a string, so "1001" matches the
        // userID checked above.
        waitFor(() -> deviceToken.equals(api.deviceTokens().get("1001")));
        // The token that the API registered is stored as the user's push token.
        waitFor(() -> deviceToken.equals(new CLSettings(login).userPushToken()));
    }

    @Test
    public void wrongCredentialsShowTheReasonOnceAndReenableTheForm() throws Exception {
        LoginActivity login = launch();
        logIn(login, "ab12345", "wrong");
        // Checked straight after logIn, before any wait, while the request is still in flight and
        // the form is disabled.
        assertFalse(login.findViewById(R.id.txtUsername).isEnabled());

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to Log In", shadowOf(dialog).getTitle().toString());
        assertEquals("Your username or password is incorrect.", shadowOf(dialog).getMessage().toString());
        // Exactly one dialog on screen, so the failure reason is shown once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(login.findViewById(R.id.txtUsername).isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertFalse(new CLSettings(login).currentUser().isAuthenticated());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void apiOutOfReachShowsTheErrorAndReenablesTheForm() throws Exception {
        LoginActivity login = launch();
        int closedPort;
        // Binding to port 0 lets the system pick a free port, and closing the socket frees it
        // again, so a connection to that port is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The login request is pointed at the freed port through this property; the error dialog
        // must then quote host and port.
        System.setProperty("mysurrey.api.url", "http://127.0.0.1:" + closedPort + "/api");
        logIn(login, "ab12345", "campus-pass-1");

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to Log In", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("127.0.0.1:" + closedPort));
        assertTrue(login.findViewById(R.id.txtUsername).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void cancelReenablesTheFormAndIgnoresTheLateAnswerAndANewLoginWorks() throws Exception {
        LoginActivity login = launch();
        logIn(login, "ab12345", "campus-pass-1");
        assertEquals(View.VISIBLE, login.findViewById(R.id.activityIndicator).getVisibility());

        // Cancelling while the request is pending must re-enable the fields and hide the spinner
        // at once, without waiting for the answer.
        login.findViewById(R.id.btnCancelLogin).performClick();
        assertTrue(login.findViewById(R.id.txtPassword).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.activityIndicator).getVisibility());

        // The "Saving current user" log line marks the late answer as handled; only after it are
        // the absence of a dashboard and of an authenticated user meaningful.
        waitFor(() -> ShadowLog.getLogsForTag("MySurrey").stream().anyMatch(log -> log.msg.startsWith("Saving current user")));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new CLSettings(login).currentUser().isAuthenticated());

        // Login is pressed again without retyping, so this relies on the fields still holding the
        // credentials from logIn.
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, HomeActivity.class);
        assertTrue(new CLSettings(login).currentUser().isAuthenticated());
    }

    /**
     * Logs in, takes away that login's dashboard, then moves the stored lastLogin back by the
     * given days. The 24L makes the product a long: for 13 days it is 13 × 86,400,000 =
     * 1,123,200,000 ms, and int arithmetic would overflow once days exceeds 24.
     */
    private void relaunchAfterDays(int days) throws Exception {
        LoginActivity first = loggedIn();
        // The started screens are kept for the whole application: the first login's dashboard is taken.
        assertNotNull(shadowOf(first).getNextStartedActivity());
        User user = new CLSettings(first).currentUser();
        user.lastLogin = new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
        user.save();
    }

    @Test
    public void storedUserIsLoggedInAgainWithinFourteenDays() throws Exception {
        // Thirteen days is inside the limit, so the new launch logs in by itself and starts the
        // dashboard.
        relaunchAfterDays(13);
        LoginActivity again = launch();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        next(again, HomeActivity.class);
    }

    @Test
    public void storedUserPastFourteenDaysIsAskedToLogIn() throws Exception {
        // Fifteen days is past the limit, so the launch must show the message, clear
        // authentication and start nothing.
        relaunchAfterDays(15);
        LoginActivity again = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("You haven't logged in for a while. Please login again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(new CLSettings(again).currentUser().isAuthenticated());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void loginHelpLinksToThePasswordReset() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.btnLoginHelp).performClick();
        LoginHelpActivity help = next(login, LoginHelpActivity.class);
        assertTrue(((TextView) help.findViewById(R.id.txtLoginHelp)).getText().toString().contains("IT Account Support"));

        help.findViewById(R.id.btnForgottenPassword).performClick();
        // The forgotten-password button must start a VIEW intent carrying the exact reset address.
        Intent reset = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reset.getAction());
        assertEquals("https://adpasswd.university.example/iisadmpwd/aexp2b.asp", reset.getDataString());

        help.findViewById(R.id.btnOK).performClick();
        // OK only finishes the help screen; it starts nothing.
        assertTrue(help.isFinishing());
    }

    @Test
    public void termsButtonShowsThePrivacyPolicy() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.btnTandC).performClick();
        PrivacyPolicyActivity policy = next(login, PrivacyPolicyActivity.class);
        assertTrue(((TextView) policy.findViewById(R.id.txtPrivacyPolicy)).getText().toString().contains("push token"));
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.btnAboutApp).performClick();
        AboutActivity about = next(login, AboutActivity.class);
        assertEquals("CampusApp", ((TextView) about.findViewById(R.id.txtAppName)).getText().toString());
        assertEquals("Version 8", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
    }
}
