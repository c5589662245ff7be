/*
 * Resolves a latitude and longitude into a GeoTag off the main thread. doInBackground queries a
 * web geocoding JSON endpoint and, when its status is OK, extracts city, state, country, country
 * code and postal code with findAddressComponent. Otherwise it falls back to the platform Geocoder
 * and accepts the first address only if isCountryAllowed passes its country code. The outcome is
 * left in the result and failed fields, which onPostExecute reads on the main thread to notify the
 * listener, so setListener must be called before execute.
 */
package com.elvivex.veganizeit.servicesgeotag;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.elvivex.veganizeit.model.GeoTag;
import com.elvivex.veganizeit.utilities.CountryCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocodeTask extends AsyncTask<Void, Void, Void>{
    private static final String TAG = "a";
    /**
     * Only equality with these two codes matters; GeotagService treats any value other than
     * ADDRESS_LOOKUP_FAILED as success.
     */
    public static final int ADDRESS_LOOKUP_FAILED = 172;
    public static final int ADDRESS_LOOKUP_SUCCEEDED = 271;
    private double latitude;
    private double longitude;
    private Geocoder geocoder;
    private OnAddressResolvedListener listener;
    /**
     * Each run that returns normally sets either result or failed; when failed is true, result
     * stays null.
     */
    private GeoTag result;
    private boolean failed;

    public ReverseGeocodeTask(double latitude, double longitude, Context context) {
        this.latitude = latitude;
        this.longitude = longitude;

        failed = false;
        // Locale.ENGLISH makes fallback names English, matching the language=en parameter of the
        // web request.
        geocoder = new Geocoder(context.getApplicationContext(), Locale.ENGLISH);
    }

    /**
     * Scans every result's address_components in order and returns the field named by component
     * from the first entry whose types include componentType, ignoring case. Example: with
     * "short_name" and "country", an entry {long_name:"France", short_name:"FR",
     * types:["country","political"]} yields "FR". It returns null when nothing matches or any JSON
     * access fails.
     */
    private String findAddressComponent(JSONObject jsonObj, String component, String componentType){
        try {
            JSONArray locality = jsonObj.getJSONArray("results");
            for(int i=0; i < locality.length(); i++) {
                JSONArray addressComponents = locality.getJSONObject(i).getJSONArray("address_components");
                for (int j = 0; j < addressComponents.length(); j++){
                    // The value is read before the types are compared, so an entry lacking the
                    // requested field throws and the whole search returns null.
                    String value = addressComponents.getJSONObject(j).getString(component);
                    JSONArray types = addressComponents.getJSONObject(j).getJSONArray("types");
                    for(int k=0; k < types.length(); k++){
                        String type = types.getString(k);
                        if(type != null && !type.isEmpty() && type.equalsIgnoreCase(componentType)) {
                            return value;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    /**
     * Case-insensitive linear match against CountryCodes.allowedCountries; the caller ensures the
     * argument is not null.
     */
    private boolean isCountryAllowed(String country){
        for(int i = 0; i< CountryCodes.allowedCountries.length; i++){
            if(country.equalsIgnoreCase(CountryCodes.allowedCountries[i])){
                return true;
            }
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {

        StringBuilder stringBuilder = null;
        HttpURLConnection httpConn = null;
        URL url = null;

        try {
            // The host can be replaced through the veganizeit.geocoding system property. The
            // coordinates are appended with String.valueOf, so 48.85 and 2.35 give
            // latlng=48.85,2.35.
            String urlStr = System.getProperty("veganizeit.geocoding", "https://maps.googleapis.com") + "/maps/api/geocode/json?latlng=" + String.valueOf(latitude)+","+String.valueOf(longitude)+"&language=en";

            url = new URL(urlStr);
            httpConn = (HttpURLConnection) url.openConnection();
            // Both the read and the connect timeout are 300000 ms, which is five minutes each.
            httpConn.setReadTimeout(300000);
            httpConn.setConnectTimeout(300000);
            httpConn.setRequestMethod("GET");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(false);
            httpConn.connect();

            // The code is not compared; for an error status getInputStream throws IOException,
            // which the catch below turns into failure.
            httpConn.getResponseCode();

            BufferedReader bufferedReader =
                    new BufferedReader(new InputStreamReader(httpConn.getInputStream()));

            stringBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, which the JSON parser tolerates.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            // Parse the Google Geocoding API Response
            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            bufferedReader.close();

            // Did we receive any results
            if(jsonObject.getString("status").equalsIgnoreCase("OK")){
                String city = findAddressComponent(jsonObject, "long_name", "locality");
                String state = findAddressComponent(jsonObject, "long_name", "administrative_area_level_1");
                String country = findAddressComponent(jsonObject, "long_name", "country");
                String countryCode = findAddressComponent(jsonObject, "short_name", "country");
                String postalCode = findAddressComponent(jsonObject, "long_name", "postal_code");

                // All five fields must be present, so a location with no postal code counts as a
                // failure; the timestamp is the current time in milliseconds.
                if(city != null && state != null && country != null && countryCode != null && postalCode != null){
                    Calendar calendar = Calendar.getInstance();
                    result = new GeoTag(city, state, country, countryCode, postalCode, calendar.getTimeInMillis());
                }else{
                    failed = true;
                }
            } else {
                // Fall back to the platform geocoder
                List<Address> address = null;
                try {
                    // Asks for at most one address; an IOException from the geocoder is treated
                    // like having no address.
                    address = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    address = null;
                }

                if(address!=null){
                    if(address.size() > 0 && address.get(0).getCountryCode() != null && isCountryAllowed(address.get(0).getCountryCode())){
                        String city = address.get(0).getLocality();
                        String state = address.get(0).getAdminArea();
                        String country = address.get(0).getCountryName();
                        String countryCode = address.get(0).getCountryCode();
                        String postalCode = address.get(0).getPostalCode();

                        if(city != null && state != null && country != null && countryCode != null && postalCode != null){
                            Calendar calendar = Calendar.getInstance();
                            result = new GeoTag(city, state, country, countryCode, postalCode, calendar.getTimeInMillis());
                        }else{
                            failed = true;
                        }
                    }else {
                        failed = true;
                    }
                }else {
                    failed = true;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            failed = true;
        } catch (ProtocolException e) {
            Log.e(TAG, e.toString());
            failed = true;
        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
            failed = true;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            failed = true;
        }finally {
            // Runs after success and after every caught exception, releasing the connection either
            // way.
            if(httpConn != null){
                httpConn.disconnect();
            }
        }

        return null;
    }

    public void setListener(OnAddressResolvedListener listener) {
        this.listener = listener;
    }


    @Override
    protected void onPostExecute(Void location) {
        // Runs on the main thread after doInBackground; with no listener set the outcome is
        // silently dropped.
        if(failed){
            if(listener != null) {
                listener.onAddressResolved(ADDRESS_LOOKUP_FAILED, null);
            }
        }else {
            if(listener != null) {
                listener.onAddressResolved(ADDRESS_LOOKUP_SUCCEEDED, result);
            }
        }
    }

    public interface OnAddressResolvedListener {
        void onAddressResolved(int theResult, GeoTag geotag);
    }
}
