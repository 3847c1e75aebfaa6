/*
 * Tests one-to-one chat opened from the networking screen, reusing NetworkingActivityTest's
 * helpers for starting the app, logging in, and reading and tapping rows. The conversation helper
 * tells a sent bubble from a received one by the visibility of the sent text's parent.
 * chatsBetween filters the server's chat list to a pair of users so that stored messages can be
 * counted. One test sends an empty message and then a real one. The other places an unread message
 * on the server, checks the unread counts on the networking badge and on the recent-chats row, and
 * expects the message to be marked read once the chat shows it.
 */
package com.raltalix.quavovel.activities;

import static com.raltalix.quavovel.activities.NetworkingActivityTest.names;
import static com.raltalix.quavovel.activities.NetworkingActivityTest.rowViews;
import static com.raltalix.quavovel.activities.NetworkingActivityTest.startAndLogIn;
import static com.raltalix.quavovel.activities.NetworkingActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** The texts of a conversation, as its rows show them (sent or received bubble). */
    private static List<String> conversation(ChatActivity chat) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViews(chat.findViewById(R.id.lvChat))) {
            TextView sent = row.findViewById(R.id.textview_message_sent), received = row.findViewById(R.id.textview_message_received);
            // A row whose sent container is visible is recorded as "me: " plus the text; any other
            // row is treated as received.
            texts.add(((View) sent.getParent()).getVisibility() == View.VISIBLE ? "me: " + sent.getText() : received.getText().toString());
        }
        return texts;
    }

    private static List<JsonObject> chatsBetween(long a, long b) {
        return TestApp.server().chats().stream().filter(c -> {
            long s = c.get("IdSender").getAsLong(), r = c.get("IdRecipient").getAsLong();
            // Both directions match, so messages from either user of the pair are counted.
            return s == a && r == b || s == b && r == a;
        }).collect(Collectors.toList());
    }

    private static ChatActivity open(Intent intent) {
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Waits until the chat list has an adapter before any row is read.
        assertTrue(TestApp.idleUntil(() -> ((ListView) chat.findViewById(R.id.lvChat)).getAdapter() != null));
        return chat;
    }

    @Test
    public void sendsAMessageToAParticipantButNotAnEmptyOne() {
        startAndLogIn("alice@example.com", "alice70");
        NetworkingActivity networking = Robolectric.buildActivity(NetworkingActivity.class).setup().get();
        ListView participants = networking.findViewById(R.id.lv_participants);
        assertTrue(TestApp.idleUntil(() -> names(participants).contains("Carol Baker")));

        // a participant with chat: the menu offers the profile and the chat
        tapRow(participants, "Carol Baker");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the chat item, as tapping that item in the
        // shown menu would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.miChat));
        ChatActivity chat = open(shadowOf(networking).getNextStartedActivity());
        assertEquals(chat.getString(R.string.chat_with_title) + " Carol Baker", ((TextView) chat.findViewById(R.id.tvTitoloList)).getText().toString());
        // The count of stored messages between users 5001 and 5101 before any send; later counts
        // are compared against this baseline.
        int before = chatsBetween(5001, 5101).size();
        List<String> shown = conversation(chat);

        EditText message = chat.findViewById(R.id.etMessage);
        message.setText("");
        chat.findViewById(R.id.btnSend).performClick();
        long end = System.currentTimeMillis() + 1000;   // time enough for a send to reach the stand-in
        TestApp.idleUntil(() -> System.currentTimeMillis() > end);
        // An empty message must add nothing on the server and leave the shown rows unchanged.
        assertEquals(before, chatsBetween(5001, 5101).size());
        assertEquals(shown, conversation(chat));

        message.setText("Could we meet at the museum stand?");
        chat.findViewById(R.id.btnSend).performClick();
        assertTrue(TestApp.idleUntil(() -> conversation(chat).contains("me: Could we meet at the museum stand?")));
        List<JsonObject> stored = chatsBetween(5001, 5101);
        // Exactly one message is added, and it is expected at index before, the end of the
        // filtered list, sent by 5001 with the typed text.
        assertEquals(before + 1, stored.size());
        assertEquals(5001, stored.get(before).get("IdSender").getAsLong());
        assertEquals("Could we meet at the museum stand?", stored.get(before).get("text").getAsString());
        // The input field is cleared after a successful send.
        assertEquals("", message.getText().toString());
    }

    @Test
    public void aReceivedMessageIsCountedAsUnreadUntilTheChatShowsIt() {
        // Places a message from 5101 to 5001 on the server before login, keeping its id so the
        // test can find the message later.
        String id = TestApp.server().chatMessage(5101, 5001, "The archive tour starts at three.");
        startAndLogIn("alice@example.com", "alice70");
        // The expected badge numbers come from the server data rather than fixed values: every
        // message to 5001 without ReadAt for the screen badge, and only those from this pair for
        // the row badge.
        long unread = TestApp.server().chats().stream()
                .filter(c -> c.get("IdRecipient").getAsLong() == 5001 && !c.has("ReadAt")).count();
        long unreadFromCarol = chatsBetween(5001, 5101).stream()
                .filter(c -> c.get("IdRecipient").getAsLong() == 5001 && !c.has("ReadAt")).count();

        NetworkingActivity networking = Robolectric.buildActivity(NetworkingActivity.class).setup().get();
        TextView badge = networking.findViewById(R.id.tv_badge_networking);
        assertTrue(TestApp.idleUntil(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals(String.valueOf(unread), badge.getText().toString());

        networking.findViewById(R.id.tv_chat_recenti).performClick();
        ListView recent = networking.findViewById(R.id.lv_chat_recenti);
        assertTrue(TestApp.idleUntil(() -> names(recent).contains("Carol Baker")));
        // The row list and the name list are in the same order, so the name's index picks that
        // row's view.
        View carol = rowViews(recent).get(names(recent).indexOf("Carol Baker"));
        assertTrue(TestApp.idleUntil(() -> badgeOf(carol) != null));
        assertEquals(String.valueOf(unreadFromCarol), badgeOf(carol).getText().toString());

        tapRow(recent, "Carol Baker");
        ChatActivity chat = open(shadowOf(networking).getNextStartedActivity());
        assertTrue(conversation(chat).contains("The archive tour starts at three."));
        // Opening the chat must get the server to set ReadAt on the placed message.
        assertTrue(TestApp.idleUntil(() -> chatsBetween(5001, 5101).stream()
                .anyMatch(c -> c.get("Id").getAsString().equals(id) && c.has("ReadAt"))));
    }

    /**
     * Searches the row depth first for the first visible BadgeView and returns null when none is
     * visible, so the wait above keeps retrying.
     */
    private static BadgeView badgeOf(View view) {
        if (view instanceof BadgeView && view.getVisibility() == View.VISIBLE)
            return (BadgeView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BadgeView b = badgeOf(((ViewGroup) view).getChildAt(i));
                if (b != null)
                    return b;
            }
        return null;
    }
}
