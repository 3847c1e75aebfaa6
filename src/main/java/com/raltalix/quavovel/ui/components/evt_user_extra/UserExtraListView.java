/*
 * Shows a user extra whose value is picked from a fixed list. The text field from
 * UserExtraStringView is shown read-only, and for editable fields a list icon beside it opens a
 * dialog of choices. The choices come from the parameter's default value, parsed as a JSON array.
 * The chosen entry is written into the text field, where the superclass's text watcher stores it
 * in the model.
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.gateways.WebApiGateway;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

@SuppressWarnings("unused")
public class UserExtraListView extends UserExtraStringView {

    public UserExtraListView(Context context) {
        super(context);
    }

    public UserExtraListView(Context context, EvtUserExtra c, ParametriEvtUser p) {
        super(context, c, p);
    }

    public UserExtraListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called by the superclass init(), which sets the returned wrapper's background and then works
     * on the EditText recorded by super.createEditorView(). The EditText must therefore still come
     * from the superclass here.
     */
    @Override
    protected View createEditorView(){
        final RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, 0, 0, 0);

        RelativeLayout relativeLayout = new RelativeLayout(getContext());

        relativeLayout.setClickable(false);

        EditText editText = (EditText)super.createEditorView();

        // The field is disabled so it can change only through the picker, not the keyboard.
        editText.setClickable(false);
        editText.setFocusable(false);
        editText.setEnabled(false);


        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        tvParams.setMarginEnd(Math.round(2 * Utility.getDensity(null)));
        // Aligned to the parent's end and centred vertically, the icon sits at the right edge over
        // the text field. It is added after the field, so it draws on top.
        tvParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tvParams.addRule(RelativeLayout.START_OF);

        int p = Math.round(6f * Utility.getDensity(null));

        TextAwesome awesome = null;

        // Non-editable fields get no icon, so the picker cannot open and the value stays as
        // loaded.
        if(editable()) {
            awesome = new TextAwesome(getContext());
            awesome.setClickable(true);
            awesome.setText(R.string.fa_list);
            awesome.setTextColor(ThemeSettings.Cell.textColor((Quavovel) getContext().getApplicationContext()));
            awesome.setGravity(Gravity.CENTER);
            awesome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            awesome.setPadding(p,p,p,p);

            awesome.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showListPicker();
                }
            });
        }

        relativeLayout.addView(editText);

        if(awesome != null) {
            relativeLayout.addView(awesome);
            awesome.setLayoutParams(tvParams);
        }

        relativeLayout.setLayoutParams(layoutParams);

        return relativeLayout;
    }

    /**
     * Needs the view's context to be an Activity, because that Activity's fragment manager shows
     * the dialog.
     */
    private void showListPicker(){
        // The default value must hold an array of objects, each with a string "Valore" member. For
        // [{"Valore":"A"},{"Valore":"B"}] the list is {"A","B"}.
        JsonArray jsonArray = WebApiGateway.gson().fromJson(defaultValue(), JsonArray.class);
        final String[] values = new String[jsonArray.size()];
        for(int i=0;i<values.length;i++)
            values[i] = jsonArray.get(i).getAsJsonObject().get("Valore").getAsString();

        ListPickerFragment listPickerFragment = new ListPickerFragment();
        listPickerFragment.setTitle(label());
        listPickerFragment.setItems(values);
        listPickerFragment.setStartItem(value());
        // Tapping the second entry gives which = 1, so setText("B") fills the field. The field's
        // watcher then calls setValue and marks the extra as changed.
        listPickerFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setText(values[which]);
            }
        });
        listPickerFragment.show(((Activity) getContext()).getFragmentManager(), "datePicker");
    }

    /**
     * Dialog that lists the items under the title and passes the tapped item's index to the given
     * listener. The setters must be called before the dialog is shown, because onCreateDialog
     * reads them.
     */
    public static class ListPickerFragment extends DialogFragment {

        private String[] items;
        private String startItem;
        private String title;
        private DialogInterface.OnClickListener listener;

        public void setItems(String[] items) {
            this.items = items;
        }

        public void setStartItem(String startItem) {
            this.startItem = startItem;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setOnClickListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setItems(items, listener);

            return builder.create();
        }
    }
}
