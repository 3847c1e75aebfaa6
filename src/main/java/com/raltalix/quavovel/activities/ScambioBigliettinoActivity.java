/*
 * Starts the zxing CaptureActivity from doScan and reads its "data" extra in onActivityResult,
 * taking the text after the last underscore as a user id. The id leads to one of three outcomes:
 * an alert for the user's own badge, opening a contact that is already stored, or addContact.
 * addContact sends the contact in an AsyncTask, stores the returned card and user locally and
 * opens the new contact. openContact ends this screen after starting the profile, so each scan
 * opens at most one profile.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.QuavovelService;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.services.EvtUserMinimalService;
import com.raltalix.quavovel.domain.services.ScambioBigliettiService;
import com.raltalix.quavovel.synchro.IoUtils;

/**
 * Business card exchange: the user scans another participant's QR code (its last "_" part is the
 * participant's id, as in "GOAPP_CHECKIN_USR_917_5001" of Utility.generateMyQrCode); the contact
 * is sent to the server (Leads Add), stored locally, and the new contact's profile opens so a note
 * can be added.
 */
public class ScambioBigliettinoActivity extends DeaActivity {

    /**
     * Tells the scanner's result apart from other results, which go to the base class.
     */
    private static final int QRCODE_REQUEST_CODE = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_scambio_bigliettino);

        ViewGroup btnScan = (ViewGroup) findViewById(R.id.btn_scan);
        btnScan.setBackground(ThemeSettings.Buttons.getBackgroundDrawable(getQuavovelContext()));
        Utility.setViewGroupTextColor(btnScan, ThemeSettings.Buttons.textColor(getQuavovelContext()));
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }

    public void doScan(View v) {
        startActivityForResult(new Intent(this, CaptureActivity.class), QRCODE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != QRCODE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled scan, or one that returns no text, is ignored silently.
        if (resultCode != RESULT_OK || data == null || data.getStringExtra("data") == null)
            return;

        long idUser;
        try {
            // "A_B_42" gives 42; text with no underscore is parsed whole, and text that is not a
            // number, empty text included, ends in the not-a-badge alert.
            String[] parts = data.getStringExtra("data").trim().split("_");
            idUser = Long.parseLong(parts[parts.length - 1]);
        } catch (Exception ex) {
            Utility.showAlert(this, R.string.qrcode_not_a_badge);
            return;
        }

        // The user's own id is refused; an id already in the local card list opens that profile,
        // marked as not new, without calling the server.
        if (idUser == getApplicationData().ID_USER()) {
            Utility.showAlert(this, R.string.qrcode_own_badge);
        } else if (getQuavovelContext().getService(ScambioBigliettiService.class).alreadyAddedInContactList(idUser)) {
            Utility.showToast(this, R.string.contact_already_added);
            openContact(idUser, false);
        } else {
            addContact(idUser);
        }
    }

    private void addContact(final long idUser) {
        // The request body holds the event, the current user (ID_UR), the scanned user (ID_UO) and
        // an empty note.
        LinkedTreeMap<String, Object> contact = new LinkedTreeMap<>();
        contact.put("ID_E", getApplicationData().ID_EVENTO());
        contact.put("ID_UR", getApplicationData().ID_USER());
        contact.put("ID_UO", idUser);
        contact.put("NOTE", "");
        // The cookie is read on the UI thread and passed with the body to execute, in that order,
        // which matches params[0] and params[1].
        String authCookie = getQuavovelContext().getPrefHelper().authCookie();

        new AsyncTask<Object, Void, Object>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = Utility.showWaitDialog(ScambioBigliettinoActivity.this, true);
            }

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // Being offline and getting no response body both report download_error; a
                    // non-empty error from the server is shown as it came.
                    if (!IoUtils.isNetworkConnected(getQuavovelContext()))
                        throw new Exception(getString(R.string.download_error));

                    // The call blocks on the worker thread, and a null body counts as a failure.
                    ServiceResponse<QuavovelService.MyContactSendResponse> response = ServiceFactory.getService()
                            .sendContact((String) params[0], (LinkedTreeMap) params[1]).execute().body();
                    if (response == null)
                        throw new Exception(getString(R.string.download_error));
                    if (response.error != null && !response.error.isEmpty())
                        throw new Exception(response.error);

                    // the exchanged card and the contact's user are stored locally for my contacts
                    if (response.result != null) {
                        // Only the parts the server returned are stored, and the user is added
                        // only if not yet in the database, so repeated exchanges do not duplicate
                        // it.
                        if (response.result.contact != null)
                            getQuavovelContext().getService(ScambioBigliettiService.class).add(response.result.contact);
                        EvtUserMinimalService userService = getQuavovelContext().getService(EvtUserMinimalService.class);
                        if (response.result.evtUser != null && userService.findByIdInDb(response.result.evtUser.getId()) == null)
                            userService.addToDb(response.result.evtUser);
                    }
                    // Returns true or the caught Exception, and onPostExecute tells success from
                    // failure by the result's type.
                    return true;
                } catch (Exception ex) {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // The dialog is dismissed first in both outcomes.
                progressDialog.dismiss();
                if (result instanceof Exception) {
                    Utility.showAlert(ScambioBigliettinoActivity.this, ((Exception) result).getMessage());
                } else {
                    Utility.showToast(ScambioBigliettinoActivity.this, R.string.contact_added);
                    // Only success opens the profile, flagged as a new contact.
                    openContact(idUser, true);
                }
            }
        }.execute(authCookie, contact);
    }

    /**
     * Calling finish after startActivity takes this screen off the back stack, so going back from
     * the profile skips the scanner screen.
     */
    private void openContact(long idUser, boolean isNewContact) {
        Intent intent = new Intent(this, ViewProfileActivity.class);
        intent.putExtra(ViewProfileActivity.PARAM_USERM_ID, idUser);
        intent.putExtra(ViewProfileActivity.PARAM_IS_NEW_CONTACT, isNewContact);
        startActivity(intent);
        finish();
    }
}
