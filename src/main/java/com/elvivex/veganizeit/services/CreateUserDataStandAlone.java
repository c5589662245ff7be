/*
 * Uploads the same pending profile as the service that reports to a receiver, but for the
 * currently signed-in Firebase user, and it notifies no caller. onHandleIntent takes the uid from
 * FirebaseAuth and returns at once when nobody is signed in. It then reads the profile fields from
 * shared preferences. A complete profile goes to /createuserdata with a cleaned nickname;
 * otherwise only the uid and an empty email go to /createuserdataurgence. On HTTP 200, both
 * branches subscribe to five per-user messaging topics and store four model objects, built from
 * sections of the response, in ThisApp; failures are only logged.
 */
package com.elvivex.veganizeit.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.model.NotificationSettings;
import com.elvivex.veganizeit.model.PurchaseSet;
import com.elvivex.veganizeit.model.UserDetails;
import com.elvivex.veganizeit.model.UserProfile;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserDataStandAlone extends IntentService {

    /**
     * The string passed to super becomes the worker thread name, the same one CreateUserData uses.
     * Intents are processed one at a time on that thread.
     */
    public CreateUserDataStandAlone(){
        super("Function:Code:CUD");
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, the intent ends here without any network call or log entry.
        if (firebaseUser == null){
            return;
        }
        final String userId = firebaseUser.getUid();
        String sharedPrefsFile = "com.elvivex.veganizeit.shared_create_user.xml";
        // This is the same preferences file and the same keys that CreateUserData reads, so both
        // services see the same pending profile.
        SharedPreferences sharedPreferences = getSharedPreferences(sharedPrefsFile, 0);
        String userEmail = sharedPreferences.getString("user_email", null);
        String userName = sharedPreferences.getString("user_name", null);
        String userNickname = sharedPreferences.getString("user_nickanme", null);
        String userAge = sharedPreferences.getString("user_age", null);
        String userSex = sharedPreferences.getString("user_sex", null);
        // If any of these three fields is null or empty, the fallback branch runs. A null age or
        // sex is dropped from the body by put.
        if (userEmail != null && !userEmail.isEmpty() && userName != null && !userName.isEmpty()
                && userNickname != null && !userNickname.isEmpty()){
            // The nickname loses every # @ . $ [ ] and, in the last step, all whitespace. For
            // example, "ve.g an#1" becomes "ve.g an1", then "veg an1", then "vegan1".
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
            // Only a literal space triggers this step, but \s+ then removes all whitespace runs,
            // tabs included.
            if (userNickname.contains(" ")){
                //trim and remove all whitespaces;
                userNickname = userNickname.replaceAll("\\s+", "");
            }
            HttpURLConnection httpsURLConnection = null;
            try {
                // The base URL comes from the system property veganizeit.functions, or from the
                // literal default when that property is unset.
                httpsURLConnection = (HttpURLConnection) new URL(System.getProperty("veganizeit.functions", "https://functions.example") + "/createuserdata").openConnection();
                httpsURLConnection.setReadTimeout(60000);
                httpsURLConnection.setConnectTimeout(60000);
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                // Request settings must be set before connect, because they cannot be changed once
                // the connection is open.
                httpsURLConnection.connect();
                JSONObject values = new JSONObject();
                values.put("userid", userId);
                values.put("completename", userName);
                values.put("nickname", userNickname);
                values.put("email", userEmail);
                values.put("age", userAge);
                values.put("sex", userSex);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpsURLConnection.getOutputStream());
                outputStreamWriter.write(values.toString());
                // Closing the writer flushes the body before getResponseCode waits for the reply.
                outputStreamWriter.close();
                int status = httpsURLConnection.getResponseCode();
                // Any status other than 200 falls through silently, leaving both the topics and
                // ThisApp untouched.
                if (status == 200) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // Lines are joined without separators before parsing, which JSON tolerates
                    // because raw line breaks only occur between tokens.
                    while ((line = bufferedReader.readLine()) != null) {
                        builder.append(line);
                    }
                    JSONObject jsonObject = new JSONObject(builder.toString());
                    bufferedReader.close();
                    // Each topic name ends in the uid; uid "abc" gives comments_abc, message_abc,
                    // admin_abc, recipecreated_abc and favorites_abc. The Tasks that
                    // subscribeToTopic returns are not awaited. Because the subscriptions come
                    // before the sections are read, they are issued even if a section below is
                    // missing.
                    FirebaseMessaging.getInstance().subscribeToTopic("comments_" + userId);
                    FirebaseMessaging.getInstance().subscribeToTopic("message_" + userId);
                    FirebaseMessaging.getInstance().subscribeToTopic("admin_" + userId);
                    FirebaseMessaging.getInstance().subscribeToTopic("recipecreated_" + userId);
                    FirebaseMessaging.getInstance().subscribeToTopic("favorites_" + userId);
                    // getJSONObject throws JSONException when a key is missing or is not an
                    // object. The four setters run only after all four models are built, so a bad
                    // section jumps to the catch and leaves ThisApp unchanged.
                    PurchaseSet purchaseSet = new PurchaseSet(jsonObject.getJSONObject("usercontentdistribution"));
                    NotificationSettings notificationSettings = new NotificationSettings(jsonObject.getJSONObject("userstopics"));
                    UserProfile userProfile = new UserProfile(jsonObject.getJSONObject("userspublic"));
                    UserDetails userDetails = new UserDetails(jsonObject.getJSONObject("usersprivate"));
                    ((ThisApp) getApplication()).setUserContent(purchaseSet);
                    ((ThisApp) getApplication()).setUserTopics(notificationSettings);
                    ((ThisApp) getApplication()).setUserPrivate(userDetails);
                    ((ThisApp) getApplication()).setUserPublic(userProfile);
                }
            } catch (IOException e1) {
                // With no receiver to notify, errors only reach the log.
                Log.e("VCD", "Exception: " + e1.toString());
            } catch (JSONException e2) {
                Log.e("VCD", "JSONException: " + e2.getMessage());
            } finally {
                // The null check covers a failure before openConnection returns; otherwise the
                // connection is released on every path.
                if (httpsURLConnection != null){
                    httpsURLConnection.disconnect();
                }
            }
        } else {
            HttpURLConnection httpsURLConnection = null;
            try {
                httpsURLConnection = (HttpURLConnection) new URL(System.getProperty("veganizeit.functions", "https://functions.example") + "/createuserdataurgence").openConnection();
                httpsURLConnection.setReadTimeout(60000);
                httpsURLConnection.setConnectTimeout(60000);
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                httpsURLConnection.connect();
                // The fallback branch always sends an empty email here, whatever the preferences
                // hold. CreateUserData takes this value from its intent instead.
                userEmail = "";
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
                    // A 200 reply here must carry the same four sections as the main endpoint's
                    // reply, or the parse below throws and nothing is stored.
                    FirebaseMessaging.getInstance().subscribeToTopic("comments_" + userId);
                    FirebaseMessaging.getInstance().subscribeToTopic("message_" + userId);
                    FirebaseMessaging.getInstance().subscribeToTopic("admin_" + userId);
                    FirebaseMessaging.getInstance().subscribeToTopic("recipecreated_" + userId);
                    FirebaseMessaging.getInstance().subscribeToTopic("favorites_" + userId);
                    PurchaseSet purchaseSet = new PurchaseSet(jsonObject.getJSONObject("usercontentdistribution"));
                    NotificationSettings notificationSettings = new NotificationSettings(jsonObject.getJSONObject("userstopics"));
                    UserProfile userProfile = new UserProfile(jsonObject.getJSONObject("userspublic"));
                    UserDetails userDetails = new UserDetails(jsonObject.getJSONObject("usersprivate"));
                    ((ThisApp) getApplication()).setUserContent(purchaseSet);
                    ((ThisApp) getApplication()).setUserTopics(notificationSettings);
                    ((ThisApp) getApplication()).setUserPrivate(userDetails);
                    ((ThisApp) getApplication()).setUserPublic(userProfile);
                }
            } catch (IOException e1) {
                Log.e("VCD", "Exception: " + e1.toString());
            } catch (JSONException e2) {
                Log.e("VCD", "JSONException: " + e2.getMessage());
            } finally {
                if (httpsURLConnection != null){
                    httpsURLConnection.disconnect();
                }
            }
        }
    }
}
