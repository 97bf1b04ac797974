/*
 * Lists announcements from user groups that are marked to show them, newest first, and keeps that
 * list in step with the server. onCreate opens its own database session, fills the list, registers
 * a local broadcast receiver and starts a user-group sync with a progress bar showing. When the
 * sync broadcast arrives, the session cache is cleared, the list is rebuilt and the bar is hidden.
 * Tapping a row opens the entry screen and marks that announcement read. Returning from the entry
 * or filter screen with RESULT_OK rebuilds the list, and Back marks every listed announcement read
 * in one transaction.
 */
package uk.ac.raltanor.mysurrey.Announcements;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

import uk.ac.raltanor.mysurrey.CLSettings;
import uk.ac.raltanor.mysurrey.Database.Announcement;
import uk.ac.raltanor.mysurrey.Database.AnnouncementDao;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.UserGroupDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;
import uk.ac.raltanor.mysurrey.UserGroups.UserGroupsFilterActivity;

public class AnnouncementsActivity extends Activity {
    // ----------------------------------------------------------------------------------------------------------------
	// PROPERTIES
    // ----------------------------------------------------------------------------------------------------------------

    // DAOs
    private DaoSession daoSession;
    /**
     * The session is kept as well as the DAO so the sync receiver can clear its entity cache
     * before the list is reloaded.
     */
    private AnnouncementDao announcementDao;

    // Result codes
    private static final int ANNOUNCEMENTS_FILTER_RESULT = 3;
    /**
     * Request codes for startActivityForResult. onActivityResult handles both the same way.
     */
    private static final int ANNOUNCEMENT_ENTRY_RESULT = 4;

    // Announcements
    private List<Announcement> announcements;

