/*
 * Renders each place category as a row showing its name and a selection indicator whose selected
 * state mirrors the category's show flag. It reads from the same list the filter activity changes,
 * so rebuilt rows pick up toggled flags.
 */
package uk.ac.raltanor.mysurrey.Places;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import java.util.List;

import uk.ac.raltanor.mysurrey.Database.PlaceCategory;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class PlaceCategoryFilterAdapter extends ArrayAdapter<PlaceCategory> {

    protected static AsyncHttpClient client = new AsyncHttpClient();

    private List<PlaceCategory> placeCategories;
    private Activity context;

    public PlaceCategoryFilterAdapter(Activity context, List<PlaceCategory> placeCategories) {
        super(context, R.layout.list_filter_cell, placeCategories);

        this.context = context;
        this.placeCategories = placeCategories;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PlaceCategory placeCategory = placeCategories.get(position);

        MySurreyApplication app = (MySurreyApplication) context.getApplication();

        // Get view and setup fonts
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call and the recycled view argument is ignored, so each
        // row is built from the entity's current state with no stale content.
        View rowView = inflater.inflate(R.layout.list_filter_cell, null, true);

        ImageView selectedIndicator = (ImageView) rowView.findViewById(R.id.selectedIndicator);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        TextView txtDescription = (TextView) rowView.findViewById(R.id.txtDescription);

        txtTitle.setTypeface(app.GEORGIA_PRO_LIGHT);
        // The filter cell's description line is always hidden, leaving only the title and
        // indicator.
        txtDescription.setVisibility(View.GONE);

        // Set text labels and selection indicator
        selectedIndicator.setSelected(placeCategory.getShow());
        txtTitle.setText(placeCategory.getName());

        return rowView;
    }
}
