/*
 * Turns the device's camera flash into a torch, either steady or blinking, using settings taken
 * from the stored object list for the type id passed in the intent. onCreate loads duration,
 * frequency, message and an optional URL. readConfiguration checks that URL in the background and,
 * on success, enables the switch and calls accendi. accendi starts a worker thread that drives the
 * legacy Camera API. spegni, reached from the switch, the auto-off timer or onStop, halts that
 * worker by bumping a generation counter under mCameraLock, and a light-up that finishes while the
 * activity is stopped is held until onStart.
 */
package com.raltalix.quavovel.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import org.json.JSONObject;

public class FlashActivity extends DeaActivity {
    private Handler mHandler;
    private TextView mFlashText;
    private Switch mFlashSwitch;
    private Camera mCamera;
    private boolean mAcceso;
    private int mDuration;
    private int mFrequency;

    private String mMessage;
    private String mUrl;

    CaptureRequest.Builder mBuilder;

    CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;

    private static final int PERMISSION_REQUEST_CODE = 101;


    /**
     * Posted by accendi with mDuration as the delay, so a DURATION of 10 turns the light off after
     * 10000 ms; spegni removes it so a stale timer cannot end a later session.
     */
    private Runnable mFlashPolling = new Runnable() {

        @Override
        public void run() {
            spegni();
        }
    };
    /**
     * Keeps the blinking loop going and is cleared by spegni; the worker itself sets it to true
     * when it starts, so the loop also tests mGeneration to stop after spegni.
     */
    private boolean mFlash;
    /**
     * Session counter: each worker captures it at start and stops, or discards its camera, once
     * spegni has incremented it; volatile so worker threads see the UI thread's increment.
     */
    private volatile int mGeneration;
    /**
     * Guards mCamera together with mGeneration, so a steady worker either publishes its camera
     * before spegni runs and spegni releases it, or sees the new generation and releases the
     * camera itself.
     */
    private final Object mCameraLock = new Object();
    /**
     * Most recent worker thread; the next worker joins it before touching the camera.
     */
    private Thread mWorker;
    /**
     * Set between onStop and onStart; a configuration read that succeeds in that window sets
     * mAccendiPending instead of lighting the flash, and onStart then calls accendi.
     */
    private boolean mStopped;
    private boolean mAccendiPending;


