/*
 * Shows a title above a row of star glyphs, lets the user pick a rating by touching a star, and
 * asks for confirmation on release before queuing the rating with StatsManager and saving it
 * through IoUtils. The constructor that takes a content id and a StatsType reads any saved rating,
 * sizes the star array from the configured maximum and then calls init to build the views. The
 * touch listener and its dialog callbacks share mRate, mCurrent and mType with the view.
 * Visibility follows the ALLOW_CONTENT_RATING setting.
 */
package com.raltalix.quavovel.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.Valutazione;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.io.IOException;

public class RatingView extends LinearLayout {

	/**
	 * Current rating as a count of filled stars; 0 means none, and stars with index i where i + 1
	 * <= mRate are drawn filled.
	 */
	private int mRate;
	/**
	 * One star per rating step, in left-to-right order; the touch listener finds the touched star
	 * by its index here.
	 */
	private TextAwesome[] tvStars;
	
	private int mMaxRating;
	private long mCurrent;
	private StatsManager.StatsType mType;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RatingView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public RatingView(Context context, long current, StatsManager.StatsType type) {
		super(context);
		// The star count comes from the configured maximum, so the array has to be sized before
		// init fills it.
		mMaxRating = (int) ((Quavovel) context.getApplicationContext()).getConfigConstants().MAX_RATING;
		tvStars = new TextAwesome[mMaxRating];
		mCurrent = current;
		mType = type;
		
		// Saved ratings are keyed by the type name, a colon and the content id, for example
		// "AGENDA:42"; with no entry mRate stays 0 and every star starts empty.
		Integer rate = (Integer) IoUtils.readRates((Quavovel) context.getApplicationContext()).get(mType + ":" +  current);
		if(rate != null)
			mRate = rate;
		
		// init runs only after mMaxRating and mRate are set, because it loops over the star count
		// and picks each glyph from the rating.
		init();
		if( ((Quavovel) context.getApplicationContext()).getConfigConstants().ALLOW_CONTENT_RATING )
			setVisibility(VISIBLE);
		else {
			setVisibility(GONE);
		}
		
	}

	public RatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds a vertical layout holding the title and then a horizontal star row; margins and
	 * padding are in dp, converted through the display density.
	 */
	private void init() {
		this.setOrientation(VERTICAL);
		LinearLayout.LayoutParams par = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		par.gravity = Gravity.CENTER;
		par.leftMargin = (int) (5 * Utility.getDensity(null));
		par.rightMargin = (int) (5 * Utility.getDensity(null));
		par.bottomMargin = (int) (25 * Utility.getDensity(null));
		par.topMargin = (int) (5 * Utility.getDensity(null));
		
		
		// Each side margin of the star row is a quarter of the display width, leaving the middle
		// half for the stars; on a 1080 px wide screen that is 270 px per side and a 540 px row.
		int side = Utility.getDisplaySize(null).x / 4;
		this.setLayoutParams(par);

		int pad = Math.round(5 * Utility.getDensity(null));

		this.setPadding(pad, pad, pad, pad);

		LinearLayout rating = new LinearLayout(getContext());

		LayoutParams p2 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		p2.leftMargin = side;
		p2.rightMargin = side;
		rating.setLayoutParams(p2);

		// For any event id other than 833 the themed cell background is used, and only on API 23
		// or later.
		if(((Quavovel) getContext().getApplicationContext()).getApplicationData().ID_EVENTO() != 833L) {
			Drawable drawable = ThemeSettings.Cell.getBackgroundDrawable((Quavovel) getContext().getApplicationContext());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				setBackground(drawable);
			}
		}

		for (int i = 0; i < mMaxRating; i++) {
			TextAwesome tv = new TextAwesome(getContext());

			tv.setGravity(Gravity.CENTER);
			tv.setClickable(true);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,36);
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			// Equal weights split the row width evenly among the stars.
			p.weight = 1;
			tv.setLayoutParams(p);

			tv.setOnTouchListener(new OnTouchListener());
			// With a saved rating of 3 out of 5, indices 0 to 2 get the filled glyph and 3 to 4
			// the outline.
			if (mRate <= 0)
				tv.setText(R.string.fa_star_o);
			else {
				if (i + 1 <= mRate)
					tv.setText(R.string.fa_star);
				else
					tv.setText(R.string.fa_star_o);
			}
			
			
			rating.addView(tv);
			tvStars[i] = tv;

		}
		TextView title = new TextView(getContext());
		LayoutParams p3 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		p3.leftMargin = (int) (5 * Utility.getDensity(null));
		p3.rightMargin = (int) (5 * Utility.getDensity(null));
		p3.bottomMargin = (int) (5 * Utility.getDensity(null));
		p3.topMargin = (int) (5 * Utility.getDensity(null));
		
		title.setTextAppearance(getContext(), R.style.FontTextLista);
		title.setLayoutParams(p3);
		title.setGravity(Gravity.CENTER);
		title.setText(R.string.rate);
		this.addView(title);
		this.addView(rating);
		Utility.setViewGroupTextColor(this, ThemeSettings.textColorDefault((Quavovel) this.getContext().getApplicationContext()));
		
	}

	/**
	 * Pressing or dragging on a star updates the rating, so the dialog opened on release uses
	 * the touched star's value.
	 */
	class OnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int act = event.getAction();

			int width = v.getWidth();
			float pos = event.getX();

			switch (act) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// The search starts from tvStars.length, so a view not found in the array counts
				// as past the last star.
				int id = tvStars.length;
				for (int i = 0; i < tvStars.length; i++) {
					if (tvStars[i] == v) {
						id = i;
						break;
					}
				}
				// Ratings are 1-based: touching the star at index 2 sets mRate to 3 and fills
				// indices 0 to 2.
				mRate = id + 1;
				Log.d("RATING", "" + id);
				for (int i = 0; i < tvStars.length; i++) {
					if (i <= id)
						tvStars[i].setText(R.string.fa_star);
					else
						tvStars[i].setText(R.string.fa_star_o);
				}
				break;
			case MotionEvent.ACTION_UP:
				// The confirm action builds a Valutazione from the current rating and queues it
				// for the next StatsManager send, then saves it so a later RatingView for the same
				// content starts from it.
				Utility.showInputDialog(getContext(), R.string.send_rate, null, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Valutazione rate = new Valutazione(getContext(), mCurrent, mType, mRate, "");
						StatsManager.getInstance().addRate(rate);
						try {
							// A failed save is only logged; the rating has already been queued in
							// StatsManager.
							IoUtils.saveRates((Quavovel) getContext().getApplicationContext(), mType, mCurrent, mRate);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling clears the stars and mRate without touching storage, so a
						// rating saved earlier stays saved.
						mRate = 0;
						for (int i = 0; i < tvStars.length; i++) {
							tvStars[i].setText(R.string.fa_star_o);
						}
					}
				});
				
				break;
			}
			// Every event is consumed, so the star that received the down event keeps getting its
			// move and up events.
			return true;

		}

	}


}
