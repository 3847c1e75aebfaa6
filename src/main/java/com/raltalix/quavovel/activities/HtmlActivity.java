package com.raltalix.quavovel.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.StatsManager;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Azione che mostra un URL in html.
 * Fondamentale impostare i seguenti parametri:
 * - HtmlActivity.URL = impostare l'indirizzo della pagina
 * oppure
 * - HtmlActivity.HTML = impostare il codice html da visualizzare.
 * <p/>
 * <ul>
 *     <li>Per modificare la visualizzazione dellla toolbar html,
 *     sarà sufficiente impostare il possiione desiderata mediante la chiave TOOLBAR_POSITION.
 *     Se non settata, la toolbar html sarà visualizzata in basso.
 *     </li>
 * </ul>
 * @see HtmlActivity#HTML
 * @see HtmlActivity#URL
 * @see HtmlActivity#PARAM_TOOLBAR_POSITION
 */
public class HtmlActivity extends DeaActivity {
    /**
     * Chiave che indica l'URL da visualizzare.
     */
    public static final String URL = "url";
    /**
     * Chiave che indica l'html da visualizzare.
     */
    public static final String HTML = "html";
    /**
     * Chiave per impostare il posizionamento della toolbar html.
     */
    public static final String PARAM_TOOLBAR_POSITION = "TOOLBAR_POSITION";

    /**
     * Identifca la chiamata a file input.
     */
    private static final int REQUEST_CODE_FOR_MEDIA = 1002;
    /**
     * Identifica la chiamata alla camera per file picking.
     */
    private static final int REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL = 1004;
    
    /**
     * Request code for the camera and storage permission prompt raised by onShowFileChooser;
     * onRequestPermissionsResult matches it before reopening the file input.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1010;
    
    /**
     * Elemento forn cui è visualizzata la pagina.
     */
    private WebView webView = null;

    /**
     * Frame che contiene i dettagli della pagina corrente in full screen.
     */
    private FrameLayout customViewContainer;

    /**
     * Kept as a field so hideCustomView, onBackPressed and onStop can leave full-screen mode
     * through the same client that entered it.
     */
    private MyWebChromeClient mWebChromeClient;
    /**
     * Created once in onCreate; it handles navigation and holds the auth cookie captured in
     * onPageFinished.
     */
    private CustomWebViewClient mWebViewClient;
    /**
     * Vista puntante alla WebView in fullscreen.
     */
    private View mCustomView;
    
    /**
     * Callback per uscire dalla vista a schermo intero.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Wait dialog shared by onCreate and the web client: onPageStarted creates one only while this
     * is null, and onPageFinished dismisses it and sets it back to null, so a chain of redirects
     * does not stack dialogs.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the isModuloSocial extra; only when it is true does updateUpoState show the filter
     * button.
     */
    private boolean isModuloSocial;
    /**
     * Url sulla quale si sta navigando.
     */
    private String currentUrl;
    /**
     * Callback of the pending HTML file input. The WebView expects it to receive one value, a Uri
     * array or null on cancel, so each path that answers it also resets it to null.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    /**
     * Absolute path of the temp file handed to the camera by takePhoto; onActivityResult turns it
     * into the result Uri for REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL.
     */
    private String currentPhotoPath = "";
    /**
     * Toolbar buttons looked up by buildToolbarHtml; they stay null when the toolbar is hidden or
     * set to none, which setIconEnabled tolerates.
     */
    private TextAwesome historyBackButton;
    private TextAwesome historyNextButton;
    private TextAwesome pageRefreshButton;
    /**
     * Flag per indicare se la toolbar html è abilitata
     * (false se {@link #PARAM_TOOLBAR_POSITION} vale "none").
     */
    private boolean toolbarHtmlEnabled;

