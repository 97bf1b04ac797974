/*
 * Downloads the logged-in user's usergroups from the server and mirrors them, with each group's
 * announcements and useful links, into the local database. synchroniseUserGroups posts the
 * request, and on an "ok" status hands the "data" array to SyncUserGroupsBg. That task runs the
 * whole merge inside one daoSession transaction off the main thread, then broadcasts
 * NOTIFICATION_USERGROUPS_SYNCED. Rows are matched to JSON entries by server id: matches are
 * updated, unknown ids are inserted, and stored rows missing from the response are deleted. Any
 * failure reported by the server or found in its reply broadcasts NOTIFICATION_USERGROUPS_FAILED
 * instead.
 */
package uk.ac.raltanor.mysurrey.APIHander;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.raltanor.mysurrey.CLSettings;
import uk.ac.raltanor.mysurrey.Database.Announcement;
import uk.ac.raltanor.mysurrey.Database.AnnouncementDao;
import uk.ac.raltanor.mysurrey.Database.UsefulLink;
import uk.ac.raltanor.mysurrey.Database.UsefulLinkDao;
import uk.ac.raltanor.mysurrey.Database.UserGroup;
import uk.ac.raltanor.mysurrey.Database.UserGroupDao;

/**
 * Uses action=get_usergroups_for_user to update the user's usergroups,
 * with their announcements and useful links, in SQLite.
 */
public class APIUserGroups extends APIHandler {

    /**
     * Intent action strings sent through LocalBroadcastManager; listeners register for these to
     * learn how a sync ended.
     */
    public static final String NOTIFICATION_USERGROUPS_SYNCED = "NOTIFICATION_USERGROUPS_SYNCED";
    public static final String NOTIFICATION_USERGROUPS_FAILED = "NOTIFICATION_USERGROUPS_FAILED";

    /**
     * Field initializers run after super(c) returns, so the inherited daoSession must already be
     * set by the APIHandler constructor or these DAOs cannot be obtained.
     */
    private AnnouncementDao messageDao = daoSession.getAnnouncementDao();
    private UsefulLinkDao linkDao = daoSession.getUsefulLinkDao();
    private UserGroupDao userGroupDao = daoSession.getUserGroupDao();

    public APIUserGroups(Context c) {
        super(c);
    }

