package uk.ac.raltanor.mysurrey.Places;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import uk.ac.raltanor.mysurrey.Database.Place;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

/**
 * Flattens category sections into one list of positions for the list view. It also provides
 * section headers, section indexing and a text filter over the places.
 */
public class PlacesAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer, Filterable {

	/**
	 * Components required of this Adapter
	 * This Adapter uses Sectioned Data i.e. Places grouped by Place Category
	 * Note: Each Category is a section which is displayed in an ArrayList wrapped
	 * in a pair object
	 */
	public List<Pair<String, List<Place>>> places;
	/**
	 * The list the view displays. It holds the same structure as places, and the filter replaces
	 * it with a subset or with places itself.
	 */
	public List<Pair<String, List<Place>>> filteredPlaces;

	private LayoutInflater layoutInflater;
	/**
	 * The constructor casts to PlacesActivity, so any other activity fails here. The adapter needs
	 * it for filterDidUpdate.
	 */
	private PlacesActivity context;
	private Filter placesFilter;

	/**
	 * Default Constructor
	 * 
	 * @param context
	 *            - Associated Activity
	 * @param place_list
	 *            - List of Places sorted by Place Category
	 */
	public PlacesAdapter(Activity context, List<Place> place_list) {

		// Get Activity Context for later reference
		this.context = (PlacesActivity) context;

		// Initialise Inflater
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Build sections from place List
		this.places = getSectionedPlaces(place_list);
		// Built a second time so filteredPlaces is a separate list from places at first.
		this.filteredPlaces = getSectionedPlaces(place_list);

	}

	// Return the total number of places
	public int getCount() {
		// Positions run across sections. For example, sections of 3 and 2 places give a count of
		// 5, and position 4 is the second place of the second section.
		int count = 0;

		for (int i = 0; i < filteredPlaces.size(); i++) {
			count += filteredPlaces.get(i).second.size();
		}

		return count;
	}

	// Returns the Place at the specified position
	public Place getItem(int position) {
		// c is the flat position of the current section's first place. An out-of-range position
		// returns null.
		int c = 0;

		// Iterate through the sections
		for (int i = 0; i < filteredPlaces.size(); i++) {
			// Within Range of Current Section
			if (position >= c && position < c + filteredPlaces.get(i).second.size()) {
				// Find the place's index within the section
				return (Place) filteredPlaces.get(i).second.get(position - c);
			}

			// Increase the counter to the next section
			c += filteredPlaces.get(i).second.size();
		}

		// Position doesn't exist
		return null;

	}

	// Returns the position as the item ID
	public long getItemId(int position) {
		// The id is the position, so it changes whenever the filter changes.
		return position;
	}

	// Attempt to be efficient by reusing views
	public View getView(int position, View currentView, ViewGroup parent) {

		View rowView = currentView;

		// Reuse views
		if (rowView == null) {
			rowView = layoutInflater.inflate(R.layout.list_place, parent, false);
		}

		// Set the Fonts for the Views
		TextView lblPlaceName = (TextView) rowView.findViewById(R.id.lblPlaceName);
		MySurreyApplication app = (MySurreyApplication) context.getApplication();

		// Set the Typeface for the Views
		lblPlaceName.setTypeface(app.GEORGIA_PRO_LIGHT);

		// Retrieve the Place for this position
		Place place = (Place) getItem(position);

		lblPlaceName.setText(place.getName());

		// Return the View
		return rowView;
	}

