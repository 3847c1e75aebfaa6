/*
 * Covers Home after a synced event: its function buttons, the app-opening statistic sent to the
 * server, a function that opens FlickrActivity, the side menu's entries and navigation, and the
 * event password dialog. Two recursive helpers walk a view tree: texts collects the text of
 * visible views with an id, and findEditText returns the first EditText depth-first. The drawer
 * rows react to raw touches, so touch walks up to the view with the touch listener and sends a
 * down and an up.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.ui.components.StatsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** The launcher's path ends in Home. */
    private static Intent startFromSplash() {
        // The shared helper runs the splash and returns the intent it starts; this version also
        // asserts that the intent targets Home.
        Intent next = TestApp.startFromSplash();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        // Only visible views count, so hidden buttons are left out; a view with the id is cast to
        // TextView and throws if it is not one.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are visited in order, so the list follows the layout's order, which the
                // exact-list assert relies on.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return texts;
    }

    @Test
    public void splashSyncsTheEventAndHomeShowsItsFunctions() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, startFromSplash()).setup().get();

        // The exact list and order are asserted, so an added, removed or hidden function fails the
        // test.
        assertEquals(List.of("Programme", "Speakers", "Documents", "Messages"),
                texts(home.getWindow().getDecorView(), R.id.text_button));
    }

    /** The manifest's lifecycle provider moves the process lifecycle: the app's opening is counted and sent. */
    @Test
    public void openingTheAppSendsTheAppOpeningStatistic() {
        // Counting first lets the check skip statistics that earlier tests sent to the shared
        // server.
        int before = TestApp.server().statistics().size();
        Robolectric.buildActivity(HomeActivity.class, startFromSplash()).setup();

        // Each statistic is a JSON object whose "Tipo" field names its type; any new one of type
        // APPOPENING passes.
        assertTrue(TestApp.idleUntil(() -> TestApp.server().statistics().stream().skip(before).anyMatch(s ->
                StatsManager.StatsType.APPOPENING.name().equals(s.getAsJsonObject().get("Tipo").getAsString()))));
    }

    @Test
    public void aFunctionWhoseOneObjectCarriesAFlickrNsidOpensTheFlickrGalleryWithThatObject() throws Exception {
        TestApp.loginAndSync("alice@example.com", "alice70");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View button = TestApp.findText(home.getWindow().getDecorView(), "Photo gallery");
        // Parents are walked until one has a click listener, the button that wraps the label.
        while (!button.hasOnClickListeners()) {
            button = (View) button.getParent();
        }
        button.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FlickrActivity.class.getName(), next.getComponent().getClassName());
        // 2301 is the id of that function's single object, passed in the "id" extra.
        assertEquals(2301, next.getLongExtra("id", 0));
    }

    @Test
    public void sideMenuListsTheEnabledEntriesAndOpensOne() {
        Intent intent = startFromSplash();
        // the event's parameters set the configuration during the sync; here bookmarks are turned off
        ((Quavovel) RuntimeEnvironment.getApplication()).getConfigConstants().BOOKMARKS = false;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        home.findViewById(R.id.menu_button).performClick();
        // Lets queued main-thread work run so the drawer is filled.
        TestApp.idleUntil(() -> true);

        View drawer = home.findViewById(R.id.left_drawer);
        List<String> entries = texts(drawer, R.id.left_drawer_text_item);
        assertTrue(entries.containsAll(List.of("Home", "Messages", "Login", "Update data", "Options")));
        // The bookmarks entry must be missing while the flag is off.
        assertFalse(entries.contains(home.getString(R.string.bookmarks)));

        touch(drawer, home.getString(R.string.options));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), started.getComponent().getClassName());

        // a main entry opens its screen each time it is tapped
        touch(drawer, "Messages");
        // Reading the class of each started intent also shows the second tap is not swallowed: a
        // missing intent would be null and throw.
        String messages = shadowOf(home).getNextStartedActivity().getComponent().getClassName();
        touch(drawer, "Messages");
        assertEquals(messages, shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Touches the side menu's row that shows the text. */
    private static void touch(View drawer, String text) {
        View row = TestApp.findText(drawer, text);
        assertNotNull(row);
        while (shadowOf(row).getOnTouchListener() == null) {
            row = (View) row.getParent();
        }
        // A down then an up at (1,1) form one tap for the row's listener.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void eventPasswordDialogRefusesAWrongPassword() {
        // The server's record for event 917 is changed in place, so the password applies to the
        // next sync; finally removes it for other tests.
        JsonObject evento = TestApp.server().record("Evento", "Id", "917");
        evento.addProperty("Password", "gala70");
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, startFromSplash()).setup().get();
            // The dialog fragment tagged "Accesso" appears after the sync, so the test waits for
            // it.
            TestApp.idleUntil(() -> home.getFragmentManager().findFragmentByTag("Accesso") != null);
            Dialog dialog = ((DialogFragment) home.getFragmentManager().findFragmentByTag("Accesso")).getDialog();
            assertTrue(dialog.isShowing());

            EditText password = (EditText) findEditText(dialog.getWindow().getDecorView());
            // A wrong password must keep the dialog open and clear the field.
            password.setText("wrong");
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(dialog.isShowing());
            assertEquals("", password.getText().toString());

            password.setText("gala70");
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The right password must close the dialog.
            assertFalse(dialog.isShowing());
        } finally {
            evento.remove("Password");
        }
    }

    private static View findEditText(View view) {
        // Depth-first, in child order; returns null when the tree holds no EditText.
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
