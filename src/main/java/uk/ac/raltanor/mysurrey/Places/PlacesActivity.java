package uk.ac.raltanor.mysurrey.Places;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.ac.raltanor.mysurrey.APIHander.APIPlaces;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.Place;
import uk.ac.raltanor.mysurrey.Database.PlaceCategoryDao;
import uk.ac.raltanor.mysurrey.Database.PlaceDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

/**
 * Lists places from the local database, grouped into sticky-header sections by category. Only
 * categories marked as shown are included. A background sync runs on create and on refresh, and
 * the list reloads when the sync broadcast arrives.
 */
public class PlacesActivity extends Activity {

	// Reference to the Main UI ListView
	private StickyListHeadersListView placesListView;

	// Reference to the database
	private DaoSession daoSession;
	private PlaceDao placeDao;

	// ListView Adapter
	private PlacesAdapter listViewAdapter;

	// Request Code for the Filter Activity Callback
	private static final int PLACE_FILTER_RESULT = 2;

	/** Reciever for when Places has been updated in the Background */
	private BroadcastReceiver placesSynced = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Clears the session's cached entities so the reload reads rows written by the
			// background sync rather than objects already loaded in this session.
			daoSession.clear();
			loadPlacesTable();
			// Hides the indicator shown by updatePlaces; this receiver is the only place it is
			// hidden.
			stopRefresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_places);

		placesListView = (StickyListHeadersListView) findViewById(R.id.listView);

		// Fetch reference to the database
		MySurreyApplication app = (MySurreyApplication) getApplication();
		// This session is used both for the query and for the clear in the sync receiver.
		daoSession = app.getNewDaoSession();
		placeDao = daoSession.getPlaceDao();

		// Setup the fonts for this Activity's views
		setupFonts();

		// Setup any buttons/gestures for this Activity's views
		setupButtons();

		// Load Places for this User into the UI
		loadPlacesTable();

		// Register to receive Place Sync's
		LocalBroadcastManager.getInstance(this).registerReceiver(
				placesSynced, new IntentFilter("NOTIFICATION_PLACES_UPDATED"));

		// Update Places in the Background
		updatePlaces();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Matches the request code passed in setupButtons.
		case PLACE_FILTER_RESULT:
			// There was an interaction with the Place Filter Activity
			// A filter has been updated
			if (resultCode == RESULT_OK) {
				// Reload the Place List to reflect Filter changes
				loadPlacesTable();
			}
			break;
		}

	}

	/** Loads places from the database and processes filters */
	private void loadPlacesTable() {

		// Get Places for the User
		List<Place> places = getExistingPlaces();

		// A new adapter starts with the unfiltered list, so text already in the search bar is not
		// reapplied until it changes.
		listViewAdapter = new PlacesAdapter(this, places);

		placesListView.setAdapter(listViewAdapter);

		final EditText searchBar = (EditText) findViewById(R.id.searchBar);

		// The listener reads the listViewAdapter field at call time, so it always filters the
		// adapter from the latest load.
		searchBar.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Perform the Filtering of Places in the Adapter
				listViewAdapter.getFilter().filter(s);
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Get the place for the selected row
				Place place = listViewAdapter.getItem(position);

				// Launch New Place Entry Activity
				Intent placeEntry = new Intent(getApplicationContext(),
						PlaceEntryActivity.class);

				// The extra key must match the one read by PlaceEntryActivity.
				placeEntry.putExtra("place_id", place.getId());

				startActivity(placeEntry);

			}
		});

		// Show Status TextView if Adapter is empty
		TextView lblStatus = (TextView) findViewById(R.id.lblStatus);

		// Checks the unfiltered sections, so this label means no places exist in the shown
		// categories. lblNoResults separately covers an empty search result.
		if (listViewAdapter.places.size() > 0) {

			lblStatus.setVisibility(View.GONE);
			searchBar.setEnabled(true);

		} else {
			lblStatus.setVisibility(View.VISIBLE);
			searchBar.setEnabled(false);
		}
	}

	// Set the font for this Activity's views
	private void setupFonts() {

		MySurreyApplication app = (MySurreyApplication) getApplication();

		TextView title = (TextView) findViewById(R.id.txtTitle);
		TextView lblStatus = (TextView) findViewById(R.id.lblStatus);
		TextView lblNoResults = (TextView) findViewById(R.id.lblNoResults);

		// Helvetica Neue Condensed Bold
		title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);

		// Georgia Pro Light
		lblStatus.setTypeface(app.GEORGIA_PRO_LIGHT);
		lblNoResults.setTypeface(app.GEORGIA_PRO_LIGHT);

	}

	/** Setup Button/Gestures/Events for this Activity */
	private void setupButtons() {
		ImageButton btnFilter = (ImageButton) findViewById(R.id.btnFilter);

		// Button Click will trigger Place Filter Activity
		btnFilter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Intent for the Place Filter Activity
				Intent placeFilter = new Intent(getApplicationContext(),
						PlaceCategoryFilterActivity.class);

				// The result comes back in onActivityResult under this request code.
				startActivityForResult(placeFilter, PLACE_FILTER_RESULT);

			}
		});
	}

	@Override
	protected void onDestroy() {
		// Unregister Notification Receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				placesSynced);

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.action_refresh:
			// Synchronise Places
			updatePlaces();
			consumed = true;
			break;
		}

		if (!consumed) {
			return super.onOptionsItemSelected(item);
		} else {
			return consumed;
		}
	}

	/** Display the Loading Indicator */
	private void startRefresh() {
		ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
		loadingIndicator.setVisibility(View.VISIBLE);
	}

	/** Hide the Loading Indicator */
	private void stopRefresh() {
		ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
		loadingIndicator.setVisibility(View.GONE);
	}


	/** Update the Places in the Background */
	private void updatePlaces() {
		// The indicator stays visible until the sync broadcast is received.
		startRefresh();
		APIPlaces placeSync = new APIPlaces(this);
		placeSync.synchronisePlaces();
	}

	/**
	 * Get Places set by the user's filters
	 * 
	 * @return - List of Place objects
	 */
	private List<Place> getExistingPlaces() {

		// Building the Query
		String place_category_id_field = PlaceDao.Properties.Category_id.columnName;

		String category_id_field = PlaceCategoryDao.Properties.Id.columnName;

		String show_field = PlaceCategoryDao.Properties.Show.columnName;

		// The table name is written directly in the SQL and must match the category table.
		// Ordering by category id is required because the adapter builds a section from each run
		// of consecutive places with the same category.
		return placeDao.queryBuilder().where(new WhereCondition.StringCondition(
				place_category_id_field + " IN (" +
						"SELECT " + category_id_field + " " +
						"FROM PLACE_CATEGORY " +
						"WHERE " + show_field + "=1)")).orderAsc(PlaceDao.Properties.Category_id).list();
	}

	/**
	 * If the Place Adapter Filter used by the ListView has updated its filter
	 * result the callback is forwarded to this activity and it will update the UI
	 * accordingly
	 */
	public void filterDidUpdate() {

		TextView lblNoResults = (TextView) findViewById(R.id.lblNoResults);

		// This counts sections, not places. Every section holds at least one place, so zero
		// sections means zero matches.
		if (listViewAdapter.filteredPlaces.size() == 0) {
			lblNoResults.setVisibility(View.VISIBLE);

		} else {
			lblNoResults.setVisibility(View.GONE);
		}
	}
}