    // ----------------------------------------------------------------------------------------------------------------
	// ACTIVITY LIFECYCLE
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcements);

        // Open a database session and get the DAO
        MySurreyApplication app = (MySurreyApplication)getApplication();
        this.daoSession = app.getNewDaoSession();
        // The DAO must exist before loadAnnouncementsTable runs its query. The receiver is
        // registered before updateUserGroups so it is in place when the sync it starts reports
        // back.
        this.announcementDao = daoSession.getAnnouncementDao();

        // Set up any fonts
        setupFonts();

        // Set up buttons
        setupButtons();

        // Load announcements into table
        loadAnnouncementsTable();

        // Register notification listener for usergroups (needs to be done when activity is initially loaded)
        LocalBroadcastManager.getInstance(this).registerReceiver(usergroupsSynced, new IntentFilter("NOTIFICATION_USERGROUPS_SYNCED"));

        // Update the announcements
        updateUserGroups();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result other than RESULT_OK, leaves the list untouched. The
        // entry screen sets RESULT_OK at the end of its onCreate, so coming back from it redraws
        // the tapped row as read.
        switch (requestCode) {
            case ANNOUNCEMENTS_FILTER_RESULT:
            case ANNOUNCEMENT_ENTRY_RESULT:
                // Reload table, indiscriminately
                if (resultCode == RESULT_OK) {
                    loadAnnouncementsTable();
                }
                break;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
	// UI
    // ----------------------------------------------------------------------------------------------------------------

	private void loadAnnouncementsTable() {

        // Load the announcement objects
        announcements = getExistingAnnouncements();

        // Set up the list view adapter for announcements
        final AnnouncementsAdapter listViewAdapter = new AnnouncementsAdapter(this, announcements);
        // Each call replaces the announcements field and installs a new adapter and click listener
        // over that same list. The position the listener receives therefore indexes the rows the
        // adapter is showing.
        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Show entry view for the pushed announcement
                Announcement announcement = announcements.get(position);
                // Only the primary key is passed on; the entry screen reloads the row through its
                // own session.
                Intent announcementIntent = new Intent(getApplicationContext(), AnnouncementEntryActivity.class);
                announcementIntent.putExtra("announcement_id", announcement.getId());
                startActivityForResult(announcementIntent, ANNOUNCEMENT_ENTRY_RESULT);
                // Update read status (if necessary)
                if (!announcement.getRead()) {
                    // The flag is saved only when it changes. This row keeps its unread background
                    // until the list is rebuilt after the entry screen returns.
                    announcement.setRead(true);
                    announcementDao.update(announcement);
                }
            }
        });

        // Set up status label
        TextView lblStatus = (TextView)findViewById(R.id.lblStatus);
        // The adapter's list is the same list just stored in announcements; the status label shows
        // only when the query returned nothing.
        if (listViewAdapter.announcements.size() > 0) {
            // There are entries, hide status label
            lblStatus.setVisibility(View.GONE);
        } else {
            // There are no entries, show status label
            lblStatus.setVisibility(View.VISIBLE);
        }
	}
	
	private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication)getApplication();

		TextView title = (TextView)findViewById(R.id.txtTitle);
        TextView lblStatus = (TextView)findViewById(R.id.lblStatus);
	
		title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        lblStatus.setTypeface(app.GEORGIA_PRO_LIGHT);
	}

    private void setupButtons() {

        ImageButton btnFilter = (ImageButton)findViewById(R.id.btnFilter);
        // The filter_type extra tells the shared filter screen which kind of filtering to offer.
        // When it returns RESULT_OK, the list is rebuilt and the query rereads each group's
        // show_announcements flag.
        btnFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent placeFilter = new Intent(getApplicationContext(), UserGroupsFilterActivity.class);
                placeFilter.putExtra("filter_type", UserGroupsFilterActivity.UserGroupFilterType.USERGROUP_FILTER_ANNOUNCEMENTS);
                startActivityForResult(placeFilter, ANNOUNCEMENTS_FILTER_RESULT);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clean up: need to unregister notification listener
        LocalBroadcastManager.getInstance(this).unregisterReceiver(usergroupsSynced);
        // Unregistering here pairs with the registration in onCreate, so the receiver is not left
        // pointing at a destroyed activity.
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        boolean processed;
        // The refresh item reruns the same sync that onCreate starts; any other item falls through
        // to the default handling.
        if (id == R.id.action_refresh) {
            updateUserGroups();
            processed = true;
        } else {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }
	
	// ----------------------------------------------------------------------------------------------------------------
	// MARK: SERVER INTERFACING METHODS
	// ----------------------------------------------------------------------------------------------------------------

    //region SYNCING

    private void startRefresh() {
        // Show refresh indicator
        ProgressBar refreshIndicator = (ProgressBar)findViewById(R.id.loadingIndicator);
        refreshIndicator.setVisibility(View.VISIBLE);
    }

    private void stopRefresh() {
        // Hide refresh indicator
        ProgressBar refreshIndicator = (ProgressBar)findViewById(R.id.loadingIndicator);
        refreshIndicator.setVisibility(View.GONE);
    }

    private void updateUserGroups() {
        // Update user groups and announcements
        startRefresh();
        // This method only starts the sync through the current user. Completion is learned from
        // the NOTIFICATION_USERGROUPS_SYNCED broadcast, whose receiver stops the indicator.
        CLSettings settings = new CLSettings(this);
        settings.currentUser().syncUserGroups();
    }

    /**
     * Held in a field so the same instance can be passed to both registerReceiver and
     * unregisterReceiver.
     */
    private BroadcastReceiver usergroupsSynced = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clear cached entities so the table is reloaded from the database
            daoSession.clear();

            // Because the cache was just cleared, this query builds fresh entities from the
            // database rather than returning the session's earlier instances.
            loadAnnouncementsTable();
            stopRefresh();
        }
    };


    //endregion

    private void markAllAsRead() {
        // Collects only announcements whose flag actually changes, so a list that is already all
        // read causes no database write. The changed ones are saved together with updateInTx.
        List<Announcement> updatedAnnouncements = new ArrayList<Announcement>();
        for (int i = 0; i < announcements.size(); i++) {
            Announcement announcement = announcements.get(i);
            if (!announcement.getRead()) {
                announcement.setRead(true);
                updatedAnnouncements.add(announcement);
            }
        }
        if (updatedAnnouncements.size() > 0) {
            announcementDao.updateInTx(updatedAnnouncements);
        }
    }

	// ----------------------------------------------------------------------------------------------------------------
	// DATABASE MODELS
	// ----------------------------------------------------------------------------------------------------------------


    private List<Announcement> getExistingAnnouncements() {
        // Return all announcements of user-groups with show_announcements = true, newest first
        String usergroup_id_field = AnnouncementDao.Properties.Usergroup_id.columnName;
        String group_id_field = UserGroupDao.Properties.Id.columnName;
        String show_field = UserGroupDao.Properties.Show_announcements.columnName;

        // Query building
        QueryBuilder<Announcement> qb = announcementDao.queryBuilder();
        // The condition is raw SQL. An announcement is kept only when its usergroup_id is among
        // the ids of USER_GROUP rows whose show flag is stored as 1, which leaves out
        // announcements of hidden groups.
        qb.where(new WhereCondition.StringCondition(usergroup_id_field+ " IN (SELECT " + group_id_field + " FROM USER_GROUP WHERE " + show_field + "=1)"));
        qb.orderDesc(AnnouncementDao.Properties.Date);
        return qb.list();
    }

	// ----------------------------------------------------------------------------------------------------------------
	// MARK: BACK PRESS
	// ----------------------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
    	// Marking runs before super.onBackPressed finishes the activity, while announcements still
    	// holds the entities last shown.
    	markAllAsRead();
    	super.onBackPressed();
    }

}
