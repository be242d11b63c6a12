/*
 * Drives MainActivity under Robolectric through its start paths: missing permissions, nothing
 * stored, a scanned pairing payload, stored url and key, and the reset button. The helpers build
 * on each other. launch starts the app through its launcher intent. scan grants the permissions,
 * launches, returns a QR result for the scanner intent and gives back the next scanner intent.
 * assertExits turns System.exit into an exception. Pairing tests talk to an SmsServer on loopback,
 * and the outcome is read from the same default preferences the activity writes.
 */
package com.example.smsncs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import stubs.SmsServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters: the first test compares this array with the requested permissions element
     * by element.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK, Manifest.permission.SEND_SMS};

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    SmsServer server;

    @After
    public void stopServer() {
        // Null in the tests that need no server.
        if (server != null) server.close();
    }

    /** Starts the activity that the manifest's launcher entry names, as the home screen does. */
    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The one activity started; fails when more were started. */
    static Intent onlyStarted(MainActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A second started activity would make this fail, so each call proves exactly one start.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return started;
    }

    /** Runs code that ends in System.exit, which throws here instead of ending the test JVM. */
    static void assertExits(Runnable code) {
        // checkPermission is left empty because the default one would refuse the later
        // setSecurityManager(null). Only checkExit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) { }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            // Accepts only exit status 0.
            assertEquals("System.exit(0)", assertThrows(SecurityException.class, code::run).getMessage());
        } finally {
            // Restores the default so later tests and the JVM can exit normally.
            System.setSecurityManager(null);
        }
    }

    /** Launches with nothing stored, hands the scanner's result to MainActivity, returns the next scan. */
    Intent scan(String contents) {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = launch();
        // The scan result goes back as a reply to the scanner intent that launch started, with
        // RESULT_OK.
        Intent result = new Intent().putExtra("SCAN_RESULT", contents);
        shadowOf(activity).receiveResult(onlyStarted(activity), Activity.RESULT_OK, result);
        // A failed pairing opens the scanner again. On success, exit throws before this line is
        // reached.
        return onlyStarted(activity);
    }

    MainActivity launchPaired() {
        preferences.edit().putString("erUrl", "http://127.0.0.1:1").putString("erKey", "key-1").commit();
        shadowOf(app).grantPermissions(PERMISSIONS);
        return launch();
    }

    @Test
    public void launchWithoutPermissionsAsksForThemAndFinishes() {
        MainActivity activity = launch();

        // All four permissions are asked for at once, in PERMISSIONS order.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("Brak uprawnień...", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithNothingStoredOpensQrScanner() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = launch();

        Intent scan = onlyStarted(activity);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // SCAN_FORMATS limits the scanner to QR codes.
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        assertEquals("Brak klucza eRozrysu w pamięci, skanowanie", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void validScanPairsWithServerAndStoresUrlAndKey() throws Exception {
        server = new SmsServer();
        String key = server.issueKey();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        // Successful pairing ends in System.exit(0), so the checks below run after the exception.
        assertExits(() -> scan(server.qrPayload(key)));

        // The server stored the ANDROID_ID as the key's device info, so the activity registers
        // with it.
        assertEquals("device-1", server.device(key));
        assertEquals(server.url(), preferences.getString("erUrl", ""));
        assertEquals(key, preferences.getString("erKey", ""));
        assertEquals("Autoryzacja powiodła się!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedKeyAndNoAnswerSayWhyAndScanAgain() throws Exception {
        server = new SmsServer();
        // The server never issued this key, so it answers register with "error".
        assertEquals("QR_CODE", scan(server.qrPayload("not-issued")).getStringExtra("SCAN_FORMATS"));
        assertTrue(ShadowToast.showedToast("Błąd podczas autoryzacji!"));

        // With the server closed, the same payload gets no answer and shows a different message.
        // Neither failure stores a key.
        server.close();
        assertEquals("QR_CODE", scan(server.qrPayload("not-issued")).getStringExtra("SCAN_FORMATS"));
        assertTrue(ShadowToast.showedToast("Brak odpowiedzi serwera, spróbuj ponownie!"));
        assertFalse(preferences.contains("erKey"));
    }

    @Test
    public void payloadNotBase64OrWithoutUnderscoreSaysTryAgainAndScansAgain() {
        // The first payload is not Base64 at all; the second decodes but lacks the "_" separator.
        // reset makes the latest toast come from this pass.
        for (String payload : new String[]{"not base64!", "aHR0cDovLzEyNy4wLjAuMTo4MA=="}) {
            ShadowToast.reset();
            assertEquals("QR_CODE", scan(payload).getStringExtra("SCAN_FORMATS"));
            assertEquals("Spróbuj ponownie!", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(preferences.contains("erKey"));
    }

    @Test
    public void launchWithUrlAndKeyStoredStartsServiceAndShowsKey() {
        MainActivity activity = launchPaired();

        assertEquals("key-1", ((TextView) activity.findViewById(R.id.key)).getText().toString());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        // The service is started with the START action, the same one BackgroundServiceTest uses.
        assertEquals("START", service.getAction());
    }

    @Test
    public void resetButtonClearsUrlAndKeyAndExits() {
        MainActivity activity = launchPaired();

        assertExits(() -> activity.findViewById(R.id.reset).performClick());

        // A null default still returns "", so reset stores empty strings instead of removing the
        // keys.
        assertEquals("", preferences.getString("erUrl", null));
        assertEquals("", preferences.getString("erKey", null));
        assertEquals("Dane usunięte", ShadowToast.getTextOfLatestToast());
    }
}
