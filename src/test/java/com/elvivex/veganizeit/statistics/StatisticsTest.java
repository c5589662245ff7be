/*
 * Robolectric tests drive the app's nutrient and shopping-list statistics screens and the geotag
 * job from the main activity's calendar, seeding the Realtime Database with write() and checking
 * views, stored values and started intents. Before each test, startApp starts BackendServer and
 * launches the main activity with a signed-in user whose uid keys the database paths used below.
 * Location is set up in layers: grantLocation grants the permission and turns on the network
 * provider, fix supplies a coordinate, and place decides what the shadowed Geocoder returns for
 * it. Geocoding runs in the background, so settle polls and idles the main looper for a bounded
 * time instead of idling once.
 */
package com.elvivex.veganizeit.statistics;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.backend.BackendServer;
import com.elvivex.veganizeit.customviews.CircularTextProgressView;
import com.elvivex.veganizeit.model.GeoTag;
import com.elvivex.veganizeit.model.IngredientStat;
import com.elvivex.veganizeit.model.IngredientStatistics;
import com.elvivex.veganizeit.model.Macronutrients;
import com.elvivex.veganizeit.model.MealNutrients;
import com.elvivex.veganizeit.model.Minerals;
import com.elvivex.veganizeit.model.NutrientTotals;
import com.elvivex.veganizeit.model.RealNutrition;
import com.elvivex.veganizeit.model.UnitSystemPrefs;
import com.elvivex.veganizeit.model.UserDetails;
import com.elvivex.veganizeit.model.UserStatistics;
import com.elvivex.veganizeit.model.Vitamins;
import com.elvivex.veganizeit.servicesgeotag.GeotagService;
import com.elvivex.veganizeit.signin.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs DeviceGeocoder for every test in the class, so any Geocoder the app creates returns the
 * list set by place().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatisticsTest.DeviceGeocoder.class)
