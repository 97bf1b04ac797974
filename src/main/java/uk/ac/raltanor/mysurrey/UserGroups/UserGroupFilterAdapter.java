/*
 * Builds one list row per user group for the filter screen, showing the group's name and
 * description in the app's fonts. The row's indicator is marked selected when the group's
 * announcements flag or links flag is set, depending on the filter type the adapter was built
 * with. The list passed in is the same list the activity changes on taps, so every getView reads
 * the current flag values.
 */
package uk.ac.raltanor.mysurrey.UserGroups;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import java.util.List;

import uk.ac.raltanor.mysurrey.Database.UserGroup;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class UserGroupFilterAdapter extends ArrayAdapter<UserGroup> {
    // Shared HTTP client
    protected static AsyncHttpClient client = new AsyncHttpClient();

    // Properties
    private final Activity context;
    private final List<UserGroup> userGroups;
    private final UserGroupsFilterActivity.UserGroupFilterType filterType;

    /**
     * Constructor
     */
    public UserGroupFilterAdapter(Activity context, List<UserGroup> userGroups, UserGroupsFilterActivity.UserGroupFilterType filterType) {
        super(context, R.layout.list_filter_cell, userGroups);

        this.context = context;
        this.userGroups = userGroups;
        this.filterType = filterType;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The position indexes the activity's own list, so a row that is drawn again after a tap
        // shows the toggled flag.
        UserGroup userGroup = userGroups.get(position);

        MySurreyApplication app = (MySurreyApplication)context.getApplication();
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.list_filter_cell, null,true);
        ImageView selectedIndicator = (ImageView)rowView.findViewById(R.id.selectedIndicator);
        TextView txtTitle = (TextView)rowView.findViewById(R.id.txtTitle);
        TextView txtDescription = (TextView)rowView.findViewById(R.id.txtDescription);

        txtTitle.setTypeface(app.GEORGIA_PRO_LIGHT);
        txtDescription.setTypeface(app.HELVETICA_NEUE_REGULAR);

        if (filterType == UserGroupsFilterActivity.UserGroupFilterType.USERGROUP_FILTER_ANNOUNCEMENTS) {
            // Any filter type other than announcements falls to the else branch and reads the
            // links flag.
            selectedIndicator.setSelected(userGroup.getShow_announcements());
        } else {
            selectedIndicator.setSelected(userGroup.getShow_links());
        }
        txtTitle.setText(userGroup.getName());
        txtDescription.setText(userGroup.getDesc());

        return rowView;
    }
}
