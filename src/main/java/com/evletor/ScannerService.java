/*
 * Foreground service that triggers periodic scans of the current network while the app may be
 * closed. Each start records the instance, posts an ongoing notification and replaces the Timer
 * with one whose task calls scanIfMonitored on a static NetworkScanner. Static helpers start the
 * service only when the scanning preference is on and it is not already running, and stop it only
 * when it is running. The interval is read from "scan_frequency" in minutes.
 */
package com.evletor;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ScannerService extends Service {
    Timer timer;
    ScanTask scanTask;
    /**
     * Set on every start. PreferencesFragment reads it to reschedule after a frequency change.
     */
    static ScannerService instance;
    /**
     * Kept apart from id 2, which NetworkScanner uses for new-device notifications.
     */
    private static int notificationId = 1;
    /**
     * One scanner object for all timer ticks, so its device table and scanComplete state carry
     * over between runs.
     */
    static NetworkScanner networkScanner = new NetworkScanner();

    public static void start(Context context) {
        context.startService(new Intent(context, ScannerService.class));
    }

    /**
     * Matches the service by class name against every running service the system reports.
     */
    private static boolean isServiceRunning(Context context, Class<ScannerService> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            if(serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle("WiFi Guard")
                .setContentText("Your networks are protected")
                .setContentIntent(pendingNotificationIntent)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_notification);
        Notification notification = builder.build();
        startForeground(notificationId, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start calls scheduleScan, which cancels the previous Timer, so repeated starts do not
     * stack timers. The start mode is Service's default return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int startMode = super.onStartCommand(intent, flags, startId);
        instance = this;
        showForegroundNotification();
        scheduleScan();
        return startMode;
    }

    @Override
    public void onDestroy() {
        if(timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    public static void stop(Context context) {
        if(isServiceRunning(context, ScannerService.class)) {
            context.stopService(new Intent(context, ScannerService.class));
        }
    }

    public static void startIfEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs.getBoolean("scanning_service_enabled", true) && !isServiceRunning(context, ScannerService.class)) {
            start(context);
        }
    }

    /**
     * A cancelled Timer cannot be reused, so a new Timer and TimerTask are built each time. For
     * example, "30" gives 30 × 60 × 1000 = 1,800,000 ms. The first scan runs one full interval
     * after scheduling, not immediately. A non-numeric value throws NumberFormatException, and "0"
     * makes Timer.schedule reject the period.
     */
    public void scheduleScan() {
        if(timer != null) {
            timer.cancel();
        }
        scanTask = new ScanTask(this);
        timer = new Timer();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String value = prefs.getString("scan_frequency", "30");

        int milliseconds = Integer.parseInt(value) * 60 * 1000;

        timer.schedule(scanTask, milliseconds, milliseconds);
    }

    /**
     * Runs on the Timer's own thread and uses the static scanner, not the service reference it
     * holds.
     */
    private static class ScanTask extends TimerTask {
        final ScannerService service;

        ScanTask(ScannerService service) {
            this.service = service;
        }

        public void run() {
            Log.d("ScanTask", "Run background scan");
            networkScanner.scanIfMonitored();
        }
    }
}
