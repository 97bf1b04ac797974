package uk.ac.raltanor.mysurrey.News;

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

import java.util.List;

import uk.ac.raltanor.mysurrey.CLSettings;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.NewsFeed;
import uk.ac.raltanor.mysurrey.Database.NewsFeedDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;
import uk.ac.raltanor.mysurrey.User.User;

/**
 * Lets the user toggle each feed's show flag. Toggles change only the entities in memory until
 * Filter is pressed, which saves them all and returns RESULT_OK.
 */
public class NewsFeedFilterActivity extends Activity {

    //Private variables
    private List<NewsFeed> newsFeeds;
    private DaoSession daoSession;
    private NewsFeedDao newsFeedDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        //Setup the view
        setupView();

        // Setup fonts
        setupFonts();

        // Setup button actions
        setupButtons();

        // Get current application DAO session
        MySurreyApplication globals = (MySurreyApplication) getApplication();
        // This is a session separate from NewsActivity's. The saved flags reach that activity
        // through its SQL subquery.
        daoSession = globals.getNewDaoSession();
        newsFeedDao = daoSession.getNewsFeedDao();

        // Load existing News record onto ListView
        loadNewsFeedsFilterTable();

    }

    /**
     * Sets up the background image view
     */
    private void setupView() {

        //Retrieve views from the activity
        RelativeLayout bgView = (RelativeLayout) findViewById(R.id.bgView);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtSubtitle = (TextView) findViewById(R.id.txtSubtitle);

        //Set background image depending on Android version
        Drawable background = getResources().getDrawable(R.drawable.surrey_background_blue);
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bgView.setBackground(background);
        } else {
            bgView.setBackgroundDrawable(background);
        }

        //Set the title and subtitle
        txtTitle.setText("NEWS");
        txtSubtitle.setText("Filter News Feeds");

    }

    private void setupFonts() {

        MySurreyApplication globals = (MySurreyApplication) getApplication();

        //Get the text from the view
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtSubtitle = (TextView) findViewById(R.id.txtSubtitle);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnFilter = (Button) findViewById(R.id.btnFilter);

        txtTitle.setTypeface(globals.HELVETICA_NEUE_CONDENSED_BOLD);
        txtSubtitle.setTypeface(globals.GEORGIA_PRO_LIGHT);
        btnCancel.setTypeface(globals.HELVETICA_NEUE_MEDIUM);
        btnFilter.setTypeface(globals.HELVETICA_NEUE_MEDIUM);

    }

    private void setupButtons() {

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnFilter = (Button) findViewById(R.id.btnFilter);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                //Return the RESULT_CANCELED to the parent activity
                setResult(Activity.RESULT_CANCELED);
                // Nothing has been written yet, so cancelling discards every toggle.
                finish();

            }
        });

        btnFilter.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                //Update the set of news feeds
                newsFeedDao.updateInTx(newsFeeds);

                //Return the RESULT_OK to the parent activity
                setResult(Activity.RESULT_OK);
                // NewsActivity reloads its entries only on this result.
                finish();

            }
        });

    }

    private void loadNewsFeedsFilterTable() {

        //Get a list of existing News Feeds to load
        newsFeeds = getExistingNewsFeeds();

        //Load the list of entries onto the table view
        NewsFeedFilterAdapter listViewAdapter = new NewsFeedFilterAdapter(this, newsFeeds);

        //The list view to present the News Feeds
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                //Get the news feed
                NewsFeed clickedFeed = newsFeeds.get(position);

                //Toggle the status of the feed
                clickedFeed.setShow(!clickedFeed.getShow());

                //Set the visibility status of the selected object
                ImageView selectedIndicator = (ImageView) view.findViewById(R.id.selectedIndicator);
                // The clicked row updates at once. Rows drawn later read the same flag in the
                // adapter.
                selectedIndicator.setSelected(clickedFeed.getShow());

            }

        });

    }

    /**
     * Gets a list of all local News Feeds
     * @return the list of News Feeds
     */
    private List<NewsFeed> getExistingNewsFeeds() {

        //If the user is not authenticated then hide all require login feeds
        CLSettings currentSettings = new CLSettings(this);
        User user = currentSettings.currentUser();
        // Authenticated users see every feed. Others see only feeds that do not require login, the
        // same rule NewsActivity applies in SQL, so keep the two in step.
        if(user != null && user.isAuthenticated()) {
            //Return all feeds (authenticated user)
            return this.newsFeedDao.queryBuilder()
                    .orderAsc(NewsFeedDao.Properties.Title)
                    .list();
        } else {
            //Return only non-require login feeds (unauthenticated user)
            return this.newsFeedDao.queryBuilder()
                    .where(NewsFeedDao.Properties.Require_login.eq(false))
                    .orderAsc(NewsFeedDao.Properties.Title)
                    .list();
        }

    }

}
