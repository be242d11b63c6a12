/*
 * Foreground service that keeps a worker thread polling a server for pending text messages, even
 * while the screen is off. onCreate promotes the service to the foreground with an ongoing
 * notification. onStartCommand then reads the server URL and key saved by MainActivity, takes a
 * partial wake lock and starts one polling thread if no live one exists. The thread calls
 * Helper.getAndSendMessage at most once per MainActivity.minInterval milliseconds and checks every
 * 500 ms. A STOP action stops the service, and onDestroy interrupts the thread and releases the
 * wake lock.
 */
package com.example.smsncs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class BackgroundService extends Service {

    /**
     * Partial wake lock held from each start command until onDestroy; a new start command replaces
     * it rather than stacking another.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Polling thread, kept so that repeated start commands don't spawn a second loop and so
     * onDestroy can interrupt it.
     */
    private Thread thread;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported, so null is returned.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = createNotification();
        // Done in onCreate so startForeground follows the startForegroundService call made by
        // Helper.serviceStarter quickly, as Android O and later require.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent arrives when the system recreates a sticky service, and it is treated as a
        // normal start.
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Toast.makeText(this, "Start usługi w tle...", Toast.LENGTH_SHORT).show();

        // PowerManager required to keep CPU and application working while screen is OFF
        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Release the previous lock before replacing it, so a repeated start command does not
        // leave an earlier lock held with no reference to it.
        if (wakeLock != null) wakeLock.release();
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackgroundService::lock");
        wakeLock.acquire();

        // Getting settings
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String authErUrl = sharedPreferences.getString("erUrl", "");
        String authErKey = sharedPreferences.getString("erKey", "");
        // Device identifier, sent with every request as the info field.
        String authInfo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Log.e("authErUrl", authErUrl);

        Toast.makeText(this, "authErUrl: " + authErUrl, Toast.LENGTH_SHORT).show();

        // Both settings must be non-empty. If a live thread already exists it keeps running, so a
        // second start command only refreshes the wake lock.
        if (authErUrl.length() > 0 && authErKey.length() > 0 && (thread == null || !thread.isAlive())) {

            // One-element array so the anonymous Runnable can update the last send time; 0 means
            // nothing has been sent yet.
            final long last[] = new long[1];
            last[0] = 0;
            thread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {

                            long currentDate = System.currentTimeMillis();

                            // Send on the first pass, or once more than minInterval has passed.
                            // For example, with 15000 ms and a send at t=100000, the next send
                            // happens on the first check after t=115000, about 30 ticks of 500 ms
                            // later.
                            if (last[0] == 0 || (((last[0] + MainActivity.minInterval) < currentDate))) {
                                Helper.getAndSendMessage(authErUrl, authErKey, authInfo);
                                // The timestamp is updated only after getAndSendMessage returns
                                // normally. If it throws, the next tick retries 500 ms later.
                                last[0] = currentDate;
                                Log.e("Loop", "Wysyłam");
                            } else {
                                Log.e("Loop", "Nie wysyłam");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sleep after every pass, failures included. SystemClock.sleep swallows
                        // the interrupt but sets the flag again, so the loop exits on its next
                        // isInterrupted check.
                        SystemClock.sleep(500);
                    }
                }

            });
            thread.start();
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt ends the loop after its current pass.
        if (thread != null) thread.interrupt();
        if (wakeLock != null) wakeLock.release();
    }

    private Notification createNotification() {

        String NOTIFICATION_CHANNEL_ID = "BACKGROUND SERVICE CHANNEL";

        // Notification channels exist only from API 26, and the channel must be created before a
        // notification is posted on it.
        if (Build.VERSION.SDK_INT >= 26) {

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Background Service notifications channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Background Service notifications channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        // Ongoing and not auto-cancelled, so the user cannot swipe the foreground notification
        // away.
        return builder
                .setContentTitle("eRozrys")
                .setContentText("Wysyłka sms aktywna!")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("Ticker text")
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setOngoing(true)
                .build();


    }

}
