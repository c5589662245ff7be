/*
 * Background worker that turns a purchase verification code into a codename fetched from the
 * backend. onHandleIntent reads a ResultReceiver and the code from the intent, sends the code as
 * the code-1 query parameter of a GET to the /generate path, and reports back through the
 * receiver. On status 200 it sends 271 with the first response line and the code. On any other
 * status or I/O error it sends 172 with only the code, and when an extra is missing it sends 172
 * with an empty bundle.
 */
package com.elvivex.veganizeit.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import java.net.HttpURLConnection;

public class GetUserCodename extends IntentService {

    protected String verificationCode;
    protected ResultReceiver receiver;

    public GetUserCodename() {
        super("Function:Code:C");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        receiver = intent.getParcelableExtra("com.elvivex.veganizeit.codename_code_getter");
        verificationCode = intent.getStringExtra("com.elvivex.veganizeit.purchase_verification_code1");
        // Both extras are required. With no receiver nothing can be reported, so that case returns
        // silently.
        if(receiver != null && verificationCode != null) {
                HttpURLConnection urlConnection = null;
                try {
                    // URL-encoding keeps characters such as & or spaces in the code from breaking
                    // the query string.
                    String getParameters = "?code-1=" +
                            URLEncoder.encode(verificationCode, "utf-8");

                        URL url = new URL(System.getProperty("veganizeit.backend", "https://backend.example") + "/generate" + getParameters);
                        urlConnection = (HttpURLConnection) url
                                .openConnection();

                    urlConnection.setRequestMethod("GET");
                        urlConnection.setDoInput(true);

                        urlConnection.connect();

                    // For status 400 and above getInputStream throws IOException, so those
                    // responses end in the catch block and are answered with 172 like other
                    // failures.
                    int responseCode = urlConnection.getResponseCode();
                    //Read the result
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(
                                    urlConnection.getInputStream()));


                        // Only the first line of the body is kept as the codename; an empty body
                        // gives null.
                        String inputLine = in.readLine();
                        in.close();


                        if(responseCode == 200){
                            Bundle info = new Bundle();
                            info.putString("com.elvivex.veganizeit.codename_code_key",inputLine);
                            info.putString("com.elvivex.veganizeit.purchase_verification_code1",verificationCode);
                            receiver.send(271,info);
                        }
                        else {
                            Bundle info = new Bundle();
                            info.putString("com.elvivex.veganizeit.purchase_verification_code1",verificationCode);
                            receiver.send(172,info);
                        }
                } catch (IOException e) {
                    Bundle info = new Bundle();
                    info.putString("com.elvivex.veganizeit.purchase_verification_code1",verificationCode);
                    receiver.send(172,info);
                }
                finally {
                    // Disconnecting in finally releases the connection on every path, including
                    // after a thrown exception.
                    if(urlConnection != null){urlConnection.disconnect();}
                }

        }
        else{
            if(receiver != null){
                Bundle info = new Bundle();
                receiver.send(172,info);
            }
        }

    }
}
