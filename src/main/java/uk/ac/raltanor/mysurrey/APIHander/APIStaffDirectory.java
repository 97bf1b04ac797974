/*
 * Keeps the local staff directory table in step with the server. synchroniseStaffDirectory posts a
 * request that carries the last stored update ID. When the reply names a different update ID, it
 * hands the reply's data object to a background task. In one database transaction, that task
 * inserts or updates each complete staff entry by username and stamps it with the new update ID.
 * It then deletes every row whose update ID differs, and finally stores the new ID in settings so
 * the next request can send it.
 */
package uk.ac.raltanor.mysurrey.APIHander;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.raltanor.mysurrey.CLSettings;
import uk.ac.raltanor.mysurrey.Database.StaffDirectory;
import uk.ac.raltanor.mysurrey.Database.StaffDirectoryDao;

/**
  Fetches, parses, and stores staff directory entries from the server.
*/

public class APIStaffDirectory extends APIHandler {
    /**
     * DAO for staff rows, which the inner task uses to read, write and delete entries.
     */
    private StaffDirectoryDao staffDirectoryDao;
    
    public APIStaffDirectory(Context ctx) {
        super(ctx);
        // Taken from the inherited daoSession once the superclass constructor has run.
        staffDirectoryDao = daoSession.getStaffDirectoryDao();
    }

