/*
 * Shows an event's networking screen as a swipeable pager of up to three pages: participants who
 * accept chat, recent chats, and the contacts the user has exchanged. onCreate decides which pages
 * exist from intent extras, configuration and the logged user, styles the tab strip and loads the
 * profile-field visibility rules, then downloadData fetches data in the background and fills the
 * lists. Selecting a page, starting the activity and chat push events each reload the list they
 * concern. All row adapters read the shared evtProfileFields map to decide which name, company and
 * role parts to show, and each list gets a search box that filters its adapter. Rows open a chat,
 * a profile or, for contacts, a swipe-to-delete that calls the server and then the local database.
 */
package com.raltalix.quavovel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.ScambioBiglietti;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.EvtUserMinimalService;
import com.raltalix.quavovel.domain.services.EvtUserRecentChatsService;
import com.raltalix.quavovel.domain.services.ScambioBigliettiService;
import com.raltalix.quavovel.repositories.EvtUserRecentChatsRepository;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.raltalix.quavovel.ui.dialogs.EditMultilineDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pager positions are fixed: 0 is participants when chat is enabled and contacts otherwise, 1 is
 * recent chats, 2 is contacts. The activity registers itself as the pager's listener so that it
 * can restyle the tab labels and reload the page that becomes visible.
 */
public class NetworkingActivity extends DeaActivity implements ViewPager.OnPageChangeListener {

    /**
     * Tab labels. The selected one is bold at 15sp and carries tabIndicator as its background; the
     * others are normal at 12sp with no background.
     */
    private TextView tvPartecipanti;
    private TextView tvChatRecenti;
    private TextView tvMyContacts;

    /**
     * Each page view below is inflated once by its inflate method and then reused, both by the
     * pager and by the methods that set list adapters. Each stays null until its inflate method
     * runs.
     */
    private ViewPager viewPager;

    private LinearLayout viewParticipants;
    private LinearLayout viewRecentsChat;
    private ViewGroup viewMyContacts;

    /**
     * One drawable is shared by all the labels. The active tab is marked by setting it as that
     * label's background and clearing the background of the other labels.
     */
    private LayerDrawable tabIndicator;
    /**
     * Kept only so that onStop can dismiss the export popup if it is still open.
     */
    private PopupMenu mPopupMenu;

    /**
     * These two flags drive TabPagerAdapter.getCount, label visibility and what downloadData
     * loads. They are final by the time the pager adapter is attached in onCreate.
     */
    private boolean chatEnabled;
    private boolean leadRetrievalEnabled;
    private EvtUser user;
    private RelativeLayout rlChatRecenti;
    private long idEvento;

