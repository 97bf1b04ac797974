/*
 * Turns a flat list of staff entries into sections for a sticky-header list view: a leading
 * Favourites section, then one section for each run of entries sharing a section index. Two copies
 * are kept: the full sectioned list, which each search starts from, and the filtered one that
 * every count, row, header and section method reads. Flat list positions are mapped to sections by
 * adding up section sizes in order. The filter keeps the entries whose fields match the search
 * words, regroups them, swaps them in and then calls the owning screen's filterDidUpdate so it can
 * show or hide its no-results label.
 */
package uk.ac.raltanor.mysurrey.StaffDirectory;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import uk.ac.raltanor.mysurrey.Database.StaffDirectory;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

// Adapter to handle fetching staff values for the list view in staff directory
public class StaffDirectoryAdapter extends BaseAdapter
    implements StickyListHeadersAdapter, SectionIndexer, Filterable {

    private Filter staffFilter;

    /**
     * Held as the concrete screen type because rows and headers take their fonts from its
     * application and the filter calls back into it; the constructor's cast means any other
     * Context fails there.
     */
    private StaffDirectoryActivity context;
    private LayoutInflater layoutInflater;
    /**
     * Grouped list of every entry, left unchanged after construction; each search runs over it,
     * and an empty search shows it again as is.
     */
    public List<Pair<String,List<StaffDirectory>>> staffEntries;
    public List<Pair<String, List<StaffDirectory>>> filteredStaffEntries;

    public StaffDirectoryAdapter(Context context, List<StaffDirectory> staffEntries) {
        this.context = (StaffDirectoryActivity) context;
        layoutInflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);

        // Tidy up the list of staff entries for list of sections
        this.staffEntries = getSectionedStaffList(staffEntries);
        // Built a second time so the shown list starts with the same content as the full one but
        // as separate lists.
        this.filteredStaffEntries = getSectionedStaffList(staffEntries);
    }

    @Override
    public int getCount() {
        // Rows are counted across all shown sections; headers take no rows, because the
        // sticky-header list draws them separately.
        int count = 0;
        // Iterate over the lists
        for (int i = 0; i < filteredStaffEntries.size(); i++) {
            // Add the elements from the list
            count += filteredStaffEntries.get(i).second.size();
        }
        return count;
    }

    @Override
    public StaffDirectory getItem(int position) {
        // Walks the sections, keeping the flat position at which each one starts. Example: sizes 2
        // and 3, position 3 is outside [0,2), start becomes 2, and 3 falls in [2,5), giving item 1
        // of the second section. Past the last row it returns null.
        StaffDirectory res = null;
        // Iterate over the staff lists
        int start = 0;
        for (int j = 0; j < filteredStaffEntries.size(); j++) {
            // Find the list that has the item
            if (position >= start && position < start + filteredStaffEntries.get(j).second.size()) {
                res = filteredStaffEntries.get(j).second.get(position - start);
                break;
            }
            start += filteredStaffEntries.get(j).second.size();
        }
        return res;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change whenever the filter changes the rows.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.list_staff, viewGroup, false);
        }

        MySurreyApplication app = (MySurreyApplication) context.getApplication();

        TextView staffName = (TextView) view.findViewById(R.id.staffName);
        TextView staffRole = (TextView) view.findViewById(R.id.staffRole);
        TextView staffDepartment = (TextView) view.findViewById(R.id.staffDepartment);
        ImageView imgFav = (ImageView) view.findViewById(R.id.imgFav);

        // Set the font type for the labels
        staffName.setTypeface(app.GEORGIA_PRO_LIGHT);
        staffRole.setTypeface(app.GEORGIA_PRO_LIGHT);
        staffDepartment.setTypeface(app.GEORGIA_PRO_LIGHT);

        // Select the staff entry
        StaffDirectory staffEntry = getItem(position);

        // Fetch the values for A Staff Member
        String personal_title = staffEntry.getPersonal_title();
        String first_name = staffEntry.getFirstname();
        String surname = staffEntry.getSurname();

        // Example: title "Dr", first name "Ann" and surname "Lee" give "Dr. Ann Lee"; missing
        // parts are skipped, but the surname is always appended.
        String name = "";

        // Put together name
        if (stringHasValue(personal_title)) {
            name += personal_title + ". ";
        }

        if (stringHasValue(first_name)) {
            name += first_name + " ";
        }

        name += surname;
        staffName.setText(name);

        // Set the role (check for null values in db)
        if (stringHasValue(staffEntry.getRole())) {
            staffRole.setText(staffEntry.getRole());
        } else {
            staffRole.setText("Unknown Role");
        }

        // Set the department
        if (stringHasValue(staffEntry.getDepartment())) {
            staffDepartment.setText(staffEntry.getDepartment());
        } else {
            staffDepartment.setText("Unknown Department");
        }

        // Show or hide favourite icon
        if (staffEntry.getFavourite()) {
            imgFav.setVisibility(View.VISIBLE);
        } else {
            imgFav.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.list_header, viewGroup, false);
        }

        TextView sectionTitle = (TextView) view.findViewById(R.id.txtHeader);
        // The header shows the name of the section holding the row, for example "Favourites" or a
        // section index.
        sectionTitle.setText(getSections()[getSectionForPosition(position)]);

        MySurreyApplication app = (MySurreyApplication) context.getApplication();
        sectionTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);

        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // The sticky-header list groups rows under one header by equal ids, so the section number
        // serves as the id.
        return getSectionForPosition(position);
    }

    @Override
    public int getPositionForSection(int section) {
        // Clamps the section into 0 to size-1. Example: with three sections, section 5 becomes 2,
        // and the result is the sizes of sections 0 and 1 added together. With no sections the
        // index becomes -1, the loop never matches, and 0 is returned.
        int index = section < 0 ? 0 : section;
        index = index < filteredStaffEntries.size() ? index : filteredStaffEntries.size() - 1;
        int res = 0;
        // Count up the list sizes with the other categories
        for (int k = 0; k < filteredStaffEntries.size(); k++) {
            if (index == k) {
                break;
            }
            res += filteredStaffEntries.get(k).second.size();
        }

        return res;
    }

    @Override
    public int getSectionForPosition(int position) {

        // Stays -1 when the position lies beyond every section.
        int res = -1;
        int start = 0;
        // Iterate over the staff entry sections
        for (int j = 0; j < filteredStaffEntries.size(); j++) {
            // Find the list that has the item
            if (position >= start && position < start + filteredStaffEntries.get(j).second.size()) {
                res = j;
                break;
            }

            start += filteredStaffEntries.get(j).second.size();
        }
        return res;

    }

    @Override
    public String[] getSections() {
        String[] res = new String[filteredStaffEntries.size()];

        for (int j = 0; j < filteredStaffEntries.size(); j++) {
            res[j] = filteredStaffEntries.get(j).first;
        }

        return res;
    }


    // Check whether the string is null or blank
    private Boolean stringHasValue(String value) {
        // The literal text "null" also counts as no value, as does the empty string.
        if (value == null || value.equals("null") || value.length() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public Filter getFilter() {
        if (staffFilter == null)
            staffFilter = new StaffFilter();

        return staffFilter;
    }

    /**
     * Missing fields become "" so the prefix checks in the filter never meet null; "" only starts
     * with an empty search word.
     */
    private String toLower(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    // Generate the sectioned list
    private List<Pair<String,List<StaffDirectory>>> getSectionedStaffList(List<StaffDirectory> staffList) {
        // Sort out the list
        Iterator<StaffDirectory> iter = staffList.iterator();

        // Relies on the input being ordered so that non-favourite entries with the same section
        // index sit next to each other, since a new section opens whenever the index changes.
        // Example: A (favourite), B and C (index "B"), D (index "C") give Favourites [A], B [B,
        // C], C [D].
        List<Pair<String, List<StaffDirectory>>> sectionedStaffList = new ArrayList<>();

        // An empty input gives an empty list, with no Favourites section.
        if (staffList.size() == 0)
            return sectionedStaffList;


        String currentSectionIndex = null;

        // Favourites will always go at the start of the list
        Pair<String, List<StaffDirectory>> favourites = new Pair<>("Favourites", new ArrayList<StaffDirectory>());
        Pair<String, List<StaffDirectory>> workingList = null;
        StaffDirectory currentStaff;

        while (iter.hasNext()) {
            currentStaff = iter.next();
            // Add this element to favourites
            if (currentStaff.getFavourite()) {
                favourites.second.add(currentStaff);
                // Add this element to the current section
            } else if (currentStaff.getSectionIndex().equalsIgnoreCase(currentSectionIndex)){
                workingList.second.add(currentStaff);
                // Create a new section and add the item
            } else {
                // Add the current working list if it has not been added
                if (workingList != null) {
                    sectionedStaffList.add(workingList);
                }
                // Start a new section
                currentSectionIndex = currentStaff.getSectionIndex();

                workingList = new Pair<>(currentSectionIndex, new ArrayList<StaffDirectory>());
                workingList.second.add(currentStaff);
            }
        }
        // Add the last working section
        if (workingList != null) {
            sectionedStaffList.add(workingList);
        }

        // Only show the favourites if there is something there
        if (favourites.second.size() > 0)
            sectionedStaffList.add(0, favourites);

        return sectionedStaffList;
    }

    // Inner class for filtering the list view
    private class StaffFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            // If the search term is nothing then show all
            if (charSequence == null || charSequence.length() == 0) {
                // The full list object itself is handed back, and count here is its number of
                // sections rather than entries; publishResults reads only values.
                results.values = staffEntries;
                results.count = staffEntries.size();
                return results;
            }

            List<StaffDirectory> nStaff = new ArrayList<>();

            Log.i("StaffDirectoryAdapter", "Searching Staff Directory: " + charSequence);

            // Split the string into tokens
            String searchTerms = charSequence.toString().toLowerCase();
            // Example: "lee  comp" splits into "lee" and "comp". Leading whitespace produces an
            // empty first word, which every field matches.
            String[] searchStrings = searchTerms.split("\\s+");

            // Iterate through each 'section' of staff entries
            for (Pair<String, List<StaffDirectory>> staffList : staffEntries) {
                // Search through the items in the section
                for (StaffDirectory s : staffList.second) {
                    String title = toLower(s.getPersonal_title());
                    String surname = toLower(s.getSurname());
                    String firstname = toLower(s.getFirstname());
                    String faculty = toLower(s.getFaculty());
                    String dept = toLower(s.getDepartment());
                    String email = toLower(s.getEmail());
                    String role = toLower(s.getRole());

                    Boolean match = false;
                    // An entry matches only if every word is a prefix of at least one of its
                    // fields; different words may hit the same field or different ones, and the
                    // first word that matches no field ends the check.
                    for (String searchString : searchStrings) {
                        if (surname.startsWith(searchString)
                            || firstname.startsWith(searchString)
                            || title.startsWith(searchString)
                            || faculty.startsWith(searchString)
                            || dept.startsWith(searchString)
                            || email.startsWith(searchString)
                            || role.startsWith(searchString)) {
                            match = true;
                        } else {
                            match = false;
                            break;
                        }
                    }
                    if (match)
                        nStaff.add(s);
                }

            }

            // The matches are regrouped in the order they were visited, so favourites again come
            // first and each section keeps its order.
            results.values = getSectionedStaffList(nStaff);
            results.count = nStaff.size();
            Log.i("StaffDirectoryAdapter", "Found " + nStaff.size() + " results");

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            //noinspection unchecked
            filteredStaffEntries = (List<Pair<String, List<StaffDirectory>>>) filterResults.values;

            // The rows are refreshed before the screen is told, so filterDidUpdate already sees
            // the new filtered sections when it decides on the no-results label.
            notifyDataSetChanged();
            context.filterDidUpdate();
        }
    }
}
