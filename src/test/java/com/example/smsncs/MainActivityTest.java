package com.example.smsncs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK, Manifest.permission.SEND_SMS};

    final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the manifest's launcher entry names, as the home screen does. */
    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The newest activity started; those before it are dropped. */
    static Intent newestStarted(MainActivity activity) {
        Intent newest = shadowOf(activity).getNextStartedActivity();
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        return newest;
    }

    @Test
    public void launchWithoutPermissionsAsksForThemAndFinishes() {
        MainActivity activity = launch();

        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("Brak uprawnień...", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithNothingStoredOpensQrScanner() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = launch();

        Intent scan = newestStarted(activity);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        assertEquals("Brak klucza eRozrysu w pamięci, skanowanie", ShadowToast.getTextOfLatestToast());
    }
}
