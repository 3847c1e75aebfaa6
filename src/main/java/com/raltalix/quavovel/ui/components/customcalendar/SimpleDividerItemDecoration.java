package com.raltalix.quavovel.ui.components.customcalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/************************************************************************************/
/* CLASSE SimpleDividerItemDecoration ***********************************************/
/************************************************************************************/

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private android.graphics.drawable.Drawable mDivider;

    public SimpleDividerItemDecoration(Context context){
        mDivider = new ColorDrawable(Color.DKGRAY);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Calling super first resets outRect to zero, so the first item ends up with no offset.
        super.getItemOffsets(outRect, view, parent, state);

        // If we draw the divider on the first item, it'll show
        // above the recyclerview. Therefore, we don't draw the
        // divider on the first item.
        if(parent.getChildAdapterPosition(view) == 0){
            return;
        }

        // Reserves space above each item. A ColorDrawable has no intrinsic height,
        // so at least one pixel is reserved.
        outRect.top = getDividerHeight();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // The divider spans the parent's width minus its horizontal padding.
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stops before the last visible child, so no divider is drawn below the bottom item.
        // Dividers go under each child, in the space the next item reserved above itself.
        for (int i = 0; i < childCount-1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + getDividerHeight();

            mDivider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            mDivider.draw(c);
        }
    }

    private int getDividerHeight() {
        return Math.max(1, mDivider.getIntrinsicHeight());
    }
}
