/*
 * Follows Home's Torch button into the flash screen. The torch switch must stay disabled until
 * camera permission is granted, then turn on with the object's message shown, and turn off once
 * the main looper's clock passes the light's duration. Permission is granted through the shadow
 * application and reported by calling the activity's result callback directly, since no real
 * permission dialog is answered under Robolectric.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.utils.PermissionsUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Test
    public void homesTorchWaitsForTheCameraThenLightsWithTheObjectsMessageAndGoesOffAfterItsDuration() throws Exception {
        // Login and sync load the event whose Home has a Torch function.
        Quavovel app = TestApp.loginAndSync("alice@example.com", "alice70");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View button = TestApp.findText(home.getWindow().getDecorView(), "Torch");
        assertNotNull(button);
        // Parents are walked until one has a click listener, the button that wraps the label.
        while (!button.hasOnClickListeners()) {
            button = (View) button.getParent();
        }
        button.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), next.getComponent().getClassName());

        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class, next).setup().get();
        Switch torch = (Switch) flash.findViewById(R.id.flash_switch);
        assertEquals("Raise your phone for the anniversary toast!", ((TextView) flash.findViewById(R.id.flash_text)).getText().toString());
        // A second of real time is idled so any delayed enabling would have run; without the
        // permission the switch must still be disabled.
        long end = System.currentTimeMillis() + 1000;
        TestApp.idleUntil(() -> System.currentTimeMillis() > end);
        assertFalse(torch.isEnabled());

        // Granting on the shadow makes later permission checks pass; the callback then tells the
        // screen that the request with the flash request code succeeded.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        flash.onRequestPermissionsResult(PermissionsUtils.REQUEST_CODE_FOR_PERMISSIONS_FLASH,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(TestApp.idleUntil(torch::isChecked));
        assertTrue(torch.isEnabled());

        // Moving the main looper's clock on by 30 seconds runs the scheduled switch-off, so the
        // object's duration must fit within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(torch.isChecked());
    }
}
