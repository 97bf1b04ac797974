/*
 * Lets the user choose which place categories are shown. Categories are read from the database
 * sorted by name and displayed through PlaceCategoryFilterAdapter, and each tap flips a category's
 * show flag in memory. The same list object backs both the adapter and the click handler, so rows
 * redrawn later reflect the toggled flags. Nothing is written until the filter button saves every
 * category in one transaction and returns RESULT_OK, while cancel returns RESULT_CANCELED without
 * saving.
 */
package uk.ac.raltanor.mysurrey.Places;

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

import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.PlaceCategory;
import uk.ac.raltanor.mysurrey.Database.PlaceCategoryDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class PlaceCategoryFilterActivity extends Activity {

    private PlaceCategoryDao placeCategoryDao;
    private DaoSession daoSession;

    /**
     * Filled by loadPlaceCategoryFilterTable and changed in place by row clicks; the filter button
     * writes this exact list back, so it must stay the list handed to the adapter.
     */
    private List<PlaceCategory> placeCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter);

        setupView();
        setupFonts();
        setupButtons();

        // Views and listeners are set up first; the listeners only use placeCategoryDao when
        // clicked, after it has been assigned below, and the table load must come after that
        // assignment because it queries the DAO at once.
        MySurreyApplication app = (MySurreyApplication) getApplication();

        daoSession = app.getNewDaoSession();
        placeCategoryDao = daoSession.getPlaceCategoryDao();

        loadPlaceCategoryFilterTable();
    }

    private void setupView() {
        // Get view and textviews
        RelativeLayout bgView = (RelativeLayout) findViewById(R.id.bgView);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtSubtitle = (TextView) findViewById(R.id.txtSubtitle);

        // Set background image
        Drawable drawable = getResources().getDrawable(R.drawable.surrey_background_blue);
        // setBackground exists only from API 16 (Jelly Bean); older devices fall back to the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bgView.setBackground(drawable);
        } else {
            bgView.setBackgroundDrawable(drawable);
        }

        txtTitle.setText("PLACE");
        txtSubtitle.setText("Filter Categories");
    }

    private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication) getApplication();
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtSubtitle = (TextView) findViewById(R.id.txtSubtitle);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnFilter = (Button) findViewById(R.id.btnFilter);
        txtTitle.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        txtSubtitle.setTypeface(app.GEORGIA_PRO_LIGHT);
        btnCancel.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        btnFilter.setTypeface(app.HELVETICA_NEUE_MEDIUM);
    }

    private void setupButtons() {
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnFilter = (Button) findViewById(R.id.btnFilter);

        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

        btnFilter.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // update and finish
                        placeCategoryDao.updateInTx(placeCategories);

                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    private void loadPlaceCategoryFilterTable() {
        placeCategories = getExistingPlaceCategories();

        int count = placeCategories.size();

        PlaceCategoryFilterAdapter listViewAdapter = new PlaceCategoryFilterAdapter(this, placeCategories);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                PlaceCategory clickedCategory = placeCategories.get(position);
                // Only the in-memory entity changes here: a category with show true becomes false
                // and stays unsaved until the filter button is pressed.
                clickedCategory.setShow(!clickedCategory.getShow()); // switch state

                // Set selection indicator
                ImageView selectedIndicator = (ImageView) v.findViewById(R.id.selectedIndicator);
                // The tapped row's indicator is updated directly because the adapter is not
                // notified of the change.
                selectedIndicator.setSelected(clickedCategory.getShow());
            }
        });
    }

    private List<PlaceCategory> getExistingPlaceCategories() {
        // Sorting by Name fixes the row order, so a list position maps straight to the same index
        // in placeCategories.
        return placeCategoryDao.queryBuilder().orderAsc(PlaceCategoryDao.Properties.Name).list();
    }
}
