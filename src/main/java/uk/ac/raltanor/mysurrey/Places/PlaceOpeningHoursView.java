/*
 * Builds opening-hours displays in code as a vertical stack of blocks, one block per opening-hours
 * record. Each block has an optional name heading followed by rows, where a row is a set of blue
 * day badges plus the hours string those days share. The full-week path groups neighbouring
 * Monday-to-Sunday days with matching hours into rows. The today path builds a single row for the
 * current day of the week. Both setup methods append to whatever children the view already holds,
 * and both rely on the activity, application and text colour captured by the constructor.
 */
package uk.ac.raltanor.mysurrey.Places;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import uk.ac.raltanor.mysurrey.Database.PlaceOpeningHours;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class PlaceOpeningHoursView extends LinearLayout {
	
	/**
	 * These stay null in the layout editor, where the constructor skips its setup.
	 */
	Activity ctx;
	MySurreyApplication app;
	int txtColor;
	
	public PlaceOpeningHoursView(Context context, AttributeSet attrs) {
		super(context, attrs);
	    // The layout editor has no Activity or custom Application, so the casts below are skipped
	    // there. Outside the editor the context must be an Activity, or the cast throws.
	    if(isInEditMode() == false) {
			ctx = (Activity) context;
			app = (MySurreyApplication) ctx.getApplication();
			
			setOrientation(LinearLayout.VERTICAL);
			
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlaceOpeningHours, 0, 0 );
		
			// Index 0 is the first attribute of the PlaceOpeningHours styleable, and text falls
			// back to black when the XML leaves it unset. The array is recycled at once because it
			// is not needed afterwards.
			txtColor = a.getColor(0, Color.BLACK);
			a.recycle();
	    }
	}
	
	/**
	 * Adds one block per record, each with a 10 px bottom margin. An empty list adds nothing, and
	 * a repeat call appends further blocks after the existing ones.
	 */
	public void setupWithOpeningHours(List<PlaceOpeningHours> openingHoursList) {
		
		if(openingHoursList.size() != 0) {

			LayoutParams viewParams;
			Iterator<PlaceOpeningHours> iterator = openingHoursList.iterator();
			
			while(iterator.hasNext()) {
				PlaceOpeningHours openingHours = iterator.next();
				
				View openingHoursView = viewWithOpeningHours(openingHours);
				viewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				viewParams.setMargins(0, 0, 0, 10);
				openingHoursView.setLayoutParams(viewParams);
				addView(openingHoursView);
			}
		}
	}
	
	public void setupWithTodayOpeningHours(List<PlaceOpeningHours> openingHoursList) {
		
		if(openingHoursList.size() != 0) {
			
			// Uses the device's default time zone and locale, so the day shown follows the phone's
			// clock. DAY_OF_WEEK yields 1 (Sunday) through 7 (Saturday).
			Calendar cal = Calendar.getInstance();
			final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			
			LayoutParams viewParams;
			Iterator<PlaceOpeningHours> iterator = openingHoursList.iterator();
			
			while(iterator.hasNext()) {
				PlaceOpeningHours openingHours = iterator.next();
				
				View openingHoursView = viewWithOpeningHoursForDay(openingHours, dayOfWeek);
				viewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				viewParams.setMargins(0, 0, 0, 10);
				openingHoursView.setLayoutParams(viewParams);
				addView(openingHoursView);
			}
		}
	}
	
	private LinearLayout viewWithOpeningHours(PlaceOpeningHours openingHours) {
		LinearLayout container = new LinearLayout(ctx);
		container.setOrientation(LinearLayout.VERTICAL);
		
		String name = openingHours.getName();
		// The heading is added only when the record has a non-empty name, so an unnamed record
		// starts straight with its rows.
		if(name != null && name.length() > 0) {
			TextView txtTitle = new TextView(ctx);
			txtTitle.setTextColor(txtColor);
			txtTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);
			txtTitle.setTextSize(11);
			txtTitle.setText(name);

			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dipToPx(16));
			titleParams.setMargins(0, 0, 0, 5);
			txtTitle.setLayoutParams(titleParams);
			
			container.addView(txtTitle);
		}
		
		// Each inner list is one run of days that share hours, and each run becomes one row.
		List<List<PlaceDay>> sortedDays = sortedDaysWithOpeningHours(openingHours);
		Iterator<List<PlaceDay>> iterator = sortedDays.iterator();
		
		while(iterator.hasNext()) {
			List<PlaceDay> days = iterator.next();
			LinearLayout row = newOpeningHoursRowWithDays(days);
			container.addView(row);
		}
		
		return container;
	}
	
	private LinearLayout viewWithOpeningHoursForDay(PlaceOpeningHours openingHours, int day) {
		LinearLayout container = new LinearLayout(ctx);
		container.setOrientation(LinearLayout.VERTICAL);
		
		String name = openingHours.getName();
		if(name != null && name.length() > 0) {
			TextView txtTitle = new TextView(ctx);
			txtTitle.setTextColor(txtColor);
			txtTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);
			txtTitle.setTextSize(11);
			txtTitle.setText(name);

			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dipToPx(16));
			titleParams.setMargins(0, 0, 0, 5);
			txtTitle.setLayoutParams(titleParams);
			
			container.addView(txtTitle);
		}
		
		// This stays empty if the day number matches no case, which gives a badge row with blank
		// hours.
		String txtHours = "";
		
		switch(day) {
			case Calendar.SUNDAY:
				txtHours = openingHours.getSun();
				break;
			case Calendar.MONDAY:
				txtHours = openingHours.getMon();
				break;
			case Calendar.TUESDAY:
				txtHours = openingHours.getTue();
				break;
			case Calendar.WEDNESDAY:
				txtHours = openingHours.getWed();
				break;
			case Calendar.THURSDAY:
				txtHours = openingHours.getThu();
				break;
			case Calendar.FRIDAY:
				txtHours = openingHours.getFri();
				break;
			case Calendar.SATURDAY:
				txtHours = openingHours.getSat();
				break;
		}
		
		// The single day is wrapped in a one-item list so that the same row builder used for the
		// full week can be reused.
		PlaceDay placeDay = new PlaceDay(day, txtHours);
		List<PlaceDay> dayList = new ArrayList<PlaceDay>();
		dayList.add(placeDay);
		
		LinearLayout timeRow = newOpeningHoursRowWithDays(dayList);
		container.addView(timeRow);
		
		return container;
	}
	
	/**
	 * Splits the week into runs of adjacent days whose hours compare equal ignoring case, in
	 * Monday-first order. For example, Mon–Fri "9-5" with Sat–Sun "closed" gives
	 * [[Mon..Fri],[Sat,Sun]]. Mon "9-5", Tue "late", Wed "9-5" gives three runs, because only
	 * neighbours merge.
	 */
	private List<List<PlaceDay>> sortedDaysWithOpeningHours(PlaceOpeningHours openingHours) {
		PlaceDay sun = new PlaceDay(Calendar.SUNDAY, openingHours.getSun());
		PlaceDay mon = new PlaceDay(Calendar.MONDAY, openingHours.getMon());
		PlaceDay tue = new PlaceDay(Calendar.TUESDAY, openingHours.getTue());
		PlaceDay wed = new PlaceDay(Calendar.WEDNESDAY, openingHours.getWed());
		PlaceDay thu = new PlaceDay(Calendar.THURSDAY, openingHours.getThu());
		PlaceDay fri = new PlaceDay(Calendar.FRIDAY, openingHours.getFri());
		PlaceDay sat = new PlaceDay(Calendar.SATURDAY, openingHours.getSat());
		
		// Sunday goes last so the week reads Monday first, and a Sunday whose hours match
		// Saturday's joins the weekend run.
		List<PlaceDay> unsortedDays = new ArrayList<PlaceDay>();
		unsortedDays.add(mon);
		unsortedDays.add(tue);
		unsortedDays.add(wed);
		unsortedDays.add(thu);
		unsortedDays.add(fri);
		unsortedDays.add(sat);
		unsortedDays.add(sun);
		
		List<List<PlaceDay>> sortedDays = new ArrayList<List<PlaceDay>>();
		
		List<PlaceDay> dayCollection = new ArrayList<PlaceDay>();
		// Seeding prevDay with Monday makes the first comparison match, so Monday opens the first
		// run instead of closing an empty one.
		PlaceDay currentDay, prevDay = mon;
		
		Iterator<PlaceDay> iterator = unsortedDays.iterator();
		while(iterator.hasNext()) {
			currentDay = iterator.next();
			
			if(currentDay.getHours().equalsIgnoreCase(prevDay.getHours())) {
				dayCollection.add(currentDay);
			}
			else {
				sortedDays.add(dayCollection);
				dayCollection = new ArrayList<PlaceDay>();
				dayCollection.add(currentDay);
			}
			
			prevDay = currentDay;
		}
		
		// Adds the final run, which the loop itself never closes.
		if(dayCollection.size() > 0) {
			sortedDays.add(dayCollection);
		}
		
		return sortedDays;
	}
	
	/**
	 * Each badge is 27 by 16 dp with a 2 px left gap, and the hours label follows after a 15 px
	 * gap. The label text comes from the last day in the list; within a run it equals the other
	 * days' hours ignoring case. An empty list yields a row holding only an empty label.
	 */
	private LinearLayout newOpeningHoursRowWithDays(List<PlaceDay> days) {
		LinearLayout container = new LinearLayout(ctx);
		container.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dipToPx(16));
		containerParams.setMargins(0, 0, 0, 5);
		container.setLayoutParams(containerParams);
		
		String hours = "";
		PlaceDay currDay;

		Iterator<PlaceDay> iterator = days.iterator();
		while(iterator.hasNext()) {
			currDay = iterator.next();
			hours = currDay.getHours();
			
			TextView txtDay = new TextView(ctx);
			txtDay.setBackgroundColor(getResources().getColor(R.color.SURREY_BLUE_LIGHT));
			txtDay.setTextColor(Color.WHITE);
			txtDay.setTypeface(app.HELVETICA_NEUE_MEDIUM);
			txtDay.setTextSize(10);
			txtDay.setText(currDay.getDayString().toUpperCase());
			txtDay.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(dipToPx(27), dipToPx(16));
			dayParams.setMargins(2, 0, 0, 0);
			txtDay.setLayoutParams(dayParams);
			
			container.addView(txtDay);
		}
		
		TextView txtTime = new TextView(ctx);
		txtTime.setTypeface(app.HELVETICA_NEUE_MEDIUM);
		txtTime.setTextSize(13);
		txtTime.setTextColor(txtColor);
		txtTime.setText(hours);
		
		LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timeParams.setMargins(15, 0, 0, 0);
		txtTime.setLayoutParams(timeParams);
		
		container.addView(txtTime);
		
		return container;
	}
	
	/**
	 * Converts density-independent pixels to pixels using the display density and truncates the
	 * result. At density 1.5, 27 dp becomes 40.5 and then 40 px.
	 */
	private int dipToPx(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}
}
