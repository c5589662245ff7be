/*
 * Asks the backend to check a purchase signature and reports the verdict through a ResultReceiver.
 * onHandleIntent copies seven extras into fields, URL-encodes the three codes, the signed data and
 * the signature into a GET query on the /verifysignature path, and judges the result by status
 * code alone. Status 200 sends 271, and any other status or I/O error sends 172. Both carry the
 * SKU, so the receiver can tell which purchase was checked.
 */
package com.elvivex.veganizeit.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import java.net.HttpURLConnection;

public class VerifySignatureService extends IntentService {

    protected String signedData;
    protected String signature;
    protected String sku;
    protected String code1;
    protected String code2;
    protected String code3;
    protected ResultReceiver receiver;

    public VerifySignatureService() {
        super("Function:Code:V");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        receiver = intent.getParcelableExtra("com.elvivex.veganizeit.purchase_verification_receiver");
        signedData = intent.getStringExtra("com.elvivex.veganizeit.purchase_verification_datasig");
        signature = intent.getStringExtra("com.elvivex.veganizeit.purchase_verification_sig");
        code1 = intent.getStringExtra("com.elvivex.veganizeit.purchase_verification_code1");
        code2 = intent.getStringExtra("com.elvivex.veganizeit.purchase_verification_code2");
        code3 = intent.getStringExtra("com.elvivex.veganizeit.purchase_verification_code3");
        sku = intent.getStringExtra("com.elvivex.veganizeit.purchase_code_sku");
        // All six strings and the receiver must be present. If only the receiver exists, it still
        // gets 172, but with an empty bundle and no SKU.
        if(receiver != null && signedData != null && signature != null && code1 != null && code2 != null && code3 != null && sku != null){
            HttpURLConnection urlConnection = null;
            try {
                // Each value is encoded separately, so characters such as +, / or & inside a value
                // cannot change the meaning of the query.
                String getParameters = "?code-1=" +
                        URLEncoder.encode(code1, "utf-8") +
                        "&code-2=" +
                        URLEncoder.encode(code2, "utf-8") +
                        "&code-3=" +
                        URLEncoder.encode(code3, "utf-8") +
                        "&signed-data=" +
                        URLEncoder.encode(signedData, "utf-8") +
                        "&signature=" +
                        URLEncoder.encode(signature, "utf-8");


                URL url = new URL(System.getProperty("veganizeit.backend", "https://backend.example") + "/verifysignature" + getParameters);
                urlConnection = (HttpURLConnection) url
                        .openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);

                urlConnection.connect();

                // The response body is never read; the status code alone decides success or
                // failure.
                int responseCode = urlConnection.getResponseCode();

                if(responseCode == 200){
                    Bundle info = new Bundle();
                    info.putString("com.elvivex.veganizeit.purchase_code_sku",sku);
                    receiver.send(271,info);
                }
                else {
                    Bundle info = new Bundle();
                    info.putString("com.elvivex.veganizeit.purchase_code_sku",sku);
                    receiver.send(172,info);
                }
            } catch (IOException e) {
                Bundle info = new Bundle();
                info.putString("com.elvivex.veganizeit.purchase_code_sku",sku);
                receiver.send(172,info);
            }
            finally {
                // The connection is released on every path, including after an exception.
                if(urlConnection != null){urlConnection.disconnect();}
            }

        }
        else {
            if(receiver != null){
                Bundle info = new Bundle();
                receiver.send(172,info);
            }
        }
    }
}
