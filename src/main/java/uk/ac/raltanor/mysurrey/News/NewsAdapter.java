package uk.ac.raltanor.mysurrey.News;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import java.util.List;

import uk.ac.raltanor.mysurrey.APIHander.APINews;
import uk.ac.raltanor.mysurrey.Database.NewsEntry;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

/**
 * Builds one row per news entry from the list NewsActivity passes in.
 */
public class NewsAdapter extends ArrayAdapter<NewsEntry> {

    protected static AsyncHttpClient client = new AsyncHttpClient();
    private Activity context;
    /**
     * Public because NewsActivity reads its size to decide whether to show the empty status label.
     */
    public List<NewsEntry> newsEntries;

    public NewsAdapter(Activity context, List<NewsEntry> newsEntries) {
        super(context, R.layout.list_news_entry, newsEntries);
        this.context = context;
        this.newsEntries = newsEntries;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        //Get the news entry
        NewsEntry newsEntry = newsEntries.get(position);

        //Get global variables
        MySurreyApplication globals = (MySurreyApplication) context.getApplication();

        //Inflate the view
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, so each row sets its icon visibility and background
        // in both branches.
        View rowView = inflater.inflate(R.layout.list_news_entry, null, true);

        //Get an image resource from the row
        LinearLayout bgNewIndicator = (LinearLayout) rowView.findViewById(R.id.bgNewIndicator);
        ImageView imgTwitterIcon = (ImageView) rowView.findViewById(R.id.imgTwitterIcon);

        //Get text from the row
        TextView lblFeedName = (TextView) rowView.findViewById(R.id.lblFeedName);
        TextView lblHeadline = (TextView) rowView.findViewById(R.id.lblHeadline);
        TextView lblDate = (TextView) rowView.findViewById(R.id.lblDate);

        //Set global fonts
        lblFeedName.setTypeface(globals.HELVETICA_NEUE_MEDIUM);
        lblHeadline.setTypeface(globals.HELVETICA_NEUE_CONDENSED_BOLD);
        lblDate.setTypeface(globals.GEORGIA_PRO_LIGHT);

        //Display the Twitter Icon if we have a twitter News Feed
        if(newsEntry.getNewsFeed().getType() == APINews.CLNewsFeedType.TWITTER.index()) {
            imgTwitterIcon.setVisibility(View.VISIBLE);
        } else {
            imgTwitterIcon.setVisibility(View.GONE);
        }

        //Get the background drawable for the Linear layout (depending on whether
        //the entry has been read)
        Drawable bgDrawable = context.getResources().getDrawable(R.drawable.news_row_background_new);
        // Unread is the default; read entries switch to the plain background.
        if(newsEntry.getRead()) {
            bgDrawable = context.getResources().getDrawable(R.drawable.news_row_background);
        }

        //Set the background of the image (depending on Android version)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bgNewIndicator.setBackground(bgDrawable);
        } else {
            bgNewIndicator.setBackgroundDrawable(bgDrawable);
        }

        //Populate the text fields
        lblFeedName.setText(newsEntry.getNewsFeed().getTitle());
        lblHeadline.setText(newsEntry.getHeadline());
        // Shows a two-digit day, the short month name and a four-digit year.
        lblDate.setText(DateFormat.format("dd MMM yyyy", newsEntry.getDate()).toString());

        //Return the view
        return rowView;
    }

}
