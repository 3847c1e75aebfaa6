/*
 * Shows a grid of photos from the account and tags stored on the object whose id comes in the
 * intent, and opens a full image view when a photo is tapped. onCreate builds a search request for
 * up to 100 photos as plain JSON. A background thread downloads and parses the result, fills
 * mImageUrls with one large-image URL per photo in result order, and installs the adapter on the
 * UI thread. The click handler rebuilds the tapped photo's URL and passes it along with the full
 * list. An unknown id finishes the activity.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.adapters.FlickrListContentAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrActivity extends DeaActivity {

    /**
     * Filled on the download thread in the same order as the photo array handed to the adapter, so
     * index i matches grid position i.
     */
    private List<String> mImageUrls;

    /**
     * Joins the lines without their terminators, decoding with the platform default charset; JSON
     * allows newlines only as whitespace between tokens, so dropping them leaves the document's
     * meaning intact.
     */
    private static String byteToString(byte[] buff) throws Exception {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buff)));
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_flickr);

        mImageUrls = new ArrayList<String>();

        long id = getIntent().getLongExtra("id", 0);

        Map galleria = getApplicationData().findOggetto(id);
        if (galleria != null) {
            String url =
                    "https://api.flickr.com/services/rest/?method=flickr.photos.search&api_key=YOUR_FLICKR_API_KEY&user_id="
                            + galleria.get("NSID");

            // Tags are added only when the object has them; otherwise the search covers all of
            // that user's photos.
            if (galleria.get("TAGS") != null) {
                url += "&tags=" + galleria.get("TAGS");
            }
            url += "&per_page=100&format=json&nojsoncallback=1";

            final String finalRequestUrl = url;
            final GridView gridView = (GridView) findViewById(R.id.gallery);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        JSONObject jo = (JSONObject) parent.getItemAtPosition(position);
                        // The farm, server, id and secret fields together form the large variant's
                        // URL, built the same way the download thread builds mImageUrls.
                        String imageUrl = "https://farm" + jo.get("farm") + ".static.flickr.com/" + jo.get("server") + "/" + jo.get("id")
                                + "_" + jo.get("secret") + "_b.jpg";
                        Intent startImageIntent = new Intent(FlickrActivity.this, ImageViewActivity.class);
                        startImageIntent.putExtra("image", imageUrl);
                        startImageIntent.putExtra("urls", mImageUrls.toArray(new String[0]));
                        startActivity(startImageIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            final ProgressDialog pd =
                    ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_data));

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        byte[] buff = IoUtils.readRemoteFile(getQuavovelContext(), finalRequestUrl);
                        JSONObject jo = new JSONObject(FlickrActivity.byteToString(buff));
                        jo = jo.getJSONObject("photos");
                        final JSONArray list = jo.getJSONArray("photo");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.getJSONObject(i);
                            String imageUrl =
                                    "https://farm" + obj.get("farm") + ".static.flickr.com/" + obj.get("server") + "/"
                                            + obj.get("id") + "_" + obj.get("secret") + "_b.jpg";

                            mImageUrls.add(imageUrl);
                        }
                        final FlickrListContentAdapter imAdpt = new FlickrListContentAdapter(FlickrActivity.this, list);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                gridView.setAdapter(imAdpt);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached after both success and failure, since exceptions are caught above.
                    pd.dismiss();
                }
            }).start();
        } else
            finish();

    }
}
