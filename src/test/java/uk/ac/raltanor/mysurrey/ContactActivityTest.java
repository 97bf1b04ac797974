/*
 * Checks the contact screen as a guest: the order and kind of its six groups, the details of one
 * group, and what tapping a phone, email or web detail starts. tapDetail expands a group, clicks
 * one child at its flat position, and returns the next intent the screen started.
 */
package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.raltanor.mysurrey.AppTestSupport.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.ac.raltanor.mysurrey.Contact.ContactActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest extends AppTestSupport {
    private static Intent tapDetail(ContactActivity contacts, int group, int child) {
        ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.listView);
        list.expandGroup(group);
        // performItemClick needs the flat position, which counts every group row and expanded
        // child above it. For example, with only group 1 expanded, child 0 of group 1 comes after
        // group 0 and group 1 and sits at flat position 2.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), flat, 0);
        return shadowOf(contacts).getNextStartedActivity();
    }

    @Test
    public void enquiriesThenDepartmentsAndEachDetailActs() throws Exception {
        ContactActivity contacts = openAsGuest(R.id.btnContact, ContactActivity.class);
        ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.listView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(6, adapter.getGroupCount());
        String[] groups = {"Enquiries", "Main Reception", "Security", "A-Z Departments", "Accommodation Office", "Library"};
        // Section headers use txtHeader while contact rows use contactName, so the expected id
        // changes with the kind of row.
        int[] ids = {R.id.txtHeader, R.id.contactName, R.id.contactName, R.id.txtHeader, R.id.contactName, R.id.contactName};
        for (int i = 0; i < groups.length; i++) {
            assertEquals(groups[i], text(adapter.getGroupView(i, false, null, list), ids[i]));
        }
        // The Main Reception group has two details: a phone number first, then an email address.
        assertEquals(2, adapter.getChildrenCount(1));
        assertEquals("01234 500000", text(adapter.getChildView(1, 0, false, null, list), R.id.contactDetailValue));

        // A phone detail first asks for confirmation in a dialog. The call intent is started only
        // after the positive button is pressed and the looper has run.
        tapDetail(contacts, 1, 0);
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("01234 500000", shadowOf(call).getMessage().toString());
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:01234 500000", dial.getDataString());

        Intent email = tapDetail(contacts, 1, 1);
        // The email tap starts a wrapper intent whose EXTRA_INTENT holds the SENDTO intent. The
        // address is the scheme-specific part of its mailto data.
        Intent sendTo = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("enquiries@university.example", sendTo.getData().getSchemeSpecificPart());

        // Group 1 is still expanded, so getFlatListPosition counts its two children when it
        // locates child 1 of group 4.
        Intent web = tapDetail(contacts, 4, 1);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().equals("https://accommodation.university.example/"));
    }
}
