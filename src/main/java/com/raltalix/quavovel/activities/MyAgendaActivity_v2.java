/*
 * Shows the user's personal agenda in three switchable views: a month grid with a day list, a
 * single-day timeline, and a list of every day that has sessions. In onStart, GetMyAgendaAsync
 * loads the agenda on a background thread and hands the list to setCalendar. setCalendar builds
 * MyAgendaCalendarData, wires the view, month and swipe controls, and calls invalidateCalendar,
 * which rebuilds the grid adapter and the day list. Both the WeekView (through onMonthChange) and
 * CalendarioSessioniAdapter resolve each entry by its type code: 1 for an agenda appointment, 2
 * for a check-in session, 3 for a table appointment. Taps on an entry open the matching detail
 * screen.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.QuavovelDateUtils;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.listeners.OnSwipeTouchListener;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.MatchTableAppointment;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.services.MyAgendaService;
import com.raltalix.quavovel.ui.components.customcalendar.MyAgendaCalendarAdapter;
import com.raltalix.quavovel.ui.components.customcalendar.MyAgendaCalendarData;
import com.raltalix.quavovel.ui.components.fontawesome.DrawableAwesome;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Acts as its own WeekView listener for event taps and month loading, and implements the two
 * long-press listeners as well.
 */
public class MyAgendaActivity_v2 extends DeaActivity implements WeekView.EventClickListener, MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener {


    /**
     * Callback for GetMyAgendaAsync. It runs on the UI thread with the loaded entries, or with an
     * empty list when loading failed.
     */
    interface OnGetMyAgendaListener {
        void onGetComplete(List<MyAgendaView> myAgendaViews);
    }

    /**
     * Filled by the onStart callback. onMonthChange reads it and setCalendar passes it to
     * MyAgendaCalendarData, so both rely on the load having finished.
     */
    private List<MyAgendaView> myAgenda;

    private WeekView mWeekView;
    private RecyclerView recyclerView;
    private TextView tvTitoloList;
    private TextView currentMonth;

    private TextAwesome btnBack;
    private TextAwesome btnForward;
    private ViewGroup btnVistaGiorno;
    private ViewGroup btnVistaMese;
    private ViewGroup btnVistaAgenda;
    private LinearLayout llCalendarController;
    /**
     * Holds the selected date, the current month and the active view type. It is created anew on
     * every setCalendar call, and every touch handler reads it at event time.
     */
    private MyAgendaCalendarData myAgendaCalendarData;
    private ListView lvSessioni;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overridden setContentView below binds every view field, so it must run before any of
        // the styling lines that follow, or those fields are still null.
        setContentView(R.layout.activity_session_calendar);

        tvTitoloList.setText(getString(R.string.my_agenda_view));
        Utility.setTextViewTypeface(tvTitoloList);

        Utility.setViewGroupTextColor(llCalendarController, Color.parseColor("#3d3d3d"));

