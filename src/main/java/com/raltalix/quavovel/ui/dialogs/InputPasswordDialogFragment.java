package com.raltalix.quavovel.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;

/**
 * Asks for the event password. The hosting activity is the listener: a positive click hands it the
 * typed text, and the dialog closes only when the listener accepts it (returns true), otherwise it
 * stays open for another try. The dialog cannot be dismissed by back or outside taps.
 */
public class InputPasswordDialogFragment extends DialogFragment {

    public interface DialogListener {
        boolean onDialogPositiveClick(String userInput);
        void onDialogNegativeClick();
    }

    private DialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DialogListener, or this cast throws on attach.
        listener = (DialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on the fragment, since DialogFragment applies its own cancelable flag to the dialog.
        setCancelable(false);

        final EditText password = new EditText(getActivity());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setSingleLine(true);
        Utility.setTextViewTypeface(password);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.dea_event_password)
                .setView(password)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The builder-set negative button also dismisses the dialog after this
                        // call.
                        listener.onDialogNegativeClick();
                    }
                })
                .create();

        // The positive button is wired once the dialog is shown, so that a refused password does
        // not close it (AlertDialog would dismiss on any button click set through the builder).
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener.onDialogPositiveClick(password.getText().toString())) {
                            dialog.dismiss();
                        } else {
                            // A refused password is cleared, and the dialog stays open for another
                            // try.
                            password.setText("");
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
