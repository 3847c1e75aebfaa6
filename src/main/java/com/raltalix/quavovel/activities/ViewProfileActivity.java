/*
 * Shows the networking profile of one event user. onCreate loads the networking profile fields
 * from the local database, sorts them by order and picks out the special ones, then fetches the
 * user by one of two intent ids through an asynchronous service. On success it calls
 * fillUserItems, which builds the header, the picture, the row of link icons and the extra-field
 * rows. The visibility of the profile fields decides which user values appear, and onCreate loads
 * these fields synchronously before the fetch starts. The shared user field, icNotes and
 * addedToBookmarks link the building code to the later click handlers, and note edits go to the
 * server in saveMyContact on a background task before the local record and the notes badge are
 * updated.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.services.QuavovelService;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;
import com.raltalix.quavovel.domain.models.EvtUserParticipant;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.EvtUserSuper;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.domain.models.ScambioBiglietti;
import com.raltalix.quavovel.domain.services.EvtUserExtraService;
import com.raltalix.quavovel.domain.services.EvtUserMinimalService;
import com.raltalix.quavovel.domain.services.EvtUserParticipantService;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.raltalix.quavovel.ui.dialogs.EditMultilineDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewProfileActivity extends DeaActivity {

    /**
     * Holds the loaded user, set by either service callback and null until one succeeds. The click
     * handlers read this field, while fillUserItems works on its own final copy.
     */
    private EvtUserSuper user;
    /**
     * Used by the background task in saveMyContact, shown in onPreExecute and dismissed in
     * onPostExecute. The wait dialogs in onCreate are locals with the same name, so they do not
     * touch this field.
     */
    private ProgressDialog progressDialog;
    /**
     * These are the intent extra keys. PARAM_USERM_ID is checked first, so when both ids are
     * present PARAM_USERP_ID is ignored. With neither id, no fetch starts and the views stay
     * unfilled.
     */
    public static final String PARAM_USERM_ID = "idm";
    public static final String PARAM_USERP_ID = "idp";
    /**
     * When this is true and the user loads, fillUserItems opens the notes editor straight away.
     */
    public static final String PARAM_IS_NEW_CONTACT = "IS_NEW_CONTACT";
    /**
     * icChat is kept so the later pending-count callback can attach a badge to it. icNotes is kept
     * so saveMyContact can find its badge, which is stored in the view's tag.
     */
    private View icChat, icNotes;
    /**
     * True when a ViewProfile bookmark with this user's id exists. fillUserItems computes it and
     * toggleUserFromBookmarks flips it, so the star icon and the stored bookmarks stay in step.
     */
    private boolean addedToBookmarks;
    private ImageView ivImage;
    private LinearLayout llLinks, llUserExtras;
    private HorizontalScrollView svLinks;
    private TextView tvTitolo, tvAziendaRuolo;
    /**
     * Fields of the networking profile in ascending order. addUserCustomFields walks them in this
     * order, so it sets the order of the extra rows.
     */
    private List<EvtUserProfileField> profileFields;
    /**
     * These are the special fields picked out of profileFields. Any of them stays null if the
     * profile has no such field, and fillUserItems treats null as hidden.
     */
    private EvtUserProfileField fieldLastName, fieldFirstName, fieldCompany, fieldRole, fieldEmail, fieldUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_viewprofile);

        this.ivImage = (ImageView) this.findViewById(R.id.ivImage);
        llLinks = (LinearLayout) findViewById(R.id.llLinks);
        llUserExtras = (LinearLayout) findViewById(R.id.llUserExtras);
        svLinks = ((HorizontalScrollView) this.findViewById(R.id.svLinks));
        tvTitolo = (TextView) this.findViewById(R.id.tvTitolo);
        tvAziendaRuolo = (TextView) this.findViewById(R.id.tvAziendaRuolo);

        // Matches the profile fields by the name of the networking profile.
        Map<String, Object> devParams = new HashMap<>();
        devParams.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());
        try {
            profileFields = getQuavovelContext().getDbHelper().find(EvtUserProfileField.class, devParams);
            // Sorts by ascending order, so fields with orders 3, 1 and 2 end up as 1, 2, 3.
            // Integer.compare is only called from KITKAT up, and the ternary gives the same -1, 0
            // or 1 on older API levels.
            Collections.sort(profileFields, new Comparator<EvtUserProfileField>() {
                @Override
                public int compare(EvtUserProfileField lhs, EvtUserProfileField rhs) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        return Integer.compare(lhs.getOrder(), rhs.getOrder());
                    }
                    else {
                        return lhs.getOrder() < rhs.getOrder() ?
                            -1 : (lhs.getOrder() == rhs.getOrder() ?
                            0 : 1);
                    }
                }
            });
            // The else-if chain puts each field into at most one slot, tested in the order
            // company, email, role, first name, last name, username. If two fields pass the same
            // test, the later one in sort order wins.
            for (EvtUserProfileField field : profileFields) {
                if (field.isCompany()) {
                    fieldCompany = field;
                }
                else if (field.isEmail()) {
                    fieldEmail = field;
                }
                else if (field.isRole()) {
                    fieldRole = field;
                }
                else if (field.isFirstName()) {
                    fieldFirstName = field;
                }
                else if (field.isLastName()) {
                    fieldLastName = field;
                }
                else if (field.isUsername()) {
                    fieldUsername = field;
                }
            }
        }
        catch (Exception ex) {
        }

        if (getIntent().hasExtra(PARAM_USERM_ID)) {
            // The 0 is only the default for a missing extra, and hasExtra was checked just above.
            long idm = getIntent().getLongExtra(PARAM_USERM_ID, 0);
            // This local dialog is dismissed in both callbacks. On failure the activity closes,
            // since there is no user to show.
            final ProgressDialog progressDialog = Utility.showWaitDialog(this, true);
            getQuavovelContext().getService(EvtUserMinimalService.class).findById(idm, new TaskCompleteHandler<EvtUserMinimal>() {
                @Override
                protected void success(EvtUserMinimal result) {
                    progressDialog.dismiss();
                    // Both sources are stored in the EvtUserSuper field, so fillUserItems handles
                    // the minimal user and the participant through the same supertype.
                    user = result;
                    fillUserItems();
                }

                @Override
                protected void failure(Exception ex) {
                    progressDialog.dismiss();
                    finish();
                }
            });
        } else if (getIntent().hasExtra(PARAM_USERP_ID)) {
            // Same flow as the branch above, but the id is looked up through the participant
            // service.
            long idp = getIntent().getLongExtra(PARAM_USERP_ID, 0);
            final ProgressDialog progressDialog = Utility.showWaitDialog(this, true);
            getQuavovelContext().getService(EvtUserParticipantService.class).findById(idp, new TaskCompleteHandler<EvtUserParticipant>() {
                @Override
                protected void success(EvtUserParticipant result) {
                    progressDialog.dismiss();
                    user = result;
                    fillUserItems();
                }

                @Override
                protected void failure(Exception ex) {
                    progressDialog.dismiss();
                    finish();
                }
            });
        }
    }

    /**
     * Captures the shared user in a final local so the anonymous listeners below can use it. The
     * header, picture and extra fields are built for any loaded user, but the link row is built
     * only when the viewer is someone else.
     */
    private void fillUserItems() {
        final EvtUserSuper user = this.user;
        // The signed-in user is read only to check that it also allows chat. It may be null, and
        // then the chat icon is not added.
        EvtUser userCurrent = getApplicationData().USER_FULL();
        if (user != null)
        {
            // Each value is blanked unless its profile field exists and is visible, so a hidden
            // value never reaches the header.
            String cognome =  fieldLastName == null || !fieldLastName.isVisible() ? "" : user.getCognome();
            String nome =  fieldFirstName == null || !fieldFirstName.isVisible() ? "" : user.getNome();
            String nomeUtente =  fieldUsername == null || !fieldUsername.isVisible() ? "" : user.getUser();
            // If nome and cognome are both blank, they join to " ", which trims to empty, so the
            // title falls back to the user name, which is itself subject to its field's
            // visibility.
            String nomeCompleto = nome + " " + cognome;
            if (nomeCompleto.trim().isEmpty()) {
                nomeCompleto = nomeUtente;
            }
            tvTitolo.setText(nomeCompleto);
            String azienda =  fieldCompany == null || !fieldCompany.isVisible() ? "" : user.getAzienda();
            String ruolo =  fieldRole == null || !fieldRole.isVisible() ? "" : user.getRuolo();
            // The two parts are joined by case. Both present gives "azienda - ruolo", one present
            // gives only that one, and none leaves the string empty so the line is hidden.
            String aziendaRuolo = "";
            if (!azienda.isEmpty() && !ruolo.isEmpty()) {
                aziendaRuolo = azienda + " - " + ruolo;
            }
            else if (!azienda.isEmpty() && ruolo.isEmpty()) {
                aziendaRuolo = azienda;
            }
            else if (azienda.isEmpty() && !ruolo.isEmpty()) {
                aziendaRuolo = ruolo;
            }
            if (aziendaRuolo.length() > 0) {
                tvAziendaRuolo.setText(aziendaRuolo);
                tvAziendaRuolo.setVisibility(View.VISIBLE);
            }
            else {
                tvAziendaRuolo.setVisibility(View.GONE);
            }

            // The mail icon needs a non-empty address and a visible email field.
            boolean hasMail = !user.getEmail().isEmpty() && fieldEmail != null && fieldEmail.isVisible();

            // The picture is sized to a quarter of the display width, with the height following
            // the image through WRAP_CONTENT and FIT_CENTER. A display 1080 px wide gives a 270 px
            // wide picture.
            if (user.getPictureUrl() != null && user.getPictureUrl().trim().length() > 0) {
                int iconWidth = Math.round(Utility.getDisplaySize(this).x / 4.0F);
                ivImage.getLayoutParams().width = iconWidth;
                ivImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                String url = user.getPictureUrl();
                // A path that does not start with http gets the API base URL in front. Any value
                // that starts with http, https included, is used as it is.
                if (!url.startsWith("http"))
                    url = ApplicationData_V2.QUAVOVEL_API_URL + url;

                ImageLoader.getInstance().displayImage(url, ivImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    // On a failed or cancelled load, the image view is swapped for the ivFaImage
                    // placeholder, the same as when there is no picture URL.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ivImage.setVisibility(View.GONE);
                        findViewById(R.id.ivFaImage).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        ivImage.setVisibility(View.GONE);
                        findViewById(R.id.ivFaImage).setVisibility(View.VISIBLE);
                    }
                });
                // Passes the stored picture value to ImageViewActivity, not the URL that was
                // prefixed above. Nothing happens if the user is gone or the value is empty.
                ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ViewProfileActivity.this.user == null || ViewProfileActivity.this.user.getPictureUrl().isEmpty()) {
                            return;
                        }
                        Intent intent = new Intent(ViewProfileActivity.this, ImageViewActivity.class);
                        intent.putExtra("image", ViewProfileActivity.this.user.getPictureUrl());
                        intent.putExtra("title", ViewProfileActivity.this.user.getFullName());
                        startActivity(intent);
                    }
                });
            }
            else {
                ivImage.setVisibility(View.GONE);
                findViewById(R.id.ivFaImage).setVisibility(View.VISIBLE);
            }

            // Clears the row first, so icons are not added twice if this method runs again.
            llLinks.removeAllViews();
            // Puts a 10 dp gap to the right of each icon, for example 20 px at density 2.0. The
            // same params object is shared by every icon in the row.
            int padding = Math.round(10 * Utility.getDensity(this));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, padding, 0);

            if (hasMail) {
                TextAwesome icMail = new TextAwesome(this);
                icMail.setLayoutParams(params);
                icMail.setClickable(true);
                icMail.setText(R.string.fa_envelope_o);
                icMail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                icMail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMail();
                    }
                });
                llLinks.addView(icMail);
            }

            // Chat needs networking turned on in the config, and chat enabled for both the viewed
            // user and the current user.
            if (getConfigConstants().NETWORKING && user.isChat() && userCurrent != null && userCurrent.isChat()) {
                TextAwesome icChat = new TextAwesome(this);
                icChat.setText(R.string.fa_comments_o);
                icChat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                icChat.setLayoutParams(params);
                icChat.setClickable(true);
                icChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chat();
                    }
                });
                this.icChat = icChat;
                llLinks.addView(icChat);

                // Asks for pending messages with the viewed user as receiver and the current user
                // as sender.
                long receiverId = user.getId();
                long senderId = getQuavovelContext().getApplicationData().ID_USER();
                if (receiverId == senderId) {
                    // USE only message count of recipient, no count of sender
                    senderId = 0;
                }

                // The callback runs later and reads this.icChat, which is set just above. It adds
                // a badge only when the count is positive, with the text capped: 7 shows "7" and
                // 150 shows "99+". The badge is stored in the icon's tag.
                getQuavovelContext().getPushProvider().getChatMessagesPendingCountAsync(receiverId, senderId, new AsyncCallback<Integer>() {
                    @Override
                    public void done(Integer result) {
                        if (result > 0) {
                            BadgeView badge = new BadgeView(ViewProfileActivity.this, ViewProfileActivity.this.icChat);
                            if (result > 99) {
                                badge.setText("99+");
                            }
                            else {
                                badge.setText(result + "");
                            }
                            badge.setTextColor(0xFFFFFFFF);
                            badge.show();
                            ViewProfileActivity.this.icChat.setTag(badge);
                        }
                    }
                });
            }

            // The id is captured as a final local for the star listener. Everything else in this
            // branch applies only when the viewed user is not the current user.
            final long idEvtUser = user.getId();
            long idEvtUserLeggente = getQuavovelContext().getApplicationData().ID_USER();
            if (idEvtUserLeggente != idEvtUser) {
                DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
                // Looks up the stored ScambioBiglietti record for this user. The notes icon is
                // added only when such a record exists, and lookup errors are ignored so the rest
                // of the row still builds.
                Map<String, Object> where = new HashMap<String, Object>();
                where.put("IdUtenteLetto", user.getId());
                try {
                    ScambioBiglietti mc = dbHelper.findFirst(ScambioBiglietti.class, where);
                    if (mc != null) {
                        TextAwesome icNote = new TextAwesome(this);
                        icNote.setLayoutParams(params);
                        icNote.setClickable(true);
                        icNote.setText(R.string.fa_pencil_square_o);
                        icNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                        icNote.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openMyContactNotes(ViewProfileActivity.this.user.getId());
                            }
                        });
                        this.icNotes = icNote;
                        llLinks.addView(icNote);
                        // A badge with blank text marks that a note exists. saveMyContact later
                        // finds this badge through the tag to hide it or show it again.
                        if (!mc.getNota().isEmpty()) {
                            BadgeView badge = new BadgeView(this, icNote);
                            badge.setTextColor(0xFFFFFFFF);
                            badge.setText(" ");
                            badge.show();
                            icNote.setTag(badge);
                        }
                    }
                } catch (Exception ex) {}

                // Matches bookmarks on the type "ViewProfile" and on the id as a decimal string,
                // which is the same form toggleUserFromBookmarks writes.
                List<Map<String, Object>> bookmarks = IoUtils.readBookmarks(getQuavovelContext());
                addedToBookmarks = false;
                for (Map<String, Object> bookmark : bookmarks) {
                    if (bookmark.get("tipo").equals("ViewProfile") && bookmark.get("id").equals(user.getId() + "")) {
                        addedToBookmarks = true;
                        break;
                    }
                }
                // The star is filled when the user is bookmarked and an outline otherwise. A click
                // toggles both the stored bookmark and this icon.
                TextAwesome text = new TextAwesome(this);
                text.setLayoutParams(params);
                text.setClickable(true);
                if (addedToBookmarks) {
                    text.setText(R.string.fa_star);
                } else {
                    text.setText(R.string.fa_star_o);
                }
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleUserFromBookmarks((TextAwesome) v, idEvtUser);
                    }
                });
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                llLinks.addView(text);

                // The website icon is added when getUrl is not empty. No trimming is done here.
                String url = user.getUrl();
                if (!url.isEmpty()) {
                    TextAwesome icWeb = new TextAwesome(this);
                    icWeb.setLayoutParams(params);
                    icWeb.setClickable(true);
                    icWeb.setText(R.string.fa_globe);
                    icWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    icWeb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(ViewProfileActivity.this.user.getUrl());
                        }
                    });
                    llLinks.addView(icWeb);
                }

                // Each social link gets its own icon only when the value is non-null and not blank
                // after trimming. A click passes the stored value to openUrl, which adds a scheme
                // if none is present.
                String twitter = user.getTwitter();
                if (twitter != null && twitter.trim().length() > 0) {
                    TextAwesome icWeb = new TextAwesome(this);
                    icWeb.setLayoutParams(params);
                    icWeb.setClickable(true);
                    icWeb.setText(R.string.fa_twitter_square);
                    icWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    icWeb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getTwitter());
                        }
                    });
                    llLinks.addView(icWeb);
                }

                String facebook = user.getFacebook();
                if (facebook != null && facebook.trim().length() > 0) {
                    TextAwesome icWeb = new TextAwesome(this);
                    icWeb.setLayoutParams(params);
                    icWeb.setClickable(true);
                    icWeb.setText(R.string.fa_facebook_square);
                    icWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    icWeb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getFacebook());
                        }
                    });
                    llLinks.addView(icWeb);
                }

                String linkedin = user.getLinkedin();
                if (linkedin != null && linkedin.trim().length() > 0) {
                    TextAwesome icWeb = new TextAwesome(this);
                    icWeb.setLayoutParams(params);
                    icWeb.setClickable(true);
                    icWeb.setText(R.string.fa_linkedin_square);
                    icWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    icWeb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getLinkedin());
                        }
                    });
                    llLinks.addView(icWeb);
                }

                String googlePlus = user.getGooglePlus();
                if (googlePlus != null && googlePlus.trim().length() > 0) {
                    TextAwesome icWeb = new TextAwesome(this);
                    icWeb.setLayoutParams(params);
                    icWeb.setClickable(true);
                    icWeb.setText(R.string.fa_google_plus_square);
                    icWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    icWeb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getGooglePlus());
                        }
                    });
                    llLinks.addView(icWeb);
                }

                String youtube = user.getYoutube();
                if (youtube != null && youtube.trim().length() > 0) {
                    TextAwesome icWeb = new TextAwesome(this);
                    icWeb.setLayoutParams(params);
                    icWeb.setClickable(true);
                    icWeb.setText(R.string.fa_youtube_square);
                    icWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    icWeb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getYoutube());
                        }
                    });
                    llLinks.addView(icWeb);
                }

                String instagram = user.getInstagram();
                if (instagram != null && instagram.trim().length() > 0) {
                    TextAwesome icWeb = new TextAwesome(this);
                    icWeb.setLayoutParams(params);
                    icWeb.setClickable(true);
                    icWeb.setText(R.string.fa_instagram);
                    icWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                    icWeb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(user.getInstagram());
                        }
                    });
                    llLinks.addView(icWeb);
                }

                if (llLinks.getChildCount() == 0) {
                    // IF NO LINKS
                    llLinks.setVisibility(View.GONE);
                }
            }
            else {
                // own profile
                llLinks.setVisibility(View.GONE);
            }

            // Extra fields are loaded for every shown user, including one's own profile, after the
            // header is built.
            addUserCustomFields(user.getId());
        }

        // User infos loaded: update UI now
        setThemeSettings();

        // IF I HAD ADDED A CONTACT, I CAN ADD A NOTE
        if (user != null && getIntent().getBooleanExtra(PARAM_IS_NEW_CONTACT, false)) {
            // openMyContactNotes returns without showing anything when there is no stored
            // ScambioBiglietti record for this user.
            openMyContactNotes(user.getId());
        }
    }

    /**
     * Shows a blocking dialog while the extra-field service runs for this user, then rebuilds
     * llUserExtras in its success callback. Each row's value comes from a local database lookup
     * per field. The dialog is dismissed on both success and failure.
     */
    private void addUserCustomFields(long userId) {
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name),
                getString(R.string.please_wait));
        Map<String, Object> params = new HashMap<>();
        params.put("IdEvtUser", userId);
        getQuavovelContext().getService(EvtUserExtraService.class).find(params, new TaskCompleteHandler<List<EvtUserExtra>>() {
            @Override
            protected void success(List<EvtUserExtra> result) {
                progress.dismiss();
                llUserExtras.removeAllViews();
                try {
                    DatabaseHelper db = getQuavovelContext().getDbHelper();
                    Map<String, Object> queryParameters = new HashMap<>();
                    // Walks the sorted fields. Hidden fields are skipped, as are fields whose
                    // parameter has no ParametriEvtUser row.
                    for (EvtUserProfileField field : profileFields) {
                        if (!field.isVisible()) {
                            continue;
                        }
                        queryParameters.clear();
                        queryParameters.put("Id", field.getIdParametro());
                        ParametriEvtUser parametro = db.findFirst(ParametriEvtUser.class, queryParameters);
                        if (parametro == null) {
                            continue;
                        }
                        // When the current event id is 591, standard parameters are skipped unless
                        // the field is email, role or company.
                        if (parametro.isStandard() && !field.isEmail() && getApplicationData().ID_EVENTO() == 591L && !field.isRole() && !field.isCompany()) {
                            continue;
                        }
                        // Copy settings from the profile field
                        parametro.copySettingsFromProfileField(field);
                        // Set the user extra value of that parameter of the current user
                        queryParameters.clear();
                        // Looks up the stored extra value by user and parameter, falling back to a
                        // new EvtUserExtra if none exists. Email, company and role then always
                        // take their values from the user object, replacing whatever the database
                        // held.
                        queryParameters.put("IdEvtUser", user.getId());
                        queryParameters.put("IdParametro", field.getIdParametro());
                        EvtUserExtra userExtra = db.findFirst(EvtUserExtra.class, queryParameters);
                        if (userExtra == null) {
                            userExtra = new EvtUserExtra();
                        }
                        if (field.isEmail()) {
                            userExtra.setValue(user.getEmail());
                        }
                        else if (field.isCompany()) {
                            userExtra.setValue(user.getAzienda());
                        }
                        else if (field.isRole()) {
                            userExtra.setValue(user.getRuolo());
                        }

                        // An empty value produces no row.
                        if (userExtra.getValue().isEmpty()) {
                            continue;
                        }

                        // Links the row's value to its parameter and profile field, after
                        // copySettingsFromProfileField has moved the field's settings onto the
                        // parameter.
                        userExtra.setParametro(parametro);
                        userExtra.setProfileField(field);

                        // Add the field to layout
                        TextView tvParam = new TextView(ViewProfileActivity.this);
                        tvParam.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        String valueText = userExtra.getValue();
                        // The label is shown in the app language and followed by ": ". Each branch
                        // below then adds a space and the value, giving "Label:  value".
                        String titleText = parametro.getLabel(getApplicationData().LINGUA) + ": ";
                        // DateTime values are parsed as yyyy-MM-dd'T'HH:mm:ss and shown in the
                        // device's date format. A value that fails to parse is shown raw, with the
                        // same label.
                        if (parametro.getTipo() == ParametriEvtUser.TipoParametro.DateTime && !userExtra.getValue().isEmpty()) {
                            try {
                                SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                Date value = inputFormatter.parse(userExtra.getValue());
                                valueText = titleText + " " + DateFormat.getDateFormat(ViewProfileActivity.this).format(value);
                            }
                            catch (ParseException ex) {
                                valueText = titleText + " " + userExtra.getValue();
                            }
                        }
                        else {
                            valueText = titleText + " " + userExtra.getValue();
                        }
                        tvParam.setText(valueText);
                        llUserExtras.addView(tvParam);
                    }
                    // The theme text color is set after all rows exist, so that every new row gets
                    // it.
                    Utility.setViewGroupTextColor(llUserExtras, ThemeSettings.textColorDefault(getQuavovelContext()));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void failure(Exception ex) {
                progress.dismiss();
            }
        });
    }

    /**
     * The eventId parameter actually holds the user id passed in from fillUserItems. The flag and
     * the icon change only after the IO call returns, so an IOException leaves both as they were.
     */
    private void toggleUserFromBookmarks(TextAwesome icStar, long eventId) {
        try {
            if (addedToBookmarks) {
                IoUtils.deleteBookmark(getQuavovelContext(), "ViewProfile", eventId + "");
                icStar.setText(R.string.fa_star_o);
                addedToBookmarks = false;
            } else {
                IoUtils.saveBookmark(getQuavovelContext(), "ViewProfile", eventId + "");
                icStar.setText(R.string.fa_star);
                addedToBookmarks = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the app font on the whole view tree and the theme cell colors on the link row. It runs
     * after the views are built, so the new icons get the styling too.
     */
    private void setThemeSettings() {
        Utility.setAppFont((ViewGroup) this.findViewById(android.R.id.content).getRootView(), this);

        svLinks.setBackgroundColor(ThemeSettings.Cell.fillColor(getQuavovelContext()));
        Utility.setViewGroupTextColor(llLinks, ThemeSettings.Cell.textColor(getQuavovelContext()));
    }

    /**
     * Uses the rfc822 type so mail apps are offered, wrapped in a chooser titled with the email
     * string. The no_main extra goes on the chooser intent. If no app can handle it, the exception
     * is ignored and nothing happens.
     */
    private void sendMail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{user.getEmail()});
        String title = getResources().getString(R.string.email);
        Intent chooser = Intent.createChooser(intent, title);
        chooser.putExtra("no_main", true);
        try {
            startActivity(chooser);
        }
        catch (ActivityNotFoundException ex) { }
    }

    private void openUrl(String url) {
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        String title = getResources().getString(R.string.view_profile);
        Uri uriUrl = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
        Intent chooser = Intent.createChooser(intent, title);
        chooser.putExtra("no_main", true);
        try {
            startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the note editor only when a ScambioBiglietti record exists for this contact. The
     * current note text is passed as the second argument of show.
     */
    private void openMyContactNotes(long contactUserId) {
        DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
        Map<String, Object> where = new HashMap<>();
        where.put("IdUtenteLetto", contactUserId);
        try {
            final ScambioBiglietti mc = dbHelper.findFirst(ScambioBiglietti.class, where);
            if (mc == null) {
                return;
            }

            EditMultilineDialogFragment bookmarkDialog = new EditMultilineDialogFragment();
            bookmarkDialog.setListener(new EditMultilineDialogFragment.DialogListener() {
                @Override
                public String getDialogTitle() {
                    return getString(R.string.note_for) + " " + ViewProfileActivity.this.user.getFullName();
                }

                @Override
                public boolean onDialogPositiveClick(String value) {
                    // A positive click first stores the new text on the record in memory, then
                    // hands the record to saveMyContact. The local database is written only after
                    // the server accepts the change.
                    mc.setNota(value);
                    saveMyContact(mc);
                    return false;
                }

                @Override
                public void onDialogNegativeClick() {
                }
            });
            bookmarkDialog.show(getFragmentManager(), mc.getNota());
        }
        catch (Exception ex) {}
    }

    private void saveMyContact(final ScambioBiglietti scambioBiglietti) {
        // The auth token goes to the task as params[0] and the request body as params[1]. This
        // order must match the casts in doInBackground.
        String token = Utility.loadUserPreference(this, "AUTH_COOKIE");
        // The request body holds the event id, the current user id, the contact's id and the note,
        // under the keys ID_E, ID_UR, ID_UO and NOTE.
        LinkedTreeMap mc = new LinkedTreeMap();
        mc.put("ID_E", getQuavovelContext().getApplicationData().ID_EVENTO());
        mc.put("ID_UR", getQuavovelContext().getApplicationData().ID_USER());
        mc.put("ID_UO", scambioBiglietti.getIdUtenteLetto());
        mc.put("NOTE", scambioBiglietti.getNota());

        new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(ViewProfileActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
            }

            @Override
            protected Object doInBackground(Object... params) {
                QuavovelService quavovelService = ServiceFactory.getService();
                String token = (String) params[0];
                LinkedTreeMap myContact = (LinkedTreeMap) params[1];
                try {
                    // With no network the task fails early with the download error text, which
                    // onPostExecute shows as an alert.
                    if (!IoUtils.isNetworkConnected(getQuavovelContext())) {
                        throw new Exception(getString(R.string.download_error));
                    }

                    // This is a synchronous call on the background thread. A non-empty error field
                    // becomes an exception whose message is later shown to the user.
                    ServiceResponse responseContent = (ServiceResponse) quavovelService.sendContact(token, myContact).execute().body();
                    if (responseContent.error != null && !responseContent.error.isEmpty()) {
                        throw new Exception(responseContent.error);
                    }
                    // The local record is updated only after the server reply has come back
                    // without an error.
                    getQuavovelContext().getDbHelper().update(scambioBiglietti);
                    // Returns the contact from the response. onPostExecute updates the badge only
                    // when this is a ScambioBiglietti.
                    return ((QuavovelService.MyContactSendResponse)responseContent.result).contact;
                } catch (Exception e) {
                    // Exceptions are returned rather than thrown, so onPostExecute can show them
                    // on the UI thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                progressDialog.dismiss();
                // The badge follows the note returned by the server. An empty note hides the badge
                // and clears the tag, while a non-empty one reuses or creates a badge and stores
                // it in the tag.
                if (result instanceof Exception) {
                    Exception ex = (Exception) result;
                    Utility.showAlert(ViewProfileActivity.this, ex.getMessage());
                } else if (result instanceof ScambioBiglietti) {
                    // UPDATE BADGE
                    if (icNotes != null) {
                        BadgeView badge = (BadgeView) icNotes.getTag();
                        if (((ScambioBiglietti)result).getNota().isEmpty()) {
                            // REMOVE BADGE
                            if (badge != null) {
                                badge.setVisibility(View.GONE);
                                icNotes.setTag(null);
                            }
                        }
                        else {
                            // ADD BADGE
                            if (badge == null) {
                                badge = new BadgeView(ViewProfileActivity.this, icNotes);
                            }
                            badge.setTextColor(0xFFFFFFFF);
                            badge.setText(" ");
                            badge.show();
                            icNotes.setTag(badge);
                        }
                    }
                    Utility.showToast(ViewProfileActivity.this, getString(R.string.contact_updated));
                }
            }
        }.execute(token, mc);
    }

    /**
     * Opens the chat with the viewed user's id under the key idUser.
     */
    private void chat() {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("idUser", user.getId());
        startActivity(intent);
    }
}
