package com.raltalix.quavovel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltalix.quavovel.activities.LoginActivity;
import com.raltalix.quavovel.activities.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import server.EventServer;

/**
 * Test helpers: one event server stand-in for the whole run, the launcher's path and the login, and waiting for
 * the app's background work.
 */
public final class TestApp {

    private static EventServer server;

    private TestApp() {
    }

    /** The stand-in, started once, with the app's setting pointed at it. */
    public static synchronized EventServer server() {
        if (server == null) {
            try {
                server = EventServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("quavovel.server", server.url());
        }
        return server;
    }

    /**
     * The launcher's path: Splash asks the push question (answered yes), syncs the event and starts the next
     * screen, whose intent this returns.
     */
    public static Intent startFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        return next[0];
    }

    /** Logs the user in through LoginActivity, as a user does, and waits until the screen goes on. */
    public static void logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edUsername)).setText(user);
        ((EditText) login.findViewById(R.id.edPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(idleUntil(login::isFinishing));
    }

    /** The first view under view whose text, trimmed, is the given text; null when there is none. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper, letting the app's threads post back, until the condition holds (10 s at most). */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
