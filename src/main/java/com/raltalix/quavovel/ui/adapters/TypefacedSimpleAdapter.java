package com.raltalix.quavovel.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows use the app font and the event text colour. Besides the from/to
 * binding, a row map may carry "icon-fa" (a FontAwesome glyph string resource shown in the row's
 * ivFaIcon) and "color" (an int text colour for the row); an image column bound from a string gets
 * the picture at that address (relative paths from the CMS).
 */
public class TypefacedSimpleAdapter extends SimpleAdapter {

    private final Context context;

    public TypefacedSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Map<?, ?> item = (Map<?, ?>) getItem(position);

        // Rows without an ivFaIcon, or whose ivFaIcon is not a TextView, are left untouched.
        View faIcon = row.findViewById(R.id.ivFaIcon);
        if (faIcon instanceof TextView) {
            Object glyph = item.get("icon-fa");
            // Shown and hidden on every bind, because a recycled convertView would otherwise keep
            // the previous row's glyph.
            if (glyph instanceof Integer) {
                ((TextView) faIcon).setText((Integer) glyph);
                faIcon.setVisibility(View.VISIBLE);
            } else {
                faIcon.setVisibility(View.GONE);
            }
        }

        // The colour is set on every bind, so a recycled row never keeps another row's colour. A
        // missing or non-Integer "color" falls back to the theme default.
        if (row instanceof ViewGroup) {
            Utility.setAppFont((ViewGroup) row, context);
            Object color = item.get("color");
            Utility.setViewGroupTextColor((ViewGroup) row, color instanceof Integer ? (Integer) color
                    : ThemeSettings.textColorDefault((Quavovel) context.getApplicationContext()));
        }
        return row;
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        // Null, empty or blank values clear the drawable and hide the view, so a recycled row
        // shows no stale picture.
        if (value == null || value.trim().isEmpty()) {
            v.setImageDrawable(null);
            v.setVisibility(View.GONE);
            return;
        }
        v.setVisibility(View.VISIBLE);
        // The stored value is a path, turned into an address by Utility.drawableUrl before
        // loading.
        ImageLoader.getInstance().displayImage(Utility.drawableUrl(value, 1), v);
    }
}
