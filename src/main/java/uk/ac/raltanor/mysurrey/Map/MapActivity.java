/*
 * Shows a map drawn from a local MBTiles file, with a search list of places, place services and
 * touchpoint locations loaded from the database. onCreate opens a new DAO session, then setupMap
 * builds the map view, its tile provider and a my-location overlay, and loadSearchTable fills a
 * filterable list adapter. Typing in the search bar swaps the map for the list. Tapping a result,
 * a result returned for MAP_LOCATIONS_REQUEST, and starting with location extras all end in
 * showLocation, which marks one point and zooms in. Location tracking is switched on in onResume
 * and off in onPause.
 */
package uk.ac.raltanor.mysurrey.Map;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.ac.raltanor.mysurrey.APIHander.APIMap;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.Place;
import uk.ac.raltanor.mysurrey.Database.PlaceDao;
import uk.ac.raltanor.mysurrey.Database.PlaceService;
import uk.ac.raltanor.mysurrey.Database.PlaceServiceDao;
import uk.ac.raltanor.mysurrey.Database.TouchPointLocation;
import uk.ac.raltanor.mysurrey.Database.TouchPointLocationDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;
import uk.ac.raltanor.mysurrey.osmdroid.tileprovider.MBTileProvider;

public class MapActivity extends Activity implements IRegisterReceiver {

    /**
     * A fresh session is obtained from the application in onCreate; the three DAOs below come from
     * it and are used only by the query helpers at the end.
     */
    private DaoSession daoSession;
    private PlaceDao placeDao;
    private PlaceServiceDao placeServiceDao;
    private TouchPointLocationDao touchpointLocationDao;

    private StickyListHeadersListView mapListView;
    /**
     * Kept as a field because the search watcher filters it and the item click handler reads items
     * back from it by position.
     */
    private MapAdapter listViewAdapter;

    private MapView mapView;
    private ResourceProxy resProxy;
    /**
     * Created in setupMap, which onCreate runs before onResume, so onResume and onPause can use it
     * without a null check.
     */
    private MyLocationNewOverlay locationOverlay;

    /**
     * Request code matched in onActivityResult; only results that carry this code are acted on.
     */
    static final int MAP_LOCATIONS_REQUEST = 122;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        mapListView = (StickyListHeadersListView) findViewById(R.id.listView);

        MySurreyApplication app = (MySurreyApplication) getApplication();

        daoSession = app.getNewDaoSession();

        placeDao = daoSession.getPlaceDao();
        placeServiceDao = daoSession.getPlaceServiceDao();
        touchpointLocationDao = daoSession.getTouchPointLocationDao();

