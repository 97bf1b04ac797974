/*
 * Builds one list row per announcement for the announcements screen. Each getView call inflates a
 * fresh list_announcement row and applies the application's typefaces. It chooses the highlighted
 * background for unread entries and the plain one for read entries, then fills in the group name,
 * title and date. The list passed in is held both by the ArrayAdapter superclass and by the public
 * announcements field, which the activity reads to decide whether its empty-status label shows.
 */
package uk.ac.raltanor.mysurrey.Announcements;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import java.util.List;

import uk.ac.raltanor.mysurrey.Database.Announcement;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class AnnouncementsAdapter extends ArrayAdapter<Announcement> {

    // Networking
    protected static AsyncHttpClient client = new AsyncHttpClient();

	// Our announcements
	public List<Announcement> announcements;

	// Calling activity
	private Activity context;
	
	public AnnouncementsAdapter(Activity context, List<Announcement> announcements) {
		super(context, R.layout.list_announcement, announcements);
		this.context = context;
		this.announcements = announcements;
	}
	
	/**
	 * The recycled view argument is ignored, so a new row is inflated on every call.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		// Get the current announcement
		Announcement announcement = announcements.get(position);
        MySurreyApplication app = (MySurreyApplication)context.getApplication();
				
		LayoutInflater inflater = context.getLayoutInflater();
		// With a null parent the attach flag has no effect, and the row comes back unattached,
		// ready to be returned.
		View rowView= inflater.inflate(R.layout.list_announcement, null, true);
				
		// Set up cell sublabels and buttons
		final LinearLayout bgNewIndicator = (LinearLayout)rowView.findViewById(R.id.bgNewIndicator);
		final TextView lblUserGroup = (TextView)rowView.findViewById(R.id.lblUserGroup);
		final TextView lblHeadline = (TextView)rowView.findViewById(R.id.lblHeadline);
		final TextView lblDate = (TextView)rowView.findViewById(R.id.lblDate);
		
		// Set cell fonts
		lblUserGroup.setTypeface(app.HELVETICA_NEUE_MEDIUM);
		lblHeadline.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
		lblDate.setTypeface(app.GEORGIA_PRO_LIGHT);
		
		// Set background to indicate new content (if necessary)
        Drawable bgDrawable = context.getResources().getDrawable(R.drawable.news_row_background_new);
		// Starts from the unread background and swaps to the plain one only when the read flag is
		// set.
		if (announcement.getRead()) {
			// News already read
			bgDrawable = context.getResources().getDrawable(R.drawable.news_row_background);
		}
		
		// setBackground is only available from API 16
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			bgNewIndicator.setBackground(bgDrawable);
		} else {
			bgNewIndicator.setBackgroundDrawable(bgDrawable);
		}
			
		// Set user group, headline and date
		lblUserGroup.setText(announcement.getUserGroup().getName());
		lblHeadline.setText(announcement.getTitle());

        // Same day, short month and four-digit year pattern as the entry screen, so dates match
        // between list and detail.
        CharSequence formattedDate = DateFormat.format("dd MMM yyyy", announcement.getDate());
		lblDate.setText(formattedDate.toString());
		
		return rowView;
	}
}
