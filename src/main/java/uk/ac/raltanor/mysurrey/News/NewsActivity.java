package uk.ac.raltanor.mysurrey.News;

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

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

import uk.ac.raltanor.mysurrey.APIHander.APINews;
import uk.ac.raltanor.mysurrey.CLSettings;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.NewsEntry;
import uk.ac.raltanor.mysurrey.Database.NewsEntryDao;
import uk.ac.raltanor.mysurrey.Database.NewsFeedDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;
import uk.ac.raltanor.mysurrey.User.User;

/**
 * Lists stored news entries from feeds marked as shown, newest first. It starts a sync on creation
 * and from the refresh menu, and rebuilds the list when the sync broadcast arrives or a child
 * activity returns RESULT_OK.
 */
public class NewsActivity extends Activity {

    /**
     * The code sent to a NewsFeedFilterActivity
     */
    private final static int NEWS_FILTER_RESULT = 1;

    /**
     * The code sent to a NewsArticleActivity
     */
    private final static int NEWS_ENTRY_RESULT = 2;

    //Private variables
    List<NewsEntry> newsEntries;
    /**
     * Each activity takes its own session from getNewDaoSession, so entities cached here are
     * separate from those edited in NewsArticleActivity and NewsFeedFilterActivity.
     */
    private DaoSession daoSession;
    private NewsEntryDao newsEntryDao;

