/*
 * Tests the read-only profile of another user, opened by user id, which shows the name, the
 * organisation with the role, and the extra fields. A contact read by scanning a card opens that
 * contact's profile, where a note can be written and sent to the server. A second test checks that
 * refreshing a user's extra fields with the server stopped keeps the rows already stored in the
 * local database.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.services.EvtUserExtraService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class ViewProfileActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** Splash syncs the event (the push question answered), then Emma logs in through LoginActivity. */
    private static void startAndLogIn() {
        TestApp.startFromSplash();

        TestApp.logIn("emma@example.com", "emma70");
    }

    /** The profile screen once the user is shown. */
    private static ViewProfileActivity viewProfile(Intent intent) {
        // The title is filled once the user has loaded, so a non-empty title marks the screen as
        // ready.
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup().get();
        TextView name = profile.findViewById(R.id.tvTitolo);
        assertTrue(TestApp.idleUntil(() -> !name.getText().toString().isEmpty()));
        return profile;
    }

    /**
     * Every child is cast to TextView. A child of another type would throw ClassCastException.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void aParticipantsProfileShowsHisFieldsAndTakesANoteOnTheContact() {
        startAndLogIn();
        // a participant, as Networking opens him
        ViewProfileActivity alice = viewProfile(new Intent().putExtra(ViewProfileActivity.PARAM_USERM_ID, 5001L));
        ViewGroup extras = alice.findViewById(R.id.llUserExtras);
        // The extra fields arrive separately from the title, so they have their own wait.
        assertTrue(TestApp.idleUntil(() -> extras.getChildCount() > 0));
        assertEquals("Alice Walker", ((TextView) alice.findViewById(R.id.tvTitolo)).getText().toString());
        assertEquals("Bolton Council - Guest", ((TextView) alice.findViewById(R.id.tvAziendaRuolo)).getText().toString());
        // contains is used because the extras list holds other rows besides this one.
        assertTrue(texts(extras).contains("Interests:  Local history, brass bands"));

        // Emma reads Carol's card (Networking's new card): the exchange opens Carol's profile, with the note icon
        ScambioBigliettinoActivity exchange = Robolectric.buildActivity(ScambioBigliettinoActivity.class).setup().get();
        // The scan button starts a scanner activity. Its result is faked below with a "data" extra
        // holding the scanned text.
        exchange.findViewById(R.id.btn_scan).performClick();
        Intent scanner = shadowOf(exchange).getNextStartedActivity();
        shadowOf(exchange).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("data", "B70_5101"));
        // The exchange finishes after handling the scan, and the profile it started is then read
        // from its next started activity.
        assertTrue(TestApp.idleUntil(exchange::isFinishing));
        ViewProfileActivity carol = viewProfile(shadowOf(exchange).getNextStartedActivity());
        // The note link is found by its FontAwesome glyph text inside the links area.
        TextView note = (TextView) TestApp.findText(carol.findViewById(R.id.llLinks), carol.getString(R.string.fa_pencil_square_o));
        note.performClick();
        // The condition returns true at once and its result is ignored, so the call only lets
        // queued work run and the dialog fragment be added.
        TestApp.idleUntil(() -> true);
        // The note dialog is looked up under the empty tag.
        DialogFragment dialog = (DialogFragment) carol.getFragmentManager().findFragmentByTag("");
        EditText text = dialog.getDialog().findViewById(R.id.et_multiline);
        text.setText("Curator of the anniversary exhibition");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(() -> carol.getString(R.string.contact_updated).equals(ShadowToast.getTextOfLatestToast())));

        // The server's contacts for user 5003 are filtered to the card whose read user is 5101.
        // get() throws if no such card exists.
        JsonObject card = TestApp.server().contacts(5003).stream()
                .filter(c -> c.get("IdUtenteLetto").getAsLong() == 5101).findFirst().get();
        assertEquals("Curator of the anniversary exhibition", card.get("Nota").getAsString());
    }

    @Test
    public void aFieldsRefreshThatCannotReachTheServerKeepsTheStoredFields() throws Exception {
        Quavovel app = TestApp.loginAndSync("emma@example.com", "emma70");
        // Alice's fields, as her profile asks for them, are stored on the phone
        Map<String, Object> alice = new HashMap<>();
        // The IdEvtUser key selects the rows in both the service lookup and the database query.
        alice.put("IdEvtUser", 5001L);
        EvtUserExtraService extras = app.getService(EvtUserExtraService.class);
        // The first find, with the server up, stores two extra rows in the local database.
        extras.find(alice);
        assertEquals(2, app.getDbHelper().find(EvtUserExtra.class, alice).size());

        EventServer server = TestApp.server();
        server.stop();
        try {
            // The same find with the server stopped. The finally block restarts the server even if
            // this throws.
            extras.find(alice);
        } finally {
            server.restart();
        }
        // Still two rows, so a failed refresh did not clear the stored ones.
        assertEquals(2, app.getDbHelper().find(EvtUserExtra.class, alice).size());
    }
}
