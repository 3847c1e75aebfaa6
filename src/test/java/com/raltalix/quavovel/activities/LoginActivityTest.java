package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** The launcher's path: Splash asks the push question, syncs the event and starts the next screen. */
    private static Intent splash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        if (TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null || shadowOf(splash).peekNextStartedActivity() != null)
                && shadowOf(splash).peekNextStartedActivity() == null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Intent[] next = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        return next[0];
    }

    private static LoginActivity login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edUsername)).setText(user);
        ((EditText) login.findViewById(R.id.edPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    private static String alertAfter(LoginActivity login) {
        assertTrue(TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loginWithAStandInUserOpensHomeLoggedIn() {
        assertEquals(HomeActivity.class.getName(), splash(null).getComponent().getClassName());
        LoginActivity login = login("alice@example.com", "alice70");
        assertTrue(TestApp.idleUntil(login::isFinishing));

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        Intent home = splash(next);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Quavovel app = (Quavovel) RuntimeEnvironment.getApplication();
        assertEquals(5001, app.getApplicationData().ID_USER());
        assertEquals("Alice Walker", ((TextView) activity.findViewById(R.id.left_drawer_user_name)).getText().toString());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldStaysOnLoginWithTheScreensMessage() {
        splash(null);
        LoginActivity login = login("alice@example.com", "wrong70");
        assertEquals(login.getString(R.string.login_error), alertAfter(login));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        login = login("alice@example.com", "");
        assertEquals(login.getString(R.string.user_pass_required), alertAfter(login));
        assertFalse(login.isFinishing());
        assertEquals(0, ((Quavovel) RuntimeEnvironment.getApplication()).getApplicationData().ID_USER());
    }
}
