/*
 * Robolectric tests of the image viewer, each built from a hand-made intent that points at images
 * on the test server from TestApp. The first test passes two image addresses with titles at the
 * same positions and checks that the pager opens on the requested image and that the title follows
 * the page. The second test checks the extra button. It must first ask for storage write
 * permission and write nothing until the grant, then save a byte-identical copy of the served
 * image into an album folder under the public pictures folder.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {

    /**
     * Path relative to the server's root. The same relative path is read again under the server's
     * data folder on disk to compare the saved bytes.
     */
    private static final String PHOTOS = "public/FileRepository/917/EN/Photos/";

    @BeforeClass
    public static void startServer() {
        // Called only for its effect: the server must exist before any test builds an address from
        // its url.
        TestApp.server();
    }

    /** The event is synced, as after the splash. */
    @Before
    public void sync() {
        // Every test here starts from a freshly synced event.
        TestApp.sync();
    }

    /**
     * Reads the title label straight after a page change with no looper idle, so the viewer must
     * update the title as part of the page change itself.
     */
    private static String title(ImageViewActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.tvImgTitle)).getText().toString();
    }

    @Test
    public void pagesBetweenTwoImagesAndTheTitleFollowsThePage() {
        String first = TestApp.server().url() + PHOTOS + "town-hall-1955.png";
        String second = TestApp.server().url() + PHOTOS + "gala-2025.png";
        // The "image" extra picks which of the "urls" to open on. Here it is the second one, so
        // the pager must start at index 1. Titles pair with urls by position.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
                .putExtra("image", second)
                .putExtra("urls", new String[]{first, second})
                .putExtra("titles", new String[]{"Town hall, 1955", "Gala 2025"});
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.imgPager);

        // it opens on the image asked for
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Gala 2025", title(viewer));

        // Paging back and then forward again shows the title tracks the current item in both
        // directions, not just the first page shown.
        pager.setCurrentItem(0);
        assertEquals("Town hall, 1955", title(viewer));
        pager.setCurrentItem(1);
        assertEquals("Gala 2025", title(viewer));
    }

    @Test
    public void saveAsksForStorageThenSavesTheShownImageToPictures() throws Exception {
        String url = TestApp.server().url() + PHOTOS + "gala-2025.png";
        // A single image is given only through "image" and "title", with no urls or titles arrays.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
                .putExtra("image", url).putExtra("title", "Gala 2025");
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        assertEquals("Gala 2025", title(viewer));

        // The first click only asks for the permission. The album check below shows that nothing
        // has been written yet.
        viewer.findViewById(R.id.button_extra).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                viewer.getString(R.string.app_name));
        // Passes whether the album folder has not been made yet or exists but is empty.
        assertTrue(!album.exists() || album.list().length == 0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer a permission request by itself, so the grant is delivered by
        // hand with request code 1.
        viewer.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The download and the save finish off the main path, so the test idles until some toast
        // appears, then checks that it is the completion message.
        assertTrue(TestApp.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(viewer.getString(R.string.download_image_complete), ShadowToast.getTextOfLatestToast());
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        // Compares the one saved file with the source file under the server's data folder, so the
        // save must copy the bytes unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data", PHOTOS, "gala-2025.png")),
                Files.readAllBytes(saved[0].toPath()));
    }
}
