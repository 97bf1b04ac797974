/*
 * Drives the staff directory screens under Robolectric as a guest and checks list order, section
 * headers, favourites, search and the entry screen's buttons, then checks how the staff sync
 * writes to the database. The helpers find a row by the name it shows, tap it and take the
 * activity that the tap started, so each test moves through the screens as a user would. Native
 * graphics mode makes Robolectric decode images into real pixels, and the colour checks on each
 * photo depend on that.
 */
package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.raltanor.mysurrey.AppTestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import uk.ac.raltanor.mysurrey.APIHander.APIStaffDirectory;
import uk.ac.raltanor.mysurrey.Database.StaffDirectory;
import uk.ac.raltanor.mysurrey.Database.StaffDirectoryDao;
import uk.ac.raltanor.mysurrey.Map.MapActivity;
import uk.ac.raltanor.mysurrey.StaffDirectory.StaffDirectoryActivity;
import uk.ac.raltanor.mysurrey.StaffDirectory.StaffEntryActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StaffDirectoryTest extends AppTestSupport {
    private static ListView list(StaffDirectoryActivity directory) {
        return stickyList(directory, R.id.staffList);
    }

    private static String header(StaffDirectoryActivity directory, int position) {
        return stickyHeader(directory, R.id.staffList, position);
    }

    /**
     * Finds the first row whose shown name ends with the surname, since the title and first name
     * come before it. It taps that row and returns the entry activity the tap started. A surname
     * that no row ends with fails the test with an AssertionError naming it, rather than a null
     * further on.
     */
    private static StaffEntryActivity open(StaffDirectoryActivity directory, String surname) throws Exception {
        ListView list = list(directory);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i), R.id.staffName).endsWith(surname)) {
                tap(list, i);
                return next(directory, StaffEntryActivity.class);
            }
        }
        throw new AssertionError(surname + " is not listed");
    }

    /**
     * Reads the centre pixel of the photo on the entry screen and throws ClassCastException if the
     * image view does not hold a BitmapDrawable. Only this one pixel is compared, so the tests
     * tell photos apart by their centre colour.
     */
    private static int photoCentre(StaffEntryActivity entry) {
        Bitmap photo = ((BitmapDrawable) ((ImageView) entry.findViewById(R.id.imgStaffPhoto)).getDrawable()).getBitmap();
        return photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
    }

    @Test
    public void favouritesFirstThenSurnameSectionsAndPrefixSearch() throws Exception {
        StaffDirectoryActivity directory = openAsGuest(R.id.btnStaffDirectory, StaffDirectoryActivity.class);
        ListView list = list(directory);
        // There are four staff: two surnames under D lead the list, then one under E and one under
        // H, so rows 1, 2 and 3 show headers D, E and H.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Dr. Carol Davies", text(row(list, 0), R.id.staffName));
        assertEquals("Prof. Ian Davis", text(row(list, 1), R.id.staffName));
        assertEquals("D", header(directory, 1));
        assertEquals("E", header(directory, 2));
        assertEquals("H", header(directory, 3));

        StaffEntryActivity hughes = open(directory, "Hughes");
        hughes.findViewById(R.id.btnFavourite).performClick();
        assertEquals(View.VISIBLE, hughes.findViewById(R.id.imgFav).getVisibility());
        // Hands the entry's result code back to the directory, as the system would when the entry
        // finishes. The favourite moves to the top, under a Favourites header, only once this
        // result arrives.
        shadowOf(directory).receiveResult(new Intent(directory, StaffEntryActivity.class), shadowOf(hughes).getResultCode(), null);
        assertEquals("Mrs. Grace Hughes", text(row(list(directory), 0), R.id.staffName));
        assertEquals("Favourites", header(directory, 0));

        EditText search = (EditText) directory.findViewById(R.id.searchBar);
        search.setText("nurs");
        // The count is polled with waitFor rather than asserted at once, because the filter may
        // apply after setText returns.
        waitFor(() -> list(directory).getAdapter().getCount() == 1);
        assertEquals("Prof. Ian Davis", text(row(list(directory), 0), R.id.staffName));
        search.setText("e.ev");
        // The first search also left one row, so the name is waited on together with the count;
        // otherwise the earlier result would pass.
        waitFor(() -> list(directory).getAdapter().getCount() == 1
                && text(row(list(directory), 0), R.id.staffName).equals("Mr. Edward Evans"));

        // The search stays applied when an entry returns, and a screen recreated meanwhile takes
        // the result too.
        open(directory, "Evans");
        // The search text is still set, so the list must stay at one row after this result rather
        // than reloading in full.
        shadowOf(directory).receiveResult(new Intent(directory, StaffEntryActivity.class), Activity.RESULT_OK, null);
        waitFor(() -> list(directory).getAdapter().getCount() == 1);
        // This second directory is built on its own, so it has no search text and should list all
        // four rows after it is recreated.
        org.robolectric.android.controller.ActivityController<StaffDirectoryActivity> screen =
                org.robolectric.Robolectric.buildActivity(StaffDirectoryActivity.class).setup();
        open(screen.get(), "Evans");
        screen.recreate();
        shadowOf(screen.get()).receiveResult(new Intent(screen.get(), StaffEntryActivity.class), Activity.RESULT_OK, null);
        assertEquals(4, list(screen.get()).getAdapter().getCount());
    }

    @Test
    public void entryShowsPhotoRoleBiographyAndItsButtons() throws Exception {
        StaffDirectoryActivity directory = openAsGuest(R.id.btnStaffDirectory, StaffDirectoryActivity.class);
        StaffEntryActivity evans = open(directory, "Evans");
        assertEquals("Mr. Edward Evans", text(evans, R.id.txtStaffName));
        assertEquals("Lecturer", text(evans, R.id.txtRole));
        assertTrue(text(evans, R.id.txtDeptFac).contains("Computer Science"));
        assertEquals(Color.rgb(45, 127, 193), photoCentre(evans));
        // The biography is checked in the HTML last loaded into the WebView with a base URL.
        assertTrue(shadowOf((WebView) evans.findViewById(R.id.webBiography)).getLastLoadDataWithBaseURL().data
                .contains("Edward teaches programming."));

        // The email and website buttons each start an activity whose data URI is the entry's
        // address. Each check reads the next started intent straight after its own button is
        // pressed.
        evans.findViewById(R.id.btnEmail).performClick();
        assertEquals("mailto:e.evans@university.example", shadowOf(evans).getNextStartedActivity().getDataString());
        evans.findViewById(R.id.btnWebsite).performClick();
        assertEquals("https://university.example/people/ef11111", shadowOf(evans).getNextStartedActivity().getDataString());

        // The phone button first opens a dialog. Only its positive Call button starts the
        // ACTION_CALL intent with a tel: URI, and idle() runs the queued work from that click
        // before the started activity is read.
        evans.findViewById(R.id.btnPhone).performClick();
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call", call.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(evans).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:01234 500402", dial.getDataString());

        // The location button works the same way through a Show on Map dialog. The map screen gets
        // the place as a latitude extra, which is compared within 0.0001.
        evans.findViewById(R.id.btnLocation).performClick();
        AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Show on Map", location.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        location.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MapActivity map = next(evans, MapActivity.class);
        assertEquals(51.2435, map.getIntent().getDoubleExtra("latitude", 0), 0.0001);

        StaffEntryActivity hughes = open(directory, "Hughes");
        assertEquals(Color.rgb(194, 65, 122), photoCentre(hughes));
        // This entry's phone button is GONE, so no call dialog can be reached from it.
        assertEquals(View.GONE, hughes.findViewById(R.id.btnPhone).getVisibility());
        assertEquals(Color.rgb(150, 150, 150), photoCentre(open(directory, "Davis")));
    }

    @Test
    public void unchangedUpdateIdWritesNothingAndDroppedStaffAreRemoved() throws Exception {
        // Waits for the start-up syncs so the directory is stored before one row is edited by
        // hand. The edited role then shows whether a later sync rewrote that row.
        launch();
        waitForStartupSyncs();
        StaffDirectoryDao dao = session().getStaffDirectoryDao();
        StaffDirectory evans = dao.queryBuilder().where(StaffDirectoryDao.Properties.Username.eq("ef11111")).unique();
        evans.setRole("Changed here");
        dao.update(evans);

        // Clearing the log first stops a message logged by the start-up sync from ending the wait
        // below.
        ShadowLog.clear();
        // This sync finishes in the background, so the test waits for its log line. The role that
        // is still edited afterwards shows that an unchanged updateID writes nothing.
        new APIStaffDirectory(RuntimeEnvironment.getApplication()).synchroniseStaffDirectory();
        waitFor(() -> ShadowLog.getLogsForTag("APIStaffDirectory").stream()
                .anyMatch(l -> l.msg.equals("Staff directory updateID the same")));
        assertEquals("Changed here", session().getStaffDirectoryDao().load(evans.getId()).getRole());

        // Removing one of the four staff changes the directory data, so this sync rewrites it: the
        // count falls to 3, the dropped username is gone, and the role edited by hand is back to
        // the API's value.
        JSONArray staff = api.data().getJSONArray("staff");
        staff.remove(2);
        new APIStaffDirectory(RuntimeEnvironment.getApplication()).synchroniseStaffDirectory();
        waitFor(() -> session().getStaffDirectoryDao().count() == 3);
        assertEquals(0, session().getStaffDirectoryDao().queryBuilder()
                .where(StaffDirectoryDao.Properties.Username.eq("gh22222")).count());
        assertEquals("Lecturer", session().getStaffDirectoryDao().load(evans.getId()).getRole());
    }
}