    // retrieve usergroups and then sync SQLite in a background task
    public void synchroniseUserGroups() {
        RequestParams params = new RequestParams();
        params.put("mode", "usergroups");
        params.put("action", "get_usergroups_for_user");
        // user must be logged in
        CLSettings usersettings = new CLSettings(context);
        // currentUser() must return a user, because its username is read with no null check.
        params.put("username", usersettings.currentUser().username);
        // passes in the results here
        try {
            // Exceptions thrown while starting the request are only printed by the catch below,
            // and no failure broadcast is sent in that case.
            client.post(apiURL(), params, new JsonHttpResponseHandler() {

                public void onSuccess(JSONObject response) {
                    try {
                        // The status is compared without case, so "OK" and "Ok" also count as
                        // success.
                        if (response.getString("status").equalsIgnoreCase("ok")) {
                            // Create and execute the BG job, which tells listeners once the usergroups are stored
                            new SyncUserGroupsBg().execute(response.getJSONArray("data"));
                        } else {
                            // If mode, action, status or reason is missing, getString throws and
                            // control goes to the JSONException catch, which still broadcasts
                            // failure.
                            Log.e("APIUserGroups", "mode: " + response.getString("mode") + " action: " + response.getString("action") + " status: " + response.getString("status") + " reason: " + response.getString("reason"));
                            // something went wrong
                            Intent intent = new Intent(NOTIFICATION_USERGROUPS_FAILED);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                        // Covers a reply with no "status" or no "data" array, so every parse
                        // problem ends in the same failure broadcast.
                        e.printStackTrace();
                        Intent intent = new Intent(NOTIFICATION_USERGROUPS_FAILED);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }

                public void onFailure(Throwable e) {
                    Log.e("APIUserGroups", "An error occured downloading user groups: " + e.getLocalizedMessage());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NOTIFICATION_USERGROUPS_FAILED));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Children are cleared before their groups, and each deleteAll runs on its own with no shared
     * transaction.
     */
    public void removeAllUsergroups() {
        messageDao.deleteAll();
        linkDao.deleteAll();
        userGroupDao.deleteAll();
    }

    /**
     * Synchronises the JSON from the usergroups api with the SQLite database
     * in a background thread, inside a single transaction.
     */
    private class SyncUserGroupsBg extends AsyncTask<JSONArray, Void, Void> {

        /**
         * Only the first array passed to execute is used.
         */
        protected Void doInBackground(JSONArray... usergroupsResponse) {
            updateUsergroupsFromJSON(usergroupsResponse[0]);
            Log.i("APIUserGroups","Finished synchronising user groups");
            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns, so the broadcast is sent whenever
         * the method returns normally.
         */
        protected void onPostExecute(Void result) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NOTIFICATION_USERGROUPS_SYNCED));
        }

        /**
         * Turns JSON null into Java null and any other value into its string form: {"descr": null}
         * gives null, {"descr": 5} gives "5". A missing key makes get throw JSONException.
         */
        private String getJSONString(JSONObject jsonObject, String key) throws JSONException {
            Object output = jsonObject.get(key);
            if(output == JSONObject.NULL)
                output = null;
            return output != null ? output.toString() : null;

        }

        private void updateUsergroupsFromJSON (final JSONArray json) {
            // All inserts, updates and deletes for every group, announcement and link share one
            // transaction.
            daoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Starts as every stored group; each group matched by the response is
                        // removed, so what is left at the end is the set to delete.
                        List<UserGroup> oldUserGroups = getExistingUserGroups();
                        List<UserGroup> groupsToAdd = new ArrayList<>();

                        Integer usergroupCount = json.length();
                        for(int i=0;i<usergroupCount;i++){
                            // do each usergroup
                            JSONObject usergroup = json.getJSONObject(i);

                            String gName = getJSONString(usergroup, "name");
                            String gDesc = getJSONString(usergroup, "descr");

                            // A group with a null id, name or descr is skipped. A missing "id",
                            // "name" or "descr" key makes get throw instead, which ends the whole
                            // merge in the catch below.
                            if(usergroup.get("id") == JSONObject.NULL || gName == null || gDesc == null){
                                // do not permit incomplete usergroup
                                Log.i("APIUserGroups", "Warning: A user group came back incomplete from the server, and has not been added: " + usergroup.toString());
                            } else {
                                int gServerID = usergroup.getInt("id");

                                UserGroup thisUserGroup = getExistingUserGroupWithID(usergroup.getInt("id"));
                                // if a previous usergroup doesn't exist, create and add it to the db
                                if(thisUserGroup == null) {
                                    // The id is null so insert assigns the row id that the
                                    // announcements and links below store through getId().
                                    thisUserGroup = new UserGroup(null, gName, gDesc, gServerID, true, true);
                                    userGroupDao.insert(thisUserGroup);
                                } else {
                                    // if the usergroup does exist, signal a modify rather than a create
                                    oldUserGroups.remove(thisUserGroup);
                                    thisUserGroup.setName(gName);
                                    thisUserGroup.setDesc(gDesc);
                                    thisUserGroup.setServer_id(gServerID);
                                    userGroupDao.update(thisUserGroup);
                                }

                                groupsToAdd.add(thisUserGroup);

                                // Those announcements and links still on these lists after the
                                // loops below are the ones to delete.
                                List<Announcement> oldAnnouncements = thisUserGroup.getMessages();
                                List<UsefulLink> oldUsefulLinks = thisUserGroup.getUsefulLinks();

                                List<Announcement> messagesToAdd = new ArrayList<>();
                                List<UsefulLink> linksToAdd = new ArrayList<>();

                                JSONArray newAnnouncements = usergroup.getJSONArray("announcements");
                                for(int j=0, announcementCount = newAnnouncements.length(); j < announcementCount;j++){
                                    JSONObject messageDetails = newAnnouncements.getJSONObject(j);
                                    // The lookup is by server id across every group, so an
                                    // announcement already stored under another group is updated
                                    // and moved to this one by setUserGroup.
                                    Announcement announcement = getExistingAnnouncementWithID(messageDetails.getInt("id"));

                                    int mServerID = messageDetails.getInt("id");
                                    String mTitle = getJSONString(messageDetails, "title");
                                    String mMessage = getJSONString(messageDetails, "message");
                                    // The pattern is four-digit year, month, day, then 24-hour
                                    // hours, minutes and seconds; a date in any other form makes
                                    // parse throw ParseException, which ends the whole merge in
                                    // the catch below.
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date mDateTime = format.parse(messageDetails.getString("date"));

                                    if(announcement == null){
                                        announcement = new Announcement(null, mTitle, mMessage, mDateTime, false, mServerID, thisUserGroup.getId());
                                        messageDao.insert(announcement);
                                    } else {
                                        // Removing the match from this group's list keeps it from
                                        // the delete pass; an announcement that came from another
                                        // group is not on this list, so the remove does nothing.
                                        oldAnnouncements.remove(announcement);
                                        announcement.setServer_id(mServerID);
                                        announcement.setTitle(mTitle);
                                        announcement.setMessage(mMessage);
                                        announcement.setDate(mDateTime);
                                        announcement.setUserGroup(thisUserGroup);
                                        messageDao.update(announcement);
                                    }
                                    messagesToAdd.add(announcement);
                                }
                                // all old messages not found in the new set should be removed
                                int oldMsgCount = oldAnnouncements.size();
                                // Deletes stored announcements whose ids were not in the response.
                                // Example: stored ids 1, 2, 3 and response ids 2, 3, 4 give 2 and
                                // 3 updated, 4 inserted and 1 deleted here.
                                for(int k=0;k<oldMsgCount;k++){
                                    messageDao.delete(oldAnnouncements.get(k));
                                }
                                // The list from getMessages is cleared and refilled with exactly
                                // the announcements just synced, in response order.
                                oldAnnouncements.clear();
                                int newMsgCount = messagesToAdd.size();
                                for(int k=0;k<newMsgCount; k++){
                                    oldAnnouncements.add(messagesToAdd.get(k));
                                }

                                JSONArray newUsefulLinks = usergroup.getJSONArray("usefullinks");
                                for(int j=0, linkCount = newUsefulLinks.length(); j < linkCount; j++){
                                    JSONObject linkDetails = newUsefulLinks.getJSONObject(j);
                                    int lServerID = linkDetails.getInt("id");
                                    String lTitle = getJSONString(linkDetails, "title");
                                    String lDesc = getJSONString(linkDetails, "descr");
                                    String lURL = getJSONString(linkDetails, "url");

                                    // Links follow the same match, insert or update, then delete
                                    // pattern as announcements, keyed by the link's server id in
                                    // any group.
                                    UsefulLink usefulLink = getExistingUsefulLinkWithID(lServerID);
                                    if(usefulLink == null){
                                        usefulLink = new UsefulLink(null, lTitle, lDesc, lURL, false, lServerID, thisUserGroup.getId());
                                        linkDao.insert(usefulLink);
                                    } else {
                                        oldUsefulLinks.remove(usefulLink);
                                        usefulLink.setServer_id(lServerID);
                                        usefulLink.setTitle(lTitle);
                                        usefulLink.setDesc(lDesc);
                                        usefulLink.setUrl(lURL);
                                        usefulLink.setUserGroup(thisUserGroup);
                                        linkDao.update(usefulLink);
                                    }
                                    linksToAdd.add(usefulLink);
                                }
                                // all old links not found in the new set should be removed
                                int oldLinkCount = oldUsefulLinks.size();
                                // Deletes this group's stored links whose server ids were absent
                                // from the response.
                                for(int k=0;k<oldLinkCount;k++){
                                    linkDao.delete(oldUsefulLinks.get(k));
                                }
                                // The list from getUsefulLinks is refilled with the links just
                                // synced.
                                oldUsefulLinks.clear();
                                int newLinkCount = linksToAdd.size();
                                for( int k=0;k<newLinkCount; k++){
                                    oldUsefulLinks.add(linksToAdd.get(k));
                                }
                            }
                        }
                        // finally, remove all old groups not found in the new set
                        int oldGroupCount = oldUserGroups.size();
                        // Groups no longer returned are removed together with their announcements
                        // and links, children first, so no child row is left pointing at a deleted
                        // group.
                        for(int i=0;i<oldGroupCount;i++){
                            messageDao.deleteInTx(oldUserGroups.get(i).getMessages());
                            linkDao.deleteInTx(oldUserGroups.get(i).getUsefulLinks());
                            userGroupDao.delete(oldUserGroups.get(i));
                        }
                        // The stored-groups list is refilled with the groups the response kept or
                        // added.
                        oldUserGroups.clear();
                        int newGroupCount = groupsToAdd.size();
                        for(int i=0;i<newGroupCount; i++){
                            oldUserGroups.add(groupsToAdd.get(i));
                        }
                    } catch (Exception e) {
                        // Exceptions are printed and not rethrown, so runInTx returns normally and
                        // onPostExecute still broadcasts NOTIFICATION_USERGROUPS_SYNCED.
                        e.printStackTrace();
                    }
                }
            });
        }

