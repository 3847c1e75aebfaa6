/*
 * Checks that the debug screen's text shows the app version, the server's address and the synced
 * event's id. It also checks that a stored auth cookie preference is kept out of that text, even
 * right after one is set.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Test
    public void showsTheAppsIdsVersionAndServerAndNoPreferences() {
        // the side menu offers the screen once the event is synced
        TestApp.startFromSplash();
        // the login keeps the server's cookie among the preferences
        ((Quavovel) RuntimeEnvironment.getApplication()).getPrefHelper().authCookie("QUAVOVEL_AUTH=secret-token");

        // The screen is built after the cookie is stored, so its text is composed from preferences
        // that include it.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        String text = ((TextView) debug.findViewById(R.id.tvDebug)).getText().toString();
        assertTrue(text.contains("Version: 1.0 (1)\n"));
        assertTrue(text.contains("Server: " + TestApp.server().url() + "\n"));
        // The trailing newline stops a longer id that starts with the same digits from passing.
        assertTrue(text.contains("ID_EVENTO: 917\n"));
        // The preference key must not appear at all, whatever value it holds.
        assertFalse(text.contains("AUTH_COOKIE"));
    }
}
