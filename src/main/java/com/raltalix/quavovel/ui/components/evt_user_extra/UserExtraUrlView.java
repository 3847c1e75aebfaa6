/*
 * Shows a user extra as a tappable button that opens its link. URLs containing ".pdf" go to
 * PdfViewerActivity with the label as title, and all others go to HtmlActivity. url() works out
 * the address on every tap: it prefers the extra's value over the parameter's default and turns
 * relative paths into addresses on the app's API. The factory uses this view for both Url and
 * Document fields.
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.activities.HtmlActivity;
import com.raltalix.quavovel.activities.PdfViewerActivity;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

@SuppressWarnings("unused")
public class UserExtraUrlView extends LinearLayout {

    private EvtUserExtra evtUserExtra;

    private ParametriEvtUser parametriEvtUser;

    public UserExtraUrlView(Context context) {
        super(context);
    }

    public UserExtraUrlView(Context context, EvtUserExtra c, ParametriEvtUser p) {
        super(context);
        this.evtUserExtra = c;
        this.parametriEvtUser = p;
        init();
    }

    public UserExtraUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserExtraUrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A value that is blank after trimming counts as missing, so the default is used. For
     * "~/docs/a.pdf", the "~/" becomes "/", and because the result lacks an "http" prefix it
     * becomes QUAVOVEL_API_URL + "/docs/a.pdf". Addresses starting with "http" or "https" are kept
     * as they are.
     */
    private String url(){
        String url = null;

        if(evtUserExtra.getValue() != null && !evtUserExtra.getValue().trim().isEmpty()) {
            url = evtUserExtra.getValue();
        }else
            url = parametriEvtUser.getDefaultValue();

        if(url != null && !url.isEmpty()) {
            // Every "~/" in the string is replaced, not only a leading one.
            url = url.replace("~/","/");

            if(!url.startsWith("http"))
                url = ApplicationData_V2.QUAVOVEL_API_URL + url;
        }

        return url;
    }

    /**
     * Unlike the text views, this label gets no "*" for required fields.
     */
    private String label(){
        return parametriEvtUser.getLabel(((Quavovel) getContext()
                .getApplicationContext()).getApplicationData().LINGUA);
    }

    private void init(){
        float d = Utility.getDensity((Activity) getContext());
        int p = Math.round(10 * d);
        // Padding and top margin are both 10 density-scaled px; at density 2 that is 20 px.
        int dp = Math.round(10 * d);

        Drawable drawable = ThemeSettings.Buttons.getBackgroundDrawable((Quavovel) getContext().getApplicationContext());

        LayoutParams layoutParams =
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, dp, 0, 0);

        this.setPadding(p, p, p, p);
        this.setLayoutParams(layoutParams);
        this.setGravity(Gravity.CENTER);
        this.setBackground(drawable);

        TextAwesome awesome = new TextAwesome(getContext());
        awesome.setText(R.string.fa_link);
        awesome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The icon and label are not clickable, so taps on them reach this layout's click
        // listener.
        awesome.setClickable(false);
        addView(awesome);

        // With an empty label only the icon is shown, centred, and it keeps default layout
        // parameters with no gap.
        if(!label().isEmpty()){
            LayoutParams awesomeLayoutParams =
                    new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            awesomeLayoutParams.setMargins(0,0, Math.round(5*d),0);
            awesome.setLayoutParams(awesomeLayoutParams);

            TextView textView = new TextView(getContext());
            textView.setText(label());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setClickable(false);
            addView(textView);
        }

        Utility.setViewGroupTextColor(this, ThemeSettings.Buttons.textColor((Quavovel) getContext().getApplicationContext()));

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is a substring match anywhere in the URL, query string included. If
                // both the value and the default are null, url() returns null and nothing opens.
                if(url() == null)
                    return;
                if(url().toLowerCase().contains(".pdf")){
                    downloadPDF();
                }else{
                    Intent intent = new Intent(getContext(), HtmlActivity.class);
                    intent.putExtra("url",url());
                    getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Passes the resolved address under "pdf" and the label under "titolo". url() is recomputed
     * here, so it matches the address checked in the click handler as long as the model has not
     * changed in between.
     */
    private void downloadPDF() {
        Intent intent = new Intent(getContext(), PdfViewerActivity.class);
        intent.putExtra("pdf",url());
        intent.putExtra("titolo", label());
        getContext().startActivity(intent);
    }
}
