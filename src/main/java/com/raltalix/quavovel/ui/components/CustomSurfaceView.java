package com.raltalix.quavovel.ui.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview surface that picks a camera, sizes the preview to the screen, and saves or
 * returns rotated photos.
 */
public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The overlay's height is this fraction of the photo's height; for example a 2000 pixel tall
     * photo gets a 1000 pixel overlay.
     */
    public static final float RAPPORTO_OVERLAY_FOTO = 0.5f;
    private List<Integer> mListCameras;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private int mCurrenteCameraIdx;
    private OnSetPreviewSize mSetPreviewSizeHandler;
    private Camera.Size mPreviewSize;
    private Point mScreenSize;
    private int mOrgCameraOrientation;

    public CustomSurfaceView(Context pContext, AttributeSet attrs, int defStyle) {
        super(pContext, attrs, defStyle);
    }

    public CustomSurfaceView(Context pContext, AttributeSet attrs) {
        super(pContext, attrs);
    }

    public CustomSurfaceView(Context pContext) {
        super(pContext);
    }

    /**
     * Records the facing of each camera and makes the last front-facing camera current; with no
     * front camera it falls back to index 0.
     */
    private void findCameras() {

        int cameraCount = Camera.getNumberOfCameras();

        Camera.CameraInfo cInfo;

        for (int i = 0; i < cameraCount; i++) {

            cInfo = new Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, cInfo);

            // The list holds facing values, not camera ids.
            mListCameras.add(cInfo.facing);

            if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCurrenteCameraIdx = i;
            }
        }

        if (mCurrenteCameraIdx == -1)
            mCurrenteCameraIdx = 0;
    }

    private void setCameraDisplayOrientation(Activity pActivity, int pCameraId, android.hardware.Camera pCamera) {

        Camera.CameraInfo cInfo = new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(pCameraId, cInfo);

        Point screenSize = Utility.getDisplaySize(pActivity);

        int rotation = pActivity.getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;

        // The orientation is set only in portrait, with rotation 0 and a screen taller than wide;
        // otherwise mOrgCameraOrientation keeps its old value.
        if ((rotation == 0 || rotation == 180) && screenSize.y > screenSize.x) {

            int result;
            if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (cInfo.orientation + degrees) % 360;
                // Front cameras are mirrored, so the angle is reversed; for example a sensor
                // orientation of 270 gives 90.
                result = (360 - result) % 360;
            } else {
                result = (cInfo.orientation + degrees + 360) % 360;
            }

            // Stored so that rotateBitmap can turn captured photos by the sensor's orientation.
            mOrgCameraOrientation = cInfo.orientation;

            pCamera.setDisplayOrientation(result);
        }
    }

    /**
     * Returns the largest supported preview that fits within the given bounds, or null if none
     * fits.
     */
    private android.hardware.Camera.Size getBestPreviewSize(int pWidth, int pHeight, android.hardware.Camera.Parameters pParameters) {

        android.hardware.Camera.Size result = null;
        for (android.hardware.Camera.Size size : pParameters.getSupportedPreviewSizes()) {

            if (size.width <= pWidth && size.height <= pHeight) {

                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea)
                        result = size;
                }
            }
        }

        return result;
    }

    /**
     * Finds the cameras on first use, then opens the current one; any failure is printed and
     * leaves mCamera null.
     */
    private void initCamera(SurfaceHolder pHolder) {

        if (mCurrenteCameraIdx == -1)
            findCameras();

        try {
            // The argument is the camera id, which is the index into mListCameras.
            mCamera = android.hardware.Camera.open(mCurrenteCameraIdx);
            mCamera.setPreviewDisplay(pHolder);

            setCameraDisplayOrientation((Activity) getContext(), mCurrenteCameraIdx, mCamera);
        } catch (Exception e) {
            e.printStackTrace();
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder pHolder) {
    }

    private void startCameraPreview() {

        if (mCamera == null)
            return;

        Camera.Parameters parameters = mCamera.getParameters();
        // startCameraPreview assumes a size was found; a null result would fail on the width read
        // further down.
        mPreviewSize = getBestPreviewSize(mScreenSize.x, mScreenSize.y, parameters);

        // The handler receives the size before it is applied, so a layout can match the preview's
        // aspect ratio.
        if (mSetPreviewSizeHandler != null)
            mSetPreviewSizeHandler.done(mPreviewSize);

        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        mCamera.setParameters(parameters);
        mCamera.startPreview();
    }

    /**
     * Resets the camera list and index on every call; pForceInit opens the camera at once instead
     * of waiting for a surface callback.
     */
    public void startPreview(Point pScreenSize, boolean pForceInit, OnSetPreviewSize pPreviewSizeResult) {

        mSetPreviewSizeHandler = pPreviewSizeResult;
        mScreenSize = pScreenSize;

        mListCameras = new ArrayList<Integer>();
        mCurrenteCameraIdx = -1;

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        if (pForceInit)
            surfaceChanged(mSurfaceHolder, 0, 0, 0);

    }

    public void switchCamera() {

        releaseCamera();

        // Moves to the next camera and wraps to the first after the last one.
        mCurrenteCameraIdx++;

        if (mCurrenteCameraIdx == mListCameras.size())
            mCurrenteCameraIdx = 0;

        initCamera(mSurfaceHolder);
        startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder pHolder, int pFormat, int pWidth, int pHeight) {

        releaseCamera();

        initCamera(pHolder);

        startCameraPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder pHolder) {
        releaseCamera();
    }

    /**
     * Stops the preview and releases the open camera, if any, and sets mCamera to null.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }


    public void takePicture(final Activity pAct, final PhotoTaken pResponseHandler) {

        android.hardware.Camera.PictureCallback mCall = new android.hardware.Camera.PictureCallback() {


            @Override
            public void onPictureTaken(byte[] pData, android.hardware.Camera pCamera) {

                try {

                    BitmapFactory.Options origOpt = new BitmapFactory.Options();
                    origOpt.inMutable = true;
                    // The decoded bitmap must be mutable because the overlay is drawn onto this
                    // same bitmap further down.
                    final Bitmap bitMapPictureOriginale = rotateBitmap(BitmapFactory.decodeByteArray(pData, 0, pData.length, origOpt));

                    //Add fotografia senza maschera
                    if (bitMapPictureOriginale == null) {
                        return;
                    }

                    File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    String nomeApplicazione = pAct.getString(R.string.app_name);
                    File dir = new File(sdCard, nomeApplicazione);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // File names use the current time in milliseconds, so two photos taken in the
                    // same millisecond would overwrite each other.
                    String nomeFile = String.format("IMG_%d.jpg", System.currentTimeMillis());
                    File outFile = new File(dir, nomeFile);
                    if (!outFile.exists()) {
                        outFile.createNewFile();
                    }

                    FileOutputStream fos = new FileOutputStream(outFile);
                    bitMapPictureOriginale.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();

                    // Read only the overlay's bounds
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;

                    BitmapFactory.decodeResource(getResources(), R.drawable.maschera_dito, opt);

                    //Check if portrait or landscape
                    float whRatio;

                    // The ratio is always short side over long side, at most 1, rounded to five
                    // decimals.
                    if (opt.outHeight < opt.outWidth) {
                        whRatio = (float) opt.outHeight / (float) opt.outWidth;
                        whRatio = Math.round(whRatio * 100000) / (float) 100000;
                    } else {
                        whRatio = (float) opt.outWidth / (float) opt.outHeight;
                        whRatio = Math.round(whRatio * 100000) / (float) 100000;
                    }

                    Bitmap overlayOriginale = BitmapFactory.decodeResource(getResources(), R.drawable.maschera_dito);

                    float newOverlayHeight = bitMapPictureOriginale.getHeight() * RAPPORTO_OVERLAY_FOTO;
                    // The overlay width follows its height times the ratio, which assumes the
                    // overlay is taller than wide.
                    int newOverlayWidth = Math.round(newOverlayHeight * whRatio);

                    Bitmap overlay = Bitmap.createScaledBitmap(overlayOriginale, newOverlayWidth, Math.round(newOverlayHeight), true);
                    Canvas overlayCanvas = new Canvas(bitMapPictureOriginale);

                    // The overlay is centred horizontally and sits on the bottom edge of the
                    // photo.
                    overlayCanvas.drawBitmap(overlay, bitMapPictureOriginale.getWidth() / 2 - overlay.getWidth() / 2, overlayCanvas.getHeight() - overlay.getHeight(), null);

                    //Add fotografia con mascherina
                    sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                    File originaliDirectory = new File(sdCard, nomeApplicazione);
                    if (!originaliDirectory.exists()) {
                        originaliDirectory.mkdirs();
                    }

                    nomeFile = String.format("IMG_%d_O.jpg", System.currentTimeMillis());
                    File overlayFile = new File(originaliDirectory, nomeFile);
                    if (!overlayFile.exists()) {
                        overlayFile.createNewFile();
                    }

                    // The second file holds the photo with the overlay drawn in; the first file
                    // was written before the overlay was added.
                    fos = new FileOutputStream(overlayFile);
                    bitMapPictureOriginale.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();

                    pResponseHandler.done(outFile, overlayFile);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        mCamera.takePicture(null, null, mCall);
    }

    public void takePhoto(final PhotoTakenV2 pResponseHandler) {

        android.hardware.Camera.PictureCallback mCall = new android.hardware.Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] pData, android.hardware.Camera pCamera) {

                Quavovel appContext = (Quavovel) getContext().getApplicationContext();
                // Creates a per-event folder, but the photo is passed back as a bitmap and never
                // written to it.
                File dir = new File(getContext().getFilesDir(), "" + appContext.getApplicationData().ID_EVENTO());

                if (!dir.exists())
                    dir.mkdirs();

                final Bitmap pictureOriginale = rotateBitmap(BitmapFactory.decodeByteArray(pData, 0, pData.length));
                pResponseHandler.done(pictureOriginale);
            }
        };

        mCamera.takePicture(null, null, mCall);
    }

    /**
     * Rotates by the saved sensor orientation and recycles the input when a new bitmap is made, so
     * callers must not use the bitmap they passed in.
     */
    public Bitmap rotateBitmap(Bitmap pBitmap) {

        Matrix m = new Matrix();
        m.setRotate(mOrgCameraOrientation);

        Bitmap rotated =
                Bitmap.createBitmap(pBitmap, 0, 0, pBitmap.getWidth(), pBitmap.getHeight(),
                        m, true);

        if (rotated != pBitmap)
            pBitmap.recycle();

        return rotated;
    }

    public interface OnSetPreviewSize {
        void done(android.hardware.Camera.Size pSize);
    }

    public interface PhotoTaken {
        void done(File pFile, File pFullFile);
    }

    public interface PhotoTakenV2 {
        void done(Bitmap pBitmap);
    }
}
