/*
 * Downloads the list of places from the API, mirrors it into the local database and then tells
 * listeners through a local broadcast. synchronisePlaces posts the request, and on an "ok" status
 * it hands the data array to SyncPlacesBg. That task reconciles the array off the main thread
 * inside one database transaction, then broadcasts NOTIFICATION_PLACES_UPDATED from the main
 * thread. Places, floor plans, services and opening-hours rows are matched by their server id and
 * categories by name; matches are updated, new entries inserted, and stored rows the response no
 * longer lists are deleted. Child rows store their parent's local database id, so parents are
 * written before their children and children are deleted before their parents.
 */
package uk.ac.raltanor.mysurrey.APIHander;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.raltanor.mysurrey.Database.Place;
import uk.ac.raltanor.mysurrey.Database.PlaceCategory;
import uk.ac.raltanor.mysurrey.Database.PlaceCategoryDao;
import uk.ac.raltanor.mysurrey.Database.PlaceDao;
import uk.ac.raltanor.mysurrey.Database.PlaceFloorPlan;
import uk.ac.raltanor.mysurrey.Database.PlaceFloorPlanDao;
import uk.ac.raltanor.mysurrey.Database.PlaceOpeningHours;
import uk.ac.raltanor.mysurrey.Database.PlaceOpeningHoursDao;
import uk.ac.raltanor.mysurrey.Database.PlaceService;
import uk.ac.raltanor.mysurrey.Database.PlaceServiceDao;

/**
 * Relies on APIHandler for client, context, daoSession and apiURL(), none of which are declared in
 * this class.
 */
public class APIPlaces extends APIHandler {

    /**
     * Intent action sent through LocalBroadcastManager after a sync attempt; receivers must
     * register a filter for this exact string to hear it.
     */
    public final static String NOTIFICATION_PLACES_UPDATED = "NOTIFICATION_PLACES_UPDATED";
    /**
     * Field initializers run after super(context) returns, so these DAOs come from whatever
     * daoSession the APIHandler constructor set; none of them is reassigned afterwards.
     */
    private PlaceCategoryDao placeCategoryDao = daoSession.getPlaceCategoryDao();
    private PlaceDao placeDao = daoSession.getPlaceDao();
    private PlaceFloorPlanDao placeFloorPlanDao = daoSession.getPlaceFloorPlanDao();
    private PlaceServiceDao placeServiceDao = daoSession.getPlaceServiceDao();
    private PlaceOpeningHoursDao placeOpeningHoursDao = daoSession.getPlaceOpeningHoursDao();

    public APIPlaces(Context context) {
        super(context);
    }

