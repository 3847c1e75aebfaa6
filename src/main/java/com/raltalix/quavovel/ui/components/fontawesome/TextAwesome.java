package com.raltalix.quavovel.ui.components.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.Quavovel;

/**
 * A TextView drawing its text in the FontAwesome font, so a glyph string such as R.string.fa_user
 * shows as an icon.
 */
public class TextAwesome extends TextView {

    public TextAwesome(Context context) {
        super(context);
        setTypeface(font(context));
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(font(context));
    }

    public TextAwesome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(font(context));
    }

    /**
     * The FontAwesome typeface of the app; null (the default font) outside the Quavovel app.
     */
    static Typeface font(Context context) {
        // Checks the application context, so an activity context works too. Any other application
        // gets null.
        Context app = context.getApplicationContext();
        return app instanceof Quavovel ? FontSettings.getFontAwesome((Quavovel) app) : null;
    }
}
