/*
 * Shows one stored announcement in full. onCreate opens a fresh database session from the
 * application and styles the text views. It then reads the "announcement_id" extra, fetches that
 * row by primary key, and copies its title, group name, formatted date and message into the
 * layout. With no extras at all it logs an error, sets RESULT_CANCELED and finishes. onCreate ends
 * by setting RESULT_OK, which the announcements list takes as its cue to reload.
 */
package uk.ac.raltanor.mysurrey.Announcements;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TextView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import uk.ac.raltanor.mysurrey.Database.Announcement;
import uk.ac.raltanor.mysurrey.Database.AnnouncementDao;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class AnnouncementEntryActivity extends Activity {
    /**
     * Assigned in onCreate from a session opened just for this screen, and used only by the id
     * lookup.
     */
    private AnnouncementDao announcementDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_entry);

        // Open a database session and get the DAO
        MySurreyApplication app = (MySurreyApplication)getApplication();
        DaoSession daoSession = app.getNewDaoSession();
        announcementDao = daoSession.getAnnouncementDao();

        // Set up fonts
        setupFonts();

        // Make sure we have been started properly
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extras that lack this key skip the lookup, so the views keep the text the layout
            // gives them.
            if (extras.containsKey("announcement_id")){
                // Load announcement information
                Long announcement_id = extras.getLong("announcement_id");
                Log.i("AnnouncementEntryActivity","Loading announcement with id: " + announcement_id);
                // The lookup depends on announcementDao, so it must come after the DAO is assigned
                // above.
                Announcement announcement = getExistingAnnouncementForID(announcement_id);
                setupAnnouncement(announcement);
            }
        } else {
            Log.e("AnnouncementEntryActivity", "No announcement provided");
            // Nothing was passed in
            setResult(RESULT_CANCELED);
            finish();
        }

        setResult(RESULT_OK);
    }

    private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication)getApplication();

        // Each of these ids must exist in activity_announcement_entry, or findViewById returns
        // null and the setTypeface call below fails.
        TextView title = (TextView)findViewById(R.id.txtTitle);
        TextView txtHeading = (TextView)findViewById(R.id.txtHeading);
        TextView txtUsergroupName = (TextView)findViewById(R.id.txtUsergroupName);
        TextView txtDate = (TextView)findViewById(R.id.txtDate);
        TextView txtContent = (TextView)findViewById(R.id.txtContent);

        // Typefaces are read from fields on the application object, so every screen shares the
        // same instances.
        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        txtHeading.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        txtUsergroupName.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        txtDate.setTypeface(app.GEORGIA_PRO_LIGHT);
        txtContent.setTypeface(app.HELVETICA_NEUE_REGULAR);
    }

    /**
     * Setup the current announcement.
     * @param announcement Announcement to display
     */
    private void setupAnnouncement(Announcement announcement) {
        TextView txtHeading = (TextView)findViewById(R.id.txtHeading);
        TextView txtUsergroupName = (TextView)findViewById(R.id.txtUsergroupName);
        TextView txtDate = (TextView)findViewById(R.id.txtDate);
        TextView txtContent = (TextView)findViewById(R.id.txtContent);

        txtHeading.setText(announcement.getTitle());
        // The group name comes from the user group entity linked to the announcement, not from a
        // column of the announcement itself.
        txtUsergroupName.setText(announcement.getUserGroup().getName());

        // The pattern gives a two-digit day, a short month name and a four-digit year, the same
        // format the list rows use.
        CharSequence formattedDate = DateFormat.format("dd MMM yyyy", announcement.getDate());
        txtDate.setText(formattedDate.toString());

        txtContent.setText(announcement.getMessage());

    }

    //region DATABASE UTILITY METHODS
    // ==================================================================================================================
    // MARK: UTILITY DATABASE HELPER METHODS
    // ==================================================================================================================

    private Announcement getExistingAnnouncementForID(Long announcementID) {
        // Return existing announcement with provided identifier, null if none exists

        // Query building
        QueryBuilder<Announcement> qb = announcementDao.queryBuilder();
        // Filtering on the primary key matches at most one row, so taking the first element is
        // enough, and an empty list yields null.
        qb.where(AnnouncementDao.Properties.Id.eq(announcementID));
        List<Announcement> announcements = qb.list();
        return announcements.size() > 0 ? announcements.get(0) : null;
    }

    //endregion

}
