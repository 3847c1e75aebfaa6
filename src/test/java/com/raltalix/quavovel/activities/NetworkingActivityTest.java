/*
 * Tests of the networking screen against the test server: its participants and contacts lists,
 * card exchange by QR scan, contact deletion and lead export. Shared helpers log in through the
 * user service, read list rows through the adapter, tap a row by name and look for shown alerts.
 * MessaggiActivityTest reuses the package-private ones. openNetworking stores the built screen in
 * a static field that scan and the export helpers read, so it must run before them in each test.
 * No camera is used: the exchange screen's scanner intent is answered with a result that carries
 * the code in its "data" extra.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.services.EvtUserService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NetworkingActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** Splash syncs the event (and sets up push), then the user logs in through the login service as LoginActivity does. */
    static EvtUser startAndLogIn(String user, String password) {
        TestApp.startFromSplash();

        Quavovel app = (Quavovel) RuntimeEnvironment.getApplication();
        // One-element array so the callback can pass the user out. Only success is handled, so a
        // failed login never fills the slot and the wait below fails.
        EvtUser[] logged = new EvtUser[1];
        app.getService(EvtUserService.class).login(user, password, Utility.getDeviceId(app), true,
                new TaskCompleteHandler<EvtUser>() {
                    @Override
                    protected void success(EvtUser result) {
                        logged[0] = result;
                    }
                });
        // The login result arrives later, so the test idles until the slot is set.
        assertTrue(TestApp.idleUntil(() -> logged[0] != null));
        return logged[0];
    }

    /** The rows a list binds, each as its views show it. */
    static List<View> rowViews(ListView list) {
        List<View> rows = new ArrayList<>();
        // The null check makes a list with no adapter yet read as empty instead of throwing, which
        // the waits that poll these lists rely on.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /** The names (first row text) a participants or contacts list shows. */
    static List<String> names(ListView list) {
        return rowViews(list).stream().map(r -> ((TextView) r.findViewById(R.id.tvSimpleDescrizione)).getText().toString())
                .collect(Collectors.toList());
    }

    /** Taps the row of a list that shows the name. */
    static void tapRow(ListView list, String name) {
        int position = names(list).indexOf(name);
        // Fails with the name as its message when no row shows that name.
        assertTrue(name, position >= 0);
        list.performItemClick(rowViews(list).get(position), position, list.getItemIdAtPosition(position));
    }

    /** Whether an alert with this message has been shown. */
    static boolean alertShown(String message) {
        // Checks every dialog shown so far, not only the latest, so an alert that was followed by
        // another still counts. String.valueOf turns a null message into "null", so the equality
        // stays false.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return true;
        return false;
    }

    /**
     * Set by openNetworking and read by scan, openExportDialog and exportDialog. It is static
     * because those helpers are static.
     */
    private static NetworkingActivity networking;

    /** Opens networking; the participants list is there once the stand-in's users are loaded. */
    private static ActivityController<NetworkingActivity> openNetworking() {
        ActivityController<NetworkingActivity> controller = Robolectric.buildActivity(NetworkingActivity.class).setup();
        networking = controller.get();
        ListView participants = networking.findViewById(R.id.lv_participants);
        // The participants list fills only after the users load, so the test waits for at least
        // one name.
        assertTrue(TestApp.idleUntil(() -> !names(participants).isEmpty()));
        return controller;
    }

    /** My contacts, its new contact button and the scan of a code with the scanner stand-in. */
    private static ScambioBigliettinoActivity scan(String code) {
        // The new-contact button is pressed after switching to my contacts.
        networking.findViewById(R.id.tv_my_contacts).performClick();
        networking.findViewById(R.id.btn_nuovo).performClick();
        Intent next = shadowOf(networking).getNextStartedActivity();
        assertEquals(ScambioBigliettinoActivity.class.getName(), next.getComponent().getClassName());
        ScambioBigliettinoActivity exchange = Robolectric.buildActivity(ScambioBigliettinoActivity.class, next).setup().get();
        exchange.findViewById(R.id.btn_scan).performClick();
        Intent scanner = shadowOf(exchange).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The scanner's result is delivered straight to the exchange screen, with the code in the
        // "data" extra.
        shadowOf(exchange).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("data", code));
        return exchange;
    }

    private static List<Long> contactsOnServer(long idUser) {
        // Reads IdUtenteLetto from each of the server's contact records for the user, giving the
        // ids of the contacts held there.
        return TestApp.server().contacts(idUser).stream().map(c -> c.get("IdUtenteLetto").getAsLong()).collect(Collectors.toList());
    }

    @Test
    public void listsTheParticipantsAndExchangesACard() {
        EvtUser alice = startAndLogIn("alice@example.com", "alice70");
        ActivityController<NetworkingActivity> controller = openNetworking();

        // the logged user, users without chat, hostesses and non-participants are not listed
        ListView participants = networking.findViewById(R.id.lv_participants);
        // Sorted before comparing, so the screen's own order does not matter.
        assertEquals(List.of("Bob Hughes", "Carol Baker"), names(participants).stream().sorted().collect(Collectors.toList()));
        View bob = rowViews(participants).get(names(participants).indexOf("Bob Hughes"));
        assertEquals("Bolton Society - Volunteer", ((TextView) bob.findViewById(R.id.tvSimpleDescrizione2)).getText().toString());

        networking.findViewById(R.id.tv_my_contacts).performClick();
        ListView contacts = networking.findViewById(R.id.lv_my_contacts);
        // The contacts adapter is set only after its load, so the test waits for it before reading
        // rows.
        assertTrue(TestApp.idleUntil(() -> contacts.getAdapter() != null));
        assertFalse(names(contacts).contains("Carol Baker"));

        // Pauses and stops networking while the exchange screen runs. The restart below is what
        // the contacts list is checked after.
        controller.pause().stop();
        // A badge code is B70_ followed by a user id; 5101 is the participant whose card is
        // exchanged here.
        ScambioBigliettinoActivity exchange = scan("B70_5101");
        // A new contact finishes the exchange screen, shows a toast and opens the profile with the
        // new-contact flag set.
        assertTrue(TestApp.idleUntil(exchange::isFinishing));
        assertEquals(exchange.getString(R.string.contact_added), ShadowToast.getTextOfLatestToast());
        Intent profile = shadowOf(exchange).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(5101L, profile.getLongExtra(ViewProfileActivity.PARAM_USERM_ID, 0));
        assertTrue(profile.getBooleanExtra(ViewProfileActivity.PARAM_IS_NEW_CONTACT, false));
        // The contact is stored on the server under the logged-in user's id.
        assertTrue(contactsOnServer(alice.getId()).contains(5101L));

        // back on networking, my contacts shows the new contact
        controller.restart().start().resume();
        // Back on networking, the contacts list comes to include the new contact without another
        // tap.
        assertTrue(TestApp.idleUntil(() -> names(contacts).contains("Carol Baker")));
    }

    @Test
    public void scanningOwnBadgeAForeignCodeOrAKnownContactAddsNothing() {
        EvtUser bob = startAndLogIn("bob@example.com", "bob70");
        openNetworking();
        // The contact count before any scan. It is compared at the end to show none of the three
        // scans added a contact.
        int before = TestApp.server().contacts(bob.getId()).size();

        // The user's own badge code is refused with an alert, and the exchange screen stays open.
        ScambioBigliettinoActivity own = scan("B70_" + bob.getId());
        assertTrue(TestApp.idleUntil(() -> alertShown(own.getString(R.string.qrcode_own_badge))));
        assertFalse(own.isFinishing());

        // A code without the badge form gets the not-a-badge alert.
        ScambioBigliettinoActivity foreign = scan("WELCOME-DESK");
        assertTrue(TestApp.idleUntil(() -> alertShown(foreign.getString(R.string.qrcode_not_a_badge))));

        // David's card is already among Bob's contacts: his profile opens as a known contact
        ScambioBigliettinoActivity known = scan("B70_5102");
        assertTrue(TestApp.idleUntil(known::isFinishing));
        assertEquals(known.getString(R.string.contact_already_added), ShadowToast.getTextOfLatestToast());
        // Default true, so a missing extra fails the check. A known contact opens the profile with
        // the flag false.
        assertFalse(shadowOf(known).getNextStartedActivity().getBooleanExtra(ViewProfileActivity.PARAM_IS_NEW_CONTACT, true));
        assertEquals(before, TestApp.server().contacts(bob.getId()).size());
    }

    @Test
    public void deletingAContactRemovesItFromTheServerAndTheList() {
        EvtUser bob = startAndLogIn("bob@example.com", "bob70");
        openNetworking();
        networking.findViewById(R.id.tv_my_contacts).performClick();
        ListView contacts = networking.findViewById(R.id.lv_my_contacts);
        assertTrue(TestApp.idleUntil(() -> names(contacts).contains("Carol Baker")));

        rowViews(contacts).get(names(contacts).indexOf("Carol Baker")).findViewById(R.id.btn_delete).performClick();
        // Called with a condition that is true at once, only for its idling, so the confirmation
        // dialog is up before it is fetched.
        TestApp.idleUntil(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(TestApp.idleUntil(() -> !names(contacts).contains("Carol Baker")));
        assertEquals(networking.getString(R.string.contact_deleted), ShadowToast.getTextOfLatestToast());
        // The deleted contact is gone from the server as well as from the list.
        assertFalse(contactsOnServer(bob.getId()).contains(5101L));
    }

    @Test
    public void exportingTheLeadsChecksTheAddressAndSendsTheContacts() {
        startAndLogIn("bob@example.com", "bob70");
        openNetworking();
        int before = TestApp.server().leadExports().size();

        // The address field comes prefilled. Replacing it with invalid text must show the
        // invalid-address alert and send nothing.
        EditText address = openExportDialog();
        address.setText("not an address");
        exportDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(() -> alertShown(networking.getString(R.string.invalid_mail_field_message))));
        assertEquals(before, TestApp.server().leadExports().size());

        address = openExportDialog();
        // Reopening the dialog gives the prefilled address again, the logged-in user's own.
        assertEquals("bob@example.com", address.getText().toString());
        exportDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected toast is the leads_sent string with its ${email} placeholder replaced by
        // the address.
        String sent = networking.getString(R.string.leads_sent).replace("${email}", "bob@example.com");
        assertTrue(TestApp.idleUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast())));
        // The new export is the entry at index before, which is the first one added by this test.
        JsonObject export = TestApp.server().leadExports().get(before);
        assertEquals("bob@example.com", export.get("Emails").getAsString());
        // The contacts sent include id 5102, a contact this user already had.
        assertTrue(export.getAsJsonArray("Contacts").toString().contains("5102"));
    }

    /** The share button's menu, its export item, and the dialog asking where to send (the user's address given). */
    private static EditText openExportDialog() {
        networking.findViewById(R.id.share_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The remove-from-bookmarks item is hidden on this screen's share menu.
        assertFalse(menu.getMenu().findItem(R.id.remove_from_bookmarks).isVisible());
        // The item is chosen by calling the menu's listener directly with the download item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.download));
        // The result is not asserted. The next line fails if the dialog never appeared.
        TestApp.idleUntil(() -> exportDialog() != null && exportDialog().isShowing());
        return exportDialog().findViewById(R.id.et_multiline);
    }

    private static AlertDialog exportDialog() {
        // The export dialog's fragment is tagged with the user's address string and looked up by
        // that tag. Until the fragment is added, the lookup gives null and so does this method.
        DialogFragment f = (DialogFragment) networking.getFragmentManager().findFragmentByTag("bob@example.com");
        return f == null ? null : (AlertDialog) f.getDialog();
    }
}
