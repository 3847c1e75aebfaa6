/*
 * Robolectric tests of the session calendar: month navigation by button and by swipe, picking a
 * day in the grid, and the agenda view. sessionList reads the session names of each day from the
 * list adapter's rows. calendarOf switches to the month view and presses back until the header
 * shows the wanted month. tapDay lays the grid out at a fixed size so its cells exist as children,
 * then clicks the cell for the wanted day.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.ui.components.customcalendar.CalendarData;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionCalendarActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Before
    public void sync() throws Exception {
        TestApp.sync();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, and that is enough for the buttons these tests press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** The session names of each day listed. */
    private static List<List<String>> sessionList(SessionCalendarActivity activity) {
        ListView list = activity.findViewById(R.id.lvSessioni);
        List<List<String>> days = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by getView with no view to reuse, so every day's session list is
            // built fresh.
            ViewGroup sessions = list.getAdapter().getView(i, null, list).findViewById(R.id.llDayDetail);
            List<String> names = new ArrayList<>();
            for (int j = 0; j < sessions.getChildCount(); j++)
                names.add(((TextView) sessions.getChildAt(j).findViewById(R.id.tvNomeSessione)).getText().toString());
            days.add(names);
        }
        return days;
    }

    private static SessionCalendarActivity calendarOf(String month) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SessionCalendarActivity.class).putExtra("TITLE", "Sessions");
        SessionCalendarActivity activity = Robolectric.buildActivity(SessionCalendarActivity.class, intent).setup().get();
        touch(activity.findViewById(R.id.btnVistaMese));
        TextView shown = activity.findViewById(R.id.currentMonth);
        // Presses back at most 60 times; if the month never shows, the calendar is returned on
        // another month and the caller's assertions fail.
        for (int i = 0; i < 60 && !shown.getText().toString().equals(month); i++)
            touch(activity.findViewById(R.id.btnBack));
        return activity;
    }

    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        // A horizontal drag from x = 400 to x = 100 at y = 100 over 40 ms, 300 px to the left,
        // which moves the calendar one month forward.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** Taps the grid cell of that day of the month on screen. */
    private static void tapDay(SessionCalendarActivity activity, int day) {
        RecyclerView grid = activity.findViewById(R.id.gridview);
        // Measuring and laying out the grid at 490 x 2000 makes the RecyclerView create its child
        // cells, which are otherwise absent in the test.
        grid.measure(View.MeasureSpec.makeMeasureSpec(490, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 490, 2000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object item = grid.getChildAt(i).getTag();
            // Only focused cells count, so a cell with the same day number that is not focused is
            // skipped.
            if (item instanceof CalendarData.CalendarItem && ((CalendarData.CalendarItem) item).isFocused()
                    && ((CalendarData.CalendarItem) item).getCalendarDate().get(Calendar.DAY_OF_MONTH) == day) {
                grid.getChildAt(i).performClick();
                return;
            }
        }
        // Fails with the day number when no matching cell exists.
        throw new AssertionError("no day " + day);
    }

    @Test
    public void showsTheSessionsOfTheChosenDate() {
        SessionCalendarActivity activity = calendarOf("June 2025");

        tapDay(activity, 14);
        // Day 14 lists two sessions in this order; day 15 still gives one list row, but it is
        // empty.
        assertEquals(List.of(List.of("Registration desk", "Gala dinner")), sessionList(activity));
        tapDay(activity, 15);
        assertEquals(List.of(List.of()), sessionList(activity));
    }

    @Test
    public void aSwipeChangesTheMonthAndTheAgendaListsItsDaysWithSessions() {
        SessionCalendarActivity activity = calendarOf("May 2025");
        swipeLeft(activity.findViewById(R.id.gridview));
        assertEquals("June 2025", ((TextView) activity.findViewById(R.id.currentMonth)).getText().toString());

        touch(activity.findViewById(R.id.btnVistaAgenda));
        // The agenda hides the grid and lists only days that have sessions, here one day with two.
        assertEquals(View.GONE, activity.findViewById(R.id.gridview).getVisibility());
        assertEquals(List.of(List.of("Registration desk", "Gala dinner")), sessionList(activity));
    }
}
