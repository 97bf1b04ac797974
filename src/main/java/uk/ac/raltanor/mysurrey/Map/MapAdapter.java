/*
 * Backs a searchable list of map locations with sticky headers, split into three sections in a
 * fixed order: places, place services and touchpoints. The constructor keeps full copies in
 * mapLocations and starts filteredMapLocations as three empty sections, so the list is empty until
 * a query is filtered. MapLocationsFilter searches mapLocations and replaces filteredMapLocations
 * with a new sectioned list. The count, item, section and header methods all walk
 * filteredMapLocations section by section and treat a position as a flat index across the joined
 * sections. A section with no matches gets a placeholder item, so it still has a row and a header.
 */
package uk.ac.raltanor.mysurrey.Map;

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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import uk.ac.raltanor.mysurrey.Database.Place;
import uk.ac.raltanor.mysurrey.Database.PlaceService;
import uk.ac.raltanor.mysurrey.Database.TouchPointLocation;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class MapAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer, Filterable {
    private LayoutInflater layoutInflater;
    private MapActivity context;
    private Filter mapLocationsFilter;

    /**
     * Unfiltered data, with index 0 holding places, 1 services and 2 touchpoints; the search
     * methods cast items by these indices, so the order must not change.
     */
    public List<Pair<String, List<Object>>> mapLocations;
    /**
     * What the list actually shows; publishResults replaces it as a whole.
     */
    public List<Pair<String, List<Object>>> filteredMapLocations;

    public MapAdapter(Activity activity, List<Place> places, List<PlaceService> placeServices, List<TouchPointLocation> touchpointLocations) {
        // Throws ClassCastException for any activity that is not a MapActivity; the reference is
        // used to reach the application's typefaces.
        context = (MapActivity) activity;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mapLocations = newSectionedMapLocationsList(new ArrayList<Object>(places),
                new ArrayList<Object>(placeServices),
                new ArrayList<Object>(touchpointLocations));

        // Starts with three empty sections so that nothing is listed before the first search.
        filteredMapLocations = newSectionedMapLocationsList(null, null, null);
    }

    @Override
    public int getCount() {
        // Sums the section sizes; placeholder items count as rows.
        int res = 0;
        for (int i = 0; i < filteredMapLocations.size(); i++) {
            res += filteredMapLocations.get(i).second.size();
        }
        return res;
    }

    @Override
    public Object getItem(int position) {
        // c is the flat offset where the current section starts. With section sizes 3, 1 and 2,
        // position 4 skips 0–2 and 3 and returns item 0 of section 2. A position past the end
        // returns null.
        int c = 0;
        Object o;
        for (int i = 0; i < filteredMapLocations.size(); i++) {
            List<Object> places = filteredMapLocations.get(i).second;
            if (position >= c && position < c + places.size()) {
                o = places.get(position - c);
                return o;
            }
            c += places.size();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift whenever the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_maplocation, parent, false);
        }
        TextView lblCategory = (TextView) convertView.findViewById(R.id.lblCategory);
        TextView lblName = (TextView) convertView.findViewById(R.id.lblName);

        MySurreyApplication app = (MySurreyApplication)context.getApplication();
        lblCategory.setTypeface(app.GEORGIA_PRO_LIGHT);
        lblName.setTypeface(app.GEORGIA_PRO_LIGHT);

        int section = getSectionForPosition(position);
        Object item = getItem(position);

        // The section decides which type is expected, and the check compares exact classes.
        // Anything else in that section, such as the EmptyMapLocation placeholder, shows the "not
        // found" text for that section.
        if (section == 0) {
            if (item.getClass() == Place.class) {
                Place place = (Place)item;
                lblCategory.setText(place.getPlaceCategory().getName());
                String placeName = place.getName();
                // A non-empty building short name is appended, so a name "Library" with short name
                // "AB" shows as "Library (AB)".
                if (place.getBuilding_short_name() != null && place.getBuilding_short_name().length() > 0) {
                    placeName = placeName + " (" + place.getBuilding_short_name() + ")";
                }
                lblName.setText(placeName);
                lblCategory.setVisibility(View.VISIBLE);
            } else {
                lblName.setText("No places found");
                lblCategory.setVisibility(View.GONE);
            }
        }
        else if (section == 1) {
            if (item.getClass() == PlaceService.class) {
                PlaceService placeService = (PlaceService) item;
                lblName.setText(placeService.getName());
                lblCategory.setVisibility(View.GONE);
            } else {
                lblName.setText("No services found");
                lblCategory.setVisibility(View.GONE);
            }

        }
        else if (section == 2) {
            if (item.getClass() == TouchPointLocation.class) {
                TouchPointLocation touchPointLocation = (TouchPointLocation) item;
                lblName.setText(touchPointLocation.getName());
                lblCategory.setVisibility(View.GONE);
            } else {
                lblName.setText("No Touchpoints found");
                lblCategory.setVisibility(View.GONE);
            }
        }
        else {
            // getSectionForPosition returns -1 for a position outside every section, and then no
            // view is returned.
            convertView = null;
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_header, parent, false);
        }
        TextView lSectionTitle = (TextView) convertView.findViewById(R.id.txtHeader);
        lSectionTitle.setText(getSections()[getSectionForPosition(position)]);

        MySurreyApplication app = (MySurreyApplication)context.getApplication();
        lSectionTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the section index, so all rows of one section share one sticky header.
        return getSectionForPosition(position);
    }

    @Override
    public int getPositionForSection(int section) {
        // Clamps the section to the range 0 to size−1 and then returns the flat index of its first
        // row. With sizes 3, 1 and 2, section 2 (or 7) gives 4.
        if (section < 0) {
            section = 0;
        }
        if (section >= filteredMapLocations.size()) {
            section = filteredMapLocations.size() - 1;
        }
        int c = 0;
        for (int i = 0; i < filteredMapLocations.size(); i++) {
            if (section == i) {
                return c;
            }
            c += filteredMapLocations.get(i).second.size();
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns -1 when the position lies beyond the last section.
        int c = 0;
        for (int i = 0; i < filteredMapLocations.size(); i++) {
            if (position >= c && position < c + filteredMapLocations.get(i).second.size()) {
                return i;
            }
            c += filteredMapLocations.get(i).second.size();
        }
        return -1;
    }

    @Override
    public String[] getSections() {
        String[] res = new String[filteredMapLocations.size()];
        for (int i = 0; i < filteredMapLocations.size(); i++) {
            res[i] = filteredMapLocations.get(i).first;
        }
        return res;
    }

    @Override
    public Filter getFilter() {
        // Created lazily and then reused for every query.
        if (mapLocationsFilter == null) {
            mapLocationsFilter = new MapLocationsFilter();
        }
        return mapLocationsFilter;
    }

    private class MapLocationsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // A null or empty query resets the list to three empty sections and does not show
            // everything.
            if (charSequence != null && charSequence.length() != 0) {
                Log.i("MapAdapter", "Searching Map Locations: " + charSequence);
                // The query is lowercased and split on whitespace, and every token must match. A
                // leading space produces an empty first token, which String.contains matches for
                // every name.
                String[] searchStrings = charSequence.toString().toLowerCase().split("\\s+");

                // search for places
                List<Object> nPlaces = searchPlaces(searchStrings, charSequence.toString().toLowerCase());

                // search for place services
                List<Object> nServices = searchPlaceServices(searchStrings);

                // search for touchpoints
                List<Object> nTouchpoints = searchTouchpointLocations(searchStrings);

                List<Pair<String, List<Object>>> sectionedMapLocations = newSectionedMapLocationsList(nPlaces, nServices, nTouchpoints);

                results.values = sectionedMapLocations;
                // The count includes any placeholder items.
                results.count = nPlaces.size() + nServices.size() + nTouchpoints.size();

                Log.i("MapAdapter", "Found " + (nPlaces.size() + nServices.size() + nTouchpoints.size()) + " results");
            } else {
                results.values = newSectionedMapLocationsList(null, null, null);
                results.count = 0;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Per the Filter contract, performFiltering runs on a worker thread and this method
            // runs on the UI thread, so the shared list is swapped and redrawn here.
            if (filterResults.values != null) {
                filteredMapLocations = (List<Pair<String, List<Object>>>)filterResults.values;
                notifyDataSetChanged();
            }
        }
    }

    private String toLower(String str)
    {
        // Maps a null name to "", so contains and startsWith never throw on missing fields.
        return str == null ? "" : str.toLowerCase();
    }

    private List<Pair<String, List<Object>>> newSectionedMapLocationsList(List<Object> places,
                                                                          List<Object> services,
                                                                          List<Object> touchpoints)
    {
        // The section order fixed here is the order that getView's section numbers and the search
        // methods' get(0/1/2) depend on.
        List<Pair<String, List<Object>>> sectionedMapLocations = new ArrayList<Pair<String, List<Object>>>();

        List<Object> placeList;
        if (places == null) {
            placeList = new ArrayList<>();
        } else {
            // Copies each input list so later changes to the caller's list do not alter the
            // sections.
            placeList = new ArrayList<>(places);
        }

        List<Object> serviceList;
        if (services == null) {
            serviceList = new ArrayList<>();
        } else {
            serviceList = new ArrayList<>(services);
        }

        List<Object> touchpointList;
        if (touchpoints == null) {
            touchpointList = new ArrayList<>();
        } else {
            touchpointList = new ArrayList<>(touchpoints);
        }

        sectionedMapLocations.add(new Pair<>("Places", placeList));
        sectionedMapLocations.add(new Pair<>("Services", serviceList));
        sectionedMapLocations.add(new Pair<>("Touchpoints", touchpointList));

        return sectionedMapLocations;
    }

    private List<Object> searchPlaces(String[] searchStrings, String fullSearchString) {
        List<Object> nPlaces = new ArrayList<>();

        // Matches a whole query made of digits, an optional space, letters, an optional space and
        // optional digits, capturing the letters. For example, "10ab" or "10 ab 2" captures "ab".
        Pattern pattern = Pattern.compile("^\\d+\\s?([a-zA-Z]+)\\s?\\d*$");
        Matcher m = pattern.matcher(fullSearchString);

        String searched_building_name = null;

        if(m.find()) {
            searched_building_name = m.group(1);
        }


        for (Object o : mapLocations.get(0).second) {
            Place p = (Place) o;
            String name = toLower(p.getName());
            String building_short_name = toLower(p.getBuilding_short_name());
            Boolean match = false;

            // When the captured letters equal the building short name (ignoring case), the place
            // is added regardless of the tokens.
            if(searched_building_name != null && searched_building_name.equalsIgnoreCase(building_short_name)) {
                match = true;
            }

            if(!match) {
                // Each token must appear in the name or start the building short name. The first
                // token that fails ends the loop with match false.
                for (String searchString : searchStrings) {
                    if (name.contains(searchString) || building_short_name.startsWith(searchString)) {
                        match = true;
                    } else {
                        match = false;
                        break;
                    }
                }
            }
            if (match) {
                nPlaces.add(p);
            }
        }
        // The placeholder keeps the Places section visible with its "No places found" row.
        if (nPlaces.size() == 0) {
            nPlaces.add(new EmptyMapLocation());
        }
        return nPlaces;
    }

    private List<Object> searchPlaceServices(String[] searchStrings) {
        List<Object> nPlaceServices = new ArrayList<>();
        for (Object o : mapLocations.get(1).second) {
            PlaceService service = (PlaceService) o;
            String name = toLower(service.getName());
            Boolean match = false;

            // Services are matched only on their name, with every token required.
            for (String searchString : searchStrings) {
                if (name.contains(searchString)) {
                    match = true;
                } else {
                    match = false;
                    break;
                }
            }

            if (match) {
                nPlaceServices.add(service);
            }
        }
        if (nPlaceServices.size() == 0) {
            nPlaceServices.add(new EmptyMapLocation());
        }
        return nPlaceServices;
    }

    private List<Object> searchTouchpointLocations(String[] searchStrings) {
        List<Object> nTouchpointLocations = new ArrayList<>();
        // Touchpoints are matched by name with the same every-token rule as services.
        for (Object o : mapLocations.get(2).second) {
            TouchPointLocation t = (TouchPointLocation) o;
            String name = toLower(t.getName());
            Boolean match = false;

            for (String searchString : searchStrings) {
                if (name.contains(searchString)) {
                    match = true;
                } else {
                    match = false;
                    break;
                }
            }

            if (match) {
                nTouchpointLocations.add(t);
            }
        }
        if (nTouchpointLocations.size() == 0) {
            nTouchpointLocations.add(new EmptyMapLocation());
        }
        return nTouchpointLocations;
    }

    /**
     * A marker type only; any instance in a section makes getView show that section's "not found"
     * text.
     */
    private class EmptyMapLocation {
        public EmptyMapLocation() {

        }
    }
}
