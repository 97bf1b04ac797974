/*
 * Turns a scanned touchpoint into a tag ID and opens PlaceEntryActivity with it. The touchpoint
 * can come from an NFC tag delivered by intent, or from a QR code read through the ZXing
 * IntentIntegrator. Both routes pass the scanned text through getTagIDFromUrl and look the ID up
 * in the local TouchPoint table. When a cached row is found, they log a scan event through
 * APITouchPoint with the scan mode and, if authenticated, the current user. NFC tags arrive in the
 * launching intent or through onNewIntent, and QR results arrive through onActivityResult. All of
 * these use touchPointDao, so onCreate must have set it first.
 */
package uk.ac.raltanor.mysurrey.TouchPoint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.raltanor.mysurrey.APIHander.APITouchPoint;
import uk.ac.raltanor.mysurrey.CLSettings;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.TouchPoint;
import uk.ac.raltanor.mysurrey.Database.TouchPointDao;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.Places.PlaceEntryActivity;
import uk.ac.raltanor.mysurrey.R;
import uk.ac.raltanor.mysurrey.User.User;

public class TouchPointActivity extends Activity {

    /**
     * Set once in onCreate from a fresh DaoSession and read only by getExistingTouchpointForID, so
     * any scan handling before that point would hit null.
     */
    private TouchPointDao touchPointDao;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // The layout must be set before setupFonts and the button lookups, because findViewById
        // searches this content view.
        setContentView(R.layout.activity_touchpoints);

        setupFonts();

        // Get the TouchpointDao
        MySurreyApplication app = (MySurreyApplication)getApplication();
        DaoSession daoSession = app.getNewDaoSession();
        touchPointDao = daoSession.getTouchPointDao();

