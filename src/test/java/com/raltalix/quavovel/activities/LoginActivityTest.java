/*
 * Tests of the login screen against the test server, using TestApp helpers to run the splash and
 * to fill in and submit the form. A valid login finishes the login screen and hands back to the
 * splash, which then routes to home with the user's id stored in the application data. A wrong
 * password or an empty field keeps the login screen open with an alert, starts nothing and leaves
 * the stored user id at zero.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void startServer() {
        // Makes sure the test server exists before any login request is sent.
        TestApp.server();
    }

    /**
     * Fails the test if no alert message is reported while idling. Otherwise it returns the
     * reported text for comparison with a string resource.
     */
    private static String alertAfter(LoginActivity login) {
        // the login's wait dialog shows first: the alert is the dialog after it
        assertTrue(TestApp.idleUntil(() -> TestApp.alert() != null));
        return TestApp.alert();
    }

    @Test
    public void loginWithAStandInUserOpensHomeLoggedIn() {
        // Before any login, the splash, run with no intent, already routes to home.
        assertEquals(HomeActivity.class.getName(), TestApp.splash(null).getComponent().getClassName());
        LoginActivity login = TestApp.login("alice@example.com", "alice70");
        // The login completes in the background, so the test idles until the screen is finishing.
        assertTrue(TestApp.idleUntil(login::isFinishing));

        // A successful login goes back through the splash rather than straight to home. The splash
        // is then run again with that intent.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        Intent home = TestApp.splash(next);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Quavovel app = (Quavovel) RuntimeEnvironment.getApplication();
        // 5001 is the id the server gives this account. The drawer label checks that home shows
        // that user's full name.
        assertEquals(5001, app.getApplicationData().ID_USER());
        assertEquals("Alice Walker", ((TextView) activity.findViewById(R.id.left_drawer_user_name)).getText().toString());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldStaysOnLoginWithTheScreensMessage() {
        TestApp.splash(null);
        LoginActivity login = TestApp.login("alice@example.com", "wrong70");
        // A wrong password gives the login_error message, the screen does not finish and no next
        // screen is started.
        assertEquals(login.getString(R.string.login_error), alertAfter(login));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        login = TestApp.login("alice@example.com", "");
        // An empty password gives a different message, user_pass_required.
        assertEquals(login.getString(R.string.user_pass_required), alertAfter(login));
        assertFalse(login.isFinishing());
        // Zero in the application data means no user was stored by either failed attempt.
        assertEquals(0, ((Quavovel) RuntimeEnvironment.getApplication()).getApplicationData().ID_USER());
    }
}
