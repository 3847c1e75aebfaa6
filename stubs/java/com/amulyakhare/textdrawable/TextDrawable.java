// Stand-in for TextDrawable (com.amulyakhare.textdrawable), in the variant the app uses: the builder
// takes the Typeface, withBorder(thickness, borderColor, fillColor) and build(Bitmap). A Drawable that
// draws the given letters or bitmap inside a round shape with the given colours and border.
package com.amulyakhare.textdrawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Draws a round badge. The oval is the bounds inset by half the border thickness. It is filled
 * with the build colour, then with the fill colour, skipping either one that is fully transparent.
 * The bitmap is drawn clipped to the oval, the border is stroked over it, and the text is centred
 * at half the oval's smaller side. Each drawable keeps a reference to its builder, so a setting
 * changed later also shows on drawables already built.
 */
public class TextDrawable extends Drawable {

    public interface IBuilder {
        TextDrawable build(String text, int color);

        TextDrawable build(Bitmap bitmap);
    }

    private final Builder config;
    private final String text;
    private final int color;
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder config, String text, int color, Bitmap bitmap) {
        this.config = config;
        this.text = text;
        this.color = color;
        this.bitmap = bitmap;
    }

    public static Builder builder(Typeface font) {
        return new Builder(font);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF oval = new RectF(getBounds());
        float half = config.borderThickness / 2f;
        oval.inset(half, half);
        paint.setStyle(Paint.Style.FILL);
        for (int c : new int[] { color, config.fillColor }) {
            if (Color.alpha(c) != 0) {
                paint.setColor(c);
                canvas.drawOval(oval, paint);
            }
        }
        if (bitmap != null) {
            Path clip = new Path();
            clip.addOval(oval, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(bitmap, null, oval, paint);
            canvas.restore();
        }
        if (config.borderThickness > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(config.borderThickness);
            paint.setColor(config.borderColor);
            canvas.drawOval(oval, paint);
        }
        if (text != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(config.textColor);
            paint.setTypeface(config.font);
            paint.setFakeBoldText(config.bold);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.min(oval.width(), oval.height()) / 2);
            canvas.drawText(text, oval.centerX(), oval.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return config.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return config.height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Config and shape builder in one; only the round shape is used by the app. */
    public static class Builder implements IBuilder {
        private final Typeface font;
        private int width = -1;
        private int height = -1;
        private int textColor = Color.WHITE;
        private boolean bold;
        private int borderThickness;
        private int borderColor;
        private int fillColor = Color.TRANSPARENT;

        private Builder(Typeface font) {
            this.font = font;
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder bold() {
            this.bold = true;
            return this;
        }

        public Builder withBorder(int thickness, int borderColor, int fillColor) {
            this.borderThickness = thickness;
            this.borderColor = borderColor;
            this.fillColor = fillColor;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public IBuilder round() {
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            return new TextDrawable(this, text, color, null);
        }

        @Override
        public TextDrawable build(Bitmap bitmap) {
            return new TextDrawable(this, null, Color.TRANSPARENT, bitmap);
        }
    }
}
