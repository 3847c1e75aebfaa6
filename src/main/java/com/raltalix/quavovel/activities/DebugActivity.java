package com.raltalix.quavovel.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The side menu's debug entry (debug builds only): the app's ids, its version and server, and the
 * stored preferences (decrypted where they are stored encrypted; passwords and cookies masked).
 */
public class DebugActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_debug);

        ((TextView) findViewById(R.id.tvDebug)).setText(buildDebugText());

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }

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

        sb.append("\n").append(getString(R.string.debug_preferences)).append("\n");
        Map<String, ?> all = getSharedPreferences(ApplicationData_V2.PREFERENCE_NAME, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(all).entrySet()) {
            String key = e.getKey().toLowerCase(Locale.ROOT);
            Object value = e.getValue();
            if (key.contains("pass") || key.contains("cookie")) {
                value = "******";
            } else if (value instanceof String) {
                try {
                    value = Utility.loadUserPreference(this, e.getKey());
                } catch (Exception notEncrypted) {
                    // stored in clear: shown as it is
                }
            }
            riga(sb, e.getKey(), value);
        }
        return sb.toString();
    }

    private static void riga(StringBuilder sb, String nome, Object valore) {
        sb.append(nome).append(": ").append(valore).append("\n");
    }
}
