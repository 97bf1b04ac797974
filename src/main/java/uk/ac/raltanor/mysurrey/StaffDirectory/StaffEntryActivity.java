/*
 * Shows one staff directory record, looked up by the "staff_id" long extra of the launching intent
 * through DAOs from a fresh session taken from the application. onCreate stores the record in the
 * staffDirectory field and passes it to setStaff, which fills the name, role, department and
 * biography views, draws a circular photo and wires the action buttons. The email, phone and
 * website buttons appear only when their field has text. The location button appears only when a
 * word of the location matches a place's building short name. Toggling favourite writes the record
 * back through the DAO and sets RESULT_OK for the caller.
 */
package uk.ac.raltanor.mysurrey.StaffDirectory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.List;

import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.Place;
import uk.ac.raltanor.mysurrey.Database.PlaceDao;
import uk.ac.raltanor.mysurrey.Database.StaffDirectory;
import uk.ac.raltanor.mysurrey.Database.StaffDirectoryDao;
import uk.ac.raltanor.mysurrey.Map.MapActivity;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class StaffEntryActivity extends Activity {

    /**
     * Both DAOs come from the session opened in onCreate: staffDirectoryDao serves the id lookup
     * and the favourite update, placeDao the building lookup.
     */
    private StaffDirectoryDao staffDirectoryDao;
    private PlaceDao placeDao;
    /**
     * Set once in onCreate; updateStaffFavourite reads this field rather than a parameter, so it
     * must be the same object that setStaff and the favourite button work on.
     */
    private StaffDirectory staffDirectory; // Staff Member being displayed by this activity

    /**
     * Fonts are applied before any data is bound. With no extras the activity ends with
     * RESULT_CANCELED; with extras but no "staff_id" key nothing is loaded and the inflated layout
     * is left as it is.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staffdirectory_entry);

        MySurreyApplication app = (MySurreyApplication) getApplication();
        DaoSession daoSession = app.getNewDaoSession();
        staffDirectoryDao = daoSession.getStaffDirectoryDao();
        placeDao = daoSession.getPlaceDao();
        setupFonts();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("staff_id")) {
                // getLong returns a primitive, which is boxed to Long for the id query.
                Long staff_id = extras.getLong("staff_id");
                Log.i("StaffEntryActivity", "Displaying staff entry with id: "+staff_id);
                staffDirectory = getExistingStaffMemberForID(staff_id);
                setStaff(staffDirectory);
            }
        } else {
            Log.e("StaffEntryActivity", "No staff entry provided");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Typefaces are fields held on the application object: the bold condensed face for title and
     * name, the light face for role and department lines.
     */
    private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication) getApplication();
        TextView txtStaffName = (TextView) findViewById(R.id.txtStaffName);
        TextView txtRole = (TextView) findViewById(R.id.txtRole);
        TextView txtDeptFac = (TextView) findViewById(R.id.txtDeptFac);
        TextView title = (TextView) findViewById(R.id.txtTitle);

        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        txtStaffName.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        txtRole.setTypeface(app.GEORGIA_PRO_LIGHT);
        txtDeptFac.setTypeface(app.GEORGIA_PRO_LIGHT);
    }

    /**
     * The favourite marker is removed from layout (GONE) rather than hidden, so it takes no space
     * when unset; called on first display and after every toggle.
     */
    private void updateStaffFavourite() {
        ImageView imgFav = (ImageView) findViewById(R.id.imgFav);
        if (staffDirectory.getFavourite()) {
            imgFav.setVisibility(View.VISIBLE);
        } else {
            imgFav.setVisibility(View.GONE);
        }
    }

    /**
     * Photo and buttons are set up before the text views, and the biography is rendered last into
     * the WebView.
     */
    private void setStaff(StaffDirectory staff) {
        TextView txtStaffName = (TextView) findViewById(R.id.txtStaffName);
        TextView txtRole = (TextView) findViewById(R.id.txtRole);
        TextView txtDeptFac = (TextView) findViewById(R.id.txtDeptFac);
        WebView webBiography = (WebView) findViewById(R.id.webBiography);

        setupPhoto(staff);
        setupButtons(staff);

        txtStaffName.setText(getName(staff));
        updateStaffFavourite();
        // A null or empty role falls back to "Unknown Role".
        if (staff.getRole() != null && staff.getRole().length() != 0) {
            txtRole.setText(staff.getRole());
        } else {
            txtRole.setText("Unknown Role");
        }

        txtDeptFac.setText(getDeptFac(staff));

        String bio = staff.getBio();
        // The literal text "null" in any case, such as "NULL", is also treated as no biography.
        if (bio == null || bio.length() == 0 || bio.equalsIgnoreCase("null")) {
            bio = "No Biography Available.";
        }
        // The style block is inlined in the head; the biography is inserted as raw HTML, so any
        // markup it holds is rendered.
        String css = "<style type=\"text/css\">body { font-family: \"HelveticaNeue\"; font-size: 12; margin: 0; padding: 15;}</style>";
        String profileHTML = "<html><head>"+css+"</head><body>" + bio + "</body</html>";
        // A transparent background lets the activity layout show behind the biography text.
        webBiography.setBackgroundColor(Color.TRANSPARENT);
        // An empty base URL, UTF-8 encoding and no history URL; the page exists only as this
        // string.
        webBiography.loadDataWithBaseURL("",profileHTML, "text/html", "utf-8", null);
    }

    /**
     * Example: title "Dr", first name "Jane", surname "Smith" gives "Dr. Jane Smith"; with no
     * title it gives "Jane Smith". The surname is appended without a null or empty check.
     */
    private String getName(StaffDirectory staff) {
        StringBuilder name = new StringBuilder();
        if (staff.getPersonal_title() != null && staff.getPersonal_title().length() > 0) {
            name.append(staff.getPersonal_title()).append(". ");
        }
        if (staff.getFirstname() != null && staff.getFirstname().length() > 0) {
            name.append(staff.getFirstname()).append(" ");
        }
        name.append(staff.getSurname());

        return name.toString();
    }

    /**
     * A null or empty department or faculty is replaced by "Unknown" before the fixed wording is
     * joined, e.g. department "Physics" with a null faculty puts "Unknown" in the faculty slot.
     */
    private String getDeptFac(StaffDirectory staff) {
        String department = staff.getDepartment();
        String faculty = staff.getFaculty();
        if (department == null || department.length() == 0) {
            department = "Unknown";
        }
        if (faculty == null || faculty.length() == 0) {
            faculty = "Unknown";
        }

        return department + " Department, " + faculty +" Facutly";
    }

    /**
     * The full image URL is preferred over the thumbnail. The placeholder is decoded and made
     * circular synchronously, so a photo shows before any download; if both URLs are empty the
     * placeholder stays.
     */
    private void setupPhoto(StaffDirectory staff) {
        final ImageView imgStaffPhoto = (ImageView) findViewById(R.id.imgStaffPhoto);

        int placeholderImage = getPlaceholderImage(staff);

        String staffImage;
        if (staff.getFull_image() != null && staff.getFull_image().length() > 0) {
            staffImage = staff.getFull_image();
        } else {
            staffImage = staff.getThumbnail_image();
        }

        // Decode placeholder image (before loading from URL)
        Bitmap placeholder = BitmapFactory.decodeResource(getResources(), placeholderImage);
        // Set Circular image
        placeholder = getCircularBitmap(placeholder);
        imgStaffPhoto.setImageBitmap( placeholder );

        // Load image from URL
        if (staffImage != null && staffImage.length() > 0) {
            // UrlImageViewHelper fetches the bitmap (or reuses its cache) and calls back later;
            // the callback writes to the captured view, not to its imageView argument.
            UrlImageViewHelper.loadUrlDrawable(this, staffImage, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap bitmap, String url, boolean loadedFromCache) {
                    // A null bitmap leaves the circular placeholder in place.
                    if (bitmap != null) {
                        // Set Circular image
                        Bitmap circularPhoto = getCircularBitmap(bitmap);
                        imgStaffPhoto.setImageBitmap( circularPhoto );
                    }
                }
            });
        }
    }

    /**
     * Output has the input's size; a circle whose diameter is the shorter side is drawn at the
     * centre, then the source is composited with SRC_IN so only pixels under the circle survive.
     * Example: 200x100 gives centre (100,50) and radius 50, with the left and right ends
     * transparent. Integer division rounds down, so a 201-pixel width still centres at 100.
     */
    public Bitmap getCircularBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Rect srcRect = new Rect(0, 0, width, height);
        final Rect destRect = new Rect(0, 0, width, height);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(output);
        // Clearing to fully transparent keeps everything outside the circle empty after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(width / 2, height / 2, size / 2, paint);
        // The transfer mode is set only after the circle is drawn, so the circle itself is painted
        // normally and acts as the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, srcRect, destRect, paint);

        return output;
    }

    /**
     * Titles are matched case-insensitively: "Mr" gives the male image, "Miss", "Ms" or "Mrs" the
     * female one; anything else, such as "Dr" or "Mr." with a dot, keeps the generic placeholder.
     */
    private int getPlaceholderImage(StaffDirectory staff) {
        int placeholder = R.drawable.staff_placeholder;

        String personalTitle = staff.getPersonal_title();
        if (personalTitle != null && personalTitle.length() != 0) {
            if (personalTitle.equalsIgnoreCase("mr")) {
                placeholder = R.drawable.staff_male_placeholder;
            } else if (personalTitle.equalsIgnoreCase("miss") || personalTitle.equalsIgnoreCase("ms") || personalTitle.equalsIgnoreCase("mrs")) {
                placeholder = R.drawable.staff_female_placeholder;
            }
        }

        return placeholder;
    }

    /**
     * The location is split on single spaces and each word is tried in turn as a building short
     * name; the first match wins. Example: "AP 1.23" queries "AP" and, only if that misses,
     * "1.23". Null hides the location button.
     */
    private LocationCoordinate2D getMapLocation(StaffDirectory staff) {
        if (staff.getLocation() != null && staff.getLocation().length() != 0) {
            // Get Places which may match this location
            String[] options = staff.getLocation().split(" "); // Split the location into its parts
            // Double spaces produce empty words, which are queried like any other.
            for (int i = 0; i < options.length; i++) { // For each part, check if there is a respective building
                String anOption = options[i];

                Place match = getPlaceWithBuilding(anOption);
                if (match != null) {
                    return new LocationCoordinate2D(match.getLatitude(), match.getLongitude());
                }
            }
        }

        return null;
    }

    /**
     * No ordering is requested, so when several places share a short name the one returned depends
     * on the database's row order.
     */
    private Place getPlaceWithBuilding(String building_short_name) {
        List<Place> places = placeDao.queryBuilder().where(
                PlaceDao.Properties.Building_short_name.eq(building_short_name)).list();
        return places.size() > 0 ? places.get(0) : null;
    }

    /**
     * The favourite button is always wired; each other button is shown and wired only when its
     * data exists, and otherwise removed from layout.
     */
    private void setupButtons(final StaffDirectory staff) {
        final ImageButton btnFavourite = (ImageButton)findViewById(R.id.btnFavourite);
        final ImageButton btnEmail = (ImageButton)findViewById(R.id.btnEmail);
        final ImageButton btnPhone = (ImageButton)findViewById(R.id.btnPhone);
        final ImageButton btnLocation = (ImageButton)findViewById(R.id.btnLocation);
        final ImageButton btnWebsite = (ImageButton)findViewById(R.id.btnWebsite);

        btnFavourite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is flipped on the same object held in staffDirectory, so
                // updateStaffFavourite sees the new value immediately.
                staff.setFavourite(!staff.getFavourite()); // Toggle favourite
                staffDirectoryDao.update(staff);
                updateStaffFavourite();
                // RESULT_OK is set on every toggle, even when a second toggle restores the
                // original state.
                setResult(Activity.RESULT_OK);
            }
        });

        if (staff.getEmail() != null && staff.getEmail().length() != 0) {
            btnEmail.setVisibility(View.VISIBLE);
            btnEmail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A mailto ACTION_VIEW intent hands the address to whatever mail app handles
                    // it.
                    Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + staff.getEmail()));
                    startActivity(emailIntent);
                }
            });
        } else {
            btnEmail.setVisibility(View.GONE);
        }

        if (staff.getPhone() != null && staff.getPhone().length() != 0) {
            btnPhone.setVisibility(View.VISIBLE);
            btnPhone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The number is shown in a non-cancelable dialog first, so only Call or Cancel
                    // can close it.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StaffEntryActivity.this);
                    alertDialogBuilder.setTitle(getName(staff))
                            .setMessage(staff.getPhone())
                            .setCancelable(false)
                            .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // ACTION_CALL dials directly rather than opening the dialler,
                                    // which needs the CALL_PHONE permission.
                                    Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + staff.getPhone()));
                                    startActivity(phoneIntent);
                            }})
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                            }});

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    // The message view is looked up after show(), once the dialog's content has
                    // been built, then enlarged slightly and centred.
                    TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
                    messageView.setTextSize(14);
                    messageView.setGravity(Gravity.CENTER);
                }
            });
        } else {
            btnPhone.setVisibility(View.GONE);
        }

        // Get location and display it on the map
        final LocationCoordinate2D mapLoc = getMapLocation(staff);
        // Coordinates are resolved once at setup, so each click reuses them without querying
        // again.
        if (mapLoc == null) {
            btnLocation.setVisibility(View.GONE);
        } else {
            btnLocation.setVisibility(View.VISIBLE);
            btnLocation.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StaffEntryActivity.this);
                    alertDialogBuilder.setTitle(getName(staff))
                            .setMessage(staff.getLocation())
                            .setCancelable(false)
                            .setPositiveButton("Show on Map", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // MapActivity receives the display name, the raw location text
                                    // and the matched building's coordinates as extras.
                                    Intent locationIntent = new Intent(getApplicationContext(), MapActivity.class);
                                    locationIntent.putExtra("title", getName(staff));
                                    locationIntent.putExtra("desc", staff.getLocation());
                                    locationIntent.putExtra("latitude", mapLoc.latitude);
                                    locationIntent.putExtra("longitude", mapLoc.longitude);
                                    startActivity(locationIntent);
                                }})
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }});

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
                    messageView.setTextSize(14);
                    messageView.setGravity(Gravity.CENTER);
                }
            });
        }

        if (staff.getProfile_url() != null && staff.getProfile_url().length() != 0) {
            btnWebsite.setVisibility(View.VISIBLE);
            btnWebsite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The profile URL string is parsed and opened as is with ACTION_VIEW.
                    Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(staff.getProfile_url()));
                    startActivity(websiteIntent);
                }
            });
        } else {
            btnWebsite.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first record whose id matches, or null when none does.
     */
    private StaffDirectory getExistingStaffMemberForID(Long staffID) {
        List<StaffDirectory> staffEntries = staffDirectoryDao.queryBuilder().where(
                StaffDirectoryDao.Properties.Id.eq(staffID)).list();
        return staffEntries.size() > 0 ? staffEntries.get(0) : null;
    }

    /**
     * Plain holder for a latitude and longitude pair returned by getMapLocation and read by the
     * map button's dialog.
     */
    private class LocationCoordinate2D {
        public double latitude;
        public double longitude;

        public LocationCoordinate2D(double lat, double lng) {
            latitude = lat;
            longitude = lng;
        }
    }
}
