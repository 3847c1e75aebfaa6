/*
 * Shows a read-only page of diagnostic values. onCreate inflates the layout, puts the text built
 * by buildDebugText into a single TextView, and then applies the app font across the window.
 */
package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;

/**
 * The side menu's debug entry (debug builds only): the app's ids, its version and server.
 */
public class DebugActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_debug);

        ((TextView) findViewById(R.id.tvDebug)).setText(buildDebugText());

        // The font is applied last, after the content view exists and the text is set, starting
        // from the window's root view.
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }

    /**
     * Each value becomes one "name: value" line, in the fixed order below; a null value prints as
     * "null", because StringBuilder.append(Object) renders null that way.
     */
    private String buildDebugText() {
        ApplicationData_V2 data = getApplicationData();
        StringBuilder sb = new StringBuilder();
        riga(sb, "Version", Utility.getAppFullVersion(this));
        riga(sb, "Package", getPackageName());
        riga(sb, "Server", ApplicationData_V2.BASE_URL);
        riga(sb, "ID_EVENTO", data.ID_EVENTO());
        riga(sb, "ID_CLIENTE", data.ID_CLIENTE());
        riga(sb, "ID_USER", data.ID_USER());
        riga(sb, "USER", data.USER());
        riga(sb, "GROUPS", data.GROUPS());
        riga(sb, "LINGUA", data.LINGUA);
        riga(sb, "DEVICE_ID", data.DEVICE_ID());
        riga(sb, "PUSH_DEVICE_ID", Preferences.instance(this).pushClientDeviceId());
        return sb.toString();
    }

    /**
     * Every line ends with a newline, so the returned text always has a trailing newline.
     */
    private static void riga(StringBuilder sb, String nome, Object valore) {
        sb.append(nome).append(": ").append(valore).append("\n");
    }
}
