/*
 * Runs BackgroundService under Robolectric against an SmsServer on loopback that holds keys and
 * messages. Each test stores url and key in the default preferences, starts the service with a
 * START intent, and waits in real time for its polling to act on the server. The setup shortens
 * MainActivity.minInterval and installs PhoneSmsService so SmsManager can split long texts; the
 * teardown destroys the service, closes the server and restores 15000. The main test checks that
 * each waiting message goes out once and is reported as sent, and that a STOP delivered like a
 * real one ends polling and releases wake locks.
 */
package com.example.smsncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.PhoneSmsService;
import stubs.SmsServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    SmsServer server;
    ServiceController<BackgroundService> service;

    @Before
    public void startServer() throws Exception {
        // the loop's clock is the real one: poll every 100 ms, not every 15 s
        MainActivity.minInterval = 100;
        PhoneSmsService.install();
        server = new SmsServer();
        // Gives the device a fixed ANDROID_ID, the same value the first test registers its key
        // with.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() {
        // Null when a test already destroyed the service itself, so it is not destroyed twice.
        if (service != null) service.destroy();
        server.close();
        // Puts 15000 back so later tests do not inherit the 100 ms interval.
        MainActivity.minInterval = 15000;
    }

    ServiceController<BackgroundService> start(String url, String key) {
        // commit writes synchronously, so url and key are stored before the service is created and
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("erUrl", url).putString("erKey", key).commit();
        Intent intent = new Intent(app, BackgroundService.class).setAction("START");
        // Flags 0 and start id 1; the later start commands use ids 2 and 3.
        return Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Checks up to 200 times, 50 ms apart, so it waits about 10 s. The last assert turns a timeout
     * into a test failure.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void sendsEachWaitingSmsOnceReportsItAndStopsOnStop() throws Exception {
        String key = server.issueKey();
        // The server answers "error" to a key whose device info is still null, so the key must be
        // registered before it hands out any message.
        Helper.getPostRequestData(server.url() + "/er_sms_api/register", Arrays.asList(
                new BasicNameValuePair("key", key), new BasicNameValuePair("info", "device-1")));
        // Ten copies of a 17-character sentence give 170 characters, more than one SMS holds, so
        // this text must go out as a multipart message.
        String longText = "Długa wiadomość. ".repeat(10);
        int shortId = server.addMessage(key, "+48111111111", "Krótka");
        int longId = server.addMessage(key, "+48222222222", longText);

        service = start(server.url(), key);
        // Kept so the end can check this lock as well as the latest one, which the second START
        // may replace.
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        await(() -> server.isSent(shortId) && server.isSent(longId));

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("+48111111111", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Krótka", sms.getLastSentTextMessageParams().getText());
        assertEquals("+48222222222", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(sms.getLastSentMultipartTextMessageParams().getParts().size() > 1);
        assertEquals(longText, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
        // Clears the records and waits for at least three more polls. Nothing new may then be
        // sent, because the server offers only unsent messages.
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        int polled = server.requests();
        await(() -> server.requests() > polled + 2);
        assertNull(sms.getLastSentTextMessageParams());
        assertNull(sms.getLastSentMultipartTextMessageParams());

        // STOP as a caller sends it, handed to the running service as the system does
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BackgroundService.class);
        // Makes the ActivityManager shadow list BackgroundService as running before STOP is sent.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        Helper.serviceStarter(app, BackgroundService.class, "STOP");
        // Takes the intent that Helper.serviceStarter started and hands it to the same controller
        // as start id 3.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(firstLock.isHeld());
        // 200 ms lets a poll already in flight finish. No new request in the next 300 ms, three
        // intervals, shows that polling stopped.
        Thread.sleep(200);
        int stopped = server.requests();
        Thread.sleep(300);
        assertEquals(stopped, server.requests());
    }

    @Test
    public void withoutKeyStoredSendsNoRequest() throws Exception {
        service = start(server.url(), "");
        // Three poll intervals pass; with an empty key, not even one request may reach the server.
        Thread.sleep(300);
        assertEquals(0, server.requests());
    }

    @Test
    public void foregroundNotificationOpensMainActivity() {
        // Only onCreate runs, so the foreground notification must be posted there.
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
    }
}
