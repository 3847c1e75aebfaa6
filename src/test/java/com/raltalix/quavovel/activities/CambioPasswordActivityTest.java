/*
 * Tests the password change screen against the account stored on the event server. One test makes
 * a voluntary change opened from the profile screen. The other forces a change through an expired
 * password and checks that a mismatched confirmation, a wrong old password and a too-short
 * password are refused. fill types the three fields and taps the button, and the assertions then
 * read the server's stored Pass and the app's user data. Both tests edit Emma's server record, so
 * @After restores her password and removes the expiry.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CambioPasswordActivityTest {

    private static final String EMMA = "emma@example.com";

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** Emma's account as the data file has it, for the other tests. */
    @After
    public void restoreEmma() {
        JsonObject emma = TestApp.server().user(EMMA);
        emma.addProperty("Pass", "emma70");
        emma.remove("DataScadenzaPassword");
    }

    private static CambioPasswordActivity fill(Intent intent, String old, String password, String confirm) {
        CambioPasswordActivity screen = Robolectric.buildActivity(CambioPasswordActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.etOldPassword)).setText(old);
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.etConfermaPassword)).setText(confirm);
        // Each getNextStartedActivity call removes one started intent, so this empty loop drains
        // everything started during setup.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // only what this screen starts is looked at
        }
        screen.findViewById(R.id.btnLogin).performClick();
        return screen;
    }

    /** The password change the profile screen opens for the logged user. */
    private static Intent fromProfile() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.btnCambioPwd).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(CambioPasswordActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aChangedPasswordIsStoredAndTheOldOneNoLongerLogsIn() {
        // Runs the splash path first, as a real start of the app would, before logging in through
        // the login screen.
        TestApp.splash(null);
        TestApp.logIn(EMMA, "emma70");
        CambioPasswordActivity screen = fill(fromProfile(), "emma70", "bolton2025", "bolton2025");
        Intent[] next = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null));
        // A successful change starts the splash screen again.
        assertEquals(SplashActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("bolton2025", TestApp.server().user(EMMA).get("Pass").getAsString());
        // the user the sync logs in again with (ContentDownloader.downloadAll) has the new password
        assertEquals("bolton2025", ((Quavovel) RuntimeEnvironment.getApplication()).getApplicationData().USER_FULL().getPass());

        // The old password must now fail with the login error alert, which is dismissed before
        // logging in with the new password.
        TestApp.login(EMMA, "emma70");
        assertTrue(TestApp.idleUntil(() -> TestApp.alert() != null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_error), TestApp.alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        TestApp.logIn(EMMA, "bolton2025");
    }

    @Test
    public void anExpiredPasswordMustBeChangedAndBadChangesAreRefused() {
        // An expiry in the past on the server makes the password count as expired at the next
        // login.
        TestApp.server().user(EMMA).addProperty("DataScadenzaPassword", "2020-01-01T00:00:00");
        TestApp.splash(null);
        TestApp.logIn(EMMA, "emma70");
        // HomeActivity is built from the intent that splash returns after login, and it must at
        // once start the forced password change.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestApp.splash(null)).setup().get();
        Intent forced = shadowOf(home).getNextStartedActivity();
        assertEquals(CambioPasswordActivity.class.getName(), forced.getComponent().getClassName());
        // The forced change carries the user id in the idUser extra; 0 is only the default used
        // when the extra is missing.
        assertEquals(5003, forced.getLongExtra("idUser", 0));

        CambioPasswordActivity screen = fill(forced, "emma70", "bolton2025", "bolton2026");
        // The mismatch is shown as a toast right after the tap, with no wait needed.
        assertEquals(screen.getString(R.string.password_no_match), ShadowToast.getTextOfLatestToast());

        screen = fill(forced, "emma71", "bolton2025", "bolton2025");
        assertTrue(TestApp.idleUntil(() -> TestApp.alert() != null));
        // A wrong old password is refused with the _003 text in an alert.
        assertEquals(screen.getString(R.string._003), TestApp.alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        screen = fill(forced, "emma70", "b70", "b70");
        assertTrue(TestApp.idleUntil(() -> TestApp.alert() != null));
        // A three-character password is refused as insecure, and the message gives the minimum
        // length of 6.
        assertEquals(screen.getString(R.string.insecure_password) + screen.getString(R.string.minl) + " 6", TestApp.alert());
        // After the three refusals the screen stays open, the server keeps the old password and
        // the app's stored expiry is still in the past.
        assertFalse(screen.isFinishing());
        assertEquals("emma70", TestApp.server().user(EMMA).get("Pass").getAsString());
        assertTrue(((Quavovel) RuntimeEnvironment.getApplication()).getApplicationData().USER_SCAD_PWD().getTime() < System.currentTimeMillis());
    }
}