        private List<UserGroup> getExistingUserGroups() {
            // An unfiltered query, so every usergroup row in the table is loaded.
            return userGroupDao.queryBuilder().list();
        }

        private UserGroup getExistingUserGroupWithID(Integer server_id) {
            List<UserGroup> oldUserGroup = userGroupDao.queryBuilder()
                    .where(UserGroupDao.Properties.Server_id.eq(server_id))
                    .list();

            // If more than one row shares the server id, the first returned by the query is used;
            // no match gives null, which the caller treats as insert.
            return oldUserGroup.isEmpty() ? null : oldUserGroup.get(0);
        }

        private Announcement getExistingAnnouncementWithID(Integer server_id) {
            List<Announcement> oldAnnouncement = messageDao.queryBuilder()
                    .where(AnnouncementDao.Properties.Server_id.eq(server_id))
                    .list();

            // Same rule as for groups: first match or null.
            return oldAnnouncement.isEmpty() ? null : oldAnnouncement.get(0);
        }

        private UsefulLink getExistingUsefulLinkWithID(Integer server_id) {
            List<UsefulLink> oldLink = linkDao.queryBuilder()
                    .where(UsefulLinkDao.Properties.Server_id.eq(server_id))
                    .list();

            // First link with this server id, or null so the caller inserts a new link.
            return oldLink.isEmpty() ? null : oldLink.get(0);
        }
    }
}