        // Setup cancel button
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Setup qr code button
        Button btnQRCode = (Button) findViewById(R.id.btnScanQR);
        btnQRCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(TouchPointActivity.this);
                // initiateScan launches an external scanner activity; its answer comes back later
                // through onActivityResult, not here.
                integrator.initiateScan();
            }
        });

        // handle incoming nfc intents
        Intent intent = getIntent();
        // Only the intent that created the activity is checked here; tags read while the activity
        // is already running are delivered to onNewIntent instead.
        if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            handleNFCIntent(intent);
        }
    }

    private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication)getApplication();
        TextView title = (TextView)findViewById(R.id.txtTitle);
        TextView heading1 = (TextView)findViewById(R.id.txtHeading1);
        TextView content1 = (TextView)findViewById(R.id.txtContent1);
        TextView heading2 = (TextView)findViewById(R.id.txtHeading2);
        TextView content2 = (TextView)findViewById(R.id.txtContent2);

        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        heading1.setTypeface(app.GEORGIA_PRO_LIGHT);
        content1.setTypeface(app.GEORGIA_PRO_LIGHT);
        heading2.setTypeface(app.GEORGIA_PRO_LIGHT);
        content2.setTypeface(app.GEORGIA_PRO_LIGHT);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("TouchPointActivity", "ON RESUME");

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return this tag's intent rather
        // than the one that first created the activity.
        setIntent(intent);
        handleNFCIntent(intent);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void handleNFCIntent(Intent intent) {

        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);

        if (rawMsgs != null) {
            // Every message is copied into a typed array, but only the first message and its first
            // record are read below.
            NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }

            String tagID = null;

            if(msgs[0] != null) {
                String message = "";
                byte[] payload = msgs[0].getRecords()[0].getPayload();
                // In an NDEF URI or text record the first payload byte is a header (a URI prefix
                // code or a status byte), not text. Dropping it leaves the rest of the URL, and
                // the leading \S* in the pattern accepts a URL whose scheme was abbreviated away.
                for (int b = 1; b < payload.length; b++) { // skip the first byte
                    message += (char) payload[b];
                }

                Log.i("TouchpointActivity", "Tag content: " + message);

                // determine tag id from content
                if(message != null) {
                    tagID = getTagIDFromUrl(message);
                }

                // A tag whose text does not end in the expected "?tagid=" form gives a null ID, so
                // only a toast is shown and nothing is logged or opened.
                if (tagID == null) {
                    Toast.makeText(this, "Invalid Touchpoint. Please scan a valid Touchpoint to continue", Toast.LENGTH_SHORT).show();
                    Log.i("TouchPointActivity", "Not a valid tag");
                } else {
                    Log.i("TouchPointActivity", "Found Tag ID from NFC tag: " + tagID);

                    // Check if touchpoint exists for id in local database cache
                    TouchPoint touchPoint = getExistingTouchpointForID(tagID);

                    // Log scan event request
                    User currentUser = (new CLSettings(this)).currentUser();
                    // A scan of a cached tag is logged either way; a missing or unauthenticated
                    // user is sent as null. A tag that isn't cached has no location to log.
                    if(touchPoint != null && currentUser != null && currentUser.isAuthenticated()) {
                        (new APITouchPoint(this)).logScanEvent(touchPoint.getTouchPointLocation(), APITouchPoint.TouchpointScanMode.NFC, currentUser);
                    } else if(touchPoint != null) {
                        (new APITouchPoint(this)).logScanEvent(touchPoint.getTouchPointLocation(), APITouchPoint.TouchpointScanMode.NFC, null);
                    }

                    // show touchpoint
                    Intent touchpointDataIntent = new Intent(this, PlaceEntryActivity.class);
                    // The extra carries the raw tag ID string, not a database row. The place
                    // screen opens even when the touchpoint is not cached locally; in that case
                    // only the scan logging above is skipped.
                    touchpointDataIntent.putExtra("touchpoint_id", tagID);
                    startActivity(touchpointDataIntent);
                }

            } else {
                // A first message that is null gets the same failure toast as an intent with no
                // NDEF messages at all.
                Toast.makeText(this, "Failed to read Touchpoint data.", Toast.LENGTH_SHORT).show();
                Log.i("TouchPointActivity", "Not a valid tag");
            }
        } else {
            Toast.makeText(this, "Failed to read Touchpoint data.", Toast.LENGTH_SHORT).show();
            Log.i("TouchPointActivity", "Not a valid tag");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that did not come from
        // IntentIntegrator, so results from other activities are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {

            Log.i("TouchPointActivity", "Scan Result: " + scanResult.getContents());

            // determine tag id from result
            String tagID = null;
            String content = scanResult.getContents();
            // A cancelled scan gives a non-null result with null contents, which leaves tagID null
            // and shows the invalid QR toast.
            if(content != null) {
               tagID = getTagIDFromUrl(content);
            }

            if (tagID == null) {
                Toast.makeText(this, "Invalid QR Code. Please scan a valid Touchpoint to continue", Toast.LENGTH_SHORT).show();
                Log.i("TouchPointActivity", "Not a valid tag");
            } else {
                Log.i("TouchPointActivity", "Found Tag ID from QR code: " + tagID);

                // Check if touchpoint exists for id in local database cache
                TouchPoint touchPoint = getExistingTouchpointForID(tagID);

                // Log scan event request
                User currentUser = (new CLSettings(this)).currentUser();
                // Same logging rule as the NFC path, only with the QR scan mode.
                if(touchPoint != null && currentUser != null && currentUser.isAuthenticated()) {
                    (new APITouchPoint(this)).logScanEvent(touchPoint.getTouchPointLocation(), APITouchPoint.TouchpointScanMode.QR, currentUser);
                } else if(touchPoint != null) {
                    (new APITouchPoint(this)).logScanEvent(touchPoint.getTouchPointLocation(), APITouchPoint.TouchpointScanMode.QR, null);
                }

                // show touchpoint
                Intent touchpointDataIntent = new Intent(this, PlaceEntryActivity.class);
                touchpointDataIntent.putExtra("touchpoint_id", tagID);
                startActivity(touchpointDataIntent);
            }

        }
    }

    private String getTagIDFromUrl(String url) {
        String tagID = null;
        if(url != null) {
            String tagRegExStr = "\\S*campus.example/apps/\\?tagid=(\\S+)$";
            // The pattern is compiled again on every call; the escaped question mark matches a
            // literal "?".
            Pattern p = Pattern.compile(tagRegExStr);
            Matcher m = p.matcher(url);
            if (m.find()) {
                tagID = m.group(1);
            }
        }
        return tagID;
    }

    private TouchPoint getExistingTouchpointForID(String touchpointID) {
        List<TouchPoint> touchpoints;
        // Matches on the TagID column, not the primary key, so the string from the URL is compared
        // directly.
        touchpoints = touchPointDao.queryBuilder().where(TouchPointDao.Properties.TagID.eq(touchpointID)).list();
        // An empty result gives null. If several rows share a tag ID, the first one returned wins.
        return touchpoints.size() > 0 ? touchpoints.get(0) : null;
    }

}
