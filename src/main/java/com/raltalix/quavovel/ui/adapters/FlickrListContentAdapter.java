/*
 * Shows photos described by a JSON array, building each image URL from the photo's farm, server,
 * id and secret fields and loading it through the shared ImageLoader. getCount, getItem and
 * getItemId all read the same array. getView needs the context to be an Activity so it can read
 * the display size.
 */
package com.raltalix.quavovel.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrListContentAdapter extends BaseAdapter {

    /**
     * Each element is a JSON object with farm, server, id, secret and title fields; the array must
     * not be null, since getCount reads its length.
     */
    private JSONArray photos;

    private Context ctx;

    public FlickrListContentAdapter(Context ctx, JSONArray photos) {
        super();
        this.ctx = ctx;
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos.length();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
        if (convertView == null) {
            // New tiles are fixed to a third of the display width and a sixth of its height, e.g.
            // a 1080 by 1920 display gives 360 by 320 pixels.
            vi = new ImageView(ctx);
            Point displaySize = Utility.getDisplaySize((Activity) ctx);
            ((ImageView) vi).setMaxWidth(displaySize.x / 3);
            ((ImageView) vi).setMinimumWidth(displaySize.x / 3);
            ((ImageView) vi).setMaxHeight(displaySize.y / 6);
            ((ImageView) vi).setMinimumHeight(displaySize.y / 6);
            ((ImageView) vi).setAdjustViewBounds(false);
            ((ImageView) vi).setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else
            vi = convertView;

        ((ImageView) vi).setImageResource(R.drawable.wait);
        // Every tile first shows the wait image; if a field is missing or the item is null, the
        // exception is swallowed and the wait image stays.
        try {
            JSONObject obj = (JSONObject) getItem(position);
            // The "_b" suffix requests the large size of the photo.
            String url = "https://farm" + obj.get("farm") + ".static.flickr.com/" + obj.get("server") + "/" + obj.get("id") + "_" + obj.get("secret") + "_b.jpg";
            vi.setContentDescription(obj.getString("title"));

            // EXACTLY scaling decodes the bitmap down to the view's size instead of keeping the
            // full image.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
            ImageLoader.getInstance().displayImage(url, ((ImageView) vi), options);
        } catch (Exception e) {
        }
        return vi;
    }

    @Override
    public Object getItem(int position) {
        try {

            return photos.getJSONObject(position);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns null when the position holds no JSON object.
        return null;
    }

    @Override
    public long getItemId(int position) {
        try {
            return photos.getJSONObject(position).getLong("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Falls back to 0 when the element or its id cannot be read.
        return 0;
    }
}
