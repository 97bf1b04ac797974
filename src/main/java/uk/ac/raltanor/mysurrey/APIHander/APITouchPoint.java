/*
 * Mirrors the server's touch point locations and their tag IDs into the local database, and
 * reports scans back to the server. synchroniseTouchPoints posts a request and passes the returned
 * array to a background task. In one transaction, that task upserts each valid location by server
 * ID, links it to a local Place when one matches, and replaces its tags with those in the reply.
 * Locations stored locally but absent from the reply are deleted along with their tags.
 * logScanEvent works on its own: it posts one scan record and only logs the outcome.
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

import uk.ac.raltanor.mysurrey.Database.Place;
import uk.ac.raltanor.mysurrey.Database.PlaceDao;
import uk.ac.raltanor.mysurrey.Database.TouchPoint;
import uk.ac.raltanor.mysurrey.Database.TouchPointDao;
import uk.ac.raltanor.mysurrey.Database.TouchPointLocation;
import uk.ac.raltanor.mysurrey.Database.TouchPointLocationDao;
import uk.ac.raltanor.mysurrey.User.User;

/**
  Fetches, parses, and stores touch point data from the server.
*/

public class APITouchPoint extends APIHandler {
    /**
     * DAO for tag rows; each row ties one tag ID string to a location's local key.
     */
    private TouchPointDao tagDao;
    private TouchPointLocationDao locationDao;
    /**
     * Used only to resolve a server place ID to a local Place.
     */
    private PlaceDao placeDao;

    public APITouchPoint(Context ctx)  {
        super(ctx);
        
        locationDao = daoSession.getTouchPointLocationDao();
        tagDao = daoSession.getTouchPointDao();
        placeDao = daoSession.getPlaceDao();
    }
    
    /**
     * How a touch point was scanned; logScanEvent sends "nfc" for NFC and "qr" for every other
     * value.
     */
    public enum TouchpointScanMode {
        QR,
        NFC;
    }

