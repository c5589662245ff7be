/*
 * Drives the profile screens reached from settings, with a fresh e-mail account for each test. The
 * settings activity is opened from the main menu. Each sub-screen is built by hand from the intent
 * its parent started, edited through its views and left through the home item or back. The saved
 * values are then read back from database and storage paths keyed by the account's uid. Tests
 * cover nickname checks and saving, a save that outlives its screen, picking and uploading a
 * device picture as the profile picture, and the energy target set from the advanced profile.
 */
package com.elvivex.veganizeit.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.choosers.ChooseProfileImageActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screens, reached from the settings by a user with an e-mail account. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private SettingsActivity settings;
    private String uid;

    @Before
    public void openSettings() {
        MainActivity main = Launch.main();
        // nanoTime makes the address unique per test, so account creation does not collide with
        // one left by an earlier test; uid is read right after, so the account must already be
        // signed in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(System.nanoTime() + "@example.org", "pea-soup");
        uid = FirebaseAuth.getInstance().getUid();
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The activity is built from the intent that from started most recently; if from started none,
     * the build has no intent to use and fails.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theNicknameIsCheckedAndNameNicknameDescriptionAndEmailAreSaved() {
        // Marks takenpea as already claimed, so the first check below reports it as in use.
        FirebaseDatabase.getInstance().getReference("usersnicknames/takenpea").setValue("someone");
        settings.findViewById(R.id.settings_activity_group_3_item_1).performClick();
        ModifyProfileActivity modify = open(settings, ModifyProfileActivity.class);
        // The three checks pair by index: a taken name, a name with a dot, and a free name; the
        // last one checked is the one expected to be saved.
        String[] nicknames = {"takenpea", "pea.green", "peagreen"};
        int[] messages = {R.string.usernameUsedMsg, R.string.forbidden_username_message, R.string.usernameNotUsedMsg};
        for (int i = 0; i < 3; i++) {
            type(modify, R.id.modify_profile_nickname, nicknames[i]);
            modify.findViewById(R.id.modify_profile_check_nickname).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(modify.getString(messages[i]), dialogMessage());
        }
        type(modify, R.id.modify_profile_completename, "Pea Green");
        type(modify, R.id.modify_profile_description, "Cooks lentils");
        type(modify, R.id.modify_profile_email, uid + "@example.org");
        // The home item saves the profile and finishes the screen; the idle lets the database
        // writes complete before reading them.
        shadowOf(modify).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();

        assertTrue(modify.isFinishing());
        assertEquals("Pea Green", Launch.value("usersprivate/" + uid + "/usercompletename"));
        assertEquals(uid + "@example.org", Launch.value("usersprivate/" + uid + "/useremail"));
        // Changing the e-mail field updates the signed-in account's address as well as the stored
        // one.
        assertEquals(uid + "@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("peagreen", Launch.value("userspublic/" + uid + "/nickname"));
        assertEquals("Cooks lentils", Launch.value("userspublic/" + uid + "/description"));
    }

    @Test
    public void aProfileSavedJustBeforeTheScreenIsDestroyedIsStillStored() {
        settings.findViewById(R.id.settings_activity_group_3_item_1).performClick();
        ActivityController<ModifyProfileActivity> screen = Robolectric.buildActivity(ModifyProfileActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        type(screen.get(), R.id.modify_profile_completename, "Pea Green");
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        screen.destroy(); // e.g. rotated before the write returns
        // The looper is idled only after destroy, so the write must complete even though its
        // screen is gone.
        ShadowLooper.idleMainLooper();
        assertEquals("Pea Green", Launch.value("usersprivate/" + uid + "/usercompletename"));
    }

    @Test
    public void theTappedPictureOfTheDeviceIsUploadedAsTheProfilePicture() throws Exception {
        // FakeMediaProvider is registered under the media authority, so the MediaStore inserts and
        // queries below go to it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        for (int i = 0; i < 2; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "pea" + i + ".jpg");
            // DATE_MODIFIED 0 and 1 make the blue picture the older one and the green picture the
            // newer one.
            values.put(MediaStore.Images.Media.DATE_MODIFIED, i);
            Uri uri = settings.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The DATA column holds the file path the provider assigned; its parent directories
            // are created so that the JPEG write succeeds.
            Cursor row = settings.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            row.moveToFirst();
            File file = new File(row.getString(0));
            file.getParentFile().mkdirs();
            // The older picture, second in the grid, is blue; the newer one green.
            Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            picture.eraseColor(i == 0 ? Color.BLUE : Color.GREEN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            Files.write(file.toPath(), out.toByteArray());
            row.close();
        }
        settings.findViewById(R.id.settings_activity_group_3_item_1).performClick();
        ModifyProfileActivity modify = open(settings, ModifyProfileActivity.class);
        modify.findViewById(R.id.modify_profile_add_photo).performClick();
        // Robolectric records the permission request with request code 45 but does not answer it,
        // so the test grants the permission and calls the callback itself.
        ShadowActivity.PermissionsRequest request = shadowOf(modify).getLastRequestedPermission();
        assertEquals(45, request.requestCode);
        shadowOf(modify.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        modify.onRequestPermissionsResult(45, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ChooseProfileImageActivity chooser = open(modify, ChooseProfileImageActivity.class);
        RecyclerView grid = chooser.findViewById(R.id.choose_profile_image_photo_gallery);
        // Both inserted pictures must appear in the chooser grid.
        assertEquals(2, grid.getAdapter().getItemCount());
        View preview = chooser.findViewById(R.id.choose_profile_image_gallery_thumbnail);
        // One rotate click turns the preview 90 degrees; tapping another picture resets it to 0.
        chooser.findViewById(R.id.choose_profile_rotate_photo).performClick();
        assertEquals(90f, preview.getRotation(), 0);
        grid.getChildAt(1).performClick();
        assertEquals(0f, preview.getRotation(), 0);
        chooser.findViewById(R.id.choose_profile_image_fab_choose_photo).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(chooser.isFinishing());
        // 1 << 20 caps the download at 1,048,576 bytes.
        Task<byte[]> upload = FirebaseStorage.getInstance().getReference().child("thumbnailProfile/" + uid + ".jpg").getBytes(1 << 20);
        ShadowLooper.idleMainLooper();
        Bitmap uploaded = BitmapFactory.decodeByteArray(upload.getResult(), 0, upload.getResult().length);
        // The source picture is 300 × 200; the uploaded image is expected to be 200 pixels wide.
        assertEquals(200, uploaded.getWidth());
        // A mostly blue centre pixel shows that the older, blue picture tapped as grid child 1 was
        // uploaded, not the newer green one.
        assertTrue(Color.blue(uploaded.getPixel(100, 100)) > 200 && Color.green(uploaded.getPixel(100, 100)) < 100);
        assertEquals("thumbnailProfile/" + uid + ".jpg", Launch.value("userspublic/" + uid + "/photoUrl"));
        // The first upload sets the profile image version to 1.
        assertEquals(1L, Launch.value("userspublic/" + uid + "/profileimageversion"));
    }

    @Test
    public void leavingTheAdvancedProfileSavesItAndTheEnergyTargetPerGenderAndLevel() {
        int[] levels = {R.id.advanced_profile_little_exercise, R.id.advanced_profile_light_exercise,
                R.id.advanced_profile_moderate_exercise, R.id.advanced_profile_heavy_exercise, R.id.advanced_profile_very_heavy_exercise};
        // The factors line up by index with the five activity levels above.
        double[] factors = {1.2, 1.375, 1.55, 1.725, 1.9};
        // Mifflin-St Jeor for 30 years, 165 cm, 60 kg: female, male; any other gender keeps 2000.
        double[] bases = {1320.25, 1486.25, 2000};
        // All 15 gender and level pairs run, each reopening the screen; pressing back saves the
        // profile and finishes the screen.
        for (int gender = 0; gender < 3; gender++) {
            for (int level = 0; level < 5; level++) {
                settings.findViewById(R.id.settings_activity_group_3_item_2).performClick();
                AdvancedProfileActivity advanced = open(settings, AdvancedProfileActivity.class);
                type(advanced, R.id.advanced_profile_age, "30");
                type(advanced, R.id.advanced_profile_size, "165");
                type(advanced, R.id.advanced_profile_weight, "60");
                ((Spinner) advanced.findViewById(R.id.advanced_profile_gender)).setSelection(gender);
                ((RadioButton) advanced.findViewById(levels[level])).setChecked(true);
                advanced.onBackPressed();
                ShadowLooper.idleMainLooper();
                assertTrue(advanced.isFinishing());
                // For example, male with very heavy exercise gives 1486.25 × 1.9 = 2823.875, and
                // the third gender with moderate exercise gives 2000 × 1.55 = 3100; the tolerance
                // is 1e-6.
                assertEquals(bases[gender] * factors[level],
                        ((Number) Launch.value("userrecommendedintakeadvanced/" + uid + "/energy")).doubleValue(), 1e-6);
            }
        }
        // The last run overwrites the earlier ones: gender index 2 is stored as Other, and level
        // index 4 is stored as 4.
        String user = "usersprivate/" + uid + "/user";
        assertEquals("30 165 60 Other 4", Launch.value(user + "age") + " " + Launch.value(user + "size") + " "
                + Launch.value(user + "weight") + " " + Launch.value(user + "gender") + " " + Launch.value(user + "physicalactivity"));
    }
}
