/*
 * Checks the home dashboard under Robolectric, reached either as a guest through the login
 * screen's guest button or through the loggedIn helper from AppTestSupport. Each section test
 * clicks a button and reads the intent that click started: for sections, the target activity
 * class; for social links, a VIEW intent and its exact data string. Button ids and their expected
 * screens sit in parallel arrays matched by index, so each pair of arrays must keep the same
 * length and order.
 */
package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.raltanor.mysurrey.AppTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.ac.raltanor.mysurrey.Announcements.AnnouncementsActivity;
import uk.ac.raltanor.mysurrey.Contact.ContactActivity;
import uk.ac.raltanor.mysurrey.Feedback.FeedbackActivity;
import uk.ac.raltanor.mysurrey.Map.MapActivity;
import uk.ac.raltanor.mysurrey.MyAccount.MyAccountActivity;
import uk.ac.raltanor.mysurrey.News.NewsActivity;
import uk.ac.raltanor.mysurrey.Places.PlacesActivity;
import uk.ac.raltanor.mysurrey.StaffDirectory.StaffDirectoryActivity;
import uk.ac.raltanor.mysurrey.TouchPoint.TouchPointActivity;
import uk.ac.raltanor.mysurrey.UsefulLinks.UsefulLinksActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {
    /**
     * Read together with EVERYONES_SCREENS by index, so moving an id here without moving its class
     * there makes a correct button look as if it opens the wrong screen.
     */
    private static final int[] FOR_EVERYONE = {R.id.btnNews, R.id.btnPlaces, R.id.btnMap, R.id.btnStaffDirectory,
            R.id.btnContact, R.id.btnTouchPoints, R.id.btnFeedback};
    private static final Class<?>[] EVERYONES_SCREENS = {NewsActivity.class, PlacesActivity.class, MapActivity.class,
            StaffDirectoryActivity.class, ContactActivity.class, TouchPointActivity.class, FeedbackActivity.class};
    /**
     * These buttons must be GONE for a guest; each pairs by index with LOGGED_IN_SCREENS.
     */
    private static final int[] LOGGED_IN_ONLY = {R.id.btnAnnouncements, R.id.btnUsefulLinks, R.id.btnMyAccount};
    private static final Class<?>[] LOGGED_IN_SCREENS = {AnnouncementsActivity.class, UsefulLinksActivity.class,
            MyAccountActivity.class};


    /**
     * Visibility is asserted before the click, so a hidden button that still has a listener fails
     * here instead of passing on the click alone. getNextStartedActivity consumes the intent, so
     * each call sees only what this click started; if the click starts nothing, started is null
     * and the next line throws.
     */
    private static void assertOpens(Activity home, int button, Class<?> screen) {
        assertEquals(View.VISIBLE, home.findViewById(button).getVisibility());
        home.findViewById(button).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // Only the component's class name is compared, not extras or flags.
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    @Test
    public void guestDashboardHasTheSectionsForEveryoneOnly() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.btnGuest).performClick();
        HomeActivity home = next(login, HomeActivity.class);

        for (int i = 0; i < FOR_EVERYONE.length; i++) {
            assertOpens(home, FOR_EVERYONE[i], EVERYONES_SCREENS[i]);
        }
        // GONE rather than INVISIBLE, so the hidden buttons also take no layout space.
        for (int button : LOGGED_IN_ONLY) {
            assertEquals(View.GONE, home.findViewById(button).getVisibility());
        }
    }

    @Test
    public void loggedInDashboardHasEverySection() throws Exception {
        // loggedIn returns the login screen after a successful login, and next takes the dashboard
        // it started.
        HomeActivity home = next(loggedIn(), HomeActivity.class);

        for (int i = 0; i < LOGGED_IN_ONLY.length; i++) {
            assertOpens(home, LOGGED_IN_ONLY[i], LOGGED_IN_SCREENS[i]);
        }
        for (int i = 0; i < FOR_EVERYONE.length; i++) {
            assertOpens(home, FOR_EVERYONE[i], EVERYONES_SCREENS[i]);
        }
    }

    @Test
    public void socialLinksOpenAsWritten() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.btnGuest).performClick();
        HomeActivity home = next(login, HomeActivity.class);

        int[] buttons = {R.id.btnTwitter, R.id.btnFacebook, R.id.btnInstagram, R.id.btnGooglePlus,
                R.id.btnPinterest, R.id.btnYouTube, R.id.btnCampusMap};
        // The Google Plus and campus map entries are written out literally rather than read from
        // CLConstants, so those two buttons are checked against fixed text.
        String[] links = {CLConstants.UNI_SOCIAL_TWITTER, CLConstants.UNI_SOCIAL_FACEBOOK, CLConstants.UNI_SOCIAL_INSTAGRAM,
                "https://plus.google.com/+exampleuni", CLConstants.UNI_SOCIAL_PINTEREST, CLConstants.UNI_SOCIAL_YOUTUBE,
                "http://maps.apple.com/?q=AB1+2CD"};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // Each click's intent is consumed here, so the next pass of the loop reads only the
            // next button's intent.
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }
    }
}
