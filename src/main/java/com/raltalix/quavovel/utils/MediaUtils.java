/*
 * Gets a picture from the camera or the gallery, shrinks it and crops it to a square in place,
 * sends it through the picture editor and reports the file path to a listener. takePhoto or
 * pickPicture stores the listener, checks permissions and starts the first activity. The host
 * activity must forward each result to onActivityResult, which moves through the steps by request
 * code. currentPhotoPath is set when the target file is created, and every step reads and writes
 * that one file. So one instance should handle one picture at a time.
 */
package com.raltalix.quavovel.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.activities.PictureEditorActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaUtils {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the steps apart by them.
     */
    public static final int REQUEST_CODE_FOR_TAKE_PHOTO = 2;
    public static final int REQUEST_CODE_FOR_PICK_PICTURE = 8;
    public static final int REQUEST_CODE_FOR_EDIT_PICTURE = 4;

    private Activity activity;
    private OnPhotoTakenListener photoTakenListener;

    private String currentPhotoPath;

    private MediaUtils(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the take-photo code whether the camera was started or a permission prompt was shown
     * instead; after a prompt nothing is launched and the caller has to call again once permission
     * is granted.
     */
    public int takePhoto(OnPhotoTakenListener listener) {
        this.photoTakenListener = listener;

        if (PermissionsUtils.checkForPermissionsCamera(activity)) {
            takePhotoInternal();
        } else {
            return REQUEST_CODE_FOR_TAKE_PHOTO;
        }

        return REQUEST_CODE_FOR_TAKE_PHOTO;
    }

    /**
     * Same flow as takePhoto, gated by the same camera and storage permission check.
     */
    public int pickPicture(OnPhotoTakenListener listener) {
        this.photoTakenListener = listener;

        if (PermissionsUtils.checkForPermissionsCamera(activity)) {
            pickPictureInternal();
        } else {
            return REQUEST_CODE_FOR_PICK_PICTURE;
        }

        return REQUEST_CODE_FOR_PICK_PICTURE;
    }

    private void takePhotoInternal() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With no app able to take pictures, or if the file cannot be created, nothing is started.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {
                // The file is shared with the camera app through a FileProvider whose authority is
                // the package name, so the camera writes straight into currentPhotoPath.
                Uri photoURI = FileProvider.getUriForFile(activity.getBaseContext(),
                        activity.getBaseContext().getPackageName(),
                        photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(takePictureIntent, REQUEST_CODE_FOR_TAKE_PHOTO);
            }
        }
    }

    private void pickPictureInternal() {
        // The file is only reserved as the target that onActivityResult copies the picked image
        // into.
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if(photoFile != null) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(Intent.createChooser(intent, "Select"), REQUEST_CODE_FOR_PICK_PICTURE);
        }
    }

    private File createImageFile() throws IOException {
        // File.createTempFile adds a unique part, so two pictures in the same second still get
        // distinct names of the form JPEG_<stamp>_<random>.jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(activity.getExternalCacheDir(), "Pictures");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns false for codes that are not its own, so the host can route other results elsewhere.
     */
    public boolean onActivityResult(int reqCode, Intent intent){
        if(reqCode == REQUEST_CODE_FOR_TAKE_PHOTO) {
            savePicture();

            Intent gotoEditor = new Intent(activity.getBaseContext(), PictureEditorActivity.class);
            gotoEditor.putExtra("CURRENT_PHOTO_PATH", currentPhotoPath);
            activity.startActivityForResult(gotoEditor, REQUEST_CODE_FOR_EDIT_PICTURE);
        } else if(reqCode == REQUEST_CODE_FOR_EDIT_PICTURE) {
            if(photoTakenListener != null) {
                photoTakenListener.photoTaken(currentPhotoPath);
            }
        } else if(reqCode == REQUEST_CODE_FOR_PICK_PICTURE) {
            try {
                // The picked image is read through the content resolver from the returned URI and
                // copied over the reserved file.
                Uri uri = intent.getData();
                InputStream img = activity.getContentResolver().openInputStream(uri);
                // The stream is copied to its end (and closed); an empty stream or a failed copy
                // leaves an empty file, and the editor is not opened.
                File picked = new File(currentPhotoPath);
                Utility.copyFile(img, picked);
                if (picked.length() > 0) {
                    savePicture();

                    Intent gotoEditor = new Intent(activity.getBaseContext(), PictureEditorActivity.class);
                    gotoEditor.putExtra("CURRENT_PHOTO_PATH", currentPhotoPath);
                    activity.startActivityForResult(gotoEditor, REQUEST_CODE_FOR_EDIT_PICTURE);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }

        return true;
    }

    private void savePicture() {
        // Reads only the size first, so the full image is not decoded just to choose a sample
        // size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        // E.g. 4000×3000 gives min(3, 2) = 2, decoding 2000×1500; under 1024 on a side the result
        // is 0, which the decoder treats as 1, and it rounds other values down to a power of two.
        int scaleSize = Math.min(imageWidth / 1024, imageHeight / 1024);

        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleSize;
        options.inPurgeable = true;

        Bitmap scaledBitmap = BitmapFactory.decodeFile(currentPhotoPath, options);
        if (scaledBitmap != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(currentPhotoPath);
                // The scaled image overwrites the original file at JPEG quality 80.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            } catch (FileNotFoundException ignored) {

            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException ignored) {

                    }
                }
            }
            scaledBitmap.recycle();

            // crop to a centered square
            if (scaledBitmap.getHeight() != scaledBitmap.getWidth()) {
                // E.g. 2000×1500 gives dim 1500 and an offset of (250, 0); the file is decoded
                // again because the earlier bitmap was recycled, and the crop is written at
                // quality 100.
                int dim = Math.min(scaledBitmap.getWidth(), scaledBitmap.getHeight());
                scaledBitmap = BitmapFactory.decodeFile(currentPhotoPath);
                scaledBitmap = Bitmap.createBitmap(
                        scaledBitmap, scaledBitmap.getWidth() / 2 - dim / 2,
                        scaledBitmap.getHeight() / 2 - dim / 2, dim, dim
                );

                try {
                    fos = new FileOutputStream(currentPhotoPath);
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } catch (FileNotFoundException ignored) {

                } finally {
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                scaledBitmap.recycle();
            }
        }
    }

    /**
     * The only way to get an instance; the activity is used to start intents and to reach its
     * cache directory and content resolver.
     */
    public static MediaUtils create(@NonNull Activity activity) {
        return new MediaUtils(activity);
    }

    public interface OnPhotoTakenListener {
        void photoTaken(String path);
    }

}
