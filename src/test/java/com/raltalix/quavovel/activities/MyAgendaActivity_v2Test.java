/*
 * Tests of the week-view personal agenda, which groups the user's saved sessions and appointments
 * by day. Each test logs in and syncs, saves agenda entries directly through the service with the
 * stored auth cookie, and the After step removes every entry it saved. The week view is opened and
 * stepped back with its back arrow until it shows the target month, and its day rows are then read
 * through the adapter. Tapping a session within a day opens the full agenda showing only that
 * session.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.domain.models.EvtUserAgenda;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAgendaActivity_v2Test {

    /**
     * Application from the login and sync, used for the stored auth cookie and for the record of
     * started activities.
     */
    private Quavovel app;
    /**
     * Ids saved during the current test, so removeSaved can undo each one. A new list is made for
     * each test instance.
     */
    private final List<Long> savedIds = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Before
    public void loginAndSync() throws Exception {
        // as the splash does: push set up, then (after the login) the event synced for the user
        app = TestApp.loginAndSync("alice@example.com", "alice70");
    }

    /** Saves an entry of Alice's agenda the way the agenda rows and the booking do. */
    private void save(long idObject, long type) throws Exception {
        EvtUserAgenda entry = new EvtUserAgenda();
        entry.setIdAgenda(idObject);
        entry.setIdEvtUser(5001);
        // idObject goes in as the agenda id and type as IdTipoMyAgenda. The user is fixed at 5001.
        entry.setIdTipoMyAgenda(type);
        entry.setNote("");
        // execute runs the request on this thread, so the entry is on the server before any screen
        // loads. The id is recorded only once the call has returned.
        ServiceFactory.getService().saveSessionToMyAgenda(Utility.loadUserPreference(app, "AUTH_COOKIE"), entry).execute();
        savedIds.add(idObject);
    }

    @After
    public void removeSaved() throws Exception {
        // Removes each saved id for user 5001 with the same cookie. If a test throws before
        // saving, nothing is removed.
        for (long id : savedIds)
            ServiceFactory.getService().removeSessionFromMyAgenda(Utility.loadUserPreference(app, "AUTH_COOKIE"), id, 5001).execute();
    }

    /** The week calendar, loaded and moved back to June 2025 with its back arrow. */
    private static MyAgendaActivity_v2 weekCalendarOfJune2025() {
        MyAgendaActivity_v2 week = Robolectric.buildActivity(MyAgendaActivity_v2.class).setup().get();
        TextView month = week.findViewById(R.id.currentMonth);
        // The month label is empty until the calendar has loaded, so the test waits for it before
        // stepping.
        assertTrue(TestApp.idleUntil(() -> !month.getText().toString().isEmpty()));
        // At most 60 back steps, so a calendar that never reaches the target month stops the loop
        // and the later assertions fail.
        for (int i = 0; i < 60 && !month.getText().toString().equals("June 2025"); i++) {
            long now = SystemClock.uptimeMillis();
            // A bare ACTION_DOWN touch is dispatched rather than a click, so the back arrow must
            // react to the press itself.
            week.findViewById(R.id.btnBack).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        return week;
    }

    /**
     * Day rows built through the adapter, one per listed day, in adapter order.
     */
    private static List<View> dayRows(MyAgendaActivity_v2 week) {
        ListView list = week.findViewById(R.id.lvSessioni);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    @Test
    public void showsACheckInSessionAndTheTableAppointmentAtTheirEventTimes() throws Exception {
        // the registration desk runs 08:00-23:30 UTC, 9:00 to 0:30 the next day in London: it shows on both days
        save(2001, 2);
        List<String> texts = new ArrayList<>();
        for (View row : dayRows(weekCalendarOfJune2025()))
            TestApp.collectTexts(row, texts);
        // The texts of all day rows flattened in order. The saved session shows its start on the
        // first day and its end on the next. The table appointment is not saved by this test, so
        // it comes from the server's data for this user.
        assertEquals(List.of("Saturday 6/14/25", "9:00 AM", "Start", "Registration desk", "Town Hall foyer",
                "7:30 PM", "11:30 PM", "Alice Walker", "Table 4 - Victoria - Gala dinner",
                "Sunday 6/15/25", "End", "12:30 AM", "Registration desk", "Town Hall foyer"), texts);
    }

    @Test
    public void tappingASessionOpensTheAgendaOnIt() throws Exception {
        save(1005, 1);
        // Row 1 is the day that holds the session saved above. Its sessions sit in the day's
        // detail layout.
        ViewGroup day = (ViewGroup) dayRows(weekCalendarOfJune2025()).get(1);
        ViewGroup sessions = day.findViewById(R.id.llDayDetail);
        assertEquals("Heritage walk", ((TextView) sessions.getChildAt(0).findViewById(R.id.tvNomeSessione)).getText().toString());

        sessions.getChildAt(0).performClick();
        // The started intent is read from the application's record of started activities.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AgendaActivity.class.getName(), next.getComponent().getClassName());
        AgendaActivity agenda = Robolectric.buildActivity(AgendaActivity.class, next).setup().get();
        ListView list = agenda.findViewById(R.id.lvAgenda);
        // The agenda opened this way lists only the tapped session.
        assertEquals(1, list.getAdapter().getCount());
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.tvTitoloAgenda);
        assertEquals("Heritage walk", title.getText().toString());
    }
}
