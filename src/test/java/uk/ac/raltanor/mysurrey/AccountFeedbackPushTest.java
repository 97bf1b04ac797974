/*
 * Drives three user paths against the local API server that AppTestSupport starts: the feedback
 * screen's buttons, the account screen with log-out, and an incoming push announcement. Each test
 * logs in through the login form first. It then checks the intents the screens start, the stored
 * settings and database rows, and what the server recorded.
 */
package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.raltanor.mysurrey.AppTestSupport.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.ac.raltanor.mysurrey.Database.AnnouncementDao;
import uk.ac.raltanor.mysurrey.Feedback.FeedbackActivity;
import uk.ac.raltanor.mysurrey.MyAccount.MyAccountActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountFeedbackPushTest extends AppTestSupport {
    @Test
    public void feedbackGoesToTheServiceAsTheLoggedInUserAndVisitTheStoreOpensTheAppsPage() throws Exception {
        // openLoggedIn waits for the login's group syncs before opening the section, so the user's
        // email and name are stored by the time the buttons build their links.
        FeedbackActivity feedback = openLoggedIn(R.id.btnFeedback, FeedbackActivity.class);
        feedback.findViewById(R.id.btnMessageUs).performClick();
        Uri contact = shadowOf(feedback).getNextStartedActivity().getData();
        // With the query cleared, only scheme, host and path are compared. The user's details are
        // checked as separate parameters, so their order in the query does not matter.
        assertEquals("https://feedback.university.example/contact_us", contact.buildUpon().clearQuery().toString());
        assertEquals("ab12345@university.example", contact.getQueryParameter("email"));
        assertEquals("Alex Brown", contact.getQueryParameter("name"));

        feedback.findViewById(R.id.btnIdeasForum).performClick();
        Uri forum = shadowOf(feedback).getNextStartedActivity().getData();
        assertEquals("/forums", forum.getPath());
        assertEquals("ab12345@university.example", forum.getQueryParameter("email"));

        feedback.findViewById(R.id.btnVisitStore).performClick();
        // Only the action and data of the store intent are checked, not which app would handle it.
        Intent store = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=uk.ac.raltanor.mysurrey", store.getDataString());
    }

    @Test
    public void myAccountShowsTheUserAndLogOutUndoesTheLogin() throws Exception {
        MyAccountActivity account = openLoggedIn(R.id.btnMyAccount, MyAccountActivity.class);
        assertEquals("ab12345", text(account, R.id.txtUsername));
        assertEquals("Alex Brown", text(account, R.id.txtName));
        assertEquals("Computer Science", text(account, R.id.txtDepartment));
        assertEquals("Engineering and Physical Sciences", text(account, R.id.txtFaculty));
        // The test first waits until the server holds a device token for user 1001 and the
        // settings hold a push token. Without that wait, the absence checks after log-out could
        // pass without log-out removing anything.
        waitFor(() -> api.deviceTokens().containsKey("1001") && new CLSettings(account).userPushToken() != null);

        account.findViewById(R.id.btnLogOut).performClick();
        // next asserts that the screen started is LoginActivity and then builds it.
        next(account, LoginActivity.class);
        assertTrue(account.isFinishing());
        assertFalse(new CLSettings(account).currentUser().isAuthenticated());
        // Logging out also deletes the stored user groups, leaving zero rows.
        assertEquals(0, session().getUserGroupDao().count());
        // The token is removed on the server and in the settings in the background, so both
        // removals are polled.
        waitFor(() -> !api.deviceTokens().containsKey("1001"));
        waitFor(() -> new CLSettings(account).userPushToken() == null);
    }

    @Test
    public void pushAnnouncementResyncsGroupsNotifiesAndShowsOnTheLoginScreen() throws Exception {
        loggedIn();
        // A new announcement is added to the first user group on the server before the push, so
        // the resync that the push starts has a new row to store.
        api.data().getJSONArray("usergroups").getJSONObject(0).getJSONArray("announcements").put(new JSONObject()
                .put("id", 15).put("title", "Campus closed").put("message", "Snow closes the campus today.")
                .put("date", "2026-12-18 07:00:00"));

        Context app = RuntimeEnvironment.getApplication();
        // The push service delivers its messages as ordered broadcasts.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", "Snow closes the campus today."), null);
        // idle runs the receiver, and whatever it posts to the main looper, before the
        // notification and toast are read.
        idle();

        // get(0) relies on this push having produced the test's first notification.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Snow closes the campus today.", shadowOf(notification).getContentText().toString());
        assertEquals("MySurrey Announcement: Snow closes the campus today.", ShadowToast.getTextOfLatestToast());
        // The group resync runs in the background, so the stored announcement is polled for. A
        // count of exactly one for that title shows it was stored once, not twice.
        waitFor(() -> session().getAnnouncementDao().queryBuilder()
                .where(AnnouncementDao.Properties.Title.eq("Campus closed")).count() == 1);

        // A login screen that is destroyed stops listening for announcements.
        Intent announcement = new Intent("uk.ac.raltanor.mysurrey.DISPLAY_ANNOUNCEMENT_MESSAGE");
        // Receivers for the display action are counted before a new login screen is set up and
        // destroyed. An equal count afterwards means the screen unregistered what it registered.
        int listening = shadowOf((android.app.Application) app).getReceiversForIntent(announcement).size();
        org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().destroy();
        assertEquals(listening, shadowOf((android.app.Application) app).getReceiversForIntent(announcement).size());
    }
}
