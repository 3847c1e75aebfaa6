/*
 * Button whose three constructors each set the typeface from TextAwesome.font after the super
 * constructor, so FontAwesome glyph strings in its label draw as icons.
 */
package com.raltalix.quavovel.ui.components.fontawesome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button whose label is a FontAwesome glyph.
 */
public class ButtonAwesome extends Button {

    public ButtonAwesome(Context context) {
        super(context);
        // TextAwesome.font gives null outside the Quavovel app, leaving the default font.
        setTypeface(TextAwesome.font(context));
    }

    public ButtonAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TextAwesome.font(context));
    }

    public ButtonAwesome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(TextAwesome.font(context));
    }
}
