/*
 * Shows check-in sessions from the application data in three switchable views: a month grid with
 * the chosen day's sessions listed below, a one-day timeline under the grid, and an agenda list of
 * the days that have sessions. setContentView binds the views, and onCreate styles them, registers
 * this activity as WeekView's event-click and month-change callback, and then calls setCalendar.
 * setCalendar wires the mode buttons, month arrows and swipes, and creates the shared
 * CalendarData. Each button, swipe or day tap first changes CalendarData and then calls
 * invalidateCalendar, which rebuilds the grid adapter and the session list from it. Tapping a
 * session in the timeline or in the list opens MessaggioActivity with the session's name,
 * description and a formatted time text.
 */
package com.raltalix.quavovel.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.listeners.OnSwipeTouchListener;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.ui.components.customcalendar.CalendarAdapter;
import com.raltalix.quavovel.ui.components.customcalendar.CalendarData;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as WeekView's source of events (onMonthChange) and its tap handler (onEventClick),
 * besides driving the custom month grid and the session list.
 */
public class SessionCalendarActivity extends DeaActivity implements WeekView.EventClickListener, MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener {
    private RecyclerView recyclerView;
    private TextView currentMonth;
    private TextAwesome btnBack;
    private TextAwesome btnForward;
    /**
     * Holds the selected date, the displayed month and the view mode, and supplies the grid items.
     * It is null until setCalendar creates it, so nothing may read it before onCreate reaches that
     * call.
     */
    private CalendarData calendarData;
    private ViewGroup btnVistaMese;
    private ViewGroup btnVistaGiorno;
    private ViewGroup btnVistaAgenda;
    /**
     * Timeline set to show a single day. It is visible only in the day view and is moved to the
     * selected date whenever that view is chosen or a day is tapped.
     */
    private WeekView mWeekView;
    private TextView tvTitoloList;
    /**
     * Lists day rows with their sessions. invalidateCalendar refills it on every redraw, in every
     * mode, even while it is hidden.
     */
    private ListView lvSessioni;
    private LinearLayout llCalendarController;

