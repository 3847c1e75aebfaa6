package com.raltalix.quavovel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import server.EventServer;

/** Test helpers: one event server stand-in for the whole run, and waiting for the app's background work. */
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