        // Each of the three view-switch buttons gets its own semi-transparent gray gradient as its
        // background.
        btnVistaGiorno.setBackground(ThemeSettings.getGradientDrawable(getQuavovelContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaMese.setBackground(ThemeSettings.getGradientDrawable(getQuavovelContext(), Color.parseColor("#7ff4f4f4")));
        btnVistaAgenda.setBackground(ThemeSettings.getGradientDrawable(getQuavovelContext(), Color.parseColor("#7ff4f4f4")));

        Utility.setViewGroupTextColor(btnVistaGiorno, Color.parseColor("#808080"));
        Utility.setViewGroupTextColor(btnVistaMese, Color.parseColor("#808080"));
        Utility.setViewGroupTextColor(btnVistaAgenda, Color.parseColor("#808080"));

        mWeekView.setHeaderRowBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setHeaderColumnTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayHeaderTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayBackgroundColor(Color.WHITE);
        mWeekView.setDayBackgroundColor(Color.WHITE);
        mWeekView.setBackgroundColor(Color.parseColor("#f4f4f4"));

        mWeekView.setEventTextColor(Color.parseColor("#3d3d3d"));
        // Set an action when any event is clicked.
        mWeekView.setOnEventClickListener(this);
        // The week view has infinite scrolling horizontally. We have to provide the events of a
        // month every time the month changes on the week view.
        mWeekView.setMonthChangeListener(this);

        // Set up the date time interpreter for the week view headers.
        setupDateTimeInterpreter(false);
    }

    /**
     * Reloads the agenda each time the activity becomes visible, so changes made in screens opened
     * from here show up on return.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Carico la mia agenda
        new GetMyAgendaAsync(this, new OnGetMyAgendaListener() {
            @Override
            public void onGetComplete(List<MyAgendaView> myAgendaViews) {
                // The field is assigned before setCalendar runs, because setCalendar passes it on
                // to MyAgendaCalendarData.
                myAgenda = myAgendaViews;
                setCalendar();
            }
        }).execute();
    }

    /**
     * Binds every view field right after inflating the layout, so the fields are ready for
     * onCreate as soon as this call returns.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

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
        // A single visible day column makes the WeekView serve as the one-day timeline for the day
        // view.
        mWeekView.setNumberOfVisibleDays(1);

        lvSessioni = (ListView) findViewById(R.id.lvSessioni);
    }


    /**
     * Resolves a tapped timeline event back to its MyAgendaView row, using the IdObject stored as
     * the event id in onMonthChange. It then dispatches on the type code. Type 1 opens
     * AgendaActivity with the appointment id in the "IdAppuntamento" extra. Type 2 opens the
     * booking view for the check-in session. Type 3 does nothing yet.
     */
    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {

        Map<String, Object> where = new HashMap<>();
        where.put("IdObject", event.getId());


        MyAgendaView myAgendaView = null;


        // Any exception from the database lookup ends the tap silently, so no screen opens.
        try {
            myAgendaView = getQuavovelContext().getDbHelper().findFirst(MyAgendaView.class, where);
        } catch (Exception e) {
            return;
        }


        Object object = null;

        if (myAgendaView.getTypeMyAgenda() == 1) {
            // Da Agenda appuntamenti
            object = getQuavovelContext().getApplicationData().findAppuntamentoInAgenda(myAgendaView.getIdObject());
        } else if (myAgendaView.getTypeMyAgenda() == 2) {
            // Sessione check-in
            object = getQuavovelContext().getApplicationData().findSessioneCheckin(myAgendaView.getIdObject());
        }  else if (myAgendaView.getTypeMyAgenda() == 3) {
            // Speed Meeting
            object = getQuavovelContext().getApplicationData().findAppointmentMatchTable(myAgendaView.getIdObject());
        }

        // A stale row whose domain object is no longer in the application data opens nothing.
        if (object == null) return;

        if (myAgendaView.getTypeMyAgenda() == 2) {
            SessioneCheckin sessioneCheckin = (SessioneCheckin)object;
            Utility.showBookingSessionView(this, sessioneCheckin.getId());
        } else if (myAgendaView.getTypeMyAgenda() == 1) {
            Appuntamento appuntamento = (Appuntamento)object;
            Intent intent = new Intent(this, AgendaActivity.class);
            intent.putExtra("IdAppuntamento", appuntamento.getId());
            startActivity(intent);
        } else if (myAgendaView.getTypeMyAgenda() == 3) {
            MatchTableAppointment matchTableAppointment = (MatchTableAppointment)object;
            // TODO: Gestire evento pressione
        }

    }

    /**
     * Both long-press handlers only show a short toast.
     */
    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
        Toast.makeText(this, "Long pressed event", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
        Toast.makeText(this, "Empty view long pressed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the WeekView events for one month from the loaded agenda. Each entry is shown only if
     * it starts in the requested year and month and its domain object resolves. The event title
     * comes from that object. For active check-in sessions, the times come from the session's
     * validity dates instead of the agenda row.
     */
    @Override
    public List<? extends WeekViewEvent> onMonthChange(int year, int month) {

        // Populate the week view with some events.
        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

        // Mese selezionato
        month = month - 1;
        // Base tint for the first event. Each qualifying entry after index 0 darkens the running
        // color. For example, the base 202,227,253 divided by 1.1 and rounded becomes 184,206,230.
        int color = Color.parseColor("#cae3fd");

        // The two formatters convert a session time between zones. c_fmt writes it as text in a
        // zone, and d_fmt reads that text back in the device's default zone.
        SimpleDateFormat c_fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        c_fmt.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat d_fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // This call replaces the UTC zone set above, so c_fmt formats in the event's IANA zone.
        c_fmt.setTimeZone(TimeZone.getTimeZone(getApplicationData().evento().getTimeZoneIANADefault()));

        // A new Calendar is taken for each entry, so changing start or end below never touches the
        // next event.
        for (int i = 0; i < myAgenda.size(); i++) {

            Calendar startTime = Calendar.getInstance();
            startTime.setTime(myAgenda.get(i).getStartDate());

            Calendar endTime = Calendar.getInstance();
            endTime.setTime(myAgenda.get(i).getEndDate());

            // The WeekView asks one month at a time, so each entry is returned only for the month
            // it starts in. The month was converted to Calendar's zero-based numbering above for
            // this comparison.
            if (startTime.get(Calendar.YEAR) != year) continue;
            if (startTime.get(Calendar.MONTH) != month) continue;

            // rendo sempre più scuro il colore dell'evento (sfumatura di colore)
            if (i > 0) {
                // divido rosso, verde e blu per 1.1
                float factor = 1.1f;
                int r = Math.round(Color.red(color) / factor);
                int g = Math.round(Color.green(color) / factor);
                int b = Math.round(Color.blue(color) / factor);
                color = Color.rgb(r, g, b);
            }

            String title = "";
            boolean eventoNormale = false;

            if (myAgenda.get(i).getTypeMyAgenda() == 1) {
                // Agenda
                Appuntamento appuntamento = getQuavovelContext().getApplicationData().findAppuntamentoInAgenda(myAgenda.get(i).getIdObject());
                if (appuntamento != null) {
                    eventoNormale = true;
                    title = appuntamento.getTitolo();
                }
            } else if (myAgenda.get(i).getTypeMyAgenda() == 2) {
                // Sessione check-in
                SessioneCheckin sessioneCheckin = getQuavovelContext().getApplicationData().findSessioneCheckin(myAgenda.get(i).getIdObject());
                // A check-in session is shown only when it exists and isStatoGenerale is true. A
                // missing or inactive session is skipped.
                if (sessioneCheckin == null) {
                    eventoNormale = false;
                } else if (sessioneCheckin.isStatoGenerale()) {
                    eventoNormale = true;
                    title = sessioneCheckin.getNome();

                    try {
                        // Formatting in the event's zone and parsing in the device zone keeps the
                        // event-zone wall clock. A session starting at 09:00 event time appears at
                        // 09:00 on the timeline whatever the device zone is. If parsing fails, the
                        // agenda row's own times stay.
                        startTime.setTime(d_fmt.parse(c_fmt.format(sessioneCheckin.getSessione_ValidoDal())));
                        endTime.setTime(d_fmt.parse(c_fmt.format(sessioneCheckin.getSessione_ValidoAl())));
                    } catch (Throwable ignore) {}

                } else {
                    eventoNormale = false;
                }
            } else if (myAgenda.get(i).getTypeMyAgenda() == 3) {
                // Speed Meeting
                MatchTableAppointment matchTableAppointment = getQuavovelContext().getApplicationData().findAppointmentMatchTable(myAgenda.get(i).getIdObject());
                if (matchTableAppointment != null) {

                    eventoNormale = true;
                    // Table appointments have no name of their own, so the title joins the guest,
                    // table and group fields.
                    title = "Guest: " + matchTableAppointment.GuestFullName + " - " + "Table: " + matchTableAppointment.TableName + " - " +  "Group: " + matchTableAppointment.TableGroup;
                }
            }

            if (!eventoNormale) continue;

            // The agenda IdObject becomes the event id, and onEventClick uses it to find the row
            // again.
            WeekViewEvent event = new WeekViewEvent(myAgenda.get(i).getIdObject(), title, startTime, endTime);
            event.setColor(color);
            events.add(event);
        }

        return events;
    }

    /**
     * Supplies the WeekView header and hour-column labels. The shortDate flag is captured by the
     * interpreter but not read inside it.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                Calendar cNow = Calendar.getInstance();

                // Only dates in the current month get a relative label: yesterday, tomorrow or
                // today from string resources, followed by "d MMMM". Other days of this month get
                // the weekday name and the device's short date.
                if (date.get(Calendar.YEAR) == cNow.get(Calendar.YEAR) &&
                        date.get(Calendar.MONTH) == cNow.get(Calendar.MONTH)) {

                    String out;
                    SimpleDateFormat format = new SimpleDateFormat("d MMMM", Locale.getDefault());

                    if (date.get(Calendar.DAY_OF_MONTH) == cNow.get(Calendar.DAY_OF_MONTH)-1) {
                        // Ieri
                        out = getString(R.string.yesterday);
                    } else if (date.get(Calendar.DAY_OF_MONTH) == cNow.get(Calendar.DAY_OF_MONTH)+1) {
                        // Domani
                        out = getString(R.string.tomorrow);
                    } else if (date.get(Calendar.DAY_OF_MONTH) == cNow.get(Calendar.DAY_OF_MONTH)) {
                        // Oggi
                        out = getString(R.string.today);
                    } else {
                        SimpleDateFormat simpleDateFormatD = new SimpleDateFormat("EEEE", Locale.getDefault());
                        out = simpleDateFormatD.format(date.getTime());
                        // For days with no relative label, the "d MMMM" pattern is replaced by the
                        // locale's short date format after the weekday name.
                        format = (SimpleDateFormat) DateFormat.getDateFormat(MyAgendaActivity_v2.this);
                    }

                    out += " " + format.format(date.getTime());

                    return out;
                }

                // Dates outside the current month always show the full weekday name plus the
                // device's short date format.
                SimpleDateFormat simpleDateFormatD = new SimpleDateFormat("EEEE", Locale.getDefault());
                SimpleDateFormat simpleDateFormatM = (SimpleDateFormat) DateFormat.getDateFormat(MyAgendaActivity_v2.this);
                return simpleDateFormatD.format(date.getTime()) + " " + simpleDateFormatM.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                Calendar time = Calendar.getInstance();

                SimpleDateFormat format = (SimpleDateFormat) DateFormat.getTimeFormat(MyAgendaActivity_v2.this);
                time.set(Calendar.HOUR_OF_DAY, hour);
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.SECOND, 0);
                return format.format(time.getTime());
            }
        });
    }

    /**
     * Wires all calendar controls and then shows the list view by default. The touch handlers read
     * myAgendaCalendarData only when a touch arrives, so creating it after they are attached is
     * fine. Calling this again replaces every listener and the calendar data.
     */
    public void setCalendar() {

        btnVistaMese.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Each control reacts on ACTION_DOWN and returns true to consume that gesture. Any
                // other action returns false.
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        // The month view shows the seven-column grid together with the list of the
                        // selected day, and hides the timeline.
                        myAgendaCalendarData.setTipoVista(MyAgendaCalendarData.TipoVista.MESE);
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

                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The day view shows the grid and the timeline, and hides the list.
                        // goToDate scrolls the timeline to the day selected in the grid.
                        myAgendaCalendarData.setTipoVista(MyAgendaCalendarData.TipoVista.GIORNO);
                        invalidateCalendar();
                        lvSessioni.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        mWeekView.goToDate(myAgendaCalendarData.getCalendarDate());
                        mWeekView.setVisibility(View.VISIBLE);
                        return true;
                }
                return false;
            }
        });