    @Override
    public boolean showHeaderImage() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_calendar);

        // The activity title comes from the launching intent's "TITLE" extra and is shown above
        // the list.
        String title = getIntent().getStringExtra("TITLE");

        // The fields are already bound here because the overridden setContentView fills them
        // during the call above. Any use of a view field must come after that call.
        tvTitoloList.setText(title);

        Utility.setViewGroupTextColor(llCalendarController, Color.parseColor("#3d3d3d"));

        btnVistaGiorno.setBackground(ThemeSettings.getGradientDrawable(getQuavovelContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaMese.setBackground(ThemeSettings.getGradientDrawable(getQuavovelContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaAgenda.setBackground(ThemeSettings.getGradientDrawable(getQuavovelContext(), Color.parseColor("#7ff4f4f4")));

        mWeekView.setHeaderRowBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setHeaderColumnTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayHeaderTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayBackgroundColor(Color.WHITE);
        mWeekView.setDayBackgroundColor(Color.WHITE);
        mWeekView.setBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setEventTextColor(Color.parseColor("#3d3d3d"));

        // WeekView calls onMonthChange for each month it needs to draw and calls onEventClick when
        // a drawn event is tapped.
        mWeekView.setOnEventClickListener(this);
        mWeekView.setMonthChangeListener(this);
        setupDateTimeInterpreter(false);

        // Must come last: it needs the bound views, creates calendarData and draws the first grid
        // and list.
        setCalendar();
    }

    /**
     * Binds every view field right after the layout is inflated, so callers get the widgets ready
     * for use as soon as setContentView returns.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
        llCalendarController = (LinearLayout) findViewById(R.id.llCalendarController);
        btnBack = (TextAwesome) findViewById(R.id.btnBack);
        btnForward = (TextAwesome) findViewById(R.id.btnForward);
        btnVistaMese = (ViewGroup) findViewById(R.id.btnVistaMese);
        btnVistaGiorno = (ViewGroup) findViewById(R.id.btnVistaGiorno);
        btnVistaAgenda = (ViewGroup) findViewById(R.id.btnVistaAgenda);
        recyclerView = (RecyclerView) findViewById(R.id.gridview);
        currentMonth = (TextView) findViewById(R.id.currentMonth);
        mWeekView = (WeekView) findViewById(R.id.weekView);
        // Limits the timeline to one visible day, which matches the day view it serves.
        mWeekView.setNumberOfVisibleDays(1);
        lvSessioni = (ListView) findViewById(R.id.lvSessioni);
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        // Event ids are session ids (see onMonthChange), so the session is looked up again here.
        // An id with no matching session makes the tap do nothing.
        SessioneCheckin se = getQuavovelContext().getApplicationData().findSessioneCheckin(event.getId());

        if (se == null)
            return;

        // The date and time formats follow the device locale and its 12/24-hour setting, and the
        // weekday name comes from the default locale.
        SimpleDateFormat sdfData = (SimpleDateFormat) DateFormat.getMediumDateFormat(this);
        SimpleDateFormat sdfOrario = (SimpleDateFormat) DateFormat.getTimeFormat(this);
        SimpleDateFormat sdfGiorno = new SimpleDateFormat("EEEE", Locale.getDefault());

        Calendar cSettingStart = Calendar.getInstance();
        cSettingStart.setTime(se.getSessione_ValidoDal());

        Calendar cSettingEnd = Calendar.getInstance();
        cSettingEnd.setTime(se.getSessione_ValidoAl());

        // The hour and minute parts are kept only for the all-day test below.
        int hourStart = cSettingStart.get(Calendar.HOUR_OF_DAY), minutesStart = cSettingStart.get(Calendar.MINUTE), hourEnd = cSettingEnd.get(Calendar.HOUR_OF_DAY),
                minutesEnd = cSettingEnd.get(Calendar.MINUTE);

        String location = se.getLocation();
        String dataInizio = sdfGiorno.format(cSettingStart.getTime()) + " " + sdfData.format(cSettingStart.getTime());
        String oraInizio = sdfOrario.format(cSettingStart.getTime());
        String dataFine = sdfGiorno.format(cSettingEnd.getTime()) + " " + sdfData.format(cSettingEnd.getTime());
        String oraGiorno = sdfOrario.format(cSettingEnd.getTime());
        String data;
        // Each day string holds the weekday plus the medium date, so equal strings mean the same
        // calendar day. On one day, a session running from 00:00 to 23:59 shows the all-day text.
        // Otherwise it shows the start and end times, for example 9:00 and 10:30 become "9:00 -
        // 10:30" in the device time format.
        if (dataInizio.equalsIgnoreCase(dataFine)) {
            if (hourStart == 0 && minutesStart == 0 && hourEnd == 23 && minutesEnd == 59)
                data = getString(R.string.all_day);
            else
                data = oraInizio + " - " + oraGiorno;
        } else {
            // A session that spans several days gets two lines: the from-label with the start day
            // and time, then the to-label with the end day and time.
            dataInizio = getString(R.string.from) + " " + dataInizio + ", " + oraInizio;
            data = getString(R.string.to) + " " + dataFine + ", " + oraGiorno;
        }

        // The final text is an optional location line followed by a blank line, then the start
        // line, then the time range or end line. The start and end parts are lowercased, but the
        // location keeps its case.
        data = (location != null && !location.isEmpty() ? "\r\n" + location + "\r\n\n" : "") + dataInizio.toLowerCase() + "\r\n" + data.toLowerCase();

        // Passes the session name, its description and the built text to MessaggioActivity under
        // these three extra keys.
        Intent intent = new Intent(this, MessaggioActivity.class);
        intent.putExtra("subject", se.getNome());
        intent.putExtra("body", se.getDescrizione());
        intent.putExtra("EXTRA_DATA", data);
        startActivity(intent);
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
        Toast.makeText(SessionCalendarActivity.this, "Long pressed event", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
        Toast.makeText(SessionCalendarActivity.this, "Empty view long pressed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
        // The incoming month is compared with Calendar.MONTH, which counts from 0, so it is first
        // shifted down by one. For example, 3 becomes 2, which is March.
        newMonth--;

        int colore_giorno = Color.parseColor("#cae3fd");
        List<SessioneCheckin> checkins = getQuavovelContext().getApplicationData().getSessioniCheckin();
        for (int i = 0; i < checkins.size(); i++) {
            // Sessions whose isStatoGenerale flag is false are never drawn.
            if (!checkins.get(i).isStatoGenerale()) {
                continue;
            }

            Calendar startTime = Calendar.getInstance();
            startTime.setTime(checkins.get(i).getSessione_ValidoDal());
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(checkins.get(i).getSessione_ValidoAl());

            // Only the start's year and month are checked, so a session crossing into the next
            // month is returned only when its start month is loaded.
            if (startTime.get(Calendar.YEAR) != newYear
                    || startTime.get(Calendar.MONTH) != newMonth)
                continue;

            // The colour carries over between iterations, so the shading is cumulative. Each
            // accepted session at a list index above zero divides every channel of the previous
            // colour by 1.10. For example, a channel of 200 becomes 182 and then 165. Skipped
            // sessions leave the colour unchanged.
            if (i > 0) {
                int red = Color.red(colore_giorno),
                        green = Color.green(colore_giorno),
                        blue = Color.blue(colore_giorno);

                // each following session gets a slightly darker shade
                float factor = 1.10f;
                red = Math.round(red / factor);
                green = Math.round(green / factor);
                blue = Math.round(blue / factor);

                colore_giorno = Color.rgb(red, green, blue);
            }

            // Using the session id as the event id is what lets onEventClick find the session
            // again.
            WeekViewEvent event = new WeekViewEvent(checkins.get(i).getId(), checkins.get(i).getNome(), startTime, endTime);
            event.setColor(colore_giorno);
            events.add(event);
        }

        return events;
    }

    /**
     * Installs the labels WeekView draws for the day header and the hour axis.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                final Calendar today = Calendar.getInstance();

                // For dates in today's month, the label is chosen by the difference in day of
                // month. For example, with today on the 10th, the 11th gives the tomorrow text
                // followed by "11" and the month name.
                if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                        && date.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
                    SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
                    String extraString = "";
                    int diff = date.get(Calendar.DAY_OF_MONTH) - today.get(Calendar.DAY_OF_MONTH);
                    if (diff == -1) {
                        extraString = getString(R.string.yesterday);
                    } else if (diff == +1) {
                        extraString = getString(R.string.tomorrow);
                    } else if (diff == 0) {
                        extraString = getString(R.string.today);
                    } else {
                        // Any other day in this month shows its weekday name, and the formatter is
                        // swapped to the device's short date format for the part after it.
                        weekdayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                        extraString = weekdayNameFormat.format(date.getTime());
                        weekdayNameFormat = (SimpleDateFormat) DateFormat.getDateFormat(SessionCalendarActivity.this);
                    }
                    return extraString + " " + weekdayNameFormat.format(date.getTime());
                } else {
                    // Dates in any other month always show the weekday name followed by the short
                    // date.
                    SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                    return weekdayNameFormat.format(date.getTime()) + " " + ((SimpleDateFormat) DateFormat.getDateFormat(SessionCalendarActivity.this)).format(date.getTime());
                }
            }

            @Override
            public String interpretTime(int hour) {
                // Takes today's date at the given hour with minutes and seconds set to zero, so
                // the device time format yields labels such as "14:00" or "2:00 PM".
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getTimeFormat(SessionCalendarActivity.this);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                return sdf.format(cal.getTime());
            }
        });
    }

    /**
     * Each touch listener below acts on ACTION_DOWN and returns true to consume the gesture. Any
     * other action returns false and does nothing.
     */
    public void setCalendar() {
        btnVistaMese.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Month mode shows the grid and the session list and hides the timeline.
                if (action == MotionEvent.ACTION_DOWN) {
                    calendarData.setTipoVista(CalendarData.TipoVista.MESE);
                    invalidateCalendar();
                    recyclerView.setVisibility(View.VISIBLE);
                    mWeekView.setVisibility(View.GONE);
                    lvSessioni.setVisibility(View.VISIBLE);
                    return true;
                }

                return false;
            }
        });

        btnVistaGiorno.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Day mode hides the list and shows the grid and the timeline, which jumps to the
                // currently selected date.
                if (action == MotionEvent.ACTION_DOWN) {
                    calendarData.setTipoVista(CalendarData.TipoVista.GIORNO);
                    invalidateCalendar();
                    lvSessioni.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    mWeekView.goToDate(calendarData.getCalendarDate());
                    mWeekView.setVisibility(View.VISIBLE);
                    return true;
                }

                return false;
            }
        });

        btnVistaAgenda.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Agenda mode hides the grid and the timeline, leaving only the list of days that
                // have sessions.
                if (action == MotionEvent.ACTION_DOWN) {
                    calendarData.setTipoVista(CalendarData.TipoVista.AGENDA);
                    invalidateCalendar();
                    mWeekView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    lvSessioni.setVisibility(View.VISIBLE);
                    return true;
                }

                return false;
            }
        });

        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    calendarData.goToPreviusMonth();
                    invalidateCalendar();
                    return true;
                }

                return false;
            }
        });

        btnForward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    calendarData.goToNextMonth();
                    invalidateCalendar();
                    return true;
                }

                return false;
            }
        });

        // Swipes on the grid mirror the arrow buttons: a right swipe shows the previous month and
        // a left swipe shows the next one.
        recyclerView.setOnTouchListener(new OnSwipeTouchListener(SessionCalendarActivity.this) {
            @Override
            public void onSwipeRight() {
                calendarData.goToPreviusMonth();
                invalidateCalendar();
            }

            @Override
            public void onSwipeLeft() {
                calendarData.goToNextMonth();
                invalidateCalendar();
            }
        });

        // Seven columns, so each grid row holds seven day cells.
        recyclerView.setLayoutManager(new GridLayoutManager(SessionCalendarActivity.this, 7));
        recyclerView.setHasFixedSize(false);

        // Created after the listeners are attached, which works because the listeners read
        // calendarData only when touched. The date starts at today, and the first draw follows.
        calendarData = new CalendarData(getQuavovelContext());
        calendarData.setDate(new Date());
        invalidateCalendar();
    }

    /**
     * Rebuilds the displayed state entirely from calendarData: the month header, a new grid
     * adapter with its tap callback, and a new list adapter.
     */
    private void invalidateCalendar() {
        // Shows the displayed month's full name followed by the year.
        currentMonth.setText(calendarData.getMonthFullName(calendarData.getCurrentMonth()) + " " + calendarData.getCurrentYear());
        CalendarAdapter adapter = new CalendarAdapter(SessionCalendarActivity.this, calendarData, new CalendarAdapter.OnDateChangeListener() {
            @Override
            public void onDateChanged(CalendarData.CalendarItem dayClicked) {
                // A day tap selects that date and redraws everything before the mode-specific
                // update below.
                calendarData.setDate(dayClicked.getDate());
                invalidateCalendar();
                // In month mode the list shows just the tapped day. In day mode the timeline jumps
                // to it instead.
                if (calendarData.getTipoVista() == CalendarData.TipoVista.MESE) {
                    List<CalendarData.CalendarItem> dayInputs = new ArrayList<CalendarData.CalendarItem>();
                    dayInputs.add(dayClicked);
                    CalendarioSessioniAdapter arrayAdapter = new CalendarioSessioniAdapter(SessionCalendarActivity.this, dayInputs);
                    lvSessioni.setAdapter(arrayAdapter);
                }
                else
                if (calendarData.getTipoVista() == CalendarData.TipoVista.GIORNO) {
                    mWeekView.goToDate(dayClicked.getCalendarDate());
                }
                else
                if (calendarData.getTipoVista() == CalendarData.TipoVista.GIORNO) {
                    List<CalendarData.CalendarItem> dayInputs = calendarData.items();
                    CalendarioSessioniAdapter arrayAdapter = new CalendarioSessioniAdapter(SessionCalendarActivity.this, dayInputs);
                    lvSessioni.setAdapter(arrayAdapter);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // Agenda mode lists every item from calendarData.items() that has at least one session,
        // keeping their order, and an agenda with no sessions gives an empty list. The other modes
        // list only the selected day.
        List<CalendarData.CalendarItem> dayInputs = new ArrayList<CalendarData.CalendarItem>();
        if (calendarData.getTipoVista() == CalendarData.TipoVista.AGENDA) {
            for (CalendarData.CalendarItem dayInput : calendarData.items()) {
                if (dayInput.sessions().isEmpty())
                    continue;

                dayInputs.add(dayInput);
            }
        }
        else
            dayInputs.add(calendarData.getSelectedItem());

        CalendarioSessioniAdapter arrayAdapter = new CalendarioSessioniAdapter(SessionCalendarActivity.this, dayInputs);
        lvSessioni.setAdapter(arrayAdapter);
    }

    /**
     * Renders each day item as a heading followed by one row per session. cal is a scratch
     * calendar shared by all rows of this adapter, so each use sets its time first.
     */
    private class CalendarioSessioniAdapter extends ArrayAdapter<CalendarData.CalendarItem> {
        private LayoutInflater inflater;
        private Calendar cal;

        public CalendarioSessioniAdapter(@NonNull Context context, List<CalendarData.CalendarItem> items) {
            super(context, 0, items);

            inflater = LayoutInflater.from(context);
            cal = Calendar.getInstance();
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A new view is inflated on every call and convertView is ignored, so llDayDetail
            // never holds rows left over from another day.
            ViewGroup v = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day, null);

            TextView tvGiorno = (TextView) v.findViewById(R.id.tvGiorno);
            LinearLayout llDayDetail = (LinearLayout) v.findViewById(R.id.llDayDetail);

            final CalendarData.CalendarItem dayInput = getItem(position);
            final Calendar today = Calendar.getInstance();

            // The heading uses the same labels as interpretDate, with outer spaces trimmed.
            if (dayInput.getCalendarDate().get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && dayInput.getCalendarDate().get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
                String extraString = "";
                int diff = dayInput.getCalendarDate().get(Calendar.DAY_OF_MONTH) - today.get(Calendar.DAY_OF_MONTH);
                if (diff == -1) {
                    extraString = getString(R.string.yesterday);
                } else if (diff == +1) {
                    extraString = getString(R.string.tomorrow);
                } else if (diff == 0) {
                    extraString = getString(R.string.today);
                } else {
                    weekdayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                    extraString = weekdayNameFormat.format(dayInput.getCalendarDate().getTime());
                    weekdayNameFormat = (SimpleDateFormat) DateFormat.getDateFormat(SessionCalendarActivity.this);
                }
                tvGiorno.setText((extraString + " " + weekdayNameFormat.format(dayInput.getCalendarDate().getTime())).trim());
            } else {
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat(
                        "EEEE", Locale.getDefault());
                tvGiorno.setText((weekdayNameFormat.format(dayInput.getCalendarDate().getTime())
                        + " " + ((SimpleDateFormat) DateFormat.getDateFormat(SessionCalendarActivity.this)).format(dayInput.getCalendarDate().getTime())).trim());
            }

            // Sorts the day's sessions by start time, earliest first. Equal starts compare as 0,
            // and because Collections.sort is stable they keep their order.
            Collections.sort(dayInput.sessions(), new Comparator<SessioneCheckin>() {
                @Override
                public int compare(SessioneCheckin lhs, SessioneCheckin rhs) {
                    //ascending order
                    if (lhs.getSessione_ValidoDal().before(rhs.getSessione_ValidoDal()))
                        return -1;
                    else
                    if (lhs.getSessione_ValidoDal().after(rhs.getSessione_ValidoDal()))
                        return 1;
                    else
                        return 0;
                }
            });

            for (final SessioneCheckin sessione : dayInput.sessions()) {
                ViewGroup view = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day_detail, null);

                float dpi = Utility.getDensity(null);

                // Converts a 50 dp row height to pixels. For example, a density of 2.0 gives 100
                // px.
                int battoHeight = Math.round(50f*dpi);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, battoHeight);

                TextView tvNomeSessione = (TextView) view.findViewById(R.id.tvNomeSessione);
                TextView tvLocation = (TextView) view.findViewById(R.id.tvLocation);
                TextView tvOraStart = (TextView) view.findViewById(R.id.tvOraStart);
                TextView tvOraEnd = (TextView) view.findViewById(R.id.tvOraEnd);

                tvNomeSessione.setText(sessione.getNome());

                // The location line is hidden when the location is missing or empty.
                if (sessione.getLocation() != null && !sessione.getLocation().isEmpty())
                    tvLocation.setText(sessione.getLocation());
                else
                    tvLocation.setVisibility(View.GONE);

                cal.setTime(sessione.getSessione_ValidoDal());

                int hourStart = cal.get(Calendar.HOUR_OF_DAY), minutesStart = cal.get(Calendar.MINUTE);

                // If the session started on an earlier day of the month than this row's day, the
                // start label shows the end string instead of a time.
                if (cal.get(Calendar.DAY_OF_MONTH) < dayInput.getCalendarDate().get(Calendar.DAY_OF_MONTH))
                    tvOraStart.setText(getString(R.string.end));
                else
                    tvOraStart.setText(DateFormat.getTimeFormat(getContext()).format(sessione.getSessione_ValidoDal()));

                cal.setTime(sessione.getSessione_ValidoAl());
                int hourEnd = cal.get(Calendar.HOUR_OF_DAY), minutesEnd = cal.get(Calendar.MINUTE);

                // If the session ends on a later day of the month than this row, the end label
                // shows the start string instead of a time.
                if (cal.get(Calendar.DAY_OF_MONTH) > dayInput.getCalendarDate().get(Calendar.DAY_OF_MONTH))
                    tvOraEnd.setText(getString(R.string.start));
                else
                    tvOraEnd.setText(DateFormat.getTimeFormat(getContext()).format(sessione.getSessione_ValidoAl()));

                // A session from 00:00 to 23:59 overrides both labels: the start label shows the
                // all-day text and the end label is hidden.
                if (hourStart == 0 && minutesStart == 0 && hourEnd == 23 && minutesEnd == 59) {
                    tvOraStart.setText(getString(R.string.all_day));
                    tvOraEnd.setVisibility(View.GONE);
                }

                view.setLayoutParams(lp);

                llDayDetail.addView(view);

                // The session is stored as the row's tag so the click listener reads it from the
                // clicked view.
                view.setTag(sessione);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the same detail text as onEventClick and opens MessaggioActivity
                        // on click.
                            SessioneCheckin se = (SessioneCheckin) v.getTag();

                            SimpleDateFormat sdfData = (SimpleDateFormat) DateFormat.getMediumDateFormat(SessionCalendarActivity.this);
                            SimpleDateFormat sdfOrario = (SimpleDateFormat) DateFormat.getTimeFormat(SessionCalendarActivity.this);
                            SimpleDateFormat sdfGiorno = new SimpleDateFormat("EEEE", Locale.getDefault());

                            Calendar cSettingStart = Calendar.getInstance();
                            cSettingStart.setTime(se.getSessione_ValidoDal());

                            Calendar cSettingEnd = Calendar.getInstance();
                            cSettingEnd.setTime(se.getSessione_ValidoAl());

                            int hourStart = cSettingStart.get(Calendar.HOUR_OF_DAY), minutesStart = cSettingStart.get(Calendar.MINUTE),
                                    hourEnd = cSettingEnd.get(Calendar.HOUR_OF_DAY),
                                    minutesEnd = cSettingEnd.get(Calendar.MINUTE);

                            String location = se.getLocation();
                            String dataInizio = sdfGiorno.format(cSettingStart.getTime()) + " " + sdfData.format(cSettingStart.getTime());
                            String oraInizio = sdfOrario.format(cSettingStart.getTime());
                            String dataFine = sdfGiorno.format(cSettingEnd.getTime()) + " " + sdfData.format(cSettingEnd.getTime());
                            String oraGiorno = sdfOrario.format(cSettingEnd.getTime());

                            String data;
                            if (dataInizio.equalsIgnoreCase(dataFine)) {
                                if (hourStart == 0 && minutesStart == 0 && hourEnd == 23 && minutesEnd == 59)
                                    data = getString(R.string.all_day);
                                else
                                    data = oraInizio + " - " + oraGiorno;
                            } else {
                                dataInizio = getString(R.string.from) + " " + dataInizio + ", " + oraInizio;
                                data = getString(R.string.to) + " " + dataFine + ", " + oraGiorno;
                            }

                            // The location stays in its original case, and the date and time parts
                            // are lowercased, the same as in the timeline tap.
                            data = (location != null && !location.isEmpty() ? "\r\n" + location + "\r\n\n" : "") + dataInizio.toLowerCase() + "\r\n" + data.toLowerCase();

                            Intent intent = new Intent(SessionCalendarActivity.this, MessaggioActivity.class);
                            intent.putExtra("subject", se.getNome());
                            intent.putExtra("body", se.getDescrizione());
                            intent.putExtra("EXTRA_DATA", data);
                            startActivity(intent);
                    }
                });
            }

            return v;
        }
    }
}
