/*
 * Branches on the broadcast's action. A REGISTRATION that carries a registration_id and no error
 * stores the token and wakes waiting code with a local broadcast. A RECEIVE hands the pushed
 * fields to a new ReminderBroadcastReceiver, which builds the notification. Any other action is
 * ignored.
 */
package nl.brivilio.autoapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the push service's broadcasts. A registration stores the token as "pushToken" and
 * tells PushTokenHelper with the local broadcast "pushTokenRegistered"; a pushed message becomes
 * a notification that opens MainActivity, with the push's message id, if any, as "pushInfo".
 */
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			// On an error nothing is stored, and the helper's timeout reports the failure
			if (registrationId != null && intent.getStringExtra("error") == null) {
				SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
				// commit writes synchronously, so the token is on disk before the local broadcast
				// below lets a listener read it.
				prefs.edit().putString("pushToken", registrationId).commit();
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("pushTokenRegistered"));
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			// Stays 0 when app_id is absent or is not a whole number, such as "12a"; the parse
			// error is only printed.
			int appIdInt = 0;
			String appIdString = intent.getStringExtra("app_id");
			if (appIdString != null) {
				try {
					appIdInt = Integer.parseInt(appIdString);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");
			String type = intent.getStringExtra("type");
			String id = intent.getStringExtra("id");
			// Whether an id is present is the only thing that picks the agenda form; dealer is
			// read only for the other form.
			if (id != null) {
				new ReminderBroadcastReceiver().createNotificationAgenda(context, title, message, appIdInt, type, id);
			} else {
				new ReminderBroadcastReceiver().createNotification(context, title, message, intent.getStringExtra("dealer"), appIdInt, type);
			}
		}
	}
}
