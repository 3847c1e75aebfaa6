/*
 * Drives the agenda screen with the event data synced before each test. It opens the screen with
 * an agenda type in the intent, then reads the day label and builds every row's title straight
 * from the list adapter. It taps the next and back buttons to step between days. The server is
 * started once per class, before the per-test sync that pulls from it.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgendaActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Before
    public void sync() throws Exception {
        TestApp.sync();
    }

    /**
     * Each row is built through the adapter's getView with no recycled view, so the titles cover
     * every item, not only the rows laid out on screen.
     */
    private static List<String> titles(AgendaActivity activity) {
        ListView list = activity.findViewById(R.id.lvAgenda);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.tvTitoloAgenda)).getText().toString());
        }
        return titles;
    }

    private static String day(AgendaActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvDataAgenda)).getText().toString();
    }

    @Test
    public void showsTheFirstDayAndMovesBetweenTheDays() {
        // This agenda type holds two days of items, and the title extra is expected word for word
        // in the screen header.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgendaActivity.class)
                .putExtra("IdTipoOggetto", 10L).putExtra("titolo", "Programme");
        AgendaActivity activity = Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
        View back = activity.findViewById(R.id.btnBackAgenda), next = activity.findViewById(R.id.btnNextAgenda);

        assertEquals("Programme", ((TextView) activity.findViewById(R.id.tvTitolo)).getText().toString());
        assertEquals("6/14/25", day(activity));
        assertEquals(List.of("Welcome and opening", "Seventy years in pictures", "Exhibition tour", "Anniversary gala dinner"),
                titles(activity));
        // On the first day the back button is gone, and on the last day the next button is gone.
        assertEquals(View.GONE, back.getVisibility());

        next.performClick();
        assertEquals("6/15/25", day(activity));
        assertEquals(List.of("Heritage walk", "Farewell lunch"), titles(activity));
        assertEquals(View.GONE, next.getVisibility());
        // performClick still fires on a view that is gone, so this checks that the screen itself
        // refuses to move past the last day.
        next.performClick();
        assertEquals("6/15/25", day(activity));

        back.performClick();
        assertEquals("6/14/25", day(activity));
        // Back returns to the first day, and all four of its items are shown again.
        assertEquals(4, titles(activity).size());
    }

    @Test
    public void anUnknownAgendaShowsNoDay() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgendaActivity.class).putExtra("IdTipoOggetto", 99L);
        AgendaActivity activity = Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
        // Tapping next when no day is loaded must not fail: the day label stays empty and the list
        // never gets an adapter.
        activity.findViewById(R.id.btnNextAgenda).performClick();

        assertEquals("", day(activity));
        assertEquals(null, ((ListView) activity.findViewById(R.id.lvAgenda)).getAdapter());
    }
}
