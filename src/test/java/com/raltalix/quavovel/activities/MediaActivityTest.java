/*
 * Tests of the media screen, which lists one folder's entries from the synced event and opens each
 * entry according to its kind. The helpers build each adapter row to read its label, tap a row by
 * that label, and start the next screen from the intent the tap produced. With these a test can
 * walk from home into nested folders and on into the image, PDF and video viewers. A folder is
 * chosen by the ID_PARENT and TITOLO extras: 0 gives the top-level entries and 4004 the photos
 * folder. Refresh downloads on a worker thread and then starts the same folder again.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

    /**
     * The event's file path on the server. Image and PDF addresses are the server url followed by
     * this path and the file's own path.
     */
    private static final String FILES = "public/FileRepository/917/EN/";

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Before
    public void sync() {
        TestApp.sync();
    }

    /**
     * Builds each row through the adapter rather than reading the ListView's children, so rows
     * that would be off screen are included. The names keep adapter order.
     */
    private static List<String> rows(MediaActivity media) {
        ListView list = media.findViewById(R.id.lvMedia);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tvDescrizioneMedia)).getText().toString());
        }
        return names;
    }

    /** Taps the row with that name and returns what the screen started. */
    private static Intent open(MediaActivity media, String name) {
        ListView list = media.findViewById(R.id.lvMedia);
        // The position is used as both the position and the id of the click. A name that is not
        // listed gives -1 here.
        int position = rows(media).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Returns null if the tap started nothing, and start then fails on that intent.
        return shadowOf(media).getNextStartedActivity();
    }

    private static MediaActivity start(Intent intent) {
        // Fails unless the intent targets another media screen before that screen is built from
        // it.
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given text.
     * It returns null when nothing matches, and the caller's getParent then throws.
     */
    private static TextView label(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = label(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String title(MediaActivity media) {
        return ((TextView) media.findViewById(R.id.tvMediaTitolo)).getText().toString();
    }

    @Test
    public void homeDocumentsListsTheFolderAndOpensEachEntryInItsViewer() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((View) label(home.getWindow().getDecorView(), "Documents").getParent()).performClick();
        MediaActivity root = start(shadowOf(home).getNextStartedActivity());

        assertEquals("Documents", title(root));
        // Compared as an ordered list, so the folder's entries must come in exactly this order.
        assertEquals(List.of("Presentations", "Venue map", "Photos", "Anniversary film", "Speeches"), rows(root));

        // a folder opens another media screen on its entries
        MediaActivity photos = start(open(root, "Photos"));
        assertEquals("Photos", title(photos));
        assertEquals(List.of("Town hall, 1955", "Gala 2025"), rows(photos));

        // an image opens the image viewer on that image
        Intent image = open(photos, "Gala 2025");
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        // The image extra is the full server address: the server url, the event's file path, the
        // folder and the file name.
        assertEquals(TestApp.server().url() + FILES + "Photos/gala-2025.png", image.getStringExtra("image"));

        // a PDF opens the PDF viewer, its address URL-encoded
        Intent pdf = open(start(open(root, "Presentations")), "Welcome pack");
        assertEquals(PdfViewerActivity.class.getName(), pdf.getComponent().getClassName());
        // The PDF address arrives URL-encoded, so it is decoded before it is compared with the
        // plain address. The title travels separately in the "titolo" extra.
        assertEquals(TestApp.server().url() + FILES + "Presentations/welcome.pdf",
                URLDecoder.decode(pdf.getStringExtra("pdf")));
        assertEquals("Welcome pack", pdf.getStringExtra("titolo"));

        // a video opens the YouTube player
        Intent video = open(root, "Anniversary film");
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        // A video entry passes its stored watch address unchanged in the "pathVideo" extra.
        assertEquals("https://www.youtube.com/watch?v=b70AnnivFlm", video.getStringExtra("pathVideo"));
    }

    @Test
    public void anEmptyFolderShowsItsMessage() {
        // Started straight from an intent rather than from home. ID_PARENT 0 gives the same
        // top-level entries that home showed.
        MediaActivity root = start(new Intent(RuntimeEnvironment.getApplication(), MediaActivity.class)
                .putExtra(MediaActivity.ID_PARENT, 0L).putExtra(MediaActivity.TITOLO, "Documents"));
        MediaActivity speeches = start(open(root, "Speeches"));

        TextView empty = speeches.findViewById(R.id.tvMediaNoContent);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("The speeches will be published after the event.", empty.getText().toString());
        // An empty folder shows the no-content label with that folder's own message and binds no
        // rows at all.
        assertEquals(0, ((ListView) speeches.findViewById(R.id.lvMedia)).getAdapter().getCount());
    }

    @Test
    public void refreshDownloadsAgainAndReopensTheSameFolder() {
        MediaActivity photos = start(new Intent(RuntimeEnvironment.getApplication(), MediaActivity.class)
                .putExtra(MediaActivity.ID_PARENT, 4004L).putExtra(MediaActivity.TITOLO, "Photos"));

        // Refresh does not update the list in place. Instead the screen starts a new media screen
        // once the download is done.
        photos.findViewById(R.id.tvMediaRefresh).performClick();
        // the download runs on a worker thread, then the folder opens again on the main thread
        Intent[] next = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (next[0] = shadowOf(photos).getNextStartedActivity()) != null));
        Intent again = next[0];
        assertEquals(MediaActivity.class.getName(), again.getComponent().getClassName());
        // With a default of 0, a missing extra would read as the top-level folder, so equality to
        // 4004 also proves the extra is present.
        assertEquals(4004L, again.getLongExtra(MediaActivity.ID_PARENT, 0));
        assertEquals("Photos", again.getStringExtra(MediaActivity.TITOLO));
        // The screen started again lists the downloaded folder's images.
        assertTrue(rows(start(again)).contains("Gala 2025"));
    }
}
