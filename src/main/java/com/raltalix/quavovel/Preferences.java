/*
 * Stores app settings in one private SharedPreferences file, named by
 * ApplicationData_V2.PREFERENCE_NAME, through pairs of same-named getter and setter methods, each
 * tied to a fixed key. Private typed helpers look the file up on each call, and each write goes
 * through apply. Strings written by putString are run through IoUtils.encrypt and stored
 * Base64-encoded, and getString reverses both steps. putStringNew and getStringNew store raw text,
 * so a key must always be read through the same pair that wrote it. One shared instance is held by
 * the Quavovel application and reached through instance.
 */
package com.raltalix.quavovel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.synchro.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Preferences {

    /**
     * Always the application context, never the caller's, so keeping this helper for the life of
     * the app does not keep an Activity alive.
     */
    private Context context;

    public Preferences(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences getSharedPreferences() {
        // Looked up again on every call rather than cached. Within one process, Context returns
        // the same SharedPreferences object for the same name, so this costs no extra file load.
        return context.getSharedPreferences(ApplicationData_V2.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private void putBoolean(String column, boolean value) {
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(column, value);
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // that follows sees the new value immediately.
        editor.apply();
    }

    private boolean getBoolean(String column, boolean defaultValue) {
        SharedPreferences sp = getSharedPreferences();
        return sp.getBoolean(column, defaultValue);
    }

    private void putInt(String column, int value) {
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(column, value);
        editor.apply();
    }

    private int getInt(String column, int defaultValue) {
        SharedPreferences sp = getSharedPreferences();
        return sp.getInt(column, defaultValue);
    }

    private void putLong(String column, long value) {
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(column, value);
        editor.apply();
    }

    /**
     * The int default is widened to long. Every caller in this class passes 0.
     */
    private long getLong(String column, int defaultValue) {
        SharedPreferences sp = getSharedPreferences();
        return sp.getLong(column, defaultValue);
    }

    private void putString(String column, String value) {
        SharedPreferences sp = getSharedPreferences();
        try {
            // Null, empty or whitespace-only values skip encoding and are stored as given, and
            // getString maps any blank value to "". Passing null to Editor.putString removes the
            // key.
            if (!(value==null||value.trim().length()<=0)) {
                // getBytes here and new String in getString both use the platform default charset,
                // so the round trip matches on the same device.
                ByteArrayInputStream in = new ByteArrayInputStream(value.getBytes());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                IoUtils.encrypt(in, out);
                value = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(column, value);
            editor.apply();
        } catch (Exception e) {
            // Any failure while encoding or storing reaches the caller as an unchecked
            // IllegalArgumentException that wraps the cause.
            throw new IllegalArgumentException(e);
        }
    }

    private String getString(String column) {
        // With an empty default, a missing key comes back as "".
        return getString(column, "");
    }

    private String getString(String column, String defaultValue) {
        SharedPreferences sp = getSharedPreferences();
        try {
            // the default is encrypted too, so it decrypts like a stored value
            if (!(defaultValue==null||defaultValue.trim().length()<=0)) {
                ByteArrayInputStream in = new ByteArrayInputStream(defaultValue.getBytes());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                IoUtils.encrypt(in, out);
                defaultValue = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
            }
            String value = sp.getString(column, defaultValue);
            // A blank stored value or a blank default is returned as "" without any decoding.
            if(value==null||value.trim().isEmpty())
                return "";
            // Expects the Base64 text that putString wrote. Decoding, decryption and charset
            // errors all surface as IllegalArgumentException.
            byte[] b2 = Base64.decode(value, Base64.DEFAULT);
            ByteArrayInputStream in = new ByteArrayInputStream(b2);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtils.decrypt(in, out);
            value = new String(out.toByteArray());
            return value;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Raw counterpart of getString with no decoding step. It is used only for MODULE_TO_BADGE.
     */
    private String getStringNew(String column, String defaultValue) {
        SharedPreferences sp = getSharedPreferences();
        return sp.getString(column, defaultValue);
    }

    private void putStringNew(String column, String value) {
        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(column, value);
        editor.apply();
    }

    /**
     * The id is stored as encrypted text, not as a long. A missing, blank or non-numeric value
     * gives 0: a stored "42" returns 42, and "abc" returns 0.
     */
    public long eventId() {
        String evt = getString("__CODE__");
        if(evt.isEmpty())
            return 0l;
        try {
            return Long.parseLong(evt);
        }
        catch(NumberFormatException e) {
            return 0l;
        }
    }

    public void eventId(long code) {
        // The number is stored as its decimal text, so 7 becomes "7", which eventId() parses back
        // to 7.
        putString("__CODE__",String.valueOf(code));
    }

    public long customerId() {
        return getLong("CUSTOMER_ID",0);
    }

    public void customerId(long id) {
        putLong("CUSTOMER_ID", id);
    }

    public void eventPassword(String password) {
        putString("EVT_PWD", password);
    }

    public String eventPassword() {
        return getString("EVT_PWD", "");
    }

    public void mediolanumContentLenght(long value) {
        // Key strings must stay spelled exactly as they are here. Renaming a key would leave
        // values stored under the old name unreadable.
        putLong("CONTENT_LENGHT", value);
    }

    public long mediolanumContentLenght() {
        return getLong("CONTENT_LENGHT", 0);
    }

    public void mediolanumContentLenghtPartial(long value) {
        putLong("CONTENT_LENGHT_PARTIAL", value);
    }

    public long mediolanumContentLenghtPartial() {
        return getLong("CONTENT_LENGHT_PARTIAL", 0);
    }

    public void mediolanumMediaInfoTs(long timestamp) {
        putLong("BM_INFO_TS", timestamp);
    }

    public long mediolanumMediaInfoTs() {
        return getLong("BM_INFO_TS", 0);
    }

    public void mediolanumMediaFile(String value) {
        putString("BM_MEDIA_FILE", value);
    }

    public String mediolanumMediaFile() {
        return getString("BM_MEDIA_FILE", "");
    }

    public void mediolanumWowTimestamp(long value) {
        putLong("BM_WOW_TIMESTAMP", value);
    }

    public long mediolanumWowTimestamp() {
        return getLong("BM_WOW_TIMESTAMP", 0);
    }

    public void moduleToBadge(String value) {
        // Unlike the other string settings, this value goes through the raw putStringNew path.
        putStringNew("MODULE_TO_BADGE", value);
    }

    public String moduleToBadge() {
        return getStringNew("MODULE_TO_BADGE", "");
    }

    public void moduleToBadgeCount(int value) {
        putInt("MODULE_TO_BADGE_COUNT", value);
    }

    public int moduleToBadgeCount() {
        return getInt("MODULE_TO_BADGE_COUNT", 0);
    }

    public long moduleToBadgeUser() {
        return getLong("MODULE_TO_BADGE_USER", 0);
    }

    public void moduleToBadgeUser(long value) {
        putLong("MODULE_TO_BADGE_USER", value);
    }

    public boolean beaconMessageSent(String beaconKey) {
        // The beacon key itself is the preference key, so each beacon has its own flag in the same
        // file, defaulting to false.
        return getBoolean(beaconKey,false);
    }

    public void beaconMessageSent(String beaconKey, boolean value) {
        // The flag is written first. The key is then appended to the comma-separated BEACONS list
        // unless the list already contains it. Starting from "", adding b1 gives ",b1" and adding
        // b2 gives ",b1,b2", so the list always begins with a comma.
        putBoolean(beaconKey, value);

        String beacons = beacons();
        if(!beacons.contains(beaconKey))
            putString("BEACONS", beacons + "," + beaconKey);
    }

    public String beacons() {
        return getString("BEACONS","");
    }

    public void pushClientDeviceId(String id) {
        putString("PUSH_CLIENT_DEVICE_ID", id);
    }

    public String pushClientDeviceId() {
        return getString("PUSH_CLIENT_DEVICE_ID", "");
    }

    public void allowEditPassword(boolean allow) {
        putBoolean("ALLOW_EDIT_PASSWORD", allow);
    }

    public boolean allowEditPassword() {
        // When the flag was never stored, it falls back to the app's config constant; this needs
        // the application context to be a Quavovel.
        return getBoolean("ALLOW_EDIT_PASSWORD",((Quavovel)context).getConfigConstants().CAMBIO_PWD);
    }

    public String pushProviderAppKey() {
        // Uses the one-argument getString, so a key that was never stored comes back as "".
        return getString("PUSH_PROVIDER_APP_KEY");
    }

    public void pushProviderAppKey(String key) {
        putString("PUSH_PROVIDER_APP_KEY", key);
    }

    public String pushProviderRESTKey() {
        return getString("PUSH_PROVIDER_REST_KEY");
    }

    public void pushProviderRESTKey(String key) {
        putString("PUSH_PROVIDER_REST_KEY", key);
    }

    public boolean updateAvailable() {
        return getBoolean("UPDATE_AVAILABLE", false);
    }

    public void updateAvailable(boolean updateAvailable) {
        putBoolean("UPDATE_AVAILABLE", updateAvailable);
    }

    public boolean isCheckInMovement() {
        // Defaults to true, so the flag counts as on until a false is stored.
        // QR_CODE_READER_DIRECT_OPEN, PUSH_SOCIAL and PUSH_ENABLED work the same way.
        return getBoolean("IS_CHECKIN_MOVEMENT", true);
    }

    public void isCheckInMovement(boolean movement) {
        putBoolean("IS_CHECKIN_MOVEMENT", movement);
    }

    public long checkInSessionId() {
        return getLong("CHECKIN_SESSION_ID", 0);
    }

    public void checkInSessionId(long sessionId) {
        putLong("CHECKIN_SESSION_ID", sessionId);
    }

    public boolean qrCodeReaderDirectOpen() {
        return getBoolean("QR_CODE_READER_DIRECT_OPEN", true);
    }

    public void qrCodeReaderDirectOpen(boolean open) {
        putBoolean("QR_CODE_READER_DIRECT_OPEN", open);
    }

    public String authCookie() {
        return getString("AUTH_COOKIE", "");
    }

    public void authCookie(String cookie) {
        // The cookie goes through the same encrypt-and-Base64 path as every putString value. A
        // blank cookie is stored as given.
        putString("AUTH_COOKIE", cookie);

    }

    public boolean privacyAgreed() {
        return getBoolean("PRIVACY_AGREED", false);
    }

    public void privacyAgreed(boolean agreed) {
        putBoolean("PRIVACY_AGREED", agreed);
    }

    public boolean pushSocial() {
        return getBoolean("PUSH_SOCIAL", true);
    }

    public void pushSocial(boolean value) {
        putBoolean("PUSH_SOCIAL", value);
    }

    public long currentAppVersion() {
        // 0 until a version has been stored.
        return getLong("CURRENT_APP_VERSION", 0);
    }

    public void currentAppVersion(long version) {
        putLong("CURRENT_APP_VERSION", version);
    }

    public boolean pushEnabled() {
        return getBoolean("PUSH_ENABLED", true);
    }

    public void pushEnabled(boolean value) {
        putBoolean("PUSH_ENABLED", value);
    }

    public boolean pushAuthSupplied() {
        return getBoolean("PUSH_AUTH_SUPPLIED", false);
    }

    public void pushAuthSupplied(boolean value) {
        putBoolean("PUSH_AUTH_SUPPLIED", value);
    }

    public void checkInFilter(String checkInFilter) {
        putString("CHECK_IN_FILTER", checkInFilter);
    }

    public String checkInFilter() {
        // Returns "" when no filter has been stored.
        return getString("CHECK_IN_FILTER");
    }

    /**
     * Returns the instance held by the Quavovel application rather than creating a new one, so
     * every caller shares the same helper.
     */
    public static Preferences instance(Context context) {
        return ((Quavovel)context.getApplicationContext()).getPrefHelper();
    }
}
