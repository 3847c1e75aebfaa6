/*
 * Robolectric tests of sign-in by QR code and of new-user registration. Each test boots the app
 * through the splash screen and then builds the sign-in screen, and choose() clicks the option
 * whose text matches a string resource. The QR test returns scanner results through receiveResult:
 * an unknown code must show an alert and start nothing, and a user's code must start the splash
 * screen with that user logged in. The registration test fills the profile form in field order and
 * checks the user stored by the server.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** Splash syncs the event (the push question answered); the side menu's Login then opens the sign-in choices. */
    private static SigninActivity signin() {
        // the sign-in screen starts the Facebook SDK, which asks Google Play services (not on this device) for the ad id
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        TestApp.startFromSplash();
        return Robolectric.buildActivity(SigninActivity.class).setup().get();
    }

    private static void choose(SigninActivity signin, int text) {
        ListView options = signin.findViewById(R.id.lvOptions);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Each row is built with getView so its description can be compared; performItemClick
            // then fires the list's item listener.
            View row = options.getAdapter().getView(i, null, options);
            if (((TextView) row.findViewById(R.id.tvSimpleDescrizione)).getText().toString().equals(signin.getString(text))) {
                options.performItemClick(row, i, options.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no option " + signin.getString(text));
    }

    @Test
    public void aUsersQrCodeLogsHimInAndAnUnknownCodeIsRefused() {
        SigninActivity signin = signin();
        // Camera permission is granted before choosing, and the scanner is expected to start right
        // away.
        shadowOf(signin.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choose(signin, R.string.signin_qrcode);
        Intent scan = shadowOf(signin).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is started with the "filtro" extra that restricts the codes it accepts.
        assertEquals("GOAPP_CHECKIN_USR", scan.getStringExtra("filtro"));

        // "B70_5001" must be refused with qrcode_no_user, and no activity may start.
        shadowOf(signin).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "B70_5001"));
        assertTrue(TestApp.idleUntil(() -> TestApp.alert() != null));
        assertEquals(signin.getString(R.string.qrcode_no_user), TestApp.alert());
        assertNull(shadowOf(signin).getNextStartedActivity());

        // the code MyQrActivity shows for Alice
        shadowOf(signin).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "GOAPP_CHECKIN_USR_917_5001"));
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (next[0] = shadowOf(signin).getNextStartedActivity()) != null));
        assertEquals(SplashActivity.class.getName(), next[0].getComponent().getClassName());
        Quavovel app = (Quavovel) RuntimeEnvironment.getApplication();
        // The accepted code logs in user 5001, whose login is the e-mail address.
        assertEquals(5001, app.getApplicationData().ID_USER());
        assertEquals("alice@example.com", app.getApplicationData().USER());
    }

    @Test
    public void aNewUserRegistersThroughTheProfileForm() {
        SigninActivity signin = signin();
        choose(signin, R.string.new_user);
        Intent next = shadowOf(signin).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        ViewGroup fields = profile.findViewById(R.id.llUserFields);
        assertTrue(TestApp.idleUntil(() -> fields.getChildCount() > 0));
        // Values are filled by index: each field row holds its EditText as child 1, and the first
        // and fifth values are the same e-mail address.
        String[] values = {"fiona@example.com", "fiona2025", "Fiona", "Grant", "fiona@example.com"};
        for (int i = 0; i < values.length; i++) {
            ((EditText) ((ViewGroup) fields.getChildAt(i)).getChildAt(1)).setText(values[i]);
        }
        profile.findViewById(R.id.btnConferma).performClick();
        // The form finishing is the sign that the registration call completed.
        assertTrue(TestApp.idleUntil(profile::isFinishing));

        JsonObject fiona = TestApp.server().user("fiona@example.com");
        assertEquals("fiona2025", fiona.get("Pass").getAsString());
        assertEquals("Grant", fiona.get("Cognome").getAsString());
        // The app's stored user id must equal the id the server assigned to the new account.
        assertEquals(fiona.get("Id").getAsLong(), ((Quavovel) RuntimeEnvironment.getApplication()).getApplicationData().ID_USER());
    }
}
