/*
 * Shows a text user extra as a label above an editable field, and writes the field's text back
 * into the EvtUserExtra model. Only the constructor that takes the models runs init(). init()
 * measures density, builds the label and asks createEditorView() for the editor. It then fills the
 * editor from the model and, for editable fields, attaches a watcher that calls setValue on each
 * edit. Subclasses change the editor by overriding createEditorView(), or the whole layout by
 * overriding init().
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;

@SuppressWarnings("unused")
public class UserExtraStringView extends LinearLayout {

    /**
     * Static, so it is shared by all instances and holds the density from the last init().
     * createEditorView() reads it, so init() must set it first.
     */
    private static float density = 1;

    private TextView textView;

    /**
     * Set by createEditorView(). setText and setSingleLine cast it to EditText, so they work only
     * after createEditorView() has run.
     */
    private View editorView;

    private EvtUserExtra evtUserExtra;

    private ParametriEvtUser parametriEvtUser;

    private boolean isChanged;

    public UserExtraStringView(Context context) {
        super(context);
    }

    /**
     * The other constructors skip init() and leave both models null, so only this one yields a
     * working view.
     */
    public UserExtraStringView(Context context, EvtUserExtra c, ParametriEvtUser p) {
        super(context);
        this.evtUserExtra = c;
        this.parametriEvtUser = p;
        this.isChanged = false;
        init();
    }

    public UserExtraStringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserExtraStringView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The label is in the app's current language, with "*" appended when the field is required;
     * for example, "Name" becomes "Name*".
     */
    protected String label(){
        String l = parametriEvtUser.getLabel(((Quavovel) getContext()
                .getApplicationContext()).getApplicationData().LINGUA);

        return required() ? l + "*" : l;
    }

    protected String value(){
        return evtUserExtra.getValue();
    }

    protected String defaultValue(){
        return parametriEvtUser.getDefaultValue();
    }

    protected long id(){
        return evtUserExtra.getId();
    }

    protected boolean editable(){
        return parametriEvtUser.isCanEdit();
    }

    protected boolean required(){
        return parametriEvtUser.isRequired();
    }

    protected void init(){
        density = Utility.getDensity((Activity) getContext());
        // With density 2, the outer top margin is 20 px and the gap under the label is 10 px.
        int dm = Math.round(10*density);
        int dp = Math.round(5*density);

        Drawable drawable = ThemeSettings.Cell.getBackgroundDrawable((Quavovel) getContext().getApplicationContext());

        LayoutParams layoutParams =
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, dm, 0, 0);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(layoutParams);

        LayoutParams textviewParams =
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        textviewParams.setMargins(0, 0, 0, dp);

        textView = new TextView(getContext());
        textView.setText(label());
        textView.setLayoutParams(textviewParams);

        View view = createEditorView();
        view.setBackground(drawable);

        // The stored value is set before the watcher below is attached, so loading it does not
        // mark the extra as changed.
        setText(value());
        setSingleLine(true);

        // Each text change copies the full text into the model, including calls to setText made by
        // a subclass.
        if(parametriEvtUser.isCanEdit()){
            ((EditText)editorView).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {setValue(s.toString());}
                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        Utility.setTextViewColor(textView,
                ThemeSettings.textColorDefault((Quavovel) getContext().getApplicationContext()));

        Utility.setTextViewTypeface(textView);

        addView(textView);
        addView(view);
    }

    protected View createEditorView(){
        int p = Math.round(10*density);

        final LayoutParams layoutParams =
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        EditText editText = new EditText(getContext());

        editText.setEnabled(editable());
        editText.setPadding(p, p, p, p);
        editText.setLayoutParams(layoutParams);
        editText.setBackgroundColor(Color.TRANSPARENT);

        // Password profile fields show masked characters, while the model still receives the plain
        // text.
        if(evtUserExtra.getProfileField().isPassword())
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        Utility.setTextViewColor(editText,
                ThemeSettings.Cell.textColor((Quavovel) getContext().getApplicationContext()));

        Utility.setTextViewTypeface(editText);

        editorView = editText;

        return editText;
    }

    public void setText(String text){
        ((EditText)editorView).setText(text);
    }

    /**
     * Each call flags the extra as changed, even when the new value equals the old one.
     */
    protected void setValue(String value){
        evtUserExtra.setValue(value);
        evtUserExtra.setIsChanged(true);
    }

    protected void setSingleLine(boolean oneLine){
        ((EditText)editorView).setSingleLine(oneLine);
    }
}
