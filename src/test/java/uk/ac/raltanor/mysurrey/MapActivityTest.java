/*
 * Exercises the campus map built on osmdroid: the tile provider's zoom range and loading a tile
 * from the bundled tile file, location updates tied to the activity's pause and resume, a search
 * list that mixes places, services and touch points, and centring on a location passed in the
 * intent. The helpers reach into the view tree: the MapView is the first child of its container,
 * and the first overlay is an ItemizedIconOverlay whose first item is the shown marker. Several
 * steps finish asynchronously, so the tests poll with waitFor or idle the main looper before
 * checking.
 */
package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.raltanor.mysurrey.AppTestSupport.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import uk.ac.raltanor.mysurrey.Database.Place;
import uk.ac.raltanor.mysurrey.Database.PlaceService;
import uk.ac.raltanor.mysurrey.Database.TouchPointLocation;
import uk.ac.raltanor.mysurrey.Map.MapActivity;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends AppTestSupport {
    private static MapView mapView(MapActivity map) {
        // Depends on the MapView being the first child of the container; a different layout makes
        // this cast fail.
        return (MapView) ((ViewGroup) map.findViewById(R.id.mapViewContainer)).getChildAt(0);
    }

    private static OverlayItem marker(MapView mapView) {
        // Unchecked cast: if the first overlay is not an ItemizedIconOverlay this throws, and an
        // empty overlay fails on getItem(0).
        return ((ItemizedIconOverlay<OverlayItem>) mapView.getOverlays().get(0)).getItem(0);
    }

    @Test
    public void mapDrawsTilesFromTheFileAroundTheCampusCentre() throws Exception {
        MapActivity map = openAsGuest(R.id.btnMap, MapActivity.class);
        MapTileProviderBase provider = mapView(map).getTileProvider();
        assertEquals(16, provider.getMinimumZoomLevel());
        assertEquals(20, provider.getMaximumZoomLevel());
        assertEquals(256, provider.getTileSource().getTileSizePixels());

        // The tile at zoom 18 that holds the campus centre (51.2433, -0.5895).
        int n = 1 << 18;
        // Standard tile numbering at zoom 18, where n = 262,144 tiles a side: (−0.5895 + 180) /
        // 360 × 262,144 ≈ 130,642.7, and the int cast truncates to column 130,642. The row uses
        // the Mercator formula on the latitude in radians the same way.
        int x = (int) ((-0.5895 + 180) / 360 * n);
        double lat = Math.toRadians(51.2433);
        int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
        MapTile centre = new MapTile(18, x, y);
        // Tiles load asynchronously; getMapTile is polled until the provider holds this one.
        waitFor(() -> provider.getMapTile(centre) != null);
        assertEquals(256, provider.getMapTile(centre).getIntrinsicWidth());

        // The user's location is followed only while the map is on screen.
        org.robolectric.shadows.ShadowLocationManager locations = shadowOf((android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE));
        // The map opened from the dashboard may already be listening, so counts are compared
        // against this baseline rather than zero.
        int following = locations.getRequestLocationUpdateListeners().size();
        org.robolectric.android.controller.ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class).setup();
        assertTrue(locations.getRequestLocationUpdateListeners().size() > following);
        // Pausing must remove exactly this screen's listeners and resuming must add them back.
        screen.pause();
        assertEquals(following, locations.getRequestLocationUpdateListeners().size());
        screen.resume();
        assertTrue(locations.getRequestLocationUpdateListeners().size() > following);
    }

    @Test
    public void searchListsPlacesServicesAndTouchpointsAndShowsTheChosenOne() throws Exception {
        MapActivity map = openAsGuest(R.id.btnMap, MapActivity.class);
        ListView list = stickyList(map, R.id.listView);
        EditText search = (EditText) map.findViewById(R.id.searchBar);

        search.setText("12 ab");
        // The type check as well as the count is needed because the list can briefly hold results
        // of another kind before the new search lands.
        waitFor(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof Place);
        assertEquals("Austin Building", ((Place) list.getAdapter().getItem(0)).getName());
        assertEquals(View.VISIBLE, map.findViewById(R.id.listView).getVisibility());

        search.setText("help");
        // Each search expects its kind of result at a fixed position (service at 1, touch point at
        // 2), so this depends on the adapter's ordering.
        waitFor(() -> list.getAdapter().getItem(1) instanceof PlaceService);
        assertEquals("IT Help Desk", ((PlaceService) list.getAdapter().getItem(1)).getName());

        search.setText("foyer");
        waitFor(() -> list.getAdapter().getItem(2) instanceof TouchPointLocation);
        // Choosing a result must place the marker on it, clear the search text and bring the map
        // back into view.
        tap(list, 2);
        assertEquals("Austin Building Foyer", marker(mapView(map)).getTitle());
        assertEquals(51.2435, marker(mapView(map)).getPoint().getLatitude(), 0.0001);
        assertEquals("", search.getText().toString());
        assertEquals(View.VISIBLE, mapView(map).getVisibility());
    }

    @Test
    public void aLocationPassedInTheIntentIsShownAtTheCentre() throws Exception {
        // The map reads the marker's title and description and its position from these four
        // extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("title", "Dr Carol Davies").putExtra("desc", "12 AB 03")
                .putExtra("latitude", 51.2435).putExtra("longitude", -0.5903);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // Laid out, then drawn once the map has scrolled to the location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View screen = map.getWindow().getDecorView();
        // Drawing the window once into an offscreen bitmap runs a full draw pass, so anything the
        // map applies while drawing is done before the checks.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        OverlayItem marker = marker(mapView(map));
        assertEquals("Dr Carol Davies", marker.getTitle());
        assertEquals(-0.5903, marker.getPoint().getLongitude(), 0.0001);
        assertTrue(mapView(map).getZoomLevel() == 20);
        // The centre tolerance of 0.00002 is five times tighter than the marker's, so the map must
        // sit on the point, not merely near it.
        assertEquals(51.2435, mapView(map).getMapCenter().getLatitude(), 0.00002);
        assertEquals(-0.5903, mapView(map).getMapCenter().getLongitude(), 0.00002);
    }
}
