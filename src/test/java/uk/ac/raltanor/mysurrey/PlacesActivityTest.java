/*
 * Covers the places screen: places grouped under category headers, searching, a refresh that picks
 * up changed fake API data, the category filter, and a place's entry screen with its opening
 * hours, map, contact buttons, services and floor plans. The screen runs its own sync when opened,
 * and the loading indicator turning GONE marks that sync as announced; tests wait for it before
 * reading the list, because the reload drops what was shown or typed before. allText flattens a
 * view tree into one string so whole opening-hour blocks can be compared in one assertion.
 */
package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.raltanor.mysurrey.AppTestSupport.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import uk.ac.raltanor.mysurrey.Places.PlaceCategoryFilterActivity;
import uk.ac.raltanor.mysurrey.Places.PlaceEntryActivity;
import uk.ac.raltanor.mysurrey.Places.PlaceFloorPlansActivity;
import uk.ac.raltanor.mysurrey.Places.PlaceOpeningHoursView;
import uk.ac.raltanor.mysurrey.Places.PlaceServicesActivity;
import uk.ac.raltanor.mysurrey.Places.PlacesActivity;

@RunWith(RobolectricTestRunner.class)
public class PlacesActivityTest extends AppTestSupport {
    private static ListView list(PlacesActivity places) {
        // A sticky list: headers are read through stickyHeader by row position rather than as
        // rows.
        return stickyList(places, R.id.listView);
    }

    /** Waits until the screen's indicator shows that its sync has been announced. */
    private static void synced(PlacesActivity places) throws Exception {
        waitFor(() -> places.findViewById(R.id.loadingIndicator).getVisibility() == View.GONE);
    }

    private static String header(PlacesActivity places, int position) {
        return stickyHeader(places, R.id.listView, position);
    }

    @Test
    public void placesUnderCategoryHeadersAndSearchNarrows() throws Exception {
        PlacesActivity places = openAsGuest(R.id.btnPlaces, PlacesActivity.class);
        // The screen's own sync reloads the list once announced, which drops a search typed before.
        synced(places);
        ListView list = list(places);
        // Three place rows; the header for a position is its category, so rows 0 and 1 are
        // Buildings and row 2 is Food and Drink.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Buildings", header(places, 0));
        assertEquals("Austin Building", text(row(list, 0), R.id.lblPlaceName));
        assertEquals("Library", text(row(list, 1), R.id.lblPlaceName));
        assertEquals("Food and Drink", header(places, 2));

        EditText search = (EditText) places.findViewById(R.id.searchBar);
        // Neither "Austin Building" nor "Library" contains "ab" as text, so this single hit comes
        // from a field other than the name.
        search.setText("ab");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Austin Building", text(row(list, 0), R.id.lblPlaceName));
        search.setText("hilltop caf");
        // The name check is needed as well as the count, since the previous search also left
        // exactly one row.
        waitFor(() -> list.getAdapter().getCount() == 1 && text(row(list, 0), R.id.lblPlaceName).equals("Hilltop Cafe"));
        search.setText("nowhere");
        waitFor(() -> places.findViewById(R.id.lblNoResults).getVisibility() == View.VISIBLE);
    }

    @Test
    public void refreshAndCategoryFilter() throws Exception {
        PlacesActivity places = openAsGuest(R.id.btnPlaces, PlacesActivity.class);
        synced(places);
        // Renames the second place in the fake API data so the refresh has a visible change to
        // load.
        api.data().getJSONArray("places").getJSONObject(1).put("name", "University Library");
        refresh(places);
        synced(places);
        assertEquals("University Library", text(row(list(places), 1), R.id.lblPlaceName));

        places.findViewById(R.id.btnFilter).performClick();
        PlaceCategoryFilterActivity filter = next(places, PlaceCategoryFilterActivity.class);
        ListView categories = (ListView) filter.findViewById(R.id.listView);
        assertEquals("Food and Drink", text(row(categories, 1), R.id.txtTitle));
        // Tapping Food and Drink turns that category off; after Filter, two rows remain, both
        // under Buildings.
        tap(categories, 1);
        filter.findViewById(R.id.btnFilter).performClick();
        // The filter's result code is passed on by hand so the places screen reloads with the new
        // categories.
        shadowOf(places).receiveResult(new Intent(places, PlaceCategoryFilterActivity.class), shadowOf(filter).getResultCode(), null);
        assertEquals(2, list(places).getAdapter().getCount());
        assertEquals("Buildings", header(places, 1));
    }

