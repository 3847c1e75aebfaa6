/*
 * Shows the images passed in the launching intent as swipeable full-screen pages with a title
 * line, and downloads the current page's image into a public pictures folder. onCreate reads the
 * "image", "urls", "titles" and "title" extras into arrays that the inner pager adapter and the
 * page-change callbacks share, then opens the page whose URL matches "image". The download button
 * checks the write-storage permission on API 23 and up and requests it if needed.
 * onRequestPermissionsResult starts the download once the permission is granted. The download runs
 * on an AsyncTask that shows a progress dialog and, on success, asks the media scanner to index
 * the saved file.
 */
package com.raltalix.quavovel.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.raltalix.quavovel.ui.components.imagezoom.ImageViewTouch;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ImageViewActivity extends DeaActivity implements ViewPager.OnPageChangeListener {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so a grant for this
     * request resumes the download.
     */
    private static final int REQUEST_CODE_WRITE_GALLERY = 1;


    private TextView tvImgTitle;
    private ViewPager imgPager;
    /**
     * Non-null only while a download dialog is showing; onPostExecute and onDestroy each dismiss
     * and clear it.
     */
    private ProgressDialog mProgress;
    /**
     * Indexed by pager position; getCount returns its length.
     */
    private String [] urls;
    /**
     * Stays null when neither "titles" nor "title" is present, and its length is not checked
     * against urls.
     */
    private String [] titles;
    /**
     * Page shown first; it stays 0 when "image" matches no entry in urls.
     */
    private int imageCurrentIdx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_image_view_new);

        mProgress = null;

        TextAwesome extra = (TextAwesome) findViewById(R.id.button_extra);

        tvImgTitle = (TextView) findViewById(R.id.tvImgTitle);
        imgPager = (ViewPager) findViewById(R.id.imgPager);
        imgPager.addOnPageChangeListener(this);

        extra.setText(R.string.fa_download);
        extra.setVisibility(View.VISIBLE);
        extra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Runtime permission is needed from API 23 on
                if (Build.VERSION.SDK_INT >= 23) {

                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_GALLERY);
                    }
                    else {
                        downloadImageToGallery();
                    }

                }
                else {
                    downloadImageToGallery();

                }

            }
        });


        // Any exception while reading extras is only printed, and the pager is then left without
        // an adapter.
        try {
            imageCurrentIdx = 0;
            Intent intent = getIntent();
            String singleUrl = intent.getStringExtra("image");

            if (intent.hasExtra("urls")) {

                urls = intent.getStringArrayExtra("urls");

                // Case-insensitive and first match wins: for urls {"a", "b", "c"} and image "B",
                // the pager opens at index 1.
                for (int i = 0; i < urls.length; i++) {
                    if (urls[i].equalsIgnoreCase(singleUrl)) {
                        imageCurrentIdx = i;
                        break;
                    }
                }

            } else {
                // A lone "image" extra becomes a one-page gallery.
                urls = new String[1];
                urls[0] = singleUrl;

            }

            // "titles" takes priority over "title" when both are present.
            if (intent.hasExtra("titles")) {
                titles = intent.getStringArrayExtra("titles");

            }
            else if (intent.hasExtra("title")) {
                String singleTitle = intent.getStringExtra("title");
                titles = new String[1];
                titles[0] = singleTitle;
            }



            ImageViewAdapter adapter = new ImageViewAdapter();
            adapter.notifyDataSetChanged();

            imgPager.setAdapter(adapter);
            // Called after setAdapter so the pager knows its page count when jumping to the
            // matched page.
            imgPager.setCurrentItem(imageCurrentIdx);


        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected String getEventBackgroundUrl() {

         boolean bShowAppBack = getIntent().getBooleanExtra("SHOW_BACKGROUND_APP", false);

        // An empty URL is returned unless the caller asked for the app background.
        if (!bShowAppBack)
            return "";

        // Removes the layout's own background before handing back the base class's URL.
        findViewById(R.id.rlMainLayout).setBackground(null);
        return super.getEventBackgroundUrl();
    }

    @Override
    protected void onActionBarBuildComplete(ViewGroup actionBar) {

        // Hides the action bar's menu button on this screen.
        actionBar.findViewById(R.id.menu_button).setVisibility(View.GONE);

    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onDestroy();
    }

    private  void downloadImageToGallery() {


        // With no network the button does nothing and shows no message.
        if (IoUtils.isNetworkConnected(getQuavovelContext())) {
            // Captured once, so swiping to another page during the download does not change which
            // image is saved.
            final String url = urls[imgPager.getCurrentItem()];

            // Local paths and relative links are not downloaded.
            if (!url.startsWith("http")) {
                return;
            }

            new AsyncTask<Void, File, File>() {

                @Override
                protected void  onPreExecute() {
                    mProgress = ProgressDialog.show(ImageViewActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
                }

                @Override
                protected File doInBackground(Void... voids) {

                    File pictDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    // Files are saved into a folder named after the app, inside the public
                    // pictures directory.
                    File destDir = new File(pictDir, getString(R.string.app_name));

                    try {
                        // Any exception is swallowed and turns into a null result, which
                        // onPostExecute reports with the error toast.
                        File dstName = IoUtils.downloadFile(getQuavovelContext(), url, destDir);
                        return dstName;

                    }
                    catch (Exception e) {

                    }

                    return null;
                }



                @Override
                protected void onPostExecute(File result) {

                    // mProgress is set in onPreExecute and cleared in onDestroy, so it is null
                    // once the activity is gone.
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                        mProgress = null;
                    }

                    // Tell the media scanner about the new file so that it is
                    // immediately available to the user.
                    if (result != null) {
                        Utility.showToast(ImageViewActivity.this, getString(R.string.download_image_complete));

                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri fileContentUri = Uri.fromFile(result);
                        mediaScanIntent.setData(fileContentUri);
                        sendBroadcast(mediaScanIntent);

                    } else {
                        Utility.showToast(ImageViewActivity.this, getString(R.string.download_image_error));

                    }
                }

            }.execute();

        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CODE_WRITE_GALLERY: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A denied or cancelled request ends without a download or a message.
                    downloadImageToGallery();

                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }



    public class ImageViewAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            String link = urls[position];
            // Updates the title line, but onPageSelected reads the pager's current item, not this
            // position.
            onPageSelected(position);

            ImageViewTouch imageView = new ImageViewTouch(ImageViewActivity.this, null);
            imageView.setFitToScreen(true);

            File check = new File(link);

            // An existing local file is decoded directly; ImageLoader is still given the same path
            // below.
            if (check.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(link);
                imageView.setImageBitmap(bitmap);
            } else {

                if (!link.startsWith("http")) {
                    // A relative link such as "img/a.jpg" becomes BASE_URL + "img/a.jpg" before
                    // loading.
                    link = ApplicationData_V2.BASE_URL + link;
                }

            }

            // Runs for both local paths and URLs, so every page is also loaded through the shared
            // ImageLoader instance.
            ImageLoader.getInstance().displayImage(link, imageView);

            imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // The view is added to the container and also returned as the page's key, which
            // isViewFromObject relies on.
            container.addView(imageView);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The object is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);

        }

        @Override
        public int getCount() {

            return urls.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {

           return super.getPageTitle(position);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Identity check works because instantiateItem uses the page view itself as the key.
            return  view == object;
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Only null or empty titles are skipped; otherwise the title is picked by the pager's
        // current index.
        if (titles != null && titles.length > 0)
            tvImgTitle.setText(titles[imgPager.getCurrentItem()]);


    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean showHeaderImage() {
        // Turns off the base class's header image for this screen.
        return false;
    }
}
