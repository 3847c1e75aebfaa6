package com.raltalix.quavovel.ui.adapters.navigation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.R;

/**
 * Navigation entry that shows the pending message count from the push provider as a round badge on
 * its row.
 */
public class MessagesButtonData extends NavigationButtonData {

	public MessagesButtonData(Activity pActivity) {
		super(pActivity);
	}

	@Override
	public View getView(LayoutInflater pInflater, Resources pResources, int pPosition) {

		final View root = super.getView(pInflater, pResources, pPosition);

		((Quavovel) getActivity().getApplicationContext()).getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
			@Override
			public void done(MessagesCount pClz) {

				// Only a positive count shows the badge; on zero the badge view is left as the
				// inflated layout has it.
				if (pClz.messages > 0l) {

					ImageView badgeView = (ImageView) root.findViewById(R.id.left_drawer_badge_item);

					// The badge drawable is sized from the badge view's layout params, so those
					// must hold fixed pixel sizes for the text to fit.
					TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal((Quavovel) MessagesButtonData.this.getActivity().getApplicationContext())).beginConfig()
							.width(badgeView.getLayoutParams().width).height(badgeView.getLayoutParams().height).textColor(Color.WHITE).bold().withBorder(1, Color.RED, Color.RED).endConfig().round();

					String count = "" + pClz.messages;

					// Counts above 99 show "99+" to keep the text inside the badge; for example
					// 150 shows "99+" and 42 shows "42".
					badgeView.setImageDrawable(mDrawableBuilder.build(pClz.messages > 99l ? "99+" : count, 0));
					badgeView.setVisibility(View.VISIBLE);
				}
			}
		});

		return root;
	}
}
