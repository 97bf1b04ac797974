/*
 * Builds the dashboard. Each section button opens its screen through an explicit intent, and each
 * social button opens a constant URL with ACTION_VIEW in whatever app handles it. onCreate wires
 * every listener once. onResume re-reads the stored user each time the screen comes back, then
 * shows or hides the three sections that need a login. It hides them with GONE, so they take no
 * room.
 */
package uk.ac.raltanor.mysurrey;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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

/**
 * Dashboard with a button for each section. Announcements, Useful Links and My Account need a
 * logged-in user, so they show only while the stored user is authenticated.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Typefaces come from the shared application object, so every screen uses the same loaded
        // font instances.
        MySurreyApplication app = (MySurreyApplication) getApplication();
        ((TextView) findViewById(R.id.txtTitle)).setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);

        // Each id here must be a Button in activity_home. A missing id fails on setTypeface, and a
        // view of another type fails on the cast in setupButton.
        setupButton(R.id.btnNews, NewsActivity.class);
        setupButton(R.id.btnPlaces, PlacesActivity.class);
        setupButton(R.id.btnMap, MapActivity.class);
        setupButton(R.id.btnStaffDirectory, StaffDirectoryActivity.class);
        setupButton(R.id.btnContact, ContactActivity.class);
        setupButton(R.id.btnUsefulLinks, UsefulLinksActivity.class);
        setupButton(R.id.btnAnnouncements, AnnouncementsActivity.class);
        setupButton(R.id.btnTouchPoints, TouchPointActivity.class);
        setupButton(R.id.btnFeedback, FeedbackActivity.class);
        setupButton(R.id.btnMyAccount, MyAccountActivity.class);

        // Link buttons only get a click listener and no typeface, so they need not be Buttons.
        setupLink(R.id.btnTwitter, CLConstants.UNI_SOCIAL_TWITTER);
        setupLink(R.id.btnFacebook, CLConstants.UNI_SOCIAL_FACEBOOK);
        setupLink(R.id.btnInstagram, CLConstants.UNI_SOCIAL_INSTAGRAM);
        setupLink(R.id.btnGooglePlus, CLConstants.UNI_SOCIAL_GOOGLEPLUS);
        setupLink(R.id.btnPinterest, CLConstants.UNI_SOCIAL_PINTEREST);
        setupLink(R.id.btnYouTube, CLConstants.UNI_SOCIAL_YOUTUBE);
        setupLink(R.id.btnCampusMap, CLConstants.UNI_SOCIAL_MAP);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every return, so a login or logout elsewhere is shown.
        int loggedInOnly = new CLSettings(this).currentUser().isAuthenticated() ? View.VISIBLE : View.GONE;
        // One value is applied to all three buttons, so a logged-out user sees none of them and a
        // logged-in user sees all three.
        findViewById(R.id.btnAnnouncements).setVisibility(loggedInOnly);
        findViewById(R.id.btnUsefulLinks).setVisibility(loggedInOnly);
        findViewById(R.id.btnMyAccount).setVisibility(loggedInOnly);
    }

    private void setupButton(int buttonID, final Class<? extends Activity> screen) {
        Button button = (Button) findViewById(buttonID);
        button.setTypeface(((MySurreyApplication) getApplication()).HELVETICA_NEUE_MEDIUM);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application context only names the package for the explicit component. The
                // start itself goes through this activity, so the new screen joins this activity's
                // task.
                startActivity(new Intent(getApplicationContext(), screen));
            }
        });
    }

    private void setupLink(int buttonID, final String url) {
        findViewById(buttonID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.parse does not validate the string. If no installed app handles the view
                // intent, startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