    /**
     * No update ID is sent, unlike the staff directory sync, so each call downloads and
     * reprocesses the full list.
     */
    public void synchroniseTouchPoints() {
        Log.i("APITouchPoint", "Syncing touch points");

        RequestParams params = new RequestParams();
        params.put("mode", "touchpoints");
        params.put("action", "get_touchpoints");

        try {
            client.post(apiURL(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if(response.getString("status").equalsIgnoreCase("ok")) {
                            // The data array goes to an AsyncTask so parsing and database writes
                            // run off the thread delivering the response.
                            new SyncTouchPointsBg().execute(response.getJSONArray("data"));
                        }

                        else {
                            // getString throws if any of these keys is missing, and the catch
                            // below then prints the trace instead.
                            Log.e("APITouchPoint",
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
                    Log.e("APITouchPoint", "An error occured downloading touch point data: " + error.getLocalizedMessage());
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one scan record and returns at once; the server's answer is only logged, so callers
     * learn nothing about success.
     */
    public void logScanEvent(TouchPointLocation tagLocation, TouchpointScanMode method, User user) {
        Log.i("APITouchPoint", "Logging Touchpoint scan event");
        
        StringBuilder strParams = new StringBuilder("&locationid=").append(tagLocation.getServer_id());

        if(user != null && user.isAuthenticated()) {
            strParams.append("&userid=").append(user.userID);
        }
        
        RequestParams params = new RequestParams();
        params.put("mode", "touchpoints");
        params.put("action", "log_scan");
        // The location is identified to the server by its server ID, not by the local database
        // key.
        params.put("locationid", Integer.toString(tagLocation.getServer_id()));
        
        if(method == TouchpointScanMode.NFC)
            params.put("scanmethod", "nfc");
        else
            params.put("scanmethod", "qr");
            
        // The user ID is sent only for an authenticated user, so a null or unauthenticated user
        // produces an anonymous scan.
        if(user != null && user.isAuthenticated()) {
            params.put("userid", Integer.toString(user.userID));
        }
        
        try {
            client.post(apiURL(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if(response.getString("status").equalsIgnoreCase("ok")) {
                            Log.i("APITouchPoint", "Log scan event successful");
                        }

                        else {
                            Log.e("APITouchPoint", "Log scan event failed: " +
                                response.getString("reason"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.e("APITouchPoint", "An error occured logging scan event: " + error.getLocalizedMessage());
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one downloaded array of locations to the database.
     */
    private class SyncTouchPointsBg extends AsyncTask<JSONArray, Void, Void> {
        @Override
        protected Void doInBackground(JSONArray... data) {
            updateTouchPointsFromJSON(data[0]);

            Log.i("APITouchPoint", "Finished synchronising touchpoints");
            return null;
        }

        /**
         * Returns null for JSON null or the text "null" in any case; unlike the staff version,
         * empty strings are kept. get throws JSONException when the key is absent.
         */
        private String getJSONString(JSONObject obj, String name) throws JSONException {
            Object property = obj.get(name);

            if(property == null || property == org.json.JSONObject.NULL ||
                ((String) property).equalsIgnoreCase("null")) {
                return null;
            }

            return property.toString();
        }

        private void updateTouchPointsFromJSON(final JSONArray data) {
            // One transaction covers the upserts, the tag replacement and the deletions.
            daoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Snapshot of all stored locations. Each one matched in the reply is
                        // removed from this list, so whatever remains after the loop is stale.
                        List<TouchPointLocation> oldTouchPointLocations = getExistingTouchPointLocations();
                        List<TouchPointLocation> locationsToAdd = new ArrayList<TouchPointLocation>();
                        Integer locationCount = data.length();

                        for(int i = 0; i < locationCount; i++) {
                            JSONObject touchPointJSON = data.getJSONObject(i);
                            String tLocation_name = getJSONString(touchPointJSON, "location_name");
                            String tImage_URL = getJSONString(touchPointJSON, "image_url");

                            // Check that the new Location has all required attributes
                            Boolean valid = true;
                            // get throws JSONException when a key is absent altogether, which
                            // lands in the outer catch and stops the rest of the pass. Only
                            // explicit nulls take the skip-and-log path.
                            if(touchPointJSON.get("id") == JSONObject.NULL) valid = false;
                            if(touchPointJSON.get("latitude") == JSONObject.NULL) valid = false;
                            if(touchPointJSON.get("longitude") == JSONObject.NULL) valid = false;
                            if(tLocation_name == null) valid = false;

                            // Add Location to database, or update existing Location
                            if(!valid) {
                                Log.i("APITouchPoint", "Warning: A touch point location came back incomplete from the server, and has not been added: " + touchPointJSON.toString());
                            } else {
                                TouchPointLocation existing, fetchedLocation;

                                // Try and find an existing Location with an identical ID
                                existing = getExistingTouchPointLocationWithID(touchPointJSON.getInt("id"));

                                Double tLatitude = touchPointJSON.getDouble("latitude");
                                Double tLongitude = touchPointJSON.getDouble("longitude");
                                int tServerID = touchPointJSON.getInt("id");
                                Place place = null;
                                Long tPlaceID = null;
                                // place_id is optional. When it is null, or no local Place has
                                // that server ID, tPlaceID stays null and the location is stored
                                // without a place. The update branch sets the Place object itself
                                // rather than the ID.
                                if(touchPointJSON.get("place_id") != JSONObject.NULL) {
                                    place = getExistingPlaceWithID(touchPointJSON.getInt("place_id"));

                                    if(place != null)
                                        tPlaceID = place.getId();
                                }


                                // Matching is on server ID, so a location keeps its local row, and
                                // with it the tag links, across syncs.
                                if(existing == null) {
                                    // No ID match, so create a new Location
                                    fetchedLocation = new TouchPointLocation(null, tLocation_name, tImage_URL, tLatitude, tLongitude, tServerID, tPlaceID);

                                    locationDao.insert(fetchedLocation);
                                } else {
                                    // Remove the Old location from the list of old locations, so that we do NOT delete it
                                    oldTouchPointLocations.remove(existing);

                                    // ID match, so update old Location
                                    fetchedLocation = existing;

                                    fetchedLocation.setName(tLocation_name);
                                    fetchedLocation.setLatitude(tLatitude);
                                    fetchedLocation.setLongitude(tLongitude);
                                    fetchedLocation.setImage_url(tImage_URL);
                                    fetchedLocation.setPlace(place);
                                    fetchedLocation.setServer_id(tServerID);

                                    locationDao.update(fetchedLocation);
                                }
                                // Collected so the final loop can refill the snapshot list with
                                // the locations from this reply.
                                locationsToAdd.add(fetchedLocation);


                                // Update TouchPoint tags linked to this Location. First delete all that were previously attached, then recreate them
                                List<TouchPoint> oldTags = fetchedLocation.getTags();
                                // Tags are replaced wholesale: every previous tag row is deleted,
                                // then one row is inserted per entry in tag_ids. Clearing and
                                // refilling the list from getTags keeps the location's in-memory
                                // tag list matching the rows just written. For example, stored
                                // tags [A,B] with a reply of [B,C] delete A and B, then insert B
                                // and C.
                                for(int j = 0, oldTagsCount = oldTags.size(); j < oldTagsCount; j++) {
                                    tagDao.delete(oldTags.get(j));
                                }
                                oldTags.clear();

                                JSONArray tagsJSON = touchPointJSON.getJSONArray("tag_ids");
                                Integer tagCount = tagsJSON.length();
                                for(int j = 0; j < tagCount; j++) {
                                    String tagID = tagsJSON.getString(j);

                                    // Must come after the insert or update above, since a new
                                    // location's local key is only available once it has been
                                    // stored.
                                    TouchPoint tag = new TouchPoint(null, tagID, fetchedLocation.getId());
                                    tagDao.insert(tag);

                                    oldTags.add(tag);
                                }
                            }
                        }

                        // Delete cached locations that the server no longer returned
                        for(int i = 0, oldLocationCount = oldTouchPointLocations.size(); i < oldLocationCount; i++) {
                            // Stale locations lose their tag rows first and then the location row,
                            // so no tags are left pointing at a deleted location.
                            tagDao.deleteInTx(oldTouchPointLocations.get(i).getTags());
                            locationDao.delete(oldTouchPointLocations.get(i));
                        }
                        oldTouchPointLocations.clear();

                        // The snapshot list is refilled with this sync's locations once the
                        // deletions are done.
                        for(int i = 0, newLocationCount = locationsToAdd.size(); i < newLocationCount; i++) {
                            oldTouchPointLocations.add(locationsToAdd.get(i));
                        }

                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // All touch point locations currently stored in the database
        private List<TouchPointLocation> getExistingTouchPointLocations() {
            List<TouchPointLocation> tagLocations = locationDao.queryBuilder().list();

            return tagLocations;
        }

        /**
         * Returns the first stored location with this server ID, or null if there is none.
         */
        private TouchPointLocation getExistingTouchPointLocationWithID(Integer server_id) {
            List<TouchPointLocation> touchPointLocations;

            touchPointLocations = locationDao.queryBuilder().where(TouchPointLocationDao.Properties.Server_id.eq(server_id)).list();

            if(touchPointLocations.isEmpty())
                return null;
            else
                return touchPointLocations.get(0);
        }

        /**
         * Looks up a Place by its server ID, returning the first match or null.
         */
        private Place getExistingPlaceWithID(Integer placeID) {
            List<Place> datas;

            datas = placeDao.queryBuilder().where(PlaceDao.Properties.Server_id.eq(placeID)).list();

            if(datas.isEmpty())
                return null;
            else
                return datas.get(0);
        }
    }
}
