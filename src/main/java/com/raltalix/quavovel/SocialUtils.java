/*
 * Starts WhatsApp and Facebook sharing from an activity. With no number, WhatsApp gets a
 * plain-text send intent. With a number, once the contacts permission check passes, any prefix up
 * to the last ")" is dropped, the device contacts are searched on a background thread for a phone
 * number ending with the rest, and a WhatsApp chat with the match is opened on the UI thread, or a
 * toast is shown instead. The Facebook methods first confirm the app is installed, then show a
 * ShareDialog for a photo or a link, with callbacks registered on a manager supplied by the
 * DeaActivity. Each call to instance builds a new object that holds the application context.
 */
package com.raltalix.quavovel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.raltalix.quavovel.activities.DeaActivity;
import com.raltalix.quavovel.utils.PermissionsUtils;

public class SocialUtils {

    /**
     * These package names are used both to check whether the app is installed and to target the
     * intents at it.
     */
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";

    private Context context;
    /**
     * Private constructor: objects are created only through instance, and only the application
     * context is kept.
     */
    private SocialUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startWhatsappWithNumber(final Activity act, final String number) {
        if (number == null || number.isEmpty()) {
            // With no number, a text-only ACTION_SEND aimed at the WhatsApp package lets the user
            // pick the chat inside WhatsApp.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "??");
            intent.setType("text/plain");
            intent.setPackage(WHATSAPP_PACKAGE_NAME);
            act.startActivity(intent);
        }
        else {
            // When the permission check returns false, this method starts nothing.
            if(PermissionsUtils.checkForPermissionsContacts(act)) {
                startWhatsapp(act, number);
            }
        }
    }

    public void sharePictureOnFacebook(final DeaActivity activity, Bitmap bitmap) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so the catch
            // block is the usual path for a missing app. The else branch covers a null result.
            if (activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE_NAME, PackageManager.GET_META_DATA) != null) {
                SharePhoto.Builder builder = new SharePhoto.Builder();
                builder.setBitmap(bitmap);

                SharePhotoContent.Builder bc = new SharePhotoContent.Builder();
                bc.addPhoto(builder.build());

                // The dialog reports its result to this manager. All three callbacks are empty, so
                // whether the user shared, cancelled or hit an error has no effect here.
                CallbackManager cm = activity.createFbCallbackManager();

                ShareDialog sd = new ShareDialog(activity);
                sd.registerCallback(cm, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }
                });

                // AUTOMATIC lets the Facebook SDK choose how the dialog is shown.
                sd.show(bc.build(), ShareDialog.Mode.AUTOMATIC);
            }
            else {
                Utility.showAlert(activity, R.string.facebook_not_installed);
            }
        }
        catch(PackageManager.NameNotFoundException pe) {
            Utility.showAlert(activity, R.string.facebook_not_installed);
        }
    }

    public void shareLinkOnFacebook(final DeaActivity activity, String urlToShare) {
        try {
            if (activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE_NAME, PackageManager.GET_META_DATA) != null) {
                ShareLinkContent.Builder build = new ShareLinkContent.Builder();
                // The URL text is passed to Uri.parse as given, with no check that it is well
                // formed.
                build.setContentUrl(Uri.parse(urlToShare));

                CallbackManager cm = activity.createFbCallbackManager();

                ShareDialog sd = new ShareDialog(activity);
                sd.registerCallback(cm, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }
                });

                sd.show(build.build(), ShareDialog.Mode.AUTOMATIC);
            }
            else {
                Utility.showAlert(activity, R.string.facebook_not_installed);
            }
        }
        catch(PackageManager.NameNotFoundException pe) {
            Utility.showAlert(activity, R.string.facebook_not_installed);
        }
    }

    private void startWhatsapp(final Activity act, final String contactNumber) {
        try {
            // Uses the same installation check as the Facebook methods, here through the
            // application context's package manager.
            if (context.getPackageManager().getPackageInfo(WHATSAPP_PACKAGE_NAME, PackageManager.GET_META_DATA) != null) {

                // Shown before the thread starts, and dismissed in both branches of the UI-thread
                // runnable.
                final ProgressDialog pd = ProgressDialog.show(act, act.getString(R.string.app_name), act.getString(R.string.please_wait));

                // The contact search runs a separate query for each contact with a phone number,
                // so it runs off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Text up to and including the last ")" is dropped. For example, "(+39)
                        // 0212" keeps "0212" once surrounding spaces are trimmed. With no
                        // bracket, lastIndexOf gives -1 and the whole string is kept.
                        int indexOfClosedBracket = contactNumber.lastIndexOf(")");

                        String finalNumber = contactNumber.substring(indexOfClosedBracket + 1, contactNumber.length()).trim();
                        final String phoneNumber = findContactNumber(finalNumber);
                        // The dialog, the toast and startActivity all touch the UI, so the result
                        // is handed back to the UI thread.
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!phoneNumber.isEmpty()) {
                                    pd.dismiss();
                                    // An smsto: URI with ACTION_SENDTO, aimed at the WhatsApp
                                    // package, opens a chat with that number.
                                    Uri uri2 = Uri.parse("smsto:" + phoneNumber);
                                    Intent i = new Intent(Intent.ACTION_SENDTO, uri2);
                                    i.setPackage(WHATSAPP_PACKAGE_NAME);
                                    i.putExtra("chat", true);
                                    // Started from the calling activity so that no new-task
                                    // flag is needed.
                                    act.startActivity(i);
                                }
                                else {
                                    pd.dismiss();
                                    // The message shows the number as the caller passed it, before
                                    // the prefix was stripped, in place of ${phone_number}.
                                    final String msg = act.getString(R.string.contact_number_not_found).replace("${phone_number}", contactNumber);
                                    Utility.showToast(act, msg);
                                }
                            }
                        });
                    }
                }).start();
            }
            else {
                Utility.showAlert(act,R.string.whatsapp_not_installed);
            }
        }
        catch(PackageManager.NameNotFoundException e) {
            Utility.showAlert(act,R.string.whatsapp_not_installed);
        }
    }

    /**
     * Walks every contact, and for each one with HAS_PHONE_NUMBER above 0 queries its phone rows.
     * Spaces are removed from each number, and a number matches if it ends with the search text.
     * The search stops at the first contact with a match and returns that number, or "" if none
     * matches. For example, a search for "0212" matches a stored "+39 02 12" and returns
     * "+390212". An empty search text matches every number.
     */
    private String findContactNumber(final String number) {

        String contactNumber = "";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasPhoneNumber > 0) {
                    Cursor pCur = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{contactId}, null);

                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Only spaces are removed, so a stored number with dashes or brackets does
                        // not match by its digits.
                        phoneNo = phoneNo.replace(" ", "");
                        if (phoneNo.endsWith(number)) {
                            // A later matching number of the same contact overwrites an earlier
                            // one, so the contact's last match is kept.
                            contactNumber = phoneNo;
                        }
                    }

                    pCur.close();
                    if (!contactNumber.isEmpty()) {
                        break;
                    }
                }
            }
        }
        cursor.close();

        return contactNumber;
    }

    public static SocialUtils instance(Context context) {
        // Not cached: every call returns a new object.
        return new SocialUtils(context);
    }
}
