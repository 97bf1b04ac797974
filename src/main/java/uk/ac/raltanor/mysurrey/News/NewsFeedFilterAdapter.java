package uk.ac.raltanor.mysurrey.News;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import java.util.List;

import uk.ac.raltanor.mysurrey.Database.NewsFeed;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

/**
 * Builds one row per feed, with the selected indicator following the feed's show flag.
 */
public class NewsFeedFilterAdapter extends ArrayAdapter<NewsFeed> {

    protected static AsyncHttpClient client = new AsyncHttpClient();
    private Activity context;
    /**
     * This is the same list the activity toggles on click, so rows redrawn after scrolling show
     * the toggled flags.
     */
    private List<NewsFeed> newsFeeds;

    public NewsFeedFilterAdapter(Activity context, List<NewsFeed> newsFeeds) {
        super(context, R.layout.list_filter_cell, newsFeeds);
        this.context = context;
        this.newsFeeds = newsFeeds;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        //Get the news feed
        NewsFeed newsFeed = newsFeeds.get(position);

        //Get global variables
        MySurreyApplication globals = (MySurreyApplication) context.getApplication();

        //Inflate the view
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, so the indicator state must be set from the entity
        // each time.
        View rowView = inflater.inflate(R.layout.list_filter_cell, null, true);

        //Get an image resource from the row
        ImageView selectedIndicator = (ImageView) rowView.findViewById(R.id.selectedIndicator);

        //Get the text from the row
        TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        TextView txtDescription = (TextView) rowView.findViewById(R.id.txtDescription);

        //Assign fonts to the text fields
        txtTitle.setTypeface(globals.GEORGIA_PRO_LIGHT);
        txtDescription.setTypeface(globals.HELVETICA_NEUE_REGULAR);

        //Set the selected indicator (ensures that the state is maintained in list view clicks)
        selectedIndicator.setSelected(newsFeed.getShow());

        //Set the News Feed data
        txtTitle.setText(newsFeed.getTitle());
        // Title and description are set as stored; a null value shows as empty text.
        txtDescription.setText(newsFeed.getDesc());

        //Return the view
        return rowView;
    }

}
