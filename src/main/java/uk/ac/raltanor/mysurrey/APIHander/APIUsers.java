/*
 * Sends login requests to the server and passes every result, good or bad, to listeners as one
 * local broadcast with a JSON string extra named "response". authenticateUser sends a username and
 * password; authenticateUserAutomatic sends a user id and username with no password. On a network
 * failure a JSON object with status "bad" and the error message as its reason is made locally, so
 * listeners always parse one shape of reply.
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

public class APIUsers extends APIHandler {

    /**
     * Used for both success and failure, so listeners must read the "status" in the extra to tell
     * which one happened.
     */
    public static final String NOTIFICATION_USER_AUTHENTICATION_RESULT = "NOTIFICATION_USER_AUTHENTICATION_RESULT";

    public APIUsers(Context c) {
        super(c);
    }

    // authenticate with username and password and broadcast the server's response
    public void authenticateUser(String username, String password) {
        Log.i("APIUsers","Authenticating user: " + username);
        RequestParams params = new RequestParams();
        params.put("mode", "users");
        params.put("action", "authenticate_user");
        params.put("username", username);
        params.put("password", password);
        // passes in the results here
        try {
            client.post(apiURL(), params, new JsonHttpResponseHandler() {
                // The whole server reply is passed on unchanged as a string, whatever its status.
                public void onSuccess(JSONObject response) {
                    Log.i("APIUsers", "Result received: " + response.toString());
                    Intent intent = new Intent(NOTIFICATION_USER_AUTHENTICATION_RESULT);
                    intent.putExtra("response", response.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                public void onFailure(Throwable e) {
                    try {
                        // org.json drops a key whose value is put as null, so if the error has no
                        // message the broadcast JSON has "status" but no "reason".
                        JSONObject failureReason = new JSONObject().put("status","bad").put("reason",e.getLocalizedMessage());
                        Intent intent = new Intent(NOTIFICATION_USER_AUTHENTICATION_RESULT);
                        intent.putExtra("response", failureReason.toString());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } catch (JSONException jsonfailed) {
                        // If the fallback JSON cannot be built, nothing is broadcast and listeners
                        // get no result for this attempt.
                        jsonfailed.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // An exception while starting the request is only printed and no result broadcast is
            // sent.
            e.printStackTrace();
        }
    }

    /* do an automatic authentication attempt with just username and userid */

    public void authenticateUserAutomatic(Integer userid, String username) {
        Log.i("APIUsers","Automatic authentication: " + username);
        RequestParams params = new RequestParams();
        params.put("mode", "users");
        params.put("action", "authenticate_user_nologin");
        // userid must not be null, since toString is called on it directly.
        params.put("userid", userid.toString());
        params.put("username", username);
        // passes in the results here
        try {
            client.post(apiURL(), params, new JsonHttpResponseHandler() {
                public void onSuccess(JSONObject response) {
                    Intent intent = new Intent(NOTIFICATION_USER_AUTHENTICATION_RESULT);
                    intent.putExtra("response", response.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                public void onFailure(Throwable e) {
                    try {
                        // Same fallback as authenticateUser: a local {"status":"bad","reason":...}
                        // reply so listeners handle network errors like server refusals.
                        JSONObject failureReason = new JSONObject().put("status","bad").put("reason",e.getLocalizedMessage());
                        Intent intent = new Intent(NOTIFICATION_USER_AUTHENTICATION_RESULT);
                        intent.putExtra("response", failureReason.toString());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } catch (JSONException jsonfailed) {
                        jsonfailed.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
