package uk.ac.raltanor.mysurrey;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import uk.ac.raltanor.mysurrey.APIHander.APIUserGroups;

/**
 * Google Push Messaging
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    // String used by sendBroadcast to fire notifications for receiving push messages
    static final String DISPLAY_ANNOUNCEMENT_MESSAGE_ACTION =
            "uk.ac.raltanor.mysurrey.DISPLAY_ANNOUNCEMENT_MESSAGE";

    @Override
    public void onReceive(final Context context, Intent intent) {

        // The sync is queued on the main looper, so it runs after onReceive returns, not inside
        // it.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {

            @Override
            public void run() {

                // Sync user groups
                APIUserGroups groupsAPI = new APIUserGroups(context);
                groupsAPI.synchroniseUserGroups();

            }


        });

        // This is null if the push has no "message" extra. It is passed unchanged to both the
        // notification and the broadcast.
        String message = intent.getStringExtra("message");

        generateNotification(context, message);
        displayMessage(context, message);

        setResultCode(Activity.RESULT_OK);
    }

    private static void generateNotification(Context context, String message) {

        // Get a NotificationManager instance to create a system notification
        NotificationManager notificationManager = (NotificationManager)context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // use a notification builder to generate a nice notification in the style of Android
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        nb.setContentTitle("Announcement Received!");
        nb.setContentText(message);
        nb.setSmallIcon(R.drawable.app_icon);
        nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        nb.setWhen(System.currentTimeMillis());

        Intent notificationIntent = new Intent(context, LoginActivity.class);
        // With both flags, an existing LoginActivity on top is reused through onNewIntent instead
        // of a new one being stacked.
        notificationIntent.setFlags(
                // flags to ensure that there is correct stack behaviour
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        nb.setContentIntent(intent);

        // Get the notification builder to build it and then display it
        Notification notification = nb.build();
        // The notification is dismissed automatically once tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id 0 makes each announcement replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, notification);
    }

    private static void displayMessage(Context context, String message) {

        // Receivers registered for this action read the text from the same "message" key used in
        // the push.
        Intent intent = new Intent(DISPLAY_ANNOUNCEMENT_MESSAGE_ACTION);
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
}