    /**
     * Maps custom field key to profile field for the networking profile. It stays null if the
     * database query in onCreate throws, and the row adapters call get on it.
     */
    private Map<String, EvtUserProfileField> evtProfileFields;
    /**
     * True when the application data holds a separate lead retrieval object. In that case the
     * mixed screen leaves out its own contacts page.
     */
    private boolean isLeadRetrievalAsModule() {
        return getApplicationData().findToLeadRetrieval() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These extras select a single-feature mode. When both are false the mixed screen is
        // built, with participants, chats and possibly contacts.
        final boolean onlyLeadRetrieval = getIntent().getBooleanExtra("ONLY_LEAD_RETRIEVAL",false);
        final boolean onlyChat =  getIntent().getBooleanExtra("ONLY_CHAT",false);

        final boolean showMyContacts = !onlyLeadRetrieval && !onlyChat;

        user = getApplicationData().USER_FULL();

        idEvento = getApplicationData().ID_EVENTO();
        // Worked case: with no extras, showMyContacts is true, so contacts appear only when the
        // LEAD_RETRIEVAL config is on and no separate module exists. With ONLY_CHAT set,
        // showMyContacts is false and this evaluates to false.
        this.leadRetrievalEnabled
                = onlyLeadRetrieval
                || (showMyContacts && getConfigConstants().LEAD_RETRIEVAL && !isLeadRetrievalAsModule());

        // Outside chat-only mode, chat needs the NETWORKING config, a logged user and that user's
        // own chat flag.
        this.chatEnabled
                = onlyChat
                || (showMyContacts && getConfigConstants().NETWORKING && user != null && user.isChat());

        setContentView(R.layout.com_raltalix_networking);

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        tvChatRecenti = (TextView) findViewById(R.id.tv_chat_recenti);
        rlChatRecenti = (RelativeLayout) findViewById(R.id.rl_chat_recenti);

        tvPartecipanti = (TextView) findViewById(R.id.tv_partecipanti);
        // Event id 591 uses its own string for the participants label.
        if (getApplicationData().ID_EVENTO() == 591)
            tvPartecipanti.setText(R.string.partecipants_591);
        tvMyContacts = (TextView) findViewById(R.id.tv_my_contacts);

        // Converts a 2.5dp stroke to pixels. For example, density 2.0 gives Math.round(5.0) = 5px,
        // and density 1.5 gives 3.75, which rounds to 4px.
        int borderWidth = Math.round(2.5f * Utility.getDensity(this));

        tabIndicator = (LayerDrawable)ContextCompat.getDrawable(this, R.drawable.sliding_tab_indicator);
        // The indicator stroke takes the action bar text colour so that it matches the labels
        // drawn on the bar.
        GradientDrawable gradientRect = (GradientDrawable)tabIndicator.findDrawableByLayerId(R.id.li_tab_indicator);
        gradientRect.setStroke(borderWidth, ThemeSettings.ActionBar.textColor(getQuavovelContext()));

        // Participants starts as the active tab. The lead-only branch further down moves the
        // indicator to the contacts label, because in that mode page 0 is contacts.
        tvPartecipanti.setTypeface(null, Typeface.BOLD);  // set default active tab

        tvPartecipanti.setBackground(tabIndicator);
        tvChatRecenti.setBackground(null);
        tvMyContacts.setBackground(null);

        // The labels are upper-cased at runtime from whatever text the layout gives them.
        tvPartecipanti.setText(tvPartecipanti.getText().toString().toUpperCase());
        tvChatRecenti.setText(tvChatRecenti.getText().toString().toUpperCase());
        tvMyContacts.setText(tvMyContacts.getText().toString().toUpperCase());

        Utility.setTextViewTypeface(tvPartecipanti);
        Utility.setTextViewTypeface(tvChatRecenti);
        Utility.setTextViewTypeface(tvMyContacts);

        // The button bar takes the action bar fill colour, and every text view inside it takes the
        // action bar text colour.
        LinearLayout ll_buttons = (LinearLayout)  findViewById(R.id.ll_buttons);
        ll_buttons.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getQuavovelContext()));
        Utility.setViewGroupTextColor(ll_buttons, ThemeSettings.ActionBar.textColor(getQuavovelContext()));

        // The help desk object decides whether the logged user is the event host. That holds when
        // the first entry of its object list is a map with the key "ID EVT USER" whose value
        // parses as a long equal to the user's id.
        TipoOggetto pointsMyAccountObj = getApplicationData().findToHelpDesk();
        boolean loggedUserIdHost = false;

        // Each clause guards the next: a null object, a null list or an empty list all skip the
        // check and leave loggedUserIdHost false. The first entry is cast to Map.
        if (pointsMyAccountObj != null && pointsMyAccountObj.getOggetti() != null && !pointsMyAccountObj.getOggetti().isEmpty() &&
                ((Map) pointsMyAccountObj.getOggetti().get(0)).containsKey("ID EVT USER")) {
            long userIdHost = Long.parseLong(((Map) pointsMyAccountObj.getOggetti().get(0)).get("ID EVT USER").toString());
            loggedUserIdHost = (user != null && user.getId() == userIdHost);
        }

        // This runs after both flags are computed, so the host rule overrides the extras and the
        // configuration: chat on, lead retrieval off.
        if (loggedUserIdHost) {
            this.leadRetrievalEnabled = false;
            this.chatEnabled = true;
        }

        // Without lead retrieval, the contacts label is hidden. In lead-only mode, only the
        // contacts label stays visible and it takes the active styling, because the pager then has
        // a single page.
        if (!leadRetrievalEnabled) {
            tvMyContacts.setVisibility(View.GONE);
        } else if (onlyLeadRetrieval) {
            rlChatRecenti.setVisibility(View.GONE);
            tvPartecipanti.setVisibility(View.GONE);
            tvMyContacts.setTypeface(FontSettings.getFontBold(getQuavovelContext()), Typeface.BOLD);
            tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
            tvMyContacts.setBackground(tabIndicator);  // set default active tab
        }

        // Without chat, both chat-related labels are hidden; the contacts label may remain as the
        // only tab.
        if (!chatEnabled) {
            rlChatRecenti.setVisibility(View.GONE);
            tvPartecipanti.setVisibility(View.GONE);
        }

        // The adapter is attached only after the flags are settled, because getCount and
        // instantiateItem read them on every call.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter();
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);

        // Loads the field definitions of the networking profile from the local database. Any
        // exception is swallowed, leaving evtProfileFields null or only partly filled.
        Map<String, Object> filter = new HashMap<String, Object>();
        filter.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());

        try {
            List<EvtUserProfileField> evtUserProfileFields = (List<EvtUserProfileField>)getQuavovelContext().getDbHelper().find(EvtUserProfileField.class, filter);
            evtProfileFields = new HashMap<String, EvtUserProfileField>();
            // If two fields share a key, the later one replaces the earlier.
            for (EvtUserProfileField f : evtUserProfileFields)
                evtProfileFields.put(f.getCustomFieldKey(), f);
        } catch (Exception e) {}

        downloadData();
    }

    /**
     * Loads users, then recent chats when chat is on, then exchanged contacts when the
     * LEAD_RETRIEVAL config is on, all on a background thread, and then builds the lists on the UI
     * thread. An exception stops the remaining loads and is returned rather than thrown.
     * onPostExecute does not inspect the result: it builds the lists from whatever is stored
     * locally and only warns when there is no network.
     */
    private void downloadData() {
        new AsyncTask<Void, Void, Object>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                // The wait dialog opens before the background work starts and is dismissed first
                // thing in onPostExecute, on success and on failure alike.
                progressDialog = Utility.showWaitDialog(NetworkingActivity.this, true);
            }

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    getQuavovelContext().getService(EvtUserMinimalService.class).load();

                    if (chatEnabled)
                        EvtUserRecentChatsService.load(NetworkingActivity.this);

                    // This tests the config constant, not leadRetrievalEnabled. Exchanges are
                    // therefore loaded even when the contacts page is hidden, for example for the
                    // host user.
                    if (getConfigConstants().LEAD_RETRIEVAL)
                        getQuavovelContext().getService(ScambioBigliettiService.class).load();

                    return true;
                } catch (Exception ex) {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                progressDialog.dismiss();
                // The participants list is rebuilt from the database copy that was refreshed
                // above.
                if (chatEnabled)
                    setUsersAdapter();
                // The contacts view is inflated and filled whenever the config flag is on, even if
                // the pager has no contacts page.
                if (getConfigConstants().LEAD_RETRIEVAL)
                    setMyContactsAdapter();
                // The offline toast is the only error feedback. A failure that happens while the
                // network is connected shows nothing.
                if (!IoUtils.isNetworkConnected(getQuavovelContext()))
                    Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));
            }
        }.execute();
    }

    /**
     * Builds the recent chats page from the repository's data. It either shows the "no chats"
     * label or the list, and for events 588 and 591 it sorts the list by surname and then by first
     * name.
     */
    private void setRecentChatsAdapter() {
        inflateViewRecentsChat();
        ListView recentsChatListView = (ListView) viewRecentsChat.findViewById(R.id.lv_chat_recenti);
        TextView tvNoChatRecenti = (TextView) viewRecentsChat.findViewById(R.id.lbl_no_recents_chat_available);

        // An empty repository hides the list and shows the label in the default theme text colour.
        if (EvtUserRecentChatsRepository.instance(getQuavovelContext()).isEmpty()) {
            recentsChatListView.setVisibility(View.GONE);
            tvNoChatRecenti.setVisibility(View.VISIBLE);
            tvNoChatRecenti.setTextColor(ThemeSettings.textColorDefault(getQuavovelContext()));
        } else {
            // The view already exists at this point, so this call returns at once.
            inflateViewRecentsChat();

            final ListView lvRecents = recentsChatListView;

            EditText etSearch = (EditText)viewRecentsChat.findViewById(R.id.etSearch);
            // The search box appears only for more than ten chats: ten hides it, eleven shows it.
            if (EvtUserRecentChatsRepository.instance(getQuavovelContext()).getSize() <= 10)
                etSearch.setVisibility(View.GONE);
            else
                etSearch.setVisibility(View.VISIBLE);

            List<EvtUserMinimal> recentsList = EvtUserRecentChatsRepository.instance(getQuavovelContext()).getData();

            if (getApplicationData().ID_EVENTO() == 588 || getApplicationData().ID_EVENTO() == 591) {
                // Compares surnames after Utility.stripAccent and falls back to first names on a
                // tie. For example, "Rossi Anna" sorts before "Rossi Marco", and both sort after
                // any surname that compares lower than "Rossi".
                Collections.sort(recentsList, new Comparator<EvtUserMinimal>() {
                    @Override
                    public int compare(EvtUserMinimal lhs, EvtUserMinimal rhs) {
                        int compare = Utility.stripAccent(lhs.getCognome()).compareTo(Utility.stripAccent(rhs.getCognome()));
                        if (compare == 0)
                            compare = Utility.stripAccent(lhs.getNome()).compareTo(Utility.stripAccent(rhs.getNome()));
                        return compare;
                    }
                });
            }

            // A new adapter is built on every refresh, so any text already in the search box is
            // not applied to it until the text changes again.
            RecentsUserChatAdapter adapter = new RecentsUserChatAdapter(recentsList);
            lvRecents.setAdapter(adapter);

            lvRecents.setVisibility(View.VISIBLE);
            tvNoChatRecenti.setVisibility(View.GONE);
        }
        // The typeface is applied to the empty label in both branches.
        Utility.setTextViewTypeface(tvNoChatRecenti);
    }

    /**
     * Fills the participants page from the database copy of users. Filtering and sorting happen in
     * the success callback, and a failure closes the activity.
     */
    private void setUsersAdapter() {

        inflateViewParticipants();

        getQuavovelContext().getService(EvtUserMinimalService.class).loadFromDb(new TaskCompleteHandler<List<EvtUserMinimal>>() {
            @Override
            protected void success(List<EvtUserMinimal> result) {

                // The loop runs backwards so that remove(i) only shifts entries that have already
                // been checked. It drops users without chat, the logged user and hostesses. For
                // example, with three users where index 1 lacks chat, removing it leaves index 0
                // still to visit, unshifted.
                for (int i = result.size() - 1; i >= 0; i--) {
                    if (!result.get(i).isChat() || result.get(i).getId() == user.getId() || result.get(i).isHostess()) {
                        result.remove(i);
                    }
                }

                // Up to ten remaining users hide the search box. Above ten, the box is shown with
                // its text cleared, so that no stale query sits over the new unfiltered adapter.
                EditText etSearch = (EditText)viewParticipants.findViewById(R.id.etSearch);
                if (result.size() <= 10)
                    etSearch.setVisibility(View.GONE);
                else {
                    etSearch.setText("");
                    etSearch.setVisibility(View.VISIBLE);
                }

                // The same surname-then-first-name ordering as the recent chats list, applied only
                // to events 588 and 591.
                if (getApplicationData().ID_EVENTO() == 588 || getApplicationData().ID_EVENTO() == 591) {
                    Collections.sort(result, new Comparator<EvtUserMinimal>() {
                        @Override
                        public int compare(EvtUserMinimal lhs, EvtUserMinimal rhs) {
                            int compare = Utility.stripAccent(lhs.getCognome()).compareTo(Utility.stripAccent(rhs.getCognome()));
                            if (compare == 0)
                                compare = Utility.stripAccent(lhs.getNome()).compareTo(Utility.stripAccent(rhs.getNome()));
                            return compare;
                        }
                    });
                }

                ParticipantsAdapter adapter = new ParticipantsAdapter(result);
                ListView lvPartecipanti = (ListView) viewParticipants.findViewById(R.id.lv_participants);
                lvPartecipanti.setAdapter(adapter);
            }

            @Override
            protected void failure(Exception error) {
                // If the users cannot be read, the screen is closed instead of being left empty.
                finish();
            }
        });
    }

    /**
     * Fills the contacts page with the users behind the stored exchanges. The list is sorted for
     * events 588 and 591, and the search box is shown above ten entries. Failures are reported
     * through Utility.traceAndNotifyError and leave the screen open.
     */
    private void setMyContactsAdapter() {
        inflateViewMyContacts();

        getQuavovelContext().getService(ScambioBigliettiService.class).getEvtUserList(new TaskCompleteHandler<List<EvtUserMinimal>>() {
            @Override
            protected void success(List<EvtUserMinimal> result) {

                // The sort runs before the adapter is built, because the adapter copies the list
                // in its constructor.
                if (getApplicationData().ID_EVENTO() == 588 || getApplicationData().ID_EVENTO() == 591) {
                    Collections.sort(result, new Comparator<EvtUserMinimal>() {
                        @Override
                        public int compare(EvtUserMinimal lhs, EvtUserMinimal rhs) {
                            int compare = Utility.stripAccent(lhs.getCognome()).compareTo(Utility.stripAccent(rhs.getCognome()));
                            if (compare == 0)
                                compare = Utility.stripAccent(lhs.getNome()).compareTo(Utility.stripAccent(rhs.getNome()));
                            return compare;
                        }
                    });
                }

                // This overrides the visibility that inflateViewMyContacts chose from the database
                // row count, now using the size of the result actually shown.
                EditText etSearch = (EditText)viewMyContacts.findViewById(R.id.etSearch);
                if (result.size() <= 10)
                    etSearch.setVisibility(View.GONE);
                else
                    etSearch.setVisibility(View.VISIBLE);

                final ListView lvUtenti = (ListView) viewMyContacts.findViewById(R.id.lv_my_contacts);
                MyContactListAdapter adapter = new MyContactListAdapter(result);
                lvUtenti.setAdapter(adapter);
            }

            @Override
            protected void failure(Exception error) {
                Utility.traceAndNotifyError(getQuavovelContext(), error, false);
            }
        });

    }

    /**
     * Refreshes the pending-chat badge when chat is on, then rebuilds the list of the current
     * page. Page 0 means participants or contacts depending on chatEnabled, and page 1 is not
     * rebuilt here. On first launch this runs right after onCreate, so lists are built from local
     * data before downloadData finishes and rebuilt when it does.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (chatEnabled) {
            getQuavovelContext().getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
                @Override
                public void done(MessagesCount count) {
                    // Only the chats part of the pending count drives the badge.
                    formatBadgeView(count.chats);
                }
            });
        }

        if (viewPager.getCurrentItem() == 0) {
            if (chatEnabled)
                setUsersAdapter();
            else
                setMyContactsAdapter();
        }
        else if (viewPager.getCurrentItem() == 2)
            setMyContactsAdapter();
    }

    /**
     * Shows the pending-message count on the networking badge. For example, 0 hides it, 7 shows
     * "7", 99 shows "99", and 100 or more shows "99+".
     */
    private void formatBadgeView(long messagesCount) {
        final TextView badgePendingMessages = (TextView)findViewById(R.id.tv_badge_networking);
        if (messagesCount > 0) {
            if (messagesCount > 99)
                badgePendingMessages.setText("99+");
            else
                badgePendingMessages.setText(messagesCount + "");
            badgePendingMessages.setVisibility(View.VISIBLE);
        } else if (badgePendingMessages != null)
            badgePendingMessages.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        // The export popup is dismissed so that it does not stay attached once the activity stops.
        if (mPopupMenu != null) mPopupMenu.dismiss();
        super.onStop();
    }

    /**
     * The share button appears only in lead retrieval mode, and only for a logged user whose email
     * is non-empty. getEmail is expected to return non-null here.
     */
    @Override
    protected boolean showShareButton() {
        EvtUser user = getQuavovelContext().getApplicationData().USER_FULL();
        return this.leadRetrievalEnabled && user != null && !user.getEmail().isEmpty();
    }

    /**
     * Reuses the share menu as an export menu: bookmarks and share are hidden, and download is
     * renamed to export leads. Choosing download opens a text dialog that asks for the destination
     * email and sends the export request.
     */
    @Override
    protected void buildPopupMenu(View anchor) {
        if (!leadRetrievalEnabled) return;

        mPopupMenu = new PopupMenu(this, anchor);
        mPopupMenu.inflate(R.menu.share_button_menu);

        MenuItem miBookmarks = mPopupMenu.getMenu().findItem(R.id.add_to_bookmarks);
        if (miBookmarks != null) miBookmarks.setVisible(false);
        MenuItem miShare = mPopupMenu.getMenu().findItem(R.id.share);
        if (miShare != null) miShare.setVisible(false);
        MenuItem miDownload = mPopupMenu.getMenu().findItem(R.id.download);
        if (miDownload != null) miDownload.setTitle(getString(R.string.export_leads));

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.download) {
                    EvtUser user = getQuavovelContext().getApplicationData().USER_FULL();
                    // The user key is read once, when the item is clicked, and is used by the
                    // request sent later from the dialog.
                    final String userKey = user.getUserKey();

                    EditMultilineDialogFragment fragment = new EditMultilineDialogFragment();
                    fragment.setListener(new EditMultilineDialogFragment.DialogListener() {
                        @Override
                        public String getDialogTitle() {
                            return getString(R.string.eads_export_title);
                        }

                        @Override
                        public boolean onDialogPositiveClick(String input) {
                            // An invalid address shows an alert and returns true. A valid one
                            // enqueues the request and returns false. What these values mean to
                            // the dialog is up to EditMultilineDialogFragment.
                            if (!Utility.isValidEmail(input)) {
                                Utility.showAlert(NetworkingActivity.this, R.string.invalid_mail_field_message);
                                return true;
                            } else {
                                // The request carries the stored auth cookie, the user key, the
                                // address as typed and the current language.
                                String authCookie = getQuavovelContext().getPrefHelper().authCookie();
                                final String destinatari = input.trim();
                                String lingua = getQuavovelContext().getApplicationData().LINGUA;

                                Call<ServiceResponse<Boolean>> call = ServiceFactory.getApiService().exportContacts(authCookie, userKey, input, lingua);
                                // enqueue runs the call off the main thread, and Retrofit on
                                // Android delivers these callbacks on the main thread, so they can
                                // show toasts and alerts directly.
                                call.enqueue(new Callback<ServiceResponse<Boolean>>() {
                                    @Override
                                    public void onResponse(Call<ServiceResponse<Boolean>> call, Response<ServiceResponse<Boolean>> response) {
                                        final ServiceResponse<Boolean> serviceResponse = response.body();
                                        // Success requires both result true and status "ok"
                                        // (case-insensitive). No body shows the sending error;
                                        // anything else shows the server's error text.
                                        if (serviceResponse != null && serviceResponse.result && serviceResponse.status.equalsIgnoreCase("ok")) {
                                            // The ${email} placeholder in the success string is
                                            // replaced with the trimmed address.
                                            String msg = getString(R.string.leads_sent).replace("${email}", destinatari);
                                            Utility.showToast(NetworkingActivity.this, msg);
                                        } else if (serviceResponse == null)
                                            Utility.showAlert(NetworkingActivity.this, R.string.leads_sending_error);
                                        else
                                            Utility.showAlert(NetworkingActivity.this, serviceResponse.error);
                                    }

                                    @Override
                                    public void onFailure(Call<ServiceResponse<Boolean>> call, Throwable t) {
                                        Utility.showAlert(NetworkingActivity.this, R.string.leads_sending_error);
                                    }
                                });

                                return false;
                            }
                        }

                        @Override
                        public void onDialogNegativeClick() {
                            // Do nothing
                        }
                    });
                    String destExportDefault = user.getEmail();
                    fragment.show(getFragmentManager(), destExportDefault);
                    return true;
                }
                return false;
            }
        });
        mPopupMenu.show();
    }

    /**
     * This screen never shows the header image.
     */
    @Override
    public boolean showHeaderImage() {
        return false;
    }

    /**
     * Reacts only to the chat-message-received action. When the intent carries a notification id,
     * that notification is removed first, and then the recent chats list is reloaded.
     */
    @Override
    protected void onPushMessageReceived(Context context, Intent intent) {
        if (!intent.getAction().equalsIgnoreCase("com.quavovel.action.CHAT_MESSAGE_RECEIVED")) return;

        if (intent.hasExtra("notificationId")) {
            Utility.deleteNotification(getQuavovelContext(), intent.getIntExtra("notificationId", 0));
        }

        refreshChatRecenti();
    }

    @Override
    protected void onPushMessageOpened(Context context, Intent intent) {
        // Opening a chat notification also reloads recent chats, since that chat's unread count
        // may have changed.
        if (!intent.getAction().equalsIgnoreCase("com.quavovel.action.CHAT_MESSAGE_OPENED")) return;
        refreshChatRecenti();
    }

    /**
     * Reloads recent chats through the service and rebuilds the recent chats page once the load
     * reports done.
     */
    private void refreshChatRecenti() {
        EvtUserRecentChatsService.load(NetworkingActivity.this, new com.raltalix.quavovel.synchro.AsyncCallback<Boolean>() {
            @Override
            public void done(Boolean result) {
                setRecentChatsAdapter();
            }
        });
    }

    /**
     * Opens the chat with the given user, passing the id as a primitive long under "idUser".
     * idUtente is unboxed, so it must not be null.
     */
    private void caseChat(Long idUtente) {
        Intent view = new Intent(this, ChatActivity.class);
        view.putExtra("idUser", idUtente.longValue());
        startActivity(view);
    }

    /**
     * Changing the pager item makes the pager call onPageSelected, which restyles the tabs and
     * reloads the page.
     */
    public void doShowChatRecenti(View v) {
        viewPager.setCurrentItem(1);
    }

    public void doShowPartecipanti(View v) {
        viewPager.setCurrentItem(0);
    }

    /**
     * In lead-only mode the pager has one page, and ViewPager clamps item 2 down to 0, which is
     * then the contacts page.
     */
    public void doShowMyContacts(View v) {
        viewPager.setCurrentItem(2);
    }

    /**
     * Builds a fresh popup for each tap. Its listener carries the tapped user's id, so the profile
     * and chat items act on that user.
     */
    private void showMenu(View v, Long idUtente) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(new OnNetworkingMenuItemClickListener(idUtente));
        popupMenu.inflate(R.menu.com_raltalix_partecipant);
        popupMenu.show();
    }

    /**
     * Opens the profile screen with the id under "idm". Every caller in this activity passes false
     * for IS_NEW_CONTACT.
     */
    private void viewUserProfile(long idUtente, boolean isNewContact) {
        Intent viewProfile = new Intent(this, ViewProfileActivity.class);
        viewProfile.putExtra("idm", idUtente);
        viewProfile.putExtra("IS_NEW_CONTACT", isNewContact);
        startActivity(viewProfile);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Moves the active styling to the selected label and reloads that page's data. Case 0 rebuilds
     * participants from the database, while cases 1 and 2 show a wait dialog during a network
     * reload.
     */
    @Override
    public void onPageSelected(int position) {
        switch(position) {
            case 0:
                tvChatRecenti.setTypeface(FontSettings.getFontNormal(getQuavovelContext()), Typeface.NORMAL);
                tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                tvPartecipanti.setTypeface(FontSettings.getFontBold(getQuavovelContext()), Typeface.BOLD);
                tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                tvMyContacts.setTypeface(FontSettings.getFontNormal(getQuavovelContext()), Typeface.NORMAL);
                tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                tvChatRecenti.setBackground(null);
                tvPartecipanti.setBackground(tabIndicator);
                tvMyContacts.setBackground(null);
                setUsersAdapter();
                break;
            case 1:
                tvChatRecenti.setTypeface(FontSettings.getFontBold(getQuavovelContext()), Typeface.BOLD);
                tvPartecipanti.setTypeface(FontSettings.getFontNormal(getQuavovelContext()), Typeface.NORMAL);
                tvMyContacts.setTypeface(FontSettings.getFontNormal(getQuavovelContext()), Typeface.NORMAL);
                tvChatRecenti.setBackground(tabIndicator);
                tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                tvPartecipanti.setBackground(null);
                tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                tvMyContacts.setBackground(null);
                tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                // Two loads start here. refreshChatRecenti rebuilds the list in its own callback,
                // and the load below also dismisses the wait dialog and warns when offline.
                ProgressDialog progressDialog = Utility.showWaitDialog(this, true);
                refreshChatRecenti();
                EvtUserRecentChatsService.load(NetworkingActivity.this, new com.raltalix.quavovel.synchro.AsyncCallback<Boolean>() {
                    @Override
                    public void done(Boolean result) {
                        progressDialog.dismiss();
                        setRecentChatsAdapter();

                        if (!IoUtils.isNetworkConnected(getQuavovelContext()))
                            Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));

                    }

                    @Override
                    public void error(Exception e) {
                        progressDialog.dismiss();
                    }
                });
                break;
            case 2:
                tvChatRecenti.setTypeface(FontSettings.getFontNormal(getQuavovelContext()), Typeface.NORMAL);
                tvChatRecenti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                tvPartecipanti.setTypeface(FontSettings.getFontNormal(getQuavovelContext()), Typeface.NORMAL);
                tvPartecipanti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                tvMyContacts.setTypeface(FontSettings.getFontBold(getQuavovelContext()), Typeface.BOLD);
                tvMyContacts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                tvChatRecenti.setBackground(null);
                tvPartecipanti.setBackground(null);
                tvMyContacts.setBackground(tabIndicator);
                // The exchanges are reloaded from the service before the contacts list is rebuilt,
                // and the dialog is dismissed on both outcomes.
                ProgressDialog progressDialog2 = Utility.showWaitDialog(this, true);
                getQuavovelContext().getService(ScambioBigliettiService.class).load(new TaskCompleteHandler<List<ScambioBiglietti>>() {
                    @Override
                    public void success(List<ScambioBiglietti> biglietti) {
                        progressDialog2.dismiss();
                        setMyContactsAdapter();

                        if (!IoUtils.isNetworkConnected(getQuavovelContext()))
                            Utility.showToast(NetworkingActivity.this, getString(R.string.download_error));

                    }

                    @Override
                    protected void failure(Exception e) {
                        progressDialog2.dismiss();
                    }
                });

                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Handles the participant popup for one user id captured at construction: miProfile opens the
     * profile and miChat opens the chat. It returns true for every item, handled or not.
     */
    private class OnNetworkingMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private long mSelectedIdUser = 0;

        public OnNetworkingMenuItemClickListener(long idUser) {
            mSelectedIdUser = idUser;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.miProfile)
                viewUserProfile(mSelectedIdUser, false);
            else if (item.getItemId() == R.id.miChat) {
                Intent viewChat = new Intent(NetworkingActivity.this, ChatActivity.class);
                viewChat.putExtra("idUser", mSelectedIdUser);
                startActivity(viewChat);
            }
            return true;
        }
    }

    /**
     * Inflates the recent chats page once and wires it up: item taps open the chat with that user,
     * and typing filters the adapter. Repeated calls return immediately, so the listeners are
     * attached only once.
     */
    private void inflateViewRecentsChat() {
        if (viewRecentsChat != null) return;
        // The view is inflated with no parent. The pager adds it to its container later, in
        // instantiateItem.
        viewRecentsChat = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab_chat_recenti, null);
        final EditText etSearch = (EditText)viewRecentsChat.findViewById(R.id.etSearch);
        // This is the same ten-entry threshold that setRecentChatsAdapter applies again on each
        // refresh.
        if (EvtUserRecentChatsRepository.instance(getQuavovelContext()).getSize() <= 10)
            etSearch.setVisibility(View.GONE);
        else
            etSearch.setVisibility(View.VISIBLE);
        etSearch.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext()));
        Utility.setTextViewColor(etSearch, ThemeSettings.Cell.textColor(getQuavovelContext()));

        final ListView lvRecentsChat = (ListView)viewRecentsChat.findViewById(R.id.lv_chat_recenti);

        lvRecentsChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EvtUserMinimal user = (EvtUserMinimal)parent.getItemAtPosition(position);
                caseChat(user.getId());
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Before any adapter is set, getAdapter returns null and this line throws. The
                // catch swallows that, and any other failure, so typing never crashes the page.
                try {
                    ((ArrayAdapter) lvRecentsChat.getAdapter()).getFilter().filter(s);
                } catch (Throwable ex) {
                    // do nothing
                }
            }
        });
    }

    /**
     * Inflates the participants page once. Taps on users with chat open the profile/chat popup,
     * and taps on the others go straight to the profile. The search box's visibility is left to
     * setUsersAdapter.
     */
    private void inflateViewParticipants() {
        if (viewParticipants != null) return;
        viewParticipants = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab_partecipanti,null);
        final EditText etSearch = (EditText)viewParticipants.findViewById(R.id.etSearch);
        etSearch.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext()));
        Utility.setTextViewColor(etSearch, ThemeSettings.Cell.textColor(getQuavovelContext()));

        final ListView lvPartecipanti = (ListView) viewParticipants.findViewById(R.id.lv_participants);
        lvPartecipanti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                EvtUserMinimal participant = (EvtUserMinimal)parent.getItemAtPosition(position);
                if (participant.isChat()) showMenu(view, participant.getId());
                else viewUserProfile(participant.getId(), false);
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    ((ArrayAdapter) lvPartecipanti.getAdapter()).getFilter().filter(s);
                } catch (Throwable ex) {
                    // do nothing
                }
            }
        });

    }

    /**
     * Inflates the contacts page once, sets the search box's initial visibility from the number of
     * stored exchange rows, themes the new-contact button, and wires filtering and row taps the
     * same way as participants.
     */
    private void inflateViewMyContacts() {
        if (viewMyContacts != null) return;

        final NetworkingActivity mySelf = this;
        final DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
        viewMyContacts = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab_my_contacts,null);
        final EditText etSearch = (EditText)viewMyContacts.findViewById(R.id.etSearch);
        // The initial visibility uses the row count in the local table, because the list itself is
        // not loaded yet. setMyContactsAdapter later decides again from the result size.
        long nScambioBigliettiSize = dbHelper.getCount(ScambioBiglietti.class);
        if (nScambioBigliettiSize <= 10)
            etSearch.setVisibility(View.GONE);
        else
            etSearch.setVisibility(View.VISIBLE);
        etSearch.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext()));
        Utility.setTextViewColor(etSearch, ThemeSettings.Cell.textColor(getQuavovelContext()));

        final ViewGroup btnNuovo = (ViewGroup)viewMyContacts.findViewById(R.id.btn_nuovo);
        final ListView lvUtenti = (ListView)viewMyContacts.findViewById(R.id.lv_my_contacts);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    ((ArrayAdapter)lvUtenti.getAdapter()).getFilter().filter(s);
                } catch (Throwable ex) {
                    // do nothing
                }
            }
        });

        Drawable btnBack = ThemeSettings.Buttons.getBackgroundDrawable(getQuavovelContext());

        // API 23 and above use setBackground; older versions use setBackgroundDrawable with the
        // same themed drawable.
        if (Build.VERSION.SDK_INT >= 23)
            btnNuovo.setBackground(btnBack);
        else
            btnNuovo.setBackgroundDrawable(btnBack);

        Utility.setViewGroupTextColor(btnNuovo, ThemeSettings.Buttons.textColor(getQuavovelContext()));

        lvUtenti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EvtUserMinimal scambiobiglietto = (EvtUserMinimal)parent.getItemAtPosition(position);
                if (scambiobiglietto.isChat()) mySelf.showMenu(view, scambiobiglietto.getId());
                else mySelf.viewUserProfile(scambiobiglietto.getId(), false);
            }
        });
    }

    /**
     * Opens the screen for adding a new contact exchange. The list refreshes from onStart when the
     * user comes back, if the contacts page is current.
     */
    public void doNewContact(View v) {
        Intent intent = new Intent(this, ScambioBigliettinoActivity.class);
        startActivity(intent);
    }

    /**
     * Keeps its own two lists: dataSource, a full copy, and filteredDataSource, the visible
     * subset. getCount and getItem read only the second. Row layout is chosen by getLayoutResId,
     * which MyContactListAdapter overrides.
     */
    class ParticipantsAdapter extends ArrayAdapter<EvtUserMinimal> {

        private List<EvtUserMinimal> dataSource;
        private List<EvtUserMinimal> filteredDataSource;

        ParticipantsAdapter(List<EvtUserMinimal> result) {
            // Resource id 0 is passed because getView inflates its own layout and never uses the
            // ArrayAdapter's resource.
            super(NetworkingActivity.this, 0, result);
            dataSource = new ArrayList<EvtUserMinimal>();
            dataSource.addAll(result);
            filteredDataSource = new ArrayList<EvtUserMinimal>();
            filteredDataSource.addAll(result);
        }

        protected int getLayoutResId() {
            return R.layout.com_raltalix_simple_tworow_layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row view is stored as its own tag, so getTag on a recycled view returns that
            // same view.
            View rowView;
            if (convertView == null) {
                rowView = getLayoutInflater().inflate(getLayoutResId(), parent, false);
                rowView.setTag(rowView);
            } else {
                rowView = (View)convertView.getTag();
            }

            TextView tvDescription = (TextView) rowView.findViewById(R.id.tvSimpleDescrizione);
            TextView tvDescription2 = (TextView) rowView.findViewById(R.id.tvSimpleDescrizione2);

            final ImageView ivImage = (ImageView)rowView.findViewById(R.id.ivSimpleIcon);
            final TextAwesome ivFaIcon = (TextAwesome) rowView.findViewById(R.id.ivFaIcon);

            rowView.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext()));
            Utility.setViewGroupTextColor((ViewGroup)rowView, ThemeSettings.Cell.textColor(getQuavovelContext()));

            EvtUserMinimal partecipante = getItem(position);

            // A field that is missing from the map or marked invisible makes its part of the row
            // empty.
            final EvtUserProfileField usernameProfileField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
            final EvtUserProfileField lastnameProfileField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
            final EvtUserProfileField firstnameProfileField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
            final EvtUserProfileField companyProfileField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
            final EvtUserProfileField roleProfileField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());

            // The name shows the getNome value, then a space, then the getCognome value, trimmed.
            // For example, "Anna" and "Rossi" give "Anna Rossi", and with only the first-name
            // field visible the result is "Anna".
            final String username = (lastnameProfileField != null && lastnameProfileField.isVisible()) ? partecipante.getCognome() : "";
            final String cognome = (firstnameProfileField != null && firstnameProfileField.isVisible()) ? partecipante.getNome() : "";
            String nominativo = (cognome + " " + username).trim();

            final String azienda = (companyProfileField != null && companyProfileField.isVisible()) ? partecipante.getAzienda() : "";
            final String ruolo = (roleProfileField != null && roleProfileField.isVisible()) ? partecipante.getRuolo() : "";
            String aziendaRuolo = "";

            // When no name part is visible or both parts are empty, the row falls back to the user
            // field, if that field is visible.
            if (nominativo.isEmpty())
                nominativo = (usernameProfileField != null && usernameProfileField.isVisible()) ? partecipante.getUser() : "";
            tvDescription.setText(nominativo.trim());

            // Joins company and role with " - ". For example, "Alpha" and "Manager" give "Alpha -
            // Manager"; with only one of them, that one is used alone.
            if (!azienda.isEmpty() && !ruolo.isEmpty())
                aziendaRuolo = azienda + " - " + ruolo;
            else if (!azienda.isEmpty() && ruolo.isEmpty())
                aziendaRuolo = azienda;
            else if (azienda.isEmpty() && !ruolo.isEmpty())
                aziendaRuolo = ruolo;

            // Event 914 also shows the tag in the second row
            if (idEvento == 914 && ! partecipante.getTag().isEmpty()) {
                aziendaRuolo += " - " + partecipante.getTag();
            }
            // When there is no name, company and role move up to the first line and the second
            // line is hidden. Otherwise they go on the second line when the layout has one.
            if (!aziendaRuolo.isEmpty()) {
                if (nominativo.isEmpty())
                {
                    tvDescription.setText(aziendaRuolo);

                    if (tvDescription2 != null)
                        tvDescription2.setVisibility(View.GONE);
                }
                else if (tvDescription2 != null && !aziendaRuolo.isEmpty()) {
                    tvDescription2.setText(aziendaRuolo);
                    tvDescription2.setVisibility(View.VISIBLE);
                }
                else
                    if (tvDescription2 != null)
                        tvDescription2.setVisibility(View.GONE);
            }
            else
                if (tvDescription2 != null)
                    tvDescription2.setVisibility(View.GONE);

            // A picture URL that does not start with "https" is treated as relative and prefixed
            // with the API base URL.
            if (partecipante.getPictureUrl() != null && !partecipante.getPictureUrl().isEmpty()) {
                String imageUrl = partecipante.getPictureUrl();

                if (!imageUrl.startsWith("https")) imageUrl = ApplicationData_V2.QUAVOVEL_API_URL + imageUrl;

                // The loader's callbacks switch between the photo and the fa_user icon: a photo
                // when loading completes, the icon when it fails or is cancelled.
                ImageLoader.getInstance().displayImage(imageUrl, ivImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ivImage.setVisibility(View.GONE);
                        ivFaIcon.setText(R.string.fa_user);
                        ivFaIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ivImage.setImageBitmap(loadedImage);
                        ivImage.setVisibility(View.VISIBLE);
                        ivFaIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        ivImage.setVisibility(View.GONE);
                        ivFaIcon.setText(R.string.fa_user);
                        ivFaIcon.setVisibility(View.VISIBLE);
                    }
                });
            }
            else {
                // With no picture URL, the icon is shown instead of the image.
                ivImage.setVisibility(View.GONE);
                ivFaIcon.setVisibility(View.VISIBLE);
            }

            return rowView;
        }

        @Override
        public int getCount() {
            return filteredDataSource.size();
        }

        @Override
        public EvtUserMinimal getItem(int position) {
            return filteredDataSource.get(position);
        }

        /**
         * Each call returns a new Filter. Android runs performFiltering on a worker thread and
         * publishResults on the UI thread. A user matches when the accent-stripped, lower-cased
         * query is found in their accent-stripped full name, company, email or role, or in their
         * tag for event 914.
         */
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();

                    // A null constraint returns results whose values are null, so publishResults
                    // leaves the list empty.
                    if (constraint == null) return filterResults;
                    List<EvtUserMinimal> filtered = new ArrayList<EvtUserMinimal>();
                    if (constraint.length() == 0) {
                        // An empty query returns dataSource itself. publishResults copies its
                        // entries into filteredDataSource, so dataSource stays unchanged.
                        filtered = dataSource;
                    } else {
                        String sConstraint = Utility.stripAccent(constraint.toString()).toLowerCase();
                        for (EvtUserMinimal item : dataSource) {

                            boolean match = Utility.stripAccent(item.getFullName()).toLowerCase().contains(sConstraint)
                                    || item.getAzienda().toLowerCase().contains(sConstraint)
                                    || item.getEmail().toLowerCase().contains(sConstraint)
                                    || item.getRuolo().toLowerCase().contains(sConstraint)
                                    || (idEvento == 914 && item.getTag().toLowerCase().contains(sConstraint));

                            if (match) filtered.add(item);
                        }
                    }
                    filterResults.count = filtered.size();
                    filterResults.values = filtered;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    List<EvtUserMinimal> values = (List<EvtUserMinimal>)results.values;
                    // clear() empties ArrayAdapter's own list and notifies observers. That list is
                    // not read by getCount or getItem here; the visible rows come from
                    // filteredDataSource alone.
                    filteredDataSource.clear();
                    clear();
                    if (values != null && values.size() > 0)
                        filteredDataSource.addAll(values);
                    notifyDataSetChanged();
                }

            };

            return filter;
        }
    }

    /**
     * Shows contacts with the same data, rendering and filtering as participants. It uses a
     * swipeable row layout whose pulled-out delete button removes the contact after confirmation.
     */
    private class MyContactListAdapter extends ParticipantsAdapter {

        MyContactListAdapter(List<EvtUserMinimal> result) { super(result); }

        @Override
        protected int getLayoutResId() { return R.layout.layout_list_view_item_mycontacts; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View row = super.getView(position, convertView, parent);

            // The contacts row layout must have a SwipeLayout as its root, because the row is cast
            // to it here.
            final SwipeLayout swipeView = (SwipeLayout)row;
            swipeView.setShowMode(SwipeLayout.ShowMode.PullOut);

            swipeView.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });

            // The delete button asks for confirmation, then deletes on a background thread. The
            // swipe row is closed in every outcome.
            View btnDelete = row.findViewById(R.id.btn_delete);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.delete_contact_confirm)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The request body holds the event id, the logged user's id
                                    // and the id of the contact in this row.
                                    LinkedTreeMap<String, Object> objectToSend = new LinkedTreeMap<>();
                                    objectToSend.put("ID_E", getApplicationData().ID_EVENTO());
                                    objectToSend.put("ID_UR", getApplicationData().ID_USER());
                                    objectToSend.put("ID_UO", getItem(position).getId());

                                    // The cookie and the body are passed to execute in this order,
                                    // so params[0] and params[1] in doInBackground must keep the
                                    // same positions.
                                    String authCookie = Utility.loadUserPreference(NetworkingActivity.this, "AUTH_COOKIE");

                                    new AsyncTask<Object, Void, Object>() {
                                        ProgressDialog progressDialog;

                                        @Override
                                        protected void onPreExecute() {
                                            progressDialog = ProgressDialog.show(NetworkingActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
                                        }

                                        @Override
                                        protected Object doInBackground(Object... params) {
                                            try {
                                                // The local bookmark for this contact's profile is
                                                // removed before the network check, so it is deleted
                                                // even when the remote delete does not happen.
                                                IoUtils.deleteBookmark(getQuavovelContext(), "ViewProfile", getItem(position).getId() + "");
                                                // Offline, the task fails with the download error
                                                // message. onPostExecute then only closes the row,
                                                // with no toast.
                                                if (!IoUtils.isNetworkConnected(getQuavovelContext()))
                                                    throw new Exception(getString(R.string.download_error));

                                                // execute blocks until the server answers, which is
                                                // allowed because this runs in doInBackground.
                                                Call<ServiceResponse<Boolean>> deleteContactCall = ServiceFactory.getService().deleteContact((String) params[0], (LinkedTreeMap<String, Object>) params[1]);
                                                final ServiceResponse<Boolean> response = deleteContactCall.execute().body();
                                                // A non-empty error from the server becomes an
                                                // exception. A missing body makes this line throw,
                                                // and the catch returns that as a failure too.
                                                if (response.error != null && !response.error.isEmpty()) {
                                                    throw new Exception(response.error);
                                                }

                                                // The local exchange row is found by the contact's
                                                // id under IdUtenteLetto. If it exists, it is
                                                // deleted so the list rebuilt afterwards no longer
                                                // includes it.
                                                Map<String, Object> filter = new HashMap<>();
                                                filter.put("IdUtenteLetto", getItem(position).getId());
                                                ScambioBiglietti scambiobiglietto = getQuavovelContext().getDbHelper().findFirst(ScambioBiglietti.class, filter);

                                                if (scambiobiglietto != null)
                                                    getQuavovelContext().getDbHelper().delete(scambiobiglietto);

                                                return response.result;
                                            } catch (Exception ex) {
                                                return ex;
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(Object result) {
                                            progressDialog.dismiss();
                                            swipeView.close();
                                            // Any result that is not an exception counts as
                                            // success, whether the server result is true or false.
                                            // Success shows a toast and rebuilds the contacts
                                            // list.
                                            if (!(result instanceof Exception)) {
                                                Utility.showToast(NetworkingActivity.this, R.string.contact_deleted);
                                                setMyContactsAdapter();
                                            }
                                        }
                                    }.execute(authCookie, objectToSend);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    swipeView.close();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // The delete icon is forced to white, regardless of the cell theme colour.
            TextAwesome taIcDelete = (TextAwesome)row.findViewById(R.id.ta_ic_delete);
            taIcDelete.setTextColor(Color.WHITE);

            return row;
        }
    }

    /**
     * Maps pager positions to the three lazily inflated page views. It counts two pages for chat
     * and one for lead retrieval: both give 3, chat alone gives 2, lead alone gives 1, and neither
     * gives 0.
     */
    private class TabPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            int n = 0;
            if (chatEnabled)
                n = 2;
            if (leadRetrievalEnabled)
                n += 1;
            return n;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position 0 is participants when chat is on, and contacts otherwise. This is the
            // lead-only case, where contacts is the only page.
            if (position == 0) {
                // chat
                if (chatEnabled) {
                    inflateViewParticipants();
                    // Each page is a single shared view. addView works here because destroyItem
                    // removed the view from its container when the pager last dropped the page.
                    container.addView(viewParticipants);
                    return viewParticipants;
                }
                // lead retrieval
                else {
                    inflateViewMyContacts();
                    container.addView(viewMyContacts);
                    return viewMyContacts;
                }
            }

            switch (position) {
                case 1: {
                    inflateViewRecentsChat();
                    container.addView(viewRecentsChat);
                    return viewRecentsChat;
                }

                case 2: {
                    inflateViewMyContacts();
                    container.addView(viewMyContacts);
                    return viewMyContacts;
                }
            }
            // Positions other than 0, 1 and 2 get no page.
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching the view lets the same instance be added again the next time the pager
            // instantiates this position.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return getString(R.string.partecipants_only).toUpperCase();
                case 1: return getString(R.string.recent_messages).toUpperCase();
                case 2: return getString(R.string.my_contacts).toUpperCase();
            }
            return "";
        }
    }

    /**
     * Lists recent chats with name, company and role like the participants list, plus an unread
     * badge fixed to each row's arrow icon. Filtering matches the full name only.
     */
    private class RecentsUserChatAdapter extends ArrayAdapter<EvtUserMinimal> {

        private List<EvtUserMinimal> dataSource = new ArrayList<EvtUserMinimal>();
        private List<EvtUserMinimal> filteredDataSource;

        RecentsUserChatAdapter(List<EvtUserMinimal> result) {
            // ArrayAdapter gets a fresh empty list, while getCount and getItem read
            // filteredDataSource.
            super(NetworkingActivity.this, 0, new ArrayList<EvtUserMinimal>());
            dataSource.addAll(result);
            // filteredDataSource is the very list passed in, so filtering clears and refills that
            // list in place. dataSource keeps a separate copy of all entries.
            filteredDataSource = result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            if (convertView == null) {
                rowView = getLayoutInflater().inflate(R.layout.com_raltalix_simple_row_layout, parent, false);
                rowView.setTag(rowView);
            } else {
                rowView = (View)convertView.getTag();
            }

            TextView tvDescription = (TextView) rowView.findViewById(R.id.tvSimpleDescrizione);
            TextView tvDescription2 = (TextView) rowView.findViewById(R.id.tvSimpleDescrizione2);

            final ImageView ivImage = (ImageView)rowView.findViewById(R.id.ivSimpleIcon);
            final TextAwesome ivFaIcon = (TextAwesome) rowView.findViewById(R.id.ivFaIcon);

            final TextAwesome ivFreccia = (TextAwesome) rowView.findViewById(R.id.ivFrecciaLista);

            rowView.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext()));
            Utility.setViewGroupTextColor((ViewGroup)rowView, ThemeSettings.Cell.textColor(getQuavovelContext()));

            EvtUserMinimal partecipante = getItem(position);

            final EvtUserProfileField usernameProfileField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
            final EvtUserProfileField lastnameProfileField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
            final EvtUserProfileField firstnameProfileField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
            final EvtUserProfileField companyProfileField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
            final EvtUserProfileField roleProfileField = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());

            final String username = (lastnameProfileField != null && lastnameProfileField.isVisible()) ? partecipante.getCognome() : "";
            final String cognome = (firstnameProfileField != null && firstnameProfileField.isVisible()) ? partecipante.getNome() : "";
            final String nominativo = cognome + " " + username;

            final String azienda = (companyProfileField != null && companyProfileField.isVisible()) ? partecipante.getAzienda() : "";
            final String ruolo = (roleProfileField != null && roleProfileField.isVisible()) ? partecipante.getRuolo() : "";
            String aziendaRuolo = "";

            // The emptiness test trims the name, so a lone space from two empty parts falls back
            // to the user field.
            if (nominativo.trim().isEmpty())
                tvDescription.setText((usernameProfileField != null && usernameProfileField.isVisible()) ? partecipante.getUser() : "");
            else
                tvDescription.setText(nominativo);

            if (!azienda.isEmpty() && !ruolo.isEmpty())
                aziendaRuolo = azienda + " - " + ruolo;
            else if (!azienda.isEmpty() && ruolo.isEmpty())
                aziendaRuolo = azienda;
            else if (azienda.isEmpty() && !ruolo.isEmpty())
                aziendaRuolo = ruolo;

            if (tvDescription2 != null && !aziendaRuolo.isEmpty()) {
                tvDescription2.setText(aziendaRuolo);
                tvDescription2.setVisibility(View.VISIBLE);
            }
            else
                if (tvDescription2 != null)
                    tvDescription2.setVisibility(View.GONE);

            // Visibility is reset before loading because recycled rows may still show the icon
            // from an earlier user.
            ivFaIcon.setVisibility(View.GONE);
            ivImage.setVisibility(View.VISIBLE);

            if (partecipante.getPictureUrl() != null && !partecipante.getPictureUrl().isEmpty()) {
                // Unlike the participants list, the picture URL is passed to the loader exactly as
                // stored.
                ImageLoader.getInstance().displayImage(partecipante.getPictureUrl(), ivImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ivFaIcon.setText(R.string.fa_user);
                        ivFaIcon.setVisibility(View.VISIBLE);
                        ivImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ivImage.setImageBitmap(loadedImage);
                        ivImage.setVisibility(View.VISIBLE);
                        ivFaIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        ivFaIcon.setText(R.string.fa_user);
                        ivFaIcon.setVisibility(View.VISIBLE);
                        ivImage.setVisibility(View.GONE);
                    }
                });
            }
            else {
                ivFaIcon.setText(R.string.fa_user);
                ivFaIcon.setVisibility(View.VISIBLE);
                ivImage.setVisibility(View.GONE);
            }

            // Unread count for this chat; the sender id is 0 when the row is the logged user
            long userIdTo = partecipante.getId();
            long userIdFrom = getApplicationData().ID_USER();
            if (userIdTo == userIdFrom)
            {
                userIdFrom = 0;
            }
            // The BadgeView is created once per arrow icon and stored in its tag, so a recycled
            // row reuses the same badge.
            BadgeView existingBadge = (BadgeView) ivFreccia.getTag();
            if (existingBadge == null) {
                existingBadge = new BadgeView(NetworkingActivity.this, ivFreccia);
                existingBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                existingBadge.setTextColor(Color.WHITE);
                ivFreccia.setTag(existingBadge);
            }
            final BadgeView badge = existingBadge;
            final long boundUserId = userIdTo;
            // The badge is hidden before the async count arrives, so a recycled row never shows
            // the previous user's count in the meantime.
            badge.hide();
            // The badge's tag records which user this row is now bound to. The callback compares
            // against it and ignores counts for an older binding.
            badge.setTag(boundUserId);
            getQuavovelContext().getPushProvider().getChatMessagesPendingCountAsync(userIdTo, userIdFrom, new AsyncCallback<Integer>() {
                @Override
                public void done(Integer messages) {
                    // One BadgeView is kept per row and shown while the row still holds the same
                    // user and has unread messages, capped at "99+". For example, 150 shows "99+".
                    if (!Long.valueOf(boundUserId).equals(badge.getTag())) return;
                    if (messages > 0)
                    {
                        if (messages > 99)
                            badge.setText("99+");
                        else
                            badge.setText(messages + "");
                        badge.show();
                    }
                }
            });

            return rowView;
        }

        @Override
        public int getCount() {
            return filteredDataSource.size();
        }

        @Override
        public EvtUserMinimal getItem(int position) {
            return filteredDataSource.get(position);
        }

        /**
         * Matches the lower-cased, accent-stripped query against each entry's accent-stripped,
         * lower-cased full name. A null constraint yields null values, and an empty one yields the
         * whole dataSource.
         */
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();

                    if (constraint == null) return filterResults;
                    List<EvtUserMinimal> filtered = new ArrayList<EvtUserMinimal>();
                    if (constraint.length() == 0) {
                        filtered = dataSource;
                    } else {
                        String sConstraint = Utility.stripAccent(constraint.toString());
                        for (EvtUserMinimal item : dataSource) {
                            boolean match = Utility.stripAccent(item.getFullName()).toLowerCase().contains(sConstraint.toLowerCase());
                            if (match) filtered.add(item);
                        }
                    }
                    filterResults.count = filtered.size();
                    filterResults.values = filtered;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    List<EvtUserMinimal> values = (List<EvtUserMinimal>)results.values;
                    // Clearing filteredDataSource empties the list the adapter was built with, and
                    // the matching entries are then copied back into it. For example, the query
                    // "ros" over "Anna Rossi" and "Luca Bianchi" leaves only "Anna Rossi".
                    filteredDataSource.clear();
                    clear();
                    if (values != null && values.size() > 0) {
                        filteredDataSource.addAll(values);
                    }
                    notifyDataSetChanged();
                }
            };
            return filter;
        }
    }
}
