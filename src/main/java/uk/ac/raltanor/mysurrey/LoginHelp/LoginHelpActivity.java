/*
 * Shows a fixed login help screen: onCreate inflates the layout, applies the application's
 * typefaces, fills the help text with HTML containing one tappable link, and wires two buttons.
 * One button opens the password reset web page in a browser and the other closes the screen. No
 * state is kept between calls, and the options menu comes from its own menu resource.
 */
package uk.ac.raltanor.mysurrey.LoginHelp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class LoginHelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step looks its views up by id in this layout, so this call has to come
        // first.
        setContentView(R.layout.activity_login_help);

        setupFonts();
        setupLoginHelp();
        setupButtons();
    }

    private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication) getApplication();

        TextView title = (TextView) findViewById(R.id.txtTitle);
        TextView subtitle = (TextView) findViewById(R.id.txtSubtitle);
        TextView loginHelp = (TextView) findViewById(R.id.txtLoginHelp);
        Button btnForgottenPassword = (Button) findViewById(R.id.btnForgottenPassword);
        Button btnOK = (Button) findViewById(R.id.btnOK);

        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        subtitle.setTypeface(app.GEORGIA_PRO_LIGHT);
        loginHelp.setTypeface(app.GEORGIA_PRO_LIGHT);
        btnForgottenPassword.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        btnOK.setTypeface(app.HELVETICA_NEUE_MEDIUM);
    }

    private void setupLoginHelp() {
        TextView loginHelp = (TextView) findViewById(R.id.txtLoginHelp);
        // Html.fromHtml turns each pair of line breaks into a blank line between paragraphs and
        // turns the anchor into a link span, which shows its text instead of its target.
        loginHelp.setText(Html.fromHtml(
                "CampusApp has been designed for students, staff and visitors of Example University." +
                        "<br /><br />" +
                        "If you're a student or staff member at the university, you can log in to the app to " +
                        "access personalised features." +
                        "<br /><br />" +
                        "To login, use your existing university id and password (the same one you use for email and " +
                        "other services)." +
                        "<br /><br />" +
                        "For account setup, help sheets and FAQs, " +
                        "visit the <a href=\"http://portal.university.example/itservices/InformationForStudents(New)/facilitiesservices/it%20accounts\">IT Account Support</a> site."
        ));

        // A link span only reacts to taps when the TextView has a link movement method; without
        // this line the link text would show but do nothing.
        loginHelp.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupButtons() {
        Button btnForgottenPassword = (Button) findViewById(R.id.btnForgottenPassword);
        Button btnOK = (Button) findViewById(R.id.btnOK);

        btnForgottenPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset page opens in whichever app handles view intents for web pages, and
                // this screen stays on the back stack behind it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://adpasswd.university.example/iisadmpwd/aexp2b.asp"));
                startActivity(browserIntent);
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing removes this screen and returns to the one that started it.
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_help, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }
}
