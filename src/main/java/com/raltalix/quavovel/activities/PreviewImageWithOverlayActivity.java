package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltalix.quavovel.R;

/**
 * Shows the photo just taken (the Intent's data, a square picture) under the same round overlay
 * as CameraCircleActivity's viewfinder. "Use photo" returns RESULT_OK with the photo's Uri,
 * "Retake" (and back) RESULT_CANCELED.
 */
public class PreviewImageWithOverlayActivity extends Activity {

    /** The overlay's diameter as a fraction of the photo's side, as in CameraCircleActivity. */
    private static final float OVERLAY_RATIO = 0.80f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image_with_overlay);

        final Uri photo = getIntent().getData();
        final View rlPreview = findViewById(R.id.rl_preview);
        final ImageView ivOverlay = (ImageView) findViewById(R.id.iv_overlay);

        if (photo != null && photo.getPath() != null) {
            // decodeFile returns null for an unreadable file, which leaves the preview empty. The
            // buttons still work.
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
            ((ImageView) findViewById(R.id.iv_preview)).setImageBitmap(bitmap);
        }

        // the photo is square and fitted in rl_preview, so its side is the container's smaller side
        rlPreview.post(new Runnable() {
            @Override
            public void run() {
                // post runs after layout, so the sizes are known. For a 1080×1500 container, 0.80
                // × 1080 = 864 px.
                int size = Math.round(OVERLAY_RATIO * Math.min(rlPreview.getWidth(), rlPreview.getHeight()));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                ivOverlay.setLayoutParams(params);
            }
        });

        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands back the same Uri it received. The file itself is never changed here.
                setResult(RESULT_OK, new Intent().setData(photo));
                finish();
            }
        });
        findViewById(R.id.btn_retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
