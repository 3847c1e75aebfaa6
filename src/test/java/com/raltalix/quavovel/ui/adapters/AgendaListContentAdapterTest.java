/*
 * Drives the agenda screen for object type 10 against the test event server, logged in before each
 * test. The first test taps a session's calendar icon and checks that the server stores entry 1002
 * for user 5001. It also checks that the icon's tag flips from plus to minus, that a new agenda
 * reads the minus state back, and that both "my agenda" screens list the session. A second tap
 * removes the entry. The second test stops the server and checks that the icon is hidden and a tap
 * saves nothing. The server is restarted afterwards so later tests still reach it.
 */
package com.raltalix.quavovel.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.activities.AgendaActivity;
import com.raltalix.quavovel.activities.MyAgendaActivity;
import com.raltalix.quavovel.activities.MyAgendaActivity_v2;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class AgendaListContentAdapterTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Before
    public void loginAndSync() throws Exception {
        // as the splash does: push set up, then (after the login) the event synced for the user
        TestApp.loginAndSync("alice@example.com", "alice70");
    }

    private static AgendaActivity agenda() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgendaActivity.class).putExtra("IdTipoOggetto", 10L);
        return Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
    }

    /** The calendar icon of the agenda row with that title. */
    private static View calendarIcon(AgendaActivity activity, String title) {
        ListView list = activity.findViewById(R.id.lvAgenda);
        // A ListView makes its child rows only when it is laid out, so without this measure and
        // layout getChildCount would be 0. Only rows that fit in the 1600 px height become
        // children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tvTitoloAgenda);
            // Titles must match exactly. A row further down than the laid-out height is never
            // found and leads to the AssertionError below.
            if (t != null && t.getText().toString().equals(title))
                return list.getChildAt(i).findViewById(R.id.ivEventoCalendario);
        }
        throw new AssertionError("no row " + title);
    }

    /** The visible texts of every row of a list. */
    private static List<String> listTexts(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // Each row is built fresh through the adapter with no recycled view, so rows outside the
        // screen count too. A list with no adapter yet yields an empty list.
        if (list.getAdapter() != null)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                TestApp.collectTexts(list.getAdapter().getView(i, null, list), texts);
        return texts;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at (0,0) with the event time set to now. A single action is sent, not a
        // full down and up pair.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    /** Alice's entries saved on the stand-in. */
    private static List<Long> saved() {
        List<Long> ids = new ArrayList<>();
        for (JsonObject a : TestApp.server().agenda())
            if (a.get("IdEvtUser").getAsLong() == 5001) ids.add(a.get("IdAgenda").getAsLong());
        return ids;
    }

    @Test
    public void addingASessionStoresItAndShowsItInMyAgendaRemovingTakesItAway() {
        View icon = calendarIcon(agenda(), "Seventy years in pictures");
        // The icon is shown only once the server's answer has arrived, so the test polls instead
        // of checking at once.
        assertTrue(TestApp.idleUntil(() -> icon.getVisibility() == View.VISIBLE));
        // The tag holds the string resource of the icon's glyph. Plus means the session is not in
        // the agenda yet.
        assertEquals(R.string.fa_calendar_plus_o, icon.getTag());

        touch(icon, MotionEvent.ACTION_UP);
        // The server saves the entry asynchronously; idleUntil waits until the server reports
        // entry 1002.
        assertTrue(TestApp.idleUntil(() -> saved().contains(1002L)));
        assertEquals(R.string.fa_calendar_minus_o, icon.getTag());

        // a new agenda asks the stand-in, which now counts the entry
        View again = calendarIcon(agenda(), "Seventy years in pictures");
        assertTrue(TestApp.idleUntil(() -> again.getVisibility() == View.VISIBLE));
        assertEquals(R.string.fa_calendar_minus_o, again.getTag());

        MyAgendaActivity myAgenda = Robolectric.buildActivity(MyAgendaActivity.class).setup().get();
        assertTrue(TestApp.idleUntil(() -> listTexts(myAgenda, R.id.lvAgenda).contains("Seventy years in pictures")));
        // Texts are collected row by row, so the first one is the first row's date header.
        assertEquals("14 june 2025", listTexts(myAgenda, R.id.lvAgenda).get(0));

        MyAgendaActivity_v2 week = Robolectric.buildActivity(MyAgendaActivity_v2.class).setup().get();
        TextView month = week.findViewById(R.id.currentMonth);
        assertTrue(TestApp.idleUntil(() -> !month.getText().toString().isEmpty()));
        // Each press of btnBack moves the week view back one step. The cap of 60 presses ends the
        // loop if the label never reads "June 2025", and then the assertion below fails.
        for (int i = 0; i < 60 && !month.getText().toString().equals("June 2025"); i++)
            touch(week.findViewById(R.id.btnBack), MotionEvent.ACTION_DOWN);
        assertTrue(listTexts(week, R.id.lvSessioni).contains("Seventy years in pictures"));

        // The icon from the first agenda is still bound to its row, so tapping it again removes
        // the entry.
        touch(icon, MotionEvent.ACTION_UP);
        assertTrue(TestApp.idleUntil(() -> !saved().contains(1002L)));
        assertEquals(R.string.fa_calendar_plus_o, icon.getTag());
        MyAgendaActivity after = Robolectric.buildActivity(MyAgendaActivity.class).setup().get();
        // An absence cannot be polled for, so the test waits for the list to be loaded and then
        // checks that the session is missing.
        assertTrue(TestApp.idleUntil(() -> ((ListView) after.findViewById(R.id.lvAgenda)).getAdapter() != null));
        assertFalse(listTexts(after, R.id.lvAgenda).contains("Seventy years in pictures"));
    }

    @Test
    public void withTheStandInStoppedTheRowHidesItsCalendarIcon() throws Exception {
        EventServer server = TestApp.server();
        server.stop();
        try {
            AgendaActivity activity = agenda();
            View icon = calendarIcon(activity, "Welcome and opening");
            // With no server answer, the icon ends up GONE and its tag is never set.
            assertTrue(TestApp.idleUntil(() -> icon.getVisibility() == View.GONE && icon.getTag() == null));
            // A tap on the hidden icon must not save anything.
            touch(icon, MotionEvent.ACTION_UP);
        } finally {
            // The server is restarted in finally, so a failed assertion does not leave it stopped
            // for later tests.
            server.restart();
        }
        // This read happens after the restart, so the server is reachable. Entry 1001 must not be
        // stored.
        assertFalse(saved().contains(1001L));
    }
}