	// Returns the Headers for a section
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_header, parent,
					false);
		}

		TextView lSectionTitle = (TextView) convertView.findViewById(R.id.txtHeader);

		// Does a lookup of the current Section Header
		lSectionTitle.setText(getSections()[getSectionForPosition(position)]);

		MySurreyApplication app = (MySurreyApplication) context.getApplication();

		// Set the Typeface for the Views
		lSectionTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);

		return convertView;
	}

	// Returns the section of the place for the specified position
	public long getHeaderId(int position) {
		// Rows in the same section share this id, which groups them under one sticky header.
		return getSectionForPosition(position);
	}

	// This method will return a positional location based on the current section
	public int getPositionForSection(int section) {

		// Clamps into range. With no sections, section becomes -1, the loop does not run, and 0 is
		// returned.
		int c = 0;

		// Ensure that it won't index out of bounds
		if (section < 0) {
			section = 0;
		}

		if (section >= filteredPlaces.size()) {
			section = filteredPlaces.size() - 1;
		}

		// Iterate through the sections
		for (int i = 0; i < filteredPlaces.size(); i++) {

			if (section == i) {
				return c;
			}

			// Increase the counter to the next section
			c += filteredPlaces.get(i).second.size();
		}

		return 0;
	}

	// This method will return a section based on the current positional location
	public int getSectionForPosition(int position) {

		// Uses the same flat-position walk as getItem. Returns -1 when the position lies past the
		// last section.
		int c = 0;

		// Iterate through the sections
		for (int i = 0; i < filteredPlaces.size(); i++) {
			// Within Range of Current Section
			if (position >= c && position < c + filteredPlaces.get(i).second.size()) {
				// Return the Section
				return i;
			}

			// Increase the counter to the next section
			c += filteredPlaces.get(i).second.size();
		}

		// Section not found
		return -1;

	}

	// This method returns all the sections as a String array.
	public String[] getSections() {
		// Titles are category names in section order, so the indices match getSectionForPosition.
		String[] res = new String[filteredPlaces.size()];
		for (int i = 0; i < filteredPlaces.size(); i++) {
			res[i] = filteredPlaces.get(i).first;
		}
		return res;
	}

	/** Filter Implementation for this Adapter */
	public Filter getFilter() {

		// A single filter is created lazily and reused for every query.
		if (placesFilter == null) {
			placesFilter = new PlacesFilter();
		}

		return placesFilter;
	}

	/**
	 * Converts a String to Lower Case, treating null as an empty String
	 * 
	 * @param str
	 *            - String to be converted
	 * @return - Lower Case String
	 */
	private String toLower(String str) {
		// Mapping null to "" lets the contains and startsWith checks run without a null check.
		return (str == null ? "" : str.toLowerCase());
	}

	/**
	 * Sort Places into Sections based on their Place Category. Utilises iteration
	 * as the list of places should be sorted
	 * 
	 * @param place_list
	 *            - List of Places
	 * @return - Sorted List of places in Sections
	 */
	private List<Pair<String, List<Place>>> getSectionedPlaces(List<Place> place_list) {

		// Obtain an Iterator for the List of places
		Iterator<Place> placeIterator = place_list.iterator();

		// Create a Section
		// A Section consists of a Category name and a List of Places
		List<Pair<String, List<Place>>> sectionedPlaces = new ArrayList<Pair<String, List<Place>>>();

		// An empty input yields an empty section list.
		if(place_list.size() != 0){

			// Track the current section and place being sorted
			long currentCategoryID = -1;
			// The -1 start value forces a new section for the first place. Input must be grouped
			// by category id; otherwise one category splits into several sections with repeated
			// headers.
			Place currentPlace;
			Pair<String, List<Place>> workingList = null;

			// Iterate through the List of Places
			while (placeIterator.hasNext()) {

				// Get the next Place in the List
				currentPlace = placeIterator.next();

				// Is this a new Category?
				if (currentPlace.getCategory_id() == currentCategoryID) {
					// Same ID as the previous place, add to the current section
					workingList.second.add(currentPlace);

				} else {
					// New Category detected

					// If this is the first Category, Working List will be null
					if (workingList != null) {
						// Add the completed section to the Sectioned List
						sectionedPlaces.add(workingList);
					}

					// Get the new ID
					currentCategoryID = currentPlace.getCategory_id();
					workingList = new Pair<String, List<Place>>(
							currentPlace.getPlaceCategory().getName(), new ArrayList<Place>());
					workingList.second.add(currentPlace);
				}
			}


			// Ensure that the last pass is added
			if(workingList != null){
				sectionedPlaces.add(workingList);
			}
		}

		// Return the Sectioned List
		return sectionedPlaces;
	}

	/** Filters the Place List based on available components of the selected Place */
	private class PlacesFilter extends Filter {

		/**
		 * Called by Filter on a worker thread and always reads the full places list, never the
		 * current filtered one.
		 */
		protected FilterResults performFiltering(CharSequence charSequence) {

			FilterResults results = new FilterResults();

			// Check if a query is entered
			if (charSequence != null && charSequence.length() != 0) {

				// Newly Filtered List
				List<Place> nPlaces = new ArrayList<Place>();

				Log.i("PlacesAdapter", "Searching Places: " + charSequence);

				// Split against any Whitespace
				String[] searchStrings = charSequence.toString().toLowerCase()
						.split("\\s+");

				// Iterate through the sectioned list
				for (Pair<String, List<Place>> placeList : places) {

					// Iterate through the sections places
					for (Place p : placeList.second) {

						// Perform the search method
						String name = toLower(p.getName());
						String building_short_name = toLower(p
								.getBuilding_short_name());

						// Every token must match, either inside the name or as a prefix of the
						// building short name. For example, with name "Main Library", the query
						// "main lib" matches but "main xyz" does not. If splitting yields no
						// tokens, match stays false and the place is excluded.
						Boolean match = false;

						for (String searchString : searchStrings) {

							if (name.contains(searchString)
									|| building_short_name.startsWith(searchString)) {
								match = true;
							} else {
								match = false;
								break;
							}

						}

						if (match) {
							// Found a match
							// Add to the Filter List
							nPlaces.add(p);
						}
					}
				}
				// Sort into sections
				results.values = getSectionedPlaces(nPlaces);
				results.count = nPlaces.size();

				Log.i("PlacesAdapter", "Found " + nPlaces.size() + " results");
			} else {
				// An empty or null query restores the full list object itself.
				results.values = places;
				results.count = places.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence charSequence,
				FilterResults filterResults) {
			// Runs on the UI thread. The list is swapped before notifying the view, and the
			// activity then updates its no-results label from the new list.
			filteredPlaces = (List<Pair<String, List<Place>>>) filterResults.values;
			PlacesAdapter.this.notifyDataSetChanged();
			context.filterDidUpdate();
		}
	}
}