public class StatisticsTest {
    /** The device's geocoder: every Geocoder answers the places the test gives it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * A shared static list that every lookup returns, whatever the coordinates or maxResults;
         * it stays null until place() sets it.
         */
        static List<Address> places;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return places;
        }
    }

    private MainActivity main;
    private String uid;

    @Before
    public void startApp() throws Exception {
        // Only the first call creates the server, but each call sets the host system properties
        // again, pointing the services at the loopback origin.
        BackendServer.start();
        main = Launch.main();
        // The uid keys the userstatistics, usergeotag and usershoppingliststatistics paths that
        // the tests write and read.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private void showCalendar() {
        // The statistics screens are opened from this tab's menu, so tests call this first; idling
        // runs the work that the tab switch posts.
        main.<BottomNavigationView>findViewById(R.id.main_navigation).setSelectedItemId(R.id.navigation_calendar);
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T open(Class<T> type, int menuItem) {
        // Clicking the item records an intent on the shadow; getNextStartedActivity takes it, and
        // setup() runs create, start, postCreate, resume and visible with it.
        shadowOf(main).clickMenuItem(menuItem);
        T activity = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void write(String path, Object value) {
        // Idling right after setValue lets callbacks queued on the main looper run before the next
        // step.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        ShadowLooper.idleMainLooper();
    }

    /** The device's geocoder answers this place; the web service stand-in denies, so the app falls back to it. */
    private void place(String countryCode) {
        Address address = new Address(Locale.ENGLISH);
        address.setLocality("Lyon");
        address.setAdminArea("Auvergne-Rhone-Alpes");
        address.setCountryName("France");
        address.setCountryCode(countryCode);
        address.setPostalCode("69001");
        // A one-element list, so the app sees exactly one match and its country code decides the
        // outcome: FR is tagged, JP is not.
        DeviceGeocoder.places = Collections.singletonList(address);
    }

    private static Location fix() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(45.76);
        location.setLongitude(4.84);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Location allowed to the app, and the device's network location on. */
    private ShadowLocationManager grantLocation() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow is returned so callers can set a last known location or deliver one with
        // simulateLocation.
        ShadowLocationManager locations = shadowOf((LocationManager) main.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locations;
    }

    /** Idles the main looper while the geocoding runs in the background, until the condition holds or 4 s have passed. */
    private static void settle(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The condition is checked before each round; an exception from the condition or the
        // looper ends the loop and propagates, which the first test relies on.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static double field(CircularTextProgressView view, String name) throws Exception {
        // Reads a private double of the view by reflection; a renamed field throws
        // NoSuchFieldException and a field that isn't a double throws IllegalArgumentException.
        Field field = CircularTextProgressView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getDouble(view);
    }

    /**
     * Only the global energy and protein means and the men's energy mean are set, the men's 300
     * above the global: means(2300, 80) gives 2600 for men.
     */
    private static RealNutrition means(double energy, double proteins) {
        RealNutrition nutrition = new RealNutrition(true);
        nutrition.getRealintake().getGlobal().setMean(energy);
        nutrition.getRealintake().getMen().setMean(energy + 300);
        nutrition.getRealproteins().getGlobal().setMean(proteins);
        return nutrition;
    }

    @Test
    public void nutrientStatisticsCompareTheUserWithTheWorldAndTheCountryOfTheLocation() throws Exception {
        NutrientTotals totals = new NutrientTotals(true);
        // One meal added once: the expected energy 1500 is 600 + 900, and the expected protein
        // text 40.00 is the first macronutrient value.
        totals.addNutientsValue(new MealNutrients(600, 900, 0, 0, new Macronutrients(40, 0, 0, 0, 0, 0), new Vitamins(), new Minerals()), 1);
        write("userstatistics/" + uid, totals);
        // World and FR means are both stored before the screen opens, so the country lookup alone
        // decides which country figures appear.
        write("globalstatistics/world", means(2100, 70));
        write("globalstatistics/FR", means(2300, 80));
        grantLocation().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix());
        place("FR");
        showCalendar();

        final StatisticsNutrientsActivity statistics = open(StatisticsNutrientsActivity.class, R.id.fragment_planning_monitoring_action_statistics);
        CircularTextProgressView total = statistics.findViewById(R.id.statistics_nutrients_activity_mean_energy_progress);
        // The ring's target is the app's advised energy and its value is the user's total.
        assertEquals(((ThisApp) main.getApplication()).getAdvised().getEnergy(), field(total, "target"), 0.001);
        assertEquals(1500, field(total, "value"), 0.001);
        assertEquals("40.00", ((TextView) statistics.findViewById(R.id.statistics_nutrients_activity_mean_proteins_value)).getText().toString());

        // The pie charts' colours are hidden strings (ColorTemplate.rgb("")): drawing them stops the screen.
        assertThrows(NumberFormatException.class, () -> settle(() -> false));
        assertEquals("FR", ((ThisApp) main.getApplication()).getSession().getCountrycode());
        assertEquals("Lyon", Launch.value("usergeotag/" + uid + "/locality"));
        assertEquals("2100 kcal/day", ((TextView) statistics.findViewById(R.id.statistics_nutrients_activity_mean_energy_world_global)).getText().toString());
        // 2600 is the FR men's mean, 2300 + 300, so the comparison used the geocoded FR.
        assertEquals("2600 kcal/day", ((TextView) statistics.findViewById(R.id.statistics_nutrients_activity_mean_energy_country_gender)).getText().toString());
    }

    @Test
    public void aProfileWithoutAGenderIsComparedWithMen() throws Exception {
        UserDetails details = new UserDetails(true);
        // A null gender is the case under test; the session is set directly so that no geocoding
        // is needed.
        details.usergender = null;
        ThisApp app = (ThisApp) main.getApplication();
        app.setUserPrivate(details);
        app.setAccountStore(new UserStatistics(true));
        app.setSession(new GeoTag("Lyon", "Auvergne-Rhone-Alpes", "France", "FR", "69001", System.currentTimeMillis()));
        write("globalstatistics/world", means(2100, 70));
        write("globalstatistics/FR", means(2300, 80));
        grantLocation();
        showCalendar();
        shadowOf(main).clickMenuItem(R.id.fragment_planning_monitoring_action_statistics);
        // create, start and resume skip setup's postCreate and visible steps; the looper is idled
        // on the next line, where the throw is expected.
        StatisticsNutrientsActivity statistics = Robolectric.buildActivity(StatisticsNutrientsActivity.class, shadowOf(main).getNextStartedActivity()).create().start().resume().get();
        // The energy is shown before the pie charts, whose hidden colours stop the screen.
        assertThrows(NumberFormatException.class, ShadowLooper::idleMainLooper);
        assertEquals(main.getString(R.string.men), ((TextView) statistics.findViewById(R.id.statistics_nutrients_activity_mean_energy_world_gender_h1)).getText().toString());
        // The same 2600 as the first test: the profile without a gender is compared with the men's
        // mean.
        assertEquals("2600 kcal/day", ((TextView) statistics.findViewById(R.id.statistics_nutrients_activity_mean_energy_country_gender)).getText().toString());
    }

    @Test
    public void leavingNutrientStatisticsWhileTheLocationOrTheMeansLoadLeavesNoLateWork() throws Exception {
        ThisApp app = (ThisApp) main.getApplication();
        app.setAccountStore(new UserStatistics(true));
        grantLocation().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix());
        place("FR");
        showCalendar();
        shadowOf(main).clickMenuItem(R.id.fragment_planning_monitoring_action_statistics);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Left while the fix is geocoded, then, with a place known, while the means load: neither late answer touches the closed screen.
        ActivityController<StatisticsNutrientsActivity> statistics = Robolectric.buildActivity(StatisticsNutrientsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        statistics.pause().stop().destroy();
        // Runs the full 4 s so background geocoding started by the first screen can finish after
        // that screen is gone.
        settle(() -> false);
        app.setSession(new GeoTag("Lyon", "Auvergne-Rhone-Alpes", "France", "FR", "69001", System.currentTimeMillis()));
        // The second screen, with a known session, is destroyed with no idling in between, so its
        // loaded means are handled only at the idle below.
        Robolectric.buildActivity(StatisticsNutrientsActivity.class, intent).create().start().resume().pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutAUserTheButtonSignsIn() {
        showCalendar();
        // Signing out after the calendar is shown means the statistics screen opens with no
        // current user.
        FirebaseAuth.getInstance().signOut();
        StatisticsNutrientsActivity statistics = open(StatisticsNutrientsActivity.class, R.id.fragment_planning_monitoring_action_statistics);
        assertEquals(main.getString(R.string.missing_connection_for_statistics),
                ((TextView) statistics.findViewById(R.id.statistics_nutrients_activity_global_app_missing_1_text)).getText().toString());
        statistics.findViewById(R.id.statistics_nutrients_activity_global_app_missing_1_button).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(statistics).getNextStartedActivity().getComponent().getClassName());
        // The button both starts SignInActivity and finishes the statistics screen.
        assertTrue(statistics.isFinishing());
    }

    @Test
    public void withoutThePermissionTheButtonAsksForTheLocation() {
        // The flag is written with commit(), so it is stored before the calendar is shown.
        main.getSharedPreferences("com.elvivex.veganizeit.shared_mbi.xml", 0).edit().putBoolean("com.elvivex.veganizeit.boolean_extra", true).commit();
        showCalendar();
        StatisticsNutrientsActivity statistics = open(StatisticsNutrientsActivity.class, R.id.fragment_planning_monitoring_action_statistics);
        assertEquals(main.getString(R.string.missing_permission_for_statistics),
                ((TextView) statistics.findViewById(R.id.statistics_nutrients_activity_global_app_missing_2_text)).getText().toString());
        statistics.findViewById(R.id.statistics_nutrients_activity_global_app_missing_2_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(statistics).getLastRequestedPermission();
        assertEquals(1020, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The permission is granted before the result is delivered, so checks made while handling
        // the result see it as granted.
        grantLocation();
        statistics.onRequestPermissionsResult(1020, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the screen stores code_location_boolean as true in the same preferences
        // file.
        assertTrue(main.getSharedPreferences("com.elvivex.veganizeit.shared_mbi.xml", 0).getBoolean("com.elvivex.veganizeit.code_location_boolean", false));
    }

    /** The monitoring screen asks for the location; once granted, the geotag job waits for a fix and tags the user. */
    private GeotagService grantFromTheCalendar() throws Exception {
        showCalendar();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the dialog's positive button leads to this request; its code is read from it
        // rather than assumed.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        ShadowLocationManager locations = grantLocation();
        // Clearing started services makes getNextStartedService return only what the permission
        // result starts.
        shadowOf(main.getApplication()).clearStartedServices();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        Intent job = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(GeotagService.class.getName(), job.getComponent().getClassName());
        // The service is driven by hand with create and startCommand(0, 1); idling runs its
        // startup work before the location is simulated.
        GeotagService service = Robolectric.buildService(GeotagService.class, job).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        locations.simulateLocation(fix());
        return service;
    }

    @Test
    public void theGeotagJobTagsTheUserWithTheCountryOfTheFix() throws Exception {
        place("FR");
        grantFromTheCalendar();
        // Polls until a geotag exists under the uid, then checks its country and the session's
        // postal code from place().
        settle(() -> Launch.value("usergeotag/" + uid) != null);
        assertEquals("FR", Launch.value("usergeotag/" + uid + "/countrycode"));
        assertEquals("69001", ((ThisApp) main.getApplication()).getSession().getPostalcode());
    }

    @Test
    public void aCountryOutsideTheAllowedListTagsNobody() throws Exception {
        place("JP");
        grantFromTheCalendar();
        // JP leads to no write, so the full 4 s is waited before absence is asserted.
        settle(() -> false);
        assertNull(Launch.value("usergeotag/" + uid));
        assertFalse(((ThisApp) main.getApplication()).getSession().enabled());
    }

    @Test
    public void theGeotagJobEndsOnceTheLookupHasAnswered() throws Exception {
        place("JP");
        GeotagService job = grantFromTheCalendar();
        // Ends the wait as soon as the service has called stopSelf.
        settle(() -> shadowOf(job).isStoppedBySelf());
        assertTrue(shadowOf(job).isStoppedBySelf());
    }

    @Test
    public void leavingShoppingStatisticsBeforeTheyArriveClosesTheWaitAndKeepsThemCached() {
        // IngredientStat(3, 1500, 4): the next test expects 3 as the count of lists and 1500 shown
        // as 1.50 kg.
        write("usershoppingliststatistics/" + uid + "/tofu", new IngredientStat(3, 1500, 4));
        showCalendar();
        // Page 1 of the calendar pager is the one whose menu holds the shopping statistics item.
        main.<android.support.v4.view.ViewPager>findViewById(R.id.calendar_container).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.fragment_planning_shoppinglist_action_statistics);
        // Opened and left again before the statistics arrive: nothing idles the main looper in between.
        Robolectric.buildActivity(StatisticsShoppingListActivity.class, shadowOf(main).getNextStartedActivity())
                .create().start().resume().pause().stop().destroy();
        // Only now do the pending loads and callbacks run, after the screen is destroyed.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A new IngredientStatistics for the same user reads what was kept: one key, tofu, and no
        // error.
        IngredientStatistics cached = new IngredientStatistics(main, FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(cached.isError());
        assertEquals(1, cached.retrieveIngredientsKeys().size());
    }

    @Test
    public void shoppingStatisticsListEveryIngredientInTheUsersUnitSystem() {
        write("usershoppingliststatistics/" + uid + "/tofu", new IngredientStat(3, 1500, 4));
        showCalendar();
        main.<android.support.v4.view.ViewPager>findViewById(R.id.calendar_container).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // The unit system lives in a shared singleton, so the finally block sets it back to -1 for
        // the tests that follow.
        UnitSystemPrefs.getInstance(main).setType(UnitSystemPrefs.INTERNATIONAL_SYSTEM);
        try {
            StatisticsShoppingListActivity statistics = open(StatisticsShoppingListActivity.class, R.id.fragment_planning_shoppinglist_action_statistics);
            RecyclerView list = statistics.findViewById(R.id.statistics_shopping_list_activity_ingredients);
            // measure(0, 0) passes an unspecified spec; laying out at 480 by 800 makes the
            // RecyclerView bind its first row so getChildAt(0) exists.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("Tofu", ((TextView) list.getChildAt(0).findViewById(R.id.item_list_shopping_list_statistics_name)).getText().toString());
            assertEquals("1.50 kg added to shopping lists", ((TextView) list.getChildAt(0).findViewById(R.id.item_list_shopping_list_statistics_quantity)).getText().toString());
            assertEquals("Used in 3 shopping lists", ((TextView) list.getChildAt(0).findViewById(R.id.item_list_shopping_list_statistics_samples)).getText().toString());
        } finally {
            UnitSystemPrefs.getInstance(main).setType(-1);
        }
    }
}