    /**
     * Returns at once because the request is asynchronous; the outcome arrives later in the
     * handler callbacks, so a caller that needs to know when the data changed should listen for
     * NOTIFICATION_PLACES_UPDATED.
     */
    public void synchronisePlaces()  {
        Log.i("APIPlaces","Synchronising places");

        // mode and action are sent as form fields of the POST; the error branch below reads the
        // same two names back out of the response for its log line.
        RequestParams params= new RequestParams();
        params.put("mode","places");
        params.put("action","get_places");

        // This try only covers setting up and sending the request; anything that goes wrong later
        // arrives in onFailure or is caught inside onSuccess.
        try {
            client.post(apiURL(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // status is compared ignoring case, so "OK" and "ok" both start the
                        // database sync; a response without a status key throws here, and the
                        // catch below only prints the trace.
                        if (response.getString("status").equalsIgnoreCase("ok")) {
                            // Listeners get the broadcast on an "ok" status, from the task once
                            // the database has been updated, and on any other status, but not on
                            // a network failure or a JSON error.
                            new SyncPlacesBg().execute(response.getJSONArray("data"));

                        } else {
                            // mode, action and reason must all be present as well; if any is
                            // missing, getString throws before the broadcast, so listeners hear
                            // nothing for that response.
                            Log.e("APIPlaces","mode: "+response.getString("mode")+" action: "+response.getString("action")+
                                    " status: "+response.getString("status")+" reason: "+response.getString("reason"));

                            // The intent carries no extras, so a receiver cannot tell a failed
                            // status from a finished update and has to re-read the database either
                            // way.
                            final Intent broadcastIntent = new Intent(NOTIFICATION_PLACES_UPDATED);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Logs the error's localized message and does nothing else; the local database is
                // left exactly as it was before the call.
                @Override
                public void onFailure(Throwable error) {
                    Log.e("APIPlaces", "An error occured downloading contact details: " + error.getLocalizedMessage());
                }

            });
        }catch(Exception e) {
            // Only prints the trace; no broadcast is sent for an exception thrown while the
            // request is being set up.
            e.printStackTrace();
        }
    }

    /**
     * Splits the work across threads: doInBackground runs the reconciliation away from the main
     * thread, and onPostExecute sends the broadcast on the main thread once it has returned.
     */
    private class SyncPlacesBg extends AsyncTask<JSONArray, Void, Void> {
        @Override
        protected Void doInBackground(JSONArray... placesResponse) {
            // Only the first argument is read; the task is started with exactly one array, the
            // response's data field.
            updatePlacesFromJSON(placesResponse[0]);
            Log.i("APIPlaces","Finished synchronising places");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Sent even when the update hit an exception inside its transaction, because that
            // exception is caught there and never reaches doInBackground.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NOTIFICATION_PLACES_UPDATED));
        }

        /** Returns the value as a String, or null if the value is JSON null */
        private String getJSONString (JSONObject restJSON, String key) throws JSONException {
            // org.json's getString throws JSONException for an absent key, so a missing field
            // raises an exception while a field present with JSON null comes back as the text
            // "null", which the check below turns into null.
            String val = restJSON.getString(key);
            if(val == null || val == JSONObject.NULL){
                //Do nothing
            }else {
                val = val.toString();
                // Any value whose text is "null" in any case, such as "NULL", is returned as null,
                // so a real string with that text can never be stored.
                if(val == null || val.equalsIgnoreCase("null")){
                    val = null;
                }
            }
            return val;
        }

        /**
         * Makes the local tables match the response: each listed place and its children are
         * updated or inserted, and any stored place, floor plan, service or opening-hours row left
         * unmatched is deleted.
         */
        private void updatePlacesFromJSON(final JSONArray array) {


            // All reads and writes of the reconciliation, including the category clean-up at the
            // end, run inside this one transaction opened by daoSession.runInTx.
            daoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Starts as every stored place; each place the response matches is taken
                        // off, so whatever remains after the loop is deleted. For example, stored
                        // server ids 1, 2, 3 and a response listing 2, 3, 4: 2 and 3 are updated,
                        // 4 is inserted, and 1 is deleted with its children.
                        List<Place> oldPlaces = getExistingPlaces();
                        List<Place> placesToAdd = new ArrayList<>();

                        // Each place is handled completely, with its category, row, opening hours,
                        // floor plans and services, before the next one is read.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonPlace = array.getJSONObject(i);

                            //Get the values for the places
                            String pName = getJSONString(jsonPlace,"name");
                            // Every key read here must exist in the object, even if its value is
                            // null, because getJSONString throws on an absent key and the outer
                            // catch then abandons all remaining places.
                            String pBuildingShortName = getJSONString(jsonPlace,"building_short_name");
                            String pDesc = getJSONString(jsonPlace,"descr");
                            String pImageURL = getJSONString(jsonPlace,"image_url");
                            String pPhone = getJSONString(jsonPlace,"phone");
                            String pEmail = getJSONString(jsonPlace,"email");
                            String pURL = getJSONString(jsonPlace,"url");
                            String pCategoryName = getJSONString(jsonPlace,"category_name");
                            String pCategoryImageURL = getJSONString(jsonPlace,"category_image");

                            //Check to make sure we have some important inputs
                            Boolean validInputs = true;
                            // A null name, id, main_poi, latitude or longitude skips only this
                            // place; since it is never matched, any stored copy of it stays in
                            // oldPlaces and is deleted after the loop.
                            if(pName == null)
                                validInputs = false;
                            if(getJSONString(jsonPlace,"id") == null)
                                validInputs = false;
                            if(getJSONString(jsonPlace,"main_poi") == null)
                                validInputs = false;
                            if(getJSONString(jsonPlace,"latitude") == null)
                                validInputs = false;
                            if(getJSONString(jsonPlace,"longitude") == null)
                                validInputs = false;


                            if(!validInputs){
                                Log.i("APIPlaces","Warning: An incomplete place was found and not added!\n"+jsonPlace.toString());
                                continue;
                            }

                            // These typed reads come after the null checks, but a value that is
                            // present and not numeric still throws here and ends the whole pass.
                            Integer pServerID = jsonPlace.getInt("id");
                            // Only the exact text "1" marks a main point of interest; values such
                            // as "0", "true" or "01" all give false.
                            Boolean pMainPOI = jsonPlace.getString("main_poi").equals("1");
                            Double pLatitude = jsonPlace.getDouble("latitude");
                            Double pLongitude = jsonPlace.getDouble("longitude");


                            // All three arrays must be present and really be arrays, even if
                            // empty; getJSONArray throws otherwise and the pass stops.
                            JSONArray jsonFloorPlans = jsonPlace.getJSONArray("floor_plans");
                            JSONArray jsonServices = jsonPlace.getJSONArray("services");
                            JSONArray jsonPlaceOpeningHours = jsonPlace.getJSONArray("opening_hours");


                            // Matched by server id rather than by local key; null means the place
                            // is new to the database.
                            Place existingPlace = getExistingPlaceWithID(pServerID);


                            // Categories are keyed by name only, so places naming the same
                            // category share one row, and the last of them processed decides its
                            // default image.
                            PlaceCategory existingCategory = getExistingPlaceCategoryWithName(pCategoryName);

                            //PlaceCategory doesnt exist yet so make it
                            if(existingCategory == null){
                                // Inserted before the place is written because the new place
                                // stores this category's generated id.
                                existingCategory = new PlaceCategory(null, pCategoryName, pCategoryImageURL, true);
                                placeCategoryDao.insert(existingCategory);
                            }else{
                                existingCategory.setDefault_image(pCategoryImageURL);
                                placeCategoryDao.update(existingCategory);
                            }

                            // A new place is built with a null local id; the insert assigns one,
                            // and the child rows below store it as their place id.
                            if (existingPlace == null) {
                                existingPlace = new Place(null, pName, pDesc, pBuildingShortName,
                                        pImageURL, pEmail, pPhone, pURL, pLatitude, pLongitude,
                                        pMainPOI, pServerID, existingCategory.getId());
                                placeDao.insert(existingPlace);
                            } else {
                                // Taking the match off oldPlaces keeps it out of the deletion pass
                                // after the loop; List.remove compares with equals, so the row is
                                // spared only if this query's object equals the one loaded
                                // earlier.
                                oldPlaces.remove(existingPlace);

                                existingPlace.setName(pName);
                                existingPlace.setDesc(pDesc);
                                existingPlace.setBuilding_short_name(pBuildingShortName);
                                existingPlace.setImage_url(pImageURL);
                                existingPlace.setEmail(pEmail);
                                existingPlace.setPhone(pPhone);
                                existingPlace.setUrl(pURL);
                                existingPlace.setLatitude(pLatitude);
                                existingPlace.setLongitude(pLongitude);
                                existingPlace.setMain_poi(pMainPOI);
                                existingPlace.setServer_id(pServerID);
                                // Links the place to this pass's category, which may be a
                                // different category from the one it had before the sync.
                                existingPlace.setPlaceCategory(existingCategory);

                                placeDao.update(existingPlace);
                            }

                            placesToAdd.add(existingPlace);

                            //Now working with the opening hours from the request

                            //Get all the opening hours we currently have for this place in the database
                            List<PlaceOpeningHours> oldPlaceOpeningHours = getExistingPlaceOpeningHours(existingPlace.getId());
                            List<PlaceOpeningHours> placeOpeningHoursToAdd = new ArrayList<>();

                            // Opening hours are looked up by server_id across the whole table, the
                            // same table that holds service opening hours, so a match is found
                            // whether the row was saved for a place or for a service.
                            for (int j = 0; j < jsonPlaceOpeningHours.length(); j++) {
                                JSONObject openingHour = jsonPlaceOpeningHours.getJSONObject(j);

                                Integer oServerID = openingHour.getInt("id");
                                String oName = getJSONString(openingHour, "name");
                                String oMon = getJSONString(openingHour, "mon");
                                String oTue = getJSONString(openingHour, "tue");
                                String oWed = getJSONString(openingHour, "wed");
                                String oThu = getJSONString(openingHour, "thu");
                                String oFri = getJSONString(openingHour, "fri");
                                String oSat = getJSONString(openingHour, "sat");
                                String oSun = getJSONString(openingHour, "sun");

                                PlaceOpeningHours existingOpeningHour = getExistingOpeningHourWithID(oServerID);

                                if (existingOpeningHour == null) {
                                    // A place's opening hours store the place id and leave the
                                    // service id null; service hours further down do the reverse.
                                    existingOpeningHour = new PlaceOpeningHours(null, oName, oServerID, oMon, oTue, oWed, oThu, oFri, oSat, oSun, existingPlace.getId(), null);
                                    placeOpeningHoursDao.insert(existingOpeningHour);
                                } else {
                                    oldPlaceOpeningHours.remove(existingOpeningHour);

                                    existingOpeningHour.setName(oName);
                                    existingOpeningHour.setMon(oMon);
                                    existingOpeningHour.setTue(oTue);
                                    existingOpeningHour.setWed(oWed);
                                    existingOpeningHour.setThu(oThu);
                                    existingOpeningHour.setFri(oFri);
                                    existingOpeningHour.setSat(oSat);
                                    existingOpeningHour.setSun(oSun);
                                    existingOpeningHour.setServer_id(oServerID);
                                    existingOpeningHour.setPlace(existingPlace);

                                    placeOpeningHoursDao.update(existingOpeningHour);
                                }

                                placeOpeningHoursToAdd.add(existingOpeningHour);
                            }

                            //Delete the opening hours that are no longer in the response
                            for(PlaceOpeningHours oh : oldPlaceOpeningHours){
                                // Deletes this place's stored hours that no response entry
                                // matched; for example, stored ids 10 and 11 with only 11 in the
                                // response removes 10.
                                placeOpeningHoursDao.delete(oh);
                            }
                            oldPlaceOpeningHours.clear();
                            //Refill the list with the current opening hours
                            for(PlaceOpeningHours oh : placeOpeningHoursToAdd){
                                oldPlaceOpeningHours.add(oh);
                            }





                            //Now working with the floor plans from the request
                            List<PlaceFloorPlan> oldFloorPlans = getExistingPlaceFloorPlans(existingPlace.getId());
                            List<PlaceFloorPlan> floorPlansToAdd = new ArrayList<>();
                            // Floor plans follow the same scheme as the opening hours: look up by
                            // server_id over the whole table, update or insert, then delete this
                            // place's leftovers.
                            for (int j = 0; j < jsonFloorPlans.length(); j++) {
                                JSONObject floorPlan = jsonFloorPlans.getJSONObject(j);

                                Integer fServerID = floorPlan.getInt("id");
                                String fLevel = getJSONString(floorPlan, "level");
                                String fFileURL = getJSONString(floorPlan, "file_url");

                                PlaceFloorPlan existingFloorPlan = getExistingPlaceFloorPlanWithID(fServerID);

                                if (existingFloorPlan == null) {
                                    existingFloorPlan = new PlaceFloorPlan(null, fFileURL, fLevel, fServerID, existingPlace.getId());
                                    placeFloorPlanDao.insert(existingFloorPlan);
                                } else {
                                    oldFloorPlans.remove(existingFloorPlan);

                                    existingFloorPlan.setFile_url(fFileURL);
                                    existingFloorPlan.setLevel(fLevel);
                                    existingFloorPlan.setServer_id(fServerID);
                                    existingFloorPlan.setPlace(existingPlace);

                                    placeFloorPlanDao.update(existingFloorPlan);
                                }

                                floorPlansToAdd.add(existingFloorPlan);
                            }
                            //Delete the floor plans that are no longer in the response
                            for(PlaceFloorPlan fp : oldFloorPlans){
                                // Deletes floor plans stored for this place that the response no
                                // longer lists.
                                placeFloorPlanDao.delete(fp);
                            }
                            oldFloorPlans.clear();
                            //Refill the list with the current floor plans
                            for(PlaceFloorPlan fp : floorPlansToAdd){
                                oldFloorPlans.add(fp);
                            }






                            //Now working with the services from the request
                            List<PlaceService> oldServices = getExistingPlaceServices(existingPlace.getId());
                            List<PlaceService> servicesToAdd = new ArrayList<>();
                            // Each service is written before its own opening hours, because those
                            // hours store the service's local id.
                            for (int j = 0; j < jsonServices.length(); j++) {
                                JSONObject service = jsonServices.getJSONObject(j);

                                Integer sServerID = service.getInt("id");
                                String sName = getJSONString(service, "name");
                                String sDesc = getJSONString(service, "descr");
                                String sURL = getJSONString(service, "url");
                                String sPhone = getJSONString(service, "phone");
                                String sEmail = getJSONString(service, "email");

                                // Every service object must carry its own opening_hours array,
                                // even if empty, or the pass stops here.
                                JSONArray jsonServiceOpeningHours = service.getJSONArray("opening_hours");

                                PlaceService existingService = getExistingPlaceServiceWithID(sServerID);


                                if (existingService == null) {
                                    // A new service is linked to the place through the place's
                                    // local id, assigned when the place was inserted or loaded
                                    // above.
                                    existingService = new PlaceService(null, sName, sDesc, sEmail, sPhone, sURL, sServerID, existingPlace.getId());
                                    placeServiceDao.insert(existingService);
                                } else {
                                    oldServices.remove(existingService);

                                    existingService.setName(sName);
                                    existingService.setDesc(sDesc);
                                    existingService.setEmail(sEmail);
                                    existingService.setPhone(sPhone);
                                    existingService.setUrl(sURL);
                                    existingService.setServer_id(sServerID);
                                    existingService.setPlace(existingPlace);

                                    placeServiceDao.update(existingService);
                                }


                                //Now working with the opening hours from the service request
                                //Similar to the opening hours for a place, see above

                                List<PlaceOpeningHours> oldServiceOpeningHours = getExistingServiceOpeningHours(existingService.getId());
                                List<PlaceOpeningHours> serviceOpeningHoursToAdd = new ArrayList<>();
                                for (int k = 0; k < jsonServiceOpeningHours.length(); k++) {
                                    JSONObject openingHour = jsonServiceOpeningHours.getJSONObject(k);

                                    Integer oServerID = openingHour.getInt("id");
                                    String oName = getJSONString(openingHour, "name");
                                    String oMon = getJSONString(openingHour, "mon");
                                    String oTue = getJSONString(openingHour, "tue");
                                    String oWed = getJSONString(openingHour, "wed");
                                    String oThu = getJSONString(openingHour, "thu");
                                    String oFri = getJSONString(openingHour, "fri");
                                    String oSat = getJSONString(openingHour, "sat");
                                    String oSun = getJSONString(openingHour, "sun");

                                    PlaceOpeningHours existingOpeningHour = getExistingOpeningHourWithID(oServerID);

                                    if (existingOpeningHour == null) {
                                        // Service hours store the service id and leave the place
                                        // id null, the reverse of the place hours above.
                                        existingOpeningHour = new PlaceOpeningHours(null, oName, oServerID, oMon, oTue, oWed, oThu, oFri, oSat, oSun, null, existingService.getId());
                                        placeOpeningHoursDao.insert(existingOpeningHour);
                                    } else {
                                        oldServiceOpeningHours.remove(existingOpeningHour);

                                        existingOpeningHour.setName(oName);
                                        existingOpeningHour.setMon(oMon);
                                        existingOpeningHour.setTue(oTue);
                                        existingOpeningHour.setWed(oWed);
                                        existingOpeningHour.setThu(oThu);
                                        existingOpeningHour.setFri(oFri);
                                        existingOpeningHour.setSat(oSat);
                                        existingOpeningHour.setSun(oSun);
                                        existingOpeningHour.setServer_id(oServerID);
                                        // The update links the row to this service through its
                                        // service id, as the place loop does through setPlace.
                                        existingOpeningHour.setService_id(existingService.getId());

                                        placeOpeningHoursDao.update(existingOpeningHour);
                                    }

                                    serviceOpeningHoursToAdd.add(existingOpeningHour);
                                }

                                //Delete the opening hours that are no longer in the response
                                for(PlaceOpeningHours oh : oldServiceOpeningHours){
                                    // Deletes hours stored for this service that the response no
                                    // longer lists.
                                    placeOpeningHoursDao.delete(oh);
                                }
                                oldServiceOpeningHours.clear();
                                //Refill the list with the current opening hours
                                for(PlaceOpeningHours oh : serviceOpeningHoursToAdd){
                                    oldServiceOpeningHours.add(oh);
                                }


                                servicesToAdd.add(existingService);
                            }

                            //Delete the services that are no longer in the response
                            for(PlaceService st : oldServices){
                                // A dropped service's opening hours are deleted first, since they
                                // point at the service id and would otherwise stay in the table.
                                placeOpeningHoursDao.deleteInTx(getExistingServiceOpeningHours(st.getId()));
                                placeServiceDao.delete(st);
                            }
                            oldServices.clear();
                            //Refill the list with the current services
                            for(PlaceService ns : servicesToAdd){
                                oldServices.add(ns);
                            }
                        }

                        //Now remove any unused places
                        for(Place place : oldPlaces){
                            // Place rows are deleted with their floor plans, services and
                            // opening hours.
                            placeFloorPlanDao.deleteInTx(getExistingPlaceFloorPlans(place.getId()));
                            // Same order as for a dropped service: each service's opening hours go
                            // before the service, and the place row goes last, after all rows that
                            // point at it.
                            for(PlaceService st : getExistingPlaceServices(place.getId())){
                                placeOpeningHoursDao.deleteInTx(getExistingServiceOpeningHours(st.getId()));
                                placeServiceDao.delete(st);
                            }
                            placeOpeningHoursDao.deleteInTx(getExistingPlaceOpeningHours(place.getId()));
                            placeDao.delete(place);
                        }
                        oldPlaces.clear();
                        for(Place old : placesToAdd){
                            oldPlaces.add(old);
                        }


                        //Now remove unused categories
                        deleteUnusedPlaceCategories();


                    }catch (Exception e){
                        // Any exception ends the pass at that point, so the remaining places, the
                        // deletion of unmatched places and the category clean-up are all skipped;
                        // the trace is only printed.
                        e.printStackTrace();
                    }
                }
            });

        }

        //Deletes categories that are not used by any places
        private void deleteUnusedPlaceCategories(){
            // Checks every stored category, including any created in this pass, and deletes each
            // one whose getPlaces() list is empty.
            List<PlaceCategory> categories = placeCategoryDao.queryBuilder().list();
            List<PlaceCategory> deletedCategories = new ArrayList<>();
            for(PlaceCategory category: categories){
                if(category.getPlaces().size() == 0){
                    placeCategoryDao.delete(category);
                    deletedCategories.add(category);
                }
            }

            for(PlaceCategory dCategory : deletedCategories){
                categories.remove(dCategory);
            }
        }

        /**
         * Returns the first category the query yields for this exact name, or null if there is
         * none; any duplicates are ignored.
         */
        private PlaceCategory getExistingPlaceCategoryWithName(String name){
            List<PlaceCategory> categories = placeCategoryDao.queryBuilder().where(PlaceCategoryDao.Properties.Name.eq(name)).list();
            return categories.isEmpty() ? null : categories.get(0);
        }

        /**
         * Every stored place with no filter; the caller uses this as the starting set for
         * deletions.
         */
        private List<Place> getExistingPlaces(){
            return placeDao.queryBuilder().list();
        }

        /**
         * Returns the first place with this server id, or null, which the caller treats as a new
         * place.
         */
        private Place getExistingPlaceWithID(Integer server_id){
            List<Place> places = placeDao.queryBuilder().where(PlaceDao.Properties.Server_id.eq(server_id)).list();
            return places.isEmpty() ? null : places.get(0);
        }

        /**
         * All floor plans stored under this local place id; used both to find leftovers and when a
         * whole place is deleted.
         */
        private List<PlaceFloorPlan> getExistingPlaceFloorPlans(Long placeID){
            return placeFloorPlanDao.queryBuilder().where(PlaceFloorPlanDao.Properties.Place_id.eq(placeID)).list();
        }

        /**
         * Searches all floor plans, not just one place's, so the match may be a row currently
         * attached to another place.
         */
        private PlaceFloorPlan getExistingPlaceFloorPlanWithID(Integer server_id){
            List<PlaceFloorPlan> floorplans = placeFloorPlanDao.queryBuilder().where(PlaceFloorPlanDao.Properties.Server_id.eq(server_id)).list();
            return floorplans.isEmpty() ? null : floorplans.get(0);
        }

        /**
         * All services stored under this local place id; used both to find leftovers and when a
         * whole place is deleted.
         */
        private List<PlaceService> getExistingPlaceServices(Long placeID){
            return placeServiceDao.queryBuilder().where(PlaceServiceDao.Properties.Place_id.eq(placeID)).list();
        }

        /**
         * Returns the first service with this server id from the whole table, or null.
         */
        private PlaceService getExistingPlaceServiceWithID(Integer server_id){
            List<PlaceService> services = placeServiceDao.queryBuilder().where(PlaceServiceDao.Properties.Server_id.eq(server_id)).list();
            return services.isEmpty() ? null : services.get(0);
        }

        /**
         * Only rows whose place id matches, so hours stored for services are never returned here.
         */
        private List<PlaceOpeningHours> getExistingPlaceOpeningHours(Long placeID){
            return placeOpeningHoursDao.queryBuilder().where(PlaceOpeningHoursDao.Properties.Place_id.eq(placeID)).list();
        }

        /**
         * Only rows whose service id matches; used for a service's leftover check and before
         * deleting a service.
         */
        private List<PlaceOpeningHours> getExistingServiceOpeningHours(Long serviceID){
            return placeOpeningHoursDao.queryBuilder().where(PlaceOpeningHoursDao.Properties.Service_id.eq(serviceID)).list();
        }

        /**
         * Searches place hours and service hours together, since both live in the same table.
         */
        private PlaceOpeningHours getExistingOpeningHourWithID(Integer server_id){
            List<PlaceOpeningHours> openingHours = placeOpeningHoursDao.queryBuilder().where(PlaceOpeningHoursDao.Properties.Server_id.eq(server_id)).list();
            return openingHours.isEmpty() ? null : openingHours.get(0);
        }
    }
}
