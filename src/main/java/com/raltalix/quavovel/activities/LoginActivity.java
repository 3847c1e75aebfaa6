/*
 * Shows the sign-in screen for the current event and routes the user on after the server accepts
 * them. The event id, client id and build config decide which hints, fields, notes and consent
 * boxes appear. onCreate builds and themes the views and clears the stored user fields. onStart
 * may replace the screen with the web privacy notice, or hide the password row when the build logs
 * in without passwords. login() checks consent and input, calls EvtUserService, and its handler
 * picks the next activity from the launching intent's "clazz" extra, which the overridden
 * startActivity also uses to redirect most outgoing intents.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.services.EvtUserService;
import com.raltalix.quavovel.exceptions.InternetConnectionException;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.raltalix.quavovel.utils.PermissionsUtils;

import java.util.Date;

/**
 * The click handlers below (login, skip, changeEvento, showInformativa, showPrivacyPolicy832,
 * doPasswordRecovery) take a single View argument, the signature Android uses for handlers named
 * in a layout's onClick attribute.
 */
public class LoginActivity extends DeaActivity {


    private LinearLayout btnSkip;
    private LinearLayout btnLogin;
    private EditText etUser;
    private EditText etPass;
    private ViewGroup rlPassword;
    /**
     * True when the typed password must be sent as is. onStart sets it from LOGIN_WITH_PASSWORD,
     * the username watcher resets it to false on each edit, and a "Password required" answer from
     * the server sets it to true; login() reads it to decide whether to substitute the default
     * password.
     */
    private boolean passwordRequired;
    private LinearLayout btnCambiaEvento;
    private LinearLayout btnInformativa;
    /**
     * Whether the password field currently shows plain characters; it starts false, so the field
     * is masked, and each tap on the eye button flips it.
     */
    private boolean passwordVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, which would otherwise return
        // null.
        setContentView(R.layout.com_raltalix_login);

