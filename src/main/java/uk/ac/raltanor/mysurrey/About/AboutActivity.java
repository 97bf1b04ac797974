/*
 * Fills the About screen by setting the shared typefaces on the title, name and version views,
 * then writing the app's label and its integer version code from the package manager. All of it
 * runs once in onCreate, after the layout is inflated, because the view lookups need that layout.
 */
package uk.ac.raltanor.mysurrey.About;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

/**
 * Shows the app's name and its version code, read from the package info as LoginActivity reads it.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The cast holds only while the manifest names MySurreyApplication as the application
        // class. The typeface fields are read from that one shared instance.
        MySurreyApplication app = (MySurreyApplication) getApplication();
        TextView title = (TextView) findViewById(R.id.txtTitle);
        TextView appName = (TextView) findViewById(R.id.txtAppName);
        TextView version = (TextView) findViewById(R.id.txtVersion);

        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        appName.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        version.setTypeface(app.GEORGIA_PRO_LIGHT);

        appName.setText(getApplicationInfo().loadLabel(getPackageManager()));
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionCode is the integer build number, not the version name, so a code of 12 shows
            // as "Version 12".
            version.setText("Version " + packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package becomes an unchecked exception, so onCreate
            // stops here instead of leaving the version blank.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
