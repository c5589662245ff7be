/*
 * Checks the two ways a photo screen hands a picture back to its caller as an activity result. A
 * picture tapped in the gallery grid must come back as a kept file. A photo taken on the
 * take-photo screen must come back as a temporary file. Both tests expect RESULT_OK, the file path
 * under the PATH extra and a TEMPORARY flag saying whether the file is temporary. Each test starts
 * from the MainActivity that Launch.main gives.
 */
package com.elvivex.veganizeit.photo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.FakeMediaProvider;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * These are the extra keys the result intent is read with, so the photo screens must use these
     * exact strings.
     */
    private static final String PATH = "com.elvivex.veganizeit.photo_for_recipe_draft_key";
    private static final String TEMPORARY = "com.elvivex.veganizeit.photo_type_key";
    private MainActivity main;

    @Before
    public void startApp() {
        main = Launch.main();
    }

    @Test
    public void aTappedPictureOfTheDeviceIsReturnedAsAKeptFile() {
        // Registers Robolectric's fake media provider under the "media" authority, so the gallery
        // can list the single image inserted below.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "tofu.jpg");
        Uri uri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The DATA column of the inserted row is the path the gallery is expected to return;
        // moveToFirst places the cursor on that row before getString(0) reads it.
        Cursor row = main.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();

        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, new Intent(main, PhotoActivity.class)).setup().get();
        RecyclerView grid = photo.findViewById(R.id.photo_gallery);
        // Exactly one tile must appear: the image inserted above.
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.getChildAt(0).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        Intent result = shadowOf(photo).getResultIntent();
        assertEquals(row.getString(0), result.getStringExtra(PATH));
        // The default of true makes a missing extra fail this check instead of passing on a
        // default of false.
        assertFalse(result.getBooleanExtra(TEMPORARY, true));
    }

    @Test
    public void aTakenPhotoIsReturnedAsATemporaryFile() {
        PhotoTakeActivity take = Robolectric.buildActivity(PhotoTakeActivity.class, new Intent(main, PhotoTakeActivity.class)).setup().get();
        take.findViewById(R.id.photo_take_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(take).getResultCode());
        Intent result = shadowOf(take).getResultIntent();
        assertTrue(new File(result.getStringExtra(PATH)).exists());
        // The default of false likewise makes a missing extra fail, and the path must name a file
        // that already exists on disk.
        assertTrue(result.getBooleanExtra(TEMPORARY, false));
    }
}
