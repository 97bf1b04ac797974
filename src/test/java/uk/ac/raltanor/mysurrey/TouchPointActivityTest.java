/*
 * Feeds TouchPointActivity NDEF-discovered intents and QR scan results, then checks what happens.
 * For a cached touchpoint, the scan is logged to the API with its location, method and user, and
 * the place screen opens. Content that is not a touchpoint URL shows a toast and starts nothing. A
 * touchpoint that is not cached goes to the place screen by its id and is not logged. Both tests
 * first re-run the touchpoint sync so that every location has its place.
 */
package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.raltanor.mysurrey.AppTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.ac.raltanor.mysurrey.APIHander.APITouchPoint;
import uk.ac.raltanor.mysurrey.Database.TouchPointLocationDao;
import uk.ac.raltanor.mysurrey.Places.PlaceEntryActivity;
import uk.ac.raltanor.mysurrey.TouchPoint.TouchPointActivity;

@RunWith(RobolectricTestRunner.class)
public class TouchPointActivityTest extends AppTestSupport {
    /** The intent that the system sends when an NDEF tag holding this URL is read. */
    private static Intent tag(String url) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(url));
        // Naming the activity lets Robolectric build it straight from this intent. The first test
        // clears the component again so it can check the manifest's own filter.
        intent.setClassName(RuntimeEnvironment.getApplication(), TouchPointActivity.class.getName());
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createUri(url))});
        return intent;
    }

    /**
     * At the first start the touchpoint sync may answer before the places are stored, leaving the
     * locations without their place; the next start's sync joins them.
     */
    private static void syncAgainAfterThePlaces() throws Exception {
        new APITouchPoint(RuntimeEnvironment.getApplication()).synchroniseTouchPoints();
        // Waits until no stored location lacks a place id, so the place screen can be opened from
        // any of them.
        waitFor(() -> session().getTouchPointLocationDao().queryBuilder()
                .where(TouchPointLocationDao.Properties.Place_id.isNull()).count() == 0);
    }

    @Test
    public void nfcTagLogsTheScanAndOpensItsPlace() throws Exception {
        loggedIn();
        syncAgainAfterThePlaces();
        Intent scan = tag("http://campus.example/apps/?tagid=AB-FOYER-2");
        // setComponent and setPackage change this intent in place, so a fresh tag intent is built
        // for the launch below. The lookup checks that the package's NDEF_DISCOVERED filter
        // resolves first to TouchPointActivity.
        assertEquals(TouchPointActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(scan.setComponent(null).setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0)
                .get(0).activityInfo.name);
        TouchPointActivity touchpoints = Robolectric.buildActivity(TouchPointActivity.class, tag("http://campus.example/apps/?tagid=AB-FOYER-2")).setup().get();

        // The scan is logged in the background, hence the wait. locationid is the number of the
        // cached location that matches the URL's tagid, not the tag text, and userid is the
        // signed-in user's.
        waitFor(() -> api.scans().size() == 1);
        JSONObject logged = api.scans().get(0);
        assertEquals(1, logged.getInt("locationid"));
        assertEquals("nfc", logged.getString("scanmethod"));
        assertEquals("1001", logged.getString("userid"));

        // After logging, the activity opens the place of that location.
        PlaceEntryActivity place = next(touchpoints, PlaceEntryActivity.class);
        assertEquals("Austin Building Foyer", text(place, R.id.txtTitle));
        assertEquals("Home of Computer Science, with teaching labs and lecture theatres.", text(place, R.id.txtDescription));
    }

    @Test
    public void qrCodeOfATouchpointOpensItsPlaceAndOtherContentIsInvalid() throws Exception {
        // A barcode scanner app is installed.
        ResolveInfo scannerApp = new ResolveInfo();
        // Robolectric's package manager lists no apps on its own, so the scanner is registered for
        // the SCAN action with the default category, which matches the intent the button starts.
        scannerApp.activityInfo = new ActivityInfo();
        scannerApp.activityInfo.packageName = "com.google.zxing.client.android";
        scannerApp.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scannerApp);
        TouchPointActivity touchpoints = openAsGuest(R.id.btnTouchPoints, TouchPointActivity.class);
        syncAgainAfterThePlaces();
        touchpoints.findViewById(R.id.btnScanQR).performClick();
        // This started intent is kept and passed back as the request in each receiveResult call
        // below.
        Intent scanner = shadowOf(touchpoints).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());

        Intent result = new Intent().putExtra("SCAN_RESULT", "https://campus.example/apps/?tagid=LIB-ENTRANCE")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(touchpoints).receiveResult(scanner, Activity.RESULT_OK, result);
        waitFor(() -> api.scans().size() == 1);
        assertEquals("qr", api.scans().get(0).getString("scanmethod"));
        // With no user signed in, userid is sent as JSON null.
        assertEquals(JSONObject.NULL, api.scans().get(0).get("userid"));
        assertEquals("Library Entrance", text(next(touchpoints, PlaceEntryActivity.class), R.id.txtTitle));

        // A scanned URL with no tagid is refused with a toast, and nothing is started.
        shadowOf(touchpoints).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://example.com/menu"));
        assertEquals("Invalid QR Code. Please scan a valid Touchpoint to continue", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(touchpoints).getNextStartedActivity());

        // An NFC tag with such a URL gets its own toast, worded for a touchpoint rather than a QR
        // code.
        Robolectric.buildActivity(TouchPointActivity.class, tag("http://example.com/other")).setup();
        assertEquals("Invalid Touchpoint. Please scan a valid Touchpoint to continue", ShadowToast.getTextOfLatestToast());

        // A touchpoint that isn't cached yet goes to the place screen, which reports it.
        shadowOf(touchpoints).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://campus.example/apps/?tagid=NEW-TAG"));
        assertEquals("NEW-TAG", shadowOf(touchpoints).getNextStartedActivity().getStringExtra("touchpoint_id"));
        Activity nfc = Robolectric.buildActivity(TouchPointActivity.class, tag("http://campus.example/apps/?tagid=NEW-TAG")).setup().get();
        assertEquals("NEW-TAG", shadowOf(nfc).getNextStartedActivity().getStringExtra("touchpoint_id"));
        // Only the first valid scan was logged; invalid content and the uncached tag, by QR or by
        // NFC, add no scan.
        assertEquals(1, api.scans().size());
    }
}
