/*
 * Base for the app's activities. On create it schedules NoticeService to run repeatedly through
 * AlarmManager. While an activity is in the foreground, it starts SyncService for a logged-in user
 * and holds a high-priority receiver for the notice broadcast.
 */
package ca.dalviro.android;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import ca.dalviro.android.utils.Utils;
import ca.dalviro.android.utils.service.NoticeService;
import ca.dalviro.android.utils.service.SyncService;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Aborts the ordered notice broadcast so receivers of lower priority do not get it while an
     * activity is shown.
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlarm();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CSA.getInstance().mSessionManager.isLoggedIn() && !Utils.isServiceRunning(SyncService.class, this)){
            startService(new Intent(this, SyncService.class));
        }

        IntentFilter filter = new IntentFilter("ca.dalviro.android.utils.service.NoticeService.BROADCAST");
        filter.setPriority(2);
        // Registered in onResume and unregistered in onPause, so the abort only applies while the
        // activity is in the foreground.
        registerReceiver(onNotice, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(onNotice);
    }

    @SuppressLint("ShortAlarm")
    private void setAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, NoticeService.class), 0);
        if (alarmManager != null) {
            // The first run is one second from now on the elapsed-time clock, then every 5000 ms,
            // waking the device. An equal PendingIntent replaces the earlier alarm rather than
            // adding a second one, so each activity creation reschedules the same alarm.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, 5000, pendingIntent);
        }
    }
}
