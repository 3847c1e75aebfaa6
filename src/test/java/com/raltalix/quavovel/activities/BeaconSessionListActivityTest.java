/*
 * Checks the beacon session list screen against the event server that the tests start. With
 * exactly one check-in session stored, the screen jumps to the status screen for that session and
 * closes itself. With the two synced sessions, it lists both rows. When no user is logged in,
 * tapping a row starts the login screen, passing the status screen's class name and the session id
 * along.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.domain.models.SessioneCheckin;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconSessionListActivityTest {

    @BeforeClass
    public static void startServer() {
        // Called once per class so the event server is running before any test logs in or syncs.
        TestApp.server();
    }

    /**
     * The cast assumes the Robolectric application is a Quavovel. getApplicationData is reached
     * only through that type.
     */
    private static Quavovel app() {
        return (Quavovel) RuntimeEnvironment.getApplication();
    }

    @Test
    public void withOneSessionTheListSkipsToItsStatusScreen() throws Exception {
        TestApp.loginAndSync("alice@example.com", "alice70");
        // After the sync, the stored sessions are replaced by a list holding only session 2001, so
        // the screen sees a count of one.
        List<SessioneCheckin> one = new ArrayList<>();
        one.add(app().getApplicationData().findSessioneCheckin(2001));
        app().getApplicationData().setSessioniCheckin(one);

        // setup() runs create, start and resume, so any redirect the screen makes has already been
        // recorded when get() returns.
        BeaconSessionListActivity screen = Robolectric.buildActivity(BeaconSessionListActivity.class).setup().get();
        Intent status = shadowOf(screen).getNextStartedActivity();
        assertEquals(BeaconLoginStatusActivity.class.getName(), status.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check instead of passing by chance.
        assertEquals(2001, status.getLongExtra("idSessione", 0));
        // the list gives its place to the status screen, so going back does not start it again
        assertTrue(screen.isFinishing());
    }

    @Test
    public void twoSessionsAreListedAndWithNobodyLoggedInTheTappedOneGoesThroughLogin() throws Exception {
        // Sync only, with no login, so the tap below meets the case where nobody is logged in.
        TestApp.sync();

        BeaconSessionListActivity screen = Robolectric.buildActivity(BeaconSessionListActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lvList);
        // Robolectric gives a ListView no layout pass, so its rows must be populated before
        // getChildCount or getChildAt can see them.
        shadowOf(list).populateItems();
        assertEquals(screen.getString(R.string.session_list), ((TextView) screen.findViewById(R.id.tvTitoloList)).getText().toString());
        assertEquals(2, list.getChildCount());
        assertEquals("Gala dinner", ((TextView) list.getChildAt(1).findViewById(R.id.tvNome)).getText().toString());

        // Position 1 is the second row, the session whose name was just checked. Its id 2002 is
        // expected in the login intent.
        shadowOf(list).performItemClick(1);
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(BeaconLoginStatusActivity.class.getName(), login.getStringExtra("clazz"));
        assertEquals(2002, login.getLongExtra("idSessione", 0));
    }
}
