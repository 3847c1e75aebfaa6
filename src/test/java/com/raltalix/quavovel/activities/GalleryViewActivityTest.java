/*
 * Opens the gallery screen for one image path of the synced event. The grid must show that single
 * downloaded image, tapping it must show a zoom layer with the full bitmap, and back must close
 * the zoom before the screen.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** The event is synced, as after the splash. */
    @Before
    public void sync() {
        // Each test starts from a synced event so the image can be downloaded.
        TestApp.sync();
    }

    @Test
    public void showsTheDownloadedImageInTheGridAndZoomsItUntilBack() {
        // The extras give the file's path on the server and the screen's title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryViewActivity.class)
                .putExtra("pathImage", "public/FileRepository/917/EN/venue-map.png").putExtra("titolo", "Venue map");
        GalleryViewActivity gallery = Robolectric.buildActivity(GalleryViewActivity.class, intent).setup().get();
        GridView grid = gallery.findViewById(R.id.miaGriglia);
        // The grid's adapter is set only once the download finishes.
        assertTrue(TestApp.idleUntil(() -> grid.getAdapter() != null));
        assertEquals(1, grid.getAdapter().getCount());

        // The item view is made by the adapter, as the grid would make it, so the click handler
        // gets a real item.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        View zoom = gallery.findViewById(R.id.layout_pict_zoom);
        ImageView zoomed = gallery.findViewById(R.id.ImageView01);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // The zoomed bitmap must be 120 pixels wide, the width of the image the server returns for
        // this path.
        assertEquals(120, ((BitmapDrawable) zoomed.getDrawable()).getBitmap().getWidth());

        // back first closes the zoom, then the screen
        gallery.onBackPressed();
        assertEquals(View.GONE, zoom.getVisibility());
        // After the first back the screen must still be open.
        assertTrue(!gallery.isFinishing());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }
}
