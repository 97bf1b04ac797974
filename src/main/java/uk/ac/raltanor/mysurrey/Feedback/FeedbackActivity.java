/*
 * Builds the feedback screen once, in onCreate: the layout is inflated, typefaces held by the
 * application object are applied to the labels and the store button, and then setupButtons
 * configures UserVoice and attaches the click handlers. UserVoice is initialised during setup,
 * before any button can be tapped, so both launch calls rely on that earlier init. The store
 * button needs no such setup and only fires a view intent.
 */
package uk.ac.raltanor.mysurrey.Feedback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import uk.ac.raltanor.mysurrey.CLSettings;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;
import uk.ac.raltanor.mysurrey.User.User;

/**
 * Screen with two feedback routes, a contact form and an ideas forum, both opened through
 * UserVoice, and a link to the app's page in the app store for a review.
 */
public class FeedbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, since both setup methods look up their views by id and
		// would get null otherwise.
		setContentView(R.layout.activity_feedback);
		
		setupFonts();
		setupButtons();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback, menu);
		return true;
	}
	
	private void setupFonts() {
        MySurreyApplication app = (MySurreyApplication) getApplication();

        TextView title = (TextView) findViewById(R.id.txtTitle);
        TextView txtContactUsTitle = (TextView) findViewById(R.id.txtContactUsTitle);
        TextView txtContactUs = (TextView) findViewById(R.id.txtContactUs);

        TextView txtReviewTitle = (TextView) findViewById(R.id.txtReviewTitle);
        TextView txtReview = (TextView) findViewById(R.id.txtReview);

        Button btnVisitStore = (Button) findViewById(R.id.btnVisitStore);

        title.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);

        txtContactUsTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        txtReviewTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);

        txtContactUs.setTypeface(app.GEORGIA_PRO_LIGHT);
        txtReview.setTypeface(app.GEORGIA_PRO_LIGHT);

        btnVisitStore.setTypeface(app.GEORGIA_PRO_LIGHT);
        // OR-ing the underline flag into the current flags keeps any paint flags already set,
        // while the button text is drawn underlined.
        btnVisitStore.setPaintFlags(btnVisitStore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
	
	private void setupButtons() {
		Button btnMessageUs = (Button) findViewById(R.id.btnMessageUs);
		Button btnIdeasForum = (Button) findViewById(R.id.btnIdeasForum);
		
		Config config = new Config("feedback.university.example");
		
		CLSettings settings = new CLSettings(this);
        User currentUser = settings.currentUser();
        
        // With no stored user, or one that is not authenticated, the config stays anonymous and
        // UserVoice is given no identity.
        if (currentUser != null && currentUser.isAuthenticated()) {
        	// The address is the username with a fixed domain suffix appended, and it is passed as
        	// both the first and the third argument.
        	String email = currentUser.username + "@university.example";
        	config.identifyUser(email, currentUser.displayName, email);
        }
        
		// Init takes the finished config, so identification must happen before this call for it to
		// reach UserVoice.
		UserVoice.init(config, this);
		
		btnMessageUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserVoice.launchContactUs(FeedbackActivity.this);
			}
		});
		
		btnIdeasForum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserVoice.launchForum(FeedbackActivity.this);
			}
		});
		
		Button btnVisitStore = (Button) findViewById(R.id.btnVisitStore);
		btnVisitStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The market scheme with this app's own package name asks the system to open the
				// app's store listing.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			}
		});
	}

}
