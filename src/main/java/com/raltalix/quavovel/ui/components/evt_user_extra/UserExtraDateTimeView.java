package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * DateTime parameters. The value is stored as "yyyy-MM-dd'T'HH:mm:ss" (as ViewProfileActivity reads
 * it) and shown in the device's date format; an editable field opens a date picker from its
 * calendar icon. A stored value that does not parse is shown as it is.
 */
@SuppressWarnings("unused")
public class UserExtraDateTimeView extends UserExtraStringView {

    /**
     * The pattern has no zone, so it is parsed and formatted in the device's default zone.
     */
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /** The value in the stored format; no initializer, since init (in the super constructor) sets it. */
    private String storedValue;

    public UserExtraDateTimeView(Context context) {
        super(context);
    }

    public UserExtraDateTimeView(Context context, EvtUserExtra c, ParametriEvtUser p) {
        super(context, c, p);
    }

    public UserExtraDateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null, empty and unparsable values all give null. A new SimpleDateFormat is made on each
     * call, since that class is not safe to share between threads.
     */
    private Date parse(String value) {
        try {
            return value == null || value.isEmpty() ? null : new SimpleDateFormat(FORMAT).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    protected View createEditorView() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Also sets editorView in the parent; the date is only picked, never typed.
        EditText editText = (EditText) super.createEditorView();
        // Unfocusable and disabled, so no keyboard opens. Only the picker writes the value,
        // through setText.
        editText.setFocusable(false);
        editText.setEnabled(false);
        relativeLayout.addView(editText);

        // Read-only fields get no calendar icon, so no picker can be opened.
        if (editable()) {
            // 6 dp of padding, in pixels.
            int p = Math.round(6f * Utility.getDensity(null));
            TextAwesome awesome = new TextAwesome(getContext());
            awesome.setClickable(true);
            awesome.setText(R.string.fa_calendar_o);
            awesome.setTextColor(ThemeSettings.Cell.textColor((Quavovel) getContext().getApplicationContext()));
            awesome.setGravity(Gravity.CENTER);
            awesome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            awesome.setPadding(p, p, p, p);
            awesome.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker();
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // RelativeLayout stacks children, so the icon sits over the end of the text field and
            // is vertically centred on it.
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            relativeLayout.addView(awesome, params);
        }

        return relativeLayout;
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // With no stored value, or one that does not parse, the picker opens on today.
        Date current = parse(storedValue);
        if (current != null)
            calendar.setTime(current);

        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // clear() zeroes the time fields, so a picked day is always stored at T00:00:00.
                // DatePicker's month is 0-based, as Calendar.set expects.
                picked.clear();
                picked.set(year, month, dayOfMonth);
                // Goes through this class's setText, so storedValue and the shown text change
                // together.
                setText(new SimpleDateFormat(FORMAT).format(picked.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Takes a value in the stored format and shows it as a date.
     */
    @Override
    public void setText(String text) {
        storedValue = text;
        Date date = parse(text);
        // A parsed value is shown in the device's short date format; anything else is shown as it
        // came.
        super.setText(date == null ? text : DateFormat.getDateFormat(getContext()).format(date));
    }

    /**
     * The editor holds the shown text; the model gets the stored format.
     */
    @Override
    protected void setValue(String value) {
        // The argument is the displayed text. The model gets storedValue, which setText keeps in
        // the stored format.
        super.setValue(storedValue);
    }
}
