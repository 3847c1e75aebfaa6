/*
 * Square drawable that paints one FontAwesome glyph, read from a string resource when built,
 * centred in its bounds with one anti-aliased paint. The constructor is private, so the Builder is
 * the way in; it collects the size (default 32 px) and the colour (default black). The size is
 * both the text size and the intrinsic width and height. Alpha and colour-filter changes go to the
 * same paint and then redraw.
 */
package com.raltalix.quavovel.ui.components.fontawesome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A square drawable showing one FontAwesome glyph, centred, in one colour; built with
 * {@code new DrawableAwesome.Builder(context, R.string.fa_xxx).setSize(px).setColor(c).build()}.
 */
public class DrawableAwesome extends Drawable {

    private final String glyph;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private DrawableAwesome(Context context, int glyphRes, int size, int color) {
        this.glyph = context.getString(glyphRes);
        this.size = size;
        paint.setTypeface(TextAwesome.font(context));
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size equals the square's side, in pixels.
        paint.setTextSize(size);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // the glyph's vertical centre is moved onto the bounds' centre
        float y = b.exactCenterY() - (paint.descent() + paint.ascent()) / 2f;
        // Ascent is negative and descent positive: with ascent -24, descent 8 and a bounds centre
        // of 16, the baseline lands at 16 - (8 - 24) / 2 = 24.
        canvas.drawText(glyph, b.exactCenterX(), y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because only the glyph's pixels are drawn and the rest of the square stays
        // clear.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private final Context context;
        private final int glyphRes;
        private int size = 32;
        private int color = Color.BLACK;

        public Builder(Context context, int glyphRes) {
            this.context = context;
            this.glyphRes = glyphRes;
        }

        /** Side of the square, in pixels. */
        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public DrawableAwesome build() {
            return new DrawableAwesome(context, glyphRes, size, color);
        }
    }
}
