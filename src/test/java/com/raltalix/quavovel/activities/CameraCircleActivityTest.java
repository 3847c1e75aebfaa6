/*
 * Drives the check-in camera end to end. A logged-in user with a shadowed front camera and granted
 * permissions takes a photo, and the preview screen answers with accept or retake. Accepting saves
 * a square crop under the file name passed in the intent and starts the S3 transfer service. The
 * test then marks that transfer complete through the SDK's internal status updater and checks the
 * picture URL stored locally and on the server. With the server stopped, it checks the error toast
 * instead. Retake closes the camera with no upload.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.gson.JsonObject;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class CameraCircleActivityTest {

    /**
     * Passed to the camera as SAVE_FILE_NAME. The saved file and the end of the expected S3 URL
     * must both carry this same name.
     */
    private static final String NAME = "checkin_5001.jpg";

    /**
     * Both fields are set fresh by openTheCamera before every test.
     */
    private Quavovel app;
    private CameraCircleActivity camera;

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** A logged-in user with a front camera, whose permissions are granted, on the check-in camera. */
    @Before
    public void openTheCamera() throws Exception {
        // as the splash does: push set up, the user logged in, the event synced
        app = TestApp.loginAndSync("alice@example.com", "alice70");

        // Camera id 0 is registered as front-facing, mounted at 270 degrees, so the activity finds
        // a camera to open under Robolectric.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // Permissions are granted before the activity is built, so any check it makes during setup
        // already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera = Robolectric.buildActivity(CameraCircleActivity.class,
                new Intent(app, CameraCircleActivity.class).putExtra(CameraCircleActivity.SAVE_FILE_NAME, NAME))
                .setup().get();
    }

    /** Takes the photo and answers the preview with its button; returns the preview's request. */
    private ShadowActivity.IntentForResult shootAndAnswer(int button) {
        // The capture button takes the photo, and the camera hands it to the preview screen for a
        // result.
        camera.findViewById(R.id.ba_capture).performClick();
        ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(PreviewImageWithOverlayActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1001, request.requestCode);

        // The preview is built from the very intent the camera sent, so it gets the same data and
        // extras.
        PreviewImageWithOverlayActivity preview = Robolectric.buildActivity(PreviewImageWithOverlayActivity.class,
                request.intent).setup().get();
        // The button is btn_accept or btn_retake. The preview must finish with a result for the
        // camera to react.
        preview.findViewById(button).performClick();
        assertTrue(preview.isFinishing());
        // Feeds the preview's result code and intent back to the camera, as the framework would on
        // return.
        shadowOf(camera).receiveResult(request.intent, shadowOf(preview).getResultCode(),
                shadowOf(preview).getResultIntent());
        return request;
    }

    /** S3 is out of reach here: the test plays its transfer service and reports the upload complete. */
    private void s3Completes(Intent transfer) throws Exception {
        // TransferDBUtil and TransferStatusUpdater are not public in the SDK's transferutility
        // package. Their class names are built from TransferService's package so that reflection
        // can reach them.
        String pkg = TransferService.class.getPackage().getName();
        Class<?> dbUtil = Class.forName(pkg + ".TransferDBUtil");
        Class<?> updater = Class.forName(pkg + ".TransferStatusUpdater");
        Constructor<?> newDbUtil = dbUtil.getDeclaredConstructor(Context.class);
        Constructor<?> newUpdater = updater.getDeclaredConstructor(dbUtil);
        Method updateState = updater.getDeclaredMethod("updateState", int.class, TransferState.class);
        // setAccessible lets the test call the non-public constructors and updateState.
        newDbUtil.setAccessible(true);
        newUpdater.setAccessible(true);
        updateState.setAccessible(true);
        // Uses the transfer id from the service intent's "id" extra (-1 when absent) and sets its
        // state to COMPLETED, so the camera sees the upload as finished.
        updateState.invoke(newUpdater.newInstance(newDbUtil.newInstance(app)), transfer.getIntExtra("id", -1),
                TransferState.COMPLETED);
    }

    @Test
    public void handsThePhotoToThePreviewAndAcceptingReturnsWithTheFileSaved() throws Exception {
        ShadowActivity.IntentForResult request = shootAndAnswer(R.id.btn_accept);

        // the photo is saved under the given name, cropped square
        File photo = new File(request.intent.getData().getPath());
        assertEquals(NAME, photo.getName());
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // Equal width and height show the photo was cropped square.
        assertEquals(saved.getWidth(), saved.getHeight());

        // and uploaded to the check-in folder of the event
        Intent transfer = shadowOf(app).getNextStartedService();
        assertEquals(TransferService.class.getName(), transfer.getComponent().getClassName());
        s3Completes(transfer);

        // Waits, since the camera finishes only after the completed transfer has been handled.
        assertTrue(TestApp.idleUntil(camera::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String url = "https://s3-eu-west-1.amazonaws.com/quavovel/917/Foto/CheckIn/" + NAME;
        assertEquals(url, app.getApplicationData().USER_FULL().getCheckInPictureUrl());
        // The URL is sent to the server separately, so the test polls the server's user record for
        // PictureUrlCheckIn.
        assertTrue(TestApp.idleUntil(() -> {
            JsonObject alice = TestApp.server().user("alice@example.com");
            return alice.has("PictureUrlCheckIn") && url.equals(alice.get("PictureUrlCheckIn").getAsString());
        }));
    }

    @Test
    public void aPhotoUrlTheServerDoesNotGetIsReported() throws Exception {
        shootAndAnswer(R.id.btn_accept);
        EventServer server = TestApp.server();
        // The server is stopped after the photo is accepted but before the upload completes, so
        // only the request that saves the URL fails.
        server.stop();
        try {
            s3Completes(shadowOf(app).getNextStartedService());
            assertTrue(TestApp.idleUntil(() -> app.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            server.restart();
        }
    }

    @Test
    public void retakeClosesTheCameraWithoutUploading() {
        shootAndAnswer(R.id.btn_retake);

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        // Null means retake started no transfer service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
