package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;

/**
 * TextArea parameters: the string view's editor, wrapping over several lines (at least three).
 */
@SuppressWarnings("unused")
public class UserExtraTextView extends UserExtraStringView {

    public UserExtraTextView(Context context) {
        super(context);
    }

    public UserExtraTextView(Context context, EvtUserExtra c, ParametriEvtUser p) {
        super(context, c, p);
    }

    public UserExtraTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createEditorView() {
        EditText editText = (EditText) super.createEditorView();
        // At least three lines tall; it grows as the text wraps.
        editText.setMinLines(3);
        // Text starts at the top-start corner rather than being vertically centred in the taller
        // box.
        editText.setGravity(Gravity.TOP | Gravity.START);
        return editText;
    }

    /**
     * A text area never becomes single line, whatever init asks.
     */
    @Override
    protected void setSingleLine(boolean oneLine) {
        // The argument is ignored; false is always passed on.
        super.setSingleLine(false);
    }
}
