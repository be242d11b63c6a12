/*
 * Entry screen that either starts the SMS service or pairs the phone with a server from a QR code.
 * onCreate relaxes StrictMode so network calls can run on the main thread, checks permissions and
 * reads the saved URL and key. With both values present it starts BackgroundService and shows the
 * key with a reset button; otherwise it opens the scanner. onActivityResult decodes the Base64 QR
 * payload into a URL and key and registers the device with the server. On success it stores the
 * pair and exits the process, so the next launch takes the saved path, while failed decoding or
 * registration reopens the scanner.
 */
package com.example.smsncs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // Shared preferences to store values
    SharedPreferences sharedPreferences;

    /**
     * Minimum milliseconds between polls in BackgroundService's loop; 15000 means at most one
     * fetch every 15 seconds.
     */
    static int minInterval = 15000;

    String authErUrl = "";
    String authErKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll lets Helper.getPostRequestData run on the main thread in onActivityResult
        // without a NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        authErUrl = sharedPreferences.getString("erUrl", "");
        authErKey = sharedPreferences.getString("erKey", "");

        // False means at least one permission was missing and has just been requested; the
        // activity then closes through finishAffinity.
        if (Helper.checkPermissions(this, 8)) {

            if (authErUrl.length() > 0 && authErKey.length() > 0) {

                Toast.makeText(this, "Klucz eRozrysu w pamięci, uruchamiam pętle", Toast.LENGTH_LONG).show();

                // Does nothing if the service is already running.
                Helper.serviceStarter(this, BackgroundService.class,"START");

                // Set view
                setContentView(R.layout.activity_main);

                TextView erKeyText = findViewById(R.id.key);
                erKeyText.setText(authErKey);

                Button resetButton = findViewById(R.id.reset);
                resetButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Clearing both values sends the next launch to the scanner. commit writes
                        // synchronously, so the values are saved before System.exit kills the
                        // process.
                        SharedPreferences.Editor editorSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext()).edit();
                        editorSharedPreferences.putString("erUrl", "");
                        editorSharedPreferences.putString("erKey", "");
                        editorSharedPreferences.commit();
                        Toast.makeText(MainActivity.this.getApplicationContext(), "Dane usunięte", Toast.LENGTH_LONG).show();
                        System.exit(0);
                    }
                });

            } else {
                Toast.makeText(this, "Brak klucza eRozrysu w pamięci, skanowanie", Toast.LENGTH_LONG).show();
                Helper.qrcodeScanner(this);
            }

        } else {
            Toast.makeText(this, "Brak uprawnień...", Toast.LENGTH_LONG).show();
            finishAffinity();
        }

    }

    /**
     * Get result from QR code scanner
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Returns null for results that did not come from the ZXing scan, and those are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {

            // Null contents means the user cancelled the scan, and nothing happens then.
            if (scanResult.getContents() != null) {

                try {
                    // The payload is Base64 text. Invalid Base64 throws IllegalArgumentException,
                    // which is caught below and leads to a rescan.
                    String qrcode = new String(Base64.decode(scanResult.getContents(), Base64.DEFAULT));

                    if (qrcode.contains("_")) {
                        String erUrl = qrcode.substring(0, qrcode.indexOf("_") - 1);
                        // The key is everything after the first underscore.
                        String erKey = qrcode.substring(qrcode.indexOf("_") + 1);

                        List<NameValuePair> registrationData = new ArrayList<>(2);
                        registrationData.add(new BasicNameValuePair("key", erKey));
                        // Registration sends the scanned key and this device's ANDROID_ID, the
                        // same pair BackgroundService later sends as key and info.
                        registrationData.add(new BasicNameValuePair("info", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));

                        try {
                            JSONObject registrationJson = Helper.getPostRequestData(erUrl + "/er_sms_api/register", registrationData);

                            // Null means there was no usable reply, from either a network failure
                            // or a parse failure.
                            if (registrationJson != null) {

                                if (registrationJson.getString("status").equals("success")) {

                                    Toast.makeText(this, "Autoryzacja powiodła się!", Toast.LENGTH_LONG).show();

                                    // Server and app connected successfully
                                    SharedPreferences.Editor editorSharedPreferences = sharedPreferences.edit();
                                    editorSharedPreferences.putString("erUrl", erUrl);
                                    editorSharedPreferences.putString("erKey", erKey);
                                    // commit writes synchronously, so the values are saved before
                                    // the process exits.
                                    editorSharedPreferences.commit();
                                    // Exiting forces a fresh start; the next onCreate finds both
                                    // values and starts the service.
                                    System.exit(0);

                                } else if (registrationJson.getString("status").equals("error")) {
                                    // Server and app are not connected
                                    Toast.makeText(this, "Błąd podczas autoryzacji!", Toast.LENGTH_LONG).show();
                                    // An error status reopens the scanner and returns before the
                                    // generic retry below.
                                    Helper.qrcodeScanner(this);
                                    return;
                                }

                            } else {
                                Toast.makeText(this, "Brak odpowiedzi serwera, spróbuj ponownie!", Toast.LENGTH_LONG).show();
                                Helper.qrcodeScanner(this);
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // Reached when the payload has no underscore, fails to decode, or the reply's
                // status is missing or is neither success nor error; the user is asked to scan
                // again.
                Toast.makeText(this, "Spróbuj ponownie!", Toast.LENGTH_LONG).show();
                Helper.qrcodeScanner(this);
            }
        }

    }
}
