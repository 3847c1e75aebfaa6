// Stand-in for android-viewbadger (com.readystatesoftware.viewbadger.BadgeView): a small red TextView
// badge laid over a target view. Like the library, it puts the target and the badge in a FrameLayout
// in the target's place; the badge starts hidden, show() makes it visible at its corner and hide()
// hides it again.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    /** Positions are Gravity values for the badge inside the target's frame. */
    public static final int POSITION_TOP_RIGHT = Gravity.TOP | Gravity.RIGHT;

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * density);
        setBackground(background);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(Color.WHITE);
        int pad = Math.round(5 * density);
        setPadding(pad, 0, pad, 0);
        setVisibility(View.GONE);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, POSITION_TOP_RIGHT));

        if (target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            FrameLayout frame = new FrameLayout(context);
            parent.removeView(target);
            parent.addView(frame, index, lp);
            frame.addView(target);
            frame.addView(this);
        }
    }

    /**
     * The library's positions are codes 1 to 5; here a Gravity value is set on the badge's layout
     * params.
     */
    public void setBadgePosition(int position) {
        ((FrameLayout.LayoutParams) getLayoutParams()).gravity = position;
        requestLayout();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
