/*
 * Shows a detail screen for one place or one touchpoint location, chosen by the intent extra that
 * started it. onCreate looks the record up through DAOs from one session, then setupPlace or
 * setupTouchpointLocation fills the title, description, image, contact buttons and opening hours.
 * Both then build the map with setupMap and drop a single marker with showLocation. setupMap must
 * run first, because showLocation works on the mapView field that setupMap creates. The More info
 * button flips detailViewOpen and animates the summary, map and detail panes between two states.
 */
package uk.ac.raltanor.mysurrey.Places;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import uk.ac.raltanor.mysurrey.APIHander.APIMap;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.Place;
import uk.ac.raltanor.mysurrey.Database.PlaceCategory;
import uk.ac.raltanor.mysurrey.Database.PlaceDao;
import uk.ac.raltanor.mysurrey.Database.PlaceOpeningHours;
import uk.ac.raltanor.mysurrey.Database.TouchPoint;
import uk.ac.raltanor.mysurrey.Database.TouchPointDao;
import uk.ac.raltanor.mysurrey.Database.TouchPointLocation;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;
import uk.ac.raltanor.mysurrey.osmdroid.tileprovider.MBTileProvider;

/**
 * Hosts the place detail screen; the map view is built in code rather than taken from the layout,
 * so it exists only after setupMap has run.
 */
public class PlaceEntryActivity extends Activity implements IRegisterReceiver {
    protected static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Resource proxy shared by the map view and the marker overlay; recreated on each setupMap
     * call.
     */
    private ResourceProxy resProxy;
    /**
     * Null until setupMap adds a new map to the bottom container; showLocation and its layout
     * listener dereference it.
     */
    private MapView mapView;

