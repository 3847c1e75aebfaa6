/*
 * Builds and rebinds the left navigation drawer: a header showing the user's picture or initials
 * (or the event's icon and title), two stacks of menu rows, and a version line.
 * build(DrawerLayout) must run first. It looks up the drawer views, stores the layout, reads the
 * current user and event from the application data and calls buildNavigationDrawer. That method
 * fills the header, then has buildNavigationMain and buildNavigationOptions append rows through
 * the inner NavigationDrawerAdapter. refresh() empties both row containers and repeats the same
 * build; the update-data option calls it after a forced download. Main-menu taps go to the
 * DeaActivity function listener, while option taps are switched on integer tags to start
 * activities, show dialogs or run background work.
 */
package com.raltalix.quavovel.ui.adapters.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.google.gson.reflect.TypeToken;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.activities.CreditsActivity;
import com.raltalix.quavovel.activities.DeaActivity;
import com.raltalix.quavovel.activities.DebugActivity;
import com.raltalix.quavovel.activities.HomeActivity;
import com.raltalix.quavovel.activities.LoginActivity;
import com.raltalix.quavovel.activities.MessaggiActivity;
import com.raltalix.quavovel.activities.MyAgendaActivity;
import com.raltalix.quavovel.activities.MyAgendaActivity_v2;
import com.raltalix.quavovel.activities.MyQrActivity;
import com.raltalix.quavovel.activities.NetworkingActivity;
import com.raltalix.quavovel.activities.OggettoActivity;
import com.raltalix.quavovel.activities.OggettoListaActivity;
import com.raltalix.quavovel.activities.OptionsActivity;
import com.raltalix.quavovel.activities.PdfViewerActivity;
import com.raltalix.quavovel.activities.ProfileActivity;
import com.raltalix.quavovel.activities.SigninActivity;
import com.raltalix.quavovel.activities.TipoOggettoListaActivity;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.EventoVersioneAppService;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the parent activity, its drawer views and the last user and event read, and every build
 * step and click handler works on these shared fields.
 */
public class NavigationDrawerManager {

    /**
     * Broadcast through LocalBroadcastManager once the update-data option has re-downloaded
     * content and rebuilt the drawer, so receivers registered elsewhere can redraw their own
     * screens.
     */
    public static final String ACTION_UPDATE_UI = "com.quavovel.action.UPDATE_UI";

    /**
     * Integer tags placed on option rows. The options click handler turns a row's tag back into an
     * int and switches on these values, so each must stay unique. Main-menu rows carry a Funzione
     * as tag instead and never reach that switch.
     */
    private static final int TAG_HOME_BUTTON = 111111;
    private static final int TAG_MESSAGES_BUTTON = 111112;
    private static final int TAG_NETWORKING_BUTTON = 111113;
    private static final int TAG_PROFILE_BUTTON = 111114;
    private static final int TAG_QR_CODE_BUTTON = 111115;
    private static final int TAG_MY_AGENDA_BUTTON = 111116;
    private static final int TAG_LOGIN_BUTTON = 111117;
    private static final int TAG_BOOKMARKS_BUTTON = 111118;
    private static final int TAG_UPDATE_DATA_BUTTON = 111119;
    private static final int TAG_OPTIONS_BUTTON = 111120;
    private static final int TAG_CREDITS_BUTTON = 111121;
    private static final int TAG_UPDATE_APP_BUTTON = 111122;
    private static final int TAG_LOGOUT_BUTTON = 111123;
    private static final int TAG_DEBUG_BUTTON = 111124;
    private static final int TAG_CHANGE_EVENT_BUTTON = 111125;
    private static final int TAG_PRIVACY_POLICY_BUTTON = 111126;
    private static final int TAG_SIDEMENU_TABBAR_EXTRAITEM1 = 111127;

    /**
     * Parent activity. It serves as the context for inflating rows, starting activities and
     * showing dialogs, and instanceof checks against it mark the row of the screen already open.
     */
    private Activity mActivityParent;
    private Resources mResources;

    // layout
    private DrawerLayout mDrawerLayout;
    /**
     * Looked up once in build(). mDrawerLayout is assigned only after left_drawer has been found,
     * so a non-null mDrawerLayout means these views are set as well.
     */
    private RelativeLayout mLeftDrawer;
    private LinearLayout mLeftDrawerHeader;
    private ImageView mLeftDrawerUserPicture;
    private TextView mLeftDrawerUserName;
    private LinearLayout mDrawerMenuMain;
    private LinearLayout mDrawerMenuOptions;
    private TextView mLeftDrawerVersion;

    // data
    private EvtUser mEvtUser;
    /**
     * When the event is null, buildNavigationDrawer returns at once and nothing is drawn. The user
     * field above decides between the user header with profile rows and the event header with the
     * login row.
     */
    private Evento mEvento;
    /**
     * Created once in the constructor and reused on every refresh. Each setAdapter call appends
     * rows to its container, which is why refresh empties the containers first.
     */
    private NavigationDrawerAdapter mDrawerMenuMainAdapter;
    private NavigationDrawerAdapter mDrawerMenuOptionsAdapter;

    /**
     * Called on finger-up over a row, with the row view and the data that built it.
     */
    public interface OnDrawerItemClickListener {
        void onItemClick(View view, NavigationButtonData data);
    }

    /**
     * Keeps only the activity, its resources and the two row builders, both inflating
     * left_drawer_item; no view is touched until build() runs.
     */
    public NavigationDrawerManager(Activity activityParent) {

        this.mActivityParent = activityParent;
        mResources = activityParent.getResources();
        mDrawerMenuMainAdapter = new NavigationDrawerAdapter(mActivityParent, R.layout.left_drawer_item);
        mDrawerMenuOptionsAdapter = new NavigationDrawerAdapter(mActivityParent, R.layout.left_drawer_item);
    }

    /**
     * Casts the application object to Quavovel. Application data, configuration and the push
     * provider are all reached through this cast.
     */
    private Quavovel getQuavovelContext() {
        return (Quavovel) mActivityParent.getApplicationContext();
    }

    /**
     * Called afresh at each use, so build steps and click handlers read the current configuration
     * rather than a copy taken at construction.
     */
    private ConfigConstants getConfigConstants() {

        return getQuavovelContext().getConfigConstants();
    }

    /**
     * A plain row builder rather than an Android Adapter: setAdapter inflates one view per
     * NavigationButtonData, attaches badge and touch handling, and adds it directly into the given
     * LinearLayout.
     */
    private class NavigationDrawerAdapter {

