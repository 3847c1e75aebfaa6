package com.raltalix.quavovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltalix.quavovel.activities.DeaActivity;
import com.raltalix.quavovel.activities.HtmlActivity;
import com.raltalix.quavovel.activities.ImageViewActivity;
import com.raltalix.quavovel.activities.NetworkingActivity;
import com.raltalix.quavovel.activities.OggettoActivity;
import com.raltalix.quavovel.activities.PdfViewerActivity;
import com.raltalix.quavovel.activities.TipoOggettoListaActivity;
import com.raltalix.quavovel.activities.VideoActivity;
import com.raltalix.quavovel.activities.ViewProfileActivity;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserAgenda;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.Oggetto;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.adapters.TypefacedDynamicAdapter;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Static helpers shared by the app: device id, versions, preferences, export addresses, images,
 * push channels and small string/date/file utilities.
 */
public class Utility {

    /**
     * Changing this key makes every install create, and report, a new device id.
     */
    private static final String DEVICE_ID_KEY = "__DEVICE_ID__";

    private static Point displaySize;

    //region [ Device and app ]

    /**
     * Creates the device id once (a random UUID) and keeps it in the preferences.
     */
    public static String buildDeviceId(Context context) {
        // A missing key reads as "", so the first call creates the id and later calls return the
        // same one.
        String id = loadUserPreference(context, DEVICE_ID_KEY);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            saveUserPreference(context, DEVICE_ID_KEY, id);
        }
        return id;
    }

    /**
     * Same as buildDeviceId: it also creates the id when it is missing.
     */
    public static String getDeviceId(Context context) {
        return buildDeviceId(context);
    }

    /**
     * null when the package manager throws.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The version name, "" when unknown.
     */
    public static String getAppVersion(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Version name and build number, e.g. "1.0 (1)".
     */
    public static String getAppFullVersion(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null)
            return "";
        // Example: versionName "2.3" and versionCode 45 give "2.3 (45)".
        return (info.versionName == null ? "" : info.versionName) + " (" + info.versionCode + ")";
    }

    /**
     * The screen size; with a null activity, the last size measured or the default display's.
     */
    public static Point getDisplaySize(Activity activity) {
        // The size is kept in a static field so that later calls without an activity reuse it.
        if (activity != null) {
            Point p = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(p);
            displaySize = p;
        }
        if (displaySize == null) {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            return new Point(dm.widthPixels, dm.heightPixels);
        }
        // A copy is returned so that a caller changing x or y leaves the stored size alone.
        return new Point(displaySize);
    }
    //endregion

    //region [ Preferences ]

    /**
     * Reads a string stored encrypted in the app's preferences, as Preferences does; "" when the
     * key is missing or blank.
     */
    public static String loadUserPreference(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(ApplicationData_V2.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Stored values are Base64 text of IoUtils-encrypted bytes, and blank means unset. A value
        // that fails to decode or decrypt throws IllegalArgumentException instead of reading as
        // "".
        String value = sp.getString(key, "");
        if (value == null || value.trim().isEmpty())
            return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtils.decrypt(new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)), out);
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Stores a string encrypted, in the format read by loadUserPreference and Preferences.
     */
    public static void saveUserPreference(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(ApplicationData_V2.PREFERENCE_NAME, Context.MODE_PRIVATE);
        try {
            // Null or blank values are stored without encryption and read back as "". A null value
            // removes the key.
            if (value != null && !value.trim().isEmpty()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                IoUtils.encrypt(new ByteArrayInputStream(value.getBytes("UTF-8")), out);
                value = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
            }
            // apply() writes in the background. The new value is visible to reads in this process
            // at once.
            sp.edit().putString(key, value).apply();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
    //endregion

    //region [ Server ]

    /**
     * Address of an Export.ashx request: device, parser release, event, language and type, plus
     * the extra parameters; values are URL encoded.
     */
    public static String buildExportUrl(Quavovel quavovel, int releaseParserEngine, String tipo, Map<String, String> extraParams) {
        // LinkedHashMap keeps the parameters in insertion order. An extra parameter with a fixed
        // name replaces that value but keeps its position.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("TypeDevice", "Android");
        parameters.put("ReleaseParserEngine", String.valueOf(releaseParserEngine));
        parameters.put("IdEvento", String.valueOf(quavovel.getApplicationData().ID_EVENTO()));
        parameters.put("Tipo", tipo);
        parameters.put("Lingua", quavovel.getApplicationData().LINGUA);
        if (extraParams != null)
            parameters.putAll(extraParams);

        // Example: tipo "A B" with no extras gives BASE_URL +
        // "Export.ashx?TypeDevice=Android&ReleaseParserEngine=...&Tipo=A+B&Lingua=...". Names are
        // not encoded.
        StringBuilder url = new StringBuilder(ApplicationData_V2.BASE_URL).append("Export.ashx");
        char sep = '?';
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            url.append(sep).append(entry.getKey()).append('=').append(encode(entry.getValue()));
            sep = '&';
        }
        return url.toString();
    }

    /**
     * null becomes "". On an encoding failure the raw value is used.
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Blocking GET; returns the body. A network failure or an error answer throws an unchecked
     * exception (HtmlActivity calls it from background tasks without a catch).
     */
    public static String sendRequestGet(String url) {
        // A malformed url throws IllegalArgumentException here, outside the IOException handling.
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = ServiceFactory.getHttpClient().newCall(request).execute();
            try {
                // An error answer becomes an exception, so callers never receive an error page as
                // the body.
                if (!response.isSuccessful())
                    throw new IOException("HTTP " + response.code() + " for " + url);
                return response.body().string();
            } finally {
                // The body is read before the close in finally, which releases the connection on
                // every path.
                response.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Push channels of this device: the event, the event in the app language, each of the
     * user's groups and the user.
     */
    public static List<String> buildPushChannel(Context context) {
        // The application context must be a Quavovel; any other throws ClassCastException.
        ApplicationData_V2 data = ((Quavovel) context.getApplicationContext()).getApplicationData();
        List<String> channels = new ArrayList<String>();
        // Example: event 12, language "it", groups "3, 7", user 45 give EVT_12, EVT_12_it,
        // EVT_12_GRP_3, EVT_12_GRP_7, EVT_12_USR_45, in that order. Empty entries such as in
        // "3,,7" are skipped.
        String evt = "EVT_" + data.ID_EVENTO();
        channels.add(evt);
        if (data.LINGUA != null && !data.LINGUA.isEmpty())
            channels.add(evt + "_" + data.LINGUA);
        if (data.GROUPS() != null)
            for (String group : data.GROUPS().split(","))
                if (!group.trim().isEmpty())
                    channels.add(evt + "_GRP_" + group.trim());
        if (data.ID_USER() > 0)
            channels.add(evt + "_USR_" + data.ID_USER());
        return channels;
    }
    //endregion

    //region [ Images ]

    /**
     * Absolute address of an image: relative paths are taken from the CMS root.
     */
    public static String drawableUrl(String url) {
        // Anything starting with "http" in any case, https included, is kept as it is. null and
        // blank are returned unchanged.
        if (url == null || url.trim().isEmpty() || url.toLowerCase().startsWith("http"))
            return url;
        // There is exactly one slash between the root and the path, so "img/a.png" and
        // "/img/a.png" give the same address.
        return ApplicationData_V2.QUAVOVEL_API_URL + (url.startsWith("/") ? "" : "/") + url;
    }

    /**
     * The scale only changes how createDrawable decodes the image, not its address.
     */
    public static String drawableUrl(String url, int scale) {
        return drawableUrl(url);
    }

    public static Drawable createDrawable(Quavovel context, String url) throws Exception {
        return createDrawable(context, url, 1);
    }

    /**
     * Downloads the image through the local file cache and decodes it, reduced by the given scale
     * (1 full size, 2 half, ...).
     */
    public static Drawable createDrawable(Quavovel context, String url, int scale) throws Exception {
        String address = drawableUrl(url, scale);
        // This gives a clear message before any download is tried.
        if (address == null || address.trim().isEmpty())
            throw new IllegalArgumentException("No image address");
        byte[] bytes = IoUtils.getFile(context, address);
        if (bytes == null || bytes.length == 0)
            throw new IOException("Image not available: " + address);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With scale 2 each side is halved, so a quarter of the pixels. The decoder rounds down to
        // a power of two, so scale 3 acts like 2. Values below 1 become 1.
        options.inSampleSize = Math.max(1, scale);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // decodeByteArray returns null for bytes it cannot decode as an image.
        if (bitmap == null)
            throw new IOException("Not an image: " + address);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
    //endregion

    //region [ Messages ]

    private static void onMainThread(Runnable r) {
        // On the main thread the runnable runs at once, so the toast or alert is shown before the
        // call returns. Otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    public static void showToast(final Context context, final String message) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * An alert with the app name as title, the message and an OK button.
     */
    public static void showAlert(final Context context, final int messageResId) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // The context must be an activity that is still showing. A dialog cannot be shown
                // from the application context.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage(messageResId)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Removes a shown notification from the tray.
     */
    public static void deleteNotification(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null; the call then does nothing.
        if (nm != null)
            nm.cancel(notificationId);
    }
    //endregion

    //region [ Values ]

    /**
     * "true", "S" (si) and "1" are true, in any case; anything else, null included, is false.
     */
    public static boolean convertToBool(String value) {
        if (value == null)
            return false;
        String v = value.trim();
        // "1" must match exactly, so "01" and " yes " are false. Surrounding spaces are ignored,
        // so " S " is true.
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("S") || v.equals("1");
    }

    /**
     * The year of the date, 0 for null.
     */
    public static long dammiAnno(Date date) {
        if (date == null)
            return 0;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }

    /**
     * The date at 00:00:00.000 of the same day.
     */
    public static Date truncDate(Date date) {
        // date must not be null. Midnight is taken in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Adds name=value to the query of the address unless the parameter is already there.
     */
    public static String checkUrlParameters(String url, String name, String value) {
        if (url == null)
            return null;
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String param : url.substring(q + 1).split("&")) {
                String key = param.contains("=") ? param.substring(0, param.indexOf('=')) : param;
                if (key.equalsIgnoreCase(name))
                    return url;
            }
        }
        // Parameter names are compared ignoring case, so "?l=en" already counts for "L". Only the
        // value is encoded. Examples: "a.aspx" gives "a.aspx?L=it", "a.aspx?x=1" gives
        // "a.aspx?x=1&L=it", and "a.aspx?" gives "a.aspx?L=it".
        return url + (q >= 0 ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?") + name + "=" + encode(value);
    }

    private static String extension(String url) {
        if (url == null)
            return "";
        // The query and fragment are cut first, so "doc.pdf?v=2" still gives "pdf".
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0)
            path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0)
            path = path.substring(0, cut);
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
    }

    /**
     * The MIME type from the file extension; "application/octet-stream" when unknown.
     */
    public static String getContentType(String fileName) {
        String ext = extension(fileName);
        // MimeTypeMap may not know every extension, so pdf has a fixed fallback.
        String type = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null && ext.equals("pdf"))
            type = "application/pdf";
        return type == null ? "application/octet-stream" : type;
    }

    public static boolean isUrlPdf(String url) {
        return extension(url).equals("pdf");
    }

    public static boolean isUrlImage(String url) {
        String ext = extension(url);
        return ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif") || ext.equals("bmp") || ext.equals("webp");
    }

    public static boolean isUrlVideo(String url) {
        String ext = extension(url);
        return ext.equals("mp4") || ext.equals("3gp") || ext.equals("mkv") || ext.equals("webm") || ext.equals("m4v") || ext.equals("mov");
    }

    /**
     * Copies the stream into the file and closes the stream; on a failure the file is removed.
     */
    public static void copyFile(InputStream in, File dest) {
        try {
            // A failure is only logged. Callers get no exception and must check that the file
            // exists.
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The partly written file is removed so that no truncated copy is left behind.
            dest.delete();
        }
    }
    //endregion


    //region [ Screen, fonts and colours ]

    private static float density;

    /**
     * The display density (1 = mdpi); with a null activity, the last one read or the system's.
     */
    public static float getDensity(Activity activity) {
        // Stored statically, like displaySize, for later calls without an activity.
        if (activity != null)
            density = activity.getResources().getDisplayMetrics().density;
        // density stays 0 until an activity has been passed, so the system value is used until
        // then.
        return density > 0 ? density : Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Sets the app font (Helvetica, bold for bold text) on a text view; FontAwesome icons keep
     * their font.
     */
    public static void setTextViewTypeface(TextView textView) {
        Context app = textView.getContext().getApplicationContext();
        // The fonts come from Quavovel. With any other application context the view is left
        // unchanged.
        if (!(app instanceof Quavovel))
            return;
        Quavovel quavovel = (Quavovel) app;
        Typeface current = textView.getTypeface();
        // Giving FontAwesome text the app font would turn its icons into plain letters.
        if (current != null && current.equals(FontSettings.getFontAwesome(quavovel)))
            return;
        // The view is bold when its current typeface is bold or its tag ends with "@@titolo".
        boolean bold = (current != null && current.isBold())
                || (textView.getTag() instanceof String && ((String) textView.getTag()).endsWith("@@titolo"));
        textView.setTypeface(bold ? FontSettings.getFontBold(quavovel) : FontSettings.getFontNormal(quavovel),
                bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Sets the app font on every text view inside the group (see setTextViewTypeface); views tagged
     * "...@@titolo" are titles and get the bold font.
     */
    public static void setAppFont(ViewGroup group, Context context) {
        if (group == null)
            return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup)
                setAppFont((ViewGroup) child, context);
            else if (child instanceof TextView)
                setTextViewTypeface((TextView) child);
        }
    }

    /**
     * Text colour of a text view; its hint gets the same colour, half transparent.
     */
    public static void setTextViewColor(TextView textView, int color) {
        textView.setTextColor(color);
        // The hint's alpha is 128 of 255, about half, and replaces the colour's own alpha.
        // Example: 0xFF336699 gives the hint 0x80336699.
        textView.setHintTextColor(Color.argb(128, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * Sets the text colour of every text view inside the group.
     */
    public static void setViewGroupTextColor(ViewGroup group, int color) {
        // group must not be null; unlike setAppFont there is no check.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup)
                setViewGroupTextColor((ViewGroup) child, color);
            else if (child instanceof TextView)
                setTextViewColor((TextView) child, color);
        }
    }
    //endregion

    //region [ Dialogs and messages ]

    public static void showToast(Context context, int messageResId) {
        showToast(context, context.getString(messageResId));
    }

    public static void showAlert(Context context, String message) {
        showAlert(context, context.getString(R.string.app_name), message, null);
    }

    /**
     * An alert whose OK button runs the listener; it cannot be dismissed otherwise.
     */
    public static void showAlert(Context context, int messageResId, DialogInterface.OnClickListener onOk) {
        showAlert(context, context.getString(R.string.app_name), context.getString(messageResId), onOk);
    }

    /**
     * An alert with title, message and an OK button running the listener (which may be null); with
     * a listener the alert can only be closed by OK.
     */
    public static void showAlert(final Context context, final String title, final String message, final DialogInterface.OnClickListener onOk) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // With a listener the alert is not cancelable, so it closes only through OK and
                // the listener always runs.
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(onOk == null)
                        .setPositiveButton(android.R.string.ok, onOk)
                        .show();
            }
        });
    }

    /**
     * A confirmation dialog: the message, an optional input view, OK and Cancel with their
     * listeners (either may be null).
     */
    public static void showInputDialog(Context context, int messageResId, View input,
                                       DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        // This is not routed through onMainThread and must be called on the main thread. It is not
        // cancelable, so it closes only by OK or Cancel; a null listener just closes it.
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(messageResId)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }

    /**
     * Shows and returns a "please wait" progress dialog; the caller dismisses it.
     */
    public static ProgressDialog showWaitDialog(Context context, boolean indeterminate) {
        // This overload makes the dialog non-cancelable. The caller must dismiss it, also when the
        // work fails.
        return ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.please_wait), indeterminate);
    }
    //endregion

    //region [ Navigation ]

    /**
     * The event's privacy page (CMS /privacy/privacy.aspx) in HtmlActivity. Accepting it there
     * leads to privacyaccepted.aspx, which HtmlActivity records and then opens clazz (or the
     * splash when clazz is null).
     */
    public static Intent showInformativaPrivacyWeb(Activity activity, long idEvento, Class<?> clazz) {
        String lingua = ((Quavovel) activity.getApplicationContext()).getApplicationData().LINGUA;
        Intent intent = new Intent(activity, HtmlActivity.class);
        intent.putExtra(HtmlActivity.URL, ApplicationData_V2.QUAVOVEL_API_URL + "/privacy/privacy.aspx?IdEvento=" + idEvento + "&Lingua=" + lingua);
        intent.putExtra("LOCK_NAVIGATION", true);
        intent.putExtra("HIDE_HTML_TOOLBAR", true);
        intent.putExtra("MOSTRA_HEADER", false);
        if (clazz != null)
            intent.putExtra("clazz", clazz.getName());
        // Only builds the intent; the caller starts it.
        return intent;
    }

    /**
     * Opens an object directly when it is a link (an "Url" or "url" field): a PDF in the PDF
     * viewer, a video in the player, an image in the image viewer, anything else in HtmlActivity.
     * Returns false, opening nothing, for an object without a link.
     */
    public static boolean aperturaDiretta(Activity activity, TipoOggetto tipoOggetto, Map<String, Object> oggetto) {
        if (oggetto == null)
            return false;
        // "Url" wins over "url". A blank value counts as no link.
        Object link = oggetto.get("Url") != null ? oggetto.get("Url") : oggetto.get("url");
        if (link == null || link.toString().trim().isEmpty())
            return false;
        // A relative link is resolved against the CMS root before the extension tests.
        String url = drawableUrl(link.toString().trim());
        String titolo = tipoOggetto != null && tipoOggetto.getNomeTipoOggetto() != null ? tipoOggetto.getNomeTipoOggetto() : "";

        Intent intent;
        // Only the path's extension decides, tested as PDF, then video, then image.
        // "page.aspx?f=a.pdf" therefore opens in HtmlActivity.
        if (isUrlPdf(url)) {
            intent = new Intent(activity, PdfViewerActivity.class);
            intent.putExtra("pdf", url);
            intent.putExtra("titolo", titolo);
        } else if (isUrlVideo(url)) {
            intent = new Intent(activity, VideoActivity.class);
            intent.putExtra("urlVideo", url);
        } else if (isUrlImage(url)) {
            intent = new Intent(activity, ImageViewActivity.class);
            intent.putExtra("image", url);
            intent.putExtra("title", titolo);
        } else {
            intent = new Intent(activity, HtmlActivity.class);
            intent.putExtra(HtmlActivity.URL, url);
            // Either setting may be null when the object has no such field.
            intent.putExtra(HtmlActivity.PARAM_TOOLBAR_POSITION, getHtmlToolbarPositionFromObjKeySet(oggetto));
            intent.putExtra("BACK_BUTTON_VISIBLE", getBackButtonVisibleFromObjKeySet(oggetto));
            intent.putExtra("MOSTRA_HEADER", tipoOggetto != null && tipoOggetto.isMostraHeader());
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Handles the app's own links, "quavovel&lt;event id&gt;://command/id": networking,
     * oggetto/&lt;id&gt;, funzione/&lt;id&gt; and tipooggetto/&lt;id&gt; open those screens.
     * Returns true for any such link (an unknown command or id opens nothing), false for other urls.
     */
    public static boolean handleQuavovelDeepLink(Activity activity, GoogleAnalyticsTracker tracker, Statistica stat, String url) {
        Quavovel app = (Quavovel) activity.getApplicationContext();
        if (url == null || !url.startsWith("quavovel" + app.getApplicationData().ID_EVENTO() + "://"))
            return false;

        Uri uri = Uri.parse(url);
        String command = uri.getHost() == null ? "" : uri.getHost();
        long id = 0;
        try {
            // "/345" gives 345. An empty or non-numeric path leaves id at 0.
            id = Long.parseLong(uri.getPath() == null ? "" : uri.getPath().replace("/", ""));
        } catch (NumberFormatException e) {
            // commands without an id
        }

        // networking ignores any id.
        if ("networking".equals(command)) {
            activity.startActivity(new Intent(activity, NetworkingActivity.class));
        } else if ("oggetto".equals(command) && id > 0) {
            Intent intent = new Intent(activity, OggettoActivity.class);
            intent.putExtra("IdOggetto", id);
            activity.startActivity(intent);
        } else if ("funzione".equals(command)) {
            Funzione funzione = app.getApplicationData().findFunzione(id);
            if (funzione != null) {
                // A function with exactly one type opens that type directly. None or several show
                // the function's list.
                TipoOggetto to = funzione.getTipiOggetto().size() == 1 ? funzione.getTipiOggetto().get(0) : null;
                Intent intent;
                if (to != null) {
                    intent = DeaActivity.createIntentForTO(tracker, activity, to);
                } else {
                    intent = new Intent(activity, TipoOggettoListaActivity.class);
                    intent.putExtra("IdFunzione", funzione.getId());
                }
                DeaActivity.avviaActivity(activity, stat, to, intent);
            }
        } else if ("tipooggetto".equals(command)) {
            TipoOggetto to = app.getApplicationData().findTipoOggetto(id);
            if (to != null)
                DeaActivity.avviaActivity(activity, stat, to, DeaActivity.createIntentForTO(tracker, activity, to));
        }
        // true even when nothing opened, so the caller does not also load the url.
        return true;
    }
    //endregion

    //region [ Account ]

    /**
     * A stored preference (see loadUserPreference), or defaultValue when it is missing or blank.
     */
    public static String loadUserPreference(Context context, String key, String defaultValue) {
        String value = loadUserPreference(context, key);
        // A value stored blank also gives defaultValue.
        return value.isEmpty() ? defaultValue : value;
    }

    /**
     * True for a well-formed e-mail address such as "name@example.com".
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * The logged-in user's QR code as a 512 px black-on-white bitmap, null when nobody is logged in
     * or encoding fails. It holds "GOAPP_CHECKIN_USR_{event id}_{user id}", the code that the QR
     * login of SigninActivity reads (the fourth and fifth "_" parts).
     */
    public static Bitmap generateMyQrCode(Context context) {
        ApplicationData_V2 data = ((Quavovel) context.getApplicationContext()).getApplicationData();
        EvtUser user = data.USER_FULL();
        // The full user's id wins, and ID_USER is used only when it is missing or not positive.
        long idUser = user != null && user.getId() > 0 ? user.getId() : data.ID_USER();
        if (idUser <= 0)
            return null;
        try {
            int size = 512;
            // Example: event 12 and user 45 give "GOAPP_CHECKIN_USR_12_45". The reader splits on
            // "_", so the prefix must keep its three parts.
            BitMatrix matrix = new QRCodeWriter().encode("GOAPP_CHECKIN_USR_" + data.ID_EVENTO() + "_" + idUser,
                    BarcodeFormat.QR_CODE, size, size);
            // One int per pixel: 512 × 512 = 262,144 ints, about 1 MB. matrix.get takes the column
            // first.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    //endregion

    /**
     * The text without accents and other combining marks ("Società" gives "Societa"); null gives "".
     */
    public static String stripAccent(String text) {
        if (text == null)
            return "";
        // NFD splits "à" into "a" and a combining grave, and the regex drops the mark. Letters
        // without a decomposition, such as "ø", stay.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Writes the error's stack trace to the app log; with notifyUser its message is also shown as a
     * toast.
     */
    public static void traceAndNotifyError(Quavovel context, Exception error, boolean notifyUser) {
        QuavovelLogUtils.traceError(context, error);
        // With no message the toast shows the exception's toString().
        if (notifyUser)
            showToast(context, error.getMessage() != null ? error.getMessage() : error.toString());
    }

    //region [ Objects and content screens ]

    /**
     * An object's HTML settings are fields of the object itself, named like the HtmlActivity extras
     * (TOOLBAR_POSITION, BACK_BUTTON_VISIBLE; HtmlToolbarPosition and the like match too):
     * letters only, any case, so "Url@@type"-style keys never match.
     */
    private static boolean isSettingKey(String key, String setting) {
        // Example: "TOOLBAR_POSITION" and "HtmlToolbarPosition" both reduce to text ending in
        // "toolbarposition". Any key ending that way matches.
        return key != null && !key.contains("@@") && key.replaceAll("[^A-Za-z]", "").toLowerCase().endsWith(setting);
    }

    private static String settingFromMap(Map<String, Object> oggetto, String setting) {
        // The first matching key with a value wins, in the map's iteration order.
        if (oggetto != null)
            for (Map.Entry<String, Object> entry : oggetto.entrySet())
                if (isSettingKey(entry.getKey(), setting) && entry.getValue() != null)
                    return entry.getValue().toString().trim();
        return null;
    }

    private static String settingFromOggetto(Oggetto oggetto, String setting) {
        if (oggetto != null)
            for (Oggetto.Attributo attributo : oggetto.attributi())
                if (isSettingKey(attributo.name, setting) && attributo.value != null)
                    return attributo.value.toString().trim();
        return null;
    }

    /**
     * Where HtmlActivity puts its toolbar for this object ("top", "bottom" or "none"); null when
     * the object does not say (HtmlActivity then uses the bottom).
     */
    public static String getHtmlToolbarPositionFromObjKeySet(Map<String, Object> oggetto) {
        return settingFromMap(oggetto, "toolbarposition");
    }

    public static String getHtmlToolbarPositionFromObjKeySet(Oggetto oggetto) {
        return settingFromOggetto(oggetto, "toolbarposition");
    }

    /**
     * The object's back-button setting as text ("true", "false", "S", ...); null when the object
     * does not say (the button is then shown).
     */
    public static String getBackButtonVisibleFromObjKeySet(Map<String, Object> oggetto) {
        return settingFromMap(oggetto, "backbuttonvisible");
    }

    public static String getBackButtonVisibleFromObjKeySet(Oggetto oggetto) {
        return settingFromOggetto(oggetto, "backbuttonvisible");
    }

    /**
     * Group 1 is the name without surrounding spaces, so "[[ Nome ]]" gives "Nome". A name cannot
     * contain "]".
     */
    private static final Pattern USER_VAR = Pattern.compile("\\[\\[\\s*([^\\]]*?)\\s*\\]\\]");

    /**
     * Replaces each [[Field]] of the text with that field of the user (a profile field such as
     * Nome, Cognome, Email, Azienda, Id, any case) or with the value of the user's extra data whose
     * parameter key is Field; unknown fields, or no user, give "".
     */
    public static String replaceUserVars(Context context, EvtUser user, String text) {
        if (text == null)
            return null;
        // Gson leaves out null fields, so a null profile field falls through to the extra data and
        // then to "". Only primitive values match.
        JsonObject fields = user == null ? new JsonObject() : new Gson().toJsonTree(user).getAsJsonObject();
        Matcher matcher = USER_VAR.matcher(text);
        StringBuffer result = new StringBuffer();
        // quoteReplacement makes "$" or "\" in a user's value appear literally instead of being
        // read as group references.
        while (matcher.find())
            matcher.appendReplacement(result, Matcher.quoteReplacement(userVar(user, fields, matcher.group(1))));
        matcher.appendTail(result);
        return result.toString();
    }

    private static String userVar(EvtUser user, JsonObject fields, String name) {
        for (Map.Entry<String, JsonElement> field : fields.entrySet())
            if (field.getKey().equalsIgnoreCase(name) && field.getValue().isJsonPrimitive())
                return field.getValue().getAsString();
        if (user != null && user.extraDati() != null)
            for (EvtUserExtra extra : user.extraDati())
                if (extra.getParametro() != null && name.equalsIgnoreCase(extra.getParametro().getKey()))
                    return extra.getValue() == null ? "" : extra.getValue();
        return "";
    }

    /**
     * Opens the messaging app on a new SMS to the number, with the text filled in.
     */
    public static void composeMessage(Activity activity, String message, String phone) {
        // A null phone gives "smsto:" with no recipient, and the user picks one in the messaging
        // app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : phone.trim())));
        intent.putExtra("sms_body", message);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles SMS, the error is shown as a toast instead of propagating.
            showToast(activity, e.getMessage());
        }
    }

    /**
     * Opens an object of a list (idTipoOggetto: the list's or parent's type, for the statistic):
     * directly when it is a link (aperturaDiretta), else in OggettoActivity, through the login
     * when its type needs one.
     */
    public static void listViewOggettiItemClick(Activity activity, long idOggetto, long idTipoOggetto) {
        Quavovel app = (Quavovel) activity.getApplicationContext();
        // The statistic is recorded before the lookup, so taps on unknown objects are counted too.
        StatsManager.getInstance().addStats(new Statistica(app, idOggetto, StatsManager.StatsType.MODULO, idTipoOggetto, StatsManager.StatsType.LIST));
        Map<String, Object> oggetto = app.getApplicationData().findOggetto(idOggetto);
        if (oggetto == null)
            return;
        Object idTipo = oggetto.get("IdTipoOggetto");
        // The object's own IdTipoOggetto wins. The parameter is used only when that is missing or
        // not a number.
        TipoOggetto tipoOggetto = app.getApplicationData().findTipoOggetto(idTipo instanceof Number ? ((Number) idTipo).longValue() : idTipoOggetto);
        if (aperturaDiretta(activity, tipoOggetto, oggetto))
            return;
        Intent intent = new Intent(activity, OggettoActivity.class);
        intent.putExtra("IdOggetto", idOggetto);
        DeaActivity.avviaActivity(activity, null, tipoOggetto, intent);
    }

    /**
     * Puts a list of objects (TypefacedDynamicAdapter rows) at the end of the container, filling
     * it, and returns it. The rows are a copy of data; with raggruppa a header row {"gruppo": value}
     * goes before each run of objects with the same value in their field flagged "@@group". With
     * clickable a tap opens the row: a user profile (objType "ViewUserProfile"), a bookmarked
     * document ("fabipdf") or the object (listViewOggettiItemClick).
     */
    public static ListView buildObjectList(final Activity activity, LinearLayout container, List<Map<String, Object>> data,
                                           final long idTipoOggetto, boolean clickable, boolean raggruppa) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        String gruppo = null;
        // data must not be null. Grouping compares only consecutive rows, so data must be sorted
        // by the group field or the same header repeats.
        for (Map<String, Object> row : data) {
            if (raggruppa) {
                String value = null;
                // A field flagged "Citta@@group" groups by the value of "Citta". If several fields
                // are flagged, the last in iteration order wins. A row without a value adds no
                // header and resets the run.
                for (String key : row.keySet())
                    if (key.endsWith("@@group") && row.get(key.substring(0, key.indexOf("@@"))) != null)
                        value = row.get(key.substring(0, key.indexOf("@@"))).toString();
                if (value != null && !value.equals(gruppo)) {
                    Map<String, Object> header = new HashMap<String, Object>();
                    header.put("gruppo", value);
                    rows.add(header);
                }
                gruppo = value;
            }
            rows.add(row);
        }

        ListView listView = new ListView(activity);
        // Height 0 with weight 1 makes the list fill the space left in a vertical container.
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        listView.setDividerHeight(0);
        listView.setAdapter(new TypefacedDynamicAdapter(activity, rows, new Handler(Looper.getMainLooper())));
        if (clickable)
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @SuppressWarnings("unchecked")
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Header rows have no "Id", "objType" or "fabipdf", so tapping one does
                    // nothing.
                    Map<String, Object> row = (Map<String, Object>) parent.getItemAtPosition(position);
                    Object idOggetto = row.get("Id");
                    // Checked in order: profile, bookmarked PDF, object. A row matching several
                    // opens only the first.
                    if ("ViewUserProfile".equals(row.get("objType")) && idOggetto instanceof Number) {
                        Intent intent = new Intent(activity, ViewProfileActivity.class);
                        intent.putExtra(ViewProfileActivity.PARAM_USERM_ID, ((Number) idOggetto).longValue());
                        activity.startActivity(intent);
                    } else if (row.get("fabipdf") != null) {
                        Intent intent = new Intent(activity, PdfViewerActivity.class);
                        intent.putExtra("pdf", row.get("fabipdf").toString());
                        intent.putExtra("titolo", row.get("titolo") == null ? "" : row.get("titolo").toString());
                        activity.startActivity(intent);
                    } else if (idOggetto instanceof Number) {
                        listViewOggettiItemClick(activity, ((Number) idOggetto).longValue(), idTipoOggetto);
                    }
                }
            });
        container.addView(listView);
        return listView;
    }
    //endregion

    /**
     * True when every permission is already granted; otherwise asks for the missing ones with
     * requestCode (the answer arrives in the activity's onRequestPermissionsResult) and returns
     * false.
     */
    public static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        // An empty permission list returns true without asking.
        if (missing.isEmpty())
            return true;
        // Only the missing permissions are requested. The answer arrives later, after this returns
        // false.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        return false;
    }

    /**
     * The booking view of a check-in session: a dialog with its name, date and times (event time
     * zone), place and description. While the session's booking window is open a logged-in user
     * can book it or cancel the booking (bookSession). Nothing for an unknown session.
     */
    public static void showBookingSessionView(final Context context, long idSessione) {
        ApplicationData_V2 data = ((Quavovel) context.getApplicationContext()).getApplicationData();
        final SessioneCheckin sessione = data.findSessioneCheckin(idSessione);
        if (sessione == null)
            return;
        // The session's own times win over its check-in validity.
        Date start = sessione.getSessione_ValidoDal() != null ? sessione.getSessione_ValidoDal() : sessione.getValidoDal();
        Date end = sessione.getSessione_ValidoAl() != null ? sessione.getSessione_ValidoAl() : sessione.getValidoAl();
        StringBuilder text = new StringBuilder();
        if (start != null) {
            text.append(QuavovelDateUtils.formatDateTime(context, start, false));
            // Example: 10:00 to 11:30 shows the start date and time, then " - 11:30". An end not
            // after the start is left out.
            if (end != null && end.after(start))
                text.append(" - ").append(QuavovelDateUtils.formatTime(context, end, false));
        }
        if (!sessione.getLocation().trim().isEmpty())
            text.append('\n').append(Html.fromHtml(sessione.getLocation()).toString().trim());
        if (sessione.getDescrizione() != null && !sessione.getDescrizione().trim().isEmpty())
            text.append("\n\n").append(Html.fromHtml(sessione.getDescrizione()).toString().trim());

        final boolean booked = findBooking(data, idSessione) != null;
        Date now = new Date();
        // Both bounds count as open, so the window is open exactly at ValidoDal and at ValidoAl. A
        // null bound means no limit.
        boolean open = sessione.isBooking()
                && (sessione.getBooking_ValidoDal() == null || !now.before(sessione.getBooking_ValidoDal()))
                && (sessione.getBooking_ValidoAl() == null || !now.after(sessione.getBooking_ValidoAl()));
        // The booked note wins over the closed note.
        if (booked)
            text.append("\n\n").append(context.getString(R.string.booking_booked));
        else if (sessione.isBooking() && !open)
            text.append("\n\n").append(context.getString(R.string.booking_closed));

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(sessione.getNome())
                .setMessage(text.toString().trim())
                .setNegativeButton(android.R.string.ok, null);
        // There is no action button for a logged-out user or a closed window. booked is fixed when
        // the dialog is built and is not re-checked on tap.
        if (open && data.ID_USER() > 0L)
            builder.setPositiveButton(booked ? R.string.booking_cancel : R.string.booking_book, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bookSession(context, sessione, !booked);
                }
            });
        builder.show();
    }

    /** The user's agenda entry for the check-in session (type 2), or null. */
    private static MyAgendaView findBooking(ApplicationData_V2 data, long idSessione) {
        // Type 2 marks check-in session bookings. bookSession writes the same number in two
        // places, and they must stay in step.
        if (data.getMyAgendaView() != null)
            for (MyAgendaView v : data.getMyAgendaView())
                if (v.getTypeMyAgenda() == 2L && v.getIdObject() == idSessione)
                    return v;
        return null;
    }

    /**
     * Books the session for the logged-in user (book) or cancels the booking, on the server
     * (EvtUserMyAgenda.ashx, off the main thread) and then in the agenda held in memory; a toast
     * tells the outcome.
     */
    private static void bookSession(final Context context, final SessioneCheckin sessione, final boolean book) {
        final ApplicationData_V2 data = ((Quavovel) context.getApplicationContext()).getApplicationData();
        // The user id and cookie are read before the thread starts, so the request uses the values
        // from the moment of the tap.
        final long idUser = data.ID_USER();
        final String authCookie = loadUserPreference(context, "AUTH_COOKIE");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    if (book) {
                        EvtUserAgenda evtUserAgenda = new EvtUserAgenda();
                        evtUserAgenda.setIdAgenda(sessione.getId());
                        evtUserAgenda.setIdEvtUser(idUser);
                        evtUserAgenda.setIdTipoMyAgenda(2L);
                        evtUserAgenda.setNote("");
                        // Only HTTP success counts, and the body is not read. execute() blocks,
                        // which is why this runs on its own thread.
                        ok = ServiceFactory.getService().saveSessionToMyAgenda(authCookie, evtUserAgenda).execute().isSuccessful();
                    } else {
                        ok = ServiceFactory.getService().removeSessionFromMyAgenda(authCookie, sessione.getId(), idUser).execute().isSuccessful();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }
                final boolean done = ok;
                // The in-memory agenda changes only on the main thread and only after the server
                // succeeds. A failure leaves it as it was.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            // The agenda list may not exist yet; it is created before the first
                            // booking is added.
                            if (data.getMyAgendaView() == null)
                                data.setMyAgendaView(new ArrayList<MyAgendaView>());
                            MyAgendaView entry = findBooking(data, sessione.getId());
                            // No duplicate entry is added when a booking already exists. The dates
                            // are the session's own and may be null.
                            if (book && entry == null) {
                                entry = new MyAgendaView();
                                entry.setIdObject(sessione.getId());
                                entry.setIdUtente(idUser);
                                entry.setTypeMyAgenda(2L);
                                entry.setStartDate(sessione.getSessione_ValidoDal());
                                entry.setEndDate(sessione.getSessione_ValidoAl());
                                data.getMyAgendaView().add(entry);
                            } else if (!book && entry != null) {
                                data.getMyAgendaView().remove(entry);
                            }
                        }
                        showToast(context, done ? (book ? R.string.booking_done : R.string.booking_removed) : R.string.booking_error);
                    }
                });
            }
        }).start();
    }
}
