/*
 * Checks that the video screen, opened with a link under the test server's root, loads that exact
 * link into its VideoView, starts playing it and shows its action bar. The server is started once
 * for the class, and the event is synced again before each test.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @BeforeClass
    public static void startServer() {
        // Called only for its effect; the returned server is not kept here, and the test reaches
        // it again through the same call.
        TestApp.server();
    }

    /** The event is synced, as after the splash. */
    @Before
    public void sync() {
        TestApp.sync();
    }

    @Test
    public void playsTheVideoLinkFromTheServer() {
        // as an object's video link opens it (Utility.aperturaDiretta)
        String url = TestApp.server().url() + "public/917/anniversary-film.mp4";
        // The link goes in the "urlVideo" extra, the key this test expects the activity to read.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("urlVideo", url);
        // setup() takes the activity through create, start and resume, so its views exist and
        // playback has begun before the checks.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();

        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.vvVideo));
        // The link is compared as a plain string, so it must reach the view unchanged.
        assertEquals(url, video.getVideoURIString());
        // START is the state the shadow records once start() has been called on the view.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(player.findViewById(R.id.actionbar_container).isShown());
    }
}
