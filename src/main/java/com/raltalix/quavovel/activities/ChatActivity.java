/*
 * Shows a one-to-one chat with the user whose id arrives in the "idUser" extra. onCreate looks up
 * that recipient asynchronously, and only once it is found are the title, input styling and
 * message list set up; if the lookup fails or returns null the screen closes. Messages are fetched
 * through ChatMessagesService on start and again whenever a received or opened push broadcast
 * reaches the push handlers, each fetch replacing chatMessages and rebuilding ChatAdapter. Sending
 * appends the server-returned message locally instead of reloading. recipient stays null until the
 * lookup completes, so loadChats and refreshChat return early before then.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.ChatMessagesService;
import com.raltalix.quavovel.domain.services.EvtUserMinimalService;
import com.raltalix.quavovel.repositories.ChatMessageRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.ui.components.StatsManager;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends DeaActivity {
	
	/**
	 * These actions are compared case-insensitively in the two push handlers below, so only
	 * matching broadcasts trigger a refresh.
	 */
	public static final String ACTION_CHAT_MESSAGE_RECEIVED = "com.quavovel.action.CHAT_MESSAGE_RECEIVED";
	public static final String ACTION_CHAT_MESSAGE_OPENED = "com.quavovel.action.CHAT_MESSAGE_OPENED";
	
	/**
	 * Handles incoming-message pushes. It dismisses the matching system notification when the
	 * intent carries its id, then reloads the conversation; intents with any other action are
	 * ignored.
	 */
	protected void onPushMessageReceived(final Context context, Intent content) {
		
		if (!content.getAction().equalsIgnoreCase(ACTION_CHAT_MESSAGE_RECEIVED)) 
			return;
		
		if (content.hasExtra("notificationId")) {
			// The 0 default is never used here because hasExtra was checked first.
			Utility.deleteNotification(getQuavovelContext(),
					content.getIntExtra("notificationId", 0));
		}
		
		refreshChat();
	}
	
	protected void onPushMessageOpened(final Context context, Intent content){
		if (!content.getAction().equalsIgnoreCase(ACTION_CHAT_MESSAGE_OPENED))
			return;
		
		refreshChat();
	}
	
	/**
	 * Silent reload used for push updates. Unlike loadChats it shows no wait dialog, and it swaps
	 * in the new list under the sync lock.
	 */
	private void refreshChat() {
		if (recipient == null)
			return;

		ChatMessagesService.load(getQuavovelContext(), recipient.getId(),
				new AsyncCallback<List<ChatMessage>>() {
					@Override
					public void done(List<ChatMessage> result) {
						synchronized (sync) {
							chatMessages = result;
							buildList();
						}
					}
				});
	}
	
	private ListView lvChat;
	private LinearLayout layoutSend;
	private EvtUser sender;
	private EvtUserMinimal recipient;
	private TextAwesome btnSend;
	private EditText etMessage;
	private List<ChatMessage> chatMessages;
	/**
	 * Only refreshChat's callback takes this lock, around replacing chatMessages and rebuilding
	 * the adapter.
	 */
	private Object sync = new Object();

	private InputMethodManager inputMethodManager;
	/**
	 * Wait dialog of the latest loadChats call; the recipient lookup in onCreate uses its own
	 * local dialog.
	 */
	private ProgressDialog progress;
	
	private TextView tvTitolo;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com_raltalix_chat);
		
		tvTitolo = (TextView)findViewById(R.id.tvTitoloList);

		lvChat = (ListView) findViewById(R.id.lvChat);
		layoutSend = (LinearLayout) findViewById(R.id.layout_send);
		etMessage = (EditText) findViewById(R.id.etMessage);

		// When the event id is 548 the themed window background is left as is; every other event
		// gets a plain white background.
		if (getQuavovelContext().getApplicationData().ID_EVENTO() != 548L) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		}

		View buttonProfile = findViewById(R.id.button_profile);
		buttonProfile.setVisibility(View.VISIBLE);
		buttonProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ChatActivity.this,
						ViewProfileActivity.class);
				// Passes the recipient id in the "idm" extra, the same extra the profile(View)
				// handler uses.
				intent.putExtra("idm", recipient.getId());
				startActivity(intent);
			}
		});

		Intent intent = getIntent();
		// Falls back to 0 when the extra is missing; the lookup result then decides whether the
		// screen stays open.
		long recipientId = intent.getLongExtra("idUser", 0L);
		
		final ProgressDialog progress = Utility.showWaitDialog(this, true);
		
		// fillChatItems needs recipient for the title, and loadChats returns early while recipient
		// is null, so both run inside success. If onStart's loadChats call comes before this
		// completes it does nothing, which is why loadChats is called again here.
		getQuavovelContext().getService(EvtUserMinimalService.class)
		.findById(recipientId, new TaskCompleteHandler<EvtUserMinimal>() {
			@Override
			protected void success(EvtUserMinimal result) {
				progress.dismiss();
				recipient = result;
				if (recipient!=null) {
					fillChatItems();
					loadChats();
				} else
					ChatActivity.this.finish();
			}

			@Override
			protected void failure(Exception ex) {
				progress.dismiss();
				ChatActivity.this.finish();
			}
		});


	}

	@Override
	public void onBackPressed() {	
		// With OPEN_HOME_ON_BACK, back goes to home content instead of the previous screen. With
		// exactly one home function that function opens directly; otherwise HomeActivity is
		// restarted in a fresh task.
		if (getIntent().hasExtra("OPEN_HOME_ON_BACK")) {
			List<Funzione> funzioniHome = getApplicationData()
					.findFunzioniHome();
			if (funzioniHome.size() == 1) {
				Funzione f0 = funzioniHome.get(0);
				Intent at = null;
				Statistica stats = null;
				TipoOggetto to = null;

				// A function with exactly one object type opens that type's screen, and stats
				// record the first object's id. Otherwise the function's object-type list opens,
				// and stats use the function id.
				if (f0.getTipiOggetto() != null
						&& f0.getTipiOggetto().size() == 1) {
					to = f0.getTipiOggetto().get(0);
					at = DeaActivity.createIntentForTO(tracker, this, to);

					Long idOgg = 0L;
					// Any exception here, such as an empty object list or a non-Long "Id", is
					// swallowed, and idOgg stays 0.
					try {
						Map<String, Object> oggetto0 = to.getOggetti().get(0);
						idOgg = (Long) oggetto0.get("Id");
					} catch (Exception ex) {
					}

					stats = new Statistica((Quavovel) getApplicationContext(),
							idOgg, StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME);
				} else {
					at = new Intent(ChatActivity.this,
							TipoOggettoListaActivity.class);
					at.putExtra("IdFunzione", f0.getId());

					stats = new Statistica((Quavovel) getApplicationContext(),
							f0.getId(), StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME);
				}

				DeaActivity.avviaActivity(this, stats, to, at);
			} else {
				Intent at = new Intent(ChatActivity.this,
						HomeActivity.class);

				// NEW_TASK together with CLEAR_TASK discards the back stack, this activity
				// included, so home becomes the root.
				at.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(at);
			}

		} else
			super.onBackPressed();

	}

	protected void onActionBarBuildComplete(ViewGroup actionBar) {
		super.onActionBarBuildComplete(actionBar);

		Intent intent = getIntent();
		// The caller can remove the action bar menu button; the default of false keeps it.
		boolean hideMenuButton = intent.getBooleanExtra("HIDE_MENU_BUTTON",
				false);
		if (hideMenuButton)
			actionBar.findViewById(R.id.menu_button).setVisibility(View.GONE);
	}

	/**
	 * Runs only once the recipient is known. It caches the keyboard manager and send button used
	 * by addMessage, takes the signed-in user as sender for the adapter, sets the title and
	 * applies theme colours.
	 */
	private void fillChatItems() {
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		btnSend = (TextAwesome)findViewById(R.id.btnSend);

		sender = getQuavovelContext().getApplicationData().USER_FULL();
		
		//imposto un eventuale titolo, se presente, altrimenti lo ricavo
		String chatTitle = getIntent().getStringExtra("CHAT_TITLE");
		if (chatTitle!=null && !chatTitle.trim().isEmpty())
			tvTitolo.setText(chatTitle);
		else {
			// Filter selecting the networking profile's fields, used to decide which of the
			// recipient's name fields may be shown.
			Map<String,Object> ht=new HashMap<String,Object>();
			ht.put("evtUserProfileName",EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());
			 
			
			String cognome="";
			String nome="";
			String user="";
			try {
				List<EvtUserProfileField> fields = getQuavovelContext().getDbHelper().find(EvtUserProfileField.class,ht);
				 EvtUserProfileField efCognome=null;
				 EvtUserProfileField efNome=null;
				 EvtUserProfileField efUser=null;
				 // Keys match case-insensitively; if several fields share a key, the last one
				 // wins.
				 for (EvtUserProfileField installed : fields) {
					 if (installed.getCustomFieldKey().equalsIgnoreCase(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString())) 
						 efCognome=installed;
					 else if (installed.getCustomFieldKey().equalsIgnoreCase(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString())) 
						 efNome=installed;
					 else if (installed.getCustomFieldKey().equalsIgnoreCase(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString())) 
						 efUser=installed;
				 }
				 
				 if (efCognome!=null && efCognome.isVisible())cognome=recipient.getCognome();
				 if (efNome!=null && efNome.isVisible())nome=recipient.getNome();
				 // Example: visible first name "Ana" with a hidden last name gives "Ana ", which
				 // trims to non-empty and becomes the title name. If both are hidden, full is " "
				 // and the username is used, but only when its field is visible; with nothing
				 // visible the title is hidden.
				 String full=nome+" "+cognome;
				 if (full.trim().isEmpty()) {
					 if (efUser!=null && efUser.isVisible())user=recipient.getUser();
				 }	
				 else user=full;
				 
				 if (!user.isEmpty()){
					 String title = getString(R.string.chat_with_title)+" "+user;
					 tvTitolo.setText(title);
					 tvTitolo.setTextColor(Color.BLACK);
				 }
				 else {
					 tvTitolo.setVisibility(View.GONE);
				 }

			}
			catch(Exception ex) {
				tvTitolo.setVisibility(View.GONE);
			}

		}

		Drawable layoutDrawable = ThemeSettings.Chat
				.getLayoutSendBackgroundDrawable(getQuavovelContext());
		layoutSend.setBackground(layoutDrawable);

		btnSend.setTextColor(ThemeSettings.ActionBar
				.textColor(getQuavovelContext()));
		etMessage.setBackground(ThemeSettings.Chat
				.getEditTextBackgroundDrawable(getQuavovelContext()));
		etMessage.setTextColor(ThemeSettings.Chat.textColor());

	}

	/**
	 * Reloads on every start, so returning to the screen shows messages that arrived meanwhile;
	 * before the recipient lookup finishes this is a no-op.
	 */
	protected void onStart() {
		super.onStart();

		loadChats();
	}

	@Override
	protected String getEventBackgroundUrl() {
		return "";
	}

	/**
	 * On error the dialog is dismissed and the list already shown is kept.
	 */
	private void loadChats() {
		if (recipient == null)
			return;

		progress = Utility.showWaitDialog(this, true);

		ChatMessagesService.load(getQuavovelContext(), recipient.getId(),
				new AsyncCallback<List<ChatMessage>>() {
					@Override
					public void done(List<ChatMessage> result) {
						progress.dismiss();

						chatMessages = result;
						buildList();
					}

					@Override
					public void error(Exception ex) {
						progress.dismiss();
					}
				});
	}

	/**
	 * A new adapter is made on every call, so its per-position row cache starts empty and all rows
	 * are inflated again. The scroll to the last message is posted 500 ms later, after the
	 * ListView has had time to take the new adapter.
	 */
	private void buildList() {
		ChatAdapter adapter = new ChatAdapter(this, sender, chatMessages);
		lvChat.setAdapter(adapter);

		if (!chatMessages.isEmpty()) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// chatMessages is read when the runnable fires, so a list replaced in the
					// meantime is the one used.
					lvChat.setSelection(chatMessages.size() - 1);
				}
			}, 500L);
		}
	}

	/**
	 * Opens the recipient's profile, the same way the button_profile listener in onCreate does.
	 */
	public void profile(View buttonView) {
		Intent intent = new Intent(this, ViewProfileActivity.class);
		intent.putExtra("idm", recipient.getId());
		startActivity(intent);
	}

	/**
	 * The field is cleared before sending. Only an exactly empty string is skipped, so
	 * whitespace-only text is still sent; on a send error nothing is shown.
	 */
	public void send(View sendView) {
		String text = etMessage.getText().toString();

		etMessage.setText("");

		if (!text.isEmpty())
			ChatMessagesService.send(getQuavovelContext(), recipient.getId(),
					text, new AsyncCallback<ChatMessage>() {
						@Override
						public void done(ChatMessage result) {
							addMessage(result);
						}

						@Override
						public void error(Exception ex) {
						}
					});
	}

	/**
	 * Appends the server's copy of the sent message to the in-memory list and rebuilds the
	 * adapter; a null result is ignored. The final selection uses the size of the repository held
	 * for this recipient, not chatMessages.
	 */
	public void addMessage(ChatMessage message) {
		if (message != null) {
			chatMessages.add(message);
			buildList();

			inputMethodManager.hideSoftInputFromWindow(btnSend.getWindowToken(),
					0);

			etMessage.setText("");

			lvChat.setSelection(ChatMessageRepository.instance(
					getQuavovelContext(), recipient.getId()).getData().size() - 1);
		}
	}

	/**
	 * Views of one row; layoutChat is either the sent or the received container of the row layout.
	 */
	static class ViewHolder {
		LinearLayout layoutChat;
		TextView textViewDate;
		TextView textViewMessage;
	}

	/**
	 * mViews caches holders by list position, so getView inflates each position once per adapter
	 * and then returns that cached row instead of reusing convertView.
	 */
	static class ChatAdapter extends ArrayAdapter<ChatMessage> {
		private Quavovel quavovelContext;
		private EvtUser mMe;
		private SparseArray<ViewHolder> mViews;

		ChatAdapter(Context context, EvtUser me, List<ChatMessage> messages) {
			super(context, 0, messages);

			this.quavovelContext = (Quavovel)context.getApplicationContext();
			
			mMe = me;
			mViews = new SparseArray<ViewHolder>();
		}

		/**
		 * Fills a row with date, bubble background, text colour and text, then makes the chosen
		 * container visible. A null timestamp hides the date view.
		 */
		private void setChatItem(ViewHolder holder, GradientDrawable chat,
				ChatMessage message) {
			if (message.getCreatedAt() != null) {
				String dateString = "";
				// A timestamp after the truncated current date shows only the time; any earlier
				// one shows date and time joined by ", ".
				if (Utility.truncDate(new Date()).before(message.getCreatedAt())) {
					dateString = DateFormat
							.getTimeFormat(getContext())
							.format(message.getCreatedAt());
				} else {
					dateString = DateFormat
							.getDateFormat(getContext())
							.format(message.getCreatedAt())
							+ ", "
							+ DateFormat
							.getTimeFormat(getContext())
							.format(message.getCreatedAt());
				}
				holder.textViewDate.setText(dateString);
				
				// For event id 548 the date uses the default theme text colour and the bubble text
				// is white; other events use the chat theme colour for both.
				if (quavovelContext.getApplicationData().ID_EVENTO() == 548L) {
					holder.textViewDate.setTextColor(ThemeSettings.textColorDefault(quavovelContext));
				} else {
					holder.textViewDate.setTextColor(ThemeSettings.Chat.textColor());
				}
			} else {
				holder.textViewDate.setVisibility(View.GONE);
			}

			holder.textViewMessage.setBackground(chat);
			
			if (quavovelContext.getApplicationData().ID_EVENTO() == 548L) {
				holder.textViewMessage.setTextColor(Color.WHITE);
			} else {
				holder.textViewMessage.setTextColor(ThemeSettings.Chat.textColor());
			}	
			
			holder.textViewMessage.setText(message.getText());

			holder.layoutChat.setVisibility(View.VISIBLE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A position already built returns the parent of its cached container, which is the
			// inflated row.
			ViewHolder viewHolder = mViews.get(position);
			if (viewHolder != null)
				return (View) viewHolder.layoutChat.getParent();

			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.com_raltalix_chat_row_layout, parent, false);

			GradientDrawable chat = new GradientDrawable();
			// The corner radius is 5 multiplied by the activity's density factor.
			chat.setCornerRadius(5 * Utility.getDensity((Activity) getContext()));

			ChatMessage chatMessage = getItem(position);

			viewHolder = new ViewHolder();

			// A sender id equal to the signed-in user's id selects the sent-side views; the row
			// holds both containers, and setChatItem makes only the chosen one visible.
			if (chatMessage.getSenderId() == mMe.getId()) {
				viewHolder.layoutChat = (LinearLayout) view
						.findViewById(R.id.layout_chat_sent);
				viewHolder.textViewDate = (TextView) view
						.findViewById(R.id.textview_date_time_sent);
				viewHolder.textViewMessage = (TextView) view
						.findViewById(R.id.textview_message_sent);

				// For event id 548 the sent and received bubbles use fixed colours; other events
				// take both from the chat theme.
				if (quavovelContext.getApplicationData().ID_EVENTO() == 548L) {
					chat.setColor(Color.parseColor("#003399"));
				} else {
					chat.setColor(ThemeSettings.Chat.sentItemsFillColor());
				}
			} else {
				viewHolder.layoutChat = (LinearLayout) view
						.findViewById(R.id.layout_chat_received);
				viewHolder.textViewDate = (TextView) view
						.findViewById(R.id.textview_date_time_received);
				viewHolder.textViewMessage = (TextView) view
						.findViewById(R.id.textview_message_received);

				if (quavovelContext.getApplicationData().ID_EVENTO() == 548L) {
					chat.setColor(Color.parseColor("#ffc000"));
				} else {
					chat.setColor(ThemeSettings.Chat.receivedItemsFillColor());
				}

				// Received messages with no read time are marked read when their row is first
				// built, and since rows are cached per position this happens once per adapter.
				if (chatMessage.getReadOn() == null) {
					((Quavovel) getContext().getApplicationContext())
							.getPushProvider()
							.setChatMessageAsReadAsync(chatMessage);
				}
			}

			setChatItem(viewHolder, chat, chatMessage);

			mViews.put(position, viewHolder);

			return view;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}
