/*
 * Downloads the full list of contacts and their details from the API and makes the local database
 * match it. synchroniseContactDetails posts the request, and on an "ok" status the "data" array
 * goes to a background task. Inside one DAO transaction, that task walks the array and matches
 * each contact and detail to a local row by server id. It updates the matches, inserts new rows
 * and deletes local rows the reply no longer lists. Both DAOs come from the session that
 * APIHandler opens in its constructor. Failed requests and non-ok replies are only logged and
 * leave the database untouched.
 */
package uk.ac.raltanor.mysurrey.APIHander;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.raltanor.mysurrey.Database.Contact;
import uk.ac.raltanor.mysurrey.Database.ContactDao;
import uk.ac.raltanor.mysurrey.Database.ContactDetail;
import uk.ac.raltanor.mysurrey.Database.ContactDetailDao;

public class APIContactDetails extends APIHandler {

    private ContactDao contactDao;
    private ContactDetailDao contactDetailDao;

    public APIContactDetails(Context ctx) {
        super(ctx);
        contactDao = daoSession.getContactDao();
        contactDetailDao = daoSession.getContactDetailDao();
    }

    /**
     * Returns at once; the result shows only as database changes made later by the background
     * task.
     */
    public void synchroniseContactDetails() {

        Log.i("APIContactDetails", "Syncing contact details...");

        // Build and send request.
        RequestParams params = new RequestParams();
        params.put("mode", "contact_details");
        params.put("action", "get_contact_details");
        try {
            client.post(apiURL(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject contactDetailsResponse) {
                    try {
                        if (contactDetailsResponse.getString("status").equalsIgnoreCase("ok")) {
                            SyncContactDetailsBg bgSync = new SyncContactDetailsBg();
                            // getJSONArray throws if "data" is absent or is not an array, so
                            // nothing is synced in that case.
                            bgSync.execute(contactDetailsResponse.getJSONArray("data"));
                        } else {
                            // Show reason for failure.
                            Log.e("APIContactDetails", "mode: " + contactDetailsResponse.getString("mode") + " action: " + contactDetailsResponse.getString("action") + " status: " + contactDetailsResponse.getString("status") + " reason: " + contactDetailsResponse.getString("reason"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A failed request changes nothing locally; the next call fetches the whole list
                // again.
                @Override
                public void onFailure(Throwable error) {
                    // Called when the request fails.
                    Log.e("APIContactDetails", "An error occured downloading contact details: " + error.getLocalizedMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the database work off the main thread; only the first array passed to execute is used.
     */
    private class SyncContactDetailsBg extends AsyncTask<JSONArray, Void, Void> {

        @Override
        protected Void doInBackground(JSONArray... contactDetailsResponse) {
            updateContactsFromJSON(contactDetailsResponse[0]);
            Log.i("APIContactDetails", "Finished synchronising contact details");
            return null;
        }

        /**
         * Maps JSONObject.NULL to null. get throws JSONException when the key is absent. That
         * stops the sync loop at the current entry.
         */
        private String getJSONString(JSONObject object, String key) throws JSONException {
            Object str = object.get(key);
            if (str == JSONObject.NULL) {
                return null;
            } else {
                // Non-string values are turned into text, so a numeric id such as 12 gives "12"
                // and passes the null checks.
                return str.toString();
            }
        }


        private void updateContactsFromJSON(final JSONArray json) {

            // All inserts, updates and deletes of one sync happen inside this transaction. The
            // catch below sits inside the runnable, so a JSON error ends the pass at that entry,
            // and the deletion of unlisted contacts after the loop does not run.
            daoSession.runInTx(new Runnable() {
                @Override
                public void run() {

                    try {

                        // A snapshot of every local contact. Each contact matched below is removed
                        // from it, so what remains after the loop is the set the server no longer
                        // lists.
                        List<Contact> currentContacts = getExistingContacts();

                        // We need to build up an array of modified objects that we would like to save (in case they changed)
                        List<Contact> newContacts = new ArrayList<>();

                        // Loop through and refresh the local database with what we've got from the server.
                        for (int i = 0; i < json.length(); i++) {

                            JSONObject jsonContact = json.getJSONObject(i);
                            String name = getJSONString(jsonContact, "name");
                            String description = getJSONString(jsonContact, "descr");
                            // An entry counts only if name, descr, id and primary_contact are all
                            // present and not JSON null; e.g. an entry with "descr": null is
                            // skipped.
                            Boolean verified = true;

                            if (name == null) {
                                verified = false;
                            }

                            if (description == null) {
                                verified = false;
                            }

                            if (getJSONString(jsonContact, "id") == null) {
                                verified = false;
                            }

                            if (getJSONString(jsonContact, "primary_contact") == null) {
                                verified = false;
                            }

                            // Only add to local database if we have all the required info from the server.
                            if (!verified) {
                                Log.i("APIContactDetails", "Warning: A contact without a type, name or description was found and not added!");
                            } else {

                                // primary is true only when the value is exactly "1"; "true", "01"
                                // or "2" all give false.
                                Boolean primary_val = jsonContact.getString("primary_contact").compareTo("1") == 0;
                                // getInt also accepts a numeric string, so "12" and 12 both give
                                // server id 12.
                                Integer server_id = jsonContact.getInt("id");

                                // Contacts are matched by server id, not by name, so a renamed
                                // contact keeps its local row.
                                Contact contact = getExistingContactWithID(server_id);

                                if (contact == null) {
                                    // The null first argument leaves the local key to the DAO.
                                    // contact.getId() below then serves as the parent key for this
                                    // contact's details.
                                    contact = new Contact(null, name, description, primary_val, server_id);
                                    contactDao.insert(contact);
                                } else {
                                    // Removing the match marks it as kept, so the cleanup after
                                    // the loop leaves it alone.
                                    currentContacts.remove(contact);
                                    contact.setName(name);
                                    contact.setDesc(description);
                                    contact.setPrimary(primary_val);
                                    contact.setServer_id(server_id);
                                    contactDao.update(contact);
                                }

                                newContacts.add(contact);

                                // Now we can loop through this contact's details
                                List<ContactDetail> currentContactDetails = getExistingContactDetails(contact.getId());
                                // The details list just loaded for this contact follows the same
                                // pattern as contacts: matched details are removed from it, and
                                // the rest are deleted after the inner loop.
                                List<ContactDetail> newContactDetails = new ArrayList<>();

                                // A verified contact must still carry a "details" array; without
                                // one, getJSONArray throws and the whole pass stops here.
                                JSONArray details = jsonContact.getJSONArray("details");
                                for (int j = 0; j < details.length(); j++) {
                                    JSONObject individualDetail = details.getJSONObject(j);
                                    String detail = getJSONString(individualDetail, "detail");
                                    // The detail's id is required through getInt, while its text
                                    // and type may be null.
                                    Integer detail_server_id = individualDetail.getInt("id");
                                    String detail_type = getJSONString(individualDetail, "type");
                                    CLContactDetail detail_type_enum;

                                    // Types are matched ignoring case: "Phone" gives PHONE (index
                                    // 0), while null or any other text such as "fax" gives UNKNOWN
                                    // (5). Only these four values come out of this mapping.
                                    if ("web".equalsIgnoreCase(detail_type)) {
                                        detail_type_enum = CLContactDetail.WEBSITE;
                                    } else if ("phone".equalsIgnoreCase(detail_type)) {
                                        detail_type_enum = CLContactDetail.PHONE;
                                    } else if ("email".equalsIgnoreCase(detail_type)) {
                                        detail_type_enum = CLContactDetail.EMAIL;
                                    } else {
                                        detail_type_enum = CLContactDetail.UNKNOWN;
                                    }

                                    // The lookup spans all contacts, not just this one, so a
                                    // detail the server moved to another contact is found and
                                    // reattached by setContact below.
                                    ContactDetail contactDetail = getExistingContactDetailWithID(detail_server_id);

                                    if (contactDetail == null) {
                                        // The type column stores index(), not the enum's ordinal.
                                        contactDetail = new ContactDetail(null, detail_type_enum.index(), detail, detail_server_id, contact.getId());
                                        contactDetailDao.insert(contactDetail);
                                    } else {
                                        currentContactDetails.remove(contactDetail);
                                        contactDetail.setDetail(detail);
                                        contactDetail.setType(detail_type_enum.index());
                                        contactDetail.setServer_id(detail_server_id);
                                        contactDetail.setContact(contact);
                                        contactDetailDao.update(contactDetail);
                                    }

                                    newContactDetails.add(contactDetail);
                                }

                                // Delete any contact details that were not found in the server API.
                                for (ContactDetail contactDetail : currentContactDetails) {
                                    // Removes this contact's details whose server ids were missing
                                    // from its "details" array in the reply.
                                    contactDetailDao.delete(contactDetail);
                                }

                                currentContactDetails.clear();

                                // Refill the list with the contact details found in the server API.
                                for (ContactDetail contactDetail : newContactDetails) {
                                    currentContactDetails.add(contactDetail);
                                }
                            }
                        }

                        // Delete any contacts found locally that we didn't find in the server API.
                        for (Contact contact : currentContacts) {
                            // Contacts that failed the required-field check were never removed
                            // from currentContacts, so they are deleted here too, with their details.
                            contactDetailDao.deleteInTx(contact.getDetails());
                            contactDao.delete(contact);
                        }

                        currentContacts.clear();

                        // Refill the list with the contacts found in the server API.
                        for (Contact contact : newContacts) {
                            currentContacts.add(contact);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        /**
         * An unfiltered query that returns every contact row in the local database.
         */
        private List<Contact> getExistingContacts() {
            List<Contact> existing_contacts = contactDao.queryBuilder().list();
            return existing_contacts;
        }

        private Contact getExistingContactWithID(Integer server_id) {
            List<Contact> contacts = contactDao.queryBuilder().where(ContactDao.Properties.Server_id.eq(server_id)).list();

            // Returns null when no row has this server id; with several matches only the first is
            // used.
            if (contacts.isEmpty()) {
                return null;
            } else {
                return contacts.get(0);
            }
        }

        private List<ContactDetail> getExistingContactDetails(Long contact_id) {
            // Filtered by the local contact key, not the server id.
            List<ContactDetail> existing_contacts = contactDetailDao.queryBuilder().where(ContactDetailDao.Properties.Contact_id.eq(contact_id)).list();
            return existing_contacts;
        }

        private ContactDetail getExistingContactDetailWithID(Integer server_id) {
            List<ContactDetail> detail = contactDetailDao.queryBuilder().where(ContactDetailDao.Properties.Server_id.eq(server_id)).list();
            // Same rule as for contacts: null if absent, otherwise the first match.
            if (detail.isEmpty()) {
                return null;
            } else {
                return detail.get(0);
            }
        }

    }

    /**
     * Detail types with fixed indices, which are saved in the ContactDetail type column.
     */
    public enum CLContactDetail {

        PHONE(0),
        EMAIL(1),
        WEBSITE(2),
        LOCATION(3),
        HEADER(4),
        UNKNOWN(5);

        private final int index;

        CLContactDetail(int index) {
            this.index = index;
        }

        /**
         * This number, not the constant's position, is what the sync writes, so constants can be
         * reordered without changing stored values.
         */
        public int index() {
            return index;
        }
    }

}