        /**
         * The last list passed to setAdapter, replaced on each call.
         */
        private List<NavigationButtonData> mData = null;
        private LayoutInflater mInflater;
        private int mLayout;
        /**
         * Read when a touch ends, not when rows are added, so setting it after setAdapter, as both
         * callers do, still reaches rows already on screen.
         */
        private OnDrawerItemClickListener mItemClickListener;

        public NavigationDrawerAdapter(Context context, int layout) {

            this.mLayout = layout;
            this.mInflater = LayoutInflater.from(context);
        }

        public void setOnItemClickListener(OnDrawerItemClickListener listener) {

            this.mItemClickListener = listener;
        }

        /**
         * v must be a LinearLayout, because each row is added through a cast to one. Rows are
         * appended after whatever v already holds. A null list returns without changing mData or
         * v.
         */
        public void setAdapter(View v, List<NavigationButtonData> data) {

            if (data == null) {
                return;
            }

            mData = data;

            for (int i = 0; i < mData.size(); i++) {

                // Main-menu rows carry a Funzione as tag, while option rows carry an Integer. For
                // option rows funzione stays null, so the message-count lookup below is skipped.
                Funzione funzione = null;
                if ((mData.get(i).getTag() instanceof Funzione)) {
                    funzione = (Funzione) mData.get(i).getTag();
                }

                // Each NavigationButtonData builds its own row view from the shared inflater,
                // resources and layout id.
                final View itemView = mData.get(i).getView(mInflater, mResources, mLayout);

                // badge
                if (mData.get(i).getBadgeNumber() > 0) {

                    // A fixed badge number takes priority over the live message count. The badge
                    // is a round TextDrawable sized from the badge view's layout params, with bold
                    // white text and a red border colour.
                    ImageView badgeImageView = (ImageView) itemView.findViewById(R.id.left_drawer_badge_item);

                    TextDrawable.IBuilder builder = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext())).beginConfig().width(badgeImageView.getLayoutParams().width).height(badgeImageView.getLayoutParams().height).textColor(Color.WHITE).bold().withBorder(1, Color.RED, Color.RED).endConfig().round();
                    // Counts above 99 are capped: 7 shows as 7, 99 as 99, and 150 as 99+.
                    String text = String.valueOf(mData.get(i).getBadgeNumber());
                    if (mData.get(i).getBadgeNumber() > 99) {
                        text = "99+";
                    }
                    TextDrawable drawable = builder.build(text, Color.TRANSPARENT);
                    badgeImageView.setImageDrawable(drawable);
                    badgeImageView.setVisibility(View.VISIBLE);

                } else if (funzione != null && funzione.getTipiOggetto().size() == 1 && "MESSAGES".equalsIgnoreCase(funzione.getTipiOggetto().get(0).getTag())) {
                    // show messages pending if needed

                    ((Quavovel) mActivityParent.getApplicationContext()).getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
                        // Runs when the push provider answers, possibly after the row is already
                        // in the container; itemView is final so this later callback can still
                        // reach that row.
                        @Override
                        public void done(MessagesCount messagesCount) {

                            // Only a function with exactly one object type tagged MESSAGES gets
                            // here. A count of zero leaves the badge view as inflated, and counts
                            // above 99 show 99+, as fixed badges do.
                            if (messagesCount.messages > 0) {

                                ImageView badgeImageView = (ImageView) itemView.findViewById(R.id.left_drawer_badge_item);

                                TextDrawable.IBuilder builder = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext())).beginConfig().width(badgeImageView.getLayoutParams().width).height(badgeImageView.getLayoutParams().height).textColor(Color.WHITE).bold().withBorder(1, Color.RED, Color.RED).endConfig().round();
                                String text = String.valueOf(messagesCount.messages);
                                if (messagesCount.messages > 99) {
                                    text = "99+";
                                }
                                TextDrawable drawable = builder.build(text, Color.TRANSPARENT);
                                badgeImageView.setImageDrawable(drawable);
                                badgeImageView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                // Touch handling stands in for a click listener. Returning true on ACTION_DOWN
                // makes the row receive the later ACTION_UP, where the listener fires. Any other
                // action, such as a move or cancel, clears the highlight and returns false.
                itemView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            // Light grey while pressed. Every other action resets it to
                            // transparent, so a tap that started with a move still fires on UP but
                            // loses its highlight early.
                            view.setBackgroundColor(Color.parseColor("#eeeeee"));
                            return true;

                        } else if (event.getAction() == MotionEvent.ACTION_UP) {

                            if (mItemClickListener != null) {

                                // The row's tag is read as the NavigationButtonData that built it.
                                // The main menu's handler swaps it only for the length of one call
                                // and then restores it.
                                NavigationButtonData buttonData = (NavigationButtonData) view.getTag();
                                mItemClickListener.onItemClick(view, buttonData);
                            }

                            view.setBackgroundColor(Color.TRANSPARENT);
                            return true;

                        } else {

                            view.setBackgroundColor(Color.TRANSPARENT);
                            return false;
                        }
                    }
                });

                ((LinearLayout) v).addView(itemView);
            }
        }
    }

    /**
     * Fills the header, decides which menu goes into which container, then writes the version
     * line. It declares Throwable because buildNavigationOptions does; build prints what escapes
     * and refresh ignores it.
     */
    private void buildNavigationDrawer() throws Throwable {

        if (mEvento == null) {
            return;
        }

        // The border width in pixels is the float dimen times the screen density, rounded, so a
        // value of 1.5 at density 2.0 gives 3. The picture size is the header image view's layout
        // width in pixels. Both are copied into finals so the image-loading callbacks can use
        // them.
        int headerPictureBorder = 0;

        float density = mResources.getDisplayMetrics().density;
        int headerPictureSize = mLeftDrawerUserPicture.getLayoutParams().width;

        TypedValue typedValue = new TypedValue();
        mResources.getValue(R.dimen.navigation_drawer_profile_border, typedValue, true);
        headerPictureBorder = Math.round(typedValue.getFloat() * density);
        final int imageSize = headerPictureSize;
        final int thickness = headerPictureBorder;

        // Header fill and name colour follow the action bar theme.
        mLeftDrawerHeader.setBackgroundColor((ThemeSettings.ActionBar.fillColor(getQuavovelContext())));
        mLeftDrawerUserName.setTextColor((ThemeSettings.ActionBar.textColor(getQuavovelContext())));

        // A user counts as signed in here only when present with an id above zero; otherwise the
        // event header is drawn. buildNavigationOptions checks only whether the user is null.
        if (mEvtUser != null && mEvtUser.getId() > 0) {

            // build user drawer
            String userText = "";
            // Initials are the first letter of the first name plus the first letter of the
            // surname, so names starting with a and b give AB. The e-mail's first letter is used
            // only when both names are empty, then the username's, and the result is upper-cased.
            // If all of these are empty the text stays empty and the default icon is drawn
            // instead.
            if (mEvtUser.getNome() != null && !mEvtUser.getNome().isEmpty()) {
                userText += mEvtUser.getNome().charAt(0);
            }
            if (mEvtUser.getCognome() != null && !mEvtUser.getCognome().isEmpty()) {
                userText += mEvtUser.getCognome().charAt(0);
            }
            if (userText.isEmpty() && !mEvtUser.getEmail().isEmpty()) {
                userText += mEvtUser.getEmail().charAt(0);
            }
            if (userText.isEmpty() && !mEvtUser.getUser().isEmpty()) {
                userText += mEvtUser.getUser().charAt(0);
            }
            userText = userText.toUpperCase();
            final String userTextFinal = userText;

            // With a picture URL the image is fetched asynchronously and the drawable is set only
            // in the callbacks, so the view keeps its previous image until then. A failed load
            // falls back to initials or the default icon, as the no-URL branch does.
            if (!mEvtUser.getPictureUrl().isEmpty()) {

                // try to load picture url
                ImageLoader loader = ImageLoader.getInstance();
                loader.loadImage(mEvtUser.getPictureUrl(), new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

                        TextDrawable draw = null;
                        // Initials are drawn on the dark action-bar fill with a border in the text
                        // colour; with no initials, the bundled default icon gets a transparent
                        // border fill.
                        if( !userTextFinal.isEmpty() ) {
                            TextDrawable.IBuilder builder = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext())).beginConfig().width(imageSize).height(imageSize).textColor((ThemeSettings.ActionBar.textColor(getQuavovelContext()))).withBorder(thickness, (ThemeSettings.ActionBar.textColor(getQuavovelContext())), (ThemeSettings.ActionBar.fillColorDark(getQuavovelContext()))).endConfig().round();
                            draw = builder.build(userTextFinal, Color.TRANSPARENT);
                        }
                        else {
                            Bitmap defaultPic = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.icona_default);
                            TextDrawable.IBuilder builder = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext())).beginConfig().width(imageSize).height(imageSize).textColor(ThemeSettings.ActionBar.textColor(getQuavovelContext())).withBorder(thickness, (ThemeSettings.ActionBar.textColor(getQuavovelContext())), Color.TRANSPARENT).endConfig().round();
                            draw = builder.build(defaultPic);
                        }
                        mLeftDrawerUserPicture.setImageDrawable(draw);
                    }

                    @Override
                    public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {

                        // The loaded bitmap is drawn round, with a border in the action bar text
                        // colour and no fill.
                        TextDrawable.IBuilder builder = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext())).beginConfig().width(imageSize).height(imageSize).withBorder(thickness, (ThemeSettings.ActionBar.textColor(getQuavovelContext())), Color.TRANSPARENT).endConfig().round();
                        TextDrawable draw = builder.build(arg2);

                        mLeftDrawerUserPicture.setImageDrawable(draw);
                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1) {
                    }
                });

            } else {

                TextDrawable draw = null;
                // With no picture URL the header image is set at once, using initials or the
                // default icon on the same rules as the failure callback.
                if( !userTextFinal.isEmpty() ) {
                    TextDrawable.IBuilder builder = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext())).beginConfig().width(imageSize).height(imageSize).textColor(ThemeSettings.ActionBar.textColor(getQuavovelContext())).withBorder(thickness, ThemeSettings.ActionBar.textColor(getQuavovelContext()), ThemeSettings.ActionBar.fillColorDark(getQuavovelContext())).endConfig().round();
                    draw = builder.build(userText, Color.TRANSPARENT);
                }
                else {
                    Bitmap defaultPic = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.icona_default);
                    TextDrawable.IBuilder builder = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext())).beginConfig().width(imageSize).height(imageSize).textColor(ThemeSettings.ActionBar.textColor(getQuavovelContext())).withBorder(thickness, (ThemeSettings.ActionBar.textColor(getQuavovelContext())), Color.TRANSPARENT).endConfig().round();
                    draw = builder.build(defaultPic);
                }
                mLeftDrawerUserPicture.setImageDrawable(draw);
            }

            // The full name replaces any event title left in this view by an earlier build.
            mLeftDrawerUserName.setText(mEvtUser.getFullName());

            // picture click, go to my profile
            if (getConfigConstants().SIDE_MENU_SHOW_PROFILE) {

                // Tapping the picture closes the drawer and opens the profile. When the flag is
                // off the listener is cleared, which matters on refresh because a listener set by
                // an earlier build would otherwise stay.
                mLeftDrawerUserPicture.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        hide();
                        Intent intent = new Intent(mActivityParent, ProfileActivity.class);
                        mActivityParent.startActivity(intent);
                    }
                });

            } else {

                mLeftDrawerUserPicture.setOnClickListener(null);
            }

        } else {

            // build event drawer

            try {
                // The event icon is downloaded through Utility.drawableUrl with 1 as its second
                // argument. On failure, cancel or start nothing happens, so the picture keeps
                // whatever it showed before. An exception while building is printed, and the
                // header text below is still set.
                if (mEvento.getIconaEvento() != null && !mEvento.getIconaEvento().isEmpty()) {

                    // download logo from cms
                    String URL = Utility.drawableUrl(mEvento.getIconaEvento(), 1);
                    ImageLoader loader = ImageLoader.getInstance();
                    loader.loadImage(URL, new ImageLoadingListener() {

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                        }

                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {

                            // The downloaded logo is drawn round with a border in the text colour,
                            // as the user photo is.
                            TextDrawable.IBuilder builder = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext())).beginConfig().width(imageSize).height(imageSize).textColor(ThemeSettings.ActionBar.textColor(getQuavovelContext())).withBorder(thickness, ThemeSettings.ActionBar.textColor(getQuavovelContext()), Color.TRANSPARENT).endConfig().round();
                            TextDrawable draw = builder.build(arg2);

                            mLeftDrawerUserPicture.setImageDrawable(draw);
                        }
                    });

                } else {

                    // use default icon
                    Bitmap defaultPic = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.icona_default);
                    TextDrawable.IBuilder builder = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext())).beginConfig().width(imageSize).height(imageSize).textColor(ThemeSettings.ActionBar.textColor(getQuavovelContext())).withBorder(thickness, (ThemeSettings.ActionBar.textColor(getQuavovelContext())), Color.TRANSPARENT).endConfig().round();
                    TextDrawable draw = builder.build(defaultPic);

                    mLeftDrawerUserPicture.setImageDrawable(draw);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A configured top-bar title that is not blank after trimming replaces the event name.
            if (getConfigConstants().APP_TOPBAR_TITLE != null && !getConfigConstants().APP_TOPBAR_TITLE.trim().isEmpty()) {
                mLeftDrawerUserName.setText(getConfigConstants().APP_TOPBAR_TITLE);
            } else {
                mLeftDrawerUserName.setText(mEvento.getDenominazione());
            }

            if (getConfigConstants().SIDE_MENU_SHOW_PROFILE) {

                // Without a signed-in user, the picture opens SigninActivity; unlike the user
                // branch, the drawer is not closed first.
                mLeftDrawerUserPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // by default use simple signin
                        Intent intent = new Intent(mActivityParent, SigninActivity.class);
                        mActivityParent.startActivity(intent);
                    }
                });

            } else {

                mLeftDrawerUserPicture.setOnClickListener(null);
            }
        }

        // Applied after the text is set, in both header branches.
        Utility.setTextViewTypeface(mLeftDrawerUserName);

        // build main menu
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 862) {
            // For event id 862 the two lists swap containers: function rows go into the options
            // container and option rows into the main one. Otherwise option rows always fill their
            // own container, and function rows are skipped for event ids 442 and 833 or when
            // SIDEMENU_HIDE_HOME_BUTTONS is set.
            buildNavigationMain(mDrawerMenuOptions);
            buildNavigationOptions(mDrawerMenuMain);
        } else {
            buildNavigationOptions(mDrawerMenuOptions);
            if (getQuavovelContext().getApplicationData().ID_EVENTO() != 442 && getQuavovelContext().getApplicationData().ID_EVENTO() != 833 && !getConfigConstants().SIDEMENU_HIDE_HOME_BUTTONS) {
                buildNavigationMain(mDrawerMenuMain);
            }
        }

        // build version number
        buildVersionNumber();

    }

    /**
     * Makes one row per side-menu Funzione from the application data, after
     * checkFunzioniBeforeRender has run on the list. Each row has icon 0, the function's name as
     * text and the Funzione itself as tag.
     */
    private void buildNavigationMain(ViewGroup mainDrawer) {

        List<NavigationButtonData> data = new ArrayList<NavigationButtonData>();
        Preferences preferences = Preferences.instance(mActivityParent);

        // A function receives the stored count as its badge when the stored module string contains
        // the id of any of its object types and the count is above zero; the inner loop stops at
        // the first match.
        String moduleToBadge = preferences.moduleToBadge();
        int moduleToBadgeCount = preferences.moduleToBadgeCount();

        List<Funzione> funzioni = getQuavovelContext().getApplicationData().findFunzioniSideMenu();
        getQuavovelContext().checkFunzioniBeforeRender(funzioni);

        // remove the networking item
        for (int i = funzioni.size() - 1; i >= 0; i--) {
            // Walks from the end and removes only the last function whose single object type is
            // tagged NETWORKING. Functions with no object types or several are kept, and the break
            // ends the scan after one removal.
            List<TipoOggetto> tipiOggetto = funzioni.get(i).getTipiOggetto();
            if (tipiOggetto == null || tipiOggetto.isEmpty() || tipiOggetto.size() > 1) {
                continue;
            }
            if("NETWORKING".equalsIgnoreCase(tipiOggetto.get(0).getTag())) {
                funzioni.remove(i);
                break;
            }
        }

        Long idEvento = getQuavovelContext().getApplicationData().ID_EVENTO();
        for (int i = 0; i < funzioni.size(); i++) {
            NavigationButtonData btnData = new NavigationButtonData(mActivityParent).setIcon(0).setText(funzioni.get(i).getNome()).setTag(funzioni.get(i));

            // search if show badge counter
            for (int j = 0; j < funzioni.get(i).getTipiOggetto().size(); j++) {
                if (moduleToBadge.contains(String.valueOf(funzioni.get(i).getTipiOggetto().get(j).getId())) && moduleToBadgeCount > 0) {
                    btnData.setBadgeNumber(preferences.moduleToBadgeCount());
                    break;
                }
            }

            // For event ids 862 and 897 each row also gets a picture URL built from a fixed base,
            // the event id and the function id; event 897 with function 15, for example, ends in
            // 897/SideMenu/15.png.
            if(idEvento == 862 || idEvento == 897) {

                String sideMenuUrlBase = "https://cms.quavovel.net/public/";

                String imageUrl = sideMenuUrlBase + idEvento + "/SideMenu/" + funzioni.get(i).getId() + ".png";
                btnData.setPictureUrl(imageUrl);
            }
            data.add(btnData);
        }

        // event 453: remove the fifth item depending on the user's groups
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 453 && data.size() > 4) {
            // Applies only when the event id is 453 and there are at least five rows. The fifth
            // row is dropped if the groups string is null or contains the listed group id. Because
            // it removes by position, the result depends on the order of functions returned above.
            String groups = getQuavovelContext().getApplicationData().GROUPS();
            if (groups == null || groups.contains("60573")) {
                data.remove(4);
            }
        }

        // Rows are appended first; the listener set just after is read on each touch.
        mDrawerMenuMainAdapter.setAdapter(mainDrawer, data);
        mDrawerMenuMainAdapter.setOnItemClickListener(new OnDrawerItemClickListener() {

            @Override
            public void onItemClick(View view, NavigationButtonData buttonData) {

                // Closes the drawer first, then hands the row to DeaActivity's shared function
                // listener. In any other activity the tap only closes the drawer.
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }

                // The row's tag is swapped from the NavigationButtonData to the Funzione so that
                // DeaActivity's shared click listener, which reads view.getTag(), receives the
                // function object it expects. The NavigationButtonData is put back afterwards,
                // because the touch handler casts getTag() to it on a later tap.
                view.setTag(buttonData.getTag());

                if (mActivityParent instanceof DeaActivity) {

                    ((DeaActivity) mActivityParent).getFunzioniClickListener().onClick(view);
                }

                view.setTag(buttonData);
            }
        });
    }

    /**
     * Builds the option rows in a fixed order, each tagged with one of the Integer constants:
     * home, optional extra item, change event, messages, the user-dependent rows, bookmarks,
     * update data, update app, options, credits, privacy, logout, debug. Configuration flags,
     * whether a user is present, and the event and client ids decide which rows appear.
     * setIsCurrent marks the row of the screen already open, so tapping it only closes the drawer.
     */
    private void buildNavigationOptions(ViewGroup optionsDrawer) throws Throwable {

        List<NavigationButtonData> data = new ArrayList<NavigationButtonData>();

        // home button
        NavigationButtonData homeNavButtonData = new NavigationButtonData(mActivityParent).setText(mResources.getString(R.string.left_drawer_home_item_text)).setTag(TAG_HOME_BUTTON).setIsCurrent(mActivityParent instanceof HomeActivity);
        // Event id 897 uses remote pictures for several rows in place of the fa_ string icons that
        // the other events use.
        if(getQuavovelContext().getApplicationData().ID_EVENTO() == 897) {
            homeNavButtonData.setPictureUrl("https://cms.quavovel.net/public/897/SideMenu/home.png");
        }
        else {
            homeNavButtonData.setIcon(R.string.fa_home);
        }
        data.add(homeNavButtonData);

        // custom button
        long sidemenuExtraItem1 = getConfigConstants().SIDEMENU_TABBAR_EXTRAITEM1;
        if(sidemenuExtraItem1 > 0) {
            Map<String, Object> oggetto = getQuavovelContext().getApplicationData().findOggetto(getConfigConstants().SIDEMENU_TABBAR_EXTRAITEM1);
            if(oggetto != null && !oggetto.isEmpty()) {

                String titolo = "";
                for(String key : oggetto.keySet()) {
                    if(key.endsWith("@titolo")) {
                        titolo += oggetto.get(key.split("@@")[0]) + " ";
                    }
                }
                NavigationButtonData extraMenuItem = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_camera).setText(titolo.trim()).setTag(TAG_SIDEMENU_TABBAR_EXTRAITEM1);
                data.add(extraMenuItem);
            }
        }

        // cambia evento button
        // se evento multiplo o se QUAVOVEL_READY
        if (!getConfigConstants().EVENTO_SINGOLO || getConfigConstants().QUAVOVEL_READY) {
            data.add(new NavigationButtonData(mActivityParent).setIcon(R.string.fa_external_link).setText(mResources.getString(R.string.cambio_evento)).setTag(TAG_CHANGE_EVENT_BUTTON));
        }

        // messages button
        if (getConfigConstants().SIDE_MENU_SHOW_MESSAGE) {
            // The label is overridden for event ids 597 and 622 and for client id 256. The client
            // check runs last, so it decides the label if both match.
            NavigationButtonData messagesButtonData = new MessagesButtonData(mActivityParent).setText(mResources.getString(R.string.messaggi)).setTag(TAG_MESSAGES_BUTTON).setIsCurrent(mActivityParent instanceof MessaggiActivity);
            if (getQuavovelContext().getApplicationData().ID_EVENTO() == 597 || getQuavovelContext().getApplicationData().ID_EVENTO() == 622) {
                messagesButtonData.setText("Notifications");
            }
            if (getQuavovelContext().getApplicationData().ID_CLIENTE() == 256) {
                messagesButtonData.setText("Notificaciones");
            }
            if(getQuavovelContext().getApplicationData().ID_EVENTO() == 897) {
                messagesButtonData.setPictureUrl("https://cms.quavovel.net/public/897/SideMenu/messages.png");
            }
            else {
                messagesButtonData.setIcon(R.string.fa_envelope);
            }
            data.add(messagesButtonData);
        }

        // buttons if user is not null
        if (mEvtUser != null) {

            // networking button
            if ((getConfigConstants().SIDE_MENU_SHOW_NETWORKING && getQuavovelContext().getApplicationData().ID_EVENTO() != 833 && getConfigConstants().NETWORKING && mEvtUser.isChat()) || getConfigConstants().LEAD_RETRIEVAL) {
                // Appears when the side-menu networking flag, the networking feature and the
                // user's chat flag are all on and the event id is not 833, or whenever
                // LEAD_RETRIEVAL is set, regardless of the rest. The listed event ids label it
                // with the chat string.
                NavigationButtonData networkingNavButtonData = new NetworkingButtonData(mActivityParent).setIcon(R.string.fa_users).setText(mResources.getString(R.string.left_drawer_networking_item_text)).setTag(TAG_NETWORKING_BUTTON).setIsCurrent(mActivityParent instanceof NetworkingActivity);
                if (getQuavovelContext().getApplicationData().ID_EVENTO() == 464 || getQuavovelContext().getApplicationData().ID_EVENTO() == 472 || getQuavovelContext().getApplicationData().ID_EVENTO() == 483 || getQuavovelContext().getApplicationData().ID_EVENTO() == 454 ||
                        getQuavovelContext().getApplicationData().ID_EVENTO() == 591 || getQuavovelContext().getApplicationData().ID_EVENTO() == 735 || getQuavovelContext().getApplicationData().ID_EVENTO() == 834 || getQuavovelContext().getApplicationData().ID_EVENTO() == 832
                        || getQuavovelContext().getApplicationData().ID_EVENTO() == 866) {
                    networkingNavButtonData.setText(mResources.getString(R.string.chat));
                }
                data.add(networkingNavButtonData);
            }

            // my profile button
            if(getConfigConstants().SIDE_MENU_SHOW_PROFILE)
                data.add(new NavigationButtonData(mActivityParent).setIcon(R.string.fa_user).setText(mResources.getString(R.string.left_drawer_profile_item_text)).setTag(TAG_PROFILE_BUTTON).setIsCurrent(mActivityParent instanceof ProfileActivity));

            // my qrcode button
            if (getConfigConstants().SIDE_MENU_SHOW_MYQRCODE) {
                data.add(new NavigationButtonData(mActivityParent).setIcon(R.string.fa_qrcode).setText(mResources.getString(R.string.left_drawer_qrcode_item_text)).setTag(TAG_QR_CODE_BUTTON).setIsCurrent(mActivityParent instanceof MyQrActivity));
            }

            // my agenda button
            if (getConfigConstants().SIDE_MENU_SHOW_MYAGENDA) {
                data.add(new NavigationButtonData(mActivityParent).setIcon(R.string.fa_calendar_o).setText(mResources.getString(R.string.my_agenda_view)).setTag(TAG_MY_AGENDA_BUTTON).setIsCurrent(mActivityParent instanceof MyAgendaActivity));
            }

        } else {

            // login button
            if(getConfigConstants().SIDE_MENU_SHOW_PROFILE) {
                // With no user, this login row takes the place of the profile, QR and agenda rows.
                // It is marked current on either LoginActivity or SigninActivity.
                data.add(new NavigationButtonData(mActivityParent).setIcon(R.string.fa_user).setText(mResources.getString(R.string.login)).setTag(TAG_LOGIN_BUTTON).setIsCurrent(mActivityParent instanceof LoginActivity || mActivityParent instanceof SigninActivity));
            }
        }

        // bookmarks button
        if (getConfigConstants().BOOKMARKS)
            data.add(new NavigationButtonData(mActivityParent).setIcon(R.string.fa_star).setText(mResources.getString(R.string.bookmarks)).setTag(TAG_BOOKMARKS_BUTTON).setIsCurrent(mActivityParent instanceof OggettoListaActivity && mActivityParent.getIntent().hasExtra("bookmarks")));

        // update data button
        NavigationButtonData refreshDataNavButtonData = new NavigationButtonData(mActivityParent).setText(mResources.getString(R.string.aggiorna_dati)).setTag(TAG_UPDATE_DATA_BUTTON);
        if(getQuavovelContext().getApplicationData().ID_EVENTO() == 897) {
            refreshDataNavButtonData.setPictureUrl("https://cms.quavovel.net/public/897/SideMenu/update.png");
        }
        else {
            refreshDataNavButtonData.setIcon(R.string.fa_refresh);
        }
        data.add(refreshDataNavButtonData);

        // update app button
        if (getConfigConstants().CHECK_UPDATE && Preferences.instance(mActivityParent).updateAvailable()) {

                // Shown when update checking is on and the stored preference reports a newer
                // version. The fixed badge of 1 draws a red 1 on the row.
                NavigationButtonData downloadNavButtonData = new NavigationButtonData(mActivityParent).setText(mResources.getString(R.string.left_drawer_update_app_text)).setTag(TAG_UPDATE_APP_BUTTON).setBadgeNumber(1);
                if(getQuavovelContext().getApplicationData().ID_EVENTO() == 897) {
                    downloadNavButtonData.setPictureUrl("https://cms.quavovel.net/public/897/SideMenu/update.png");
                }
                else {
                    downloadNavButtonData.setIcon(R.string.fa_download);
                }
                data.add(downloadNavButtonData);
        }

        // options button
        // se evento != 356 oppure QUAVOVEL_READY
        if (getQuavovelContext().getApplicationData().ID_EVENTO() != 356 || getConfigConstants().QUAVOVEL_READY) {

            // Hidden only when the event id is 356 and QUAVOVEL_READY is off. Event id 866 uses
            // its own label string.
            NavigationButtonData optionsNavButtonData = new NavigationButtonData(mActivityParent).setTag(TAG_OPTIONS_BUTTON).setIsCurrent(mActivityParent instanceof OptionsActivity);
            if (getQuavovelContext().getApplicationData().ID_EVENTO() != 866) {
                optionsNavButtonData.setText(mResources.getString(R.string.options));
            } else {
                optionsNavButtonData.setText(mResources.getString(R.string.options_866));
            }

            if(getQuavovelContext().getApplicationData().ID_EVENTO() == 897) {
                optionsNavButtonData.setPictureUrl("https://cms.quavovel.net/public/897/SideMenu/options.png");
            }
            else {
                optionsNavButtonData.setIcon(R.string.fa_gear);
            }
            data.add(optionsNavButtonData);
        }

        // credits button
        if (getConfigConstants().CREDITS) {
            data.add(new NavigationButtonData(mActivityParent).setIcon(R.string.fa_info_circle).setText(mResources.getString(R.string.left_drawer_credits_text)).setTag(TAG_CREDITS_BUTTON).setIsCurrent(mActivityParent instanceof CreditsActivity));
        }

        // privacy policy button
        if (getQuavovelContext().getPrivacyBundleResId() > 0 || !getConfigConstants().PRIVACY_PDF_URL.isEmpty()) {
            // Shown when a raw PDF resource id exists or the privacy URL setting is non-empty; the
            // click handler works out which one to open.
            NavigationButtonData privacyNavButtonData = new NavigationButtonData(mActivityParent).setIcon(R.string.fa_file_pdf_o).setText(mResources.getString(R.string.privacy_policy)).setTag(TAG_PRIVACY_POLICY_BUTTON);
            if (getQuavovelContext().getApplicationData().ID_CLIENTE() == 256) {
                privacyNavButtonData.setText(mResources.getString(R.string.privacy_policy_boormart));
            }
            data.add(privacyNavButtonData);
        }

        // logout button
        if (mEvtUser != null) {
            // Needs only a non-null user, the same test the profile rows use.
            NavigationButtonData logoutNavButtonData = new NavigationButtonData(mActivityParent).setText(mResources.getString(R.string.logout)).setTag(TAG_LOGOUT_BUTTON);
            if(getQuavovelContext().getApplicationData().ID_EVENTO() == 897) {
                logoutNavButtonData.setPictureUrl("https://cms.quavovel.net/public/897/SideMenu/logout.png");
            }
            else {
                logoutNavButtonData.setIcon(R.string.fa_sign_out);
            }
            data.add(logoutNavButtonData);
        }

        // debug button
        if (getQuavovelContext().getApplicationData().DEBUG)
            data.add(new NavigationButtonData(mActivityParent).setIcon(R.string.fa_bug).setText("DEBUG").setTag(TAG_DEBUG_BUTTON));

        // fill adapter and set on click
        mDrawerMenuOptionsAdapter.setAdapter(optionsDrawer, data);
        // Every option tap closes the drawer and returns early if its row is the current screen.
        // It then turns the Integer tag back into an int through its string form, for example
        // 111111 for home. A case either sets intent, which is started once after the switch, or
        // acts on its own through a dialog, thread or service call and leaves intent null.
        mDrawerMenuOptionsAdapter.setOnItemClickListener(new OnDrawerItemClickListener() {

            @Override
            public void onItemClick(View view, NavigationButtonData buttonData) {

                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }

                if (buttonData.isCurrent()) return;

                int tag = Integer.parseInt(buttonData.getTag().toString());
                Intent intent = null;
                switch (tag) {

                    case TAG_HOME_BUTTON:

                        // If exactly one home function exists, home opens it directly. A single
                        // object type goes to that type's screen through DeaActivity; otherwise
                        // the type list opens by function id. With any other count HomeActivity
                        // opens. In every path the intent gets FLAG_ACTIVITY_CLEAR_TASK and also
                        // reaches the shared startActivity at the end.
                        List<Funzione> funzioni = ((Quavovel) mActivityParent.getApplicationContext()).getApplicationData().findFunzioniHome();
                        if (funzioni.size() == 1) {

                            Funzione funzione = funzioni.get(0);
                            TipoOggetto tipoOggetto = null;

                            if(funzione.getTipiOggetto() != null && funzione.getTipiOggetto().size() == 1) {

                                tipoOggetto = funzione.getTipiOggetto().get(0);
                                intent = DeaActivity.createIntentForTO(null, mActivityParent, tipoOggetto);

                            } else {

                                intent = new Intent(mActivityParent, TipoOggettoListaActivity.class);
                                intent.putExtra("IdFunzione", funzione.getId());
                            }

                            DeaActivity.avviaActivity(mActivityParent, null, tipoOggetto, intent);

                        } else {
                            intent = new Intent(mActivityParent, HomeActivity.class);
                        }

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        break;

                    case TAG_MESSAGES_BUTTON:
                        intent = new Intent(mActivityParent, MessaggiActivity.class);
                        break;

                    case TAG_NETWORKING_BUTTON:
                        intent = new Intent(mActivityParent, NetworkingActivity.class);
                        break;

                    case TAG_PROFILE_BUTTON:
                        intent = new Intent(mActivityParent, ProfileActivity.class);
                        break;

                    case TAG_QR_CODE_BUTTON:
                        intent = new Intent(mActivityParent, MyQrActivity.class);
                        break;

                    case TAG_MY_AGENDA_BUTTON:

                        getQuavovelContext().getApplicationData().getMyAgendaView();
                        // The agenda screen receives its title through the titolo extra.
                        String titoloAgenda = mResources.getString(R.string.my_agenda_view);
                        intent = new Intent(mActivityParent, MyAgendaActivity_v2.class);
                        intent.putExtra("titolo", titoloAgenda);
                        break;

                    case TAG_LOGIN_BUTTON:

                        // QR login, social login or new-user registration, any one of them,
                        // selects SigninActivity; with all three off, LoginActivity opens.
                        if(getConfigConstants().USE_QRCODE_LOGIN || getConfigConstants().USE_SOCIAL_LOGIN || getConfigConstants().ALLOW_NEW_USER) {

                            // login
                            intent = new Intent(mActivityParent, SigninActivity.class);
                        }
                        else {

                            // old login
                            intent = new Intent(mActivityParent, LoginActivity.class);
                        }

                        break;

                    case TAG_BOOKMARKS_BUTTON:
                        intent = new Intent(mActivityParent, OggettoListaActivity.class);
                        // This extra is what the bookmarks row tests with hasExtra to mark itself
                        // current.
                        intent.putExtra("bookmarks", "bookmarks");
                        break;

                    case TAG_UPDATE_DATA_BUTTON:

                    if (IoUtils.isNetworkConnected(getQuavovelContext())) {

                        // Shows a progress dialog, then clears the cache and forces a full
                        // download on a new thread, keeping that work off the UI thread. A
                        // download exception is only printed, so the follow-up steps below still
                        // run and the dialog is always dismissed.
                        final ProgressDialog pd = ProgressDialog.show(mActivityParent, mResources.getString(R.string.app_name), mResources.getString(R.string.download_data));

                        Runnable updateData = new Runnable() {

                            @Override
                            public void run() {

                                try {

                                    // clean old data ....
                                    IoUtils.clearCache(getQuavovelContext());

                                    // Download di tutti i dati dell'app
                                    ContentDownloader.downloadAll(mActivityParent.getApplicationContext(), false, true/* FORCE */);

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                                // Views may be changed only on the UI thread, so the rebuild, the
                                // broadcast and the dismiss are posted back to it.
                                mActivityParent.runOnUiThread(new Runnable() {

                                    public void run() {

                                        // refresh settings
                                        mEvento = getQuavovelContext().getApplicationData().evento();
                                        // refresh also re-reads the user and empties both row
                                        // containers, so the rebuilt rows reflect the newly
                                        // downloaded functions.
                                        refresh();

                                        // refresh UI
                                        LocalBroadcastManager.getInstance(mActivityParent).sendBroadcast(new Intent(ACTION_UPDATE_UI));

                                        pd.dismiss();
                                    }
                                });
                            }

                        };
                        // A plain Thread started per tap; a second tap while one runs starts
                        // another download.
                        Thread updateThread = new Thread(updateData);
                        updateThread.start();

                    } else {

                        // Offline, nothing is cleared or downloaded, and a toast reports the
                        // download error.
                        String error = mResources.getString(R.string.download_error);
                        Utility.showToast(mActivityParent, error);
                    }

                    break;

                    case TAG_OPTIONS_BUTTON:
                        intent = new Intent(mActivityParent, OptionsActivity.class);
                        break;

                    case TAG_CREDITS_BUTTON:
                        intent = new Intent(mActivityParent, CreditsActivity.class);
                        break;

                    case TAG_UPDATE_APP_BUTTON:

                    // The download page is opened through EventoVersioneAppService only when
                    // online; offline, an alert is shown instead of a toast.
                    if (IoUtils.isNetworkConnected(getQuavovelContext())) {

                        ((Quavovel) mActivityParent.getApplicationContext()).getService(EventoVersioneAppService.class).openDownloadPage();

                    } else {

                        String error = mResources.getString(R.string.download_error);
                        Utility.showAlert(mActivityParent, error);
                    }

                    break;

                    case TAG_LOGOUT_BUTTON:

                    // Logout runs only after the user confirms; No or a cancel just dismisses the
                    // dialog.
                    final String message = mActivityParent.getString(R.string.logout_confirm_message);
                    new AlertDialog.Builder(mActivityParent).setTitle(R.string.app_name).setMessage(message).setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OptionsActivity.caseLogout(mActivityParent, false);
                        }
                    }).setNegativeButton(android.R.string.no, null).show();

                    break;

                    case TAG_DEBUG_BUTTON:
                        intent = new Intent(mActivityParent, DebugActivity.class);
                        break;

                    case TAG_CHANGE_EVENT_BUTTON:
                        // OptionsActivity handles changing the event, so intent stays null here.
                        OptionsActivity.cambiaEvento(mActivityParent);
                        break;

                    case TAG_PRIVACY_POLICY_BUTTON:

                        // PDF source in priority order: a fixed path for client id 256, then the
                        // configured PRIVACY_PDF_URL, then the raw resource bundled with the app.
                        // If the path is still empty at the end, nothing opens.
                        String pdfPath = "";

                        if(getQuavovelContext().getApplicationData().ID_CLIENTE() == 256) {

                            pdfPath = ApplicationData_V2.QUAVOVEL_API_URL + "/public/727/c256_privacy.pdf";
                        }
                        else if(!getConfigConstants().PRIVACY_PDF_URL.isEmpty()) {

                            String privacyLabel;

                            // PRIVACY_PDF_URL is parsed as a JSON object mapping languages to PDF
                            // locations. The entry for the current LINGUA wins; failing that, the
                            // first value of the HashMap is used, whose order is unspecified. With
                            // keys en and it and LINGUA it, for example, the it value is used.
                            Map<String, Object> privacyMap = ServiceFactory.getGsonConvert().fromJson(getConfigConstants().PRIVACY_PDF_URL, new TypeToken<HashMap<String, Object>>() {

                            }.getType());

                            if (privacyMap.containsKey(getQuavovelContext().getApplicationData().LINGUA)) {
                                privacyLabel = (String) privacyMap.get(getQuavovelContext().getApplicationData().LINGUA);
                            } else if (privacyMap.values().size() > 0) { // prendo la prima
                                privacyLabel = (String) privacyMap.values().toArray()[0];
                            } else {
                                privacyLabel = null;
                            }

                            // carico il file indicato
                            if (privacyLabel != null) {
                                pdfPath = privacyLabel;
                            }
                        }

                        // utilizzo il pdf presente nella cartella res/raw
                        // se non ho una url di privacy pdf
                        if(pdfPath.isEmpty() && getQuavovelContext().getPrivacyBundleResId() > 0) {

                            // The raw resource is copied into the app's files directory as the
                            // resource id plus .pdf, so a file path can be passed to the viewer;
                            // later taps reuse the existing copy.
                            int resId = getQuavovelContext().getPrivacyBundleResId();
                            File privacyFile = new File(getQuavovelContext().getFilesDir(), resId+".pdf");
                            if(!privacyFile.exists()) {
                                Utility.copyFile(getQuavovelContext().getResources().openRawResource(resId), privacyFile);
                            }
                            pdfPath = privacyFile.getAbsolutePath();
                        }

                        if(!pdfPath.isEmpty()) {

                            intent = new Intent(mActivityParent, PdfViewerActivity.class);
                            intent.putExtra("pdf", pdfPath);
                            intent.putExtra("titolo", mActivityParent.getString(R.string.privacy_policy));
                            intent.putExtra("LOCK_NAVIGATION", true); // non permetto di navigare il pdf
                            intent.putExtra("ALLOW_SHARE", false); // nasconde il pulsante condividi
                        }

                        break;

                    case TAG_SIDEMENU_TABBAR_EXTRAITEM1:

                        // The configuration is checked again at tap time; an id of zero or less
                        // leaves intent null, so nothing starts.
                        if(getConfigConstants().SIDEMENU_TABBAR_EXTRAITEM1 > 0) {

                            intent = new Intent(mActivityParent, OggettoActivity.class);
                            intent.putExtra("IdOggetto", getConfigConstants().SIDEMENU_TABBAR_EXTRAITEM1);
                            // The shared startActivity after the switch launches OggettoActivity.
                        }

                        break;

                    default:
                        break;
                }

                // Null here means the case already acted on its own or had nothing to open.
                if (intent != null) {

                    mActivityParent.startActivity(intent);
                }
            }
        });
    }

    /**
     * Writes the event code and a dash when an event exists, then v. and the package's
     * versionName, giving for example CODE - v. 2.1. If the package info cannot be read, the
     * version part is silently left off. The text colour is a fixed dark grey.
     */
    private void buildVersionNumber() {

        String versionText = "";
        if (mEvento != null) {
            versionText = mEvento.getCodice() + " - ";
        }

        PackageManager manager = mActivityParent.getPackageManager();
        try {
            versionText += "v. " + manager.getPackageInfo(mActivityParent.getPackageName(), 0).versionName;
        } catch (Exception e) { }

        mLeftDrawerVersion.setText(versionText);
        int color = Color.parseColor("#555555");
        mLeftDrawerVersion.setTextColor(color);
    }

    /**
     * Returns silently if the layout or its left_drawer is missing, leaving mDrawerLayout unset so
     * that refresh, show and hide do nothing. Otherwise it looks up the header, both menu
     * containers and the version view, reads the user and event, and builds. A build error is
     * printed, and the drawer may be left partly filled.
     */
    public void build(DrawerLayout drawerLayout) {

        if (drawerLayout == null)
            return;

        // initialization
        this.mLeftDrawer = (RelativeLayout) drawerLayout.findViewById(R.id.left_drawer);
        if (mLeftDrawer == null)
            return;
        this.mDrawerLayout = drawerLayout;

        this.mLeftDrawerHeader = (LinearLayout) mLeftDrawer.findViewById(R.id.left_drawer_header);
        this.mLeftDrawerUserPicture = (ImageView) mLeftDrawerHeader.findViewById(R.id.left_drawer_user_picture);
        this.mLeftDrawerUserName = (TextView) mLeftDrawerHeader.findViewById(R.id.left_drawer_user_name);

        this.mDrawerMenuMain = (LinearLayout) mLeftDrawer.findViewById(R.id.left_drawer_menu_main);
        this.mDrawerMenuOptions = (LinearLayout) mLeftDrawer.findViewById(R.id.left_drawer_menu_options);

        this.mLeftDrawerVersion = (TextView) mLeftDrawer.findViewById(R.id.left_drawer_version);

        this.mEvtUser = getQuavovelContext().getApplicationData().USER_FULL();
        this.mEvento = getQuavovelContext().getApplicationData().evento();

        try {
            buildNavigationDrawer();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds after data or login changes and needs a successful build() first. Both containers
     * are emptied first because setAdapter appends, so rows would otherwise be duplicated. Build
     * errors are ignored here.
     */
    public void refresh() {

        if (mDrawerLayout == null) {
            return;
        }

        mDrawerMenuMain.removeAllViews();
        mDrawerMenuOptions.removeAllViews();

        this.mEvtUser = getQuavovelContext().getApplicationData().USER_FULL();
        this.mEvento = getQuavovelContext().getApplicationData().evento();

        try {
            buildNavigationDrawer();
        } catch (Throwable e) {
        }
    }

    /**
     * Opens from the start edge and brings the drawer layout in front of its siblings so it draws
     * on top.
     */
    public void show() {

        if (mDrawerLayout != null) {

            mDrawerLayout.openDrawer(Gravity.START);
            mDrawerLayout.bringToFront();
        }
    }

    /**
     * Closes from the start edge. The profile picture listener calls it before opening the
     * profile, and it does nothing before build().
     */
    public void hide() {

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }
}
