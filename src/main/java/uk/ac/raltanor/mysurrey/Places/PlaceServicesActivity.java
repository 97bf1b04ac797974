/*
 * Shows the services of one place, chosen by a place_id extra, in a list under the place's name.
 * onCreate opens a DAO session, reads the place and its services, and then listens for a local
 * places-updated broadcast. On each broadcast the session cache is cleared and the list is rebuilt
 * from the database. Without the extra, the activity closes at once.
 */
package uk.ac.raltanor.mysurrey.Places;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.Place;
import uk.ac.raltanor.mysurrey.Database.PlaceDao;
import uk.ac.raltanor.mysurrey.Database.PlaceService;
import uk.ac.raltanor.mysurrey.Database.PlaceServiceDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class PlaceServicesActivity extends Activity {
	
	private DaoSession daoSession;

	private PlaceServiceDao placeServiceDao;
	private PlaceDao placeDao;
	
	private List<PlaceService> placeServices;
	/**
	 * Zero until it is read from the extras; the services query filters on it.
	 */
	private long placeId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_services);
		
		MySurreyApplication app = (MySurreyApplication) getApplication();
		// The session is kept in a field because the sync receiver clears it before reloading.
		daoSession = app.getNewDaoSession();
		placeServiceDao = daoSession.getPlaceServiceDao();
		placeDao = daoSession.getPlaceDao();
		
		// This must follow setContentView, since it looks up the title views in the inflated
		// layout.
		setupFonts();
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if(extras.containsKey("place_id")) {
				placeId = extras.getLong("place_id");
				Log.i("PlaceFloorPlansActivity", "Loading services for place with id: "+placeId);
				
				// Reads at most one row by id. A missing place leaves a placeholder title instead
				// of failing.
				List<Place> places = placeDao.queryBuilder()
						.where(PlaceDao.Properties.Id.eq(placeId))
						.limit(1)
						.list();
				
				TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
				
				if(places != null && places.size() > 0) {
					txtTitle.setText(places.get(0).getName());
				}
				else {
					txtTitle.setText("Unknown Place Name");
				}
				
				loadServicesTable();
				// The receiver is registered only after a valid id is read, so sync broadcasts
				// reload only a place that was actually loaded.
				LocalBroadcastManager.getInstance(this).registerReceiver(placesSynced, new IntentFilter("NOTIFICATION_PLACES_UPDATED"));
			}
			else {
				finish();
			}
		}
		else {
			finish();
		}
	}
	
	/**
	 * Replaces the list's adapter with a new one over a fresh query, rather than updating the old
	 * list in place.
	 */
	private void loadServicesTable() {
		
		placeServices = getPlaceServices();
		PlaceServicesAdapter listViewAdapter = new PlaceServicesAdapter(this, placeServices);
		
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(listViewAdapter);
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
	
	private BroadcastReceiver placesSynced = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  // Clearing the session drops its cached entities, so the reload reads the synced
			  // rows from the database instead of returning stale cached objects.
			  daoSession.clear();
			  loadServicesTable();
		  }
		};
	
	/**
	 * Returns the services of the current place, sorted by name in ascending order. When none
	 * match, the result is an empty list.
	 */
	private List<PlaceService> getPlaceServices() {
		List<PlaceService> services = placeServiceDao.queryBuilder()
				.where(PlaceServiceDao.Properties.Place_id.eq(placeId))
				.orderAsc(PlaceServiceDao.Properties.Name)
				.list();
		
		return services;
	}
}
