/*
 * Tests the event list screen: its order under the ASC configuration flag, the error alert and
 * empty-state label when the server is down, and the path from Options through the list and Splash
 * back to Home with the chosen event stored. The package-visible helpers next and shownAlert wait
 * for the app's next started screen and find a showing alert by its message, and
 * HomeUpdateCheckTest reuses both. Tests change shared configuration and server state, so each one
 * sets what it relies on.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.domain.models.Evento;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class EventiActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    private static Quavovel app() {
        return (Quavovel) RuntimeEnvironment.getApplication();
    }

    /** The next screen the app starts, once its background work has started it. */
    static Intent next(Class<?> screen) {
        // A one-element array lets the lambda store the intent it polls, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // Each poll takes the intent it reads off the queue, so the caller gets the next one not
        // yet consumed; the assert fails if idleUntil gives up first.
        assertTrue(TestApp.idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null));
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The alert on screen with this message, or null. */
    static AlertDialog shownAlert(String message) {
        // Dismissed dialogs stay in the shadow's list, hence the isShowing check; String.valueOf
        // turns a null message into text so equals cannot throw.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    private static List<String> listed(ListView list) {
        // The adapter is set only after the background load, so reading waits for it; each item is
        // an Evento and only its name is kept.
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((Evento) list.getItemAtPosition(i)).getDenominazione());
        return names;
    }

    @Test
    public void listsTheServersEventsByDateInTheConfiguredOrder() {
        // With ASC off the gala is listed first, so it is the later of the two events by date.
        app().getConfigConstants().EVENTI_LIST_ASC = false;
        EventiActivity eventi = Robolectric.buildActivity(EventiActivity.class).setup().get();
        assertEquals(List.of("Bolton Charity Gala", "Bolton 70th Anniversary"), listed(eventi.findViewById(R.id.lvEventi)));

        app().getConfigConstants().EVENTI_LIST_ASC = true;
        // A fresh screen is built so the list is loaded again under the changed flag.
        eventi = Robolectric.buildActivity(EventiActivity.class).setup().get();
        assertEquals(List.of("Bolton 70th Anniversary", "Bolton Charity Gala"), listed(eventi.findViewById(R.id.lvEventi)));
    }

    @Test
    public void withTheServerDownTheListSaysSoAndStaysEmpty() throws Exception {
        EventServer server = TestApp.server();
        // Stopping the shared server makes the download fail; the finally block restarts it for
        // later tests even when an assert fails.
        server.stop();
        try {
            EventiActivity eventi = Robolectric.buildActivity(EventiActivity.class).setup().get();
            assertTrue(TestApp.idleUntil(() -> shownAlert(eventi.getString(R.string.download_error)) != null));
            // The empty-state label must be visible alongside the alert.
            assertEquals(View.VISIBLE, eventi.findViewById(R.id.tvNessunEvento).getVisibility());
        } finally {
            server.restart();
        }
    }

    @Test
    public void choosingAnEventSyncsItAndOpensItsHome() {
        Preferences.instance(app()).pushAuthSupplied(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(HomeActivity.class);
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        ListView lvOptions = options.findViewById(R.id.lvOptions);
        // Options rows are maps; the row whose "descrizione" equals the change-event string is
        // clicked, which the test expects to start the event list.
        for (int i = 0; i < lvOptions.getCount(); i++)
            if (options.getString(R.string.cambio_evento).equals(((Map<?, ?>) lvOptions.getItemAtPosition(i)).get("descrizione")))
                lvOptions.performItemClick(null, i, i);

        EventiActivity eventi = Robolectric.buildActivity(EventiActivity.class, next(EventiActivity.class)).setup().get();
        ListView lvEventi = eventi.findViewById(R.id.lvEventi);
        // The position is found by name, so the click does not depend on the order setting.
        int gala = listed(lvEventi).indexOf("Bolton Charity Gala");
        lvEventi.performItemClick(null, gala, lvEventi.getItemIdAtPosition(gala));

        // Picking an event starts the splash again, which must then start Home.
        Robolectric.buildActivity(SplashActivity.class, next(SplashActivity.class)).setup();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next(HomeActivity.class)).setup().get();
        assertEquals("Charity Gala", home.getTitle().toString());
        // 918 is the chosen event's id, checked in both the in-memory app data and the saved
        // preferences.
        assertEquals(918, app().getApplicationData().ID_EVENTO());
        assertEquals(918, Preferences.instance(app()).eventId());
        assertEquals("Bolton Charity Gala", app().getApplicationData().evento().getDenominazione());
    }
}
