/*
 * Shows the privacy policy screen by inflating its layout and setting the shared title and body
 * typefaces. The policy text comes from the layout, since onCreate only sets typefaces.
 */
package uk.ac.raltanor.mysurrey.PrivacyPolicy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

/**
 * Shows the app's privacy policy.
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        MySurreyApplication app = (MySurreyApplication) getApplication();
        ((TextView) findViewById(R.id.txtTitle)).setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        ((TextView) findViewById(R.id.txtPrivacyPolicy)).setTypeface(app.GEORGIA_PRO_LIGHT);
    }
}
