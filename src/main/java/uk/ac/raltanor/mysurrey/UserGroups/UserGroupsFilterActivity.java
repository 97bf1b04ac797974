/*
 * Lets the signed-in user choose which of their user groups show announcements or which show
 * useful links. onCreate reads the filter type from the intent extras and builds the title, fonts,
 * buttons, database access and list only when a 'filter_type' extra is present. Taps flip the
 * chosen flag on the in-memory UserGroup objects and on the row's indicator. The Filter button
 * then writes every loaded group in one transaction and returns RESULT_OK, while Cancel returns
 * RESULT_CANCELED without touching the database.
 */
package uk.ac.raltanor.mysurrey.UserGroups;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.ac.raltanor.mysurrey.CLSettings;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.UserGroup;
import uk.ac.raltanor.mysurrey.Database.UserGroupDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;
import uk.ac.raltanor.mysurrey.User.User;

public class UserGroupsFilterActivity extends Activity {
    // Which filter this screen edits
    UserGroupFilterType filterType;

    // User Groups
    private DaoSession daoSession;
    private UserGroupDao userGroupDao;
    private List<UserGroup> usergroups;

    /**
     * UserGroupFilterType
     */
    public enum UserGroupFilterType {
        USERGROUP_FILTER_ANNOUNCEMENTS,
        USERGROUP_FILTER_USEFULLINKS
    }

    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Without a 'filter_type' extra none of the setup below runs, so the screen keeps its
            // inflated layout with no title text, button handlers or list.
            if (extras.containsKey("filter_type")) {
                // The filter type chosen here steers the title text, the adapter's indicator and
                // the flag that a tap toggles.
                this.filterType = (UserGroupFilterType) extras.getSerializable("filter_type");

                this.setupView();
                this.setupFonts();
                this.setupButtons();

                MySurreyApplication app = (MySurreyApplication)getApplication();
                // The session and DAO have to exist before loadUserGroupsFilterTable, which
                // queries through userGroupDao. The Filter handler later saves the edits through
                // the same DAO.
                daoSession = app.getNewDaoSession();
                userGroupDao = daoSession.getUserGroupDao();

                this.loadUserGroupsFilterTable();
            }
        }
    }

    /**
     * Setup the view
     */
    private void setupView() {
        final RelativeLayout bgView = (RelativeLayout)this.findViewById(R.id.bgView);
        TextView txtTitle = (TextView)this.findViewById(R.id.txtTitle);
        TextView txtSubtitle = (TextView)this.findViewById(R.id.txtSubtitle);

        Drawable background = getResources().getDrawable(R.drawable.surrey_background_blue);
        // setBackground exists only from API 16 (Jelly Bean), so older devices take the
        // setBackgroundDrawable branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bgView.setBackground(background);
        } else {
            bgView.setBackgroundDrawable(background);
        }

        // Title
        if (this.filterType == UserGroupFilterType.USERGROUP_FILTER_ANNOUNCEMENTS) {
            txtTitle.setText("ANNOUNCEMENTS");
        } else {
            // Every filter type other than announcements is titled as useful links.
            txtTitle.setText("USEFUL LINKS");
        }

        // Subtitle
        txtSubtitle.setText("Filter My User Groups");
    }

    /**
     * Setup the fonts
     */
    private void setupFonts() {
        // Get application context
        MySurreyApplication app = (MySurreyApplication)this.getApplication();

        // References to elements
        TextView txtTitle = (TextView)this.findViewById(R.id.txtTitle);
        TextView txtSubtitle = (TextView)this.findViewById(R.id.txtSubtitle);
        Button btnCancel = (Button)this.findViewById(R.id.btnCancel);
        Button btnFilter = (Button)this.findViewById(R.id.btnFilter);

        // Set fonts
        txtTitle.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        txtSubtitle.setTypeface(app.GEORGIA_PRO_LIGHT);
        btnCancel.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        btnFilter.setTypeface(app.HELVETICA_NEUE_MEDIUM);
    }

    /**
     * Setup the buttons
     */
    private void setupButtons() {
        Button btnCancel = (Button)this.findViewById(R.id.btnCancel);
        Button btnFilter = (Button)this.findViewById(R.id.btnFilter);

        // Cancel button
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps only called setters on the loaded objects, so finishing here leaves the
                // database rows as they were.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Filter button
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateInTx writes every loaded group in a single transaction, whether or not it
                // was tapped, and this is where the toggled flags reach the database.
                userGroupDao.updateInTx(usergroups);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Load the user groups filters table
     */
    private void loadUserGroupsFilterTable() {
        // Load user groups
        usergroups = getExistingUserGroups();

        // Assign Adapter to ListView
        UserGroupFilterAdapter listViewAdapter = new UserGroupFilterAdapter(this, usergroups,
                this.filterType);
        ListView listView=(ListView)findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);

        // Listen for Click events
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The adapter was built over this same usergroups list, so the object at this
                // position is the one drawn in the tapped row and later saved by Filter.
                final UserGroup clickedGroup = usergroups.get(position);
                ImageView selectedIndicator = (ImageView)view.findViewById(R.id.selectedIndicator);

                // Invert filter value
                if (filterType == UserGroupFilterType.USERGROUP_FILTER_ANNOUNCEMENTS) {
                    // The flag and the indicator are set together, which keeps the row in step
                    // without redrawing the list. For example, a group with show_announcements
                    // true becomes false and its indicator is deselected; a second tap restores
                    // both.
                    clickedGroup.setShow_announcements(!clickedGroup.getShow_announcements());
                    selectedIndicator.setSelected(clickedGroup.getShow_announcements());
                } else {
                    clickedGroup.setShow_links(!clickedGroup.getShow_links());
                    selectedIndicator.setSelected(clickedGroup.getShow_links());
                }
            }
        });
    }

    /**
     * Load existing user groups
     */
    private List<UserGroup> getExistingUserGroups() {
        // Get the current user
        User currentUser = (new CLSettings(this)).currentUser();

        // No user?
        if ((currentUser == null) || (currentUser.isAuthenticated() == false)) {
            // Empty when nobody is signed in. isAuthenticated() may also clear a stale flag here.
            return new ArrayList<UserGroup>();
        }

        // Return user groups (and order by name)
        return userGroupDao.queryBuilder()
                .orderAsc(UserGroupDao.Properties.Name)
                .list();
    }
}
