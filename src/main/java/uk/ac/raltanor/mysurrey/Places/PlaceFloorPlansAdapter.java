/*
 * Supplies list rows for floor plans: each row is inflated from the list_floorplan layout and
 * shows only the plan's level, set in the application's GEORGIA_PRO_LIGHT typeface.
 */
package uk.ac.raltanor.mysurrey.Places;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.ac.raltanor.mysurrey.Database.PlaceFloorPlan;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class PlaceFloorPlansAdapter extends ArrayAdapter<PlaceFloorPlan> {

	private Activity context;
	private List<PlaceFloorPlan> floorPlans;
	
	public PlaceFloorPlansAdapter(Activity context, List<PlaceFloorPlan> floorPlans) {
		super(context, R.layout.list_floorplan, floorPlans);
		this.context = context;
		this.floorPlans = floorPlans;
	}
	
	/**
	 * Inflates a new row on every call and does not use the passed-in view, so each row is built
	 * from scratch. The position indexes the same list that was handed to the superclass.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		
		PlaceFloorPlan placeFloorPlan = floorPlans.get(position);
		MySurreyApplication app = (MySurreyApplication) context.getApplication();
		
	    View rowView=context.getLayoutInflater().inflate(R.layout.list_floorplan, null, true);
	    
	    TextView lblName = (TextView) rowView.findViewById(R.id.lblName);
	    lblName.setTypeface(app.GEORGIA_PRO_LIGHT);
	    lblName.setText(placeFloorPlan.getLevel());
	    
	    return rowView;
	}
}
