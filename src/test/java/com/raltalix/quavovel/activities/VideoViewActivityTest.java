package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** What the YouTube player (the stand-in shows the id it loads) plays for that link. */
    private static String played(String pathVideo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
                .putExtra("pathVideo", pathVideo);
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        // The player view's text names the id it loaded.
        return ((TextView) player.findViewById(R.id.ytVideo)).getText().toString();
    }

    /**
     * All three forms must reduce to the same id. The t=30 start time does not become part of the
     * id.
     */
    @Test
    public void loadsTheVideoIdOfAWatchLinkAShortLinkOrABareId() {
        // a repository video (MediaActivity) is a watch link
        assertEquals("YouTube video b70AnnivFlm", played("https://www.youtube.com/watch?v=b70AnnivFlm"));
        // a bare id becomes an embed link
        assertEquals("YouTube video b70AnnivFlm", played("b70AnnivFlm"));
        // a short link that starts at a given second
        assertEquals("YouTube video b70AnnivFlm", played("https://youtu.be/b70AnnivFlm?t=30"));
    }
}
