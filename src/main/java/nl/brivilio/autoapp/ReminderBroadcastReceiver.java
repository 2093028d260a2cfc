/*
 * Turns incoming push broadcasts into status-bar notifications that reopen MainActivity with the
 * push data as extras. onReceive passes on only intents addressed to this package that carry a
 * "message" extra, and handleMessage then branches on the integer "function" extra. Function 1
 * always shows a notification. Function 3 also logs the open and drops the matching
 * "alertsMijnGarage" entry. Function 2 notifies only when auction pushes are enabled and the
 * auction ID is still in "alertsAgenda", removing it afterwards so that auction fires once.
 */
package nl.brivilio.autoapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReminderBroadcastReceiver extends BroadcastReceiver {

    /**
     * Values of the "function" extra; any other value, including 0 when the extra is missing,
     * produces no notification.
     */
    protected static final int FUNCTION_RIT_AFMAKEN = 1;
    protected static final int FUNCTION_AGENDA = 2;
    protected static final int FUNCTION_APK = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with no package set, or with no "message" extra, are ignored.
        if (intent.getPackage() != null && intent.getPackage().equals(context.getPackageName()) &&
                intent.getStringExtra("message") != null) {
            handleMessage(context, intent);
        }
    }

    private void handleMessage(Context context, Intent intent) {
        String message = intent.getExtras().getString("message");
        intent.getExtras().getString("collapse_key");
        String title = intent.getExtras().getString("title");
        int function = intent.getExtras().getInt("function");
        String dealer = intent.getExtras().getString("dealer");

        String appIdString = intent.getExtras().getString("app_id");
        String typeString = intent.getExtras().getString("type");

        // The app ID becomes both the pending-intent request code and the notification ID. A
        // missing or non-numeric "app_id" leaves it 0, so such pushes replace each other's
        // notification.
        int appIdInt = 0;
        if (appIdString != null) {
            try {
                appIdInt = Integer.parseInt(appIdString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (function == FUNCTION_RIT_AFMAKEN) {
            createNotification(context, title, message, dealer, appIdInt, typeString);
        } else if (function == FUNCTION_APK) {
            ObjectContainer.log(context, "home", "alert geopend", "apk");
            createNotification(context, title, message, dealer, appIdInt, typeString);
            String id = intent.getExtras().getString("id");
            SharedPreferences prefs = context.getSharedPreferences("alertsMijnGarage", Context.MODE_PRIVATE);
            // The alert key and its "_setting" companion are removed together, and only when the
            // key exists.
            if (prefs.contains(id)) {
                SharedPreferences.Editor editor = prefs.edit();
                if (prefs.contains(id)) {
                    editor.remove(id);
                    editor.remove(id + "_setting");
                }
                editor.commit();
            }
        } else if (function == FUNCTION_AGENDA) {
            String veilingId = intent.getExtras().getString("veilingId");
            SharedPreferences prefsSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Auction pushes count as enabled when the setting was never stored.
            boolean pushAuctions = prefsSettings.getBoolean("pushAuctions", true);

            SharedPreferences prefs = context.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);
            // Because the auction ID is removed after notifying, a second push for the same
            // auction shows nothing.
            if (pushAuctions && prefs.contains(veilingId)) {
                createNotificationAgenda(context, title, message, appIdInt, typeString, veilingId);
                SharedPreferences.Editor editor = prefs.edit();
                if (prefs.contains(veilingId)) {
                    editor.remove(veilingId);
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds an auto-cancelling notification with default sound, vibration and lights, whose tap
     * opens MainActivity with the auction ID under "pushInfo".
     */
    public void createNotificationAgenda(Context context, String title, String message, int appId, String type, String veilingId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent intent = new Intent(context, MainActivity.class);

        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the top and
        // delivers this intent to it instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("startFromPush", true);
        intent.putExtra("pushTitle", title);
        intent.putExtra("pushMessage", message);
        intent.putExtra("pushType", type);
        intent.putExtra("pushInfo", veilingId);
        intent.putExtra("message", message);

        // With FLAG_UPDATE_CURRENT and the app ID as request code, a later push with the same app
        // ID overwrites the earlier pending intent's extras, and notify with the same ID replaces
        // the earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, title, message, pendingIntent);
        notificationManager.notify(appId, notification);
    }

    /**
     * Works like createNotificationAgenda but passes the dealer and app ID as extras instead of an
     * auction ID.
     */
    public void createNotification(Context context, String title, String message, String dealer, int appId, String type) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent intent = new Intent(context, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("startFromPush", true);
        intent.putExtra("pushTitle", title);
        intent.putExtra("pushMessage", message);
        intent.putExtra("pushDealer", dealer);
        intent.putExtra("pushAppId", appId);
        intent.putExtra("pushType", type);
        intent.putExtra("message", message);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, appId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, title, message, pendingIntent);
        notificationManager.notify(appId, notification);
    }
}
