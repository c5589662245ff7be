/*
 * Sends the sign-up profile held in a SharedPreferences file to a remote function and reports the
 * outcome to the caller's ResultReceiver. On Android O and later, onHandleIntent first puts the
 * service in the foreground. It then reads the receiver, user id and email from the intent extras
 * and the profile fields from the preferences. A complete profile (email, name and nickname all
 * non-empty) has its nickname cleaned and is posted to /createuserdata; otherwise only the id and
 * the intent's email go to /createuserdataurgence. Both branches answer 271 with the response JSON
 * on HTTP 200, and 172 with an empty Bundle otherwise.
 */
package com.elvivex.veganizeit.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elvivex.veganizeit.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserData extends IntentService {

    /**
     * The string passed to super names the IntentService worker thread. Intents are handled one at
     * a time on that thread, and the service stops itself once its queue is empty.
     */
    public CreateUserData(){
        super("Function:Code:CUD");
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A channel must exist before a notification can be posted on it from Android O onward.
        // Creating it again with the same id on a later intent does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("TEST", "NOTIFICATION");
            NotificationChannel notificationChannel = new NotificationChannel(
                    "veganized_channel",
                    "VEGANIZED NOTIFICATIONS",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("VEGANIZED NOTIFICATIONS");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(1337, new NotificationCompat.Builder(this, "veganized_channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.app_name)).build());
        }
        final ResultReceiver resultReceiver = intent.getParcelableExtra("com.elvivex.veganizeitcud_result_receiver_key");
        // These extras may be null. JSONObject.put with a null value leaves the key out, so a
        // missing id or email is simply absent from the body.
        final String userId = intent.getStringExtra("com.elvivex.veganizeit.cud_uid_key");
        final String usersEmail = intent.getStringExtra("com.elvivex.veganizeit.cud_email_key");
        String sharedPrefsFile = "com.elvivex.veganizeit.shared_create_user.xml";
        // Mode 0 is MODE_PRIVATE. Every field is read with a null default, and the keys must match
        // those used wherever this file is written.
        SharedPreferences sharedPreferences = getSharedPreferences(sharedPrefsFile, 0);
        String userEmail = sharedPreferences.getString("user_email", null);
        String userName = sharedPreferences.getString("user_name", null);
        String userNickname = sharedPreferences.getString("user_nickanme", null);
        String userAge = sharedPreferences.getString("user_age", null);
        String userSex = sharedPreferences.getString("user_sex", null);
        // Age and sex are not checked here; when they are null, put omits them from the request
        // body.
        if (userEmail != null && !userEmail.isEmpty() && userName != null && !userName.isEmpty()
                && userNickname != null && !userNickname.isEmpty()){
            // Each contains check guards a regex replaceAll, so metacharacters such as . $ [ are
            // escaped. Example: "ve.g an#1" loses # to give "ve.g an1", then the dot to give "veg
            // an1", then the space below to give "vegan1".
            if (userNickname.contains("#")){
                userNickname = userNickname.replaceAll("#", "");
            }
            if (userNickname.contains("@")){
                userNickname = userNickname.replaceAll("@", "");
            }
            if (userNickname.contains(".")){
                userNickname = userNickname.replaceAll("\\.", "");
            }
            if (userNickname.contains("$")){
                userNickname = userNickname.replaceAll("\\$", "");
            }
            if (userNickname.contains("[")){
                userNickname = userNickname.replaceAll("\\[", "");
            }
            if (userNickname.contains("]")){
                userNickname = userNickname.replaceAll("]", "");
            }
            // Only a literal space triggers this step, but once it runs, \s+ removes every
            // whitespace run, tabs included. For example, "a b\tc" becomes "abc".
            if (userNickname.contains(" ")){
                //trim and remove all whitespaces;
                userNickname = userNickname.replaceAll("\\s+", "");
            }
            HttpURLConnection httpsURLConnection = null;
            try {
                // The base URL comes from the system property veganizeit.functions, with the
                // literal default when it is unset. The path is appended exactly as written.
                httpsURLConnection = (HttpURLConnection) new URL(System.getProperty("veganizeit.functions", "https://functions.example") + "/createuserdata").openConnection();
                // Both limits are 60000 ms, that is 60 seconds for connecting and 60 seconds for
                // each blocking read.
                httpsURLConnection.setReadTimeout(60000);
                httpsURLConnection.setConnectTimeout(60000);
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                // The method, the output flag and the header must all be set before connect,
                // because request settings cannot change after the connection is opened.
                httpsURLConnection.connect();
                JSONObject values = new JSONObject();
                values.put("userid", userId);
                values.put("completename", userName);
                values.put("nickname", userNickname);
                values.put("email", userEmail);
                values.put("age", userAge);
                values.put("sex", userSex);
                // Closing the writer flushes the whole JSON body, which has to happen before
                // getResponseCode waits for the server's reply.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpsURLConnection.getOutputStream());
                outputStreamWriter.write(values.toString());
                outputStreamWriter.close();
                int status = httpsURLConnection.getResponseCode();
                // Only exactly 200 counts as success. Any other status, including other 2xx codes,
                // reports 172.
                if (status == 200) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so a multi-line body is joined without
                    // separators. JSON tolerates this, because raw line breaks can only sit
                    // between tokens.
                    while ((line = bufferedReader.readLine()) != null) {
                        builder.append(line);
                    }
                    // Parsing and then calling toString re-serialises the body, so the caller
                    // receives compact JSON. A body that is not a JSON object raises JSONException
                    // and leads to 172.
                    JSONObject jsonObject = new JSONObject(builder.toString());
                    bufferedReader.close();
                    Bundle bundle = new Bundle();
                    bundle.putString("com.elvivex.veganizeitcud_result_key", jsonObject.toString());
                    // 271 reports success, 172 reports failure
                    resultReceiver.send(271, bundle);
                } else {
                    resultReceiver.send(172, new Bundle());
                }
            } catch (IOException e1) {
                // Any failure in connecting, writing or reading, including a timeout, is logged
                // and reported as 172 with an empty Bundle.
                Log.e("VCD", "Exception: " + e1.toString());
                resultReceiver.send(172, new Bundle());
            } catch (JSONException e2) {
                Log.e("VCD", "JSONException: " + e2.getMessage());
                resultReceiver.send(172, new Bundle());
            } finally {
                // The null check covers a failure in URL or openConnection before the variable is
                // assigned. Otherwise the connection is released on every path.
                if (httpsURLConnection != null){
                    httpsURLConnection.disconnect();
                }
            }
        } else {
            HttpURLConnection httpsURLConnection = null;
            try {
                // This fallback endpoint gets the same timeouts and headers as the main one but a
                // smaller body.
                httpsURLConnection = (HttpURLConnection) new URL(System.getProperty("veganizeit.functions", "https://functions.example") + "/createuserdataurgence").openConnection();
                httpsURLConnection.setReadTimeout(60000);
                httpsURLConnection.setConnectTimeout(60000);
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                httpsURLConnection.connect();
                // This branch takes the email from the intent extra and overwrites the preferences
                // value. Both null and empty become "", so the key is always present.
                if (usersEmail != null) {
                    if (usersEmail.isEmpty()) {
                        userEmail = "";
                    } else {
                        userEmail = usersEmail;
                    }
                } else {
                    userEmail = "";
                }
                JSONObject values = new JSONObject();
                values.put("userid", userId);
                values.put("email", userEmail);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpsURLConnection.getOutputStream());
                outputStreamWriter.write(values.toString());
                outputStreamWriter.close();
                int status = httpsURLConnection.getResponseCode();
                if (status == 200) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        builder.append(line);
                    }
                    JSONObject jsonObject = new JSONObject(builder.toString());
                    bufferedReader.close();
                    Bundle bundle = new Bundle();
                    bundle.putString("com.elvivex.veganizeitcud_result_key", jsonObject.toString());
                    resultReceiver.send(271, bundle);
                } else {
                    resultReceiver.send(172, new Bundle());
                }
            } catch (IOException e1) {
                Log.e("VCD", "Exception: " + e1.toString());
                resultReceiver.send(172, new Bundle());
            } catch (JSONException e2) {
                Log.e("VCD", "JSONException: " + e2.getMessage());
                resultReceiver.send(172, new Bundle());
            } finally {
                if (httpsURLConnection != null){
                    httpsURLConnection.disconnect();
                }
            }
        }
    }
}
