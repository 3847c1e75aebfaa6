/*
 * Shows a yes/no user extra as a label beside a switch, and stores the answer as "S" or "N". It
 * reuses UserExtraStringView's model access and that constructor's call to init(), but replaces
 * the whole layout, so no text editor is built.
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;

public class UserExtraBooleanView extends UserExtraStringView {

    private Switch swc;
    private boolean value;

    public UserExtraBooleanView(Context context) {
        super(context);
    }

    public UserExtraBooleanView(Context context, EvtUserExtra c, ParametriEvtUser p) {
        super(context, c, p);
    }

    public UserExtraBooleanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs from the superclass constructor, before this class's field initializers. Neither swc
     * nor value has an initializer, so what is set here survives; adding an initializer to either
     * would overwrite it right after.
     */
    @Override
    protected void init() {
        // Any value other than "S" in any letter case, including "N" or an empty string, starts
        // the switch off.
        value = value().equalsIgnoreCase("S");

        float d = Utility.getDensity(null);
        int margin = Math.round(10 * d);
        int padding = Math.round(5 * d);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, margin, 0, 0);

        // Width 0 with weight 1 lets the label take all the space the switch leaves, which pushes
        // the switch to the end of the row.
        LayoutParams textParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.weight = 1;
        textParams.gravity = Gravity.CENTER_VERTICAL;

        LayoutParams swParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        swParams.gravity = Gravity.CENTER_VERTICAL;

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(params);
        this.setPadding(padding, padding, padding, padding);

        TextView label = new TextView(getContext());
        label.setText(label());
        label.setLayoutParams(textParams);

        swc = new Switch(getContext());
        swc.setChecked(value);
        swc.setLayoutParams(swParams);

        // Only editable fields write back. Each toggle stores "S" or "N" through setValue, which
        // also marks the extra as changed.
        if(editable()) {
            swc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    value = isChecked;
                    setValue(isChecked ? "S" : "N");
                }
            });
        }

        addView(label);
        addView(swc);
        setBackground(ThemeSettings.Cell.getBackgroundDrawable((Quavovel) getContext().getApplicationContext()));

        Utility.setViewGroupTextColor(this,ThemeSettings.Cell.textColor((Quavovel) getContext().getApplicationContext()));
    }
}