    @Test
    public void placeEntryShowsDetailsHoursMapAndItsLists() throws Exception {
        PlacesActivity places = openAsGuest(R.id.btnPlaces, PlacesActivity.class);
        tap(list(places), 0);
        PlaceEntryActivity entry = next(places, PlaceEntryActivity.class);

        assertEquals("Austin Building", text(entry, R.id.txtTitle));
        assertTrue(text(entry, R.id.txtDescription).startsWith("Home of Computer Science"));
        // Expected hours follow the device clock, so the checked string changes with the day: on a
        // Friday it is "8:00 - 18:00", at weekends "Closed", otherwise "8:00 - 21:00".
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String todaysHours = today == Calendar.SATURDAY || today == Calendar.SUNDAY ? "Closed"
                : today == Calendar.FRIDAY ? "8:00 - 18:00" : "8:00 - 21:00";
        assertTrue(allText(entry.findViewById(R.id.todayOpeningHours)).contains(todaysHours));
        // Full hours concatenated with no separators: the block title "Building", Monday to
        // Thursday joined under one time, Friday on its own, then Saturday and Sunday joined as
        // Closed.
        assertEquals("BuildingMONTUEWEDTHU8:00 - 21:00FRI8:00 - 18:00SATSUNClosed", allText(entry.findViewById(R.id.fullOpeningHours)));

        MapView map = (MapView) ((ViewGroup) entry.findViewById(R.id.bottomContainer)).getChildAt(0);
        // The entry's map shows exactly one marker, for this place.
        assertEquals(1, ((ItemizedIconOverlay<?>) map.getOverlays().get(0)).size());

        entry.findViewById(R.id.btnMoreInfo).performClick();
        // More Info toggles: one press shows CLOSE, a second returns to MORE INFO.
        assertEquals("CLOSE", text(entry, R.id.btnMoreInfo));
        entry.findViewById(R.id.btnMoreInfo).performClick();
        assertEquals("MORE INFO", text(entry, R.id.btnMoreInfo));

        entry.findViewById(R.id.btnEmail).performClick();
        // Each contact button starts an intent whose data is the mailto, tel or web address;
        // getNextStartedActivity consumes it, so each check sees only its own button's intent.
        assertEquals("mailto:ab@university.example", shadowOf(entry).getNextStartedActivity().getDataString());
        entry.findViewById(R.id.btnPhone).performClick();
        assertEquals("tel:01234 500200", shadowOf(entry).getNextStartedActivity().getDataString());
        entry.findViewById(R.id.btnWebsite).performClick();
        assertEquals("https://university.example/places/ab", shadowOf(entry).getNextStartedActivity().getDataString());

        entry.findViewById(R.id.btnServices).performClick();
        PlaceServicesActivity services = next(entry, PlaceServicesActivity.class);
        ListView serviceList = (ListView) services.findViewById(R.id.listView);
        assertEquals(1, serviceList.getAdapter().getCount());
        View service = row(serviceList, 0);
        assertEquals("IT Help Desk", text(service, R.id.txtTitle));
        assertTrue(allText(service.findViewById(R.id.openingHours)).contains("9:00 - 17:00"));

        // The floor plans button is pressed on the entry screen while the services screen was
        // started from it; Robolectric still delivers the click.
        entry.findViewById(R.id.btnFloorPlans).performClick();
        PlaceFloorPlansActivity plans = next(entry, PlaceFloorPlansActivity.class);
        ListView planList = (ListView) plans.findViewById(R.id.listView);
        assertEquals("First Floor", text(row(planList, 0), R.id.lblName));
        tap(planList, 1);
        // Row 1 is not the "First Floor" plan, and tapping it must open the file ending ab-0.png.
        assertTrue(shadowOf(plans).getNextStartedActivity().getDataString().endsWith("/files/floorplans/ab-0.png"));
    }

    @Test
    public void openingHoursViewJoinsNeighbouringEqualDays() throws Exception {
        PlacesActivity places = openAsGuest(R.id.btnPlaces, PlacesActivity.class);
        tap(list(places), 1);
        PlaceEntryActivity entry = next(places, PlaceEntryActivity.class);
        PlaceOpeningHoursView full = (PlaceOpeningHoursView) entry.findViewById(R.id.fullOpeningHours);
        // Library: Mon to Fri alike, Sat and Sun alike; the block has no title.
        LinearLayout block = (LinearLayout) full.getChildAt(0);
        // Equal neighbouring days are merged, leaving two rows for the whole week.
        assertEquals(2, block.getChildCount());
        assertEquals("MONTUEWEDTHUFRIOpen 24 hours", allText(block.getChildAt(0)));
        assertEquals("SATSUN9:00 - 18:00", allText(block.getChildAt(1)));
        assertNotNull(full.getChildAt(0));
        // No day may show the word "null", so a missing time does not reach the text.
        assertFalse(allText(full).contains("null"));
    }

    /**
     * Depth first: a TextView gives its own text and is not descended into, a ViewGroup gives its
     * children's text joined with nothing between, and any other view gives "". Rows such as days
     * and times therefore read "SATSUN9:00 - 18:00".
     */
    private static String allText(View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
