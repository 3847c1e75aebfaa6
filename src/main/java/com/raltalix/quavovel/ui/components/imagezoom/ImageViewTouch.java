package com.raltalix.quavovel.ui.components.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.raltalix.quavovel.ui.components.imagezoom.easing.Cubic;
import com.raltalix.quavovel.ui.components.imagezoom.easing.Easing;

/**
 * ImageView that zooms with a pinch or a double tap (animated with a cubic easing) and pans the
 * zoomed image with a drag, keeping it inside the view. At zoom 1 it gives horizontal drags to its
 * parent (a ViewPager pages on).
 */
public class ImageViewTouch extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;
    private static final long ANIMATION_DURATION = 300;

    /** Places the image in the view: fitted when fitToScreen, else only shrunk when larger. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan over the base placement. */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private final Easing easing = new Cubic();
    private boolean fitToScreen;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is required for setImageMatrix to have any effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor multiplies the current zoom, and zoomTo then clamps the result.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here lets GestureDetector go on to deliver the scroll and
                // double-tap events.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At zoom 1 or during a pinch, drags are not consumed here.
                if (getScale() <= 1f || scaleDetector.isInProgress())
                    return false;
                suppMatrix.postTranslate(-distanceX, -distanceY);
                center();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // This toggles the zoom: when zoomed in it goes back to 1, otherwise it goes to
                // 2.5 around the tap point.
                zoomAnimated(getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setFitToScreen(boolean value) {
        fitToScreen = value;
        updateBaseMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // the super constructor may get here before the fields are set
        if (suppMatrix != null) {
            suppMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    /** The user's zoom: 1 is the base placement. */
    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        // Clamped to 1..MAX_ZOOM; for example, 5 becomes 4 and 0.5 becomes 1.
        scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
        // postScale multiplies the current scale, so the factor is target over current; going from
        // 2 to 3 uses 1.5.
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        center();
    }

    /** Zooms to scale in ANIMATION_DURATION ms, easing out. */
    public void zoomAnimated(final float scale, final float centerX, final float centerY) {
        final float from = getScale();
        final long start = SystemClock.uptimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                // Time is capped so the last frame lands exactly on the target scale. Frames are
                // posted about every 16 ms.
                long time = Math.min(ANIMATION_DURATION, SystemClock.uptimeMillis() - start);
                zoomTo((float) easing.easeOut(time, from, scale - from, ANIMATION_DURATION), centerX, centerY);
                if (time < ANIMATION_DURATION)
                    postDelayed(this, 16);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // a pinch stays here, even when it moves sideways
        if (event.getPointerCount() > 1 && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // At zoom 1 it reports no horizontal scroll, which lets a parent ViewPager page.
        if (getScale() <= 1f)
            return false;
        RectF r = getImageRect();
        // The 0.5 px margin absorbs float rounding at the edges.
        return r != null && (direction > 0 ? r.right > getWidth() + 0.5f : r.left < -0.5f);
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            // The largest scale that fits both sides; a 1000x500 image in a 500x500 view gets 0.5.
            float scale = Math.min(w / dw, h / dh);
            if (!fitToScreen)
                scale = Math.min(scale, 1f);
            baseMatrix.postScale(scale, scale);
            // Centres the scaled image; in the example above, the offsets are 0 across and (500 -
            // 250) / 2 = 125 down.
            baseMatrix.postTranslate((w - dw * scale) / 2f, (h - dh * scale) / 2f);
        }
        // Runs even without an image, so the reset matrix still reaches the view.
        center();
    }

    /** The image's rectangle on the view, or null without an image. */
    private RectF getImageRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return null;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        displayMatrix.mapRect(r);
        return r;
    }

    /** Centres a side smaller than the view, else closes any gap at its edges; then shows it. */
    private void center() {
        RectF r = getImageRect();
        if (r != null)
            suppMatrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    private static float offset(float start, float end, float size) {
        if (end - start <= size)
            return (size - (end - start)) / 2f - start;
        // A larger side with a gap at its start is pulled back to 0. A gap at its end is closed in
        // the next check.
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
