/*
 * Builds a list of sign-in choices from configuration flags and from event and client ids, and
 * runs the handler that matches the tapped row. Facebook and LinkedIn sign-in fetch the user's
 * profile, build an EvtUser with a random password and save it through the service. The returned
 * user is stored in the shared application data, push channels are set up, and the profile screen
 * opens. QR sign-in scans a code, takes a user code and an event id from it, and loads the
 * matching user from the service. Every launch from this activity passes through the overridden
 * startActivity, which runs first-login handling and may redirect to the class named in the
 * caller's "clazz" extra. onActivityResult hands each result to both social SDKs before it checks
 * for a QR result.
 */
package com.raltalix.quavovel.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garvezo.pushnotifications.dto.PushParams;
import com.google.zxing.client.android.CaptureActivity;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.repositories.EvtUserRecentChatsRepository;
import com.raltalix.quavovel.repositories.EvtUserRepository;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.adapters.TypefacedSimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SigninActivity extends DeaActivity {

    /**
     * Request code for the scanner launch. onActivityResult acts on a scan only when it gets this
     * code together with RESULT_OK.
     */
    private static final int QRCODE_REQUEST_CODE = 101;
    /**
     * Request code for the camera and storage permission request. onRequestPermissionsResult
     * matches on it to decide whether to open the scanner.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 102;

    /**
     * Created in onCreate and fed every activity result in onActivityResult, so the Facebook login
     * callback registered in onCreate can fire.
     */
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout is a generic options list. Its title starts as the sign-in string and may be
        // replaced below.
        setContentView(R.layout.com_raltalix_options);

        final TextView title = (TextView) findViewById(R.id.tvTitoloList);
        title.setText(R.string.signin);

        // The action bar is hidden only when the launching intent sets HIDE_ACTION_BAR to true.
        // When the extra is missing it defaults to false and the bar stays visible.
        if (getIntent().getBooleanExtra("HIDE_ACTION_BAR", false)) {
            findViewById(R.id.actionbar).setVisibility(View.GONE);
        }

        // For event id 445 only, an extra message about signing in by QR code or by email is shown
        // above the list.
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 445) {
            TextView extra = (TextView) findViewById(R.id.tvMsgExtra);
            extra.setText("Benvenuto: per accedere all\\'app fai login con il qr code del tuo ticket (inquadralo cliccando su \\''Accedi con QR code\\'') oppure clicca su \\''Accedi\\'' e inserisci la mail utilizzata per la registrazione");
            extra.setVisibility(View.VISIBLE);
        }

        // Outside single-event mode, or in ready mode, the title shows the event name and gets a
        // bottom margin of 20 density units. At density 2.0 that is Math.round(2.0 * 20) = 40
        // pixels.
        if (!getConfigConstants().EVENTO_SINGOLO || getConfigConstants().QUAVOVEL_READY) {
            title.setText(getQuavovelContext().getApplicationData().evento().getDenominazione());

            // The new params are built from the title's current layout params, so width and height
            // stay the same and only the margins change.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(title.getLayoutParams());
            params.setMargins(0, 0, 0, Math.round(Utility.getDensity(this) * 20));
            title.setLayoutParams(params);
        }

        try {
            ListView options = (ListView) findViewById(R.id.lvOptions);
            // Each row is a map holding a display string, a font-icon string resource and an int
            // "case" that the click listener maps to a handler. Rows are shown in the order they
            // are added.
            List<Map<String, Object>> data = new ArrayList<>();
            Map<String, Object> item;
            if (getConfigConstants().USE_SOCIAL_LOGIN) {
                // The LinkedIn row is left out for client id 197, and the Facebook row for event
                // id 341. Both rows need USE_SOCIAL_LOGIN.
                if (getQuavovelContext().getApplicationData().ID_CLIENTE() != 197) {
                    item = new HashMap<>();
                    item.put("descrizione", getString(R.string.signin_linkedin));
                    item.put("icon-fa", R.string.fa_linkedin_square);
                    item.put("case", 1);
                    data.add(item);
                }

                if (getQuavovelContext().getApplicationData().ID_EVENTO() != 341) {
                    item = new HashMap<>();
                    item.put("descrizione", getString(R.string.signin_facebook));
                    item.put("icon-fa", R.string.fa_facebook_square);
                    item.put("case", 2);
                    data.add(item);
                }
            }


            if (getConfigConstants().USE_QRCODE_LOGIN) {
                item = new HashMap<>();
                item.put("descrizione", getString(R.string.signin_qrcode));
                item.put("icon-fa", R.string.fa_qrcode);
                item.put("case", 5);
                data.add(item);
            }

            // The standard username and password row is left out only for event id 395. Every
            // other event shows it whatever the flags.
            if (getQuavovelContext().getApplicationData().ID_EVENTO() != 395) {
                item = new HashMap<>();
                item.put("descrizione", getString(R.string.signin_quavovel));
                item.put("icon-fa", R.string.fa_sign_in);
                item.put("case", 3);
                data.add(item);
            }

            if (getConfigConstants().ALLOW_NEW_USER) {
                item = new HashMap<>();
                item.put("descrizione", getString(R.string.new_user));
                item.put("icon-fa", R.string.fa_user_plus);
                item.put("case", 4);
                data.add(item);
            }

            if (getConfigConstants().CAN_SKIP_AUTHENTICATION) {
                item = new HashMap<>();
                item.put("descrizione", getString(R.string.skip));
                item.put("icon-fa", R.string.fa_forward);
                item.put("case", 6);
                data.add(item);
            }

            // Uses the same condition as the title change above, so the change-event row appears
            // exactly when the event name is shown as the title.
            if (!getConfigConstants().EVENTO_SINGOLO || getConfigConstants().QUAVOVEL_READY) {
                item = new HashMap<>();
                item.put("descrizione", getString(R.string.cambio_evento));
                item.put("icon-fa", R.string.fa_external_link);
                item.put("case", 7);
                data.add(item);
            }

            // Keys are paired with view ids by position. The third key has no view id here, so any
            // use of icon-fa depends on TypefacedSimpleAdapter.
            String[] from = new String[]{"descrizione", "icon", "icon-fa"};
            int[] to = new int[]{R.id.tvSimpleDescrizione, R.id.ivFaIcon};

            options.setAdapter(new TypefacedSimpleAdapter(this, data, R.layout.com_raltalix_simple_row_layout, from, to));

            options.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Reads the "case" value back from the tapped row's map. Every row stores an
                    // int, so the unboxing cast holds. A value with no matching case does nothing.
                    int cas = (int) ((Map) parent.getItemAtPosition(position)).get("case");

                    switch (cas) {
                        case 1: {
                            caseLinkedin();
                            break;
                        }
                        case 2: {
                            caseFacebook();
                            break;
                        }
                        case 3: {
                            caseQuavovel();
                            break;
                        }
                        case 4: {
                            caseNewUser();
                            break;
                        }
                        case 5: {
                            caseQrCode();
                            break;
                        }
                        case 6: {
                            caseSalta();
                            break;
                        }
                        case 7: {
                            caseCambiaEvento();
                            break;
                        }
                    }
                }
            });

            // The SDK is set up and the callback registered before any row can be tapped. A later
            // caseFacebook call then returns its result through onActivityResult into this
            // manager.
            FacebookSdk.sdkInitialize(getApplicationContext());
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager,
                    new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            handleFacebook();
                        }

                        @Override
                        public void onCancel() {
                            // A cancelled login still goes ahead when a current access token
                            // already exists, for example one left by an earlier session.
                            if (AccessToken.getCurrentAccessToken() != null) {
                                handleFacebook();
                            }
                        }

                        @Override
                        public void onError(FacebookException e) {
                            // Errors are logged and shown to the user as an alert with the
                            // exception message. Nothing is saved.
                            Log.e("fb", e.toString());
                            Utility.showAlert(SigninActivity.this, e.getMessage());
                        }
                    });

        } catch (Exception ex) {
            // Any failure while building the list or setting up Facebook is only printed, so the
            // screen can show a partly built list. The font is still applied afterwards.
            ex.printStackTrace();
        }

        // Applies the app font to the whole view tree once the list and its adapter are in place.
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // When web privacy consent is required and not yet given, this screen is replaced by the
        // privacy page, which is told to return to SigninActivity. super.startActivity skips this
        // class's first-login and redirect handling.
        if (getConfigConstants().USE_PRIVACY_WEB && !getQuavovelContext().getPrefHelper().privacyAgreed()) {
            Intent i = Utility.showInformativaPrivacyWeb(this, getApplicationData().ID_EVENTO(),
                    SigninActivity.class);

            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            super.startActivity(i);
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        // In ready mode the method counts running tasks, at most 10, whose base activity is not
        // this screen, a launcher, the splash screen, or the home screen when the event needs
        // authentication. If none are counted, back resets the event state instead of closing.
        if (getConfigConstants().QUAVOVEL_READY) {
            // only for Quavovel modality
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            int i = 0;

            for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(10)) {
                // Compares against getCanonicalName, which matches the plain class name for
                // top-level classes like these activities.
                if (task.baseActivity.getClassName().equals(getClass().getCanonicalName())) {
                    continue;
                }

                if (task.baseActivity.getClassName().toLowerCase().contains("launcher")) {
                    continue;
                }

                if (task.baseActivity.getClassName().equals(SplashActivity.class.getCanonicalName())) {
                    continue;
                }

                if (getQuavovelContext().getApplicationData().evento().isAutenticazione() &&
                        task.baseActivity.getClassName().equals(HomeActivity.class.getCanonicalName())) {
                    continue;
                }

                i++;
            }

            // A count of zero means no other relevant task is running. The selected event, its
            // loaded data, cached users and recent chats, beacon state and check-ins are all
            // cleared before the event chooser opens.
            if (i == 0) {
                IoUtils.clearCache(getQuavovelContext());
                IoUtils.clearCache(getQuavovelContext());
                getQuavovelContext().getApplicationData().ID_EVENTO(0L);
                getQuavovelContext().getApplicationData().setEvento(null);
                getQuavovelContext().getApplicationData().setOggetti(null);
                getQuavovelContext().getApplicationData().setFunzioni(null);
                getQuavovelContext().getApplicationData().setGruppi(null);
                getQuavovelContext().getApplicationData().setRepository(null);
                getQuavovelContext().getApplicationData().setAgende(null);

                EvtUserRecentChatsRepository.instance(getQuavovelContext()).clear();
                EvtUserRepository.instance(getQuavovelContext()).clear();
                getQuavovelContext().getApplicationData().BEACON(false);
                getQuavovelContext().getApplicationData().BEACONLOGOUT();
                getQuavovelContext().getApplicationData().setSessioniCheckin(null);
                Intent intent = new Intent(this, SceltaEventoActivity.class);
                // NEW_TASK with CLEAR_TASK drops the current back stack. NO_HISTORY keeps the
                // chooser out of the history once the user leaves it. super.startActivity skips
                // this class's override.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                super.startActivity(intent);
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Skipping marks the app as logged in with no user, empty groups and no user id or dates.
     * After the alert is confirmed, the splash screen restarts in a cleared task and carries over
     * the caller's "com.parse.Data" extra.
     */
    private void caseSalta() {

        getQuavovelContext().getApplicationData().LOGGED = true;
        getQuavovelContext().getApplicationData().GROUPS("", false);
        getQuavovelContext().getApplicationData().USER(null);
        getQuavovelContext().getApplicationData().ID_USER(null);
        getQuavovelContext().getApplicationData().USER_SCAD_PWD(null);
        getQuavovelContext().getApplicationData().USER_CESS(null);

        Utility.showAlert(this,
                R.string.skip_message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent myIntent = new Intent(getBaseContext(), SplashActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        myIntent.putExtra("com.parse.Data", getIntent().getStringExtra("com.parse.Data"));
                        // Goes through the overridden startActivity. If the caller passed a
                        // "clazz" extra, the splash target is not Login or Profile, so the
                        // override refreshes content and starts that class instead.
                        startActivity(myIntent);
                    }
                }
        );

    }

    private void caseCambiaEvento(){
        // Delegates to the shared event-change routine in OptionsActivity, passing this activity.
        OptionsActivity.cambiaEvento(this);
    }

    /**
     * On API 23 and later the camera permission is checked at runtime. Only the camera grant is
     * checked here, but when it is missing both camera and storage are requested.
     */
    private void caseQrCode() {

        // runtime permissions, Android 6 and later
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                caseQrCode0();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_CAMERA_REQUEST_CODE);
            }
        } else {
            caseQrCode0();
        }
    }

    private void caseQrCode0() {

        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("filtro", "GOAPP_CHECKIN_USR");
        // The scanner result comes back to onActivityResult with QRCODE_REQUEST_CODE.
        startActivityForResult(intent, QRCODE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_CAMERA_REQUEST_CODE: {
                // Every requested permission must be granted for the scanner to open. A single
                // denial leaves the screen as it was, with no message.
                boolean ok = true;

                for (int i : grantResults) {
                    ok = ok && (i == PackageManager.PERMISSION_GRANTED);
                }

                if (ok) {
                    caseQrCode0();
                }

                break;
            }
        }
    }

    /**
     * Runs once a Facebook token exists. It fetches the profile, saves it as a new app user in the
     * background, then signs in locally with the returned user.
     */
    private void handleFacebook() {

        new AsyncTask<Void, Void, ServiceResponse<EvtUser>>() {
            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {

                super.onPreExecute();

                progress = Utility.showWaitDialog(SigninActivity.this, true);
            }

            @Override
            protected ServiceResponse<EvtUser> doInBackground(Void... params) {

                // The Graph "me" request asks for the listed fields. executeAndWait blocks, which
                // is why it runs in doInBackground.
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(), null);
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email,first_name,last_name,website,picture,work");
                request.setParameters(parameters);
                GraphResponse response = request.executeAndWait();
                JSONObject obj = response.getJSONObject();

                // Social sign-in has no password, so a random UUID is sent. The user is flagged as
                // created in the app and tied to the current event.
                EvtUser user = new EvtUser();
                user.setPass(UUID.randomUUID().toString());
                user.setCreatoInApp(true);
                user.setIdEvento(getQuavovelContext().getApplicationData().ID_EVENTO());

                // Each field sits in its own try, so a missing field only leaves that setter
                // uncalled. If the response has no JSON object, every getter fails and the user is
                // sent with just password, flag and event id.
                try {
                    user.setUser(obj.getString("email"));
                } catch (Exception ex) {
                }

                try {
                    user.setEmail(obj.getString("email"));
                } catch (Exception ex) {
                }

                try {
                    user.setNome(obj.getString("first_name"));
                } catch (Exception ex) {
                }

                try {
                    user.setCognome(obj.getString("last_name"));
                } catch (Exception ex) {
                }

                try {
                    user.setBio(obj.getString("bio"));
                } catch (Exception ex) {
                }

                try {
                    user.setUrl(obj.getString("website"));
                } catch (Exception ex) {
                }

                try {
                    // Only the first entry of the work array is used, for both company and role.
                    user.setAzienda(obj.getJSONArray("work").getJSONObject(0).getJSONObject("employer").getString("name"));
                } catch (Exception ex) {
                }

                try {
                    user.setRuolo(obj.getJSONArray("work").getJSONObject(0).getJSONObject("position").getString("name"));
                } catch (Exception ex) {
                }

                try {
                    user.setPictureUrl(obj.getJSONObject("picture").getJSONObject("data").getString("url"));
                } catch (Exception ex) {
                }

                try {
                    // The profile link is built from the returned Facebook id.
                    user.setFacebook("https://www.facebook.com/" + obj.getString("id"));
                } catch (Exception ex) {
                }

                // The stored AUTH_COOKIE authenticates the synchronous saveUser call. An
                // IOException returns null, which onPostExecute treats as a silent failure.
                String auth = Utility.loadUserPreference(SigninActivity.this, "AUTH_COOKIE");
                Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().saveUser(auth, user);

                try {
                    return call.execute().body();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ServiceResponse<EvtUser> response) {

                super.onPostExecute(response);

                progress.dismiss();

                // A null response only closes the progress dialog. A non-ok status also shows the
                // server's error text, and the user is not signed in.
                if (response == null || !response.status.equalsIgnoreCase("ok")) {
                    if (response != null) {
                        Utility.showAlert(SigninActivity.this, response.error);
                    }
                    return;
                }

                EvtUser user = response.result;

                // The returned user, not the one sent, becomes the signed-in user, including its
                // id, groups, password and expiry dates.
                getQuavovelContext().getApplicationData().LOGGED = true;
                getQuavovelContext().getApplicationData().GROUPS(user.getGroups(), true);
                getQuavovelContext().getApplicationData().USER(user.getUser());
                getQuavovelContext().getApplicationData().PASSWORD(user.getPass());
                getQuavovelContext().getApplicationData().ID_USER(user.getId());
                getQuavovelContext().getApplicationData().USER_SCAD_PWD(user.getDataScadenzaPassword());
                getQuavovelContext().getApplicationData().USER_CESS(user.getDataCessazioneUtente());
                getQuavovelContext().getApplicationData().USER_FULL(user);

                // register device identifier
                PushParams p = getQuavovelContext().getPushProvider().getPushParams();
                // Push parameters get the user id and the built channel list. Channels are
                // subscribed only when a client device id exists and push is enabled; otherwise
                // all channels are unsubscribed.
                p.setUserId(user.getId());

                List<String> channels = Utility.buildPushChannel(getApplicationContext());
                p.setPushChannels(channels);

                String clientDeviceId = getQuavovelContext().getPrefHelper().pushClientDeviceId();

                if (!clientDeviceId.isEmpty() && getQuavovelContext().getPrefHelper().pushEnabled()) {

                    getQuavovelContext().getPushProvider()
                            .subscribeChannels(clientDeviceId, channels);
                } else {

                    getQuavovelContext().getPushProvider().unsubscribeAllChannels();
                }

                Intent intent = new Intent(SigninActivity.this, ProfileActivity.class);
                intent.putExtra("fromLogin", true);

                // A failure while copying the caller's extras is ignored so navigation still
                // happens. The launch then passes through the overridden startActivity.
                try {
                    intent.putExtras(getIntent().getExtras());
                } catch (Exception ex) {
                }

                startActivity(intent);
                finish();
            }
        }.execute();
    }

    private void caseQuavovel() {

        // Opens the username and password screen with the options and fromLogin flags plus the
        // caller's extras. In the override, a LoginActivity target is never redirected.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("options", true);
        intent.putExtra("fromLogin", true);

        try {
            intent.putExtras(getIntent().getExtras());
        } catch (Exception ex) {
        }

        startActivity(intent);
    }

    private void caseLinkedin() {

        // Asks for basic-profile and email scopes. When authentication succeeds, the profile
        // fields are fetched and saved much like the Facebook flow. Auth and API errors are only
        // logged, with no message to the user.
        Scope scope = Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS);
        LISessionManager.getInstance(this).init(this, scope, new AuthListener() {
            @Override
            public void onAuthSuccess() {

                APIHelper apiHelper = APIHelper.getInstance(SigninActivity.this);
                apiHelper.getRequest(SigninActivity.this, "https://api.linkedin.com/v1/people/~:(first-name,last-name,picture-url,email-address,public-profile-url)?format=json",
                        new ApiListener() {
                            @Override
                            public void onApiSuccess(ApiResponse response) {

                                JSONObject obj = response.getResponseDataAsJson();
                                // The parsed JSON is passed as the task's parameter and read back
                                // as jsonobject[0] on the background thread.
                                new AsyncTask<JSONObject, Void, ServiceResponse<EvtUser>>() {
                                    private ProgressDialog progress;

                                    @Override
                                    protected void onPreExecute() {

                                        super.onPreExecute();

                                        progress = Utility.showWaitDialog(SigninActivity.this, true);
                                    }

                                    @Override
                                    protected ServiceResponse<EvtUser> doInBackground(JSONObject... jsonobject) {

                                        JSONObject obj = jsonobject[0];
                                        EvtUser user = new EvtUser();
                                        user.setPass(UUID.randomUUID().toString());
                                        user.setCreatoInApp(true);
                                        user.setIdEvento(getQuavovelContext().getApplicationData().ID_EVENTO());

                                        try {
                                            user.setUser(obj.getString("emailAddress"));
                                        } catch (Exception ex) {
                                        }

                                        try {
                                            user.setEmail(obj.getString("emailAddress"));
                                        } catch (Exception ex) {
                                        }

                                        try {
                                            user.setNome(obj.getString("firstName"));
                                        } catch (Exception ex) {
                                        }

                                        try {
                                            user.setCognome(obj.getString("lastName"));
                                        } catch (Exception ex) {
                                        }

                                        try {
                                            user.setPictureUrl(obj.getString("pictureUrl"));
                                        } catch (Exception ex) {
                                        }

                                        try {
                                            user.setLinkedin(obj.getString("publicProfileUrl"));
                                        } catch (Exception ex) {
                                        }

                                        try {
                                            String auth = Utility.loadUserPreference(SigninActivity.this, "AUTH_COOKIE");
                                            Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().saveUser(auth, user);
                                            // Unlike the Facebook path, the cookie load and the
                                            // call sit inside the same try. An IOException still
                                            // ends in a null result.
                                            return call.execute().body();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(ServiceResponse<EvtUser> response) {

                                        super.onPostExecute(response);

                                        progress.dismiss();

                                        if (response == null || !response.status.equalsIgnoreCase("ok")) {
                                            if (response != null) {
                                                Utility.showAlert(SigninActivity.this, response.error);
                                            }
                                            return;
                                        }

                                        EvtUser user = response.result;
                                        getQuavovelContext().getApplicationData().LOGGED = true;
                                        // When the server returns no groups, "0" is stored instead
                                        // of null.
                                        getQuavovelContext().getApplicationData().GROUPS(user.getGroups() == null ? "0" : user.getGroups(), true);
                                        getQuavovelContext().getApplicationData().USER(user.getUser());
                                        getQuavovelContext().getApplicationData().PASSWORD(user.getPass());
                                        getQuavovelContext().getApplicationData().ID_USER(user.getId());
                                        getQuavovelContext().getApplicationData().USER_SCAD_PWD(user.getDataScadenzaPassword());
                                        getQuavovelContext().getApplicationData().USER_CESS(user.getDataCessazioneUtente());
                                        getQuavovelContext().getApplicationData().USER_FULL(user);

                                        // register device identifier
                                        PushParams p = getQuavovelContext().getPushProvider().getPushParams();
                                        p.setUserId(user.getId());

                                        List<String> channels = Utility.buildPushChannel(getApplicationContext());
                                        p.setPushChannels(channels);

                                        String clientDeviceId = getQuavovelContext().getPrefHelper().pushClientDeviceId();

                                        if (!clientDeviceId.isEmpty() && getQuavovelContext().getPrefHelper().pushEnabled()) {

                                            getQuavovelContext().getPushProvider()
                                                    .subscribeChannels(clientDeviceId, channels);
                                        } else {

                                            getQuavovelContext().getPushProvider().unsubscribeAllChannels();
                                        }

                                        Intent intent = new Intent(SigninActivity.this, ProfileActivity.class);
                                        // Opens the profile in a fresh task that clears the back
                                        // stack, unlike the Facebook path, which finishes this
                                        // activity instead.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        try {
                                            Bundle extras = getIntent().getExtras();

                                            // Extras are copied one by one through getString, so a
                                            // non-string value is copied as null. fromLogin is set
                                            // afterwards, so a copied key cannot overwrite it.
                                            for (String key : extras.keySet()) {
                                                intent.putExtra(key, extras.getString(key));
                                            }
                                        } catch (Exception ex) {
                                        }

                                        intent.putExtra("fromLogin", true);
                                        startActivity(intent);
                                    }
                                }.execute(obj);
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

    private void caseFacebook() {

        // Requests the read permissions through LoginManager. The outcome comes back through
        // onActivityResult to the callback registered in onCreate.
        List<String> permissions = Arrays.asList("public_profile", "email,user_about_me", "user_work_history",
                "user_website");

        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }

    private void caseNewUser() {

        // Opens the profile screen for a new account, with navigation locked and "clazz" set to
        // SplashActivity's name. Any caller extras are copied first, so these three values
        // override any same-named keys.
        Intent intent = new Intent(this, ProfileActivity.class);
        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            intent.putExtras(extras);
        }

        intent.putExtra("fromLogin", true);
        intent.putExtra("clazz", SplashActivity.class.getName());
        intent.putExtra("LOCK_NAVIGATION", true);

        startActivity(intent);
    }

    /**
     * Every startActivity call from this activity passes here, including those made by the
     * handlers above. It first runs a once-per-user first-login step, then may redirect the launch
     * based on this activity's own "clazz" extra.
     */
    @Override
    public void startActivity(final Intent intent) {
        try {
            final EvtUser user = getQuavovelContext().getApplicationData().USER_FULL();
            // The key is per user id: user 42 gives "__PRIMO_LOGIN__42". An empty value means this
            // device has not recorded a first login for that user.
            final String primoLogin = Utility.loadUserPreference(this, "__PRIMO_LOGIN__" + user.getId(), "");

            if (primoLogin.length() == 0) {
                // On first login, chat is turned on for the user, stored locally and saved to the
                // service asynchronously. The response and any failure are ignored.
                if (!user.isChat()) {
                    user.setChat(true);
                    getQuavovelContext().getApplicationData().USER_FULL(user);

                    String auth = Utility.loadUserPreference(this, "AUTH_COOKIE");
                    Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().saveUser(auth, user);

                    call.enqueue(new Callback<ServiceResponse<EvtUser>>() {
                        @Override
                        public void onResponse(Call<ServiceResponse<EvtUser>> call, Response<ServiceResponse<EvtUser>> response) {

                        }

                        @Override
                        public void onFailure(Call<ServiceResponse<EvtUser>> call, Throwable t) {

                        }
                    });
                }

                // The marker is written even when chat was already on, so this step runs only once
                // per user. With no stored user the lookup throws, the catch skips the whole step,
                // and the launch continues.
                Utility.saveUserPreference(this, "__PRIMO_LOGIN__" + user.getId(), "PL");
            }

        } catch (Exception ex) {
        }

        // An intent marked no_main skips all redirect logic and starts as given. The QR sign-in
        // intent sets this, so its fromQr flag is never checked here.
        if (!intent.getBooleanExtra("no_main", false)) {
            String clazz = getIntent().getStringExtra("clazz");

            // A fromQr launch without no_main is redirected to ProfileActivity, whatever "clazz"
            // holds.
            if (intent.getBooleanExtra("fromQr", false)) {
                clazz = ProfileActivity.class.getName();
            }

            // When there is no target class, only fromLogin is added and the intent starts
            // normally.
            if (clazz != null) {
                // A LoginActivity target keeps its component, is marked fromLogin, and starts
                // right away.
                if (intent.getComponent().getClassName().endsWith("LoginActivity")) {
                    if (!intent.getComponent().getClassName().endsWith("LoginActivity")) {
                        intent.setComponent(new ComponentName(this, clazz));
                    }

                    final Bundle extras = getIntent().getExtras();

                    if (extras != null) {
                        intent.getExtras().putAll(extras);
                    }

                    intent.putExtra("fromLogin", true);
                } else if (!intent.getComponent().getClassName().endsWith("ProfileActivity")) {

                    // Copied into a final local so the anonymous task can read it.
                    final String clazz2 = clazz;
                    new AsyncTask<Void, Void, Void>() {
                        private ProgressDialog progress;

                        @Override
                        protected void onPreExecute() {

                            super.onPreExecute();

                            progress = Utility.showWaitDialog(SigninActivity.this, true);
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {

                                IoUtils.clearCache(getQuavovelContext());
                                // A download failure is only printed, and the redirect in
                                // onPostExecute still runs.
                                ContentDownloader.downloadAll(getApplicationContext(), false, true);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                            super.onPostExecute(result);

                            try {
                                // In this branch the target is never LoginActivity, so the
                                // component is always replaced. For example, a splash target with
                                // clazz naming another activity launches that activity instead.
                                if (!intent.getComponent().getClassName().endsWith("LoginActivity")) {
                                    intent.setComponent(new ComponentName(SigninActivity.this, clazz2));
                                }

                                final Bundle extras = getIntent().getExtras();

                                if (extras != null) {
                                    intent.getExtras().putAll(extras);
                                }

                                intent.putExtra("fromLogin", true);
                                // Calls the parent's startActivity so the first-login and redirect
                                // handling are not run a second time.
                                SigninActivity.super.startActivity(intent);

                            } catch (Exception ex) {
                            }

                        }
                    }.execute();

                    return;
                }
            }

            // Every intent that reaches this point without no_main is marked fromLogin.
            intent.putExtra("fromLogin", true);
        }

        super.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both SDKs get every result first, so their own login flows finish whatever the request
        // code.
        mCallbackManager.onActivityResult(requestCode, resultCode, intent);
        LISessionManager.getInstance(this).onActivityResult(this, requestCode, resultCode, intent);

        if (requestCode == QRCODE_REQUEST_CODE && resultCode == RESULT_OK) {

            // The scanned text is split on underscores. The fifth part is the user code and the
            // fourth is the event id. For "A_B_C_77_XYZ" that gives code "XYZ" and event 77. For
            // "XYZ", both lookups fail, so the whole text becomes the code and the current event
            // is used.
            String data = intent.getStringExtra("data");
            String codice;
            long idEvento;

            try {
                String[] s = data.split("_");
                codice = s[4];
            } catch (Exception ex) {
                codice = data;
            }

            try {
                String[] s = data.split("_");
                idEvento = Long.parseLong(s[3]);
            } catch (Exception ex) {
                idEvento = getQuavovelContext().getApplicationData().ID_EVENTO();
            }

            String auth = Utility.loadUserPreference(this, "AUTH_COOKIE");
            // The lookup runs asynchronously. Both a non-ok reply and a network failure show the
            // same "no user" alert.
            Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().getUser(auth, codice, idEvento);
            call.enqueue(new Callback<ServiceResponse<EvtUser>>() {
                @Override
                public void onResponse(Call<ServiceResponse<EvtUser>> call, Response<ServiceResponse<EvtUser>> response) {
                    ServiceResponse<EvtUser> serviceResponse = response.body();

                    if (serviceResponse == null || !serviceResponse.status.equalsIgnoreCase("ok")) {
                        Utility.showAlert(SigninActivity.this, R.string.qrcode_no_user);
                        return;
                    }

                    EvtUser user = serviceResponse.result;
                    // Chat is turned on for the scanned user before the user is stored as signed
                    // in.
                    user.setChat(true);

                    getQuavovelContext().getApplicationData().LOGGED = true;
                    getQuavovelContext().getApplicationData().GROUPS(user.getGroups(), true);
                    getQuavovelContext().getApplicationData().USER(user.getUser());
                    getQuavovelContext().getApplicationData().PASSWORD(user.getPass());
                    getQuavovelContext().getApplicationData().ID_USER(user.getId());
                    getQuavovelContext().getApplicationData().USER_SCAD_PWD(user.getDataScadenzaPassword());
                    getQuavovelContext().getApplicationData().USER_CESS(user.getDataCessazioneUtente());
                    getQuavovelContext().getApplicationData().USER_FULL(user);

                    // The splash screen is started with no_main, so the override starts it
                    // directly without refreshing or redirecting, and this screen then finishes.
                    Intent intent = new Intent(SigninActivity.this, SplashActivity.class);
                    intent.putExtra("no_main", true);
                    intent.putExtra("fromLogin", true);
                    intent.putExtra("fromQr", true);

                    try {
                        intent.putExtras(getIntent().getExtras());
                    } catch (Exception ex) {
                    }

                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailure(Call<ServiceResponse<EvtUser>> call, Throwable t) {
                    Utility.showAlert(SigninActivity.this, R.string.qrcode_no_user);
                }
            });
        }
    }

    @Override
    public boolean showHeaderImage() {
        return true;
    }

}
