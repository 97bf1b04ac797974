/*
 * Shows the current user's account details and lets them log out. onCreate loads the layout and
 * then applies fonts, fills in the user fields and wires the logout button. The fields are filled
 * only for an authenticated user. Logging out clears and saves the user, closes this screen and
 * opens LoginActivity.
 */
package uk.ac.raltanor.mysurrey.MyAccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.ac.raltanor.mysurrey.CLSettings;
import uk.ac.raltanor.mysurrey.LoginActivity;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;
import uk.ac.raltanor.mysurrey.User.User;

public class MyAccountActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the setup methods, because they look up views in this layout.
        setContentView(R.layout.activity_my_account);

        setupFonts();
        setupUser();
        setupButtons();
    }

    /**
     * Typefaces come from the application object, which must be a MySurreyApplication for the cast
     * to succeed.
     */
    private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication)getApplication();
        TextView title = (TextView)findViewById(R.id.txtTitle);
        TextView txtUsernameTitle = (TextView)findViewById(R.id.txtUsernameTitle);
        TextView txtNameTitle = (TextView)findViewById(R.id.txtNameTitle);
        TextView txtDepartmentTitle = (TextView)findViewById(R.id.txtDepartmentTitle);
        TextView txtFacultyTitle = (TextView)findViewById(R.id.txtFacultyTitle);
        TextView txtUsername = (TextView)findViewById(R.id.txtUsername);
        TextView txtName = (TextView)findViewById(R.id.txtName);
        TextView txtDepartment = (TextView)findViewById(R.id.txtDepartment);
        TextView txtFaculty = (TextView)findViewById(R.id.txtFaculty);
        Button btnLogOut = (Button)findViewById(R.id.btnLogOut);

        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
        txtUsernameTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        txtNameTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        txtDepartmentTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        txtFacultyTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        txtUsername.setTypeface(app.GEORGIA_PRO_LIGHT);
        txtName.setTypeface(app.GEORGIA_PRO_LIGHT);
        txtDepartment.setTypeface(app.GEORGIA_PRO_LIGHT);
        txtFaculty.setTypeface(app.GEORGIA_PRO_LIGHT);
        btnLogOut.setTypeface(app.HELVETICA_NEUE_MEDIUM);
    }

    private void setupUser() {
        User currentUser = new CLSettings(this).currentUser();
        // When the user is not authenticated, the fields keep the text defined in the layout.
        if (currentUser.isAuthenticated()) {
            TextView txtUsername = (TextView) findViewById(R.id.txtUsername);
            TextView txtName = (TextView) findViewById(R.id.txtName);
            TextView txtDepartment = (TextView) findViewById(R.id.txtDepartment);
            TextView txtFaculty = (TextView) findViewById(R.id.txtFaculty);

            // Shows the surname alone when the first name is empty, so "Smith" becomes "Jane
            // Smith" only if a first name exists.
            String fullName = currentUser.surname;
            if (currentUser.firstName.length() > 0) {
                fullName = currentUser.firstName + " " + fullName;
            }

            txtUsername.setText(currentUser.username);
            txtName.setText(fullName);
            txtDepartment.setText(currentUser.department);
            txtFaculty.setText(currentUser.faculty);
        }
    }

    private void setupButtons() {
        Button btnLogOut = (Button)findViewById(R.id.btnLogOut);

        btnLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the user again at click time rather than reusing the one loaded in
                // setupUser.
                User currentUser = new CLSettings(MyAccountActivity.this).currentUser();
                currentUser.logout();
                // Saving persists whatever state logout leaves on the user.
                currentUser.save();

                // Finishing removes this screen, so pressing back from the login screen does not
                // return here.
                MyAccountActivity.this.finish();
                MyAccountActivity.this.startActivity(new Intent(MyAccountActivity.this, LoginActivity.class));
            }
        });
    }
}
