/*
 * Decodes the file at CURRENT_PHOTO_PATH into the bitmap field; the rotate buttons replace it with
 * rotated copies, and confirm encodes it back over the same path. A missing path or a file that
 * cannot be decoded ends the screen at once with RESULT_CANCELED, so the button handlers can rely
 * on path, bitmap and ivPicture being set.
 */
package com.raltalix.quavovel.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Last step of MediaUtils: shows the photo at the CURRENT_PHOTO_PATH extra (already scaled and
 * cropped to a centred square), lets the user rotate it, and on confirm writes it back to the same
 * file and answers RESULT_OK; cancel (or back) answers RESULT_CANCELED and leaves the file alone.
 */
public class PictureEditorActivity extends DeaActivity {

    /**
     * Intent extra key for the file path; the same file is both read and overwritten.
     */
    public static final String CURRENT_PHOTO_PATH = "CURRENT_PHOTO_PATH";

    private String path;
    private Bitmap bitmap;
    private ImageView ivPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_picture_editor);

        path = getIntent().getStringExtra(CURRENT_PHOTO_PATH);
        // BitmapFactory.decodeFile returns null for a missing file or one that is not an image.
        bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ivPicture = (ImageView) findViewById(R.id.ivPicture);
        ivPicture.setImageBitmap(bitmap);

        LinearLayout btnConferma = (LinearLayout) findViewById(R.id.btnConferma);
        LinearLayout btnCancel = (LinearLayout) findViewById(R.id.btnCancel);
        // Both buttons and the rotate labels take their backgrounds and colours from
        // ThemeSettings, and then the app font is applied to the whole view tree.
        btnConferma.setBackground(ThemeSettings.Buttons.getBackgroundDrawable(getQuavovelContext()));
        btnCancel.setBackground(ThemeSettings.Buttons.getBackgroundDrawable(getQuavovelContext()));
        Utility.setViewGroupTextColor(btnConferma, ThemeSettings.Buttons.textColor(getQuavovelContext()));
        Utility.setViewGroupTextColor(btnCancel, ThemeSettings.Buttons.textColor(getQuavovelContext()));
        Utility.setViewGroupTextColor((ViewGroup) findViewById(R.id.llRotate), ThemeSettings.textColorDefault(getQuavovelContext()));
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }

    @Override
    public boolean showHeaderImage() {
        return false;
    }

    public void rotateLeft(View v) {
        // On screen, negative degrees turn the picture counter-clockwise and positive degrees
        // clockwise.
        rotate(-90);
    }

    public void rotateRight(View v) {
        rotate(90);
    }

    private void rotate(float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Each call makes a new bitmap rotated from the current one, with width and height swapped
        // for a quarter turn, so turns add up: two rotateRight calls give 180 degrees.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ivPicture.setImageBitmap(bitmap);
    }

    public void confirm(View v) {
        FileOutputStream fos = null;
        try {
            // Overwrites the original file with JPEG data at quality 100, whatever format the
            // source had.
            fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            // The result is set only after a successful write; if the write fails, the message is
            // shown and the screen stays open.
            setResult(RESULT_OK);
            finish();
        } catch (IOException e) {
            Utility.showAlert(this, e.getMessage());
        } finally {
            // The stream is closed on success and on failure alike, and errors from closing are
            // ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void cancel(View v) {
        // Nothing is written before confirm, so cancelling leaves the file as it was.
        setResult(RESULT_CANCELED);
        finish();
    }
}
