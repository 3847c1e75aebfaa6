package com.raltalix.quavovel.ui.adapters.navigation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;

/**
 * One side-menu entry: a FontAwesome icon (or a picture from a url), a label, an optional counter
 * badge and a tag (a Funzione for the event's functions, an Integer TAG_ constant for the fixed
 * entries). The setters return this so an entry is built in one chain.
 */
public class NavigationButtonData {

    private final Activity mActivity;
    private int mIcon;
    /**
     * Never null: setText maps null to "".
     */
    private String mText = "";
    private String mPictureUrl;
    private Object mTag;
    private boolean mIsCurrent;
    /**
     * 0 unless setBadgeNumber is called.
     */
    private int mBadgeNumber;

    public NavigationButtonData(Activity activity) {
        this.mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /** @param icon a FontAwesome glyph string resource, 0 for none */
    public NavigationButtonData setIcon(int icon) {
        this.mIcon = icon;
        return this;
    }

    public NavigationButtonData setText(String text) {
        this.mText = text == null ? "" : text;
        return this;
    }

    /** A picture url shown in place of the icon. */
    public NavigationButtonData setPictureUrl(String pictureUrl) {
        this.mPictureUrl = pictureUrl;
        return this;
    }

    public NavigationButtonData setTag(Object tag) {
        this.mTag = tag;
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    /** Marks the entry of the screen already shown: its label is bold and a tap only closes the menu. */
    public NavigationButtonData setIsCurrent(boolean isCurrent) {
        this.mIsCurrent = isCurrent;
        return this;
    }

    public boolean isCurrent() {
        return mIsCurrent;
    }

    public NavigationButtonData setBadgeNumber(int badgeNumber) {
        this.mBadgeNumber = badgeNumber;
        return this;
    }

    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    /**
     * Inflates the row layout (left_drawer_item) and fills it; the row's tag is this entry, as the
     * drawer's touch handler expects.
     */
    public View getView(LayoutInflater inflater, Resources resources, int layout) {
        // Inflated with no parent, so the root's own layout_ params are dropped; full width and
        // wrapped height are set by hand below.
        View row = inflater.inflate(layout, null);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Quavovel app = (Quavovel) mActivity.getApplicationContext();

        TextView icon = (TextView) row.findViewById(R.id.left_drawer_icon_item);
        ImageView picture = (ImageView) row.findViewById(R.id.left_drawer_picture_item);
        TextView text = (TextView) row.findViewById(R.id.left_drawer_text_item);

        // A non-empty picture url wins over the icon, and the icon view is hidden.
        if (mPictureUrl != null && !mPictureUrl.isEmpty()) {
            icon.setVisibility(View.GONE);
            picture.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(mPictureUrl, picture);
        } else {
            icon.setTypeface(FontSettings.getFontAwesome(app));
            // An icon of 0 shows empty text, which keeps the icon's space in the row.
            icon.setText(mIcon != 0 ? resources.getString(mIcon) : "");
        }

        text.setText(mText);
        Utility.setTextViewTypeface(text);
        // Applied after the regular typeface, so only the current entry ends up bold.
        if (mIsCurrent) {
            text.setTypeface(FontSettings.getFontBold(app), Typeface.BOLD);
        }

        row.setTag(this);
        return row;
    }
}
