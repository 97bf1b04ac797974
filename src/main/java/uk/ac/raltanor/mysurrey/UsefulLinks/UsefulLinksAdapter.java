/*
 * Feeds UsefulLink rows to a sticky-header list. Consecutive links with the same user group id are
 * grouped into sections, each a Pair of the group's name and its links. Rows are addressed by one
 * flat position across all sections. getItem, getSectionForPosition and getPositionForSection each
 * walk the sections, adding up their sizes to map between flat positions and sections. Header IDs
 * are section indexes, so the list draws one header per section.
 */
package uk.ac.raltanor.mysurrey.UsefulLinks;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import uk.ac.raltanor.mysurrey.Database.UsefulLink;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class UsefulLinksAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    private Activity context;
    private LayoutInflater layoutInflater;
    /**
     * Public because the activity reads its size; each Pair's first is the section title and
     * second is a non-empty list of links.
     */
    public List<Pair<String, List<UsefulLink>>> usefulLinks;

    public UsefulLinksAdapter(Activity context, List<UsefulLink> usefulLinks) {
        this.context = context;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Grouping happens once here; changed data needs a new adapter.
        this.usefulLinks = getSectionedUsefulLinks(usefulLinks);
    }

    @Override
    public int getCount() {
        // The count is the total number of links across sections; headers are not rows.
        int count = 0;
        for (int i = 0; i < usefulLinks.size(); i++) {
            count += usefulLinks.get(i).second.size();
        }
        return count;
    }

    @Override
    public UsefulLink getItem(int position) {
        // With sections of sizes 2 and 3, position 3 is not in [0,2), so c becomes 2; it is in
        // [2,5), so the result is section 1, item 1. Positions past the end return null.
        int c = 0;

        for (int i = 0; i < usefulLinks.size(); i++) {
            if (position >= c && position < c + usefulLinks.get(i).second.size()) {
                return usefulLinks.get(i).second.get(position - c);
            }
            c += usefulLinks.get(i).second.size();
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when no recycled row is given; a recycled row's labels are overwritten
        // below.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_useful_link, parent, false);
        }

        // Get the view elements
        TextView lblTitle = (TextView)convertView.findViewById(R.id.lblTitle);
        TextView lblDescription = (TextView)convertView.findViewById(R.id.lblDescription);

        // Set the typeface
        MySurreyApplication app = (MySurreyApplication)context.getApplication();
        lblTitle.setTypeface(app.GEORGIA_PRO_LIGHT);
        lblDescription.setTypeface(app.HELVETICA_NEUE_REGULAR);

        // Load the details
        UsefulLink usefulLink = getItem(position);

        // Update display
        lblTitle.setText(usefulLink.getTitle());
        lblDescription.setText(usefulLink.getDesc());

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_header, parent, false);
        }

        TextView lSectionTitle = (TextView) convertView.findViewById(R.id.txtHeader);
        // The header text is the name of the section that contains this row.
        lSectionTitle.setText(getSections()[getSectionForPosition(position)]);

        MySurreyApplication app = (MySurreyApplication) context.getApplication();
        lSectionTitle.setTypeface(app.HELVETICA_NEUE_MEDIUM);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Returning the section index gives all rows of one section the same id, so they share a
        // single header.
        return getSectionForPosition(position);
    }

    @Override
    public int getPositionForSection(int section) {
        // The section is clamped to [0, size-1]. With no sections it becomes -1, the loop does not
        // run, and 0 is returned.
        section = section >= 0 ? section : 0;
        section = section < usefulLinks.size() ? section : usefulLinks.size() - 1;

        int c = 0;
        // With section sizes 2 and 3, section 1 starts at flat position 2.
        for (int i = 0; i < usefulLinks.size(); i++) {
            if (section == i) {
                return c;
            }
            c += usefulLinks.get(i).second.size();
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns -1 for a position beyond the last link.
        int c = 0;

        for (int i = 0; i < usefulLinks.size(); i++) {
            if (position >= c && position < c + usefulLinks.get(i).second.size()) {
                return i;
            }
            c += usefulLinks.get(i).second.size();
        }

        return -1;
    }

    @Override
    public String[] getSections() {
        String[] res = new String[usefulLinks.size()];
        for (int i = 0; i < usefulLinks.size(); i++) {
            res[i] = usefulLinks.get(i).first;
        }
        return res;
    }

    /**
     * Relies on the input already being ordered by group. Links of one group that are not adjacent
     * would form separate sections with the same name; for example, group ids 3,7,3 give three
     * sections.
     */
    private List<Pair<String, List<UsefulLink>>> getSectionedUsefulLinks(List<UsefulLink> usefulLinks) {
        Iterator<UsefulLink> usefulLinkIterator = usefulLinks.iterator();
        List<Pair<String, List<UsefulLink>>> sectionedLinks = new ArrayList<Pair<String, List<UsefulLink>>>();
        if (usefulLinks.size() == 0) {
            return sectionedLinks;
        }
        // -1 as the starting id makes the first link open a section, as long as no group id is -1.
        long currentUsergroupID = -1;
        Pair<String, List<UsefulLink>> workingList = null;

        // Group consecutive links of the same usergroup into one section
        while (usefulLinkIterator.hasNext()) {
            UsefulLink currentLink = usefulLinkIterator.next();
            if (currentLink.getUsergroup_id() == currentUsergroupID) {
                // Same group as the previous link: it joins the open section.
                workingList.second.add(currentLink);
            } else {
                if (workingList != null) {
                    sectionedLinks.add(workingList);
                }
                currentUsergroupID = currentLink.getUsergroup_id();
                // The section title comes from the link's related user group.
                workingList = new Pair<String, List<UsefulLink>>(currentLink.getUserGroup().getName(), new ArrayList<UsefulLink>());
                workingList.second.add(currentLink);
            }
        }
        // The loop saves a section only when the group changes, so the last open section is added
        // here.
        if (workingList != null) {
            sectionedLinks.add(workingList);
        }


        return sectionedLinks;
    }

}
