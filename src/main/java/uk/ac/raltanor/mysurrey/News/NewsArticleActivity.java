package uk.ac.raltanor.mysurrey.News;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.util.List;

import uk.ac.raltanor.mysurrey.APIHander.APINews;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.NewsEntry;
import uk.ac.raltanor.mysurrey.Database.NewsEntryDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

/**
 * Shows one news entry, chosen by the "news_entry_id" extra. RESULT_OK tells NewsActivity to
 * reload its list so the read state is redrawn.
 */
public class NewsArticleActivity extends Activity {

    //Private variables
    private NewsEntryDao newsEntryDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_article);

        // Get current application DAO session
        MySurreyApplication globals = (MySurreyApplication) getApplication();
        DaoSession daoSession = globals.getNewDaoSession();
        // This uses a separate session from NewsActivity, so it reads the entry from the database.
        newsEntryDao = daoSession.getNewsEntryDao();

        // Setup fonts
        setupFonts();

        //Get the news entry ID to load from the activity intent
        Bundle extras = getIntent().getExtras();
        // With no extras at all the activity cancels and returns early, so RESULT_OK below is
        // never set.
        if(extras != null) {

            //If an article was provided
            if(extras.containsKey("news_entry_id")) {

                //Get the news entry ID
                Long news_entry_id = extras.getLong("news_entry_id");
                Log.i("NewsArticleActivity", "Loading news entry with id: " + news_entry_id);

                //Get the news article
                NewsEntry newsEntry = getExistingNewsEntryForID(news_entry_id);

                //Load it in to the view
                setupNewsArticle(newsEntry);

            }

        } else {

            Log.e("NewsArticleActivity", "No news entry provided");

            //No news entry ID provided, send back result code
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;

        }

        //Return the RESULT_OK back to the previous activity to let it know to reload
        //the news feed entries from the database (perform a refresh)
        setResult(Activity.RESULT_OK);

    }

    private void setupFonts() {

        MySurreyApplication globals = (MySurreyApplication) getApplication();

        //Get the text from the view
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtHeading = (TextView) findViewById(R.id.txtHeading);
        TextView txtNewsFeedName = (TextView) findViewById(R.id.txtNewsFeedName);
        TextView txtDate = (TextView) findViewById(R.id.txtDate);
        TextView txtNewsContent = (TextView) findViewById(R.id.txtNewsContent);
        TextView txtReadMore = (TextView) findViewById(R.id.txtReadMore);

        //Set the fonts
        txtTitle.setTypeface(globals.HELVETICA_NEUE_CONDENSED_BOLD);
        txtHeading.setTypeface(globals.HELVETICA_NEUE_CONDENSED_BOLD);
        txtNewsFeedName.setTypeface(globals.HELVETICA_NEUE_MEDIUM);
        txtDate.setTypeface(globals.GEORGIA_PRO_LIGHT);
        txtNewsContent.setTypeface(globals.HELVETICA_NEUE_REGULAR);
        txtReadMore.setTypeface(globals.HELVETICA_NEUE_REGULAR);

    }

    private void setupNewsArticle(NewsEntry newsArticle) {

        TextView txtHeading = (TextView) findViewById(R.id.txtHeading);
        TextView txtNewsFeedName = (TextView) findViewById(R.id.txtNewsFeedName);
        TextView txtDate = (TextView) findViewById(R.id.txtDate);
        TextView txtNewsContent = (TextView) findViewById(R.id.txtNewsContent);
        TextView txtReadMore = (TextView) findViewById(R.id.txtReadMore);

        //Get the URL of the item
        String articleURL = newsArticle.getUrl();
        // A null URL becomes empty so the encoding and the length checks below work. An empty URL
        // leaves the read-more text unset.
        if(articleURL == null) {
            articleURL = "";
        }

        //Encode the URL into HTML format
        articleURL = TextUtils.htmlEncode(articleURL);

        //For twitter news feed entries swap the entries over
        if(newsArticle.getNewsFeed().getType() == APINews.CLNewsFeedType.TWITTER.index()) {

            txtHeading.setText(newsArticle.getNewsFeed().getUrl());
            txtNewsContent.setText(newsArticle.getHeadline());

            //Assign the tweet link to the "read more" button
            if(articleURL.length() > 0) {
                txtReadMore.setText(Html.fromHtml("<a href=\"" + articleURL + "\">View Tweet</a>"));
            }

        } else {

            //Otherwise use the standard layout for RSS/Atom etc
            txtHeading.setText(newsArticle.getHeadline());
            txtNewsContent.setText(newsArticle.getContent());

            //Assign the article URL to the "read more" button
            if(articleURL.length() > 0) {
                txtReadMore.setText(Html.fromHtml("<a href=\"" + articleURL + "\">Read More</a>"));
            }

        }

        //Assign the URL as clickable
        txtReadMore.setMovementMethod(LinkMovementMethod.getInstance());

        txtNewsFeedName.setText(newsArticle.getNewsFeed().getTitle());
        txtDate.setText(DateFormat.format("dd MMM yyyy", newsArticle.getDate()).toString());

    }

    /**
     * Returns the first entry with this id, or null when none is stored.
     */
    private NewsEntry getExistingNewsEntryForID(Long newsEntryID) {

        List<NewsEntry> newsEntries = newsEntryDao.queryBuilder().where(NewsEntryDao.Properties.Id.eq(newsEntryID)).list();

        if(newsEntries.size() > 0) {
            return newsEntries.get(0);
        }

        return null;
    }

}
