/*
 * Obtains a push registration token and tells a listener whether the app has a token the server
 * accepted. retrievePushToken either reports success at once when a token is already registered,
 * or registers one local receiver for "pushTokenRegistered", starts a 5-second timeout and sends
 * the platform registration request. When the broadcast arrives, the receiver cancels the timeout.
 * If the stored token differs from the last one sent, or the last send is over a week old, it
 * posts the token on a background thread, and onParsingDone records what the server echoed back.
 * The timer field and the receiver list are shared by these paths, and stopRetrievingPushToken
 * unregisters the receiver.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PushTokenHelper implements OnParsingDoneListener {

    private Activity activity;
    private OnPushTokenChangedListener onPushTokenChangedListener;
    private Timer timeoutTimer;

    /**
     * Receivers registered with the local broadcast manager. Null means none is registered, which
     * is how repeated retrievePushToken calls avoid registering a second receiver.
     */
    private ArrayList<BroadcastReceiver> broadcastReceiverList;

    /**
     * Request tag passed to sendRequest and checked in onParsingDone and onParsingFailed, so
     * responses carrying other tags are ignored here.
     */
    private static int TAG_SET_PUSH_TOKEN = 1;

    public PushTokenHelper(Activity activity, OnPushTokenChangedListener onPushTokenChangedListener) {
        this.activity = activity;
        this.onPushTokenChangedListener = onPushTokenChangedListener;
    }

    /**
     * With retrieveWhenAlreadySet false and a token already registered, the listener is told
     * success without any new request; otherwise registration starts.
     */
    protected void retrievePushToken(boolean retrieveWhenAlreadySet) {
        boolean retrieveToken = true;
        if (!retrieveWhenAlreadySet) {
            if (ObjectContainer.isPushTokenRegistered(activity)) {
                retrieveToken = false;
            }
        }
        if (retrieveToken) {

            if (broadcastReceiverList == null) {
                broadcastReceiverList = new ArrayList<BroadcastReceiver>();

                BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }
                        // The token is read from the "settings" preferences, not from the intent,
                        // so the "pushToken" entry has to be stored there before this broadcast is
                        // sent.
                        final SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                        String pushToken = prefs.getString("pushToken", "");
                        String pushTokenSendToServer = prefs.getString("pushTokenSendToServer", "");
                        Long pushTokenSendToServerTime = prefs.getLong("pushTokenSendToServerTime", 0);
                        // 60*60*24*7*1000 is 604,800,000 ms, which fits in an int. A last send
                        // older than that clears the sent value, so an unchanged token is still
                        // resent weekly. With no send recorded, the time defaults to 0 and the
                        // token is always sent.
                        int oneWeekInMilles = 60 * 60 * 24 * 7 * 1000;
                        if (System.currentTimeMillis() - pushTokenSendToServerTime > oneWeekInMilles) {
                            pushTokenSendToServer = "";
                        }
                        // When the two values match, no request goes out, and the listener hears
                        // success only if a non-empty token is stored.
                        if (!pushToken.equals(pushTokenSendToServer)) {
                            // The request runs off the UI thread; its result comes back through
                            // onParsingDone or onParsingFailed.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                                    String pushToken = prefs.getString("pushToken", "");
                                    HashMap<String, String> dict = new HashMap<String, String>();
                                    dict.put("function", "setPushToken");
                                    dict.put("pushToken", pushToken);
                                    dict.put("pushTokenIsGCM", "1");
                                    ObjectContainer.sendRequest(activity, PushTokenHelper.this, dict, TAG_SET_PUSH_TOKEN, null);
                                }
                            });
                            thread.start();
                        } else {
                            callOnPushTokenChanged(!pushToken.equals(""));
                        }
                    }
                };
                // Registreer je lokale broadcaster voor de message
                LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("pushTokenRegistered"));
                broadcastReceiverList.add(mMessageReceiver);
            }

            // Runs on every retrieval, including when the receiver was already registered, so a
            // repeated call restarts the timeout and resends the registration intent.
            startRegistrationNotification();
        } else {
            callOnPushTokenChanged(true);
        }
    }

    /**
     * Starts the 5000 ms timeout before asking the platform registration service for a token. If
     * no "pushTokenRegistered" broadcast cancels the timer in time, the receiver is removed and
     * failure is reported on the UI thread.
     */
    private void startRegistrationNotification() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        final Timer timer = new Timer();
        timeoutTimer = timer;
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // One shot: cancelled from inside its task, the timer's thread ends after it.
                timer.cancel();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopRetrievingPushToken();
                            callOnPushTokenChanged(false);
                        }
                    });
                }
            }
        }, 5000);
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.setPackage("com.google.android.gsf");
        // The "app" extra carries a PendingIntent that identifies this application to the
        // registration service.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0));
        // The sender ID chosen depends on ObjectContainer.typeIsOnlyFS().
        registrationIntent.putExtra("sender", ObjectContainer.typeIsOnlyFS() ? "YOUR_GCM_SENDER_ID_FS" : "YOUR_GCM_SENDER_ID");
        activity.startService(registrationIntent);
    }

    /**
     * Unregisters each listed receiver and drops the list, so the next retrievePushToken registers
     * a fresh one; a second call does nothing.
     */
    protected void stopRetrievingPushToken() {
        if (broadcastReceiverList != null) {
            if (activity != null) {
                for (BroadcastReceiver broadcastReceiver : broadcastReceiverList) {
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
                }
            }
            broadcastReceiverList = null;
        }
    }

    /**
     * The listener is called only while the activity is set and not finishing, so results arriving
     * after the activity closes are dropped.
     */
    private void callOnPushTokenChanged(boolean success) {
        if (onPushTokenChangedListener != null && activity != null && !activity.isFinishing()) {
            onPushTokenChangedListener.onPushTokenChanged(success);
        }
    }

    @Override
    public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
        if (tag == TAG_SET_PUSH_TOKEN) {
            // Only the first parsed object is read, and its "status" must be "ok" for the echoed
            // token to be recorded.
            HashMap<String, Object> returnedObject = objectList.get(0);
            if (((String) returnedObject.get("status")).equals("ok")) {
                SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The stored value is the token the server returned, not the local one, so any
                // mismatch makes the next broadcast resend.
                editor.putString("pushTokenSendToServer", (String) returnedObject.get("pushToken"));
                editor.putBoolean("pushTokenSendToServerIsGCM", true);
                editor.putLong("pushTokenSendToServerTime", System.currentTimeMillis());
                editor.commit();

                callOnPushTokenChanged(true);
            } else {
                callOnPushTokenChanged(false);
            }
        }
    }

    @Override
    public void onParsingFailed(int tag) {
        if (tag == TAG_SET_PUSH_TOKEN) {
            callOnPushTokenChanged(false);
        }
    }
}
