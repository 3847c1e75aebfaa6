/*
 * Robolectric tests that drive the object detail screen through its rating stars, share menu, side
 * menu, map marker and linked sessions, and check each effect against the test server's recorded
 * data or the app's local storage. The server is started once per class and the app is synced
 * again before every test. Helpers find the rating view among the content rows, pick stars by
 * index and send raw touch events, because the stars and the side-menu entries react to touches
 * rather than clicks. Rating tests confirm the send dialog and then pause and resume the activity,
 * and only after that is the rating expected on the server.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.RatingView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OggettoActivityTest {

    /**
     * Replaced by each sync; its device id is the UDID that posted ratings are matched against.
     */
    private Quavovel app;

    @BeforeClass
    public static void startServer() {
        // Runs before the first test, so the server is reachable when the @Before sync runs.
        TestApp.server();
    }

    /** The event's content, synced from the stand-in as the splash screen does. */
    @Before
    public void sync() throws Exception {
        app = TestApp.sync();
    }

    /** Margaret Ashworth's page (a speaker: the Speakers group takes ratings), once its rows are built. */
    private ActivityController<OggettoActivity> openSpeaker() {
        // setup() takes the activity through create, start and resume, with object 101 passed as
        // the "IdOggetto" extra.
        ActivityController<OggettoActivity> controller = Robolectric.buildActivity(OggettoActivity.class,
                new Intent(app, OggettoActivity.class).putExtra("IdOggetto", 101L)).setup();
        // The rows appear only after queued work runs, so this idles until a RatingView exists; a
        // timeout fails here instead of with a null later.
        assertTrue(TestApp.idleUntil(() -> ratingView(controller.get()) != null));
        return controller;
    }

    /**
     * Only direct children of llOggetti are scanned; if none is a RatingView the result is null.
     */
    private static RatingView ratingView(OggettoActivity activity) {
        ViewGroup content = activity.findViewById(R.id.llOggetti);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof RatingView) {
                return (RatingView) content.getChildAt(i);
            }
        }
        return null;
    }

    private static TextView star(RatingView rating, int index) {
        // Child 0 of the rating view is the label (the first test reads R.string.rate there) and
        // child 1 holds the stars, so index 3 is the fourth star.
        return (TextView) ((ViewGroup) rating.getChildAt(1)).getChildAt(index);
    }

    private static void touch(View view, int action) {
        // The event has zero down and event times, sits at (1, 1) and has no meta state; it goes
        // back to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * True only if one recorded rating matches all three of this device's UDID, the object id and
     * the vote; the same vote from another device does not count.
     */
    private boolean ratingSent(long idOggetto, int voto) {
        for (JsonElement e : TestApp.server().ratings()) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("UDID").getAsString().equals(app.getApplicationData().DEVICE_ID())
                    && r.get("IdOggetto").getAsLong() == idOggetto && r.get("Voto").getAsInt() == voto) {
                return true;
            }
        }
        return false;
    }

    /** Opens the side menu of the screen and taps the entry with that text. */
    private static void tapSideMenu(DeaActivity activity, String entry) {
        activity.findViewById(R.id.menu_button).performClick();
        // The condition is already true, so this is called only to let queued UI work run before
        // the drawer is searched.
        TestApp.idleUntil(() -> true);
        View drawer = activity.findViewById(R.id.left_drawer);
        // Climbs from the view showing the text toward the drawer until a view has a touch
        // listener; if none does before the drawer is reached, nothing is tapped.
        for (View row = TestApp.findText(drawer, entry); row != drawer; row = (View) row.getParent()) {
            // the entries answer touches
            if (shadowOf(row).getOnTouchListener() != null) {
                // DOWN followed by UP makes a tap for a touch listener, which performClick would
                // not reach.
                touch(row, MotionEvent.ACTION_DOWN);
                touch(row, MotionEvent.ACTION_UP);
                return;
            }
        }
    }

    @Test
    public void aRatingGivenOnAnObjectReachesTheStandIn() {
        ActivityController<OggettoActivity> controller = openSpeaker();
        RatingView rating = ratingView(controller.get());
        assertEquals(controller.get().getString(R.string.rate), ((TextView) rating.getChildAt(0)).getText().toString());

        // dragging onto the fourth star and letting go asks to send the rating
        TextView fourth = star(rating, 3);
        // DOWN, MOVE and UP on the same star stand for a drag that ends on it, which selects four
        // stars.
        touch(fourth, MotionEvent.ACTION_DOWN);
        touch(fourth, MotionEvent.ACTION_MOVE);
        touch(fourth, MotionEvent.ACTION_UP);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.send_rate), shadowOf(dialog).getMessage().toString());
        // The rating is only confirmed here; the server is not expected to have it until the
        // activity comes back to the foreground.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> true);

        // back on a screen, the buffered ratings are posted
        controller.pause().resume();
        // Waits until the server holds vote 4 for object 101 from this device.
        assertTrue(TestApp.idleUntil(() -> ratingSent(101, 4)));

        // the object opened again shows the rating given
        RatingView again = ratingView(openSpeaker().get());
        // Index 3 filled and index 4 empty means the stars shown on reopening match the stored
        // vote of exactly 4.
        assertEquals(controller.get().getString(R.string.fa_star), star(again, 3).getText().toString());
        assertEquals(controller.get().getString(R.string.fa_star_o), star(again, 4).getText().toString());
    }

    @Test
    public void aTappedStarIsTheRatingSent() {
        ActivityController<OggettoActivity> controller = openSpeaker();
        TextView third = star(ratingView(controller.get()), 2);
        // A plain tap with no MOVE on index 2 must produce vote 3.
        touch(third, MotionEvent.ACTION_DOWN);
        touch(third, MotionEvent.ACTION_UP);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> true);

        controller.pause().resume();
        assertTrue(TestApp.idleUntil(() -> ratingSent(101, 3)));
    }

    @Test
    public void aCancelledRatingClearsTheStarsAndIsNotKept() {
        ActivityController<OggettoActivity> controller = openSpeaker();
        RatingView rating = ratingView(controller.get());
        TextView second = star(rating, 1);
        touch(second, MotionEvent.ACTION_DOWN);
        touch(second, MotionEvent.ACTION_MOVE);
        touch(second, MotionEvent.ACTION_UP);
        TestApp.idleUntil(() -> true);
        // Before the dialog is answered, the first star is already filled to show the pending
        // choice of two.
        assertEquals(controller.get().getString(R.string.fa_star), star(rating, 0).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idleUntil(() -> true);

        // After the negative button the same star is empty again.
        assertEquals(controller.get().getString(R.string.fa_star_o), star(rating, 0).getText().toString());
        // nothing is kept for the object
        assertNull(IoUtils.readRates(app).get("MODULO:101"));
    }

    @Test
    public void aBookmarkedObjectAppearsUnderBookmarksUntilItIsDeleted() {
        OggettoActivity detail = openSpeaker().get();
        // The share button opens a PopupMenu that Robolectric records, so the menu is read from
        // ShadowPopupMenu.
        detail.findViewById(R.id.share_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem add = popup.getMenu().findItem(R.id.add_to_bookmarks);
        assertTrue(add.isVisible());
        assertFalse(popup.getMenu().findItem(R.id.remove_from_bookmarks).isVisible());
        // The listener is called directly because the popup is never really shown.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(add);

        // the share menu now offers the removal instead
        detail.findViewById(R.id.share_button).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(popup.getMenu().findItem(R.id.add_to_bookmarks).isVisible());
        assertTrue(popup.getMenu().findItem(R.id.remove_from_bookmarks).isVisible());

        tapSideMenu(detail, detail.getString(R.string.bookmarks));
        // The side-menu entry starts a new activity, and that intent is used to build the
        // bookmarks list.
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertNotNull(started);
        OggettoListaActivity bookmarks = Robolectric.buildActivity(OggettoListaActivity.class, started).setup().get();
        ViewGroup body = bookmarks.findViewById(R.id.llOggettoListaBody);
        // The list is taken as the last child of the list body.
        ListView rows = (ListView) body.getChildAt(body.getChildCount() - 1);
        assertEquals(1, rows.getAdapter().getCount());
        // Adapter items are maps, and the row's display name sits under the "Nome" key.
        assertEquals("Margaret Ashworth", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("Nome"));

        // a long press selects the row, the delete button removes it
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.llDelete).getVisibility());
        bookmarks.findViewById(R.id.ivDelete).performClick();
        // Deleting must empty both the visible list and the stored bookmarks.
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(new ArrayList<>(), IoUtils.readBookmarks(app));
    }

    @Test
    public void anObjectShowsItsMapPositionAndItsSessions() {
        OggettoActivity detail = Robolectric.buildActivity(OggettoActivity.class,
                new Intent(app, OggettoActivity.class).putExtra("IdOggetto", 102L)).setup().get();
        View content = detail.findViewById(R.id.llOggetti);
        // The linked sessions come from the app's own data for object 102; the test needs at least
        // one.
        List<Appuntamento> sessions = app.getApplicationData().findAppuntamentiRelatore(102);
        assertFalse(sessions.isEmpty());
        String session = sessions.get(0).getTitolo();
        // the maps stand-in lists its markers as text
        assertTrue(TestApp.idleUntil(() -> TestApp.findText(content, "Marker 53.5784,-2.4296") != null && TestApp.findText(content, session) != null));

        // the marker opens the navigation to the position
        TestApp.findText(content, "Marker 53.5784,-2.4296").performClick();
        // Clicking the marker must start an ACTION_VIEW intent whose data is a navigation URI with
        // the marker's coordinates.
        Intent navigation = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("google.navigation:q=53.5784,-2.4296", navigation.getData().toString());

        // a linked session opens in the agenda
        View row = TestApp.findText(content, session);
        // The session title is a text view inside the row, so the loop climbs to the first
        // ancestor that has a click listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent agenda = shadowOf(detail).getNextStartedActivity();
        assertEquals(AgendaActivity.class.getName(), agenda.getComponent().getClassName());
        // The agenda is opened on that session through the "IdAppuntamento" extra.
        assertEquals(sessions.get(0).getId(), agenda.getLongExtra("IdAppuntamento", 0));
    }
}
