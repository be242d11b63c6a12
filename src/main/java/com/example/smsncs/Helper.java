/*
 * Static helpers shared by MainActivity and BackgroundService: QR scanning, SMS sending,
 * form-encoded HTTP POST calls that return a parsed JSON reply, and service and permission
 * control. getAndSendMessage ties them together on each poll. It posts the key and device info to
 * the server's getMessage endpoint, sends the returned text by SMS, then posts the same fields
 * plus the message id to setMessageSended. Checked failures in the HTTP and JSON steps are logged
 * and become a null reply or a skipped step. serviceStarter consults isServiceRunning so that it
 * only sends intents that change the service's state.
 */
package com.example.smsncs;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    /**
     * QR code scanner
     */
    public static void qrcodeScanner(Activity activity) {
        // Launches the ZXing scan activity limited to QR codes; the result comes back through the
        // calling activity's onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.initiateScan();
    }

    /**
     * SMS sender
     */
    public static int sendSMS(String phoneNumber, String message) {

        SmsManager smsManager = SmsManager.getDefault();
        Log.e("divided1", "1");

        try {
            // divideMessage splits text longer than one SMS into parts; for example, a
            // 200-character GSM-7 text yields 2 parts.
            ArrayList<String> messageDivided = smsManager.divideMessage(message);
            Log.e("divided3", "3");

            // A single part goes out as a plain SMS; more parts go out as a multipart message that
            // the receiving phone reassembles.
            if (messageDivided.size() == 1) {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            } else {
                smsManager.sendMultipartTextMessage(phoneNumber, null, messageDivided, null, null);
            }

            // Returns the number of parts. On IllegalArgumentException, such as an empty number or
            // text, it returns 1 without sending anything.
            return messageDivided.size();

        } catch(IllegalArgumentException e) {
            Log.e("divided2", "2");
            return 1;
        }
    }

    /**
     * Handle "POST" requests
     */
    public static JSONObject getPostRequestData(String erUrl, List<NameValuePair> data) {

        // Stays null if the request, the body read or the JSON parse fails, which callers treat as
        // no reply.
        JSONObject json = null;

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(erUrl);

        try {
            // Add your data
            httppost.setEntity(new UrlEncodedFormEntity(data));

            // Registers the default SSL socket factory for https on port 443 before the request
            // executes.
            httpclient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            String stringResultOfHttpRequest = EntityUtils.toString(response.getEntity());

            Log.e("ncs", stringResultOfHttpRequest);

            // The whole body must be one JSON object; anything else throws JSONException and
            // leaves json null.
            json = new JSONObject(stringResultOfHttpRequest);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after success and after every caught failure, releasing the connections of this
        // per-call client.
        httpclient.getConnectionManager().shutdown();
        return json;
    }

    /**
     * Get message data and send SMS
     */
    public static void getAndSendMessage(String authErUrl, String authErKey, String authInfo) throws JSONException {

        // getMessage with POST request
        List<NameValuePair> messageData = new ArrayList<>(3);
        // The key and device id identify this phone, and the same list is reused for the
        // confirmation call.
        messageData.add(new BasicNameValuePair("key", authErKey));
        messageData.add(new BasicNameValuePair("info", authInfo));
        JSONObject messageJson;

        try {

            messageJson = Helper.getPostRequestData(authErUrl + "/er_sms_api/getMessage", messageData);

            // getString throws JSONException if status is missing, which is caught below.
            if (messageJson != null && messageJson.getString("status").equals("success")) {

                // getJSONObject throws rather than returning null when data is absent or not an
                // object, so such a reply also lands in the catch.
                if (messageJson.getJSONObject("data") != null) {

                    JSONObject messageJsonData = messageJson.getJSONObject("data");

                    // Both phone_number and message must be non-empty before anything is sent.
                    if (messageJsonData.getString("phone_number").length() > 0 && messageJsonData.getString("message").length() > 0) {

                        Helper.sendSMS(messageJsonData.getString("phone_number"), messageJsonData.getString("message"));

                        // Report the message as sent
                        messageData.add(new BasicNameValuePair("message_id", messageJsonData.getString("id")));
                        // Sent after sendSMS returns, with key, info and message_id, and its reply
                        // is ignored. The SMS is handed over without delivery callbacks, so this
                        // confirms a send attempt, not delivery.
                        Helper.getPostRequestData(authErUrl + "/er_sms_api/setMessageSended", messageData);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("json", e.getMessage());
        }
    }

    /**
     * Check if Android service is running
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches by fully qualified class name among the running services the platform
            // reports.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Start or stop Android service
     * @param context context
     * @param serviceClass service class
     * @param action can be START or STOP
     */
    public static void serviceStarter(Context context, Class<?> serviceClass, String action) {

        boolean serviceState = isServiceRunning(context, serviceClass);

        // A START for a running service or a STOP for a stopped one is skipped; every other
        // combination sends the intent.
        if (!(serviceState && action == "START") && !(!serviceState && action == "STOP")) {

            Intent serviceIntent = new Intent(context, serviceClass);
            serviceIntent.setAction(action);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a background app must launch a started service with
                // startForegroundService, and BackgroundService then calls startForeground in
                // onCreate.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }

    }

    /**
     * Check permissions
     */
    public static boolean checkPermissions(MainActivity context, int wait) {

        // INTERNET and WAKE_LOCK are normal permissions granted at install, so in practice only
        // CAMERA and SEND_SMS can be missing at runtime.
        String[] REQUIRED_SDK_PERMISSIONS = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.INTERNET,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.SEND_SMS
        };

        List<String> missingPermissions = new ArrayList<>();
        for (String permission : REQUIRED_SDK_PERMISSIONS) {
            int result = ContextCompat.checkSelfPermission(context, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
                Log.e("Missing permissions:", permission);
            }
        }

        boolean hasPermissions = missingPermissions.isEmpty();

        if (!hasPermissions) {
            String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            Log.e("Missing permissions:", Integer.toString(missingPermissions.size()));
            // Requests only the missing permissions, with request code 0. The answer arrives
            // asynchronously, so this call still returns false.
            ActivityCompat.requestPermissions(context, permissions, 0);
        }

        return hasPermissions;
    }


}
