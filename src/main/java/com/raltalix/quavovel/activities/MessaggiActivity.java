/*
 * Lists push messages from the local repository and rebuilds the list each time a load finishes.
 * The first load, in onCreate, shows a wait dialog that is dismissed on success or on error.
 * Broadcasts for received or opened messages start a reload. Every load callback ignores the
 * returned list and rebuilds from the repository while holding the same lock, so two rebuilds
 * never overlap. Tapping a row formats its body and opens the single-message screen.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.services.PushMessageService;
import com.raltalix.quavovel.repositories.PushMessageRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.ui.adapters.MessaggiContentAdapter;

import java.util.List;

public class MessaggiActivity extends DeaActivity {
	private ListView lvMessages;
	/**
	 * Lock held around each buildList call made from a load callback.
	 */
	private Object sync = new Object();
	public static final String ACTION_PUSH_MESSAGE_RECEIVED = "com.quavovel.action.PUSH_MESSAGE_RECEIVED";
	public static final String ACTION_PUSH_MESSAGE_OPENED = "com.quavovel.action.PUSH_MESSAGE_OPENED";
	
	private void refreshMessages() {
		
		// The result list is not used; buildList reads the repository instead.
		PushMessageService.load(this, new AsyncCallback<List<PushMessage>>() {
			@Override
			public void done(List<PushMessage> result) {
				synchronized (sync) {
					buildList();
				}
			}
		});
		
	}
	
	@Override
	protected void onPushMessageReceived( Context context, Intent intent) {
		 
		// Broadcasts with any other action are ignored.
		if (!intent.getAction().equalsIgnoreCase(ACTION_PUSH_MESSAGE_RECEIVED)) {
			return;
		}
		
		// A notification id in the broadcast has its notification removed before the reload.
		if(intent.hasExtra("notificationId")){
			Utility.deleteNotification(getQuavovelContext(),intent.getIntExtra("notificationId",0));
		}
		
		
		refreshMessages();
	}
	
	
	@Override
	protected void onPushMessageOpened( Context context, Intent intent) {
		
		if (!intent.getAction().equalsIgnoreCase(ACTION_PUSH_MESSAGE_OPENED)) {
			return;
		}
		
		refreshMessages();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com_raltalix_messaggi);
		lvMessages = (ListView) findViewById(R.id.lvMessaggi);
		TextView tv = (TextView) findViewById(R.id.tvTitoloList);
		tv.setTag("@@titolo");

		lvMessages.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Rows are PushMessage objects from the adapter; the formatted body, the subject
				// and the object id go to the message screen as extras.
				PushMessage message = (PushMessage) parent.getItemAtPosition(position);
				String body = MessaggioActivity.readAndFormatMessage(MessaggiActivity.this, message);
				Intent intent = new Intent(MessaggiActivity.this, MessaggioActivity.class);

				intent.putExtra("subject", message.getSubject());
				intent.putExtra("body", body);
				intent.putExtra("id", message.getObjectId());
				startActivity(intent);

			}
		});

		// Dismissed in both callbacks; on error the list is left unbuilt.
		final ProgressDialog progress = Utility.showWaitDialog(this, true);

		PushMessageService.load(this, new AsyncCallback<List<PushMessage>>() {
			@Override
			public void done(List<PushMessage> result) {
				synchronized (sync) {
					progress.dismiss();;
					buildList();
				}
			}
			
			@Override
			public void error(Exception e) {
				progress.dismiss();	
			}
			
		});

		ViewGroup appRootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
		Utility.setAppFont(appRootView, this);

	}

	private void buildList() {
		final MessaggiContentAdapter adapter;
			// Each call builds a new adapter from the repository's current data and replaces the
			// previous one.
			adapter = new MessaggiContentAdapter(this, R.layout.com_raltalix_messaggi_row_layout,
					PushMessageRepository.instance(getQuavovelContext()).getData(), new Handler());

		lvMessages.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
