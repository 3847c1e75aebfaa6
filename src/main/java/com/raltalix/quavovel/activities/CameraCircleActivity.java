/*
 * Takes a square photo behind a circular viewfinder, saves it as a JPEG in the cache, and lets the
 * user confirm it in PreviewImageWithOverlayActivity. It then uploads the photo to Amazon S3 and
 * records the resulting URL as the user's check-in picture. onCreate builds savePath from the
 * SAVE_FILE_NAME extra, and onStart starts the camera preview while passing the current permission
 * state. A grant under request code 4 restarts the preview. takePhotoAction crops the photo and
 * writes the file, then opens the preview with request 1001. onActivityResult uploads the file on
 * RESULT_OK, updates the image caches, saves the user on a background thread, and finishes with
 * RESULT_OK. Any other result finishes without setting one.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.gateways.AmazonS3Gateway;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.ui.components.CustomSurfaceView;
import com.raltalix.quavovel.ui.components.fontawesome.ButtonAwesome;
import com.raltalix.quavovel.utils.PermissionsUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraCircleActivity extends Activity {
    /**
     * Intent extra key that holds the file name inside the cache folder; a caller must supply it,
     * because a null child name makes the File constructor throw a NullPointerException.
     */
    public static final String SAVE_FILE_NAME = "SAVE_FILE_NAME";

    /**
     * Static, so its value is shared by every instance; the preview callback returns early when it
     * is true, and onStop resets it to false.
     */
    private static boolean isSet;

    /**
     * Target of the captured JPEG; the same file is read again for preview, upload and disk
     * caching.
     */
    private File savePath;

    private CustomSurfaceView csvPreview;
    private ButtonAwesome baCapture;
    private ImageView ivMirino = null;

    private RelativeLayout rlSurfaceView;


    private Quavovel getQuavovelContext() {

        return (Quavovel) this.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_circle);

        this.csvPreview = (CustomSurfaceView) this.findViewById(R.id.csv_preview);
        this.baCapture = (ButtonAwesome) this.findViewById(R.id.ba_capture);
        this.rlSurfaceView = (RelativeLayout) this.findViewById(R.id.surface_view_layout);

        File folder;
        // Files go in a per-event subfolder of the cache dir unless the config selects a single
        // event without QUAVOVEL_READY; then they go in the cache root.
        if (getQuavovelContext().getConfigConstants().QUAVOVEL_READY ||
                !getQuavovelContext().getConfigConstants().EVENTO_SINGOLO) {
            // The folder is named after the event id, for example cacheDir/123 when the event id
            // is 123.
            folder = new File(this.getCacheDir(), "" + getQuavovelContext().getApplicationData().ID_EVENTO());
        } else {
            folder = this.getCacheDir();
        }

        if (!folder.exists()) {
            folder.mkdirs();
        }
        String save_name = this.getIntent().getStringExtra(SAVE_FILE_NAME);
        this.savePath = new File(folder, save_name);

        this.setStyle();
    }

    private void setStyle() {

        GradientDrawable shape = new GradientDrawable();
        // The corner radius is 10dp converted to pixels, for example 20px at density 2.0.
        shape.setCornerRadius(10.0f * Utility.getDensity(this));
        shape.setColor(Color.LTGRAY);
        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.baCapture.setBackground(shape);
        } else {
            this.baCapture.setBackgroundDrawable(shape);
        }
        Utility.setTextViewColor(this.baCapture, Color.DKGRAY);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the activity becomes visible, so the preview restarts on every
        // return; CustomSurfaceView receives the permission state to decide how to start.
        if (PermissionsUtils.checkForPermissionsCamera(this)) {
            this.initSurfaceView(true);
        } else {
            this.initSurfaceView(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 4 is handled by checking the permission again instead of reading
            // grantResults; a denial does nothing.
            case 4: {
                if (PermissionsUtils.checkForPermissionsCamera(this)) {
                    this.initSurfaceView(true);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initSurfaceView(boolean isGranded) {

        final Point displaySize = Utility.getDisplaySize(this);

        this.csvPreview.startPreview(displaySize,isGranded,new CustomSurfaceView.OnSetPreviewSize() {

            @Override
            public void done(Camera.Size previewSize) {
                if(isSet)
                    return;
                int maxSize, minSize;

                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // The layout params take (width, height). In portrait with a taller display, a
                // 1280x720 preview gives width 720 and height 1280; in every other case it gives
                // 1280x720.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                    // if is vertical
                    if (displaySize.y > displaySize.x) {
                        maxSize = Math.min(previewSize.width, previewSize.height);
                        minSize = (previewSize.width > previewSize.height) ? previewSize.width : previewSize.height;
                    } else {
                        maxSize = Math.max(previewSize.width, previewSize.height);
                        minSize = Math.min(previewSize.width, previewSize.height);
                    }
                } else {
                    maxSize = Math.max(previewSize.width, previewSize.height);
                    minSize = Math.min(previewSize.width, previewSize.height);
                }

                // The container is sized in raw preview pixels and centred, so the overlay sits
                // over the live image.
                RelativeLayout.LayoutParams rPars = new RelativeLayout.LayoutParams(maxSize, minSize);
                rPars.addRule(RelativeLayout.CENTER_IN_PARENT);
                rlSurfaceView.setLayoutParams(rPars);

                ivMirino = new ImageView(CameraCircleActivity.this);
                Drawable drawable = getResources().getDrawable(R.drawable.shape_circle);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ivMirino.setBackground(drawable);
                } else {
                    ivMirino.setBackgroundDrawable(drawable);
                }

                // mirino size: 80% of the smaller preview side
                int circleSize = Math.min(previewSize.width, previewSize.height);
                // Example: a 1280x720 preview gives a circle of round(0.8*720) = 576 pixels,
                // centred in the container.
                circleSize = Math.round(0.80f * circleSize);
                RelativeLayout.LayoutParams libGenRPars = new RelativeLayout.LayoutParams(circleSize, circleSize);
                libGenRPars.addRule(RelativeLayout.CENTER_IN_PARENT);
                ivMirino.setLayoutParams(libGenRPars);

                rlSurfaceView.addView(ivMirino);
            }
        });
    }

    public void takePhotoAction(View view) {

        this.csvPreview.takePhoto(new CustomSurfaceView.PhotoTakenV2() {

            @Override
            public void done(Bitmap bitmap) {
                // Any failure while writing the file or starting the preview finishes the activity
                // without a result.
                try {

                    if (savePath.exists()) {
                        // Deleting and recreating the file makes the write start from an empty
                        // file.
                        savePath.delete();
                    }
                    savePath.createNewFile();

                    // The crop reads the original bitmap, so the original is recycled only after
                    // the crop.
                    Bitmap bAux = cropBitmap(bitmap);
                    bitmap.recycle();
                    FileOutputStream out = new FileOutputStream(savePath);
                    bAux.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();

                    Intent previewIntent = new Intent(CameraCircleActivity.this, PreviewImageWithOverlayActivity.class);
                    previewIntent.setData(Uri.fromFile(savePath));
                    // Request code 1001 routes the user's accept or reject back to
                    // onActivityResult.
                    CameraCircleActivity.this.startActivityForResult(previewIntent, 1001);

                } catch (Exception ex) {
                    CameraCircleActivity.this.finish();
                }
            }
        });
    }

    /**
     * Cuts the centred largest square. For example, 1920x1080 gives side 1080 at x = 960-540 =
     * 420, y = 0; 1080x1920 gives x = 0, y = 420; a square input gives x = y = 0.
     */
    public static Bitmap cropBitmap(Bitmap b) {

        int minSize = Math.min(b.getWidth(), b.getHeight());
        int x = (b.getHeight() > b.getWidth()) ? 0 : (b.getWidth() / 2) - (minSize / 2);
        int y = (b.getHeight() > b.getWidth()) ? (b.getHeight() / 2) - (minSize / 2) : 0;
        return Bitmap.createBitmap(b, x, y, minSize, minSize);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {

        switch (requestCode) {
            case 1001:
                if (resultCode == Activity.RESULT_OK) {

                    final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
                    String ftpName = this.getQuavovelContext().getApplicationData().ID_EVENTO() + "/Foto/CheckIn";
                    File ftpFolder = new File(ftpName, savePath.getName());

                    AmazonS3Gateway.upload(this, savePath, ftpFolder, new AsyncCallback<String>() {

                        @Override
                        public void done(String url) {
                            // salva la foto
                            EvtUser user = getQuavovelContext().getApplicationData().USER_FULL();
                            // The URL goes on the cached full user, which is written back to
                            // application data before being sent to the server.
                            user.setCheckInPictureUrl(url);
                            getQuavovelContext().getApplicationData().USER_FULL(user);

                            saveAsync(user);

                            DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
                            try {
                                if (diskCache.get(url) != null) {
                                    // Both branches store the local file under the URL, so the
                                    // image loader shows the new picture without downloading it.
                                    // If that fails, a null entry is tried, and then the whole
                                    // disk cache is cleared.
                                    diskCache.save(url, BitmapFactory.decodeFile(savePath.getAbsolutePath()));
                                } else {
                                    diskCache.save(url, BitmapFactory.decodeFile(savePath.getAbsolutePath()));
                                }
                            } catch (Exception eV2) {
                                try {
                                    diskCache.save(url, null);
                                } catch (Exception en) {
                                    diskCache.clear();
                                }
                            }

                            // The memory cache is cleared so bitmaps already held for the URL are
                            // not reused.
                            ImageLoader.getInstance().getMemoryCache().clear();
                            progress.dismiss();
                            // RESULT_OK is set only here, after the upload; a rejected preview
                            // finishes with the default RESULT_CANCELED.
                            CameraCircleActivity.this.setResult(RESULT_OK);
                            CameraCircleActivity.this.finish();
                        }
                    });
                } else {

                    this.finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * Runs the blocking saveUser request on a new thread with the stored AUTH_COOKIE preference. A
     * null body or an IOException shows the download error toast.
     */
    private void saveAsync(final EvtUser u) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String authCookie = Utility.loadUserPreference(getApplication(), "AUTH_COOKIE");

                    ServiceResponse<EvtUser> response = ServiceFactory.getService()
                            .saveUser(authCookie, u).execute().body();
                    if (response == null) {
                        Utility.showToast(getApplicationContext(), R.string.download_error);
                        return;
                    }

                    Log.d("US", response.status + "-" + response.error);

                    // Only a status of "ok", in any case, updates the session; other statuses are
                    // only logged.
                    if ("ok".equalsIgnoreCase(response.status)) {

                        getQuavovelContext().getApplicationData().LOGGED = true;
                        getQuavovelContext().getApplicationData().USER(response.result.getUser());
                        getQuavovelContext().getApplicationData().PASSWORD(response.result.getPass());
                        getQuavovelContext().getApplicationData().ID_USER(response.result.getId());

                        // Errors from the push provider are caught so that the USER_FULL update
                        // below still runs. The chat channel name is "chat_" plus the user id.
                        try {
                            if (response.result.isChat()) {
                                ((Quavovel) getApplicationContext()).getPushProvider().subscribeChannel("chat_" + response.result.getId());
                            } else {
                                ((Quavovel) getApplicationContext()).getPushProvider().unsubscribeChannel("chat_" + response.result.getId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        getQuavovelContext().getApplicationData().USER_FULL(response.result);

                    }
                } catch (IOException e) {
                    Utility.showToast(getApplicationContext(), R.string.download_error);
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onStop() {
        // The static flag is reset so the next preview callback can lay out the viewfinder again.
        isSet = false;
        super.onStop();
    }
}
