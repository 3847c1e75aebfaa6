/*
 * Robolectric test of event selection by code. With EVENT_CODE set, the event list is hidden and
 * the code field decides the event. An unknown code shows an alert and leaves event 917 selected.
 * A code with spaces around it and in lower case is accepted, moves on to the splash screen and
 * switches to event 918.
 */
package com.raltalix.quavovel.activities;

import static com.raltalix.quavovel.activities.EventiActivityTest.shownAlert;
import static com.raltalix.quavovel.activities.EventiActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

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
public class SceltaEventoActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Test
    public void aWrongEventCodeGivesTheMessageAndTheRightOneOpensItsEvent() {
        Quavovel app = (Quavovel) RuntimeEnvironment.getApplication();
        // The flag is set before the activity is built, so the screen is created in code-entry
        // mode.
        app.getConfigConstants().EVENT_CODE = true;
        SceltaEventoActivity scelta = Robolectric.buildActivity(SceltaEventoActivity.class).setup().get();
        assertEquals(View.GONE, scelta.findViewById(R.id.lvEventi).getVisibility());
        EditText codice = scelta.findViewById(R.id.etCodice);

        codice.setText("BOLTON99");
        scelta.findViewById(R.id.btnConferma).performClick();
        assertTrue(TestApp.idleUntil(() -> shownAlert(scelta.getString(R.string.scelta_evento_codice_errato)) != null));
        // A rejected code leaves the current event id unchanged.
        assertEquals(917, app.getApplicationData().ID_EVENTO());

        codice.setText(" boltongala ");
        scelta.findViewById(R.id.btnConferma).performClick();
        // next() comes from EventiActivityTest and expects SplashActivity to be the next screen.
        next(SplashActivity.class);
        assertEquals(918, app.getApplicationData().ID_EVENTO());
    }
}