    /**
     * Returns as soon as the request is queued, because the reply is handled in the callback and
     * storage work is deferred to SyncStaffDirectoryBg. Callers can't rely on the table being
     * updated when this returns.
     */
    public void synchroniseStaffDirectory() {
        Log.i("APIStaffDirectory", "Syncing staff directory...");

        RequestParams params = new RequestParams();
        params.put("mode", "staffdirectory");
        params.put("action", "get_staffdirectory");

        CLSettings settings = new CLSettings(context);
        // Final so the callback can compare the server's ID against it. An empty stored ID means
        // no sync has been saved yet, so the parameter is left out.
        final String updateID = settings.staffDirectoryUpdateID();
        if(updateID.length() > 0)
            params.put("updateid", updateID);

        try {
            client.post(apiURL(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // Only a status of "ok", in any case, is processed; any other status is
                        // logged with the server's reason and the local table is left untouched.
                        if(response.getString("status").equalsIgnoreCase("ok")) {
                            JSONObject data = response.getJSONObject("data");

                            // Matching IDs mean the local copy is current, so no rows are written.
                            // For example, stored "41" with returned "42" starts a sync, while
                            // "42" with "42" only logs.
                            if(!data.getString("updateid").equals(updateID)) {
                                Log.i("APIStaffDirectory", "Staff directory updateID is different, so updating staff entries");
                                // Parsing and database writes run in an AsyncTask so they stay off
                                // the thread delivering the response.
                                new SyncStaffDirectoryBg().execute(data);
                            }

                            else {
                                Log.i("APIStaffDirectory", "Staff directory updateID the same");
                            }
                        }

                        else {
                            // getString throws if any of these keys is absent, in which case the
                            // catch below prints the trace instead of this log.
                            Log.e("APIStaffDirectory",
                                    "mode: "+response.getString("mode")+
                                    " action: "+response.getString("action")+
                                    " status: "+response.getString("status")+
                                    " reason: "+response.getString("reason"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.e("APIStaffDirectory", "An error occured downloading staff directory: " + error.getLocalizedMessage());
                }
            });
        } catch(Exception e) {
            // Catches anything thrown while building or posting the request; failures of the
            // request itself arrive in onFailure instead.
            e.printStackTrace();
        }
    }
    
    /**
     * Runs the database update for one response data object, passed as the single execute
     * argument.
     */
    private class SyncStaffDirectoryBg extends AsyncTask<JSONObject, Void, Void> {
        @Override
        protected Void doInBackground(JSONObject... data) {
            updateStaffDirectoryFromJSON(data[0]);

            Log.i("APIStaffDirectory", "Finished synchronising staff directory");
            return null;
        }

        /**
         * Normalises a string field so callers need only test for null. It returns null when the
         * text is "null" in any case or is empty. getString throws JSONException when the key is
         * absent, and that aborts the whole update in the outer catch.
         */
        private String getJSONString(JSONObject obj, String name) throws JSONException {
            String property = obj.getString(name);

            if(property == null || property == org.json.JSONObject.NULL ||
                property.equalsIgnoreCase("null") || property.length() == 0) {
                return null;
            }

            return property.toString();
        }
        
        private void updateStaffDirectoryFromJSON(final JSONObject data) {
            // One transaction covers all inserts, updates and the final delete.
            daoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    try {
                        // updateid and updateid_bio apply to every entry in this response, and
                        // both are stored on each row written below.
                        String updateID = getJSONString(data, "updateid");
                        String updateID_Bio = getJSONString(data, "updateid_bio");
                        JSONArray entries = data.getJSONArray("staff");
                        StaffDirectory staffMember;
                        Integer entriesSize = entries.length();

                        Log.i("APIStaffDirectory", "Staff Directory: Processing " + entriesSize + " staff entries");

                        for(int i = 0; i < entriesSize; i++) {
                            JSONObject entry = entries.getJSONObject(i);
                            String tUsername = getJSONString(entry, "username");
                            String tPersonal_title = getJSONString(entry, "personal_title");
                            String tFirstname = getJSONString(entry, "firstname");
                            String tSurname = getJSONString(entry, "surname");
                            String tFaculty = getJSONString(entry, "faculty");
                            String tDepartment = getJSONString(entry, "department");
                            String tRole = getJSONString(entry, "role");
                            String tLocation = getJSONString(entry, "location");
                            String tPhone = getJSONString(entry, "phone");
                            String tEmail = getJSONString(entry, "email");
                            String tBio = getJSONString(entry, "bio");
                            String tPhoto_url = getJSONString(entry, "photo_url");
                            String tThumbnail_url = getJSONString(entry, "photo_thumbnail_url");
                            String tProfile_url = getJSONString(entry, "profile_url");

                            // Check that the new entry has all required attributes
                            Boolean valid = true;
                            // Username is the match key and surname feeds the section index, so
                            // entries missing either are skipped and logged rather than stored.
                            if(tUsername == null)
                                valid = false;
                            if(tSurname == null)
                                valid = false;

                            // Add staff entry to database, or update existing entry
                            if(!valid) {
                                Log.i("APIStaffDirectory", "Warning: A staff entry came back incomplete from the server, and has not been added!");
                            } else {
                                // Looks up by username; a match is overwritten field by field,
                                // otherwise a new row is inserted.
                                staffMember = getExistingStaffDirectoryEntry(tUsername);
                                if(staffMember == null) {
                                    // The section index is the surname's first character, so
                                    // "Smith" gives "S". Surname is non-empty here because
                                    // getJSONString turns empty text into null.
                                    staffMember = new StaffDirectory(null, false, updateID, updateID_Bio, tUsername, tPersonal_title, tFirstname, tSurname, tSurname.substring(0,1), tFaculty, tDepartment, tPhone, tLocation, tEmail, tRole, tBio, tProfile_url, tThumbnail_url, tPhoto_url);
                                    staffDirectoryDao.insert(staffMember);
                                } else {
                                    staffMember.setUsername(tUsername);
                                    staffMember.setPersonal_title(tPersonal_title);
                                    staffMember.setFirstname(tFirstname);
                                    staffMember.setSurname(tSurname);
                                    staffMember.setSectionIndex(tSurname.substring(0,1));
                                    staffMember.setFaculty(tFaculty);
                                    staffMember.setDepartment(tDepartment);
                                    staffMember.setLocation(tLocation);
                                    staffMember.setPhone(tPhone);
                                    staffMember.setEmail(tEmail);
                                    staffMember.setRole(tRole);
                                    staffMember.setBio(tBio);
                                    staffMember.setProfile_url(tProfile_url);
                                    staffMember.setThumbnail_image(tThumbnail_url);
                                    staffMember.setFull_image(tPhoto_url);
                                    // Stamping the new update ID is what keeps this row from being
                                    // removed by the delete after the loop.
                                    staffMember.setUpdateid(updateID);
                                    staffMember.setUpdateid_bio(updateID_Bio);

                                    staffDirectoryDao.update(staffMember);
                                }
                            }
                        }

                        // Removes every row whose update ID differs from this response's, meaning
                        // staff absent from the reply or whose entry was skipped as incomplete. It
                        // runs after the loop so freshly written rows already carry the new ID.
                        deleteStaffDirectoryEntriesUpdateID(updateID);

                        CLSettings settings = new CLSettings(context);
                        // Saved last, so if anything above throws, the old ID stays and the next
                        // sync requests the data again.
                        settings.setStaffDirectoryUpdateID(updateID);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        
        /**
         * Returns the first row with this username, or null when there is none; if several share a
         * username, only the first is updated.
         */
        private StaffDirectory getExistingStaffDirectoryEntry(String username) {
            List<StaffDirectory> entries;
            
            entries = staffDirectoryDao.queryBuilder().where(StaffDirectoryDao.Properties.Username.eq(username)).list();
            
            if(entries.isEmpty())
                return null;
            else
                return entries.get(0);
        }

        private void deleteStaffDirectoryEntriesUpdateID(String updateID) {
            // Deletes in the database without detaching cached entity objects from the session.
            staffDirectoryDao.queryBuilder().where(StaffDirectoryDao.Properties.Updateid.notEq(updateID)).buildDelete().executeDeleteWithoutDetachingEntities();
        }
    }
}