        btnVistaAgenda.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The agenda view hides the grid and the timeline. invalidateCalendar then
                        // fills the list with every day of the month that has sessions.
                        myAgendaCalendarData.setTipoVista(MyAgendaCalendarData.TipoVista.AGENDA);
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
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Month stepping changes only the calendar data. invalidateCalendar
                        // redraws the header and the grid and refills the list.
                        myAgendaCalendarData.goToPreviusMonth();
                        invalidateCalendar();
                        return true;
                }
                return false;
            }
        });

        btnForward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        myAgendaCalendarData.goToNextMonth();
                        invalidateCalendar();
                        return true;
                }
                return false;
            }
        });

        // Horizontal swipes on the grid move months: right goes back and left goes forward,
        // matching btnBack and btnForward.
        recyclerView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                myAgendaCalendarData.goToPreviusMonth();
                invalidateCalendar();
            }

            @Override
            public void onSwipeLeft() {
                myAgendaCalendarData.goToNextMonth();
                invalidateCalendar();
            }
        });

        // carico la tabella
        recyclerView.setLayoutManager(new GridLayoutManager(this, 7));
        recyclerView.setHasFixedSize(false);

        // The calendar data starts at today's date, and invalidateCalendar must follow because the
        // grid, the header and the list have no content until then.
        myAgendaCalendarData = new MyAgendaCalendarData(getQuavovelContext(), myAgenda);
        myAgendaCalendarData.setDate(new Date());
        invalidateCalendar();

        // Vista predefinita
        mWeekView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        lvSessioni.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws everything that depends on myAgendaCalendarData. It sets the "month year" header,
     * installs a new grid adapter and refills the day list. It runs after every date, month or
     * view change.
     */
    private void invalidateCalendar() {
        this.currentMonth.setText(myAgendaCalendarData.getMonthFullName(myAgendaCalendarData.getCurrentMonth()) +
                " " + myAgendaCalendarData.getCurrentYear());
        Utility.setTextViewTypeface(this.currentMonth);
        // A fresh adapter is created on each call so the grid reflects the current month. Its date
        // listener calls this method again before applying view-specific updates.
        this.recyclerView.setAdapter(new MyAgendaCalendarAdapter(this, this.myAgendaCalendarData, new MyAgendaCalendarAdapter.OnDateChangeListener() {
            @Override
            public void onDateChanged(MyAgendaCalendarData.CalendarItem calendarItem) {
                myAgendaCalendarData.setDate(calendarItem.getDate());
                invalidateCalendar();

                // In the month view, the list is narrowed to the tapped day, replacing the list
                // set by the inner invalidateCalendar call. In the day view, the timeline jumps to
                // the tapped date instead.
                if (myAgendaCalendarData.getTipoVista() == MyAgendaCalendarData.TipoVista.MESE) {
                    List<MyAgendaCalendarData.CalendarItem> itemList = new ArrayList<>();
                    itemList.add(calendarItem);
                    CalendarioSessioniAdapter calendarioSessioniAdapter = new CalendarioSessioniAdapter(MyAgendaActivity_v2.this, itemList);
                    lvSessioni.setAdapter(calendarioSessioniAdapter);
                } else if (myAgendaCalendarData.getTipoVista() == MyAgendaCalendarData.TipoVista.GIORNO) {
                    mWeekView.goToDate(calendarItem.getCalendarDate());
                } else if (myAgendaCalendarData.getTipoVista() == MyAgendaCalendarData.TipoVista.GIORNO) {
                    List<MyAgendaCalendarData.CalendarItem> itemList = myAgendaCalendarData.items();
                    CalendarioSessioniAdapter calendarioSessioniAdapter = new CalendarioSessioniAdapter(MyAgendaActivity_v2.this, itemList);
                    lvSessioni.setAdapter(calendarioSessioniAdapter);
                }
            }
        }));


        List<MyAgendaCalendarData.CalendarItem> itemList = new ArrayList<>();
        // The agenda view lists only days with at least one session. The other views list just the
        // selected day, even when that day has no sessions.
        if (myAgendaCalendarData.getTipoVista() == MyAgendaCalendarData.TipoVista.AGENDA) {
            for (MyAgendaCalendarData.CalendarItem myAgendaCalendarItem : myAgendaCalendarData.items()) {
                if (myAgendaCalendarItem.sessions().isEmpty()) continue;
                itemList.add(myAgendaCalendarItem);
            }
        } else {
            itemList.add(myAgendaCalendarData.getSelectedItem());
        }

        CalendarioSessioniAdapter calendarioSessioniAdapter = new CalendarioSessioniAdapter(this, itemList);
        lvSessioni.setAdapter(calendarioSessioniAdapter);
    }

    @Override
    public boolean showHeaderImage() {
        return false;
    }


    /**
     * Loads the agenda while a progress dialog is shown. The dialog opens in onPreExecute, the
     * service runs in doInBackground, and onPostExecute closes the dialog and calls the listener
     * on the UI thread.
     */
    public static class GetMyAgendaAsync extends AsyncTask<Void, Void, List<MyAgendaView>> {

        private Context _context;
        private ProgressDialog _progressDialog;

        private OnGetMyAgendaListener _listener;

        GetMyAgendaAsync(Context ctx, OnGetMyAgendaListener listener) {
            _context = ctx;
            _listener = listener;
        }


        @Override
        protected void onPreExecute() {
            _progressDialog = ProgressDialog.show(_context, _context.getString(R.string.app_name), _context.getString(R.string.please_wait));
        }

        @Override
        protected List<MyAgendaView> doInBackground(Void... params) {
            List<MyAgendaView> result = new ArrayList<>();
            // The service comes from the Quavovel application object, so the context must belong
            // to that application.
            Quavovel application = (Quavovel) _context.getApplicationContext();
            try {
                MyAgendaService service = application.getService(MyAgendaService.class);
                // Any Throwable from getting the service or loading the data leaves result as the
                // empty list created above. The listener then receives no entries instead of an
                // error.
                result = service.load();
            } catch (Throwable ex) {
                // In caso di errore restituisco una lista vuota
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<MyAgendaView> res) {
            try {
                // If the activity's window is already gone, dismiss throws
                // IllegalArgumentException. That is ignored so the listener still runs.
                _progressDialog.dismiss();
            } catch (IllegalArgumentException ignore) {
                // La finestra del dialog non è più collegata
            }
            _listener.onGetComplete(res);
        }
    }

    /**
     * List adapter in which each row is one day. The row shows a date header followed by one
     * detail row per session of that day, each tagged with its MyAgendaView so a tap can open the
     * session.
     */
    private class CalendarioSessioniAdapter extends ArrayAdapter<MyAgendaCalendarData.CalendarItem> {

        private LayoutInflater inflater;
        /**
         * A single Calendar reused to read the day, hour and minute of each session, instead of
         * allocating one per session.
         */
        private Calendar builder;

        public CalendarioSessioniAdapter(@NonNull Context context, List<MyAgendaCalendarData.CalendarItem> sessioneCalendarItemList) {
            super(context, 0, sessioneCalendarItemList);
            inflater = LayoutInflater.from(context);
            builder = Calendar.getInstance();
        }


        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // Carico i layout
            ViewGroup viewGorno = (ViewGroup)inflater.inflate(R.layout.layout_calendar_day, null);

            TextView tvGiorno = (TextView)viewGorno.findViewById(R.id.tvGiorno);
            LinearLayout llDayDetail = (LinearLayout)viewGorno.findViewById(R.id.llDayDetail);

            Utility.setTextViewTypeface(tvGiorno);

            MyAgendaCalendarData.CalendarItem c = getItem(position);

            Calendar cNow = Calendar.getInstance();

            // Uses the same labelling as the WeekView header: relative words for yesterday, today
            // and tomorrow within the current month, otherwise the weekday and the locale date.
            // trim drops any leading or trailing space.
            if (c.getCalendarDate().get(Calendar.YEAR) == cNow.get(Calendar.YEAR) &&
                c.getCalendarDate().get(Calendar.MONTH) == cNow.get(Calendar.MONTH)) {
                String out;
                SimpleDateFormat format = new SimpleDateFormat("d MMMM", Locale.getDefault());

                if (c.getCalendarDate().get(Calendar.DAY_OF_MONTH) == cNow.get(Calendar.DAY_OF_MONTH)-1) {
                    // Ieri
                    out = getString(R.string.yesterday);
                } else if (c.getCalendarDate().get(Calendar.DAY_OF_MONTH) == cNow.get(Calendar.DAY_OF_MONTH)+1) {
                    // Domani
                    out = getString(R.string.tomorrow);
                } else if (c.getCalendarDate().get(Calendar.DAY_OF_MONTH) == cNow.get(Calendar.DAY_OF_MONTH)) {
                    // Oggi
                    out = getString(R.string.today);
                } else {
                    SimpleDateFormat simpleDateFormatD = new SimpleDateFormat("EEEE", Locale.getDefault());
                    out = simpleDateFormatD.format(c.getCalendarDate().getTime());
                    format = (SimpleDateFormat) DateFormat.getDateFormat(MyAgendaActivity_v2.this);
                }

                out += " " + format.format(c.getCalendarDate().getTime());

                tvGiorno.setText(out.trim());


            } else {
                SimpleDateFormat simpleDateFormatD = new SimpleDateFormat("EEEE", Locale.getDefault());
                SimpleDateFormat simpleDateFormatM = (SimpleDateFormat) DateFormat.getDateFormat(MyAgendaActivity_v2.this);
                tvGiorno.setText((simpleDateFormatD.format(c.getCalendarDate().getTime()) + " " + simpleDateFormatM.format(c.getCalendarDate().getTime())).trim());
            }

            // Sorts the list returned by sessions() before the rows are added, so the detail rows
            // appear in the comparator's order.
            Collections.sort(c.sessions(), new Comparator<MyAgendaView>() {
                @Override
                public int compare(MyAgendaView c1, MyAgendaView c2) {
                    if (c1.getStartDate().before(c2.getEndDate())) {
                        return -1;
                    } else if (c1.getStartDate().after(c2.getEndDate())) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            for (MyAgendaView myAgendaView : c.sessions()) {
                ViewGroup viewGroupDetail = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day_detail, null);

                RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ImageView imgMarker = (ImageView)viewGroupDetail.findViewById(R.id.imgMarker);
                TextView tvNomeSessione = (TextView)viewGroupDetail.findViewById(R.id.tvNomeSessione);
                TextView tvLocation = (TextView)viewGroupDetail.findViewById(R.id.tvLocation);
                TextView tvOraStart = (TextView)viewGroupDetail.findViewById(R.id.tvOraStart);
                TextView tvOraEnd = (TextView)viewGroupDetail.findViewById(R.id.tvOraEnd);

                Utility.setTextViewTypeface(tvNomeSessione);
                Utility.setTextViewTypeface(tvLocation);
                Utility.setTextViewTypeface(tvOraStart);
                Utility.setTextViewTypeface(tvOraEnd);

                // Dimensione dell'iconcina
                int awsomeIconSize = Math.round(Utility.getDensity(null) * 20f);


                // Controllare tipo di prenotazione
                int markerResourceId = 0;
                String nomeSessione = "";
                String locationTesto = "";

                // Holds the resolved domain object. The start and end times below use it, and only
                // when it is a check-in session.
                Object object = null;

                // The row shows a name chosen per type. An appointment shows its title. A check-in
                // session shows its name and location. A table appointment shows the guest name
                // with "table - group" as the location. If the lookup fails, the row still appears
                // with an empty name.
                if (myAgendaView.getTypeMyAgenda() == 1) {
                    // Agenda
                    markerResourceId = R.string.fa_calendar_o;
                    Appuntamento appuntamento = getQuavovelContext().getApplicationData().findAppuntamentoInAgenda(myAgendaView.getIdObject());
                    if (appuntamento != null) {
                        object = appuntamento;

                        nomeSessione = appuntamento.getTitolo();
                    }

                } else if (myAgendaView.getTypeMyAgenda() == 2) {
                    // Sessione check-in
                    markerResourceId = R.string.fa_calendar_plus_o;
                    SessioneCheckin sessioneCheckin = getQuavovelContext().getApplicationData().findSessioneCheckin(myAgendaView.getIdObject());
                    if (sessioneCheckin != null) {
                        object = sessioneCheckin;
                        locationTesto = sessioneCheckin.getLocation();

                        nomeSessione = sessioneCheckin.getNome();
                    }

                } else if (myAgendaView.getTypeMyAgenda() == 3) {
                    // Speed Meeting
                    markerResourceId = R.string.fa_calendar_plus_o;

                    MatchTableAppointment matchTableAppointment = getQuavovelContext().getApplicationData().findAppointmentMatchTable(myAgendaView.getIdObject());
                    if (matchTableAppointment != null) {
                        object = matchTableAppointment;

                        locationTesto = matchTableAppointment.TableName + " - " + matchTableAppointment.TableGroup;
                        nomeSessione = matchTableAppointment.GuestFullName;
                    }
                } else {
                    // Tipo sconosciuto: non viene mostrato
                    continue;
                }

                if (markerResourceId != 0) {
                    imgMarker.setImageDrawable(new DrawableAwesome.Builder(getContext(), markerResourceId).setSize(awsomeIconSize).setColor(Color.parseColor("#9fc6e7")).build());
                    RelativeLayout.LayoutParams markerLayoutParams = new RelativeLayout.LayoutParams(awsomeIconSize, awsomeIconSize);
                    markerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    imgMarker.setLayoutParams(markerLayoutParams);
                }

                tvNomeSessione.setText(nomeSessione);

                // Since the layout was just inflated, hiding an empty location needs no matching
                // reset to visible for the other rows.
                if (locationTesto.isEmpty()) {
                    tvLocation.setVisibility(View.GONE);
                } else {
                    tvLocation.setText(locationTesto);
                }

                // Se inizia in un giorno precedente scrivo R.string.end
                builder.setTime(myAgendaView.getStartDate());
                int startHour = builder.get(Calendar.HOUR_OF_DAY);
                int startMinute = builder.get(Calendar.MINUTE);

                if (builder.get(Calendar.DAY_OF_MONTH) < c.getCalendarDate().get(Calendar.DAY_OF_MONTH)) {
                    tvOraStart.setText(getString(R.string.end));
                } else {
                    if (myAgendaView.getTypeMyAgenda() == 2 && object != null) {
                        SessioneCheckin sessioneCheckin = (SessioneCheckin)object;
                        tvOraStart.setText(QuavovelDateUtils.formatTime(getQuavovelContext(), sessioneCheckin.getSessione_ValidoDal(), false));
                    } else {
                        tvOraStart.setText(QuavovelDateUtils.formatTime(getQuavovelContext(), myAgendaView.getStartDate(), true));
                    }
                }

                // Se finisce in un giorno successivo scrivo R.string.start
                builder.setTime(myAgendaView.getEndDate());
                int endHour = builder.get(Calendar.HOUR_OF_DAY);
                int endMinute = builder.get(Calendar.MINUTE);

                // A session that ends on a later day-of-month than the row's day shows the
                // R.string.start text instead of an end time. Otherwise the end time follows the
                // same per-type rule as the start.
                if (builder.get(Calendar.DAY_OF_MONTH) > c.getCalendarDate().get(Calendar.DAY_OF_MONTH)) {
                    tvOraEnd.setText(getString(R.string.start));
                } else {
                    if (myAgendaView.getTypeMyAgenda() == 2 && object != null) {
                        SessioneCheckin sessioneCheckin = (SessioneCheckin)object;
                        tvOraEnd.setText(QuavovelDateUtils.formatTime(getQuavovelContext(), sessioneCheckin.getSessione_ValidoAl(), false));
                    } else {
                        tvOraEnd.setText(QuavovelDateUtils.formatTime(getQuavovelContext(), myAgendaView.getEndDate(), true));
                    }
                }

                // Tutto il giorno
                if (startHour == 0 && startMinute == 0 && endHour == 23 && endMinute == 59) {
                    tvOraStart.setText(getString(R.string.all_day));
                    tvOraEnd.setVisibility(View.GONE);
                }

                viewGroupDetail.setLayoutParams(linearLayoutParams);
                llDayDetail.addView(viewGroupDetail);
                // The tag carries the MyAgendaView to the click listener, which resolves the
                // object again at tap time. Type 1 opens AgendaActivity, type 2 opens the booking
                // view, and type 3 does nothing.
                viewGroupDetail.setTag(myAgendaView);

                viewGroupDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyAgendaView oAgendaView = (MyAgendaView)v.getTag();

                        Object object = null;

                        if (oAgendaView.getTypeMyAgenda() == 1) {
                            // Da Agenda appuntamenti
                            object = getQuavovelContext().getApplicationData().findAppuntamentoInAgenda(oAgendaView.getIdObject());
                        } else if (oAgendaView.getTypeMyAgenda() == 2) {
                            // Sessione check-in
                            object = getQuavovelContext().getApplicationData().findSessioneCheckin(oAgendaView.getIdObject());
                        } else if (oAgendaView.getTypeMyAgenda() == 3) {
                            // Speed Meeting
                            object = getQuavovelContext().getApplicationData().findAppointmentMatchTable(oAgendaView.getIdObject());
                        }

                        // If the object has disappeared since the row was drawn, the tap is
                        // ignored.
                        if (object == null) return;

                        if (oAgendaView.getTypeMyAgenda() == 2) {
                            // Sessione check-in
                            SessioneCheckin sessioneCheckin = (SessioneCheckin) object;
                            Utility.showBookingSessionView(getContext(), sessioneCheckin.getId());
                        } else if (oAgendaView.getTypeMyAgenda() == 1) {
                            // Da Agenda appuntamenti
                            Appuntamento appuntamento = (Appuntamento)object;
                            Intent intent = new Intent(MyAgendaActivity_v2.this, AgendaActivity.class);
                            intent.putExtra("IdAppuntamento", appuntamento.getId());
                            startActivity(intent);
                        }
                        else if (oAgendaView.getTypeMyAgenda() == 3) {
                            // Speed Meeting
                            // TODO: Gestire evento pressione
                        }
                    }
                });
            }

            return viewGorno;
        }
    }

}
