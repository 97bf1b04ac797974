package uk.ac.raltanor.mysurrey.StaffDirectory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.StaffDirectory;
import uk.ac.raltanor.mysurrey.Database.StaffDirectoryDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

// Controller for the Staff Directory view.
public class StaffDirectoryActivity extends Activity {

    // Result Codes
    private static final int STAFF_DIRECTORY_RESULT = 8;

    private StaffDirectoryDao staffDirectoryDao;

    // Layout elements
    private StickyListHeadersListView staffListView;

    // Currently Selected

    private StaffDirectory selectedStaff;

    private StaffDirectoryAdapter listViewAdapter;

    private TextWatcher searchWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staffdirectory);

        staffListView = (StickyListHeadersListView) findViewById(R.id.staffList);

        MySurreyApplication app = (MySurreyApplication) getApplication();

        // Get a new dao session
        DaoSession daoSession = app.getNewDaoSession();
        staffDirectoryDao = daoSession.getStaffDirectoryDao();

        // Load the fonts for the activity
        setupFonts();
        // Both calls look views up in the inflated layout, so they must follow setContentView.
        loadStaffDirectoryTable();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code used when opening an entry is handled. Other codes are ignored.
        switch (requestCode) {
            // User viewed a staff entry
            case STAFF_DIRECTORY_RESULT:
                // Refresh change to favourite
                if (resultCode == RESULT_OK) {
                    // Re-reads the clicked entry from the database, since the entry screen may
                    // have changed its favourite flag. A screen recreated since the click has no
                    // entry cached, and reads them all afresh. The table is then rebuilt so the
                    // entry moves into or out of the Favourites section, and the search in the
                    // search bar is applied to it again.
                    if (selectedStaff != null) {
                        staffDirectoryDao.refresh(selectedStaff);
                    }
                    loadStaffDirectoryTable();
                    listViewAdapter.getFilter().filter(((EditText) findViewById(R.id.searchBar)).getText());
                }
                break;
        }
    }

    // Sets the fonts on the layout
    private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication) getApplication();

        TextView title = (TextView) findViewById(R.id.txtTitle);
        TextView lblStatus = (TextView) findViewById(R.id.lblStatus);
        TextView lblNoResults = (TextView) findViewById(R.id.lblNoResults);

        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        lblStatus.setTypeface(app.GEORGIA_PRO_LIGHT);
        lblNoResults.setTypeface(app.GEORGIA_PRO_LIGHT);
    }

    // Loads the staff data into the table
    private void loadStaffDirectoryTable() {

        // Generate the default ordering
        List<StaffDirectory> staffEntries = staffDirectoryDao.queryBuilder()
                .orderDesc(StaffDirectoryDao.Properties.Favourite)
                .orderAsc(StaffDirectoryDao.Properties.SectionIndex)
                .orderAsc(StaffDirectoryDao.Properties.Surname)
                .orderAsc(StaffDirectoryDao.Properties.Firstname)
                .list();

        // This counts raw rows, before they are grouped into sections.
        Log.i("MySurrey", "Retrieved " + staffEntries.size() + " staff entries");

        // Load entries into adapter
        listViewAdapter = new StaffDirectoryAdapter(this, staffEntries);
        // The adapter groups consecutive non-favourite rows by section index, so the query must
        // keep rows sorted by SectionIndex. Favourites sort first because true orders before false
        // descending.
        staffListView.setAdapter(listViewAdapter);

        // Add listener for search bar, in place of the one an earlier load added
        EditText searchBar = (EditText) findViewById(R.id.searchBar);

        searchBar.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs asynchronously. The adapter calls filterDidUpdate once the
                // results are published.
                listViewAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        };
        searchBar.addTextChangedListener(searchWatcher);

        // Select a Staff member to display more information
        staffListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                StaffDirectory staffEntry = listViewAdapter.getItem(position);
                Log.i("MySurrey", "Clicked item: " + staffEntry.getFirstname());
                // Kept so onActivityResult knows which entry to refresh when the entry screen
                // returns.
                selectedStaff = staffEntry;

                // Create activity for viewing staff directory entry
                Intent staffEntryScreen = new Intent(getApplicationContext(), StaffEntryActivity.class);
                // The entry screen must read the id under this same key.
                staffEntryScreen.putExtra("staff_id", staffEntry.getId());

                // Start the activity for result
                startActivityForResult(staffEntryScreen, STAFF_DIRECTORY_RESULT);
            }
        });

        // Hide or show status label
        TextView lblStatus = (TextView) findViewById(R.id.lblStatus);

        // staffEntries holds sections, and it is empty only when the query returned no rows. The
        // search bar is disabled when there is nothing to search.
        if (listViewAdapter.staffEntries.size() > 0) {
            lblStatus.setVisibility(View.GONE);
            searchBar.setEnabled(true);
        } else {
            lblStatus.setVisibility(View.VISIBLE);
            searchBar.setEnabled(false);
        }
    }

    // Method called by the adapter after the filter has been applied
    public void filterDidUpdate() {
        TextView lblNoResults = (TextView) findViewById(R.id.lblNoResults);

        // Called from publishResults on the UI thread. Shows the no-results label when the search
        // leaves no sections.
        if (listViewAdapter.filteredStaffEntries.size() == 0) {
            lblNoResults.setVisibility(View.VISIBLE);
        } else {
            lblNoResults.setVisibility(View.GONE);
        }
    }

}