    /**
     * Camera2 open callback: builds a manual-template request with auto-exposure on and torch
     * flash mode, aims it at one Surface over a SurfaceTexture, and opens a session whose callback
     * starts the request repeating.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class MyStateCallback extends CameraDevice.StateCallback {

        /**
         * Keeps a size only if it is no larger in both width and height than the current choice;
         * for 1920x1080, 640x480, 320x240 the result is 320x240, and a size that is smaller in
         * only one dimension is passed over.
         */
        private Size getSmallestSize(String cameraId) throws CameraAccessException {
            final CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
            if (outputSizes == null || outputSizes.length == 0) {
                throw new IllegalStateException(
                        "Camera " + cameraId + "doesn't support any outputSize.");
            }
            Size chosen = outputSizes[0];
            for (Size s : outputSizes) {
                if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                    chosen = s;
                }
            }
            return chosen;
        }

        @Override
        public void onOpened(CameraDevice camera) {

            mCameraDevice = camera;
            try {
                mBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_MANUAL);
                mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

                List<Surface> surfaces = new ArrayList<>();
                // The texture only gives the session an output target, so it is sized to the
                // smallest supported buffer.
                SurfaceTexture st = new SurfaceTexture(1);
                Size smallestSize = getSmallestSize(mCameraDevice.getId());
                st.setDefaultBufferSize(smallestSize.getWidth(), smallestSize.getHeight());
                Surface surface = new Surface(st);
                surfaces.add(surface);
                mBuilder.addTarget(surface);
                // With a null handler, session callbacks arrive on the calling thread's looper.
                mCameraDevice.createCaptureSession(surfaces, new MyCameraCaptureSessionStateCallback(), null);

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {

        }

        @Override
        public void onError(CameraDevice camera, int error) {

        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class MyCameraCaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            mSession = session;
            try {

                // A repeating request keeps torch mode applied for as long as the session stays
                // open.
                mSession.setRepeatingRequest(mBuilder.build(), null, null);


            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_flash);

        Long idTipoOggetto=getIntent().getLongExtra("IdTipoOggetto", 0);
        List<Map<String, Object>> liste= getQuavovelContext().getApplicationData().findTipoOggettoById(idTipoOggetto).getOggetti();
        // Settings come from the first entry whose IdTipoOggetto value does not equal the
        // requested Long; entries that compare equal are skipped. If no entry qualifies, the
        // fields keep their defaults.
        for(int i =0; i<liste.size();i++) {
            if (liste.get(i).get("IdTipoOggetto").equals(idTipoOggetto)) {
            }
            else {
                // Reset first, so absent keys mean 0 ms and an empty string; values are in
                // seconds, so DURATION 5 becomes 5000 ms and FREQUENCY 2 becomes a 2000 ms blink
                // period.
                mDuration=mFrequency= 0;
                mMessage = mUrl = "";
                if (liste.get(i).containsKey("DURATION"))
                    mDuration = Integer.parseInt(liste.get(i).get("DURATION").toString()) * 1000;
                if (liste.get(i).containsKey("FREQUENCY"))
                    mFrequency = Integer.parseInt(liste.get(i).get("FREQUENCY").toString()) * 1000;
                if (liste.get(i).containsKey("MESSAGE"))
                    mMessage = liste.get(i).get("MESSAGE").toString();
                if (liste.get(i).containsKey("URL"))
                    mUrl = liste.get(i).get("URL").toString();
                break;
            }
        }
        mHandler = new Handler();
        mFlashText = (TextView) findViewById(R.id.flash_text);
        mFlashSwitch = (Switch) findViewById(R.id.flash_switch);
        // Disabled until readConfiguration succeeds, so the torch cannot be toggled before the URL
        // check passes.
        mFlashSwitch.setEnabled(false);
        mFlashText.setText(mMessage);
        mFlashText.setKeepScreenOn(true);
        mFlashSwitch.setOnCheckedChangeListener(mChangeListener);

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        // When the permission is already granted the configuration is read now; otherwise it is
        // read only from onRequestPermissionsResult after a grant.
        if (PermissionsUtils.checkForPermissionsFlash(this)){
            readConfiguration();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStopped = false;
        if (mAccendiPending) {
            mAccendiPending = false;
            accendi();
        }
    }

    @Override
    protected void onStop() {
        mStopped = true;
        // The flag is set before turning the light off, so a configuration result that arrives
        // later defers the light-up instead of relighting off screen.
        spegni();
        super.onStop();
    }


    /**
     * Returns the first back-facing camera, and falls back to index 0 when none is found.
     */
    private int getBackCameraId() {
        int cameraId = -1;
        // Search for the first back facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            cameraId = 0;
        }
        return cameraId;
    }

    @SuppressWarnings("deprecation")
    private void readConfiguration() {
        AsyncTask<Void, Boolean, Boolean> task = new AsyncTask<Void, Boolean, Boolean>() {

            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                this.progress = ProgressDialog.show(FlashActivity.this,
                        getResources().getString(R.string.app_name), FlashActivity.this.getResources().getString(R.string.download_data));
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Without a URL the flash is allowed. With one, success needs a network connection
                // and a JSON body whose status is 1; a missing status key, any other value or any
                // exception leaves it false.
                boolean success = true;
                if (mUrl != null && !mUrl.isEmpty()) {
                    success = false;

                    if (IoUtils.isNetworkConnected(getApplicationContext())) {
                        try {
                            String js =
                                    ServiceFactory.getHttpClient().newCall(new Request.Builder().url(mUrl).build()).execute().body().string();
                            JSONObject json = new JSONObject(js);
                            if (json.has("status")) {
                                success = json.getInt("status") == 1;
                            }
                        } catch (Exception e) {
                            success = false;
                        }
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                mFlashSwitch.setEnabled(success);
                if (success) {
                    if (mStopped)
                        mAccendiPending = true;
                    else
                        accendi();
                }
                progress.dismiss();
            }
        };
        task.execute();
    }


    private CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Toggles on mAcceso rather than isChecked, because accendi and spegni set the checked
            // state themselves with this listener detached.
            if (mAcceso)
                spegni();
            else
                accendi();

        }
    };

    @SuppressWarnings("deprecation")
    void accendi() {
        // Captured on the UI thread, so the worker compares against the generation that was
        // current when this light-up began.
        final int generation = mGeneration;
        final Thread previous = mWorker;
        mWorker = new Thread(new Runnable() {

            @Override
            public void run() {
                if (previous != null) {
                    // Waits until the previous worker has finished opening or releasing the camera
                    // before opening it again; an interrupt just ends the wait.
                    try{previous.join();}catch(InterruptedException e){}
                }
                // Frequency 0 means a steady light: open the back camera in torch mode and hand it
                // to spegni through mCamera.
                if (mFrequency==0){
                    int cameraIndex = getBackCameraId();
                    Camera c = Camera.open(cameraIndex);
                    Camera.Parameters p;
                    p = c.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    c.setParameters(p);
                    c.startPreview();
                    synchronized (mCameraLock) {
                        // If spegni ran while the camera was opening, the generation no longer
                        // matches, and this worker stops and releases the camera itself.
                        if (generation == mGeneration) {
                            mCamera = c;
                            return;
                        }
                    }
                    c.stopPreview();
                    c.release();
                }
                else{
                // Blinking: each cycle opens the default camera, holds torch for half the period
                // and releases it for the other half, so FREQUENCY 2 gives 1000 ms on and 1000 ms
                // off.
                mFlash=true;
                while (mFlash && generation == mGeneration) {
                    Camera c = Camera.open();
                    Camera.Parameters p;
                    p = c.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    c.setParameters(p);
                    c.startPreview();
                    try{Thread.sleep(mFrequency/2);}catch(Exception e){}
                    c.stopPreview();
                    c.release();
                    try{Thread.sleep(mFrequency/2);}catch(Exception e){}
                }
                }
            }
        });
        mWorker.start();
        // Only a positive duration schedules the automatic spegni; with 0 the light stays on until
        // toggled.
        if (mDuration > 0)
            mHandler.postDelayed(mFlashPolling, mDuration);
        // Detaching the listener keeps setChecked from calling onCheckedChanged, which would
        // otherwise call spegni at once.
        mFlashSwitch.setOnCheckedChangeListener(null);
        mFlashSwitch.setChecked(true);
        mFlashSwitch.setOnCheckedChangeListener(mChangeListener);
        mAcceso = true;
    }

    @SuppressWarnings("deprecation")
    void spegni() {
        mHandler.removeCallbacks(mFlashPolling);
        synchronized (mCameraLock) {
            // Incrementing under the lock stops a running blink loop at its next check, and makes
            // a steady worker that is still opening the camera release it itself.
            mGeneration++;
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
        mFlash=false;
        mAcceso = false;
        mFlashSwitch.setOnCheckedChangeListener(null);
        mFlashSwitch.setChecked(false);
        mFlashSwitch.setOnCheckedChangeListener(mChangeListener);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PermissionsUtils.REQUEST_CODE_FOR_PERMISSIONS_FLASH:
                // Only the first grant result is checked; on a grant, the configuration read that
                // onCreate skipped runs now.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    readConfiguration();
                }
                break;
        }
    }

}
