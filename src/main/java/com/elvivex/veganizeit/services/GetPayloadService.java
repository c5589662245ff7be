/*
 * Fetches a purchase code and a public key for a product sku from a remote payload endpoint and
 * returns them through a ResultReceiver. onHandleIntent copies four extras into fields and rejects
 * the request if any is missing. It then sends a GET with the two verification codes as query
 * parameters and reads the first two lines of the reply. On HTTP 200 it sends those two lines and
 * the sku back with code 271. A missing extra, any other status, or an I/O error produces 172.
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

public class GetPayloadService extends IntentService {
    /**
     * These fields are overwritten by each intent. The IntentService handles intents one at a time
     * on a single worker thread, so they hold only the current request's values.
     */
    protected ResultReceiver resultReceiver;
    protected String verificationCode1;
    protected String verificationCode2;
    protected String sku;

    public GetPayloadService() {
        super("Function:Code:P");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        resultReceiver = intent.getParcelableExtra("com.elvivex.veganizeit.purchase_code_getter");
        sku = intent.getStringExtra("com.elvivex.veganizeit.purchase_code_sku");
        verificationCode1 = intent.getStringExtra("com.elvivex.veganizeit.purchase_verification_code1");
        verificationCode2 = intent.getStringExtra("com.elvivex.veganizeit.purchase_verification_code2");
        // Without a receiver there is no one to tell, so the method returns silently. Otherwise a
        // missing extra is answered with 172 and an empty Bundle.
        if (resultReceiver == null || sku == null || verificationCode1 == null || verificationCode2 == null) {
            if (resultReceiver != null) {
                final Bundle bundle = new Bundle();
                // 271 reports success, 172 reports failure
                final int resultCode = 172;
                resultReceiver.send(resultCode, bundle);
            }
            return;
        }
        HttpURLConnection httpsURLConnection = null;
        try {
            // URLEncoder escapes each code for the query string; for example, a space becomes "+"
            // and "&" becomes "%26".
            String url = System.getProperty("veganizeit.payload", "https://payload.example") + "/getpayload" +
                    "?code-1=" + URLEncoder.encode(verificationCode1, "utf-8") +
                    "&code-2=" + URLEncoder.encode(verificationCode2, "utf-8");
            httpsURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.connect();
            int status = httpsURLConnection.getResponseCode();
            // For statuses of 400 and above, getInputStream throws IOException, so those cases
            // reach the catch. The body is read before the status is checked, so for other non-200
            // statuses it is read and then discarded.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
            // The first line is the code and the second is the key; if the reply has fewer lines,
            // the missing value is null.
            final String code =  bufferedReader.readLine();
            final String publicKey =  bufferedReader.readLine();
            bufferedReader.close();
            if (status == 200) {
                Bundle bundle = new Bundle();
                bundle.putString("com.elvivex.veganizeit.purchase_code_key", code);
                bundle.putString("com.elvivex.veganizeit.purchase_code_public_key", publicKey);
                bundle.putString("com.elvivex.veganizeit.purchase_code_sku", sku);
                resultReceiver.send(271, bundle);
            } else {
                Bundle bundle = new Bundle();
                resultReceiver.send(172, bundle);
            }
        } catch (IOException ioEx) {
            Bundle bundle = new Bundle();
            // Unlike the non-200 branch, this failure Bundle carries the exception text under the
            // code key.
            bundle.putString("com.elvivex.veganizeit.purchase_code_key", ioEx.toString());
            resultReceiver.send(172, bundle);
        } finally {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }
}
