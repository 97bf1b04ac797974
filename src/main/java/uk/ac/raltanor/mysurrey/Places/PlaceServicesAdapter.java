/*
 * Supplies service rows. Each row shows the service's name, description and opening hours, plus
 * phone, email and website buttons that appear only when the matching field is non-empty. Tapping
 * a button hands the value to another app through an intent started from the activity that owns
 * the list.
 */
package uk.ac.raltanor.mysurrey.Places;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import uk.ac.raltanor.mysurrey.Database.PlaceService;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class PlaceServicesAdapter extends ArrayAdapter<PlaceService> {

	private Activity context;
	private List<PlaceService> services;
	
	public PlaceServicesAdapter(Activity context, List<PlaceService> services) {
		super(context, R.layout.list_service, services);
		this.context = context;
		this.services = services;
	}
	
	public View getView(int position, View view, ViewGroup parent) {
		
		// Declared final so the click listeners below can read it after getView returns.
		final PlaceService placeService = services.get(position);
		MySurreyApplication app = (MySurreyApplication) context.getApplication();
		
	    // A new row is inflated on every call, so the opening-hours view starts empty and is
	    // filled once per row.
	    View rowView=context.getLayoutInflater().inflate(R.layout.list_service, null, true);
	    TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
	    TextView txtSubtitle = (TextView) rowView.findViewById(R.id.txtSubtitle);
	    PlaceOpeningHoursView openingHours = (PlaceOpeningHoursView) rowView.findViewById(R.id.openingHours);
	    Button btnPhone = (Button) rowView.findViewById(R.id.btnPhone);
	    Button btnEmail = (Button) rowView.findViewById(R.id.btnEmail);
	    Button btnWebsite = (Button) rowView.findViewById(R.id.btnWebsite);
	    
	    txtTitle.setTypeface(app.HELVETICA_NEUE_CONDENSED_BOLD);
	    txtSubtitle.setTypeface(app.GEORGIA_PRO_LIGHT);

	    txtTitle.setText(placeService.getName());
	    txtSubtitle.setText(placeService.getDesc());
	    openingHours.setupWithOpeningHours(placeService.getOpening_hours());
	    
	    // A null or empty field hides the button with GONE, so it takes no space in the row. The
	    // same rule applies to the email and website buttons.
	    if(placeService.getPhone() != null && placeService.getPhone().length() > 0) {
	    	
	    	btnPhone.setVisibility(View.VISIBLE);
	    	btnPhone.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
					// ACTION_CALL places the call directly rather than opening the dialler, and it
					// needs the CALL_PHONE permission.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:"+placeService.getPhone()));
					context.startActivity(callIntent);
				}
			});
	    }
	    else {
	    	btnPhone.setVisibility(View.GONE);
	    }
	    
	    if(placeService.getEmail() != null && placeService.getEmail().length() > 0) {
	    	
	    	btnEmail.setVisibility(View.VISIBLE);
	    	btnEmail.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
	    			// A mailto URI with ACTION_SENDTO narrows the chooser to apps that handle
	    			// email addresses.
	    			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
		                    "mailto", placeService.getEmail(), null));
					context.startActivity(Intent.createChooser(emailIntent, "Send Email"));
				}
			});
	    }
	    else {
	    	btnEmail.setVisibility(View.GONE);
	    }
	    
	    if(placeService.getUrl() != null && placeService.getUrl().length() > 0) {
	    	
	    	btnWebsite.setVisibility(View.VISIBLE);
	    	btnWebsite.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
	    			// The stored URL is used unchanged, so which app opens it depends on its
	    			// scheme.
	    			Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(placeService.getUrl()));
					context.startActivity(websiteIntent);
				}
			});
	    }
	    else {
	    	btnWebsite.setVisibility(View.GONE);
	    }
	    
	    return rowView;
	}
}
