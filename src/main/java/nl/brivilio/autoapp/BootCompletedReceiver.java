/*
 * Re-registers reminder alarms when a boot broadcast arrives. It reads two SharedPreferences files
 * whose keys are numeric ids and whose values are "message;timeMillis" strings. For each usable
 * entry it builds a ReminderBroadcastReceiver intent, wraps it in a PendingIntent whose request
 * code is the parsed id, and schedules it with AlarmManager at that wall-clock time.
 */
package nl.brivilio.autoapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override 
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("alertsAgenda", 0);
		
		Map<String, ?> prefsMap = prefs.getAll();
		Collection<String> c = prefsMap.keySet();
		Iterator<String> itr = c.iterator();

		while (itr.hasNext()) {
			String veilingId = itr.next();
			
			String veiling = null;
			try {
				// A value that is not a String is logged and left null, so the check below skips
				// it.
				veiling = (String)prefsMap.get(veilingId);
			} catch(ClassCastException e) {
				e.printStackTrace();
			}			
			// Entries without ';' are skipped, and only the first two parts are used.
			if (veiling == null || veiling.indexOf(";") == -1) continue;

			String[] veilingArray = veiling.split(";");
			
			Intent intent2 = new Intent("ReminderBroadcastReceiver");
			intent2.putExtra("function", ReminderBroadcastReceiver.FUNCTION_AGENDA);
			intent2.putExtra("title", "Start veiling");
			intent2.putExtra("veilingId", veilingId);
			intent2.putExtra("type", "veiling");
			intent2.putExtra("message", veilingArray[0]);
			intent2.setPackage(context.getPackageName());
			// The id is the request code and FLAG_UPDATE_CURRENT is set, so re-running replaces
			// the pending intent for that id rather than adding another. The key must parse as an
			// int.
			PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(veilingId), intent2, PendingIntent.FLAG_UPDATE_CURRENT);
			
			long time = 0;
			try {
				time = Long.parseLong(veilingArray[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// A time that failed to parse stays 0, and then no alarm is set.
			if (time != 0) {
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, time, sender);
			}
		}
		
		// reschedule alarms for MijnGarage
		SharedPreferences prefsGarage = context.getSharedPreferences("alertsMijnGarage", 0);
		// The same steps repeat for garage alerts, using the APK function and an "id" extra
		// instead of "veilingId".
		prefsMap = prefsGarage.getAll();
		itr = prefsMap.keySet().iterator();
		
		while (itr.hasNext()) {
			String id = itr.next();
			String alert = null;
			try {
				alert = (String)prefsMap.get(id);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if (alert == null || alert.indexOf(";") == -1) continue;
			
			String[] alertArray = alert.split(";");
			
			Intent intent2 = new Intent("ReminderBroadcastReceiver");			
			intent2.putExtra("function", ReminderBroadcastReceiver.FUNCTION_APK);
			intent2.putExtra("title", "APK herinnering");
			intent2.putExtra("type", "apk");
			intent2.putExtra("id", id);
			intent2.putExtra("message", alertArray[0]);
			intent2.setPackage(context.getPackageName());
			PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(id), intent2, PendingIntent.FLAG_UPDATE_CURRENT);
			
			long time = 0;
			try {
				time = Long.parseLong(alertArray[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			if (time != 0) {
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, time, sender);
			}
		}
	}

}
