/*
 * Shows one text attribute of a user: a themed label above an input field. The field starts with
 * the model's value, and each edit is written straight back into the model. Only the constructor
 * taking the model builds the content. Its init creates the label, asks createEditorView for the
 * input, styles the input and adds both views. Subclasses can replace the input through the
 * protected hooks, but setText and setSingleLine cast it to EditText, so a non-EditText editor
 * needs those overridden too.
 */
package com.raltalix.quavovel.ui.components.user_extra_views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserExtraView;

public class UserExtraStringView extends LinearLayout{

    /**
     * Static, so every instance shares it; init sets it from the activity before createEditorView
     * reads it for padding.
     */
    private static float density = 1;

    private EvtUserExtraView evtUserExtraView;
    private TextView textView;
    private View editorView;

    /**
     * Picks the label for the LINGUA value held in the application data.
     */
    protected String label() {
        return evtUserExtraView.getLabel(((Quavovel) getContext().getApplicationContext()).getApplicationData().LINGUA);
    }

    protected String value() {
        return evtUserExtraView.getValue();
    }

    protected long id() {
        return evtUserExtraView.getId();
    }

    protected boolean editable() {
        return evtUserExtraView.canEdit();
    }

    protected boolean required() {
        return evtUserExtraView.isRequired();
    }

    /**
     * Leaves the model unset and adds no children; label(), value() and the other accessors need
     * the model.
     */
    public UserExtraStringView(Context context) {
        super(context);
    }

    public UserExtraStringView(Context context, EvtUserExtraView evtUserExtraView){
        super(context);
        this.evtUserExtraView = evtUserExtraView;
        init();
    }

    public UserExtraStringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserExtraStringView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init() {
        // getContext() must be an Activity here, or the cast throws. With density 2, the margin is
        // 20 px and the padding 10 px.
        density = Utility.getDensity((Activity) getContext());
        int margin = Math.round(10 * density);
        int padding = Math.round(5 * density);


        Drawable drawable = ThemeSettings.Cell.getBackgroundDrawable((Quavovel) getContext().getApplicationContext());

        LayoutParams linearLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLP.setMargins(0,margin,0,0);

        LayoutParams viewLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        viewLP.setMargins(0,0,0,padding);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(linearLP);

        textView = new TextView(getContext());
        textView.setText(label());
        textView.setLayoutParams(viewLP);
        editorView = createEditorView();

        // setBackground exists from API 16 on; older releases use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            editorView.setBackground(drawable);
        } else {
            editorView.setBackgroundDrawable(drawable);
        }
        // Filling the field fires onTextChanged, which writes the same value back into the model.
        setText(value());
        setSingleLine(true);

        Utility.setTextViewColor(textView, ThemeSettings.textColorDefault((Quavovel) getContext().getApplicationContext()));

        addView(textView);
        addView(editorView);
    }

    protected View createEditorView() {
        int padding = Math.round(10 * density);

        EditText editTextField = new EditText(getContext());
        editTextField.setEnabled(editable());
        editTextField.setPadding(padding, padding, padding, padding);

        editTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke copies the whole current text into the model, so the model
                // mirrors what the field shows.
                setValue(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Utility.setTextViewColor(editTextField, ThemeSettings.Cell.textColor((Quavovel) getContext().getApplicationContext()));
        return editTextField;
    }

    protected void setText(String text) {
        ((EditText) editorView).setText(text);
    }

    protected void setValue(String newText) {
        evtUserExtraView.setValue(newText);
    }

    protected void setSingleLine(boolean isSingleLine) {
        ((EditText) editorView).setSingleLine(isSingleLine);
    }
}
