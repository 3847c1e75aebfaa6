/*
 * Shows one message in three TextViews. With a positive "message_ID", the push provider fetches
 * the message asynchronously behind a wait dialog. Otherwise the subject, body and extra data come
 * straight from the intent, and a stored message whose object id equals "id" is marked read first.
 * readAndFormatMessage is the shared step: it marks a message read and turns its text into the
 * HTML that show renders with Html.fromHtml.
 */
package com.raltalix.quavovel.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.repositories.PushMessageRepository;

import java.util.Date;

/**
 * Shows one message: "subject" and "body" (HTML) with an optional "EXTRA_DATA" line, or the push
 * message "message_ID", loaded from the push provider. A push message shown here is marked read.
 * "HIDE_MENU_BUTTON" hides the side-menu button; "OPEN_HOME_ON_BACK" makes back open Home.
 */
public class MessaggioActivity extends DeaActivity {

	private TextView tvSubject;
	private TextView tvExtraData;
	private TextView tvBody;

	/**
	 * Marks the message read (locally at once, on the server in the background) and returns its
	 * text as HTML: plain text keeps its line breaks.
	 */
	public static String readAndFormatMessage(Context context, PushMessage message) {
		Quavovel quavovel = (Quavovel) context.getApplicationContext();
		// Only an unread message changes, so reopening a message keeps its first read date and
		// does not call the server again.
		if (!message.isRead()) {
			message.setReadOn(new Date());
			quavovel.getPushProvider().setPushMessageAsReadAsync(message);
			// Saving the repository persists the new read date locally. The server call above runs
			// asynchronously and its result is not awaited.
			PushMessageRepository.instance(quavovel).save();
		}
		String text = message.getText() == null ? "" : message.getText();
		// Any text containing "<" is passed through as HTML. Other text is escaped and its
		// newlines become <br/>; for example, "Hi\nR&D" becomes "Hi<br/>R&amp;D".
		if (!text.contains("<"))
			text = TextUtils.htmlEncode(text).replace("\n", "<br/>");
		return text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_messaggio);

		tvSubject = (TextView) findViewById(R.id.tvSubject);
		tvExtraData = (TextView) findViewById(R.id.tvExtraData);
		tvBody = (TextView) findViewById(R.id.tvBody);
		// LinkMovementMethod makes the links in the rendered HTML body tappable.
		tvBody.setMovementMethod(LinkMovementMethod.getInstance());

		Intent intent = getIntent();
		// The default is 0, and only a positive id is sent to the provider.
		long idMessage = intent.getLongExtra("message_ID", 0);
		if (idMessage > 0) {
			final android.app.ProgressDialog progress = Utility.showWaitDialog(this, true);
			getQuavovelContext().getPushProvider().getPushMessageAsync(idMessage, new AsyncCallback<PushMessage>() {
				@Override
				public void done(PushMessage message) {
					progress.dismiss();
					// When no message is found, only a toast appears and show is never called, so
					// the text views keep their layout contents.
					if (message == null) {
						Utility.showToast(MessaggioActivity.this, R.string.message_not_found);
						return;
					}
					show(message.getSubject(), readAndFormatMessage(MessaggioActivity.this, message), null);
				}

				@Override
				public void error(Exception e) {
					progress.dismiss();
					Utility.showToast(MessaggioActivity.this, R.string.download_error);
				}
			});
		} else {
			// a message of the list: make sure the stored copy reads as read
			String id = intent.getStringExtra("id");
			if (id != null) {
				// This is a linear scan that stops at the first match. The formatted text is
				// discarded because the call is made only to mark the message read; the body shown
				// is still the intent's "body".
				for (PushMessage message : PushMessageRepository.instance(getQuavovelContext()).getData()) {
					if (id.equals(message.getObjectId())) {
						readAndFormatMessage(this, message);
						break;
					}
				}
			}
			show(intent.getStringExtra("subject"), intent.getStringExtra("body"), intent.getStringExtra("EXTRA_DATA"));
		}

		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
	}

	private void show(String subject, String body, String extraData) {
		tvSubject.setText(subject == null ? "" : subject);
		// Extra data that is null, empty or only whitespace hides the extra line.
		if (extraData != null && !extraData.trim().isEmpty()) {
			tvExtraData.setText(extraData.trim());
			tvExtraData.setVisibility(View.VISIBLE);
		} else {
			tvExtraData.setVisibility(View.GONE);
		}
		tvBody.setText(body == null ? "" : Html.fromHtml(body));
	}

	@Override
	protected void onActionBarBuildComplete(ViewGroup actionBar) {
		super.onActionBarBuildComplete(actionBar);
		// The action bar may be null; without the extra, the menu button stays visible.
		if (actionBar != null && getIntent().getBooleanExtra("HIDE_MENU_BUTTON", false))
			actionBar.findViewById(R.id.menu_button).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (getIntent().getBooleanExtra("OPEN_HOME_ON_BACK", false)) {
			Intent home = new Intent(this, HomeActivity.class);
			// The flags clear the task, so Home becomes the only screen and Back from it leaves
			// the app.
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(home);
			finish();
		} else
			super.onBackPressed();
	}
}
