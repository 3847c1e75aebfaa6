/*
 * Shows a dialog with a multiline text field, prefilled with the fragment's tag. Its OK button
 * hands the text to a listener, which decides whether the dialog closes. The listener also
 * supplies the title. It must be set with setListener before the dialog is created, since
 * onCreateDialog calls it right away. Styling and the OK handling that takes effect are applied in
 * onShow, once the dialog's views exist.
 */
package com.raltalix.quavovel.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;

public class EditMultilineDialogFragment extends DialogFragment {

    DialogListener listener;

    public interface DialogListener {
        String getDialogTitle();
        /**
         * Returns true to let the dialog close; false keeps it open, e.g. for input the listener
         * rejects.
         */
        boolean onDialogPositiveClick(String value);
        void onDialogNegativeClick();
    }

    public void setListener(DialogListener list) {
        listener = list;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps do not close the dialog, so only the two buttons end it.
        setCancelable(false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setView(inflater.inflate(R.layout.layout_dialog_edit_multiline, null))
                .setTitle(listener.getDialogTitle())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        EditText text = (EditText) getDialog().findViewById(R.id.et_multiline);

                        if (listener.onDialogPositiveClick(text.getText().toString())) {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        listener.onDialogNegativeClick();
                    }
                });

        final AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                EditText text = (EditText) dlg.findViewById(R.id.et_multiline);
                // The tag given when the fragment was shown becomes the initial text.
                text.setText(getTag());

                Drawable bgDrawable = ThemeSettings.Cell.getBackgroundDrawable((Quavovel) getActivity().getApplicationContext());
                // Background by API level: setBackground on M and later, the deprecated
                // setBackgroundDrawable below.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    text.setBackground(bgDrawable);
                } else {
                    text.setBackgroundDrawable(bgDrawable);
                }
                Utility.setTextViewColor(text, ThemeSettings.Cell.textColor((Quavovel) getActivity().getApplicationContext()));

                // AlertDialog closes after any button handler set through the builder. Replacing
                // the button's own click listener here keeps the dialog open unless
                // onDialogPositiveClick returns true, and the builder's OK handler no longer runs.
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText et = (EditText) dlg.findViewById(R.id.et_multiline);
                        if (listener.onDialogPositiveClick(et.getText().toString())) {
                            dlg.dismiss();
                        }
                    }
                });
            }
        });

        return dlg;
    }
}
