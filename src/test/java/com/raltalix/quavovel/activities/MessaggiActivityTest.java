/*
 * Tests of the messages list and the single-message screen against the test server, reusing the
 * login and row helpers from NetworkingActivityTest. Each test first has the server send a new
 * message, logs in, and waits for the list to show it, because the list loads in the background.
 * Opening a message shows its subject and body, and the server then records it as read for user
 * 5001. Deleting a message removes it from the list and from later loads. A message can also be
 * opened by id alone; an unknown id gives a not-found toast and leaves the subject blank.
 */
package com.raltalix.quavovel.activities;

import static com.raltalix.quavovel.activities.NetworkingActivityTest.rowViews;
import static com.raltalix.quavovel.activities.NetworkingActivityTest.startAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MessaggiActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /**
     * Subjects in adapter order, read from the title view of each bound row.
     */
    private static List<String> subjects(ListView list) {
        return rowViews(list).stream().map(r -> ((TextView) r.findViewById(R.id.tvTitolo)).getText().toString())
                .collect(Collectors.toList());
    }

    /** The messages screen, once its list of the stand-in's messages holds the subject. */
    private static MessaggiActivity openMessages(String subject) {
        MessaggiActivity messages = Robolectric.buildActivity(MessaggiActivity.class).setup().get();
        ListView list = messages.findViewById(R.id.lvMessaggi);
        // Waits for this subject rather than just a non-empty list, since the list fills after
        // setup and the new message must be among the loaded ones.
        assertTrue(TestApp.idleUntil(() -> subjects(list).contains(subject)));
        return messages;
    }

    /**
     * Reads a text view of any activity by its id.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheMessagesAndOpeningOneShowsItAndMarksItRead() {
        // Arguments as used here: event 917, user 5001, language, subject and body. The returned
        // id is what the read check looks for later.
        long id = TestApp.server().sendPush(917, 5001L, "EN", "Choir rehearsal", "The choir meets at 16:00\nin the Albert Hall.");
        startAndLogIn("alice@example.com", "alice70");
        MessaggiActivity messages = openMessages("Choir rehearsal");
        ListView list = messages.findViewById(R.id.lvMessaggi);
        // the event's messages and Alice's own; Bob's message is not hers
        assertTrue(subjects(list).containsAll(List.of("Welcome", "Gala dinner")));
        assertFalse(subjects(list).contains("Volunteer briefing"));

        int position = subjects(list).indexOf("Choir rehearsal");
        // The item id is taken from the list itself, so the click carries the same id the adapter
        // reports.
        list.performItemClick(rowViews(list).get(position), position, list.getItemIdAtPosition(position));
        Intent next = shadowOf(messages).getNextStartedActivity();
        assertEquals(MessaggioActivity.class.getName(), next.getComponent().getClassName());
        MessaggioActivity message = Robolectric.buildActivity(MessaggioActivity.class, next).setup().get();
        assertEquals("Choir rehearsal", text(message, R.id.tvSubject));
        // trim is needed because the body view may pad the text, while the line break inside the
        // body must survive.
        assertEquals("The choir meets at 16:00\nin the Albert Hall.", text(message, R.id.tvBody).trim());
        // Marking as read runs in the background, so the test idles until the server's read list
        // for user 5001 contains this id as a string.
        assertTrue(TestApp.idleUntil(() -> TestApp.server().pushesRead("5001").contains(String.valueOf(id))));
    }

    @Test
    public void deletingAMessageRemovesIt() {
        long id = TestApp.server().sendPush(917, 5001L, "EN", "Car park closed", "Use the Octagon car park.");
        startAndLogIn("alice@example.com", "alice70");
        MessaggiActivity messages = openMessages("Car park closed");
        ListView list = messages.findViewById(R.id.lvMessaggi);

        // The delete button inside the message's own row is clicked, found by the position of its
        // subject.
        rowViews(list).get(subjects(list).indexOf("Car park closed")).findViewById(R.id.btn_delete).performClick();
        // Called with a condition that is true at once, only for its idling, so the confirmation
        // dialog is up before it is fetched.
        TestApp.idleUntil(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button confirms the delete, and the row disappears only after the server
        // call completes.
        assertTrue(TestApp.idleUntil(() -> !subjects(list).contains("Car park closed")));

        // the stand-in no longer gives it: a new visit of the screen does not list it
        long end = System.currentTimeMillis() + 1000;
        TestApp.idleUntil(() -> System.currentTimeMillis() > end);
        // Waiting for a message that is always listed shows the new load has finished before the
        // deleted one is checked as absent.
        MessaggiActivity again = openMessages("Welcome");
        assertFalse(subjects(again.findViewById(R.id.lvMessaggi)).contains("Car park closed"));
    }

    @Test
    public void aMessageOpenedByItsIdIsLoadedAndAnUnknownIdSaysSo() {
        // null in place of the user still gives a message this user sees, and the read is still
        // recorded against 5001 below.
        long id = TestApp.server().sendPush(917, null, "EN", "Raffle results", "Ticket 042 wins the hamper.");
        startAndLogIn("alice@example.com", "alice70");

        // as the agenda screens and a tapped notification open it
        MessaggioActivity message = Robolectric.buildActivity(MessaggioActivity.class,
                new Intent().putExtra("message_ID", id).putExtra("HIDE_MENU_BUTTON", true)).setup().get();
        assertTrue(TestApp.idleUntil(() -> "Raffle results".equals(text(message, R.id.tvSubject))));
        assertEquals("Ticket 042 wins the hamper.", text(message, R.id.tvBody));
        // With HIDE_MENU_BUTTON set, the menu button is removed from the layout (GONE), not just
        // hidden.
        assertEquals(View.GONE, message.findViewById(R.id.menu_button).getVisibility());
        assertTrue(TestApp.idleUntil(() -> TestApp.server().pushesRead("5001").contains(String.valueOf(id))));

        MessaggioActivity unknown = Robolectric.buildActivity(MessaggioActivity.class,
                new Intent().putExtra("message_ID", 999999L)).setup().get();
        // 999999 is an id the server does not know. The screen reports it with a toast rather than
        // an alert.
        assertTrue(TestApp.idleUntil(() -> unknown.getString(R.string.message_not_found).equals(ShadowToast.getTextOfLatestToast())));
        // The subject stays empty when no message was loaded.
        assertEquals("", text(unknown, R.id.tvSubject));
    }
}
