/*
 * Lists useful links from the local database in a sticky-header list, grouped by user group. Only
 * groups whose show_links flag is 1 are included, and tapping a row opens its URL in a browser.
 * The list is built in onCreate and rebuilt when the filter screen returns RESULT_OK. It is
 * rebuilt again when the "NOTIFICATION_USERGROUPS_SYNCED" local broadcast arrives after a sync
 * started by updateUserGroups; that same broadcast hides the spinner that startRefresh showed. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package uk.ac.raltanor.mysurrey.UsefulLinks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.ac.raltanor.mysurrey.CLSettings;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.UsefulLink;
import uk.ac.raltanor.mysurrey.Database.UsefulLinkDao;
import uk.ac.raltanor.mysurrey.Database.UserGroupDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;
import uk.ac.raltanor.mysurrey.User.User;
import uk.ac.raltanor.mysurrey.UserGroups.UserGroupsFilterActivity;

public class UsefulLinksActivity extends Activity {

    /**
     * Request code that tells the filter screen's result apart in onActivityResult.
     */
    private static final int USEFULLINKS_FILTER_RESULT = 4;

    /**
     * Kept as a field so the sync receiver can clear the session cache before reloading.
     */
    private DaoSession daoSession;
    private UsefulLinkDao usefulLinkDao;
    private List<UsefulLink> usefulLinks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_useful_links); // Useful Links

        // Initialise App Global Objects
        MySurreyApplication app = (MySurreyApplication)getApplication();
        daoSession = app.getNewDaoSession();
        usefulLinkDao = daoSession.getUsefulLinkDao();

        // Finish setup
        setupFonts();
        setupButtons();

        // Load list
        loadUsefulLinksTable();

        // Watch out for notification that usergroups were synced
        LocalBroadcastManager.getInstance(this).registerReceiver(usergroupsSynced, new IntentFilter("NOTIFICATION_USERGROUPS_SYNCED"));

        // Update user groups
        updateUserGroups();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the filter request is handled; a cancelled filter leaves the current list as it is.
        switch (requestCode) {
            case USEFULLINKS_FILTER_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    loadUsefulLinksTable();
                }
                break;
        }
    }

    /**
     * Builds a new adapter on every call rather than updating the old one, since the adapter
     * groups its links only in its constructor.
     */
    private void loadUsefulLinksTable() {

        // Fetch from DB
        usefulLinks = getUsefulLinks();

        // Load adapter with items
        final UsefulLinksAdapter listViewAdapter = new UsefulLinksAdapter(this, usefulLinks);

        // Load list with adapter and section headers
        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);

        // Item on click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position is the flat row index across all sections; the adapter maps it back to
                // the link within its section.
                UsefulLink usefulLink = listViewAdapter.getItem(position);

                // log result
                Log.i("MySurrey", "Clicked item: " + usefulLink.getTitle());

                // open link in browser
                Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(usefulLink.getUrl()));
                // ACTION_VIEW with the link's URL lets the system pick a browser or other app to
                // open it.
                startActivity(websiteIntent);

            }
        });

        // Hide status
        TextView lblStatus = (TextView)findViewById(R.id.lblStatus);
        // The adapter's list holds sections, not links. Every section holds at least one link, so
        // a size of zero happens exactly when the query returned no links, and only then is the
        // status label shown.
        if (listViewAdapter.usefulLinks.size() > 0) {
            lblStatus.setVisibility(View.GONE);
        } else {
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
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent placeFilter = new Intent(getApplicationContext(), UserGroupsFilterActivity.class);
                placeFilter.putExtra("filter_type", UserGroupsFilterActivity.UserGroupFilterType.USERGROUP_FILTER_USEFULLINKS);
                // Started for a result so that returning with RESULT_OK triggers the reload in
                // onActivityResult.
                startActivityForResult(placeFilter, USEFULLINKS_FILTER_RESULT);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so a destroyed activity no longer receives sync
        // notices.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(usergroupsSynced);
        super.onDestroy();
    }

    private BroadcastReceiver usergroupsSynced = new BroadcastReceiver() {
        // Clearing the session first drops its cached entities, so the reload reads the synced
        // group and link rows instead of stale objects. Stopping the spinner here ends the refresh
        // that updateUserGroups started.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reload list
            daoSession.clear();
            loadUsefulLinksTable();
            stopRefresh();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Refresh only starts a sync; the list itself is reloaded when the sync broadcast arrives.
        if (item.getItemId() == R.id.action_refresh) {
            updateUserGroups();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void startRefresh() {
        ProgressBar spinner = (ProgressBar)findViewById(R.id.loadingIndicator);
        spinner.setVisibility(View.VISIBLE);
    }

    private void stopRefresh() {
        ProgressBar spinner = (ProgressBar)findViewById(R.id.loadingIndicator);
        spinner.setVisibility(View.GONE);
    }

    /**
     * Shows the spinner and asks the current user to sync groups. Completion is signalled only
     * through the broadcast receiver, which hides the spinner again.
     */
    private void updateUserGroups() {
        startRefresh();
        User currentUser = (new CLSettings(this)).currentUser();
        currentUser.syncUserGroups();

    }

    /**
     * Selects links whose user group has show_links set to 1, using a raw subselect. Ordering by
     * group id keeps each group's links together; for example, ids 3,3,7 stay adjacent, which the
     * adapter's sectioning needs to form one section per group.
     */
    private List<UsefulLink> getUsefulLinks() {

        // Get Useful Links in a Usergroup where show_links == 1
        String usergroup_id_field = UsefulLinkDao.Properties.Usergroup_id.columnName;
        String group_id_field = UserGroupDao.Properties.Id.columnName;
        String show_field = UserGroupDao.Properties.Show_links.columnName;

        // Column names come from the DAO properties, but the USER_GROUP table name is written out
        // in the SQL string.
        return usefulLinkDao.queryBuilder()
                .where(new WhereCondition.StringCondition(usergroup_id_field + " IN (SELECT " + group_id_field + " FROM USER_GROUP WHERE " + show_field + "=1)" ))
                .orderAsc(UsefulLinkDao.Properties.Usergroup_id).list();
    }

}