        // setupMap must run before loadSearchTable, because it uses mapView. setupMap also shows
        // a location passed in the intent, once the map has its size.
        setupMap();
        setupFonts();
        loadSearchTable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates run only while the map is on screen; the overlay made in setupMap
        // starts them here.
        locationOverlay.enableMyLocation();
    }

    @Override
    protected void onPause() {
        locationOverlay.disableMyLocation();
        super.onPause();
    }

    private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication) getApplication();

        TextView title = (TextView) findViewById(R.id.txtTitle);

        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
    }

    private void setupMap() {
        resProxy = new DefaultResourceProxyImpl(this);

        File file = getMapFile();

        MBTileProvider provider = new MBTileProvider(this, file);
        // The tile size given to the map view is read from the provider's own tile source, so it
        // matches the tiles stored in the file.
        mapView = new MapView(this, provider.getTileSource().getTileSizePixels(), resProxy, provider);

        mapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        final IMapController controller = mapView.getController();
        // Zoom 18 is the starting level; showLocation raises it to 20 when a point is marked.
        controller.setZoom(18);

        // Centring waits for the first layout, when the view has its size. The listener removes
        // itself, so later layouts do not reset the centre. A location passed in the intent is
        // centred instead of the campus.
        ViewTreeObserver vto = mapView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
                // earlier spelling of the same call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                Bundle extras = getIntent().getExtras();
                // A title extra is what marks the intent as carrying a location; coordinate extras
                // that are missing read as 0.0.
                if (extras != null && extras.getString("title") != null) {
                    showLocation(extras.getString("title"), extras.getString("desc"), extras.getDouble("latitude"), extras.getDouble("longitude"));
                } else {
                    // Without location extras the map centres on this fixed point.
                    mapView.getController().setCenter(new GeoPoint(51.2433, -0.5895));
                }
            }
        });

        RelativeLayout mapContainer = (RelativeLayout) findViewById(R.id.mapViewContainer);
        mapContainer.addView(mapView);

        Log.i("MapActivity", "Setting up map location");
        // Follow mode is off, so location updates do not move the map, and an accuracy circle is
        // drawn around each fix.
        locationOverlay = new MyLocationNewOverlay(this, mapView);
        locationOverlay.disableFollowLocation();
        locationOverlay.setDrawAccuracyEnabled(true);
        // The runnable runs once, on the first fix. The box takes north 51.2661, east -0.582,
        // south 51.2324, west -0.6146, so a fix at 51.25, -0.60 lies inside and the map animates
        // there, while a fix outside the box leaves the view unchanged.
        locationOverlay.runOnFirstFix(new Runnable() {
            @Override
            public void run() {
                BoundingBoxE6 bounds = new BoundingBoxE6(51.2661, -0.582, 51.2324, -0.6146);
                GeoPoint myLocation = locationOverlay.getMyLocation();

                if (myLocation != null && bounds.contains(myLocation)) {
                    controller.animateTo(locationOverlay.getMyLocation());
                }
            }
        });
        // Tracking does not start when the overlay is added; it starts only in onResume.
        mapView.getOverlayManager().add(locationOverlay);
    }

    public void showLocation(String title, String desc, double latitude, double longitude) {
        // Clearing the overlay list first leaves at most one marker on the map, since each call
        // adds a fresh marker overlay.
        mapView.getOverlays().clear();

        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        // The snippet passed is empty, and the title is what later becomes the toast text on a
        // tap.
        OverlayItem overlayItem = new OverlayItem(title, "", new GeoPoint(latitude, longitude));
        overlayItem.setMarker(getResources().getDrawable(R.drawable.map_marker));
        items.add(overlayItem);

        ItemizedOverlay<OverlayItem> markerOverlay = new ItemizedIconOverlay<OverlayItem>(
                items,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                        Toast.makeText(MapActivity.this, item.getTitle(), Toast.LENGTH_LONG).show();
                        return true; // We 'handled' this event.
                    }

                    @Override
                    public boolean onItemLongPress(final int index, final OverlayItem item) {
                        // Returning false leaves long presses to other overlays and to the map.
                        return false;
                    }
                }, resProxy);
        mapView.getOverlays().add(markerOverlay);
        // The zoom is set before the animation starts, so the move ends close in on the marked
        // point.
        mapView.getController().setZoom(20);
        mapView.getController().animateTo(new GeoPoint(latitude, longitude));
    }

    private File getMapFile() {
        // The tile file lives under a fixed name in the app's external cache directory and is
        // copied there when it is first needed.
        File f = new File(getExternalCacheDir() + "/MySurrey-Retina.mbtiles");

        if (!f.exists()) {
            Log.i("MapActivity", "Creating map file");

            try {
                // The copy runs inside onCreate, so the first launch waits for it; later launches
                // find the file and skip this block.
                APIMap.copyMapAsset(this, f);
            } catch (Exception e) {
                // Any copy failure is rethrown unchecked, so onCreate fails instead of building a
                // map with no tiles.
                throw new RuntimeException(e);
            }

            Log.i("MapActivity", "Finished creating map file");
        }

        return f;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MAP_LOCATIONS_REQUEST:
                // Only RESULT_OK with this request code moves the map; any other result leaves it
                // as it was, and coordinate extras that are missing default to 0.
                if (resultCode == RESULT_OK) {
                    // The user selected a location.

                    String title = data.getStringExtra("title");
                    String desc = data.getStringExtra("desc");
                    double latitude = data.getDoubleExtra("latitude", 0);
                    double longitude = data.getDoubleExtra("longitude", 0);

                    showLocation(title, desc, latitude, longitude);
                }

                break;
        }
    }

    private void loadSearchTable() {
        List<Place> places = getExistingPlaces();
        List<PlaceService> placeServices = getExistingPlaceServices();
        List<TouchPointLocation> touchpointLocations = getExistingTouchpointLocations();
        listViewAdapter = new MapAdapter(this, places, placeServices, touchpointLocations);
        mapListView.setAdapter(listViewAdapter);

        final EditText searchBar = (EditText) findViewById(R.id.searchBar);

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty search shows the map and hides the list, while any text does the
                // reverse; the filter runs on every change, including a change back to empty.
                if (s.length() == 0) {
                    mapListView.setVisibility(View.INVISIBLE);
                    mapView.setVisibility(View.VISIBLE);
                } else {
                    mapListView.setVisibility(View.VISIBLE);
                    mapView.setVisibility(View.INVISIBLE);
                }

                listViewAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mapListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the list view, and the item is looked up through the
                // same adapter that supplied the rows.
                Object mapLocation = listViewAdapter.getItem(position);

                String title = "";
                double latitude, longitude;

                // Classes are compared exactly, so an item whose class is not exactly one of the
                // three entity types reaches the final branch and the tap is ignored.
                if (mapLocation.getClass() == Place.class) {
                    Place p = (Place) mapLocation;
                    title = p.getName();
                    latitude = p.getLatitude();
                    longitude = p.getLongitude();
                } else if (mapLocation.getClass() == PlaceService.class) {
                    PlaceService s = (PlaceService) mapLocation;
                    title = s.getName();
                    // A service is placed at the coordinates of its parent place.
                    latitude = s.getPlace().getLatitude();
                    longitude = s.getPlace().getLongitude();
                } else if (mapLocation.getClass() == TouchPointLocation.class) {
                    TouchPointLocation t = (TouchPointLocation) mapLocation;
                    title = t.getName();
                    latitude = t.getLatitude();
                    longitude = t.getLongitude();
                } else {
                    return;
                }

                showLocation(title, null, latitude, longitude);
                mapListView.setVisibility(View.INVISIBLE);
                mapView.setVisibility(View.VISIBLE);
                // Clearing the search bar also fires the text watcher, which runs the filter with
                // empty text and keeps the map showing.
                searchBar.setText("");
            }
        });
    }

    /**
     * Each of these three helpers loads every row of one table, sorted by name ascending, into a
     * list for the adapter.
     */
    private List<Place> getExistingPlaces() {
        // Query for existing places and return
        return placeDao.queryBuilder().orderAsc(PlaceDao.Properties.Name).list();
    }

    private List<PlaceService> getExistingPlaceServices() {
        // Query for existing place services and return
        return placeServiceDao.queryBuilder().orderAsc(PlaceServiceDao.Properties.Name).list();
    }

    private List<TouchPointLocation> getExistingTouchpointLocations() {
        // Query for existing touchpoint locations and return
        return touchpointLocationDao.queryBuilder().orderAsc(TouchPointLocationDao.Properties.Name).list();
    }
}
