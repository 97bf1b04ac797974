/*
 * Lists the floor plans stored for one place, ordered by level, and opens a plan's file URL with
 * ACTION_VIEW when its row is tapped. onCreate needs a place_id extra and finishes without one;
 * otherwise it shows the place name as title, fills the list and registers for the local
 * NOTIFICATION_PLACES_UPDATED broadcast. That broadcast reloads the list after places are synced,
 * and onDestroy unregisters the receiver.
 */
package uk.ac.raltanor.mysurrey.Places;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.Place;
import uk.ac.raltanor.mysurrey.Database.PlaceDao;
import uk.ac.raltanor.mysurrey.Database.PlaceFloorPlan;
import uk.ac.raltanor.mysurrey.Database.PlaceFloorPlanDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class PlaceFloorPlansActivity extends Activity {
    /**
     * Set from the place_id extra; every floor plan query filters on it.
     */
    private long placeId = 0;
    /**
     * The click listener reads this field, so after a reload taps index into the newest list, the
     * same one the new adapter shows.
     */
    private List<PlaceFloorPlan> placeFloorPlans;

    private PlaceFloorPlanDao placeFloorPlanDao;
    private PlaceDao placeDao;
    private DaoSession daoSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_floor_plans);

        MySurreyApplication app = (MySurreyApplication) getApplication();
        daoSession = app.getNewDaoSession();
        placeFloorPlanDao = daoSession.getPlaceFloorPlanDao();
        placeDao = daoSession.getPlaceDao();

        setupFonts();

        //get id from intent extra
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        } else {
            if (extras.containsKey("place_id")) {
                placeId = extras.getLong("place_id");
                Log.i("PlaceFloorPlansActivity", "Loading floor plans for place with id: " + placeId);

                // Looks up at most one place just for the title; an unknown id still loads the
                // list, under a placeholder title.
                List<Place> places = placeDao.queryBuilder().where(PlaceDao.Properties.Id.eq(placeId)).limit(1).list();

                TextView txtTitle = (TextView) findViewById(R.id.txtTitle);

                if (places != null && places.size() > 0) {
                    txtTitle.setText(places.get(0).getName());
                } else {
                    txtTitle.setText("Unknown Place Name");
                }

                loadFloorplansTable();
                LocalBroadcastManager.getInstance(this).registerReceiver(placesSynced, new IntentFilter("NOTIFICATION_PLACES_UPDATED"));
            } else {
                finish();
            }
        }
    }

    /**
     * On a sync broadcast, clears the session's cached entities so the new query returns the
     * freshly stored rows instead of cached objects, then rebuilds the list.
     */
    private BroadcastReceiver placesSynced = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            daoSession.clear();
            loadFloorplansTable();
        }
    };


    /**
     * Builds a new adapter on every call rather than updating the old one, and sets the click
     * listener again.
     */
    private void loadFloorplansTable() {
        placeFloorPlans = getPlaceFloorPlans();
        PlaceFloorPlansAdapter listViewAdapter = new PlaceFloorPlansAdapter(this, placeFloorPlans);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                PlaceFloorPlan floorPlan = placeFloorPlans.get(position);
                // The stored file URL is opened by whichever app handles ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(floorPlan.getFile_url()));
                startActivity(browserIntent);
            }
        });
    }

    private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication) getApplication();

        TextView title = (TextView) findViewById(R.id.txtTitle);
        TextView subtitle = (TextView) findViewById(R.id.txtSubtitle);

        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        subtitle.setTypeface(app.GEORGIA_PRO_LIGHT);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(placesSynced);
        super.onDestroy();
    }

    /**
     * Ascending Level order lists plans from the lowest level up; a place with no plans gives an
     * empty list.
     */
    private List<PlaceFloorPlan> getPlaceFloorPlans() {
        return placeFloorPlanDao.queryBuilder()
                .where(PlaceFloorPlanDao.Properties.Place_id.eq(placeId))
                .orderAsc(PlaceFloorPlanDao.Properties.Level)
                .list();
    }
}