    /**
     * Aggiorna lo stato del button alla pressione.
     *
     * @param button  Button a cui aggiornare lo stato.
     * @param enabled {@code true} or {@code false}.
     */
    private void setIconEnabled(TextAwesome button, boolean enabled) {
        // A disabled button is removed from the layout with GONE rather than greyed out, so the
        // back and forward icons appear only when the WebView has history in that direction.
        if (button == null) return;
        button.setEnabled(enabled);
        if (enabled) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Vai indietro di una pagina
     *
     * @param v
     */
    public void onHistoryBack(View v) {
        // Called from the toolbar layout; the canGoBack check turns a tap with no history into a
        // no-op.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * Va avanti di Una pagina
     *
     * @param v
     */
    public void onHistoryNext(View v) {
        // Mirror of onHistoryBack for forward history.
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }
    
    /**
     * Shows the filter toggle in the action bar, only for social pages and only when the config
     * enables post filtering. With isUpo true a tap strips '&UPO=1' and reloads; otherwise it
     * appends '&UPO=1' and reloads. It is called after each load and replaces the click listener
     * each time, so the captured isUpo reflects the URL seen at the most recent call.
     */
    private void updateUpoState() {
        if (!isModuloSocial) { return ; }
        if (getConfigConstants().SOCIAL_FILTER_POSTS == false) { return ; }

        // The test ignores case: a URL ending in '?ID_W=1&UPO=1' lower-cases to contain '&upo=1',
        // so isUpo is true; a null currentUrl counts as false.
        boolean isUpo = currentUrl != null ? currentUrl.toLowerCase().contains("&upo=1") : false;
        ViewGroup actionbar = findViewById(R.id.actionbar);
        TextAwesome upo = actionbar.findViewById(R.id.button_extra);

        upo.setVisibility(View.VISIBLE);
        upo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUpo) {
                    currentUrl = currentUrl.replace("&UPO=1", "");
                    webView.loadUrl(currentUrl);
                } else {
                    currentUrl += "&UPO=1";
                    webView.loadUrl(currentUrl);
                }
            }
        });

        // The icon mirrors the current mode: fa_user while the URL carries UPO=1, fa_users
        // otherwise.
        if (isUpo) {
            upo.setText(R.string.fa_user);
        } else {
            upo.setText(R.string.fa_users);
        }
    }

    /**
     * Aggiorna la pagina Corrente.
     *
     * @param v
     */
    public void onPageRefresh(View v) {
        // The WebView reloads its own current URL, so buildQueryString is not applied again.
        webView.reload();
    }

    /**
     * Sets up the page in a fixed order: toolbar layout, intent-driven URL tweaks, WebView clients
     * and settings, then the load, so every setting is in place before the first request. The
     * early returns for no network, m3u8 streams and PDFs skip the wait dialog at the end. Any
     * exception clears progressDialog, so onPageStarted can create its own.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_html);

        webView = (WebView) findViewById(R.id.web_view);
        customViewContainer = findViewById(R.id.customViewContainer);

        // LOCK_NAVIGATION keeps the side drawer closed and hides the menu button, so the page
        // cannot be left through the app menu.
        if (getIntent().getBooleanExtra("LOCK_NAVIGATION", false)) {
            DrawerLayout drawer = findViewById(R.id.relativeLayoutMain);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            findViewById(R.id.menu_button).setVisibility(View.GONE);
        }

        // Runs after webView is assigned, because positioning the toolbar edits the web view's
        // layout params.
        buildToolbarHtml();
        try {
            isModuloSocial = getIntent().getBooleanExtra("isModuloSocial", false);
            currentUrl = getIntent().getStringExtra(HtmlActivity.URL);
            
            // When the social module runs without post filtering, URLs containing ID_W=340 (in any
            // case) are forced into UPO=1 mode and the filter button is hidden, so the user cannot
            // switch it.
            if (isModuloSocial && !getConfigConstants().SOCIAL_FILTER_POSTS) {
                if(currentUrl.toUpperCase().contains("ID_W=340")) {
                    currentUrl = Utility.checkUrlParameters(currentUrl, "UPO", "1");
                    ViewGroup actionbar = findViewById(R.id.actionbar);
                    TextAwesome upo = actionbar.findViewById(R.id.button_extra);
                    upo.setVisibility(View.GONE);
                }
            }
            
            // Event-specific rewrite: for event 595 a URL matching this prefix and value is
            // replaced by a fixed URL before anything else uses it.
            if(getQuavovelContext().getApplicationData().ID_EVENTO() == 595 && currentUrl.toLowerCase().startsWith("https://www.google.com/maps/d/edit?hl=es") && (currentUrl.contains("41.3807075635778")))
                currentUrl = "https://www.google.com/maps/d/edit?hl=es&mid=1LaOc1z-r724gd-aqRBFcidkyojZtl6eP&ll=41.3807075635778,2.128110702391041&z=16";

            // Video hosts and pages ending in video.html unlock the orientation so the player can
            // turn landscape; the null check covers intents that pass HTML instead of a URL.
            if (currentUrl != null && (currentUrl.toLowerCase().contains("youtube.com") || currentUrl.toLowerCase().contains("vimeo.com") || currentUrl.toLowerCase().endsWith("video.html")))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            //Se è presente l'html lo carico direttamente.
            final String html = getIntent().getStringExtra(HtmlActivity.HTML);

            // A transparent background lets the layout behind show through while the page loads
            // and behind inline HTML.
            webView.setBackgroundColor(0x00000000);

            WebSettings webSettings = webView.getSettings();
            // No-cache mode together with clearCache(true) makes each visit fetch the page from
            // the network.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebViewClient = new CustomWebViewClient(this);
            webView.setWebViewClient(mWebViewClient);
            mWebChromeClient = new MyWebChromeClient();
            webView.setWebChromeClient(mWebChromeClient);
            webView.clearCache(true);
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);

            // The JavaScript bridge is registered only for event 453, before any load, so only
            // then can page scripts call AndroidWrapper.rotate().
            if (getQuavovelContext().getApplicationData().ID_EVENTO() == 453) {
                webView.addJavascriptInterface(new AndroidJsWrapperMediolanum(this), "AndroidWrapper");
            }

            webView.setSaveEnabled(true);

            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setJavaScriptEnabled(true);
            //Consenti l'accesso al filesystem
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);

            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webSettings.setLoadWithOverviewMode(true);
            
            // From Lollipop on, mixed content is allowed explicitly, so HTTP resources still load
            // inside HTTPS pages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            // Inline HTML takes precedence over the URL: it is loaded as UTF-8, and none of the
            // URL rewriting below runs.
            if (html != null) {
                String mimeType = "text/html";
                String encoding = "utf-8";
                webView.loadData(html, mimeType, encoding);
                webView.setBackgroundColor(0x00000000);
            } else {
                // Without a connection only a toast is shown, and the method returns before any
                // load and before the wait dialog.
                if (!IoUtils.isNetworkConnected(getQuavovelContext())) {
                    Utility.showToast(this, getResources().getString(R.string.download_error));
                    return;
                }

                //Se l'url non inizia con http://, aggiungerlo automaticamente.
                if (!currentUrl.startsWith("http") && !currentUrl.startsWith("file://")) {
                    currentUrl = "http://" + currentUrl;
                }

                // HLS streams ending in m3u8 go to VideoActivity; NO_HISTORY keeps the player off
                // the back stack, and this activity stays underneath with an empty web view.
                if(currentUrl.endsWith("m3u8")) {
                    Intent intent = new Intent(this, VideoActivity.class);
                    intent.putExtra("urlVideo", currentUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    return;
                }

              if ((getQuavovelContext().getApplicationData().ID_EVENTO() == getConfigConstants().EVT_BBR) && (!currentUrl.equalsIgnoreCase("http://webmail.agency.example"))) {
                    webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    webView.getSettings().setLoadWithOverviewMode(true);
                }

                //Gestione soluzioni per aprire o meno i PDF
                if (currentUrl.toLowerCase().endsWith("pdf")) {
                    // PDFs never load in the web view. Outside EVT_BBR they go to
                    // PdfViewerActivity: '+' becomes '%20' and '%2F' becomes '/' before
                    // URL-encoding, so an existing '%20' ends up as '%2520'.
                    if (getQuavovelContext().getApplicationData().ID_EVENTO() != getConfigConstants().EVT_BBR) {
                        Intent intent = new Intent(getBaseContext(), PdfViewerActivity.class);
                        intent.putExtra("pdf", URLEncoder.encode(currentUrl.replaceAll("\\+", "%20").replaceAll("%2F", "/")));
                        intent.putExtra("titolo", "PDF");
                        startActivity(intent);
                    } else {
                        final String pdf = URLEncoder.encode(currentUrl).replaceAll("\\+", "%20").replaceAll("%2F", "/").replaceAll("%3A", ":");
                        final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The download runs off the UI thread with the AUTH_COOKIE
                                    // preference; a path not starting with http is resolved
                                    // against PUBLIC_PAHT_URL. A failure only dismisses the dialog
                                    // and logs.
                                    String cookie = Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE");
                                    final File file = pdf.startsWith("http") ? IoUtils.saveFileToSdCard(getQuavovelContext(), pdf, cookie) : IoUtils.saveFileToSdCard(getQuavovelContext(), ApplicationData_V2.PUBLIC_PAHT_URL + pdf, cookie);
                                    prd.dismiss();

                                    // Starting the viewer is posted back to the UI thread; the
                                    // MIME type comes from the file name.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.fromFile(file), Utility.getContentType(file.getName()));
                                            startActivity(intent);
                                        }
                                    });

                                } catch (Exception e) {
                                    prd.dismiss();
                                    e.printStackTrace();
                                }

                            }
                        }).start();

                    }
                    // Returning here also skips the wait dialog at the end, since nothing loads in
                    // the web view.
                    return;
                } else {
                    webView.getSettings().setUseWideViewPort(true);

                  // These two addresses get the zoomed-out overview layout.
                  if (currentUrl.equalsIgnoreCase("http://www.eventsite.example/repository/assoc/consumatori/index.html") || currentUrl.equalsIgnoreCase("http://www.sviluppoeconomico.gov.it/index.php?option=com_content&view=article&viewType=1&idarea1=593&idarea2=0&idarea3=0&idarea4=0&andor=AND&sectionid=0&andorcat=AND&partebassaType=0&idareaCalendario1=0&MvediT=1&showMenu=1&showCat=1&showArchiveNewsBotton=0&idmenu=2263&id=2012688")) {
                        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                        webView.getSettings().setLoadWithOverviewMode(true);
                    }

                    // buildQueryString adds the user, device and location parameters for portal
                    // hosts; the result replaces currentUrl before it is loaded.
                    currentUrl = buildQueryString(currentUrl);
                    
                    //aggiungere password
                    if (getQuavovelContext().getApplicationData().ID_EVENTO() == 222) {
                        // Event 222 appends the stored password as id unless '?id=' is already
                        // present. Example: 'h/p?x=1' becomes 'h/p?x=1&id=<password>', and 'h/p'
                        // becomes 'h/p?id=<password>'.
                        if (!currentUrl.contains("?id=")) {
                            if (currentUrl.contains("?")) {
                                currentUrl += "&id=" + getQuavovelContext().getApplicationData().PASSWORD();
                            } else {
                                currentUrl += "?id=" + getQuavovelContext().getApplicationData().PASSWORD();
                            }
                        }
                    }

                    // Embedded video URLs are loaded after rel=0 and showinfo=0 are set; all other
                    // URLs go through the host rewrite below.
                    if (currentUrl.toLowerCase().contains("//www.youtube.com/embed/")) {
                        currentUrl = Utility.checkUrlParameters(currentUrl, "rel", "0");
                        currentUrl = Utility.checkUrlParameters(currentUrl, "showinfo", "0");
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        //se url non è per getYoutubeVideo, usa cms
                        if (!currentUrl.contains("getYoutubeVideo"))
                            currentUrl = currentUrl.replaceAll("//export.", "//cms.");
                        webView.loadUrl(currentUrl);
                    }

                    // Runs right after the first load, so the filter button matches the starting
                    // URL even before onPageFinished.
                    updateUpoState();
                }
            }

            // Reaching this point means a load was started or inline HTML was given, so the font
            // and wait dialog are applied last.
            Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

            progressDialog = Utility.showWaitDialog(this, true);
        } catch (Exception e) {
            progressDialog = null;
            e.printStackTrace();
        }
    }


    // Called whenever the configuration changes.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Portrait brings back the action bar and the html toolbar and unlocks orientation;
        // landscape hides both so the page fills the screen. toolbarHtmlEnabled stops a toolbar
        // set to 'none' from reappearing on rotation.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.actionbar_container).setVisibility(View.VISIBLE);
            if(toolbarHtmlEnabled) findViewById(R.id.toolbar_html).setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            findViewById(R.id.actionbar_container).setVisibility(View.GONE);
            if(toolbarHtmlEnabled) findViewById(R.id.toolbar_html).setVisibility(View.GONE);
        }
    }

    /**
     * Decide se mostrare l'header dell'immagine in actionbar da cloud.
     *
     * @return
     */
    @Override
    public boolean showHeaderImage() {
        // The header image stays off unless the caller passes MOSTRA_HEADER as true.
        if (getIntent().hasExtra("MOSTRA_HEADER")) {
            return getIntent().getBooleanExtra("MOSTRA_HEADER", false);
        }
        return false;
    }

    /**
     * Costruisce l'url corretto con parametri ffinehcè possa essere usato correttamente.
     *
     * @param currentUrl indirizzo originale
     * @return Indirizzo composto correttametne.
     */
    private String buildQueryString(String currentUrl) {

        // Works on a local copy and returns the rewritten URL; the parameter shadows the field, so
        // currentUrl is not changed here.
        String result = currentUrl;
        //Aggiustamento per i video youtube realizzati tramite html.
        if (result.toLowerCase().contains("//www.youtube.com/embed/")) {
            // Embedded videos get rel=0, showinfo=0 and autoplay=1 and return early, so no user or
            // device data is added to them.
            result = Utility.checkUrlParameters(result, "rel", "0");
            result = Utility.checkUrlParameters(result, "showinfo", "0");
            result = Utility.checkUrlParameters(result, "autoplay", "1");
            return result;
        }

        // Portal hosts, and any URL when the event is 661, receive the user name, user id, event
        // id, device id, screen size, language, user key, push id, debug flag and location as
        // query parameters through Utility.checkUrlParameters. Other URLs only get uid, and only
        // for event 453.
        if (result.toLowerCase().contains("eventportal.example") || result.toLowerCase().contains("eventportal.herokuapp.example") || getApplicationData().ID_EVENTO()==661) {
            //Aggiunta dei parametri dell'utente e del dispositivo.
            result = Utility.checkUrlParameters(result, "QUAVOVEL_LOGGED_USER", getQuavovelContext().getApplicationData().USER());
            result = Utility.checkUrlParameters(result, "QUAVOVEL_LOGGED_USER_ID", String.valueOf(getQuavovelContext().getApplicationData().ID_USER()));
            result = Utility.checkUrlParameters(result, "IdEvento", String.valueOf(getQuavovelContext().getApplicationData().ID_EVENTO()));
            result = Utility.checkUrlParameters(result, "UDID", Utility.getDeviceId(getQuavovelContext()));
            result = Utility.checkUrlParameters(result, "DEVICEWIDTH", String.valueOf(Utility.getDisplaySize(this).x));
            result = Utility.checkUrlParameters(result, "DEVICEHEIGHT", String.valueOf(Utility.getDisplaySize(this).y));

            result = Utility.checkUrlParameters(result, "QUAVOVEL_LOGGED_USER", getQuavovelContext().getApplicationData().USER());
            result = Utility.checkUrlParameters(result, "QUAVOVEL_LOGGED_USER_ID", String.valueOf(getQuavovelContext().getApplicationData().ID_USER()));

            result = Utility.checkUrlParameters(result, "QUAVOVEL_DEVICE_LANGUAGE", getQuavovelContext().getApplicationData().LINGUA);

            EvtUser me = getQuavovelContext().getApplicationData().USER_FULL();
            if (me != null) {
                result = Utility.checkUrlParameters(result, "DGV_USERKEY", me.getUserKey());
            }

            // The push client id is added only when one is stored; an empty id adds nothing.
            if(!Preferences.instance(this).pushClientDeviceId().isEmpty())
                result = Utility.checkUrlParameters(result, "QUAVOVEL_ONESIGNAL_PLAYER_ID", Preferences.instance(this).pushClientDeviceId());

            //Aggiunta parametro DEBUG se presente.
            if (getQuavovelContext().getApplicationData().DEBUG && !result.contains("DEBUG")) {
                // Any upper-case 'DEBUG' already in the URL suppresses this parameter.
                result = Utility.checkUrlParameters(result, "DEBUG", "1");
            }

            // Location is best effort. It needs both coarse and fine permission, prefers the last
            // GPS fix and falls back to the network fix. It adds nothing when permission is
            // missing or both fixes are null.
            LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                Location location = null;

                if ((checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(location == null)
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                // Pages under the sedi.mappa.aspx path on the news host never receive the position
                // parameters.
                if ( false == result.toLowerCase().contains("//news.eventportal.example/sedi.mappa.aspx") ) {
                    if (location != null) {
                        result = Utility.checkUrlParameters(result, "QUAVOVEL_POSITION_LAT", String.valueOf(location.getLatitude()));
                        result = Utility.checkUrlParameters(result, "QUAVOVEL_POSITION_LNG", String.valueOf(location.getLongitude()));
                    }
                }
            }

        } else {
            // Event 453 pages get the user's pass as uid when the full user is loaded; with no
            // user the URL is returned unchanged.
            if (getQuavovelContext().getApplicationData().ID_EVENTO() == 453) {
                EvtUser me = getQuavovelContext().getApplicationData().USER_FULL();
                if (me != null) {
                    result = Utility.checkUrlParameters(result, "uid", me.getPass());
                }
            }
        }

        return result;
    }

    /**
     * Handles two kinds of results: media for a pending HTML file input, and QR scans under
     * request code 101. A non-OK result first answers a pending file input with null, because the
     * WebView waits until its callback is called. It then returns without touching the page.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        if (resultCode != RESULT_OK) {
            if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(null);
                fileUploadCallback = null;
            }
            return;
        }
        if (fileUploadCallback != null) {
            if (requestCode == REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL) {
                // The camera wrote the photo to currentPhotoPath, so the result Uri is built from
                // that file rather than from the returned intent; if building it fails, null is
                // delivered.
                Uri[] results = null;
                try {
                    results = new Uri[]{Uri.fromFile(new File(currentPhotoPath))};
                } catch (Exception e) {
                    // ignore
                }
                fileUploadCallback.onReceiveValue(results);
                fileUploadCallback = null;
                return;
            } else if (requestCode == REQUEST_CODE_FOR_MEDIA) {
                // Video capture and gallery picks both use REQUEST_CODE_FOR_MEDIA and carry the
                // Uri in the intent's data; a null intent throws inside the try and null is
                // delivered.
                Uri[] results = null;
                try {
                    results = new Uri[]{intent.getData()};
                } catch (Exception e) {
                    // ignore
                }
                fileUploadCallback.onReceiveValue(results);
                fileUploadCallback = null;
                return;
            }
        }
        try {
            switch (requestCode) {
                // Result of CaptureActivity started with code 101 from a page link: 'data' is the
                // scanned text and 'filtro' the optional filter passed to the scanner. Each event
                // handles the code in its own way.
                case 101:
                    if (getQuavovelContext().getApplicationData().ID_EVENTO() == 262 || getQuavovelContext().getApplicationData().ID_EVENTO() == 365) {
                        final String data = intent.getStringExtra("data");
                        String filtro = intent.getStringExtra("filtro");
                        // The filter rejects the code only when it is set and the text neither
                        // equals it nor contains it, ignoring case. Example: filter 'ABC' accepts
                        // 'xxabcxx' and rejects 'XYZ'.
                        if (filtro != null && !data.equalsIgnoreCase(filtro) && !data.toUpperCase().contains(filtro.toUpperCase())) {
                            Utility.showAlert(this, "Codice QR non valido!");
                        } else {
                            // The read is reported with a fire-and-forget GET; the page goes back
                            // and the success alert shows at once, without waiting for the
                            // server's reply.
                            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    Utility.sendRequestGet("http://qr3.eventportal.example/QRRead.ashx?IdUser=" + getQuavovelContext().getApplicationData().ID_USER() + "&IdEvento=" + getQuavovelContext().getApplicationData().ID_EVENTO() + "&QR=" + data + "&QUAVOVEL_LOGGED_USER=" + getQuavovelContext().getApplicationData().USER());
                                    return null;
                                }
                            };
                            task.execute(new Void[0]);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.goBack();
                                    Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
                                }
                            });
                        }
                    } else if (getQuavovelContext().getApplicationData().ID_EVENTO() == 414) {
                        // Same flow as the branch above, sent to a different endpoint host.
                        final String data = intent.getStringExtra("data");
                        String filtro = intent.getStringExtra("filtro");
                        if (filtro != null && !data.equalsIgnoreCase(filtro) && !data.toUpperCase().contains(filtro.toUpperCase())) {
                            Utility.showAlert(this, "Codice QR non valido!");
                        } else {
                            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    Utility.sendRequestGet("http://qr1.eventportal.example/QRRead.ashx?IdUser=" + getQuavovelContext().getApplicationData().ID_USER() + "&IdEvento=" + getQuavovelContext().getApplicationData().ID_EVENTO() + "&QR=" + data + "&QUAVOVEL_LOGGED_USER=" + getQuavovelContext().getApplicationData().USER());
                                    return null;
                                }
                            };
                            task.execute(new Void[0]);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.goBack();
                                    Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
                                }
                            });
                        }
                    } else if (getQuavovelContext().getApplicationData().ID_EVENTO() == 437) {
                        final String data = intent.getStringExtra("data");
                        String filtro = intent.getStringExtra("filtro");
                        if (filtro != null && !data.equalsIgnoreCase(filtro) && !data.toUpperCase().contains(filtro.toUpperCase())) {
                            Utility.showAlert(this, "Codice QR non valido!");
                        } else {
                            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    Utility.sendRequestGet("http://qr2.eventportal.example/QRRead.ashx?IdUser=" + getQuavovelContext().getApplicationData().ID_USER() + "&IdEvento=" + getQuavovelContext().getApplicationData().ID_EVENTO() + "&QR=" + data + "&QUAVOVEL_LOGGED_USER=" + getQuavovelContext().getApplicationData().USER());
                                    return null;
                                }
                            };
                            task.execute(new Void[0]);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.goBack();
                                    Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
                                }
                            });
                        }
                    } else if (getQuavovelContext().getApplicationData().ID_EVENTO() == 417) {
                        String qrCode = intent.getStringExtra("data");
                        String filtro = intent.getStringExtra("filtro");

                        // Event 417 validates the code on the server. The callbacks may arrive off
                        // the UI thread, so both post their alert with runOnUiThread, and a true
                        // result reloads the page to show the new state.
                        IoUtils.sendGamificationQRCode(getQuavovelContext(), filtro, qrCode, new AsyncCallback<Boolean>() {
                            @Override
                            public void done(final Boolean result) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ( result ) {
                                            Utility.showAlert(HtmlActivity.this, R.string.qr_code_successfully_read);
                                            webView.reload();
                                        }
                                        else {
                                            Utility.showAlert(HtmlActivity.this, R.string.invalid_qr_code);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void error(Exception exc) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utility.showAlert(HtmlActivity.this, R.string.invalid_qr_code);
                                    }
                                });
                            }
                        });
                    } else if (getQuavovelContext().getApplicationData().ID_EVENTO() == 357) {
                        // Event 357 builds the check URL from the scanned text and the user id and
                        // asks the handler for a target page.
                        String qrCode = intent.getStringExtra("data");

                        String url = "http://webapp.eventportal.example/357FirstStop/handler/checkqr.ashx";
                        url += "?qrCode=" + qrCode;
                        url += "&QUAVOVEL_LOGGED_USER_ID=" + getQuavovelContext().getApplicationData().ID_USER();
                        
                        new AsyncTask<String, String, String>() {
                            @Override
                            protected String doInBackground(String... params) {
                                // Returns the 'url' field only on HTTP 200 with status 'ok'. An
                                // 'error' field becomes a toast, and every other outcome,
                                // exceptions included, returns an empty string.
                                try {
                                    Request request = new Request.Builder().url(params[0]).build();
                                    OkHttpClient client = ServiceFactory.getHttpClient();
                                    Response response =  client.newCall(request).execute();
                                    if (response.code() == 200) {
                                        String jsonResponse = response.body().string();
                                        JSONObject json = new JSONObject(jsonResponse);
                                        if (json.has("status") && json.getString("status").equalsIgnoreCase("ok") && json.has("url")) {
                                            return json.getString("url");
                                        }
                                        if (json.has("error")) {
                                            final String finalError = json.getString("error");
                                            HtmlActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utility.showToast(HtmlActivity.this, finalError);
                                                }
                                            });
                                        }
                                    }
                                }
                                catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                                return "";
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                // A non-empty URL opens a new HtmlActivity with CLEAR_TOP, copying
                                // the header, back-button and toolbar-position extras so the page
                                // looks the same.
                                if ( s != null && !s.isEmpty() ) {
                                    Intent currentIntent = getIntent();
                                    Intent newIntent = new Intent(HtmlActivity.this, HtmlActivity.class);
                                    newIntent.putExtra(HtmlActivity.URL, s);
                                    newIntent.putExtra("MOSTRA_HEADER", currentIntent.getBooleanExtra("MOSTRA_HEADER", false));
                                    if (currentIntent.hasExtra("BACK_BUTTON_VISIBLE")) {
                                        newIntent.putExtra("BACK_BUTTON_VISIBLE", currentIntent.getStringExtra("BACK_BUTTON_VISIBLE"));
                                    }
                                    if (currentIntent.hasExtra(PARAM_TOOLBAR_POSITION)) {
                                        newIntent.putExtra(PARAM_TOOLBAR_POSITION, currentIntent.getStringExtra(PARAM_TOOLBAR_POSITION));
                                    }
                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(newIntent);
                                }
                            }
                        }.execute(url);
                    } else {
                        // Other events treat the scanned text as a URL and append the standard
                        // parameters it lacks. Example: 'h/p' becomes
                        // 'h/p?QUAVOVEL_LOGGED_USER=u&QUAVOVEL_LOGGED_USER_ID=7&QUAVOVEL_DEVICE_LANGUAGE=..&IdEvento=..&UDID=..'.
                        // The checks are plain substring tests, so a URL holding
                        // QUAVOVEL_LOGGED_USER_ID also counts as holding QUAVOVEL_LOGGED_USER.
                        String newUrl = intent.getStringExtra("data");
                        String params = "";
                        if (!newUrl.contains("QUAVOVEL_LOGGED_USER"))
                            params += "QUAVOVEL_LOGGED_USER=" + getQuavovelContext().getApplicationData().USER();
                        if (!newUrl.contains("QUAVOVEL_LOGGED_USER_ID"))
                            params += "&QUAVOVEL_LOGGED_USER_ID=" + getQuavovelContext().getApplicationData().ID_USER();
                        if (!newUrl.contains("QUAVOVEL_DEVICE_LANGUAGE"))
                            params += "&QUAVOVEL_DEVICE_LANGUAGE=" + getQuavovelContext().getApplicationData().LINGUA;
                        if (!newUrl.contains("IdEvento"))
                            params += "&IdEvento=" + getQuavovelContext().getApplicationData().ID_EVENTO();
                        if (!newUrl.contains("UDID"))
                            params += "&UDID=" + Utility.getDeviceId(getQuavovelContext());
                        if (newUrl.contains("?"))
                            newUrl += "&" + params;
                        else
                            newUrl += "?" + params;

                        // The current load is stopped first so only the new URL is loading.
                        webView.stopLoading();
                        webView.loadUrl(newUrl);
                    }
                    break;
                // Other codes, including 104 from the scan link in the web client, go to the
                // parent.
                default:
                    super.onActivityResult(requestCode, resultCode, intent);
                    break;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    /**
     * Attiva o disattiva la toolbar html e se presente il parametro {@link #PARAM_TOOLBAR_POSITION}
     * imposta la giusta posizione della toolbar.
     */
    private void buildToolbarHtml() {
        // Called from onCreate and again from updateUI, so each step must be repeatable: rules are
        // cleared before new ones are added, and the buttons are looked up again. A layout without
        // the toolbar leaves everything untouched.
        LinearLayout toolbar = findViewById(R.id.toolbar_html);
        if(toolbar == null) return;

        // HIDE_HTML_TOOLBAR hides the toolbar without touching toolbarHtmlEnabled, which keeps its
        // earlier value, false on the first run.
        Intent intent = getIntent();

        //caso 1: nascondi completamente la toolbar
        if(intent.getBooleanExtra("HIDE_HTML_TOOLBAR",false))
            toolbar.setVisibility(View.GONE);
        else {
            // TOOLBAR_POSITION 'none' hides the toolbar, 'top' and 'bottom' place it, and a
            // missing value means bottom; any other string sets up the buttons but changes no
            // layout rules.
            String toolbarPosition = intent.getStringExtra(HtmlActivity.PARAM_TOOLBAR_POSITION);
            //imposta la posizione di default
            if(toolbarPosition == null) toolbarPosition = "bottom";
            toolbarHtmlEnabled = true;
            if(toolbarPosition.equalsIgnoreCase("none")) {
                toolbar.setVisibility(View.GONE);
                toolbarHtmlEnabled = false;
            } else {
                historyBackButton = toolbar.findViewById(R.id.history_back_button);
                historyNextButton = toolbar.findViewById(R.id.history_next_button);
                pageRefreshButton = toolbar.findViewById(R.id.page_refresh_button);
                // Back and forward start hidden; onPageFinished shows them once history exists.
                setIconEnabled(historyBackButton, false);
                setIconEnabled(historyNextButton, false);

                //-- Imposta il colore del tema
                pageRefreshButton.setTextColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()));
                historyBackButton.setTextColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()));
                historyNextButton.setTextColor(ThemeSettings.ActionBar.textColor(getQuavovelContext()));

                //Eccoci con la magia di settaggio della posizione

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();
                RelativeLayout.LayoutParams paramsWebView = (RelativeLayout.LayoutParams)webView.getLayoutParams();

                toolbar.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getQuavovelContext()));
                
                if(toolbarPosition.equalsIgnoreCase("top")) {
                    // removeRule exists from API 17; on older versions, addRule with anchor 0
                    // clears the rule instead. For top, the toolbar sits under the action bar and
                    // the web view under the toolbar.
                    if (Build.VERSION.SDK_INT > 16) {
                        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        paramsWebView.removeRule(RelativeLayout.ABOVE);
                    }
                    else {
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        paramsWebView.addRule(RelativeLayout.ABOVE, 0);
                    }
                    params.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
                    paramsWebView.addRule(RelativeLayout.BELOW, R.id.toolbar_html);
                }
                else if(toolbarPosition.equalsIgnoreCase("bottom")) {
                    // For bottom, the toolbar is pinned to the parent's bottom edge, and the web
                    // view sits between the action bar and the toolbar.
                    if (Build.VERSION.SDK_INT > 16) {
                        params.removeRule(RelativeLayout.BELOW);
                    }
                    else {
                        params.addRule(RelativeLayout.BELOW, 0);
                    }
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    paramsWebView.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
                    paramsWebView.addRule(RelativeLayout.ABOVE, R.id.toolbar_html);
                }

            }
        }
    }

    /**
     * Rebuilds the toolbar after the parent refreshes the UI, so theme colors and position are
     * applied again.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        buildToolbarHtml();
    }

    /**
     * Back is resolved in priority order: OPEN_HOME_ON_BACK, the landscape case of event 453,
     * leaving full-screen video, returning home after login, dropping an ID_P parameter, and only
     * then the parent's default.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().hasExtra("OPEN_HOME_ON_BACK")) {
            List<Funzione> homeRes = getApplicationData().findFunzioniHome();
            // With a single home function, back opens it directly. A function with one object type
            // opens that type, and the statistic uses the Id of its first object, 0 if absent or
            // not a Long; otherwise the function's list opens. With zero or several functions,
            // HomeActivity starts in a cleared task.
            if (homeRes.size() == 1) {
                Intent intent;
                TipoOggetto toFirst = null;
                Statistica stat;
                Funzione f = homeRes.get(0);


                //avvia direttamente la funzione
                if(f.getTipiOggetto() != null && f.getTipiOggetto().size() == 1) {
                    toFirst = (TipoOggetto) f.getTipiOggetto().get(0);
                    intent = DeaActivity.createIntentForTO(tracker, this, toFirst);
                    Long idOggetto = 0L;
                    try {
                        idOggetto = (Long) ((Map) toFirst.getOggetti().get(0)).get("Id");
                    } catch (Exception e) {

                    }
                    stat = new Statistica((Quavovel) getApplicationContext(), idOggetto, StatsManager.StatsType.FUNZIONE, (long) 0, StatsManager.StatsType.HOME);
                } else {
                    intent = new Intent(this, TipoOggettoListaActivity.class);
                    intent.putExtra("IdFunzione", f.getId());
                    stat = new Statistica((Quavovel) getApplicationContext(), f.getId(), StatsManager.StatsType.FUNZIONE, (long) 0, StatsManager.StatsType.HOME);
                }

                DeaActivity.avviaActivity(this, stat, toFirst, intent);

            } else {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else if (getQuavovelContext().getApplicationData().ID_EVENTO() == 453 && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            // For event 453 in landscape, back only returns to portrait, so the first press undoes
            // a rotate() call from the page.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (inCustomView()) {
                hideCustomView();
            } else {
                if (getIntent().getBooleanExtra("fromLogin", false)) {
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // rimuove il parametro ID_P dall'url corrente e ricarica la pagina
                    if ( currentUrl.contains("ID_P=") ) {
                        // Strips the ID_P value taken from the intent in either query position and
                        // reloads. Example: with ID_P=12, a URL ending in '?a=1&ID_P=12' loads
                        // ending in '?a=1'.
                        long idp = getIntent().getLongExtra("ID_P", 0L);
                        currentUrl = currentUrl.replace("&ID_P="+idp, "");
                        currentUrl = currentUrl.replace("?ID_P="+idp, "");
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // pauseTimers and resumeTimers act on every WebView in the process, so they are paired
        // with this activity's pause and resume.
        webView.onResume();
        webView.resumeTimers();
        super.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // The WebView is detached from its parent before destroy. Failures there, such as a
        // missing parent, are ignored, so destroy is still reached.
        try {
            ((ViewGroup) webView.getParent()).removeView(webView);
        } catch (Exception e) {

        }

        try {
            webView.removeAllViews();
        } catch (Exception e) {
        }

        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving full-screen when the activity stops hands the video view back through its
        // callback and restores the web view.
        if (inCustomView()) {
            hideCustomView();
        }
    }

    /**
     * Chrome client for file inputs, console logging, full-screen video, JavaScript alerts and the
     * default video poster.
     */
    class MyWebChromeClient extends WebChromeClient {

        /**
         * Stores the params and callback so the chooser can resume after the permission prompt. On
         * API 23+ without CAMERA it asks for camera and storage first; otherwise it opens the
         * chooser at once. Returning true tells the WebView the app now owns the callback and will
         * answer it.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            mFileChooserParams = fileChooserParams;
            mFilePathCallback = filePathCallback;
            if(Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_CAMERA_REQUEST_CODE);
            } else {
                doOpenFileInput();
            }
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("MyApplication", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * A second full-screen request while one is showing is refused by calling its callback at
         * once. Otherwise the web view is hidden, the video view fills customViewContainer, and
         * orientation is unlocked so the video can play in landscape.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;

            webView.setVisibility(View.GONE);

            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        /**
         * Reverses onShowCustomView: it tells the player the view was hidden and clears
         * mCustomView, so inCustomView turns false, then locks the screen back to portrait. A call
         * with nothing shown does nothing.
         */
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (mCustomView == null) {
                return;
            }

            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            customViewContainer.removeView(mCustomView);
            customViewCallback.onCustomViewHidden();

            mCustomView = null;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        /**
         * Shows page alerts as app dialogs; returning true makes the WebView wait until the dialog
         * button confirms the JsResult, so the page's alert call does not return before that.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Utility.showAlert(view.getContext(), getString(R.string.app_name), message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            return true;
        }

        /**
         * Supplies the app icon as the poster shown before a video starts.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            return BitmapFactory.decodeResource(getResources(), R.drawable.icona_default);
        }

    }

    /**
     * Richiama l'activity di InputFile che permette la selezione di foto/filmati.
     *
     * @param fileUploadCallback Callback a cui restituire i file selezionati
     * @param acceptedType       Tipo accettato.
     */
    protected void openFileInput(final ValueCallback<Uri[]> fileUploadCallback,
                                 final String acceptedType) {

        if(fileUploadCallback == null) return;
        this.fileUploadCallback = fileUploadCallback;
        AlertDialog.Builder mainAlert = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(false);
        if (acceptedType.toLowerCase().contains("image")) {
            mainAlert.setMessage(R.string.foto_mode)
                    .setPositiveButton(R.string.scatta, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            takePhoto();
                        }
                    });
        } else if (acceptedType.toLowerCase().contains("video")) {
            mainAlert.setMessage(R.string.video_mode)
                    .setPositiveButton(R.string.registra, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            takeVideo();
                        }
                    });
        }

        mainAlert.setNeutralButton(R.string.gallery, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                pickMedia(acceptedType);
            }
        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (HtmlActivity.this.fileUploadCallback != null) {
                            HtmlActivity.this.fileUploadCallback.onReceiveValue(null);
                            HtmlActivity.this.fileUploadCallback = null;
                        }
                    }
                });
        mainAlert.show();
    }

    /**
     * Creates an empty file named 'JPEG_<yyyyMMdd_HHmmss>_<random digits>.jpg' in Pictures under
     * the external cache dir, creating that folder if needed. It records the path in
     * currentPhotoPath for onActivityResult, and an IOException reaches the caller.
     */
    private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = new File(getExternalCacheDir(), "Pictures");
            if (!storageDir.exists()) storageDir.mkdirs();
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            // Save the path for use in onActivityResult
            currentPhotoPath = image.getAbsolutePath();
            return image;
        }

    /**
     * Richiama la fotocamera in modalità scatto foto per selezionare la foto da inviare.
     */
    private void takePhoto() {
        // Starts the camera only if an app can handle the capture intent and the target file was
        // created; otherwise nothing starts.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes to a FileProvider Uri whose authority is the package name,
                // so the provider has to be declared with that authority.
                Uri photoURI = FileProvider.getUriForFile(getBaseContext(),
                        getPackageName(), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL);
            }
        }
    }

    /**
     * Richiama la fotocamera in modalità registrazione video per selezionare il video da inviare.
     */
    private void takeVideo() {
        // Video capture reports its result under REQUEST_CODE_FOR_MEDIA, the same path as a
        // gallery pick.
        Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(i, REQUEST_CODE_FOR_MEDIA);
        }
    }

    /**
     * Apre la lista delle cartelle per selezionare media.
     *
     * @param acceptedType Tipoo conteentito.
     */
    private void pickMedia(String acceptedType) {
        // The MIME type from the page's accept attribute filters what the chooser offers.
        Intent chooseFile = new Intent();
        chooseFile.setType(acceptedType);
        chooseFile.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(
                Intent.createChooser(chooseFile, "Select"),
                REQUEST_CODE_FOR_MEDIA);
    }

    /**
     * Indica se ci troviamo in fullscreen mode
     *
     * @return {@code true} if is in full screen mode
     * {@code false} otherwise.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Esce dalla visualizzazione a schermo intero.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Stashed by onShowFileChooser so that doOpenFileInput can run later, after
     * onRequestPermissionsResult.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    WebChromeClient.FileChooserParams mFileChooserParams;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void doOpenFileInput() {
        try {
            // Only the first accept type is used; an empty array or any other failure is
            // swallowed, and then no dialog opens.
            final String acceptTypes = mFileChooserParams.getAcceptTypes()[0];
            openFileInput(mFilePathCallback, acceptTypes);
        } catch(Throwable e) { ; }

    }
    
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Opens the chooser only if every permission was granted, and an empty grant array leaves
        // success true. On refusal the pending callback gets null, so the page can open a chooser
        // again.
        if(requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            boolean success = true;
            for(int g: grantResults) success = success && g == PackageManager.PERMISSION_GRANTED ? true : false;
            if(success) doOpenFileInput();
            else if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
        }
    }

    /**
     * Handles navigation. Each URL passed to shouldOverrideUrlLoading is either handed to another
     * activity or app, or loaded by hand after buildQueryString, and the method returns true on
     * every path. The page events also drive the wait dialog, the toolbar buttons and currentUrl.
     */
    class CustomWebViewClient extends WebViewClient {
        private HtmlActivity act;
        /**
         * Read in onPageFinished from a page with auth_type=1 and used for PDF downloads in the
         * EVT_BBR branch; it is null until then.
         */
        private String cookie;
        public CustomWebViewClient(HtmlActivity act) {
            this.act = act;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Accepting the privacy page records consent. It then restarts at the splash screen in
            // a new task, or opens the activity named by the clazz extra; a class that cannot be
            // loaded falls back to the splash screen.
            if ( url.toLowerCase().contains("privacyaccepted.aspx") ) {
                Preferences.instance(HtmlActivity.this).privacyAgreed(true);
                String clazz = getIntent().getStringExtra("clazz");
                if ( clazz == null || clazz.isEmpty() ) {
                    Intent intent = new Intent(getBaseContext(), SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else {
                    try {
                        Intent intent = new Intent(getBaseContext(), Class.forName(clazz));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    catch (Exception exc) {
                        Intent intent = new Intent(getBaseContext(), SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
                return true;
            }

            // APK links are downloaded with the auth cookie off the UI thread and handed to the
            // system viewer.
            if (url.toLowerCase().endsWith(".apk")) {
                final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String authCookie = Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE");
                            final File file = IoUtils.saveFileToSdCard(getQuavovelContext(), url, authCookie);
                            prd.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(file), Utility.getContentType(file.getName()));
                                    startActivity(intent);
                                }
                            });

                        } catch (Exception e) {
                            prd.dismiss();

                            e.printStackTrace();
                        }
                    }
                }).start();
                return true;
            } else if (url.toLowerCase().contains("//applink.example/")) {
                // App links, and below them any link clicked on the sedi.get.aspx page, open
                // outside the app through ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.toLowerCase().startsWith("mailto:")) {
                // The whole URL is lower-cased before 'mailto:' is removed, so 'mailto:ABC' yields
                // 'abc' as the recipient.
                String mail = url.toLowerCase().replace("mailto:", "");
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("*/*");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mail});
                startActivity(Intent.createChooser(emailIntent, getString(R.string.email)));
                return true;
            } else if (url.toLowerCase().startsWith("sms:")) {
                // Example: 'sms:12345' composes a message to '12345' with an empty body.
                String phone = url.replace("sms:", "");
                Utility.composeMessage(HtmlActivity.this, "", phone);
                return true;
            } else if (view.getUrl() != null && view.getUrl().toLowerCase().contains("//news.eventportal.example/sedi.get.aspx")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.toLowerCase().contains("://m.eventportal.example/oggetto.asp?idoggetto=")) {
                // Object links on the .asp page open the scanner with request code 104, which
                // onActivityResult passes to the parent.
                Intent intent = new Intent(act, CaptureActivity.class);
                startActivityForResult(intent, 104);
                return true;

                // Modifica filtro qr x oggetto
            } else if (url.toLowerCase().contains("://m.eventportal.example/oggetto.aspx?idoggetto=")
                    || url.toLowerCase().contains("://m.eventportal.example/oggetto.asp?idoggetto=")) {

                // Reads IdOggetto and filtro from the query, ignoring the case of the names; a
                // malformed pair stops the scan of the rest. Example: '?IdOggetto=42&filtro=ABC'
                // gives 42 and 'ABC'. Without a positive id, the link falls through to the checks
                // below.
                String filtro = null;
                long idoggetto = 0;
                try {
                    String[] pars = new URL(url).getQuery().split("&");
                    for (String p : pars) {
                        try {
                            String[] v = p.split("=");
                            if (v[0].equalsIgnoreCase("IdOggetto")) {
                                idoggetto = Long.parseLong(v[1]);
                            }
                            if (v[0].equalsIgnoreCase("filtro")) {
                                filtro = v[1];
                            }


                        } catch (Exception k) {
                            break;
                        }
                    }

                } catch (Exception e) {
                }
                System.out.println("--------PARS---------");
                Log.i("QR__", "FILTRO:" + filtro + " IDOGGETTO:" + idoggetto);
                System.out.println("--------PARS---------");
                if (idoggetto > 0) {
                    Intent intent = new Intent(HtmlActivity.this, CaptureActivity.class);

                    // Without a filter in the link, the object's stored Filtro is passed to the
                    // scanner; if the object is not found, no filter is sent and the filter check
                    // in onActivityResult passes.
                    if (filtro == null) {
                        //estraggo il filtro se presente
                        Map oggetto = getQuavovelContext().getApplicationData().findOggetto(idoggetto);
                        if (oggetto != null) {
                            filtro = "" + oggetto.get("Filtro");
                            intent.putExtra("filtro", filtro);
                        }
                    } else
                        intent.putExtra("filtro", filtro);

                    startActivityForResult(intent, 101);
                    return true;
                }
            }
            // Outside EVT_BBR, PDF links go to PdfViewerActivity as they are. For EVT_BBR the file
            // is downloaded with the cookie captured in onPageFinished and opened by an external
            // viewer.
            if (Utility.isUrlPdf(url)) {
                if (getQuavovelContext().getApplicationData().ID_EVENTO() != getConfigConstants().EVT_BBR) {
                    Intent intent = new Intent(getBaseContext(), PdfViewerActivity.class);
                    intent.putExtra("pdf", url);
                    intent.putExtra("titolo", "PDF");
                    startActivity(intent);
                    return true;
                } else {


                    final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final File file = url.startsWith("http") ? IoUtils.saveFileToSdCard(getQuavovelContext(), url, cookie) : IoUtils.saveFileToSdCard(getQuavovelContext(), ApplicationData_V2.PUBLIC_PAHT_URL + url, cookie);
                                prd.dismiss();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.fromFile(file), Utility.getContentType(file.getName()));
                                        startActivity(intent);
                                    }
                                });

                            } catch (Exception e) {
                                prd.dismiss();
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    return true;
                }


            } else if (url.toLowerCase().startsWith("http://m.eventportal.example/profilo.asp?idoggetto=")) {
                // A profile link for the logged user's own id opens ProfileActivity, and any other
                // id opens ViewProfileActivity, except for event 426 where it opens nothing. The
                // link is consumed either way.
                Intent intent = null;
                //Parsing
                Uri uri = Uri.parse(url);
                String idoggettoTemp = uri.getQueryParameter("idoggetto");
                if (idoggettoTemp != null && !idoggettoTemp.isEmpty()) {
                    long idoggetto = Long.parseLong(idoggettoTemp);
                    if (idoggetto == getQuavovelContext().getApplicationData().ID_USER()) {
                        //Dobbiamo aprire il profilio
                        intent = new Intent(HtmlActivity.this, ProfileActivity.class);
                    } else {

                        if(getQuavovelContext().getApplicationData().ID_EVENTO() != 426) {
                            intent = new Intent(HtmlActivity.this, ViewProfileActivity.class);
                            intent.putExtra("idm", Long.parseLong(idoggettoTemp));
                            intent.putExtra("IS_NEW_CONTACT", false);
                        }
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            } else if(url.contains("eventportal.example/social")) {
                // Social links skip the image and video checks and go straight to the scheme
                // checks and the final load.
                ;
            }
            else {
                // An image link opens ImageViewActivity but does not return, so it goes on to the
                // checks below and, unless one matches, is also loaded in the web view.
                if (Utility.isUrlImage(url)) {
                    Intent intent = new Intent(HtmlActivity.this, ImageViewActivity.class);
                    intent.putExtra("image", url);
                    startActivity(intent);
                }

                if (Utility.isUrlVideo(url)) {
                    Intent intent = new Intent(HtmlActivity.this, VideoActivity.class);
                    intent.putExtra("urlVideo", url);
                    startActivity(intent);
                    return true;
                }
            }

            // Store links open in the store app.
            if (url.toLowerCase().startsWith("market://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            // handle intent://
            if (url.toLowerCase().startsWith("intent://") && url.toLowerCase().contains("package=")) {
                int p1 = url.indexOf("package=") + 8;
                int p2 = url.indexOf(";", p1);
                String pack = url.substring(p1, p2);
                Intent intent = getPackageManager().getLaunchIntentForPackage(pack);
                if ( intent==null ) {
                    String uri = "market://details?id="+pack;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                }
                startActivity(intent);
                return true;
            }
            if(url.startsWith("quavovel" + getQuavovelContext().getApplicationData().ID_EVENTO() + "://")) {
                Uri uri = Uri.parse(url);
                String command = "";
                if(uri != null) {
                    command = uri.getHost();
                }
                switch (command) {
                    case "networking": {
                        Intent intent = new Intent(HtmlActivity.this, NetworkingActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case "oggetto":
                        try {
                            String idOggetto = uri.getPath();
                            idOggetto = idOggetto.replace("/", "");
                            long IdOggetto = Long.parseLong(idOggetto);
                            if(IdOggetto > 0) {
                                Intent intent = new Intent(HtmlActivity.this, OggettoActivity.class);
                                intent.putExtra("IdOggetto", IdOggetto);
                                startActivity(intent);
                            }
                        } catch (Exception e) {

                        }
                        break;

                    case "funzione":
                        try {
                            String idFunzione = uri.getPath();
                            idFunzione = idFunzione.replace("/", "");
                            long IdFunzione = Long.parseLong(idFunzione);
                            Funzione funz = getQuavovelContext().getApplicationData().findFunzione(IdFunzione);
                            if (funz != null) {
                                Intent intent = createIntentForToFromFunzione(funz);
                                startActivity(intent);
                            }
                        } catch (Exception e) {

                        }
                        break;
                    case "tipooggetto":
                        try {
                            String idTO = uri.getPath();
                            idTO = idTO.replace("/", "");
                            long IdTO = Long.parseLong(idTO);
                            TipoOggetto to = getQuavovelContext().getApplicationData().findTipoOggetto(IdTO);
                            if (to != null) {
                                Intent intent = DeaActivity.createIntentForTO(tracker, HtmlActivity.this, to);
                                DeaActivity.avviaActivity(act, HtmlActivity.this.stat, to, intent);
                            }
                        } catch (Exception e) {

                        }
                        break;
                    case "instagram":
                        // Downloads the image named by the 'image' query parameter off the UI
                        // thread and offers it to share targets through a FileProvider Uri;
                        // download errors are dropped.
                        final String imageUrl = uri.getQueryParameter("image");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String fname = IoUtils.getFileName(getQuavovelContext(), imageUrl);
                                    final File imageFile = IoUtils.downloadFile(getQuavovelContext(), imageUrl, new File(fname));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("image/*");
                                            Uri contentUri = FileProvider.getUriForFile(getQuavovelContext(), getPackageName(), imageFile);
                                            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                            startActivity(Intent.createChooser(intent, ""));

                                        }
                                    });
                                } catch (Exception e) { ; }
                            }
                        }).start();
                        break;
                }
                return true;
            } else {
                // Any other URL loads in this web view after the same parameter rewrite as the
                // first page, and currentUrl and the filter button follow it at once.
                String urlToOpen = buildQueryString(url);

                view.loadUrl(urlToOpen);
                currentUrl = urlToOpen;
                updateUpoState();
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A page loaded with auth_type=1 sets the session cookie used by later PDF downloads.
            if(url.contains("auth_type=1")) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookie = cookieManager.getCookie(url);
            }
            super.onPageFinished(view, url);
            // Back and forward icons follow the WebView's history after each page.
            setIconEnabled(historyBackButton, view.canGoBack());
            setIconEnabled(historyNextButton, view.canGoForward());

            currentUrl = url;
            updateUpoState();

            // clear webview history when:
            // - is isModuloSocial
            // - ID_P param is present into intent
            // - the current url has no ID_P param
            if ( getIntent().getBooleanExtra("isModuloSocial", false) && getIntent().hasExtra("ID_P") ) {
                // For social pages opened with an ID_P extra, history is cleared once the URL no
                // longer carries ID_P, so back cannot return to the page that had it.
                if ( currentUrl.contains("ID_P=") == false ) {
                    webView.clearHistory();
                }
            }

            // Dismissing and nulling the dialog lets the next onPageStarted show a fresh one; a
            // failed dismiss, such as after the window is gone, is ignored.
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    ;
                }
                progressDialog = null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A dialog is created only when none is showing, so redirects and the dialog opened at
            // the end of onCreate do not stack.
            if(progressDialog == null) progressDialog = Utility.showWaitDialog(act, true);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            // Both error callbacks keep the WebView's default handling, which for SSL errors
            // cancels the load.
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * The share button is never shown in this activity.
     */
    @Override
    protected boolean showShareButton() {
        return false;
    }

    /**
     * Interfaccia JavaScript esposta come "AndroidWrapper":
     * permette alla pagina di ruotare lo schermo.
     */
    private class AndroidJsWrapperMediolanum {
        Context ctx;

        AndroidJsWrapperMediolanum(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * Called from page JavaScript as AndroidWrapper.rotate(); it switches between sensor
         * landscape and portrait based on the current orientation, and onBackPressed undoes the
         * landscape state for the same event.
         */
        @JavascriptInterface
        public void rotate() {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
