/*
 * Lays out two sections of contacts as expandable-list groups, each section headed by a title
 * group, with each contact's details as its children. getGroup is the one place that turns a flat
 * group position into an item. getGroupView, getChild and getChildrenCount all call it and tell
 * titles from contacts by whether the item's class is exactly CLContactData. The context must be
 * an Activity whose application is a MySurreyApplication, since the views fetch their typefaces
 * from it.
 */
package uk.ac.raltanor.mysurrey.Contact;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.ac.raltanor.mysurrey.APIHander.APIContactDetails;
import uk.ac.raltanor.mysurrey.ExpandableTableView.ExpandableTableHeader;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class ContactAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Public because the activity reads both sizes to decide whether to show its empty-list label.
     */
    public List<ExpandableTableHeader> primaryContacts;
    public List<ExpandableTableHeader> normalContacts;

    public ContactAdapter(Context _context, List<ExpandableTableHeader> _primaryContacts, List<ExpandableTableHeader> _normalContacts){
        context = _context;
        primaryContacts = _primaryContacts;
        normalContacts = _normalContacts;
    }

    @Override
    public Object getGroup(int groupPosition) {
        Object o;
        if (groupPosition==0){
            //Title
            o = new CLContactData(APIContactDetails.CLContactDetail.HEADER,"Enquiries");
        }else if (groupPosition <= primaryContacts.size()){
            int index = groupPosition-1;
            o = primaryContacts.get(index);
        }else if (groupPosition == primaryContacts.size()+1){
            //Title
            o = new CLContactData(APIContactDetails.CLContactDetail.HEADER,"A-Z Departments");
        }else{
            int index = groupPosition-primaryContacts.size()-2;
            o = normalContacts.get(index);
        }
        return o;
    }

    @Override
    public int getGroupCount() {
        // Two extra groups are added for the titles, so an empty adapter still has 2 groups and
        // both titles show.
        return primaryContacts.size() + normalContacts.size() + 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, in line with hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v;
        Object groupView = getGroup(groupPosition);
        if (groupView.getClass().equals(CLContactData.class))
        {
            CLContactData header = (CLContactData)groupView;
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = layoutInflater.inflate(R.layout.list_header, null);

            Activity act = (Activity)context;
            MySurreyApplication application = (MySurreyApplication)act.getApplication();

            TextView txtHeader = (TextView)v.findViewById(R.id.txtHeader);
            txtHeader.setTypeface(application.HELVETICA_NEUE_MEDIUM);
            txtHeader.setText(header.value);

        }else{
            CLContact contact = (CLContact)groupView;
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = layoutInflater.inflate(R.layout.list_contact, null);

            Activity act = (Activity)context;
            MySurreyApplication application = (MySurreyApplication)act.getApplication();

            TextView contactName = (TextView)v.findViewById(R.id.contactName);
            TextView contactDescription = (TextView)v.findViewById(R.id.contactDescription);

            contactName.setTypeface(application.GEORGIA_PRO_LIGHT);
            contactDescription.setTypeface(application.GEORGIA_PRO_LIGHT);

            contactName.setText(contact.name);
            contactDescription.setText(contact.desc);
        }
        return v;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object groupView = getGroup(groupPosition);
        Object child;
        if (groupView.getClass().equals(CLContactData.class)) {
            child = 0;
        }else
        {
            child = (((ExpandableTableHeader)groupView).children).get(childPosition);
        }
        return child;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CLContactData contactDetail = (CLContactData)getChild(groupPosition, childPosition);

        View v;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = layoutInflater.inflate(R.layout.list_contact_detail, null);
        } else {
            v = convertView;
        }

        Activity act = (Activity)context;
        MySurreyApplication application = (MySurreyApplication)act.getApplication();

        ImageView contactDetailImage = (ImageView)v.findViewById(R.id.contactDetailImage);
        TextView contactDetailValue = (TextView)v.findViewById(R.id.contactDetailValue);

        contactDetailValue.setTypeface(application.HELVETICA_NEUE_REGULAR);

        // Only the four listed types set an icon; any other type leaves the image view unchanged.
        switch(contactDetail.type){
            case PHONE:
                contactDetailImage.setImageResource(R.drawable.contact_phone_white);
                break;
            case EMAIL:
                contactDetailImage.setImageResource(R.drawable.contact_email_white);
                break;
            case WEBSITE:
                contactDetailImage.setImageResource(R.drawable.contact_website_white);
                break;
            case LOCATION:
                contactDetailImage.setImageResource(R.drawable.contact_location_white);
                break;

        }
        contactDetailValue.setText(contactDetail.value);
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count;
        Object groupView = getGroup(groupPosition);
        if (groupView.getClass().equals(CLContactData.class)) {
            count = 0;
        }else
        {
            count =(((CLContact)groupView).children).size();
        }
        return count;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so taps reach the activity's child-click listener.
        return true;
    }
}
