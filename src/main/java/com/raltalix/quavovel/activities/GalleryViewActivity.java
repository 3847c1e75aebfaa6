/*
 * Downloads one image from the path given in the intent, relative to the app base URL, and shows
 * it in a grid with a full-size zoom layer. A background thread fetches and decodes the bytes into
 * the shared bitmap list. On the UI thread it then sets an ImageAdapter over that list and a click
 * listener. A tap shows the zoom layout and gives LearnGestureListener the position, count, view
 * and list, after which horizontal scrolls routed through onTouchEvent step through the list. Back
 * closes the zoom layer before it leaves the activity.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.ArrayList;

public class GalleryViewActivity extends DeaActivity {

    private GridView gridView;
    private RelativeLayout layoutPictZoom;
    /**
     * Shared by the adapter, the zoom view and the gesture listener; the download thread appends
     * to it before the adapter is created.
     */
    private ArrayList<Bitmap> bitmap = new ArrayList<Bitmap>();
    private ImageView imageView;
    private GestureDetector mGestureDetector;
    LearnGestureListener gestureListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_gallery);

        imageView = (ImageView) findViewById(R.id.ImageView01);
        layoutPictZoom = (RelativeLayout) findViewById(R.id.layout_pict_zoom);
        gestureListener = new LearnGestureListener();

        final String pathImage = this.getIntent().getStringExtra("pathImage");

        // swipe gestures are detected by gestureListener
        mGestureDetector = new GestureDetector(this, gestureListener);

        final ProgressDialog progressDialog =
                ProgressDialog.show(GalleryViewActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    byte[] imageFile = IoUtils.getFile(getQuavovelContext(), ApplicationData_V2.BASE_URL + pathImage);
                    Bitmap image = BitmapFactory.decodeByteArray(imageFile, 0, imageFile.length);
                    bitmap.add(image);
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                    // The finally block dismisses the dialog whether or not the grid setup throws,
                    // and setup errors are swallowed.
                    try {

                        gridView = (GridView) findViewById(R.id.miaGriglia);
                        gridView.setAdapter(new ImageAdapter(GalleryViewActivity.this));
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                layoutPictZoom.setVisibility(View.VISIBLE);
                                gestureListener.setPosizione(position);
                                gestureListener.setnFoto(bitmap.size());
                                gestureListener.setImg(imageView);
                                gestureListener.setBit(bitmap);

                                imageView.setImageBitmap(bitmap.get(position));

                            }
                        });
                    } catch (Throwable t) {
                    } finally {
                        progressDialog.dismiss();
                    }
                    } // end run
                    }); // end runOnUIThread
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            } // end run
        }).start();


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The activity receives only touch events that no view in its hierarchy consumed; they are
        // forwarded to the detector.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        return false;
    }


    /**
     * Tracks the zoomed image's position and changes it on horizontal scrolls; the grid click sets
     * its fields before any swipe is handled.
     */
    class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {
        private int posizione;
        private int nFoto;
        private ImageView img;
        /**
         * Counts scroll events since the last image change.
         */
        private int nGiro = 0;
        private ArrayList<Bitmap> bit;

        public ArrayList<Bitmap> getBit() {
            return bit;
        }

        public void setBit(ArrayList<Bitmap> bit) {
            this.bit = bit;
        }

        public ImageView getImg() {
            return img;
        }

        public void setImg(ImageView img) {
            this.img = img;
        }

        public int getnFoto() {
            return nFoto;
        }

        public void setnFoto(int nFoto) {
            this.nFoto = nFoto;
        }

        public int getPosizione() {
            return posizione;
        }

        public void setPosizione(int posizione) {
            this.posizione = posizione;
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            Log.d("onSingleTapUp", e.toString());
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.d("onShowPress", e.toString());
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("onLongPress", e.toString());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A change needs a horizontal distance above 50 px and at least the second scroll
            // event since the last change; with distanceX 60 and then 70, the first call only
            // counts and the second advances and resets the counter.
            nGiro++;
            if ((Math.abs(distanceX)) > 50 && nGiro >= 2) {
                nGiro = 0;

                // Scroll distance is the previous position minus the current one, so a positive
                // value means the finger moved left and the next image is shown; the bounds checks
                // stop at the first and last bitmap.
                if (distanceX > 0) {

                    if (getPosizione() < getnFoto() - 1) {
                        getImg().setImageBitmap(bit.get((getPosizione() + 1)));
                        setPosizione(getPosizione() + 1);
                    }
                } else {
                    if (getPosizione() > 0) {
                        getImg().setImageBitmap(bit.get((getPosizione() - 1)));
                        setPosizione(getPosizione() - 1);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("onDownd", e.toString());
            return true;
        }
    }

    /**
     * Grid adapter over the shared bitmap list, where each item is its own position.
     */
    public class ImageAdapter extends BaseAdapter {

        int imageBackground;
        private Context ctx;


        public ImageAdapter(Context c) {
            ctx = c;

            // ---setting the style---
            TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);

            // Background resource from the Gallery1 styleable, or 1 when the attribute is unset.
            imageBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 1);
            a.recycle();

        }

        @Override
        public int getCount() {
            return bitmap.size();

        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A new cell gets its bitmap, fill scaling and a fixed 125x125 pixel size; a recycled
            // view is returned with the image it already shows.
            if (convertView == null) {
                imageView = new ImageView(ctx);
                imageView.setImageBitmap(bitmap.get(position));

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // ---sets the layout parameters
                imageView.setLayoutParams(new AbsListView.LayoutParams(125, 125));
            } else {
                imageView = (ImageView) convertView;
            }


            // ---sets the background default android image
            imageView.setBackgroundResource(imageBackground);

            return imageView;
        }
    }

    public void onBackPressed() {


        // Back first closes an open zoom layer and drops its bitmap reference; only when the zoom
        // is hidden does it leave the activity.
        if (layoutPictZoom.getVisibility() == View.VISIBLE) {
            layoutPictZoom.setVisibility(View.GONE);
            imageView.setImageBitmap(null);

        } else {
            super.onBackPressed();
        }

    }


}
