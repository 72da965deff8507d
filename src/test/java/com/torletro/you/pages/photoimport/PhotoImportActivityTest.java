/*
 * Writes three one-byte files into the Camera folder under the public DCIM directory and gives the
 * two images different modification times. It then opens PhotoImportActivity and checks that the
 * grid lists only the images, newest first. It also checks that the result intent returns the
 * picked images in the order they were tapped, not in grid order.
 */
package com.torletro.you.pages.photoimport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.GridView;

import com.torletro.U.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoImportActivityTest {
    @Test
    public void theCameraPhotosShowNewestFirstAndComeBackInTheOrderPicked() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File older = new File(camera, "a.jpg");
        File newer = new File(camera, "b.PNG");
        // notes.txt is written too, so a grid count of 2 shows non-image files are left out; the
        // upper-case ".PNG" expects the extension match to ignore case.
        for (File file : new File[] {older, newer, new File(camera, "notes.txt")}) {
            Files.write(file.toPath(), new byte[] {1});
        }
        // Times are in milliseconds: b.PNG at 2,000,000 is later than a.jpg at 1,000,000, so b.PNG
        // must sort to position 0.
        older.setLastModified(1000000);
        newer.setLastModified(2000000);

        PhotoImportActivity activity = Robolectric.buildActivity(PhotoImportActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.photoImportGrid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newer.getPath(), ((ImageItem) grid.getAdapter().getItem(0)).getPath());
        // Tapping position 1 (the older file) before position 0 makes the expected result list
        // older then newer, the reverse of the grid.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        activity.findViewById(R.id.photoImportDone).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<?> picked = (List<?>) shadowOf(activity).getResultIntent().getSerializableExtra("import_images");
        assertEquals(older.getPath(), ((ImageItem) picked.get(0)).getPath());
        assertEquals(newer.getPath(), ((ImageItem) picked.get(1)).getPath());
    }
}
