/*
 * Sends push-token registration and unregistration requests to the API address from apiURL() and
 * tells the rest of the app about success through local broadcasts. Both methods post form
 * parameters with mode "announcements", an action and the Android device type. The reply handler
 * compares the "status" field with "ok", ignoring case. On success each method sends its own
 * broadcast action. On a non-ok status, a JSON error or a failed request it only logs, so
 * listeners hear nothing. unregisterDeviceToken falls back to the token stored in CLSettings when
 * it is given none.
 */
package uk.ac.raltanor.mysurrey.APIHander;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.raltanor.mysurrey.CLSettings;

public class APIAnnouncements extends APIHandler {

    public final static String NOTIFICATION_STATUS_UPDATED = "NOTIFICATION_STATUS_UPDATED";
    public final static String NOTIFICATION_REGISTERED_FOR_PUSH_RESULT = "NOTIFICATION_REGISTERED_FOR_PUSH_RESULT";
    public final static String NOTIFICATION_UNREGISTERED_FOR_PUSH_RESULT = "NOTIFICATION_UNREGISTERED_FOR_PUSH_RESULT";

    public APIAnnouncements(Context ctx) {
        super(ctx);
    }

    public void updateDeviceToken(final String old_token, String new_token, Integer userid) {

        // A null or empty new token ends the call before any request is made, so no broadcast
        // follows.
        if (new_token == null || new_token.length() <= 0) {
            Log.e("APIAnnouncements", "Can't register device token as it is null!");
            return;
        }

        Log.i("APIAnnouncements", "Updating device push notification registration with token: " + new_token);

        RequestParams params = new RequestParams();
        params.put("mode", "announcements");
        params.put("action", "register_device_token");
        params.put("device_type", "android");
        // userid must not be null: toString is called on it before the try block, so a null throws
        // to the caller.
        params.put("user_id", userid.toString());
        params.put("new_device_token", new_token);

        // The old token is sent only when it is non-null; an empty string is still sent as
        // old_device_token.
        if (old_token != null) {
            params.put("old_device_token", old_token);
        }

        try {
            client.post(apiURL(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getString("status").equalsIgnoreCase("ok")) {

                            // Send communication local broadcast
                            Intent resultIntent = new Intent(NOTIFICATION_REGISTERED_FOR_PUSH_RESULT);
                            // Receivers get the whole server reply as a JSON string under the
                            // "response" extra, and the registered token under "data".
                            resultIntent.putExtra("response", response.toString());
                            // If the reply has no "data" key, getString throws here and the
                            // broadcast is never sent.
                            resultIntent.putExtra("data", response.getString("data"));
                            LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);

                        } else {
                            // This log needs mode, action, status and reason in the reply; if any
                            // key is missing, getString throws and only the stack trace is
                            // printed.
                            Log.e("APIAnnouncements", "mode: " + response.getString("mode") + " action: " + response.getString("action") + " status: " + response.getString("status") + " reason: " + response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // Called when the request fails.
                    Log.e("APIAnnouncements", "An error occured updating the device registration for push notifications: " + error.getLocalizedMessage());
                }
            });
        }catch (Exception e){
            // Only exceptions thrown while starting the post land here; errors in the reply are
            // handled inside the handler.
            Log.i("APIAnnouncements", "FAIL2");
            e.printStackTrace();
        }
    }

    public void unregisterDeviceToken(String token, Integer userid){

        // Try and get device push token if we're not passed one.
        if (token == null || token.length() <= 0){
            // An empty token argument is treated like null and replaced by the one saved in
            // CLSettings.
            CLSettings settings = new CLSettings(context);
            token = settings.devicePushToken();
        }

        RequestParams params = new RequestParams();
        params.put("mode", "announcements");
        params.put("action", "unregister_device");
        params.put("device_type", "android");
        params.put("user_id", userid.toString());
        params.put("device_token", token);

        try {
            client.post(apiURL(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getString("status").equalsIgnoreCase("ok")) {

                            // Send communication local broadcast
                            Intent resultIntent = new Intent(NOTIFICATION_UNREGISTERED_FOR_PUSH_RESULT);
                            // Unlike the registration result, this broadcast carries no extras.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);

                        } else {
                            // As in updateDeviceToken, a reply missing any of these four keys
                            // throws and the log is skipped.
                            Log.e("APIAnnouncements", "mode: " + response.getString("mode") + " action: " + response.getString("action") + " status: " + response.getString("status") + " reason: " + response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // Called when the request fails.
                    Log.e("APIAnnouncements", "An error occured unregistering your device for push notifications: " + error.getLocalizedMessage());
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