        // Event 548 only fills and reveals tvNote with a fixed string resource; every other event
        // leaves it as the layout defines it.
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 548L) {
            TextView tvNote = (TextView) findViewById(R.id.tvNote);
            tvNote.setText(R.string.messaggio_informativo_548);
            tvNote.setVisibility(View.VISIBLE);
        }

        // For these five event ids an HTML note is rendered in wvNote, and each id has its own
        // branch, so the note is never left empty. Events 691 and 926 also reveal the terms
        // checkbox that login() requires to be ticked.
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 866 ||
                getQuavovelContext().getApplicationData().ID_EVENTO() == 665 ||
                getQuavovelContext().getApplicationData().ID_EVENTO() == 691 ||
                getQuavovelContext().getApplicationData().ID_EVENTO() == 849 ||
                getQuavovelContext().getApplicationData().ID_EVENTO() == 926
                ) {
            String note = "";
            if (getQuavovelContext().getApplicationData().ID_EVENTO() == 665) {
                note = "Per accedere segui le istruzioni che trovi sul\u00a0sito di segreteria"
                        + "<br />"
                        + "<a href=\"https://www.event-secretariat.example/infoapp.aspx\">(https://www.event-secretariat.example/infoapp.aspx)</a>"
                        + " o che hai ricevuto via e-mail."
                        + "<br />Se non hai ricevuto correttamente l'e-mail o l\u2019hai smarrita contatta "
                        + "la segreteria organizzativa all\u2019indirizzo\u00a0"
                        + "<a href=\"mailto:secretariat@event-secretariat.example\">secretariat@event-secretariat.example</a>";
            } else if (getQuavovelContext().getApplicationData().ID_EVENTO() == 691
                    || getQuavovelContext().getApplicationData().ID_EVENTO() == 926) {
                note = "Please click <a href=\"https://www.terms-site.example/en_US/terms_conditions/index.shtml\">here</a> to read Terms of Use for Example Company Web Sites";

                CheckBox cbPrivacy = (CheckBox) findViewById(R.id.cbPrivacyAgree);
                cbPrivacy.setTextColor(ThemeSettings.textColorDefault(getQuavovelContext()));
                cbPrivacy.setVisibility(View.VISIBLE);
            } else if (getQuavovelContext().getApplicationData().ID_EVENTO() == 866) {
                note = getString(R.string.login_notes_866);
            } else if (getQuavovelContext().getApplicationData().ID_EVENTO() == 849) {
                note = "Se non ti sei ancora iscritto, vai al sito <a href=\"https://www.registration-site.example/\">registration-site.example</a>. Dopo l\u2019iscrizione riceverai la password per entrare nell\u2019app sulla tua e-mail";
            }

            // The note is wrapped in a full page whose text color is the theme color in hex, so it
            // matches the native labels. The relative font URL resolves against the asset base URL
            // passed to loadDataWithBaseURL.
            String html =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                            + "<html>"
                            + "\t<head>"
                            + "       <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />"
                            + "\t\t<style>"
                            + "       @font-face {"
                            + "           font-family: 'MyHelvetica';"
                            + "               src: url('Helvetica.ttf');"
                            + "           }"
                            + "\t\t\tbody {"
                            + "               font-size: 13pt;"
                            + "               font-family: 'MyHelvetica';"
                            + "\t\t\t\tcolor:" + ThemeSettings.textColorHexDefault(getQuavovelContext()) + ";"
                            + "               text-align: center;"
                            + "\t\t\t}"
                            + "\t\t</style>"
                            + "\t</head>"
                            + "\t<body>"
                            + note
                            + "</body></html>";

            final WebView wv = (WebView) findViewById(R.id.wvNote);
            // Timers and the view are resumed and the cache cleared so the page is laid out
            // freshly each time the screen is created.
            wv.resumeTimers();
            wv.onResume();
            wv.clearCache(true);

            // Links in the note are handed to other apps instead of loading inside the WebView.
            // tel opens the dialer, mailto opens a send screen, and http or https opens a browser.
            // Returning true tells the WebView the URL was handled; any other scheme returns false
            // and loads in place.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.toLowerCase().startsWith("tel:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            Uri myUri = Uri.parse(url);
                            intent.setData(myUri);
                            // NEW_TASK is required because the intent is started from the
                            // application context, not from this activity.
                            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);

                            // The intent is started only if some app can handle it; otherwise
                            // nothing opens, but the click is still consumed by returning true.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                getApplicationContext().startActivity(intent);
                            }

                        } catch (Throwable e) {

                        }
                        return true;
                    }
                    if (url.toLowerCase().startsWith("mailto:")) {
                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("*/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The scheme is stripped to get the recipient: "mailto:name@host"
                            // becomes "name@host", passed as the single EXTRA_EMAIL address.
                            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "")});
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                getApplicationContext().startActivity(intent);
                            }
                        } catch (Throwable e) {

                        }
                        return true;
                    }
                    // The prefix "http" matches both http and https links.
                    if (url.toLowerCase().startsWith("http")) {
                        try {
                            Uri webpage = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                getApplicationContext().startActivity(intent);
                            }
                        } catch (Throwable e) {

                        }

                        return true;
                    }
                    return false;
                }
            });

            wv.setDrawingCacheEnabled(false);

            wv.getSettings().setDomStorageEnabled(true);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setAllowFileAccess(true);

            wv.getSettings().setPluginState(WebSettings.PluginState.ON);
            wv.getSettings().setDefaultTextEncodingName("utf-8");
            wv.setVisibility(View.VISIBLE);

            // A fully transparent background lets the screen behind the note show through.
            wv.setBackgroundColor(0X00000000);

            // The asset base URL lets relative references in the page, such as the font file, load
            // from the app's assets.
            wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
        }


        passwordVisible = false;

        // Each time the screen is created, the stored user, user id, USER_SCAD_PWD and USER_CESS
        // are cleared, and they stay null until the service fills them on login; skip clears them
        // again.
        getQuavovelContext().getApplicationData().USER(null);
        getQuavovelContext().getApplicationData().ID_USER(null);
        getQuavovelContext().getApplicationData().USER_SCAD_PWD(null);
        getQuavovelContext().getApplicationData().USER_CESS(null);

        btnSkip = (LinearLayout) this.findViewById(R.id.btnSkip);
        btnLogin = (LinearLayout) this.findViewById(R.id.btnLogin);

        etUser = (EditText) findViewById(R.id.edUsername);
        etPass = (EditText) findViewById(R.id.edPassword);

        rlPassword = (ViewGroup) findViewById(R.id.rlPassword);
        btnCambiaEvento = (LinearLayout) findViewById(R.id.btnCambiaEvento);
        btnInformativa = (LinearLayout) findViewById(R.id.btnInformativa);

        TextAwesome btnShow = (TextAwesome) findViewById(R.id.btnShowPassword);

        // SingleLineTransformationMethod shows the characters while keeping the field on one line;
        // PasswordTransformationMethod masks them again.
        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!passwordVisible) {
                    etPass.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                } else {
                    etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                passwordVisible = !passwordVisible;
            }
        });

        // The change-event button and event title appear for multi-event builds, or for
        // single-event builds with QUAVOVEL_READY set. hideActionBar uses the reverse of this
        // condition.
        if (!getConfigConstants().EVENTO_SINGOLO
                || getConfigConstants().QUAVOVEL_READY) {
            btnCambiaEvento.setVisibility(View.VISIBLE);
        }
        // A caller can remove the action bar by putting HIDE_ACTION_BAR true in the launching
        // intent.
        if (getIntent().getBooleanExtra("HIDE_ACTION_BAR", false)) {
            findViewById(R.id.actionbar).setVisibility(View.GONE);
        }

        // Skip stays visible only when the build allows skipping and the screen was opened with
        // clazz naming SplashActivity. ASSIFIERA hides it in every case.
        if (!getConfigConstants().CAN_SKIP_AUTHENTICATION
                || !SplashActivity.class.getName().equals(getIntent().getStringExtra("clazz"))) {
            btnSkip.setVisibility(View.GONE);

        }

        if (getConfigConstants().ASSIFIERA) {
            btnSkip.setVisibility(View.GONE);
        }

        // Event 168 logs in with one code: the password row is hidden, the username hint says
        // "code", and login() copies the code into the password.
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 168) {
            rlPassword.setVisibility(View.GONE);
            etUser.setHint(R.string.code);
        }
        // Event 207 hides the password row and prefills a fixed password, so login() sends it with
        // whatever user is typed.
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 207) {
            rlPassword.setVisibility(View.GONE);
            etPass.setText("EVENT_207_PASSWORD");
        }
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 222) {
            etUser.setHint("E-mail BM");
            etPass.setHint("Codice BM");

        }
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 453) {
            etUser.setHint("E-mail");
            etPass.setHint("Codice Agente");
        }

        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 624) {
            etUser.setHint("E-mail");
        }


        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 353) {
            etUser.setHint(R.string.hint_text_username_353);
            etPass.setHint(R.string.hint_text_password_353);

        }

        // Events 414 and 442 hide both the password row and the recovery link. Event 453, below,
        // hides only the link.
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 414
                || getQuavovelContext().getApplicationData().ID_EVENTO() == 442) {
            rlPassword.setVisibility(View.GONE);
            findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);


        }
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 849) {
            etUser.setHint("e-mail di registrazione");
        }
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 453) {
            findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);
        }


        // The event name fills the title under the same condition that reveals the change-event
        // button.
        if (!getConfigConstants().EVENTO_SINGOLO
                || getConfigConstants().QUAVOVEL_READY) {
            ((TextView) findViewById(R.id.tvTitoloList)).setText(getQuavovelContext().getApplicationData().evento().getDenominazione());
        }
        // The app font is applied to the whole view tree from the root, after all the
        // event-specific text and hints above are set.
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        Drawable bgButton = ThemeSettings.Buttons.getBackgroundDrawable(getQuavovelContext());
        Drawable bgInput = ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext());

        // Event 665 gets a gradient login button built from a fixed color; every other button
        // keeps the theme drawable.
        if (getApplicationData().ID_EVENTO() == 665) {
            btnLogin.setBackground(ThemeSettings.getGradientDrawable(getQuavovelContext(), Color.parseColor("#b2ce27")));
        } else {
            btnLogin.setBackground(bgButton);
        }

        btnSkip.setBackground(bgButton);
        btnCambiaEvento.setBackground(bgButton);
        btnInformativa.setBackground(bgButton);
        etUser.setBackground(bgInput);
        etPass.setBackground(bgInput);

        int textColorButton = ThemeSettings.Buttons.textColor(getQuavovelContext());
        Utility.setViewGroupTextColor(btnLogin, textColorButton);
        Utility.setViewGroupTextColor(btnSkip, textColorButton);
        Utility.setViewGroupTextColor(btnCambiaEvento, textColorButton);
        Utility.setViewGroupTextColor(btnInformativa, textColorButton);

        int textColorInput = ThemeSettings.Cell.textColor(getQuavovelContext());
        Utility.setTextViewColor(etUser, textColorInput);
        Utility.setTextViewColor(etPass, textColorInput);

        btnShow.setTextColor(ThemeSettings.Cell.textColor(getQuavovelContext()));

        // Client 249 (a client id, not an event id) reveals an extra themed message view.
        if (getQuavovelContext().getApplicationData().ID_CLIENTE() == 249) {
            TextView tvMessaggioForuman = (TextView) findViewById(R.id.tvMessaggioForuman);
            tvMessaggioForuman.setBackground(ThemeSettings.getTextBackgroundDrawable(getQuavovelContext()));
            tvMessaggioForuman.setTextColor(ThemeSettings.textColorDefault(getQuavovelContext()));
            tvMessaggioForuman.setVisibility(View.VISIBLE);

        }

        // Event 832 reveals the privacy-policy group; login() refuses to continue until its
        // ck_privacy box is ticked.
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 832) {
            ViewGroup ck_privacy_policy_832 = (ViewGroup) findViewById(R.id.ck_privacy_policy_832);
            ck_privacy_policy_832.setVisibility(View.VISIBLE);
            Utility.setViewGroupTextColor(ck_privacy_policy_832, ThemeSettings.textColorDefault(getQuavovelContext()));
        }
    }

    /**
     * Passes null as the class to return to, unlike onStart, which passes LoginActivity.
     * super.startActivity skips the redirect done by this class's override.
     */
    public void showInformativa(View v) {
        super.startActivity(Utility.showInformativaPrivacyWeb(this, getApplicationData().ID_EVENTO(), null));
    }

    /**
     * Opens the policy page for event 832 in an external browser through the application context,
     * hence NEW_TASK. Nothing happens if no browser can handle it.
     */
    public void showPrivacyPolicy832(View v) {

        Uri webpage = Uri.parse("https://www.congress-site.example/politica-de-privacidad/");
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getPackageManager()) != null) {
            getApplicationContext().startActivity(intent);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only request code 8 is handled here: if the external storage permission is now held, the
        // notice is shown. Every other code goes to the superclass.
        switch (requestCode) {
            case 8: {
                if (PermissionsUtils.checkForPermissionsExternalStorage(this)) {
                    getQuavovelContext().showInformativa();
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }


    }

    @Override
    protected void onStart() {
        super.onStart();

        // On builds using the web privacy notice, the screen is replaced by the notice until
        // agreement is stored, with LoginActivity as the class to return to. CLEAR_TOP and finish
        // keep a second copy of this screen off the stack. The check runs on every onStart, so the
        // redirect repeats until the user agrees.
        if (getConfigConstants().USE_PRIVACY_WEB
                && !getQuavovelContext().getPrefHelper().privacyAgreed()) {
            Intent i = Utility.showInformativaPrivacyWeb(this, getApplicationData().ID_EVENTO(), LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            super.startActivity(i);
            this.finish();
            return;
        }

        // Reset on every start, so a "Password required" answer from an earlier attempt doesn't
        // carry over.
        passwordRequired = getConfigConstants().LOGIN_WITH_PASSWORD;

        // On passwordless builds the password row and recovery link start hidden. The watcher
        // shows the row only while the username starts with admin or hostess, ignoring case:
        // "Hostess1" shows it, "jdoe" hides it.
        if (!passwordRequired) {
            this.rlPassword.setVisibility(View.GONE);
            findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);
            etUser.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                    if (s.toString().toLowerCase().startsWith("admin") || s.toString().toLowerCase().startsWith("hostess")) {
                        rlPassword.setVisibility(View.VISIBLE);
                    } else {
                        rlPassword.setVisibility(View.GONE);
                    }

                    // Every edit clears the flag, so after a "Password required" answer, changing
                    // the name sends non-admin users back to the default password in login().
                    passwordRequired = false;
                }

                @Override
                public void afterTextChanged(final Editable s) {
                }
            });
        }
    }

    @Override
    protected boolean hideActionBar() {
        // The bar is hidden only when the build is neither single-event nor QUAVOVEL_READY; a
        // multi-event build with QUAVOVEL_READY keeps it.
        return !getConfigConstants().QUAVOVEL_READY && !getConfigConstants().EVENTO_SINGOLO;
    }

    @Override
    protected void onActionBarBuildComplete(ViewGroup viewGroup) {
        // A null group means no action bar was built, so there is nothing to wire up.
        if (viewGroup == null) {
            return;
        }

        // The menu is hidden because the user isn't logged in yet.
        viewGroup.findViewById(R.id.menu_button).setVisibility(View.GONE);

        viewGroup.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back on a single-event build without QUAVOVEL_READY behaves like the system
                // back key. Otherwise it returns to event selection and closes this screen.
                if (getConfigConstants().EVENTO_SINGOLO
                        && !getConfigConstants().QUAVOVEL_READY) {
                    onBackPressed();
                }
                else {
                    OptionsActivity.cambiaEvento(LoginActivity.this);
                    finish();
                }
            }
        });


    }

    /**
     * Marks the session as logged in with an empty group list and no user, then restarts
     * SplashActivity in a fresh task. The call goes through the override below. Skip is only
     * visible when clazz names SplashActivity, so the component still resolves to SplashActivity,
     * and the launch extras plus fromLogin are added.
     */
    public void skip(View v) {
        getQuavovelContext().getApplicationData().LOGGED = true;
        getQuavovelContext().getApplicationData().GROUPS("", false);

        getQuavovelContext().getApplicationData().USER(null);
        getQuavovelContext().getApplicationData().ID_USER(null);
        getQuavovelContext().getApplicationData().USER_SCAD_PWD(null);
        getQuavovelContext().getApplicationData().USER_CESS(null);

        Intent splashScreen = new Intent(getBaseContext(), SplashActivity.class);
        splashScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(splashScreen);

    }

    public void login(View v) {


        // Consent checks come first, so a missing tick stops the attempt before the fields are
        // read.
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 691
                || getQuavovelContext().getApplicationData().ID_EVENTO() == 926) {
            CheckBox cbPrivacy = (CheckBox) findViewById(R.id.cbPrivacyAgree);
            if (!cbPrivacy.isChecked()) {
                Utility.showAlert(this, "Please read and accept Terms of Use");
                return;
            }
        }

        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 832) {
            CheckBox ckPrivacy = (CheckBox) findViewById(R.id.ck_privacy);
            if (!ckPrivacy.isChecked()) {
                Utility.showAlert(this, "Lea y acepte los t\u00e9rminos de uso");
                return;
            }
        }

        // Both fields are trimmed, so input made only of spaces counts as empty.
        final String user = etUser.getText().toString().trim();
        String pwd = etPass.getText().toString().trim();

        // this event logs in with a single code used as both user and password
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 168) {
            pwd = user;
        } else if (!getConfigConstants().LOGIN_WITH_PASSWORD
                && !passwordRequired
                && !etUser.getText().toString().toLowerCase().startsWith("admin")
                && !etUser.getText().toString().toLowerCase().startsWith("hostess")) {
            // passwordless login: regular users authenticate with the shared default password
            pwd = "quavovel";
        }

        // This check runs after the substitution, so on passwordless builds only an empty user
        // triggers the alert. For example, "jdoe" with an empty field sends the default password,
        // but "admin" with an empty field shows the alert.
        if (user.isEmpty() || pwd.isEmpty()) {
            Utility.showAlert(this, getString(R.string.user_pass_required));
            return;
        }

        // The blocking dialog stays up until the service calls back; both success and failure
        // dismiss it first.
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));

        getQuavovelContext().getService(EvtUserService.class).login(user
                , pwd
                , Utility.getDeviceId(getQuavovelContext())
                , true
                , new TaskCompleteHandler<EvtUser>() {
                    @Override
                    public void success(EvtUser evtUser) {
                        progress.dismiss();

                        Intent i = null;
                        // With a non-blank clazz, the user goes to that class or to the password
                        // change screen. Without it, the app restarts at SplashActivity.
                        String target = LoginActivity.this.getIntent().getStringExtra("clazz");

                        if (target != null && target.trim().length() > 0) {
                            // On passwordless builds, a user whose password expiry is already past
                            // and whose id isn't 0 must change the password first. This reads the
                            // expiry and id from the application data, so the service must have
                            // filled them before calling success. Event 353 starts the change
                            // screen in a fresh task.
                            if (!LoginActivity.this.getConfigConstants().LOGIN_WITH_PASSWORD
                                    && LoginActivity.this.getQuavovelContext().getApplicationData().USER_SCAD_PWD().before(new Date())
                                    && LoginActivity.this.getQuavovelContext().getApplicationData().ID_USER() != 0L
                                    ) {
                                i = new Intent(LoginActivity.this, CambioPasswordActivity.class);
                                i.putExtra("user", evtUser.getUser());
                                i.putExtra("idUser", evtUser.getId());
                                if (getQuavovelContext().getApplicationData().ID_EVENTO() == 353) {
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                            }

                            // The target class is loaded by name. NO_HISTORY keeps it off the back
                            // stack, and CLEAR_TASK false tells the override below to leave the
                            // flags as they are.
                            if (i == null) {
                                try {
                                    i = new Intent(LoginActivity.this, Class.forName(target));

                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    );
                                    i.putExtra("CLEAR_TASK", false);

                                } catch (ClassNotFoundException e) {

                                }
                            }
                            // Copying all launch extras, clazz included, lets the next screen know
                            // where the flow was heading.
                            i.putExtras(LoginActivity.this.getIntent().getExtras());
                        } else {
                            // With no target, the app restarts at SplashActivity in a new task,
                            // clearing the back stack.
                            i = new Intent(LoginActivity.this, SplashActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        // This goes through the overridden startActivity. When clazz is set,
                        // intents for any screen other than the two login screens are pointed at
                        // that class, and the launch extras are added again. finish removes the
                        // login screen.
                        LoginActivity.this.startActivity(i);
                        LoginActivity.this.finish();
                    }

                    @Override
                    public void failure(Exception e) {
                        progress.dismiss();
                        // Connection errors show the service's own message and leave the session
                        // marked as not logged in.
                        if (e instanceof InternetConnectionException) {
                            getQuavovelContext().getApplicationData().LOGGED = false;
                            Utility.showAlert(LoginActivity.this, e.getMessage());
                        } else {
                            // Server errors are told apart by their exact message text, ignoring
                            // case.
                            if (e.getMessage().equalsIgnoreCase("User already associated to a device")) {
                                Utility.showAlert(LoginActivity.this, LoginActivity.this.getString(R.string.user_already_associated_to_a_device));
                            } else if (e.getMessage().equalsIgnoreCase("Password required")) {
                                // "Password required" leaves LOGGED as it is and reveals the
                                // password row. Because passwordRequired is now true, the next
                                // login() sends the typed password instead of the default.
                                passwordRequired = true;
                                Preferences.instance(LoginActivity.this).allowEditPassword(true);
                                LoginActivity.this.rlPassword.setVisibility(View.VISIBLE);
                            } else {
                                getQuavovelContext().getApplicationData().LOGGED = false;
                                Utility.showAlert(LoginActivity.this, getString(R.string.login_error));
                            }
                        }
                    }
                });
    }

    /**
     * Hands the switch to OptionsActivity without finishing this screen, unlike the action bar
     * back button.
     */
    public void changeEvento(View v) {
        OptionsActivity.cambiaEvento(this);
    }

    @Override
    public void startActivity(final Intent intent) {
        // Redirection applies only when this screen was launched with clazz; otherwise intents
        // start unchanged.
        String target = this.getIntent().getStringExtra("clazz");

        if (target != null) {
            try {
                // The IoUtils cache is cleared before every redirected start. A failure there is
                // only logged and does not stop the launch.
                IoUtils.clearCache(getQuavovelContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Intents aimed at LoginActivity or CambioPasswordActivity keep their component, so
                // these screens can be started without being sent to the target.
                if (!intent.getComponent().getClassName().endsWith("LoginActivity")
                        && !intent.getComponent().getClassName().endsWith("CambioPasswordActivity")) {
                    // For example, with clazz naming a main screen, an intent built for
                    // SplashActivity is sent to that main screen instead.
                    intent.setComponent(new ComponentName(this, target));
                }

                // The launch extras are copied over the intent's own, so keys present in both take
                // the launch value.
                Bundle extras = this.getIntent().getExtras();
                if (extras != null) {
                    intent.putExtras(extras);
                }

                // fromLogin lets the receiving screen tell that it was opened from the login flow.
                intent.putExtra("fromLogin", true);
                // A true CLEAR_TASK extra replaces all flags on the intent with CLEAR_TASK and
                // NEW_TASK, so flags such as NO_HISTORY set earlier are dropped.
                if (intent.getBooleanExtra("CLEAR_TASK", false)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                super.startActivity(intent);
            } catch (Exception e) {
            }
        } else {
            // Without clazz, the intent is started exactly as given.
            super.startActivity(intent);
        }
    }

    /**
     * Opens the server's recovery page inside HtmlActivity with the header hidden and navigation
     * locked. super.startActivity keeps it from being redirected to clazz.
     */
    public void doPasswordRecovery(View view) {
        String url = ApplicationData_V2.QUAVOVEL_API_URL + "/recoverypassword/recovery.request.aspx";

        Intent i = new Intent(this, HtmlActivity.class);
        i.putExtra("url", url);
        i.putExtra("MOSTRA_HEADER", false);
        i.putExtra("LOCK_NAVIGATION", true);

        super.startActivity(i);
    }

    @Override
    public boolean showHeaderImage() {
        return true;
    }
}
