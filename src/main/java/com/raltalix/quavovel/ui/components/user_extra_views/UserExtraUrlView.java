/*
 * Renders a link attribute as a themed button: a link icon, plus the label when it is not empty,
 * centred in a padded row. Clicking the row opens the value in the PDF viewer activity when the
 * value contains ".pdf" in any letter case, after a network check. Other values do nothing on
 * click.
 */
package com.raltalix.quavovel.ui.components.user_extra_views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.activities.PdfViewerActivity;
import com.raltalix.quavovel.domain.models.EvtUserExtraView;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

public class UserExtraUrlView extends LinearLayout {

    /**
     * Set only by the constructor that takes it, which is also the only one that calls init and
     * attaches the click handler.
     */
    private EvtUserExtraView evtUserExtraView;

    public UserExtraUrlView(Context context) {
        super(context);
    }

    public UserExtraUrlView(Context context, EvtUserExtraView evtUserExtraView){
        super(context);
        this.evtUserExtraView = evtUserExtraView;
        init();
    }

    public UserExtraUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserExtraUrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lower-cased and trimmed only for matching; downloadPDF reads the raw value again to keep the
     * URL's case.
     */
    private String url() {
        return evtUserExtraView.getValue().toLowerCase().trim();
    }

    private String label() {
        return evtUserExtraView.getLabel(((Quavovel) getContext().getApplicationContext()).getApplicationData().LINGUA);
    }

    private void init() {
        // Requires an Activity context. Padding and top margin are both 10 dp, e.g. 30 px at
        // density 3.
        float density = Utility.getDensity((Activity) getContext());
        int padding = Math.round(10 * density);
        int margin = Math.round(10 * density);

        Drawable drawable = ThemeSettings.Buttons.getBackgroundDrawable((Quavovel) getContext().getApplicationContext());

        LayoutParams linearLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLP.setMargins(0, margin, 0, 0);

        setPadding(padding, padding, padding, padding);
        setLayoutParams(linearLP);
        setGravity(Gravity.CENTER);
        setBackground(drawable);

        TextAwesome image = new TextAwesome(getContext());

        image.setText(R.string.fa_link);
        image.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        // Icon and text are not clickable, so taps on them fall through to the row's listener.
        image.setClickable(false);

        addView(image);

        // Without a label only the icon is shown; with one, the icon gets a 5 dp right margin to
        // separate it from the text.
        if (!label().isEmpty()) {
            int spacing = Math.round(5 * density);

            LayoutParams viewLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            viewLP.setMargins(0, 0, spacing, 0);

            image.setLayoutParams(viewLP);

            TextView text = new TextView(getContext());
            text.setText(label());
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            text.setClickable(false);

            addView(text);
        }

        // Runs after all children are added, so the button text colour reaches both the icon and
        // the label.
        Utility.setViewGroupTextColor(this, ThemeSettings.Buttons.textColor((Quavovel) getContext().getApplicationContext()));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because url() is lower-cased, "FILE.PDF" matches too; ".pdf" anywhere in the
                // value counts, including inside a query string.
                if (url().contains(".pdf")) {
                    downloadPDF();
                }
            }
        });
    }

    private void downloadPDF() {
        // Offline, a toast is shown and no viewer is started.
        if (!IoUtils.isNetworkConnected(getContext()) ) {
            Utility.showToast(getContext(), R.string.download_error);
            return;
        }

        // Cuts everything after the first ".pdf", e.g. "a.pdf?x=1" becomes "a.pdf"; the URL is
        // passed on with its original case.
        String pdf = evtUserExtraView.getValue().trim().split("(?i)(?<=\\.pdf)")[0];

        Intent pdfIntent = new Intent(getContext(), PdfViewerActivity.class);
        // The viewer receives the cut URL under "pdf" and the label under "titolo".
        pdfIntent.putExtra("pdf", pdf);
        pdfIntent.putExtra("titolo", label());
        getContext().startActivity(pdfIntent);
    }
}
