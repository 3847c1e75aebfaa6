package com.raltalix.quavovel.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that draws a bitmap cropped to a circle with a ring border, or a filled circle when no
 * bitmap is set.
 */
public class CustomCircledImageView extends View {

	private int		mBorderWidth;
	private int		mBorderColor;
	private int		mFillColor;
	private Paint	mStrokePainter;
	private Paint	mFillPainter;
	private Paint	mTextPainter;
	private Paint	mBitmapPainter;
	private Bitmap	mSourceBitmap;
	private Bitmap	mBitmapToDraw;
	private int		mBestSize;

	public CustomCircledImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CustomCircledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomCircledImageView(Context context) {
		super(context);
		init();
	}

	private void init() {

		mStrokePainter = new Paint();
		mStrokePainter.setStyle(Paint.Style.STROKE);

		mFillPainter = new Paint();
		mFillPainter.setStyle(Paint.Style.FILL);

		mTextPainter = new Paint();
		mTextPainter.setColor(Color.BLACK);
		mTextPainter.setAntiAlias(true);
		mTextPainter.setFakeBoldText(false);
		mTextPainter.setStyle(Paint.Style.FILL);
		mTextPainter.setTextAlign(Paint.Align.CENTER);
		// mBorderWidth is still zero here, so the text paint stroke is zero until something sets
		// it again.
		mTextPainter.setStrokeWidth(mBorderWidth);

		mBitmapPainter = new Paint();

		mBestSize = 0;
	}

	/**
	 * Builds the circular crop once and caches it in mBitmapToDraw; setBitmap and setBorderWidth
	 * clear the cache to force a rebuild.
	 */
	private void scaleAndCropBitmap() {

		if (mBitmapToDraw != null)
			return;

		// The crop shrinks by the border width so the ring covers its edge; for example a size of
		// 100 with border 4 gives a 96 pixel crop.
		int bSize = (int) mBestSize - mBorderWidth;
		Bitmap scaledBitmap = scaleBitmap(bSize);

		mBitmapToDraw = Bitmap.createBitmap(bSize, bSize, Bitmap.Config.ARGB_8888);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		Canvas canvas = new Canvas(mBitmapToDraw);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFFCCCCCC);

		int half = bSize / 2;
		// The grey disc is only a mask; its colour never shows once SRC_IN is applied.
		canvas.drawCircle(half, half, half, paint);

		// SRC_IN keeps the bitmap's pixels only where the disc was drawn, which clips the picture
		// to the circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(scaledBitmap, half - scaledBitmap.getWidth() / 2, half - scaledBitmap.getHeight() / 2, paint);
	}

	private Bitmap scaleBitmap(int pBestSize) {
		Bitmap scaledBitmap = mSourceBitmap;

		// Scales only when neither side already matches; if one side equals the target the source
		// is used unscaled.
		if (mSourceBitmap.getWidth() != pBestSize && mSourceBitmap.getHeight() != pBestSize) {

			float xScale = pBestSize / (float) scaledBitmap.getWidth();
			float yScale = pBestSize / (float) scaledBitmap.getHeight();

			// The smaller factor fits the whole image inside the square; for example 200x100 into
			// 96 gives scale 0.48 and 96x48.
			float scale = Math.min(xScale, yScale);

			int scaledWidth = Math.round(scale * scaledBitmap.getWidth());
			int scaledHeight = Math.round(scale * scaledBitmap.getHeight());

			scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, scaledWidth, scaledHeight, false);
		}

		return scaledBitmap;
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		super.onDraw(pCanvas);

		// The size is taken on the first draw and then kept, so a later resize of the view does
		// not change it.
		if (mBestSize == 0) {
			mBestSize = Math.min(getWidth(), getHeight());
		}

		pCanvas.drawARGB(0, 0, 0, 0);

		if (mSourceBitmap != null) {

			scaleAndCropBitmap();

			int ypos = getHeight() / 2 - mBitmapToDraw.getHeight() / 2;
			int xpos = getWidth() / 2 - mBitmapToDraw.getWidth() / 2;

			pCanvas.drawBitmap(mBitmapToDraw, xpos, ypos, mBitmapPainter);

			// The radius is pulled in by half the border width because a stroke is centred on its
			// path, keeping the whole ring inside the view.
			pCanvas.drawCircle(getWidth() / 2, getHeight() / 2, mBestSize / 2 - mBorderWidth / 2, mStrokePainter);
		} else {
			pCanvas.drawCircle(getWidth() / 2, getHeight() / 2, mBestSize / 2, mFillPainter);
		}
	}

	public void setBorderWidth(int pBorderWidth) {
		mBorderWidth = pBorderWidth;

		mStrokePainter.setStrokeWidth(mBorderWidth);

		// Clears the cached crop, since the crop size depends on the border width.
		mBitmapToDraw = null;

		invalidate();
	}

	public void setBorderColor(int pBorderColor) {

		mBorderColor = pBorderColor;

		mStrokePainter.setColor(mBorderColor);

		invalidate();
	}

	public void setFillColor(int pFillColor) {
		mFillColor = pFillColor;

		mFillPainter.setColor(mFillColor);

		invalidate();
	}

	public void setBitmap(Bitmap pBitmap) {

		mSourceBitmap = pBitmap;
		mBitmapToDraw = null;

		invalidate();
	}
}
