package com.raltalix.quavovel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.domain.services.EvtUserExtraService;
import com.raltalix.quavovel.domain.services.EvtUserService;
import com.raltalix.quavovel.gateways.AmazonS3Gateway;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.evt_user_extra.EvtUserExtraFactory;
import com.raltalix.quavovel.ui.components.evt_user_extra.UserExtraStringView;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.raltalix.quavovel.utils.MediaUtils;
import com.raltalix.quavovel.utils.PermissionsUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ProfileActivity extends DeaActivity implements MediaUtils.OnPhotoTakenListener {
    /**
     * Intent extra key read in onCreate; when its boolean is true the logout, change-password and
     * confirm buttons are all hidden, whatever the user's state.
     */
    public static final String PARAM_HIDE_BUTTONS = "HIDE_LOGOUT_BUTTON";

    /**
     * Bound once per instance in the constructor, before any lifecycle callback runs; this
     * activity is passed in and also implements the listener whose photoTaken callback receives
     * the chosen image path.
     */
    private MediaUtils mediaUtils;

    private ImageView ivProfilePicture;
    private TextView tvProfileName;

    private TextAwesome btnChangePicture;
    private TextAwesome btnDeletePicture;
    private TextAwesome btnFacebook;
    private TextAwesome btnLinkedin;
    private Switch swChat;

    private RelativeLayout rlChat;
    private RelativeLayout rlCompleteWith;

    private LinearLayout llUserFields;
    private TextView tvRequiredField;

    /**
     * The user being edited. Throughout the class getId() > 0 means an existing account is being
     * modified, and anything else means a first-time registration, which changes which fields are
     * editable, shown or required.
     */
    private EvtUser evtUser;
    /**
     * Set when the user confirms removing the picture. While true, buildProfileHeader draws
     * initials even if a URL is still stored, and getItems blanks the URL so the removal is saved.
     * photoTaken resets it when a new picture is chosen.
     */
    private boolean deleteFotoOnExit;
    private LinearLayout btnConferma;
    private LinearLayout btnCambioPwd;
    private LinearLayout btnLogout;
    /**
     * Request code returned by takePhoto or pickPicture. It is kept so that
     * onRequestPermissionsResult can repeat the same action once the camera permission prompt has
     * been answered.
     */
    private int mediaUtilsRequestedCode;
    /**
     * Re-entry guard for the chat switch listener. It stays true from the start of the enable-chat
     * request until its callback finishes, so both extra taps and the programmatic revert in the
     * error path are ignored.
     */
    private boolean lockEvent;

    /**
     * Created only when ALLOW_PROFILE_COMPLETION is on; otherwise it stays null, which is why
     * onActivityResult checks it before use.
     */
    private CallbackManager callbackManager;

    /**
     * Dirty flag that decides whether salva sends anything. Text watchers, getItems, deleteFoto
     * and updateProfilePicture set it; onCreate resets it once the initial values are in place.
     */
    private boolean changesFound;

    /**
     * Runs before onCreate, so mediaUtils is ready by the time any button can start a photo
     * request.
     */
    public ProfileActivity() {
        mediaUtils = MediaUtils.create(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_profile);

        // When the caller passes LOCK_NAVIGATION, the drawer is locked closed and the menu button
        // removed, so the user cannot leave through the side menu.
        boolean hideNavigation = getIntent().getBooleanExtra("LOCK_NAVIGATION", false);

        if (hideNavigation) {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.relativeLayoutMain);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            findViewById(R.id.menu_button).setVisibility(View.GONE);
        }

        ivProfilePicture = (ImageView) findViewById(R.id.ivProfilePicture);
        tvProfileName = (TextView) findViewById(R.id.tvProfileName);

        // imposto le foto profilo
        btnChangePicture = (TextAwesome) findViewById(R.id.btnChangePicture);
        btnDeletePicture = (TextAwesome) findViewById(R.id.btnDeletePicture);

        rlChat = (RelativeLayout) findViewById(R.id.rlChat);
        swChat = (Switch) findViewById(R.id.swChat);

        rlCompleteWith = (RelativeLayout) findViewById(R.id.rlCompleteWith);
        btnFacebook = (TextAwesome) findViewById(R.id.btnFacebook);
        btnLinkedin = (TextAwesome) findViewById(R.id.btnLinkedin);

        llUserFields = (LinearLayout) findViewById(R.id.llUserFields);
        tvRequiredField = (TextView) findViewById(R.id.tvRequiredField);

        btnConferma = (LinearLayout) findViewById(R.id.btnConferma);
        btnCambioPwd = (LinearLayout) findViewById(R.id.btnCambioPwd);
        btnLogout = (LinearLayout) findViewById(R.id.btnLogout);

        // The social-handle section is made visible and themed only for event id 591. The watchers
        // mark the form as changed on any edit. The same four EditTexts are still filled by
        // setItems and read by getItems for every other event, where they simply stay hidden.
        if (getApplicationData().ID_EVENTO() == 591) {
            ViewGroup llCampiAcciona = (ViewGroup) findViewById(R.id.llCampiAcciona);
            llCampiAcciona.setVisibility(View.VISIBLE);
            Utility.setViewGroupTextColor(llCampiAcciona, ThemeSettings.textColorDefault(getQuavovelContext()));

            Drawable backgroundDrawable = ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext());

            EditText et = (EditText) findViewById(R.id.etInstagram);
            et.setBackground(backgroundDrawable);
            et.addTextChangedListener(new CustomTextWatcher());

            et = (EditText) findViewById(R.id.etTwitter);
            et.setBackground(backgroundDrawable);
            et.addTextChangedListener(new CustomTextWatcher());

            et = (EditText) findViewById(R.id.etLinkedIn);
            et.setBackground(backgroundDrawable);
            et.addTextChangedListener(new CustomTextWatcher());

            et = (EditText) findViewById(R.id.etFacebook);
            et.setBackground(backgroundDrawable);
            et.addTextChangedListener(new CustomTextWatcher());
        }


        // A null stored user means nobody is logged in, so a blank user tied to the current event
        // is built; its id is what later turns this screen into a registration form.
        evtUser = getApplicationData().USER_FULL();

        if (evtUser == null) {
            evtUser = new EvtUser();
            evtUser.setIdEvento(getApplicationData().ID_EVENTO());

            // For event id 608, a new user also sees a fixed message asking them to choose
            // credentials to register.
            if (getApplicationData().ID_EVENTO() == 608) {
                TextView tvMsgExtra = (TextView) findViewById(R.id.tvMsgExtra);
                tvMsgExtra.setText("Scegli le tue credenziali per registrarti come nuovo utente");
                tvMsgExtra.setTextColor(ThemeSettings.textColorDefault(getQuavovelContext()));
                tvMsgExtra.setVisibility(View.VISIBLE);
            }
        }

        boolean hideButtons = getIntent().getBooleanExtra(PARAM_HIDE_BUTTONS, false);

        // Button rules: all three buttons are hidden when hideButtons is set. An existing user
        // gets logout (behind a confirmation dialog) and change password (only if both the config
        // flag and the preference allow it). A new user gets only confirm. The per-event and
        // password-login checks below only ever hide buttons, so they can narrow this result but
        // never bring a button back.
        if (hideButtons == false) {
            if (evtUser.getId() > 0) {// non devo far vedere i bottoni per l'utente nuovo che sta facendo il primo
                // accesso all'app
                if (getConfigConstants().CAMBIO_PWD && getQuavovelContext().getPrefHelper().allowEditPassword()) {
                    btnCambioPwd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OptionsActivity.cambioPassword(ProfileActivity.this);
                        }
                    });
                } else
                    btnCambioPwd.setVisibility(View.GONE);

                btnLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout runs only after a positive answer in the dialog; the negative
                        // button has no listener, so it just closes the dialog.
                        String message = getResources().getString(R.string.logout_confirm_message);
                        new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.app_name)
                                .setMessage(message).setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        OptionsActivity.caseLogout(ProfileActivity.this, false);
                                    }
                                }).setNegativeButton(android.R.string.no, null).show();
                    }
                });

            } else {
                btnLogout.setVisibility(View.GONE);
                btnCambioPwd.setVisibility(View.GONE);
            }

            btnConferma.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save(v);
                }
            });
        } else {
            btnLogout.setVisibility(View.GONE);
            btnCambioPwd.setVisibility(View.GONE);
            btnConferma.setVisibility(View.GONE);
        }

        if (getApplicationData().ID_EVENTO() == 453) {
            btnCambioPwd.setVisibility(View.GONE);
            btnConferma.setVisibility(View.GONE);
        }

        if (getApplicationData().ID_EVENTO() == 442) {
            btnConferma.setVisibility(View.GONE);
        }

        if (getApplicationData().ID_EVENTO() == 454) {
            btnCambioPwd.setVisibility(View.GONE);
        }

        // Overrides any earlier choice: with neither password login nor password editing allowed,
        // the change-password button is always hidden.
        if (getConfigConstants().LOGIN_WITH_PASSWORD == false && getQuavovelContext().getPrefHelper().allowEditPassword() == false) {
            btnCambioPwd.setVisibility(View.GONE);
        }

        // setItems fills the widgets from evtUser and starts the asynchronous custom-field load;
        // setStyles then themes the static views and buttons.
        setItems();
        setStyles();


        // Must come after setItems. Its setText calls on the watched EditTexts fire
        // CustomTextWatcher, which would otherwise mark the form as changed before the user has
        // typed anything, and salva would then send an unchanged profile.
        changesFound = false;
        deleteFotoOnExit = false;
    }

    /**
     * Fixed order: header, profile-completion buttons, picture buttons, chat switch, then the
     * custom fields. The custom-field views appear only later, when the load callback runs. After
     * that the four social fields are filled from evtUser.
     */
    private void setItems() {
        buildProfileHeader();
        setCompleteProfileWith();
        setBtnChangePicture();
        setSwChat();
        addUserCustomFields();

        // campi opzionali
        EditText et = (EditText) findViewById(R.id.etInstagram);
        et.setText(evtUser.getInstagram());

        et = (EditText) findViewById(R.id.etTwitter);
        et.setText(evtUser.getTwitter());

        et = (EditText) findViewById(R.id.etLinkedIn);
        et.setText(evtUser.getLinkedin());

        et = (EditText) findViewById(R.id.etFacebook);
        et.setText(evtUser.getFacebook());

        // The "(*)" prefix matches the marker the tvRequiredField legend explains;
        // addUserCustomFields decides whether the legend is visible.
        tvRequiredField.setText("(*) " + getString(R.string.required_field_label));
    }

    /**
     * Only styles views that exist from the layout; the custom-field views are created later and
     * are styled by their own factory.
     */
    private void setStyles() {
        // imposto il titolo
        TextView tv = (TextView) findViewById(R.id.tvTitoloList);
        tv.setTextColor(ThemeSettings.textColorDefault(getQuavovelContext()));
        Utility.setTextViewTypeface(tv);

        // imposto il texto della cella
        tv = (TextView) findViewById(R.id.tvSwChat);
        tv.setTextColor(ThemeSettings.textColorDefault(getQuavovelContext()));
        Utility.setTextViewTypeface(tv);

        // imposto il bottoni
        Drawable drawable = ThemeSettings.Buttons.getBackgroundDrawable(getQuavovelContext());
        btnConferma.setBackground(drawable);
        btnCambioPwd.setBackground(drawable);
        btnLogout.setBackground(drawable);

        Utility.setViewGroupTextColor(btnConferma, ThemeSettings.Buttons.textColor(getQuavovelContext()));
        Utility.setViewGroupTextColor(btnCambioPwd, ThemeSettings.Buttons.textColor(getQuavovelContext()));
        Utility.setViewGroupTextColor(btnLogout, ThemeSettings.Buttons.textColor(getQuavovelContext()));

        tvRequiredField.setTextColor(ThemeSettings.textColorDefault(getQuavovelContext()));
    }

    /**
     * Linear scan of the custom-field container. It looks only at UserExtraStringView children,
     * compares the profile field key stored in each child's EvtUserExtra tag case-insensitively,
     * and returns the first match. It returns null when nothing matches, for example before the
     * asynchronous load has added the views; the Facebook and LinkedIn fillers wrap every call in
     * a catch-all, so such a field is just left untouched.
     */
    private UserExtraStringView getEditText(String key) {
        for (int i = 0, size = llUserFields.getChildCount(); i < size; i++) {
            View view = llUserFields.getChildAt(i);

            if (view instanceof UserExtraStringView) {
                UserExtraStringView editText = (UserExtraStringView) view;
                EvtUserExtra extra = (EvtUserExtra) editText.getTag();

                if (extra.getProfileField().getCustomFieldKey().equalsIgnoreCase(key)) return editText;
            }
        }

        return null;
    }

    /**
     * With completion allowed, it starts the Facebook SDK, creates the callback manager that
     * onActivityResult feeds, and registers a login callback that ends in handleFacebook. The two
     * buttons start the Facebook or LinkedIn flow. With completion off, the whole row is hidden
     * and callbackManager stays null.
     */
    private void setCompleteProfileWith() {
        if (getConfigConstants().ALLOW_PROFILE_COMPLETION) {
            // Initialize the Facebook SDK
            FacebookSdk.sdkInitialize(getApplicationContext());

            // Create a callback manager to handle login responses
            callbackManager = CallbackManager.Factory.create();

            // Register a callback to respond to the user
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // User logged in. now you can make api calls
                            handleFacebook();
                        }

                        // A cancelled login still fills the form when a current access token
                        // exists, such as one left from an earlier login.
                        @Override
                        public void onCancel() {
                            if (AccessToken.getCurrentAccessToken() != null)
                                handleFacebook();
                        }

                        // Errors are logged under the "fb" tag and shown to the user; no fields
                        // are changed.
                        @Override
                        public void onError(FacebookException exception) {
                            Log.e("fb", exception.toString());
                            Utility.showAlert(ProfileActivity.this, exception.getMessage());
                        }
                    });


            btnFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    completaConFacebook(view);
                }
            });

            btnLinkedin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    completaConLinkedin(view);
                }
            });
        } else {
            rlCompleteWith.setVisibility(View.GONE);
        }
    }

    /**
     * Editing allowed: the change button opens the photo dialog, and the delete button starts
     * hidden when there is no picture URL (photoTaken shows it again later). Editing not allowed:
     * both buttons are hidden. The delete listener is attached in both cases.
     */
    private void setBtnChangePicture() {
        if (getConfigConstants().ALLOW_EDIT_PROFILE_PICTURE) {
            btnChangePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    foto(view);
                }
            });

            if (evtUser.getPictureUrl().isEmpty()) {
                btnDeletePicture.setVisibility(View.GONE);
            }
        } else {
            this.btnChangePicture.setVisibility(View.GONE);
            this.btnDeletePicture.setVisibility(View.GONE);
        }

        btnDeletePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteFoto(view);
            }
        });
    }

    /**
     * The chat row appears only when the networking side menu is shown, push is enabled, the user
     * already exists and networking is on; a first-time registration never sees it.
     */
    private void setSwChat() {
        if (getConfigConstants().SIDE_MENU_SHOW_NETWORKING && getQuavovelContext().getPrefHelper().pushEnabled() && evtUser.getId() > 0 && getConfigConstants().NETWORKING) {
            swChat.setChecked(evtUser.isChat());
            swChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, final boolean enabled) {
                    // Drops callbacks while a request is running, including the one fired by
                    // swChat.setChecked(!enabled) in the error path below.
                    if (lockEvent)
                        return;

                    lockEvent = true;

                    // A modal wait dialog blocks further input until the service answers.
                    final ProgressDialog progressDialog = ProgressDialog.show(ProfileActivity.this, getString(R.string.app_name), getString(R.string.please_wait));

                    // The requested state goes to the service, but the UI and the user record are
                    // updated from the Boolean the service returns, not from the switch position.
                    getQuavovelContext().getService(EvtUserService.class).enableChat(enabled, new AsyncCallback<Boolean>() {
                        @Override
                        public void done(Boolean chatEnabled) {
                            progressDialog.dismiss();

                            if (chatEnabled) {
                                Utility.showToast(ProfileActivity.this, getString(R.string.chat_enabled));
                            } else {
                                Utility.showToast(ProfileActivity.this, getString(R.string.chat_disabled));
                            }

                            // Written back to both the local copy and the stored full user, so
                            // other screens that read USER_FULL see the new chat state.
                            evtUser.setChat(chatEnabled);
                            getApplicationData().USER_FULL(evtUser);
                            lockEvent = false;
                        }

                        @Override
                        public void error(Exception e) {
                            progressDialog.dismiss();
                            Utility.showAlert(ProfileActivity.this, e.getMessage());
                            // Puts the switch back to its state before the tap; lockEvent is still
                            // true here, so this change does not start another request.
                            swChat.setChecked(!enabled);
                            lockEvent = false;
                        }
                    });
                }
            });
        } else {
            rlChat.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a wait dialog, then builds the custom-field views in the load handler's complete()
     * callback. Profile fields for the DGV_PROFILE_MYUSER profile are read from the local database
     * and sorted by order. For each field, its ParametriEvtUser row and any stored EvtUserExtra
     * value for this user are looked up, built-in fields get their values from evtUser, and a view
     * is created and tagged with its extra. Any exception in the whole block is only printed, and
     * the container keeps whatever views were already added.
     */
    private void addUserCustomFields() {
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name),
                getString(R.string.please_wait));

        getQuavovelContext().getService(EvtUserExtraService.class).load(new TaskCompleteHandler<List<EvtUserExtra>>() {
            @Override
            protected void complete() {
                progress.dismiss();

                try {
                    DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
                    // One map is reused for all three queries and cleared before each new set of
                    // keys.
                    HashMap<String, Object> where = new HashMap<String, Object>();

                    where.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_MYUSER.toString());
                    List<EvtUserProfileField> fields = dbHelper.find(EvtUserProfileField.class, where);

                    // ordino veramente i campi
                    Collections.sort(fields, new Comparator<EvtUserProfileField>() {
                        @Override
                        public int compare(EvtUserProfileField lhs, EvtUserProfileField rhs) {
                            int result;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // 19 = KITKAT
                                result = Integer.compare(lhs.getOrder(), rhs.getOrder());
                            else {// versione vecchia usa la vecchia maniera
                                result = lhs.getOrder() < rhs.getOrder() ? -1 : (lhs.getOrder() == rhs
                                        .getOrder() ? 0 : 1);
                            }

                            return result;
                        }
                    });

                    // Counted before the view is created, so a required field whose view is null
                    // or fails to build still turns on the "(*)" legend.
                    int requiredFields = 0;

                    for (EvtUserProfileField field : fields) {
                        where.clear();
                        where.put("Id", field.getIdParametro());

                        ParametriEvtUser parametro = dbHelper.findFirst(ParametriEvtUser.class, where);
                        // A profile field without a matching parameter row is skipped completely:
                        // it gets no view, does not count as required, and cannot be saved.
                        if (parametro == null) continue;

                        // Runs before the username and password branches, so their setCanEdit,
                        // setCanShow and setRequired calls take precedence over anything copied
                        // here. Next, for event id 617, the RESIDENZA, LUOGO and DATA_DI_NASCITA
                        // parameters are skipped unless the user's tag is TESSERATO.
                        parametro.copySettingsFromProfileField(field);

                        // x 617 propino i campi se diventa socio
                        if (getApplicationData().ID_EVENTO() == 617 && evtUser.getTag().equalsIgnoreCase("TESSERATO") == false &&
                                (parametro.getKey().equalsIgnoreCase("RESIDENZA") || parametro.getKey()
                                        .equalsIgnoreCase("LUOGO") || parametro.getKey()
                                        .equalsIgnoreCase("DATA_DI_NASCITA"))
                                )
                            continue;


                        where.clear();
                        where.put("IdEvtUser", evtUser.getId());
                        where.put("IdParametro", field.getIdParametro());

                        // Looked up by user id and parameter id; when no stored row is found, a
                        // blank EvtUserExtra holds the value the user enters.
                        EvtUserExtra custom = dbHelper.findFirst(EvtUserExtra.class, where);

                        if (custom == null) {
                            custom = new EvtUserExtra();
                        }

                        // The extra carries its parameter and profile field, so getItems and
                        // getEditText can later recover both from the view tag alone.
                        custom.setParametro(parametro);
                        custom.setProfileField(field);

                        // Built-in fields take their value from evtUser rather than from the extra
                        // row. When editing, the username is shown read-only and the password is
                        // not shown at all. When registering, both are forced to be editable,
                        // visible and required, whatever the profile settings say.
                        if (field.isUsername()) {
                            if (evtUser.getId() > 0) { // in modifica
                                parametro.setCanEdit(false);
                                custom.setValue(evtUser.getUser());
                            } else {
                                parametro.setCanEdit(true);
                                parametro.setCanShow(true);
                                parametro.setRequired(true);
                            }
                        } else if (field.isFirstName())
                            custom.setValue(evtUser.getNome());
                        else if (field.isLastName())
                            custom.setValue(evtUser.getCognome());
                        else if (field.isCompany())
                            custom.setValue(evtUser.getAzienda());
                        else if (field.isRole())
                            custom.setValue(evtUser.getRuolo());
                        else if (field.isEmail())
                            custom.setValue(evtUser.getEmail());
                        else if (field.isPassword()) {
                            if (evtUser.getId() > 0) { // in modifica
                                parametro.setCanShow(false);
                            } else {
                                parametro.setCanEdit(true);
                                parametro.setCanShow(true);
                                parametro.setRequired(true);
                            }
                        }

                        if (parametro.isRequired()) requiredFields++;

                        try {
                            // The factory may return null for a parameter it has no view for; such
                            // fields and any that throw while building are skipped, so one bad
                            // field does not stop the rest.
                            View v = EvtUserExtraFactory.createView(ProfileActivity.this, parametro, custom);
                            if (v == null) continue;

                            // The tag is the only link between a view and its data; getItems casts
                            // every child's tag to EvtUserExtra.
                            v.setTag(custom);
                            llUserFields.addView(v);
                        } catch (Exception e) {
                        }
                    }

                    // The container and the required-field legend are each hidden when they would
                    // be empty.
                    if (llUserFields.getChildCount() > 0) llUserFields.setVisibility(View.VISIBLE);
                    else llUserFields.setVisibility(View.GONE);

                    if (requiredFields > 0) tvRequiredField.setVisibility(View.VISIBLE);
                    else tvRequiredField.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean showHeaderImage() {
        return false;
    }

    /**
     * Draws the header in one of three ways. A user with a picture URL (and no pending deletion)
     * gets the image loaded asynchronously as a round bordered drawable, falling back to initials
     * or the launcher icon if loading fails. A user with a name but no usable picture gets
     * initials, or the launcher icon if there are none. With no picture and no name, the event
     * icon or a default icon is shown with the event name. deleteFoto calls it again to redraw
     * after a removal.
     */
    private void buildProfileHeader() {
        Resources resources = getResources();
        Evento evento = getApplicationData().evento();

        float density = resources.getDisplayMetrics().density;
        // The size is taken from the layout params, and all drawables built below are square at
        // that size.
        int imageSize = ivProfilePicture.getLayoutParams().width;

        TypedValue value = new TypedValue();
        resources.getValue(R.dimen.navigation_drawer_profile_border, value, true);
        // The border width resource is a float in dp, converted to pixels: a value of 2.0 at
        // density 3.0 gives Math.round(6.0) = 6 px.
        final int thickness = Math.round(density * value.getFloat());

        LinearLayout ll = (LinearLayout) findViewById(R.id.llProfileHeader);
        Drawable headerBackground = ThemeSettings.ActionBar.getBackgroundDrawable(getQuavovelContext());
        // Picks setBackground on API level M and above, and the older setBackgroundDrawable below
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ll.setBackground(headerBackground);
        } else {
            ll.setBackgroundDrawable(headerBackground);
        }

        btnChangePicture.setTextColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()));
        btnDeletePicture.setTextColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()));

        // The user branch is chosen when there is either a picture URL or a full name that is not
        // blank; otherwise the event's identity is shown.
        if (evtUser != null && (
                !evtUser.getPictureUrl().isEmpty() ||
                        !evtUser.getFullName().trim().isEmpty())) {
            // imposto nomecognome
            String userTextFinal = "";

            // Initials come from the first letters of the first and last name, then the first
            // character of the email, then the first character of the username. For example, first
            // name "alpha" and last name "beta" give "ab", then "AB" after toUpperCase; with no
            // names, an email starting with "z" gives "Z".
            if (evtUser.getNome() != null && !evtUser.getNome().isEmpty())
                userTextFinal += evtUser.getNome().charAt(0);

            if (evtUser.getCognome() != null && !evtUser.getCognome().isEmpty())
                userTextFinal += evtUser.getCognome().charAt(0);

            if (userTextFinal.isEmpty() && !evtUser.getEmail().isEmpty())
                userTextFinal += evtUser.getEmail().charAt(0);

            if (userTextFinal.isEmpty() && !evtUser.getUser().isEmpty())
                userTextFinal += evtUser.getUser().charAt(0);

            final String finalUserText = userTextFinal.toUpperCase();

            // A pending deletion forces the initials path even though the URL is still set until
            // save, so the removed picture is not shown again.
            if (!evtUser.getPictureUrl().isEmpty() && deleteFotoOnExit == false) {
                // The load is posted to the view's queue, so it starts after the current UI pass
                // rather than inside buildProfileHeader.
                ivProfilePicture.post(new Runnable() {
                    @Override
                    public void run() {
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(
                                evtUser.getPictureUrl(), new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String s, View view) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                        // The loaded bitmap is cropped round with a border in the
                                        // action bar text colour; the border is the only frame, so
                                        // no fill colour is used.
                                        TextDrawable drawable = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext()))
                                                .beginConfig()
                                                .width(imageSize).height(imageSize)
                                                .withBorder(thickness, ThemeSettings.ActionBar.textColor(getQuavovelContext()), 0)
                                                .endConfig()
                                                .round()
                                                .build(bitmap);
                                        ivProfilePicture.setImageDrawable(null);
                                        ivProfilePicture.setImageDrawable(drawable);
                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view,
                                                                FailReason failReason) {
                                        TextDrawable drawable;

                                        // A failed load falls back to the same initials-or-icon
                                        // choice as the no-picture branch below.
                                        if (!finalUserText.isEmpty()) {
                                            drawable = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext()))
                                                    .beginConfig()
                                                    .width(imageSize).height(imageSize)
                                                    .textColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()))
                                                    .withBorder(thickness, ThemeSettings.ActionBar.textColor(getQuavovelContext()), ThemeSettings.ActionBar.fillColor(getQuavovelContext()))
                                                    .endConfig()
                                                    .round()
                                                    .build(finalUserText, 0);
                                        } else {
                                            Bitmap defIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

                                            drawable = TextDrawable.builder(com.raltalix.quavovel.FontSettings.getFontNormal(getQuavovelContext()))
                                                    .beginConfig()
                                                    .width(imageSize).height(imageSize)
                                                    .textColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()))
                                                    .withBorder(thickness, ThemeSettings.ActionBar.textColor(getQuavovelContext()), 0)
                                                    .endConfig()
                                                    .round()
                                                    .build(defIcon)
                                            ;
                                        }

                                        ivProfilePicture.setImageDrawable(drawable);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String s, View view) {
                                    }
                                }
                        );
                    }
                });

            } else {
                // e' un nomecognome
                TextDrawable drawable;

                // Initials get the action bar fill colour behind them; the launcher icon fallback
                // is drawn with no fill.
                if (!finalUserText.isEmpty()) {
                    drawable = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext()))
                            .beginConfig()
                            .width(imageSize).height(imageSize)
                            .textColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()))
                            .withBorder(thickness, ThemeSettings.ActionBar.textColor(getQuavovelContext()), ThemeSettings.ActionBar.fillColor(getQuavovelContext()))
                            .endConfig()
                            .round()
                            .build(userTextFinal, 0);

                } else {
                    Bitmap defIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

                    drawable = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext()))
                            .beginConfig()
                            .width(imageSize).height(imageSize)
                            .textColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()))
                            .withBorder(thickness, ThemeSettings.ActionBar.textColor(getQuavovelContext()), 0)
                            .endConfig()
                            .round()
                            .build(defIcon);
                }

                ivProfilePicture.setImageDrawable(drawable);
            }

            // In the user branch the header title is always the full name, even when only a
            // picture URL made this branch apply.
            tvProfileName.setText(evtUser.getFullName());

        } else {
            // imposto l'icona dell'evento ed il nome
            try {
                // showHeaderImage() returns false in this class, so for an instance of it this
                // condition fails and the default event icon is drawn.
                if (evento.getIconaEvento() != null && !evento.getIconaEvento().isEmpty() && showHeaderImage()) {
                    String url = Utility.drawableUrl(evento.getIconaEvento(), 1);
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap bitmap) {
                            TextDrawable drawable = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext()))
                                    .beginConfig()
                                    .width(imageSize).height(imageSize)
                                    .textColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()))
                                    .withBorder(thickness, ThemeSettings.ActionBar.textColor(getQuavovelContext()), 0)
                                    .endConfig()
                                    .round()
                                    .build(bitmap);
                            ivProfilePicture.setImageDrawable(drawable);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                } else {
                    // Also reached when the event has no icon URL; any exception while building
                    // the header image is printed, and the event name is still set below.
                    Bitmap defIcon = BitmapFactory.decodeResource(resources, R.drawable.icona_default);
                    TextDrawable drawable = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext()))
                            .beginConfig()
                            .width(imageSize).height(imageSize)
                            .textColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()))
                            .withBorder(thickness, ThemeSettings.ActionBar.textColor(getQuavovelContext()), 0)
                            .endConfig()
                            .round()
                            .build(defIcon)
                            ;
                    ivProfilePicture.setImageDrawable(drawable);
                }
            } catch (Exception es) {
                es.printStackTrace();
            }

            tvProfileName.setText(evento.getDenominazione());
        }

        tvProfileName.setTextColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()));
        Utility.setTextViewTypeface(tvProfileName);

        // Tapping the picture opens it full screen with the user's name as the title, using the
        // current URL, which may have been changed by an upload or a social login. It does nothing
        // when there is no URL.
        ivProfilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (evtUser == null || evtUser.getPictureUrl().isEmpty()) return;

                Intent intent = new Intent(ProfileActivity.this, ImageViewActivity.class);
                intent.putExtra("image", evtUser.getPictureUrl());
                intent.putExtra("title", evtUser.getFullName());
                startActivity(intent);
            }
        });
    }

    /**
     * Only starts the login. The result comes back through onActivityResult to callbackManager,
     * then to the callback registered in setCompleteProfileWith, which calls handleFacebook.
     */
    private void completaConFacebook(View view) {
        // Set permissions
        List<String> permissions = Arrays.asList(
                "public_profile",
                "email,user_about_me",
                "user_work_history",
                "user_website"
        );

        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }

    /**
     * Runs the Graph "me" request with executeAndWait on the background thread, then fills the
     * form on the UI thread. Each field is set in its own try block, so a missing key, an absent
     * field view or a null response leaves that field alone and the rest still fill. Company and
     * role are taken from the first entry of the "work" array.
     */
    private void handleFacebook() {
        new AsyncTask<Void, Void, JSONObject>() {
            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = Utility.showWaitDialog(ProfileActivity.this, true);
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        null
                );

                Bundle parameters = new Bundle();
                // Only these fields are asked for; the keys read in onPostExecute all come from
                // this list.
                parameters.putString("fields", "id,email,first_name,last_name,bio,website,picture,work");
                request.setParameters(parameters);
                GraphResponse response = request.executeAndWait();
                return response.getJSONObject();
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                try {
                    getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_EMAIL.toString()).setText(json.getString("email"));
                } catch (Exception e) {
                }

                try {
                    getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString()).setText(json.getString("first_name"));
                } catch (Exception e) {
                }

                try {
                    getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString()).setText(json.getString("last_name"));
                } catch (Exception e) {
                }

                try {
                    getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString()).setText(json.getJSONArray("work").getJSONObject(0).getJSONObject("employer").getString("name"));
                } catch (Exception e) {
                }

                try {
                    getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString()).setText(json.getJSONArray("work").getJSONObject(0).getJSONObject("position").getString("name"));
                } catch (Exception e) {
                }

                try {
                    String url = json.getJSONObject("picture").getJSONObject("data").getString("url");
                    // The picture URL goes straight onto evtUser and is shown at once, replacing
                    // the round drawable built by buildProfileHeader with the plain loaded image.
                    evtUser.setPictureUrl(url);
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, ivProfilePicture);
                } catch (Exception e) {
                }

                // Reached in every case, since every read above catches its own exceptions, so the
                // wait dialog always closes.
                progress.dismiss();
            }
        }.execute();
    }

    /**
     * Opens a LinkedIn session with basic-profile and email scopes; the auth result comes back
     * through onActivityResult to LISessionManager. On success it fetches the profile as JSON and
     * fills email, first name, last name and the picture, each in its own try block like the
     * Facebook path. Auth and API errors are only logged under the "LI" tag.
     */
    private void completaConLinkedin(View view) {
        Scope scope = Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS);

        LISessionManager.getInstance(this).init(this, scope, new AuthListener() {
            @Override
            public void onAuthSuccess() {
                // Authentication was successful.  You can now do other calls with the SDK.

                APIHelper apiHelper = APIHelper.getInstance(ProfileActivity.this);
                String url = "https://api.linkedin.com/v1/people/~:(first-name,last-name,picture-url,email-address,public-profile-url)?format=json";

                apiHelper.getRequest(ProfileActivity.this, url, new ApiListener() {
                    @Override
                    public void onApiSuccess(ApiResponse result) {
                        JSONObject json = result.getResponseDataAsJson();

                        try {
                            getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_EMAIL.toString()).setText(json.getString("emailAddress"));
                        } catch (Exception e) {
                        }

                        try {
                            getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString()).setText(json.getString("firstName"));
                        } catch (Exception e) {
                        }

                        try {
                            getEditText(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString()).setText(json.getString("lastName"));
                        } catch (Exception e) {
                        }

                        try {
                            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(json.getString("pictureUrl"), ivProfilePicture);
                            // The URL is read a second time from the JSON, so it is stored only if
                            // displayImage did not throw first.
                            evtUser.setPictureUrl(json.getString("pictureUrl"));
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onApiError(LIApiError error) {
                        Log.d("LI", error.toString());
                    }
                });
            }

            @Override
            public void onAuthError(LIAuthError error) {
                Log.d("LI", error.toString());
            }
        }, true);
    }

    /**
     * Click handler for the confirm button; all the work happens in salva.
     */
    public void save(View view) {
        salva();
    }

    /**
     * Chooses where to go on close. With no "clazz" extra and "fromQr" set, it goes to
     * HomeActivity and clears the task. With a non-blank class name, it reopens that class with
     * this intent's extras. Otherwise it goes to HomeActivity. Any throwable, such as an unknown
     * class name, falls back to onBackPressed. A blank "clazz" such as "  " goes to HomeActivity
     * without the clear flags.
     */
    private void close() {
        String callingClassName = getIntent().getStringExtra("clazz");

        Intent intent;

        if (callingClassName == null && getIntent().getBooleanExtra("fromQr", false)) {
            intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            super.startActivity(intent);
        } else
            try {

                if (callingClassName != null && callingClassName.trim().length() > 0) {
                    Class calling = Class.forName(callingClassName);
                    intent = new Intent(this, calling);
                    intent.putExtras(this.getIntent().getExtras());
                    super.startActivity(intent);
                } else {
                    intent = new Intent(this, HomeActivity.class);
                    super.startActivity(intent);
                }
            } catch (Throwable e) {
                super.onBackPressed();
            }
    }

    /**
     * Runs in order: validation and copying through getItems (a false result stops here); no
     * changes means finish without a network call; no connection shows an alert and stays.
     * Otherwise the profile is sent behind a wait dialog. Success closes the screen, while failure
     * shows the error and keeps the screen open with its edits, so the user can retry.
     */
    protected void salva() {
        if (getItems() == false) return;

        if(!changesFound) {
            finish();
            return;
        }

        if (!IoUtils.isNetworkConnected(getQuavovelContext())) {
            Utility.showAlert(this, R.string.download_error);
        } else {
            final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name),
                    getString(R.string.please_wait));

            getQuavovelContext().getService(EvtUserService.class).save(evtUser, new TaskCompleteHandler<EvtUser>() {
                @Override
                protected void success(EvtUser evtUser) {
                    progress.dismiss();

                    finish();
                }

                @Override
                protected void failure(Exception e) {
                    progress.dismiss();
                    Utility.showAlert(ProfileActivity.this, e.getMessage());
                }
            });
        }
    }

    /**
     * Rebuilds the save payload from the view tags. extraDati is cleared first, so it ends up
     * holding only the changed custom fields. Url-type and non-editable fields are skipped. Any
     * required field that is empty, changed or not, stops the save with an alert naming its label.
     * Changed built-in fields go to their evtUser setters, and the email is checked only when it
     * has changed. A false return leaves evtUser with the values copied so far; the next call
     * clears extraDati and copies again.
     */
    private boolean getItems() {
        evtUser.extraDati().clear();

        for (int i = 0, size = llUserFields.getChildCount(); i < size; i++) {
            View view = llUserFields.getChildAt(i);
            EvtUserExtra extra = (EvtUserExtra) view.getTag();

            if (extra.getParametro().getTipo() == ParametriEvtUser.TipoParametro.Url ||
                    extra.getParametro().isCanEdit() == false)
                continue;

            // Example: a required company field left empty shows its label with the required-field
            // message, and getItems returns false before any later field is looked at.
            if (extra.getParametro().isRequired() && (extra.getValue() == null || extra.getValue().isEmpty())) {
                Utility.showAlert(this, extra.getParametro().getLabel(getApplicationData().LINGUA), getString(R.string.required_field_message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                return false;
            }

            // Unchanged values are neither copied nor added to extraDati, and they do not set
            // changesFound.
            if (extra.isChanged() == false)
                continue;

            changesFound = true;

            EvtUserProfileField field = extra.getProfileField();

            if (field.isUsername())
                evtUser.setUser(extra.getValue());
            else if (field.isFirstName())
                evtUser.setNome(extra.getValue());
            else if (field.isLastName())
                evtUser.setCognome(extra.getValue());
            else if (field.isCompany())
                evtUser.setAzienda(extra.getValue());
            else if (field.isRole())
                evtUser.setRuolo(extra.getValue());
            else if (field.isEmail()) {
                if (!Utility.isValidEmail(extra.getValue())) {
                    Utility.showAlert(this, extra.getParametro().getLabel(getApplicationData().LINGUA), getString(R.string.invalid_mail_field_message), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    return false;
                }

                evtUser.setEmail(extra.getValue());
            } else if (field.isPassword())
                evtUser.setPass(extra.getValue());
            else
                evtUser.extraDati().add(extra);
        }

        // The four social fields are copied on every save, whether or not they changed or are
        // visible; for events where the section is hidden they hold the values setItems loaded.
        EditText et = (EditText) findViewById(R.id.etInstagram);
        evtUser.setInstagram(et.getText().toString());

        et = (EditText) findViewById(R.id.etTwitter);
        evtUser.setTwitter(et.getText().toString());

        et = (EditText) findViewById(R.id.etLinkedIn);
        evtUser.setLinkedin(et.getText().toString());

        et = (EditText) findViewById(R.id.etFacebook);
        evtUser.setFacebook(et.getText().toString());

        // An empty URL is how a confirmed deletion reaches the save call; before this point the
        // URL stays set.
        if (deleteFotoOnExit) evtUser.setPictureUrl("");

        return true;
    }

    public void foto(View view) {
        fotoQuestion();
    }

    /**
     * Asks for confirmation first. Confirming only marks the deletion: the button is hidden, the
     * flags are set and the header is redrawn with initials. The URL is blanked later by getItems,
     * so leaving without saving keeps the picture.
     */
    public void deleteFoto(View view) {
        Utility.showInputDialog(this, R.string.remove_profile_picture_confirm, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                btnDeletePicture.setVisibility(View.GONE);
                deleteFotoOnExit = true;
                changesFound = true;
                buildProfileHeader();
            }
        }, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After the camera permission request, the action stored in mediaUtilsRequestedCode (take
        // a photo or pick a picture) is run again once the user answers. Any other stored value
        // does nothing.
        if (requestCode == PermissionsUtils.REQUEST_CODE_FOR_PERMISSIONS_CAMERA) {
            // ripeto l'azione che aveva richiesto i permessi
            switch (mediaUtilsRequestedCode) {
                // Repeats the camera action with the same MediaUtils instance, and its new return
                // value is not stored, so mediaUtilsRequestedCode keeps the original code.
                case MediaUtils.REQUEST_CODE_FOR_TAKE_PHOTO:
                    this.mediaUtils.takePhoto(this);
                    break;

                case MediaUtils.REQUEST_CODE_FOR_PICK_PICTURE:
                    this.mediaUtils.pickPicture(this);
                    break;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A three-button dialog: camera, gallery or cancel. The first two store the code MediaUtils
     * returns so a permission prompt can be followed by the same action.
     */
    private void fotoQuestion() {
        new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(R.string.foto_mode)
                        .setPositiveButton(R.string.scatta, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                mediaUtilsRequestedCode = mediaUtils.takePhoto(ProfileActivity.this);
                            }
                        })
                        .setNeutralButton(R.string.gallery, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                mediaUtilsRequestedCode = mediaUtils.pickPicture(ProfileActivity.this);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                )
                .show();
    }

    /**
     * Any result other than RESULT_OK is dropped before any handler sees it, so cancelled logins
     * and photo requests end here. Otherwise the first handler that claims the result wins: the
     * Facebook callback manager (when it exists), then MediaUtils. Anything left goes to the
     * LinkedIn session manager and then to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        if (callbackManager != null &&
                callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        if(mediaUtils.onActivityResult(requestCode, data)) {
            return;
        }

        LISessionManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the chosen file at once, before the upload finishes. measure(0, 0) uses the
     * UNSPECIFIED measure spec, so the size is the view's natural measured width, and the image is
     * drawn round with no border. It also marks the form as changed.
     */
    private void updateProfilePicture(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        ivProfilePicture.measure(0, 0);
        int imageSize = ivProfilePicture.getMeasuredWidth();
        TextDrawable drawable = TextDrawable.builder(FontSettings.getFontNormal(getQuavovelContext()))
                .beginConfig()
                .width(imageSize).height(imageSize)
                .withBorder(0, 0, 0)
                .endConfig()
                .round()
                .build(bitmap)
                ;

        ivProfilePicture.setImageDrawable(drawable);
        changesFound = true;
    }

    /**
     * Uploads under a name built from the user id: id 42 gives
     * "Foto/UserProfiles/42_picture_profile.jpg". On success, the local bitmap is written into the
     * image loader's disk cache under the returned URL, so the new picture shows without
     * downloading it again. The first memory-cache key containing that URL is removed, and only
     * then is the URL stored on evtUser. On error only a toast is shown and evtUser keeps its old
     * URL.
     */
    private void uploadProfilePicture(final File f) {
        String pictureName = getApplicationData().ID_USER() + "_picture_profile.jpg";

        AmazonS3Gateway.upload(ProfileActivity.this, f, new File("Foto/UserProfiles/" + pictureName), new AsyncCallback<String>() {
            @Override
            public void done(String url) { // on success
                DiskCache diskCache = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache();
                try {
                    if (diskCache.get(url) != null) {
                        diskCache.save(url, BitmapFactory.decodeFile(f.getAbsolutePath()));
                    } else
                        diskCache.save(url, BitmapFactory.decodeFile(f.getAbsolutePath()));
                } catch (Exception e) {
                    // If writing the bitmap fails, a null entry is tried; if that also fails, the
                    // whole disk cache is cleared, so an old image cannot be served for this URL.
                    try {
                        diskCache.save(url, null);
                    } catch (Exception ex) {
                        diskCache.clear();
                    }
                }

                MemoryCache memoryCache = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache();
                Collection<String> keys = memoryCache.keys();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Keys are matched with contains rather than equality, and the loop stops
                    // after the first match, so only one cached entry is removed.
                    if (key.contains(url)) {
                        memoryCache.remove(key);
                        break;
                    }
                }

                evtUser.setPictureUrl(url);
            }

            @Override
            public void error(Exception e) {
                Utility.showToast(ProfileActivity.this, getString(R.string.download_error));
            }
        });

    }

    /**
     * Ignores a path whose file does not exist. Otherwise it cancels any pending deletion, shows
     * the image locally, starts the upload and shows the delete button again.
     */
    @Override
    public void photoTaken(String filePath) {
        File file = new File(filePath);
        if (file.exists() == false)
            return;

        deleteFotoOnExit = false;
        updateProfilePicture(file);
        uploadProfilePicture(file);

        btnDeletePicture.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the form as changed on any text change, including programmatic setText, which is why
     * onCreate resets changesFound after setItems.
     */
    private class CustomTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changesFound = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
