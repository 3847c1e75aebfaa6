/*
 * Drives a synced event from Home's side menu to the credits screen, then checks that the credits
 * page holds the expected HTML. Robolectric shadows read the started intent and the WebView's
 * loaded data. The class-level setup starts the shared server once, before the sync in the test
 * fetches the event from it.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditsActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    private static void touch(View view, int action) {
        // A single-pointer touch at (1,1) with down and event times of 0; it is recycled after
        // dispatch because obtain takes events from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void sideMenuCreditsShowTheHtmlOfTheObjectTaggedCredits() throws Exception {
        TestApp.sync();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.menu_button).performClick();
        // Idling on an always-true condition just lets queued main-looper work, such as opening
        // the drawer, run once.
        TestApp.idleUntil(() -> true);

        // the entry is there because the event has a group tagged CREDITS with an object
        View drawer = home.findViewById(R.id.left_drawer);
        View row = TestApp.findText(drawer, home.getString(R.string.left_drawer_credits_text));
        // The found view is the label, so parents are walked until one has a touch listener,
        // because the drawer rows react to touches rather than clicks.
        while (shadowOf(row).getOnTouchListener() == null) {
            row = (View) row.getParent();
        }
        // Both a down and an up are sent so the listener sees a complete tap.
        touch(row, MotionEvent.ACTION_DOWN);
        touch(row, MotionEvent.ACTION_UP);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CreditsActivity.class.getName(), started.getComponent().getClassName());
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, started).setup().get();
        WebView webView = credits.findViewById(R.id.vwHtml);
        // The credits screen loads its HTML with loadDataWithBaseURL, so the shadow's last such
        // call holds the page text.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
                .contains("Programme and content by the Bolton Society events team"));
    }
}
