// Stand-in for the app's own backend (https://functions.example and https://backend.example, servers
// that can't be had here): a small HTTP server on this machine's loopback address that does their
// work on the Realtime Database stand-in. start() points the services at it through the settings
// (system properties) veganizeit.functions and veganizeit.backend, which they read as their hosts.
// It also stands in for Google's Geocoding web service (veganizeit.geocoding), which can't be had
// either: it answers REQUEST_DENIED, as that service does to a request without a key, so the app
// falls back to Android's Geocoder. For purchases (veganizeit.payload, the host https://payload.example)
// it hands out a developer payload and a purchase code to the user whose codename matches; its
// purchase verification always refuses, so nothing is ever granted.
package com.elvivex.veganizeit.backend;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class BackendServer {

    private static final String CODENAME_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Map<String, String> codenames = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static HttpServer server;

    private BackendServer() {
    }

    /** Starts the server once for the process and points the settings at it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/createuserdata", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    createUserData(exchange);
                }
            });
            server.createContext("/generate", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    generate(exchange);
                }
            });
            server.createContext("/getpayload", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    getPayload(exchange);
                }
            });
            server.createContext("/verifysignature", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange, 403, "");
                }
            });
            server.createContext("/maps/api/geocode/json", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange, 200, "{\"results\":[],\"status\":\"REQUEST_DENIED\"}");
                }
            });
            server.start();
        }
        String origin = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        System.setProperty("veganizeit.functions", origin);
        System.setProperty("veganizeit.backend", origin);
        System.setProperty("veganizeit.geocoding", origin);
        System.setProperty("veganizeit.payload", origin);
    }

    /**
     * POST createuserdata (the sign-up form's fields) and createuserdataurgence (uid and e-mail
     * only): creates whichever of the user's records are missing, with nothing purchased, reserves
     * the nickname, and answers the four records as they stand.
     */
    private static void createUserData(HttpExchange exchange) throws IOException {
        JSONObject request;
        String uid;
        try {
            request = new JSONObject(read(exchange));
            uid = request.getString("userid");
        } catch (JSONException e) {
            answer(exchange, 400, "");
            return;
        }
        String nickname = request.optString("nickname");
        Map<String, Object> profile = new HashMap<>();
        profile.put("nickname", nickname);
        profile.put("photoUrl", "");
        profile.put("description", "");
        profile.put("nbRecipesCreated", "0");
        profile.put("nbRecipesCooked", "0");
        profile.put("nbRecipesFavorites", "0");
        profile.put("nbRecipesLovedByOthers", "0");
        profile.put("profileimageversion", 1);
        Map<String, Object> details = new HashMap<>();
        details.put("useremail", request.optString("email"));
        details.put("usercompletename", request.optString("completename"));
        details.put("usergender", request.optString("sex"));
        details.put("userage", request.optString("age"));
        details.put("usersize", "0");
        details.put("userweight", "0");
        details.put("userphysicalactivity", "0");
        details.put("usercodename", codename(uid));
        details.put("userlocale", "eng");
        Map<String, Object> content = new HashMap<>();
        for (String item : new String[]{"premium", "nutrientsbuy", "shoppingbuy", "nutrientscoin", "shoppingcoin"}) {
            Map<String, Object> purchase = new HashMap<>();
            purchase.put("purchaseditem", false);
            purchase.put("coinitem", item.endsWith("coin"));
            for (String field : new String[]{"purchasecode", "orderid", "purchasetoken", "purchasetime"}) {
                purchase.put(field, "0");
            }
            content.put(item, purchase);
        }
        Map<String, Object> topics = new HashMap<>();
        for (String topic : new String[]{"comments", "favorites", "recipecreated", "admin", "message"}) {
            topics.put(topic, true);
        }
        if (!nickname.isEmpty()) {
            keep("usersnicknames/" + nickname, uid);
        }
        Map<String, Object> records = new HashMap<>();
        records.put("userspublic", keep("userspublic/" + uid, profile));
        records.put("usersprivate", keep("usersprivate/" + uid, details));
        records.put("usercontentdistribution", keep("usercontentdistribution/" + uid, content));
        records.put("userstopics", keep("userstopics/" + uid, topics));
        answer(exchange, 200, new JSONObject(records).toString());
    }

    /** GET generate?code-1=uid: the uid's codename, made the first time it is asked for. */
    private static void generate(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || !query.startsWith("code-1=") || query.length() == 7) {
            answer(exchange, 400, "");
            return;
        }
        answer(exchange, 200, codename(URLDecoder.decode(query.substring(7), "UTF-8")) + "\n");
    }

    /**
     * GET getpayload?code-1=uid&code-2=codename: two lines, the developer payload for the store and
     * the purchase code the app keeps with the purchase; refused when the codename isn't the uid's.
     */
    private static void getPayload(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String uid = query.get("code-1");
        if (uid == null || !codename(uid).equals(query.get("code-2"))) {
            answer(exchange, 403, "");
            return;
        }
        answer(exchange, 200, randomCode(20) + "\n" + randomCode(16) + "\n");
    }

    private static synchronized String codename(String uid) {
        String codename = codenames.get(uid);
        if (codename == null) {
            codename = randomCode(12);
            codenames.put(uid, codename);
        }
        return codename;
    }

    private static String randomCode(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(CODENAME_CHARS.charAt(random.nextInt(CODENAME_CHARS.length())));
        }
        return builder.toString();
    }

    /** Writes the value at the path unless one is there, and gives the value that stands. */
    private static Object keep(String path, final Object value) {
        final Object[] stored = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                if (data.getValue() == null) {
                    data.setValue(value);
                }
                stored[0] = data.getValue();
                return Transaction.success(data);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
            }
        });
        return stored[0];
    }

    private static String read(HttpExchange exchange) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
        StringBuilder body = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            body.append(line);
        }
        return body.toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