    private PlaceDao placeDao;
    private TouchPointDao touchPointDao;
    /**
     * Opening hours of a place shown through setupPlace; the touchpoint path keeps its list in a
     * local variable instead.
     */
    private List<PlaceOpeningHours> placeOpeningHours;
    /**
     * Tracks whether the details pane is shown; starts closed and is inverted on every More info
     * tap before the matching animation is chosen.
     */
    private Boolean detailViewOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_entry);

        setupFonts();

        // Both DAOs come from the same session, so place and touchpoint lookups share it.
        MySurreyApplication app = (MySurreyApplication) getApplication();
        DaoSession daoSession = app.getNewDaoSession();
        placeDao = daoSession.getPlaceDao();
        touchPointDao = daoSession.getTouchPointDao();

        //get id from intent extra
        Bundle extras = getIntent().getExtras();
        // With no extras, or with neither key present, only the fonts and the More info handler
        // get set up.
        if (extras != null) {
            // A place_id extra takes precedence; touchpoint_id is only consulted when place_id is
            // absent.
            if (extras.containsKey("place_id")) {
                Long place_id = extras.getLong("place_id");
                Log.i("PlaceEntryActivity", "Loading place with id: " + place_id);
                Place place = getExistingPlaceForID(place_id);
                setupPlace(place);
            } else if (extras.containsKey("touchpoint_id")) {
                // The touchpoint id is a string tag, matched against TagID rather than a numeric
                // key.
                String touchpoint_id = (String) extras.get("touchpoint_id");
                TouchPoint touchPoint = getExistingTouchpointForID(touchpoint_id);
                if (touchPoint == null) {
                    Log.e("PlaceEntryActivity", "Touchpoint not found: " + touchpoint_id);
                    // Closes the screen when the tag matches no stored touchpoint, since there is
                    // nothing to show.
                    finish();
                } else {
                    setupTouchpointLocation(touchPoint.getTouchPointLocation());
                }
            }
        }
    }

    /**
     * Applies the app's typefaces and wires the More info button; it runs before any record is
     * loaded, so the button works whichever path fills the screen.
     */
    private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication) getApplication();

        TextView title = (TextView) findViewById(R.id.txtTitle);
        TextView txtDescription = (TextView) findViewById(R.id.txtDescription);
        Button btnMoreInfo = (Button) findViewById(R.id.btnMoreInfo);

        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        txtDescription.setTypeface(app.HELVETICA_NEUE_REGULAR);
        btnMoreInfo.setTypeface(app.HELVETICA_NEUE_REGULAR);

        btnMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDetailView();
            }
        });
    }

    /**
     * Fills every section from a stored place; place must be non-null, since its name, description
     * and hours are read directly.
     */
    private void setupPlace(final Place place) {
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtDescription = (TextView) findViewById(R.id.txtDescription);

        txtTitle.setText(place.getName());

        // A null or empty description falls back to a fixed message, so the text view is never
        // left blank.
        if (place.getDesc() != null && place.getDesc().length() > 0) {
            txtDescription.setText(place.getDesc());
        } else {
            txtDescription.setText("No description available.");
        }

        setupImage(place);
        setupContactButtons(place);

        PlaceOpeningHoursView todayOpeningHours = (PlaceOpeningHoursView) findViewById(R.id.todayOpeningHours);
        PlaceOpeningHoursView fullOpeningHours = (PlaceOpeningHoursView) findViewById(R.id.fullOpeningHours);
        TextView txtOpeningHours = (TextView) findViewById(R.id.txtOpeningHours);

        placeOpeningHours = place.getOpening_hours();

        // The heading and both hours views are shown or hidden together; with an empty list all
        // three are GONE, so no empty hours section takes space.
        if (placeOpeningHours.size() > 0) {
            txtOpeningHours.setVisibility(View.VISIBLE);
            todayOpeningHours.setVisibility(View.VISIBLE);
            fullOpeningHours.setVisibility(View.VISIBLE);
            todayOpeningHours.setupWithTodayOpeningHours(placeOpeningHours);
            fullOpeningHours.setupWithOpeningHours(placeOpeningHours);
        } else {
            txtOpeningHours.setVisibility(View.GONE);
            todayOpeningHours.setVisibility(View.GONE);
            fullOpeningHours.setVisibility(View.GONE);
        }

        // The map must exist before showLocation adds the marker and centres on the place's
        // coordinates.
        setupMap();

        showLocation(place.getName(), place.getDesc(), place.getLatitude(), place.getLongitude());
    }

    /**
     * Builds the screen for a touchpoint: the title and marker come from the touchpoint itself,
     * while description, contact buttons and hours come from its linked place when there is one.
     */
    private void setupTouchpointLocation(final TouchPointLocation touchpointLocation) {
        Log.i("PlaceEntryActivity", "Setting up Touchpoint");
        final Place place = touchpointLocation.getPlace();

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtDescription = (TextView) findViewById(R.id.txtDescription);

        txtTitle.setText(touchpointLocation.getName());

        // Called before the null check because setupContactButtons itself hides all five buttons
        // when place is null.
        setupContactButtons(place);

        if (place != null) {

            Log.i("PLACE", place.getName());

            if (place.getDesc() != null && place.getDesc().length() > 0) {
                txtDescription.setText(place.getDesc());
            } else {
                txtDescription.setText("No description available.");
            }

            // The touchpoint's own image wins; the place image is requested only when the
            // touchpoint has no URL. Because setupImage returns true as soon as a load is started,
            // the choice is made on URL presence, not on whether the download succeeds.
            if (!setupImage(touchpointLocation)) {
                setupImage(place);
            }

            PlaceOpeningHoursView todayOpeningHours = (PlaceOpeningHoursView) findViewById(R.id.todayOpeningHours);
            PlaceOpeningHoursView fullOpeningHours = (PlaceOpeningHoursView) findViewById(R.id.fullOpeningHours);
            TextView txtOpeningHours = (TextView) findViewById(R.id.txtOpeningHours);

            List<PlaceOpeningHours> openingHours = place.getOpening_hours();

            if (openingHours.size() > 0) {
                txtOpeningHours.setVisibility(View.VISIBLE);
                todayOpeningHours.setVisibility(View.VISIBLE);
                fullOpeningHours.setVisibility(View.VISIBLE);
                todayOpeningHours.setupWithTodayOpeningHours(openingHours);
                fullOpeningHours.setupWithOpeningHours(openingHours);
            } else {
                txtOpeningHours.setVisibility(View.GONE);
                todayOpeningHours.setVisibility(View.GONE);
                fullOpeningHours.setVisibility(View.GONE);
            }
        } else {
            // With no linked place there are no hours or contact details, so only the touchpoint
            // image is tried.
            txtDescription.setText("No description available.");
            setupImage(touchpointLocation);
        }

        setupMap();
        // The marker uses the touchpoint's own coordinates, not those of the linked place.
        showLocation(touchpointLocation.getName(), "", touchpointLocation.getLatitude(), touchpointLocation.getLongitude());
    }

    /**
     * Creates a fresh map view backed by the offline MBTiles file, sized to the tile source's
     * pixel size, with zoom buttons and multi-touch on. It starts at zoom 16 on a fixed default
     * centre, which showLocation then overrides with zoom 20 and the target point.
     */
    private void setupMap() {
        resProxy = new DefaultResourceProxyImpl(this);

        File file = getMapFile();
        MBTileProvider provider = new MBTileProvider(this, file);
        mapView = new MapView(this, provider.getTileSource().getTileSizePixels(), resProxy, provider);
        mapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        IMapController controller = mapView.getController();
        controller.setZoom(16);
        controller.setCenter(new GeoPoint(51.2433, -0.5895));

        RelativeLayout mapContainer = (RelativeLayout) findViewById(R.id.bottomContainer);
        mapContainer.addView(mapView);
    }

    private File getMapFile() {
        // The tiles file lives in the external cache directory; it is copied from the app's assets
        // on first use and reused on later opens until that cache is cleared.
        File mapFile = new File(getExternalCacheDir() + "/MySurrey-Retina.mbtiles");

        // Set up the MBTiles file if required
        if (!mapFile.exists()) {
            Log.i("MapActivity", "Creating map file");
            try {
                APIMap.copyMapAsset(this, mapFile);
            } catch (Exception e) {
                // A failed copy is rethrown unchecked, so the activity fails instead of building a
                // map without tiles.
                throw new RuntimeException(e);
            }

            Log.i("MapActivity", "Finished creating map file");
        }

        return mapFile;
    }


    /**
     * Replaces whatever overlays the map has with one marker for the given point. Tapping the
     * marker shows its title as a long toast; long presses are not handled.
     */
    public void showLocation(String title, String desc, final double latitude, final double longitude) {
        //Clear all overlay on map
        mapView.getOverlays().clear();

        // The overlay
        List<OverlayItem> items = new ArrayList<OverlayItem>();
        OverlayItem overlayItem = new OverlayItem(title, "", new GeoPoint(latitude, longitude));

        // The overlay's default marker image is replaced with the app's map_marker drawable.
        overlayItem.setMarker(getResources().getDrawable(R.drawable.map_marker));
        items.add(overlayItem);

        //the overlay
        final ItemizedOverlay<OverlayItem> markerOverlay = new ItemizedIconOverlay<OverlayItem>(items,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                        Toast.makeText(PlaceEntryActivity.this, item.getTitle(), Toast.LENGTH_LONG).show();
                        return true; // We 'handled' this event.
                    }

                    @Override
                    public boolean onItemLongPress(final int index, final OverlayItem item) {
                        // Returning false leaves long presses unconsumed, so other handlers on the
                        // map still see them.
                        return false;
                    }
                }, resProxy);
        mapView.getOverlays().add(markerOverlay);

        // Zoom is applied now, while centring waits for the first layout pass handled below.
        mapView.getController().setZoom(20);
        // Re-centre the map on the location once layout has completed
        ViewTreeObserver vto = mapView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener so we don't get any more callbacks
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older releases
                    // only have the deprecated removeGlobalOnLayoutListener. Removing the listener
                    // after its first call stops later layout passes from re-centring the map
                    // while the user pans.
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // latitude and longitude are final parameters captured by the listener, so it
                // centres on the point passed to this particular call.
                mapView.getController().setCenter(new GeoPoint(latitude, longitude));
            }
        });
    }

    /**
     * Picks the place's own image URL, falling back to its category's default image; with neither,
     * or only empty strings, no request is made and the image view keeps its current content. For
     * example, a place with an empty image_url in a category that has a default image shows the
     * category image.
     */
    private void setupImage(final Place place) {
        // set image
        final ImageView placeImage = (ImageView) findViewById(R.id.placeImage);

        String photoURL = null;
        PlaceCategory category = place.getPlaceCategory();

        if (place.getImage_url() != null && place.getImage_url().length() > 0) {
            photoURL = place.getImage_url();
        } else if (category != null) {
            photoURL = category.getDefault_image();
        }

        if (photoURL != null && photoURL.length() > 0) {
            // The bitmap arrives asynchronously; a null bitmap leaves the view unchanged.
            UrlImageViewHelper.loadUrlDrawable(PlaceEntryActivity.this, photoURL, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap bitmap, String url, boolean loadedFromCache) {
                    if (bitmap != null) {
                        placeImage.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Starts loading the touchpoint's image and returns true whenever a non-empty URL exists,
     * before the load finishes; it returns false only for a null or empty URL, which lets the
     * caller fall back to the place image.
     */
    private Boolean setupImage(final TouchPointLocation touchpointLocation) {
        Boolean hasImage = false;
        // set image
        final ImageView placeImage = (ImageView) findViewById(R.id.placeImage);

        String photoURL = touchpointLocation.getImage_url();

        if (photoURL != null && photoURL.length() > 0) {
            UrlImageViewHelper.loadUrlDrawable(PlaceEntryActivity.this, photoURL, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap bitmap, String url, boolean loadedFromCache) {
                    if (bitmap != null) {
                        placeImage.setImageBitmap(bitmap);
                    }
                }
            });

            hasImage = true;
        }

        return hasImage;
    }

    /**
     * Shows each contact action only when its field on the place is non-empty, and hides all five
     * when place is null. The listeners capture place, so each tap reads its values at click time.
     */
    private void setupContactButtons(final Place place) {
        final ImageButton btnEmail = (ImageButton) findViewById(R.id.btnEmail);
        final ImageButton btnPhone = (ImageButton) findViewById(R.id.btnPhone);
        final ImageButton btnWebsite = (ImageButton) findViewById(R.id.btnWebsite);
        final ImageButton btnServices = (ImageButton) findViewById(R.id.btnServices);
        final ImageButton btnFloorPlans = (ImageButton) findViewById(R.id.btnFloorPlans);

        if (place == null) {
            btnEmail.setVisibility(View.GONE);
            btnPhone.setVisibility(View.GONE);
            btnWebsite.setVisibility(View.GONE);
            btnServices.setVisibility(View.GONE);
            btnFloorPlans.setVisibility(View.GONE);
        } else {
            //email
            if (place.getEmail() == null || place.getEmail().length() == 0) {
                btnEmail.setVisibility(View.GONE);
            } else {
                btnEmail.setVisibility(View.VISIBLE);
                btnEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored address is appended to the mailto: scheme and handed to
                        // whichever app handles that URI.
                        Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + place.getEmail()));
                        startActivity(emailIntent);
                    }
                });
            }

            //phone
            if (place.getPhone() == null || place.getPhone().length() == 0) {
                btnPhone.setVisibility(View.GONE);
            } else {
                btnPhone.setVisibility(View.VISIBLE);
                btnPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same pattern with the tel: scheme; ACTION_VIEW asks the handling app to
                        // show the number rather than place the call.
                        Intent phoneIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + place.getPhone()));
                        startActivity(phoneIntent);
                    }
                });
            }

            //website
            if (place.getUrl() == null || place.getUrl().length() == 0) {
                btnWebsite.setVisibility(View.GONE);
            } else {
                btnWebsite.setVisibility(View.VISIBLE);
                btnWebsite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("PlaceEntryActivity", "Opening URL: " + place.getUrl());
                        // The stored URL is parsed as it is, so it needs its own scheme for a
                        // browser to handle it.
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(place.getUrl()));
                        startActivity(websiteIntent);
                    }
                });
            }

            //services
            if (place.getServices() == null || place.getServices().size() == 0) {
                btnServices.setVisibility(View.GONE);
            } else {
                btnServices.setVisibility(View.VISIBLE);
                btnServices.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The place id travels under the place_id key for the next screen to load
                        // its services.
                        Intent servicesIntent = new Intent(getApplicationContext(), PlaceServicesActivity.class);
                        servicesIntent.putExtra("place_id", place.getId());
                        startActivity(servicesIntent);
                    }
                });
            }

            //floor plans
            if (place.getFloor_plans() == null || place.getFloor_plans().size() == 0) {
                btnFloorPlans.setVisibility(View.GONE);
            } else {
                btnFloorPlans.setVisibility(View.VISIBLE);
                btnFloorPlans.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent floorplanIntent = new Intent(getApplicationContext(), PlaceFloorPlansActivity.class);
                        // PlaceFloorPlansActivity reads this place_id extra and finishes when it
                        // is missing.
                        floorplanIntent.putExtra("place_id", place.getId());
                        startActivity(floorplanIntent);
                    }
                });
            }
        }
    }

    /**
     * Returns the first place whose id matches, or null when none does; setupPlace needs a match.
     */
    private Place getExistingPlaceForID(Long placeID) {
        List<Place> places = placeDao.queryBuilder()
                .where(PlaceDao.Properties.Id.eq(placeID))
                .list();

        if (places.size() > 0) {
            return places.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the first touchpoint whose TagID equals the scanned tag string, or null; onCreate
     * finishes the activity on null.
     */
    private TouchPoint getExistingTouchpointForID(String touchpointID) {
        List<TouchPoint> touchpoints = touchPointDao.queryBuilder()
                .where(TouchPointDao.Properties.TagID.eq(touchpointID))
                .list();

        if (touchpoints.size() > 0) {
            return touchpoints.get(0);
        } else {
            return null;
        }
    }

    /**
     * Flips detailViewOpen and animates four views together over 300 ms, choosing the open or
     * close targets from the new value.
     */
    private void toggleDetailView() {
        final Button btnMoreInfo = (Button) findViewById(R.id.btnMoreInfo);
        final RelativeLayout topContainer = (RelativeLayout) findViewById(R.id.topContainer);
        final LinearLayout placeSummaryContainer = (LinearLayout) findViewById(R.id.placeSummaryContainer);
        final RelativeLayout mapContainer = (RelativeLayout) findViewById(R.id.bottomContainer);
        final ScrollView placeDetailsContainer = (ScrollView) findViewById(R.id.placeDetailsContainer);
        final LinearLayout placeDetails = (LinearLayout) findViewById(R.id.placeDetails);
        final PlaceOpeningHoursView todayOpeningHours = (PlaceOpeningHoursView) findViewById(R.id.todayOpeningHours);


        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) placeDetailsContainer.getLayoutParams();
        // The details scroll view is pushed down by the summary's current height, so it sits right
        // below the summary; this is recomputed on each toggle because heights are only known
        // after layout.
        layoutParams.topMargin = placeSummaryContainer.getHeight();
        placeDetailsContainer.setLayoutParams(layoutParams);

        detailViewOpen = !detailViewOpen;
        AnimatorSet set = new AnimatorSet();

        if (detailViewOpen) {
            btnMoreInfo.setText("CLOSE");

            // Opening slides the top container and the summary up by the top container's height,
            // pushes the map down by its own height and fades the details in. For example, with a
            // 400 px top container and a 600 px map, the first two move to -400 and the map to
            // 600.
            set.playTogether(
                    ObjectAnimator.ofFloat(topContainer, "translationY", -topContainer.getHeight()),
                    ObjectAnimator.ofFloat(placeSummaryContainer, "translationY", -topContainer.getHeight()),
                    ObjectAnimator.ofFloat(mapContainer, "translationY", mapContainer.getHeight()),
                    ObjectAnimator.ofFloat(placeDetails, "alpha", 1f)
            );
        } else {
            btnMoreInfo.setText("MORE INFO");

            // Closing returns all three translations to 0 and fades the details back to fully
            // transparent.
            set.playTogether(
                    ObjectAnimator.ofFloat(topContainer, "translationY", 0),
                    ObjectAnimator.ofFloat(placeSummaryContainer, "translationY", 0),
                    ObjectAnimator.ofFloat(mapContainer, "translationY", 0),
                    ObjectAnimator.ofFloat(placeDetails, "alpha", 0f)
            );
        }

        set.setDuration(300).start();
    }
}
