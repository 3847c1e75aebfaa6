package com.raltalix.quavovel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltalix.quavovel.activities.LoginActivity;
import com.raltalix.quavovel.activities.SplashActivity;
import com.raltalix.quavovel.domain.services.EvtUserService;
import com.raltalix.quavovel.synchro.ContentDownloader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import device.Phone;
import server.EventServer;

/**
 * Test helpers: one event server stand-in for the whole run, the launcher's path and the login, and waiting for
 * the app's background work.
 */
public final class TestApp {

    /**
     * One server for the whole run, shared by every test class; creation is guarded by the
     * synchronized server().
     */
    private static EventServer server;

    private TestApp() {
    }

    /** The stand-in, started once, with the app's setting pointed at it. */
    public static synchronized EventServer server() {
        // When the start throws, nothing is stored and the property is not set, so the next call
        // tries to start again.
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
     * screen, whose intent this returns. The manifest's providers are created first, as a device does at start.
     */
    public static Intent startFromSplash() {
        Context app = RuntimeEnvironment.getApplication();
        try {
            // Robolectric keeps library classes, and so the lifecycle library's process-wide state, from test to
            // test: it starts over here, as each launch on a device is a new process
            ((AtomicBoolean) ReflectionHelpers.getStaticField(Class.forName("android.arch.lifecycle.LifecycleDispatcher"),
                    "sInitialized")).set(false);
            // These counters and flags get the values a newly created ProcessLifecycleOwner holds,
            // so the splash's start is seen as the process coming to the foreground.
            ReflectionHelpers.setField(ProcessLifecycleOwner.get(), "mStartedCounter", 0);
            ReflectionHelpers.setField(ProcessLifecycleOwner.get(), "mResumedCounter", 0);
            ReflectionHelpers.setField(ProcessLifecycleOwner.get(), "mPauseSent", true);
            ReflectionHelpers.setField(ProcessLifecycleOwner.get(), "mStopSent", true);
            // Providers come before the first activity, as on a device, since the splash may rely
            // on what they set up.
            Phone.createProviders(app);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This fails the test when no push question appears within the 10 s of idleUntil.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The array holds the intent because the lambda can only capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the same call
        // that tests it; a second call would give the next intent or null.
        assertTrue(idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        return next[0];
    }

    /** The event synced from the stand-in, as the splash screen does. */
    public static Quavovel sync() {
        Quavovel app = (Quavovel) RuntimeEnvironment.getApplication();
        ContentDownloader.downloadAll(app, false, true);
        return app;
    }

    /**
     * As the splash screen does: push set up, the user logged in through the login service (as LoginActivity
     * does), then the event synced for that user.
     */
    public static Quavovel loginAndSync(String user, String password) throws Exception {
        Quavovel app = (Quavovel) RuntimeEnvironment.getApplication();
        app.initPushProvider();
        app.getService(EvtUserService.class).login(user, password, Utility.getDeviceId(app), true);
        return sync();
    }

    /** Splash with this intent (answering the push question when asked) and the screen it starts. */
    public static Intent splash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Either the push question or a started screen may come first. The button is tapped only
        // when no screen was started, and peek leaves the intent queued for the wait below.
        if (idleUntil(() -> ShadowDialog.getLatestDialog() != null || shadowOf(splash).peekNextStartedActivity() != null)
                && shadowOf(splash).peekNextStartedActivity() == null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        return next[0];
    }

    /** LoginActivity with the user and password typed and Log in tapped. */
    public static LoginActivity login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edUsername)).setText(user);
        ((EditText) login.findViewById(R.id.edPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Logs the user in through LoginActivity, as a user does, and waits until the screen goes on. */
    public static void logIn(String user, String password) {
        // isFinishing turns true once the login succeeds and the screen moves on; a failed login
        // leaves it false and fails after 10 s.
        assertTrue(idleUntil(login(user, password)::isFinishing));
    }

    /** The message of the alert on screen (not a progress dialog), or null. */
    public static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is left out explicitly; a dismissed
        // alert also counts as none.
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The first view under view whose text, trimmed, is the given text; null when there is none. */
    public static View findText(View view, String text) {
        // The search is depth first with the parent before its children; text must not be null, or
        // equals throws.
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

    /** The non-blank texts of the visible views under view, in order, added to into. */
    public static void collectTexts(View view, List<String> into) {
        // An invisible or gone view hides its whole subtree, so its children are skipped even when
        // they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && !((TextView) view).getText().toString().trim().isEmpty())
            into.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), into);
    }

    /** Runs the main looper, letting the app's threads post back, until the condition holds (10 s at most). */
    public static boolean idleUntil(BooleanSupplier condition) {
        // The deadline uses the wall clock, because the background threads run in real time and
        // not on Robolectric's clock.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle runs what the app's threads posted to the main thread; the sleep below gives
            // those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt is restored and the call reports false, the same as a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
