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
 * Navigation entry that shows the pending chat count from the push provider as a round badge on
 * its row.
 */
public class NetworkingButtonData extends NavigationButtonData {

	public NetworkingButtonData(Activity pActivity) {
		super(pActivity);
	}

	@Override
	public View getView(LayoutInflater pInflater, Resources pResources, int pPosition) {

		final View root = super.getView(pInflater, pResources, pPosition);

		((Quavovel) getActivity().getApplicationContext()).getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
			@Override
			public void done(MessagesCount pClz) {

				// Reads the chats field of the shared count, not messages, and shows nothing when
				// it is zero.
				if (pClz.chats > 0l) {

					ImageView badgeView = (ImageView) root.findViewById(R.id.left_drawer_badge_item);

					// The badge drawable takes its size from the badge view's layout params, so
					// those need fixed pixel values.
					TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal((Quavovel) NetworkingButtonData.this.getActivity().getApplicationContext())).beginConfig()
							.width(badgeView.getLayoutParams().width).height(badgeView.getLayoutParams().height).textColor(Color.WHITE).bold().withBorder(1, Color.RED, Color.RED).endConfig().round();

					String count = "" + pClz.chats;

					// Caps the label at "99+"; for example 120 chats show "99+" and 7 show "7".
					badgeView.setImageDrawable(mDrawableBuilder.build(pClz.chats > 99l ? "99+" : count, 0));
					badgeView.setVisibility(View.VISIBLE);
				}
			}
		});

		return root;
	}
}