    /**
     * The BroacastReceiver for the notification:
     * "NOTIFICATION_NEWS_FEED_UPDATED"
     */
    private BroadcastReceiver newsFeedUpdated = new BroadcastReceiver() {

        // LocalBroadcastManager delivers on the main thread, so the views can be touched directly
        // here.
        @Override
        public void onReceive(Context context, Intent intent) {

            //Prevent temporary data inconsistencies
            daoSession.clear();

            // This runs after the session is cleared, so the reload reads the rows as now stored
            // instead of entities cached before the sync.
            loadNewsEntriesTable();

            //Stop the refresh loading indicator
            stopRefresh();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        // Get current application DAO session
        MySurreyApplication globals = (MySurreyApplication) getApplication();
        // The DAO must be ready before loadNewsEntriesTable and the click listeners run, so this
        // comes first.
        daoSession = globals.getNewDaoSession();
        newsEntryDao = daoSession.getNewsEntryDao();

        // Setup fonts
        setupFonts();

        // Setup button actions
        setupButtons();

        // Load existing News records onto ListView
        loadNewsEntriesTable();

        //Register for the update News Feed notification
        LocalBroadcastManager.getInstance(this).registerReceiver(newsFeedUpdated,
                new IntentFilter("NOTIFICATION_NEWS_FEED_UPDATED"));

        //Load the News Entries at first initialisation of the News Activity
        updateNewsEntries();

    }

    /**
     * Both codes reload only on RESULT_OK. A cancelled filter or article screen leaves the current
     * list as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case NEWS_ENTRY_RESULT:
                //Refresh the list view
                if(resultCode == Activity.RESULT_OK) {
                    loadNewsEntriesTable();
                }
                break;

            // The feed filter is applied in SQL by getExistingNewsEntries, so show flags saved by
            // the filter screen take effect on reload without clearing this session.
            case NEWS_FILTER_RESULT:
                //Refresh the list view
                if(resultCode == Activity.RESULT_OK) {
                    loadNewsEntriesTable();
                }
                break;

        }

    }

    /**
     * Replaces the newsEntries field with a new list and hands that same list to the adapter.
     * Click positions therefore index the list the rows were drawn from.
     */
    private void loadNewsEntriesTable() {

        //Get a list of existing News Entries to load (sorted by date)
        newsEntries = getExistingNewsEntries();

        //Load the list of entries onto the table view
        NewsAdapter listViewAdapter = new NewsAdapter(this, newsEntries);

        //The list view to present the News Entries
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                //Get the news entry
                NewsEntry newsEntry = newsEntries.get(position);

                //Create a new news article activity
                Intent newsEntryIntent = new Intent(getApplicationContext(), NewsArticleActivity.class);
                // NewsArticleActivity reads this key with getLong, so the name and the long type
                // must match on both sides.
                newsEntryIntent.putExtra("news_entry_id", newsEntry.getId());

                //Start the activity
                startActivityForResult(newsEntryIntent, NEWS_ENTRY_RESULT);

                //Set the item as read and update if necessary
                if(!newsEntry.getRead()) {
                    // The row's unread background changes only when the list is rebuilt, which
                    // happens when the article activity returns RESULT_OK.
                    newsEntry.setRead(true);
                    newsEntryDao.update(newsEntry);
                }

            }

        });

        //Display a status message if the list view is empty
        TextView lblStatus = (TextView) findViewById(R.id.lblStatus);
        // The status label shows only when the query returns no entries.
        if(listViewAdapter.newsEntries.size() > 0) {
            lblStatus.setVisibility(View.GONE);
        } else {
            lblStatus.setVisibility(View.VISIBLE);
        }

    }

    private void setupFonts() {

        MySurreyApplication globals = (MySurreyApplication) getApplication();

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView lblStatus = (TextView) findViewById(R.id.lblStatus);

        txtTitle.setTypeface(globals.HELVETICA_NEUE_CONDENSED_BOLD);
        lblStatus.setTypeface(globals.GEORGIA_PRO_LIGHT);

    }

    private void setupButtons() {

        //Navigate to the News Filter Activity
        ImageButton btnFilter = (ImageButton) findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                //Create a new news filter activity
                Intent newsFilter = new Intent(getApplicationContext(), NewsFeedFilterActivity.class);

                //Start the activity
                startActivityForResult(newsFilter, NEWS_FILTER_RESULT);

            }
        });

    }

    /**
     * Pairs with the registration in onCreate; the receiver must not outlive the activity's views.
     */
    @Override
    protected void onDestroy() {

        //Unregister from the update News Feed notification
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newsFeedUpdated);

        super.onDestroy();
    }

    /**
     * Gets a list of local news entries
     * @return the list of news entries
     */
    private List<NewsEntry> getExistingNewsEntries() {

        //News Entry DAO fields
        String entry_feed_id_field = NewsEntryDao.Properties.NewsFeed_id.columnName;

        //News Feed DAO fields
        String feed_id_field = NewsFeedDao.Properties.Id.columnName;

        // Column names come from the DAO properties, so a renamed column follows automatically.
        // Booleans are compared as 0/1 because the SQL is raw.
        String require_login_field = NewsFeedDao.Properties.Require_login.columnName;

        String show_field = NewsFeedDao.Properties.Show.columnName;

        //The SQL condition: uses subqueries on relations

        //If the user is not authenticated then hide all require login feeds
        CLSettings currentSettings = new CLSettings(this);
        // A null user is treated as unauthenticated.
        User user = currentSettings.currentUser();
        // Unauthenticated, the subquery reads as: SELECT <id> FROM NEWS_FEED WHERE <show>=1 AND
        // <require_login>=0. Authenticated, the AND part is dropped. This must match the feed list
        // built in NewsFeedFilterActivity.
        String userAuthCondition = " AND " + require_login_field + "=0";
        if(user != null && user.isAuthenticated()) {
            userAuthCondition = "";
        }

        //Note: the "userAuthCondition" appends an AND condition to the query to handle user
        //authentication status

        //Only retrieve News Feed Entries for which the corresponding News Feed IDs are "shown"
        //in the entries returned by the subquery (ordered by date)
        return this.newsEntryDao.queryBuilder()
                .where(new WhereCondition.StringCondition(entry_feed_id_field + " IN " +
                        "(SELECT " + feed_id_field + " FROM " + "NEWS_FEED " +
                        "WHERE " + show_field + "=1" + userAuthCondition + ")"))
                .orderDesc(NewsEntryDao.Properties.Date)
                .list();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Update all News Entries from selected News Feeds
        if (id == R.id.action_refresh) {
            // The indicator shown here is hidden only by the NOTIFICATION_NEWS_FEED_UPDATED
            // receiver. It stays visible until that broadcast arrives.
            updateNewsEntries();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the loading indicator
     */
    private void startRefresh() {
        ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loading indicator
     */
    private void stopRefresh() {
        ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Checks all "visible" News Feeds for new News Entries
     */
    private void updateNewsEntries() {

        //Start refresh indicator
        startRefresh();

        //Synchronise News Feeds and Entries
        APINews apiNews = new APINews(this);
        // Nothing is reloaded here; the list is rebuilt when the update broadcast arrives.
        apiNews.synchroniseNews();

    }

    /**
     * Marks all articles seen as "read"
     */
    private void markAllAsRead() {

        //The updated articles in the list
        List<NewsEntry> updatedArticles = new ArrayList<NewsEntry>();

        //Mark all as read and update the database
        for(int i = 0;i < newsEntries.size();i++) {

            //Get news articles
            NewsEntry entry = newsEntries.get(i);

            //If the entry has not been read, set to read and update the database
            if(!entry.getRead()) {
                // The in-memory entity is changed too, so the list matches the database without a
                // reload.
                entry.setRead(true);
                updatedArticles.add(entry);
            }

        }

        //Update all changes (as a transaction)
        if(updatedArticles.size() > 0) {
            // All changed entries are written in one transaction. No write happens when everything
            // was already read.
            newsEntryDao.updateInTx(updatedArticles);
        }

    }

    @Override
    public void onBackPressed() {

        //Mark all new articles as read
        markAllAsRead();

        // Entries are marked before finishing. Only the back button marks them; leaving by other
        // means does not.
        super.onBackPressed();
    }

}
