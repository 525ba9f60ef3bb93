package com.zalrebex.wisp.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zalrebex.wisp.service.AppServiceStarter;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The app's alarms: a repeating background alarm that starts NativeService again when the system has stopped it
 * (a start of the running service signs the engine in again if it is signed out), and the foreground alarm's
 * cancel. It is the alarm helper MainApp hands out.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class.getCanonicalName();
    public static final String ACTION_ALARM_BACKGROUND = "com.zalrebex.wisp.alarm.ALARM_BACKGROUND";
    public static final String ACTION_ALARM_FOREGROUND = "com.zalrebex.wisp.alarm.ALARM_FOREGROUND";
    private static final long BACKGROUND_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "alarm " + intent.getAction());
        AppServiceStarter.start(context);
    }

    /**
     * Sets the background alarm, repeating every fifteen minutes from now on; setting it again replaces it.
     */
    public void setAlarmIntentBackground(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + BACKGROUND_INTERVAL, BACKGROUND_INTERVAL,
                alarmIntent(context, ACTION_ALARM_BACKGROUND));
    }

    public void cancelAlarmBackground(Context context) {
        cancel(context, ACTION_ALARM_BACKGROUND);
    }

    public void cancelAlarmForeground(Context context) {
        cancel(context, ACTION_ALARM_FOREGROUND);
    }

    private void cancel(Context context, String action) {
        PendingIntent pendingIntent = alarmIntent(context, action);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private static PendingIntent alarmIntent(Context context, String action) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
