/*
 * Shows the stored contacts as an expandable list and turns a tap on a contact detail into a call,
 * email or web action. onCreate opens a DAO session and styles the title and status label.
 * getContactDetails then reads every contact through getSectionedContactDetails, splits them into
 * primary and other contacts, and hands both lists to a ContactAdapter. The child-click listener
 * reads the tapped contact and detail back from that adapter, so its positions follow the
 * adapter's layout, which includes two title rows. The status label is shown only when both lists
 * are empty.
 */
package uk.ac.raltanor.mysurrey.Contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.ac.raltanor.mysurrey.APIHander.APIContactDetails;
import uk.ac.raltanor.mysurrey.Database.Contact;
import uk.ac.raltanor.mysurrey.Database.ContactDao;
import uk.ac.raltanor.mysurrey.Database.ContactDetail;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.ExpandableTableView.ExpandableTableHeader;
import uk.ac.raltanor.mysurrey.MySurreyApplication;
import uk.ac.raltanor.mysurrey.R;

public class ContactActivity extends Activity {

    /**
     * Set in onCreate, and contactDao is taken from it, so both must exist before
     * getContactDetails runs its query.
     */
    private DaoSession daoSession;
    private ContactDao contactDao;

    /**
     * Assigned in getContactDetails; it holds both the adapter and the child-click listener.
     */
    ExpandableListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        MySurreyApplication application = (MySurreyApplication)getApplication();
        daoSession = application.getNewDaoSession();
        contactDao = daoSession.getContactDao();

        // Both helpers call findViewById, so they must run after setContentView has installed the
        // layout.
        setupFonts();
        getContactDetails();
    }

    private void setupFonts(){
        MySurreyApplication application = (MySurreyApplication)getApplication();
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        TextView lblStatus= (TextView)findViewById(R.id.lblStatus);
        txtTitle.setTypeface(application.HELVETICA_NEUE_CONDENSED_BOLD);
        lblStatus.setTypeface(application.GEORGIA_PRO_LIGHT);
    }

    /**
     * Builds two lists of contact rows: index 0 holds primary contacts and index 1 holds all
     * others. The query sorts primary contacts first and then by name, so each list ends up in
     * name order. Each stored detail's numeric type becomes an enum: 0 is phone, 1 email, 2
     * website and 3 location, while any other code, such as 7, becomes UNKNOWN.
     */
    private List<List<ExpandableTableHeader>> getSectionedContactDetails(){
        List<Contact> contacts = contactDao.queryBuilder()
                .orderDesc(ContactDao.Properties.Primary)
                .orderAsc(ContactDao.Properties.Name)
                .list();
        List<ExpandableTableHeader> primaryContacts = new ArrayList<ExpandableTableHeader>();
        List<ExpandableTableHeader> normalContacts = new ArrayList<ExpandableTableHeader>();
        for (Contact aContact: contacts){
            CLContact newContact = new CLContact(aContact.getName(), aContact.getDesc());
            for (ContactDetail detail: aContact.getDetails())
            {
                APIContactDetails.CLContactDetail type;
                switch (detail.getType()){
                    case 0:
                        type=APIContactDetails.CLContactDetail.PHONE;
                        break;
                    case 1:
                        type=APIContactDetails.CLContactDetail.EMAIL;
                        break;
                    case 2:
                        type=APIContactDetails.CLContactDetail.WEBSITE;
                        break;
                    case 3:
                        type=APIContactDetails.CLContactDetail.LOCATION;
                        break;
                    default:
                        type=APIContactDetails.CLContactDetail.UNKNOWN;
                        break;
                }
                CLContactData newDetail = new CLContactData(type, detail.getDetail());
                newContact.addChild(newDetail);
            }
            // Each contact goes into exactly one of the two lists and keeps its query order there.
            if (aContact.getPrimary()){
                primaryContacts.add(newContact);
            }else{
                normalContacts.add(newContact);
            }
        }
        // The caller relies on this order, passing get(0) as the primary list and get(1) as the
        // normal list.
        List<List<ExpandableTableHeader>> sectionedContactDetails = new ArrayList<List<ExpandableTableHeader>>();
        sectionedContactDetails.add(primaryContacts);
        sectionedContactDetails.add(normalContacts);
        return sectionedContactDetails;
    }

    private void getContactDetails() {
        List<List<ExpandableTableHeader>> sectionedContactDetails = getSectionedContactDetails();

        final ContactAdapter listViewAdapter = new ContactAdapter(ContactActivity.this, sectionedContactDetails.get(0), sectionedContactDetails.get(1));

        listView = (ExpandableListView)findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // groupPosition includes the adapter's title rows, and getGroup maps it back to an
                // item. Title groups report no children, so the group reached through a child
                // click here is a CLContact.
                final CLContact contact = (CLContact)listViewAdapter.getGroup(groupPosition);
                final CLContactData contactData = (CLContactData)listViewAdapter.getChild(groupPosition, childPosition);
                // LOCATION and UNKNOWN details match no case and start nothing, yet the click is
                // still reported as handled.
                switch(contactData.type){
                    case PHONE:
                        // A phone number is confirmed first. Because setCancelable is false, the
                        // dialog closes only through its Call or Cancel button.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContactActivity.this);
                        alertDialogBuilder.setTitle(contact.name).setMessage(contactData.value)
                                .setCancelable(false)
                                .setPositiveButton("Call",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // ACTION_CALL places the call directly rather than opening
                                        // the dialler. The value is appended as it is, so
                                        // "01234567" gives "tel:01234567".
                                        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+contactData.value));
                                        startActivity(phoneIntent);
                                    }
                                })
                                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        // The message view can only be found once the dialog has been shown, so
                        // the restyling must come after show().
                        TextView text = (TextView)alertDialog.findViewById(android.R.id.message);
                        text.setTextSize(14);
                        text.setGravity(Gravity.CENTER);
                        break;
                    case EMAIL:
                        // fromParts puts the address in as the mailto part. ACTION_SENDTO inside a
                        // chooser lets the user pick among apps that handle mailto.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto",contactData.value, null));
                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                        break;
                    case WEBSITE:
                        // The stored value is used as the whole URI, with no scheme added.
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactData.value));
                        startActivity(websiteIntent);
                        break;
                }
                return true;
            }
        });

        TextView lblStatus = (TextView)findViewById(R.id.lblStatus);
        // The adapter's lists are checked rather than the group count, because getGroupCount is
        // never below 2 with its two title rows.
        if (listViewAdapter.primaryContacts.size() > 0 || listViewAdapter.normalContacts.size() > 0){
            lblStatus.setVisibility(View.GONE);
        }else{
            lblStatus.setVisibility(View.VISIBLE);
        }

    }
}
