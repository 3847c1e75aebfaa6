/*
 * Tests the profile form against the event server for a user who came in through the splash and
 * login screens. Edited fields are saved and come back on the next load. A gallery picture passes
 * through the picture editor into a square header image. The registration form refuses a taken
 * username and accepts a new one, and required-field and e-mail checks stop a save. The form is a
 * LinearLayout of rows, each holding a label and a view that contains an EditText. Helpers find a
 * row's editor by its label and read an extra value by parameter id from the server's user JSON.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * The login of the seeded user whose server record these tests read and change.
     */
    private static final String EMMA = "emma@example.com";

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** Emma's profile as the data file has it, for the other tests. */
    @After
    public void restoreEmma() {
        JsonObject emma = TestApp.server().user(EMMA);
        // Only the organisation and the extra values are reset, the two things a successful save
        // in these tests changes.
        emma.addProperty("Azienda", "Bolton Press");
        emma.add("ExtraDati", new JsonArray());
    }

    /** Splash syncs the event (the push question answered), then Emma logs in through LoginActivity. */
    private static void startAndLogIn() {
        TestApp.startFromSplash();

        TestApp.logIn(EMMA, "emma70");
    }

    /** The profile screen once its fields are built. */
    private static ProfileActivity profile() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        LinearLayout fields = profile.findViewById(R.id.llUserFields);
        // The field rows are built after the screen starts, so the test waits for at least one.
        assertTrue(TestApp.idleUntil(() -> fields.getChildCount() > 0));
        return profile;
    }

    /** The editor of the profile field with this label (required fields end with "*"). */
    private static EditText field(ProfileActivity profile, String label) {
        ViewGroup fields = profile.findViewById(R.id.llUserFields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            ViewGroup field = (ViewGroup) fields.getChildAt(i);
            // The label is the row's first child. The "*" is stripped so required and optional
            // labels compare alike.
            if (((TextView) field.getChildAt(0)).getText().toString().replace("*", "").equals(label)) {
                // The editor may be wrapped inside the second child, so it is searched for
                // recursively.
                return editText(field.getChildAt(1));
            }
        }
        // Null when no label matches. A caller that then calls setText gets a
        // NullPointerException.
        return null;
    }

    /**
     * Returns the first EditText found depth-first, or null when the subtree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns null when no entry has that IdParametro.
     */
    private static String extra(JsonObject user, long idParametro) {
        for (JsonElement e : user.getAsJsonArray("ExtraDati")) {
            if (e.getAsJsonObject().get("IdParametro").getAsLong() == idParametro) {
                return e.getAsJsonObject().get("Value").getAsString();
            }
        }
        return null;
    }

    @Test
    public void aProfileFieldEditedAndSavedIsWhatTheStandInReturnsNext() {
        startAndLogIn();
        ProfileActivity profile = profile();
        assertEquals("Bolton Press", field(profile, "Organisation").getText().toString());
        // A logged-in user cannot change the username.
        assertFalse(field(profile, "Username").isEnabled());
        field(profile, "Organisation").setText("Bolton Evening News");
        field(profile, "Interests").setText("Mills and canals");
        profile.findViewById(R.id.btnConferma).performClick();
        assertTrue(TestApp.idleUntil(profile::isFinishing));

        JsonObject emma = TestApp.server().user(EMMA);
        assertEquals("Bolton Evening News", emma.get("Azienda").getAsString());
        // The Interests field is saved as the ExtraDati entry with parameter id 6.
        assertEquals("Mills and canals", extra(emma, 6));
        // A profile save leaves the stored password as it was.
        assertEquals("emma70", emma.get("Pass").getAsString());
        // A new screen loads the profile again, so it must show the saved values.
        ProfileActivity again = profile();
        assertEquals("Bolton Evening News", field(again, "Organisation").getText().toString());
        assertEquals("Mills and canals", field(again, "Interests").getText().toString());
    }

    @Test
    public void aPickedPictureGoesThroughTheEditorIntoTheProfileHeader() throws Exception {
        startAndLogIn();
        ProfileActivity profile = profile();
        // With no profile picture, the delete button is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.btnDeletePicture).getVisibility());
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.btnChangePicture).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs the work the click posted, so the chooser start is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());

        // the gallery answers with a picture (a 300 x 200 JPEG) whose stream arrives in two parts, as from a
        // provider that streams it: the first part is all that it reports available
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] bytes = jpeg.toByteArray();
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // SequenceInputStream.available() reports only the current part. For a 1001-byte JPEG, the
        // parts are 500 and 501 bytes, so a reader trusting available() would see only the first
        // 500.
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new SequenceInputStream(
                new ByteArrayInputStream(bytes, 0, bytes.length / 2),
                new ByteArrayInputStream(bytes, bytes.length / 2, bytes.length - bytes.length / 2)));
        // The gallery's answer carries the picked URI as its data.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent editor = shadowOf(profile).getNextStartedActivity();
        assertEquals(PictureEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor is given the path of the copied photo. The same file is read at the end to
        // check the result.
        String path = editor.getStringExtra(PictureEditorActivity.CURRENT_PHOTO_PATH);
        PictureEditorActivity edit = Robolectric.buildActivity(PictureEditorActivity.class, editor).setup().get();
        edit.findViewById(R.id.btnConferma).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The editor's result carries no data. The profile only needs the OK code to show the new
        // picture.
        shadowOf(profile).receiveResult(editor, Activity.RESULT_OK, null);
        // Once a picture is set, the delete button becomes visible.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnDeletePicture).getVisibility());
        Bitmap square = BitmapFactory.decodeFile(path);
        assertEquals(square.getWidth(), square.getHeight());
        // the whole picture came through: its last row is red too
        assertEquals(255, Color.red(square.getPixel(square.getWidth() / 2, square.getHeight() - 1)), 8);
    }

    @Test
    public void aUserRegisteredThroughTheFormLogsInAndATakenUserNameIsRefused() {
        // No login here, so the profile screen works as a registration form.
        TestApp.startFromSplash();
        ProfileActivity form = profile();
        // The username is set to one that already exists, so the server refuses it.
        field(form, "Username").setText(EMMA);
        field(form, "Password").setText("carl70");
        field(form, "First name").setText("Carl");
        field(form, "Last name").setText("Moss");
        field(form, "E-mail").setText("carl@example.com");
        form.findViewById(R.id.btnConferma).performClick();
        // The refusal arrives from the server after the click, so the test waits for the alert.
        assertTrue(TestApp.idleUntil(() -> TestApp.alert() != null));
        assertEquals("USER ALREADY EXISTS", TestApp.alert());
        assertFalse(form.isFinishing());
        // The existing user's first name is unchanged, so the refused registration overwrote
        // nothing.
        assertEquals("Emma", TestApp.server().user(EMMA).get("Nome").getAsString());

        // The alert is dismissed before retrying with a free username.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        field(form, "Username").setText("carl@example.com");
        form.findViewById(R.id.btnConferma).performClick();
        assertTrue(TestApp.idleUntil(form::isFinishing));
        // Logging in with the new credentials shows the account was created.
        TestApp.logIn("carl@example.com", "carl70");
    }

    @Test
    public void anEmptyRequiredFieldOrAWrongEmailIsNotSaved() {
        startAndLogIn();
        ProfileActivity profile = profile();
        field(profile, "Last name").setText("");
        profile.findViewById(R.id.btnConferma).performClick();
        // The alert is checked with no wait, so validation happens before any request is sent.
        assertEquals(profile.getString(R.string.required_field_message), TestApp.alert());

        field(profile, "Last name").setText("Clarke");
        field(profile, "E-mail").setText("emma.example.com");
        profile.findViewById(R.id.btnConferma).performClick();
        assertEquals(profile.getString(R.string.invalid_mail_field_message), TestApp.alert());
        assertFalse(profile.isFinishing());
        // The stored e-mail is unchanged because neither save went through.
        assertEquals("emma@example.com", TestApp.server().user(EMMA).get("Email").getAsString());
    }
}
