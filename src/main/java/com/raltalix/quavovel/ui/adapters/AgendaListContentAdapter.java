/*
 * Turns a list of agenda appointments into list rows and links each session to the device calendar
 * and to the user's personal agenda. The constructor copies the full list into a second filtered
 * list, which getCount, getItem and the search filter read and replace. For each row, getView
 * fills in the time, title and text, and sets the calendar icon from a background count query or a
 * device calendar lookup. It also builds a clickable card for each attached object. Tapping the
 * icon runs handleCalendar, which adds or removes the session and then swaps the icon glyph and
 * its tag, so the tag always records which action the next tap will take.
 */
package com.raltalix.quavovel.ui.adapters;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalix.quavovel.CalendarUtils;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.activities.AgendaActivity;
import com.raltalix.quavovel.activities.HtmlActivity;
import com.raltalix.quavovel.activities.LoginActivity;
import com.raltalix.quavovel.activities.MediaActivity;
import com.raltalix.quavovel.activities.OggettoActivity;
import com.raltalix.quavovel.activities.SigninActivity;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.QuavovelQuery;
import com.raltalix.quavovel.domain.models.QuavovelQueryResult;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserAgenda;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.synchro.PositionPreserveMap;
import com.raltalix.quavovel.ui.components.QuavovelQueryCallback;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import retrofit2.Call;

/**
 * Keeps its own two lists instead of the ArrayAdapter's internal one. The super constructor gets
 * no list, so the base list stays empty and every count or position lookup goes through filtered.
 */
public class AgendaListContentAdapter extends ArrayAdapter<Appuntamento> {

    private Quavovel quavovel;
    /**
     * The complete, unfiltered appointment list; the filter searches this list and never modifies
     * it.
     */
    private List<Appuntamento> data;
    /**
     * The subset currently on screen; publishResults replaces its contents in place.
     */
    private List<Appuntamento> filtered;
    private int layoutResId;
    private AgendaActivity act;
    /**
     * Work is posted through this handler from background threads and touch callbacks, such as
     * setting a decoded image or starting an object's activity.
     */
    private Handler handler;
    /**
     * Rows are stored here by position when getView finished without the error flag set.
     */
    private SparseArray<View> views;
    private LayoutInflater inflater;
    /**
     * Reset at the start of every getView; the image-loading thread sets it when decoding a
     * drawable fails.
     */
    private boolean error;
    /**
     * Time-only format that follows the device's 12/24-hour setting; rows use it for start and end
     * times.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Logged-in user record, read once at construction; it fills the [[...]] placeholders in
     * appointment text.
     */
    private EvtUser evtUser;

    public AgendaListContentAdapter(Quavovel quavovel, int layoutResourceId, List<Appuntamento> data, AgendaActivity act, Handler handler) {
        super(quavovel, layoutResourceId);
        this.quavovel = quavovel;
        this.data = data;
        this.filtered = new ArrayList<>();
        // Copies the elements instead of aliasing data, so clearing filtered during filtering
        // leaves the source list intact.
        this.filtered.addAll(data);        this.layoutResId = layoutResourceId;
        this.act = act;
        this.handler = handler;

        this.views = new SparseArray<>();
        this.inflater = LayoutInflater.from(quavovel);
        // The cast assumes the platform returns a SimpleDateFormat here; otherwise the constructor
        // throws.
        this.timeFormat = (SimpleDateFormat) DateFormat.getTimeFormat(quavovel);
        this.evtUser = quavovel.getApplicationData().USER_FULL();
    }

    //adds a session to the device calendar
    private void addSessionToDeviceCalendar(Appuntamento agendaView, String title) throws Exception {
        // getDataOra and getDataOraFine return Calendar objects; getTime turns them into Date
        // instants.
        Date startDate = agendaView.getDataOra().getTime();
        Date endDate = agendaView.getDataOraFine().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String start = simpleDateFormat.format(startDate);
        // Formatting to the second and parsing back drops milliseconds. Start and end therefore
        // hold whole seconds in the default zone, matching the value findSessionInCalendar later
        // rebuilds to search by start time.
        endDate = simpleDateFormat.parse(simpleDateFormat.format(endDate)); //ho a disposizione la data di fine eveneturale, che però potrebbe essere nulla o dopo
        startDate = simpleDateFormat.parse(start);
        Calendar c = Calendar.getInstance();
        c.setTime(endDate);

        // An end year of 2000 or earlier counts as "no end set". For example, a start of 10:00:00
        // with a 1970 end becomes 10:00:00 to 10:05:00, so the calendar entry always has a
        // positive length.
        if (endDate == null || c.get(Calendar.YEAR) <= 2000) {
            c.setTime(startDate);
            c.add(Calendar.MINUTE, 5);
            endDate = c.getTime();
        }

        long endMillis = endDate.getTime();
        long startMillis = startDate.getTime();
        String testo = agendaView.getTesto() == null ? "" : agendaView.getTesto();
        // The time zone passed here is the default zone of this formatter, because no zone was set
        // on it. findSessionInCalendar reparses the start in the same default zone.
        long eventId = CalendarUtils.pushAppointmentsToCalender(act, title, Html.fromHtml(testo).toString(), "", 1, startMillis, endMillis, false, false, simpleDateFormat.getTimeZone());
        if (eventId > 0)
            Utility.showToast(act, title + " " + act.getString(R.string.added_to_calendar));
    }

    //removes session from calendar
    private void removeSessionFromDeviceCalendar(final Appuntamento agendaView, String title) throws Exception {
        // Any id above zero means a matching entry exists. Zero or below means there is nothing to
        // delete and no toast is shown.
        long eventId = findSessionInCalendar(agendaView);
        if (eventId > 0L) {
            CalendarUtils.deleteCalendarEntry(act, eventId);
            Utility.showToast(act, title + " " + act.getString(R.string.removed_from_calendar));
        }
    }

    //finds the event in the calendar
    private long findSessionInCalendar(Appuntamento agenda) throws Exception {
        Date startDate = agenda.getDataOra().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String start = simpleDateFormat.format(startDate);
        // The start is formatted and parsed back in the device zone, as addSessionToDeviceCalendar
        // does, so only whole seconds are kept and the instant searched for is the stored one.
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        startDate = simpleDateFormat.parse(start); //actual start date
        // Looks up by start time only, so any device calendar event starting at that exact second
        // is matched, whatever its title.
        return CalendarUtils.findEventInCalendarByStartDate(act, startDate.getTime());
    }

    /**
     * Builds each row from scratch: a new inflation every time, with convertView ignored. Any
     * exception while building the row is caught below and replaced by an empty View, so one
     * malformed appointment or object blanks only its own row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        error = false;
        // Inflating against parent without attaching gives the row layout parameters from the list
        // without adding it twice.
        View rowView = inflater.inflate(layoutResId, parent, false);

        try {
            final Appuntamento agendaView = getItem(position);
            TextView ora = (TextView) rowView.findViewById(R.id.tvOraAgenda);
            TextView oraFine = (TextView) rowView.findViewById(R.id.tvOraFineAgenda);
            // When isMostraOra is false, both time views keep their layout text. If that text is
            // empty, the time layout is hidden further down.
            if (agendaView.isMostraOra()) {
                ora.setText(timeFormat.format(agendaView.getDataOra().getTime()));
                ora.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // The end time is shown only when it is strictly after the start. An unset or
                // equal end hides the " - end" part.
                if (agendaView.getDataOraFine().after(agendaView.getDataOra())) {
                    oraFine.setText(" - " + timeFormat.format(agendaView.getDataOraFine().getTime()));
                    oraFine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else {
                    oraFine.setVisibility(View.GONE);
                }
            }

            TextView titolo = (TextView) rowView.findViewById(R.id.tvTitoloAgenda);
            if (agendaView.getTitolo() != null && agendaView.getTitolo().trim().length() > 0) {
                titolo.setText(agendaView.getTitolo());
                titolo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                titolo.setVisibility(View.GONE);
            }
            TextView testo = (TextView) rowView.findViewById(R.id.tvTestoAgenda);
            if (agendaView.getTesto() != null && agendaView.getTesto().trim().length() > 0) {
                // Html.fromHtml turns the stored markup into plain text. After that, a fixed font
                // import line that would otherwise appear as literal text is removed.
                String strTesto = Html.fromHtml(agendaView.getTesto()).toString();
                String stripped = strTesto.replace("@import url('https://fonts.googleapis.com/css?family=Ubuntu');", "");
                // Placeholder substitution runs only when both bracket pairs appear somewhere in
                // the text, which avoids the call for ordinary text.
                if (stripped.contains("[[") && stripped.contains("]]"))
                    stripped = Utility.replaceUserVars(getContext(), evtUser, stripped);

                testo.setText(stripped);
                testo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            } else {
                testo.setVisibility(View.GONE);
            }

            LinearLayout oraLayout = (LinearLayout) rowView.findViewById(R.id.layout_ora_agenda);
            // If both time views are empty after trimming, the whole time strip is hidden. This
            // happens, for example, when isMostraOra is false and the layout has no default text.
            String strOrario = ora.getText().toString().trim() + oraFine.getText().toString().trim();
            if (strOrario.isEmpty())
                oraLayout.setVisibility(View.GONE);

            final TextAwesome calendarIcon = (TextAwesome) rowView.findViewById(R.id.ivEventoCalendario);

            // The calendar icon appears only for sessions that show a time. Its text and tag are
            // set only once the lookup below completes.
            if (agendaView.isMostraOra()) {
                // Logged-in users (ID_USER above zero) check the personal agenda table by a
                // background count query. Guests check the device calendar directly on this
                // thread.
                if (quavovel.getApplicationData().ID_USER() > 0L) {
                    QuavovelQuery query = new QuavovelQuery(quavovel);
                    query.setFields("count(*) as count");
                    query.setTable("my_agenda_view");
                    query.setWhere("id_object = " + agendaView.getId() + " and id_evt_user = " + quavovel.getApplicationData().ID_USER());
                    // The icon stays in its layout state until this callback runs. On error it is
                    // hidden, so no tap can reach handleCalendar.
                    query.executeInBackground(new QuavovelQueryCallback() {
                        @Override
                        public void onComplete(QuavovelQueryResult quavovelQueryResult) {
                            long count = 0L;
                            if (quavovelQueryResult.size() > 0)
                                count = Math.round((double) quavovelQueryResult.get(0).get("count"));
                            if (count > 0L) {
                                // The tag holds the string resource id of the glyph shown.
                                // handleCalendar compares it to decide between adding and
                                // removing, so text and tag must always change together.
                                calendarIcon.setText(R.string.fa_calendar_minus_o);
                                calendarIcon.setTag(R.string.fa_calendar_minus_o);
                            } else {
                                calendarIcon.setText(R.string.fa_calendar_plus_o);
                                calendarIcon.setTag(R.string.fa_calendar_plus_o);
                            }
                            calendarIcon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            calendarIcon.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // A failed device calendar lookup is only logged. The icon then keeps no tag,
                    // and a tap ends in handleCalendar's catch without doing anything.
                    try {
                        if (findSessionInCalendar(agendaView) > 0L) {
                            calendarIcon.setText(R.string.fa_calendar_minus_o);
                            calendarIcon.setTag(R.string.fa_calendar_minus_o);
                        } else {
                            calendarIcon.setText(R.string.fa_calendar_plus_o);
                            calendarIcon.setTag(R.string.fa_calendar_plus_o);
                        }
                        calendarIcon.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                calendarIcon.setVisibility(View.GONE);
            }

            // Making the icon clickable lets its own touch handling consume ACTION_DOWN when the
            // listener returns false. The ACTION_UP event is then still delivered and can trigger
            // handleCalendar.
            calendarIcon.setClickable(true);
            calendarIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View touchedView, MotionEvent event) {
                    // Only the finger lift acts. Down and move events fall through to the view's
                    // default handling.
                    if (MotionEvent.ACTION_UP != event.getAction()) {
                        return false;
                    } else
                        handleCalendar(calendarIcon, agendaView);
                    return true;
                }
            });

            List<Map<String, Object>> oggetti = agendaView.getOggetti();
            final LinearLayout scrollOggetti = (LinearLayout) rowView.findViewById(R.id.llOggettiAgenda);
            // getOggetti must not return null. An empty list hides the object strip entirely.
            if (oggetti.isEmpty()) {
                scrollOggetti.setVisibility(View.GONE);
            } else {
                for (final Map<String, Object> objectMap : oggetti) {
                    // Null entries are skipped. Every other entry must carry a Long under "Id",
                    // otherwise the cast throws and the whole row becomes blank.
                    if (objectMap == null) continue;

                    final long objectId = (long) objectMap.get("Id");
                    final View objectView = inflater.inflate(R.layout.com_raltalix_oggetto_agenda, parent, false);
                    final Drawable cellBackgroundFinal;

                    // The card background depends on the numeric event id read from application
                    // data, with one event getting a gradient and all others the dark cell
                    // drawable.
                    if (quavovel.getApplicationData().ID_EVENTO() == 833L) {
                        cellBackgroundFinal = ThemeSettings.getGradientDrawable(quavovel, Color.parseColor("#ffffff"));
                    } else {
                        cellBackgroundFinal = ThemeSettings.Cell.getBackgroundDrawableDark(quavovel);
                    }
                    objectView.setBackground(cellBackgroundFinal);
                    // The card is added to the LinearLayout before its params are read. addView
                    // converts them to LinearLayout.LayoutParams, which makes the cast two lines
                    // below succeed.
                    scrollOggetti.addView(objectView);
                    // Dp values are converted to pixels by density. At density 2.0, padding is
                    // round(10.0)=10 px and vertical margin is round(5.0)=5 px.
                    int PADDING_DP = Math.round(5f * Utility.getDensity(act));
                    int MARGIN_DP = Math.round(2.5f * Utility.getDensity(act));
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) objectView.getLayoutParams();
                    layoutParams.setMargins(0, MARGIN_DP, 0, MARGIN_DP);
                    objectView.setLayoutParams(layoutParams);
                    objectView.setPadding(PADDING_DP, PADDING_DP, PADDING_DP, PADDING_DP);

                    // Acts on lift only. CANCEL is consumed with no action, MOVE returns false,
                    // and DOWN returns true so that the later UP reaches this listener.
                    final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                                if (MotionEvent.ACTION_UP == event.getAction()) {
                                    // Clearing the background gives brief pressed feedback. The
                                    // posted runnable restores it before deciding which screen to
                                    // open.
                                    objectView.setBackground(null);
                                    handler.post(new Runnable() {
                                        public void run() {
                                            objectView.setBackground(cellBackgroundFinal);

                                            Intent intent = null;

                                            TipoOggetto tipoOggetto = null;

                                            // Object type ids may arrive as numbers or strings, so
                                            // the value is converted through toString before being
                                            // parsed as a long.
                                            if (objectMap.containsKey("IdTipoOggetto")) {
                                                String idStr = objectMap.get("IdTipoOggetto").toString();
                                                tipoOggetto = quavovel.getApplicationData().findTipoOggetto(Long.parseLong(idStr));

                                            }

                                            // An unknown type, or one without a tag, first gets a
                                            // direct opening through Utility.aperturaDiretta. Only
                                            // if that returns false is the generic object detail
                                            // screen opened with the object id.
                                            if (tipoOggetto == null || tipoOggetto.getTag() == null) {
                                                Map<String, Object> ogg = quavovel.getApplicationData().findOggetto(objectId);
                                                if (!Utility.aperturaDiretta(act, tipoOggetto, ogg)) {
                                                    intent = new Intent(objectView.getContext(), OggettoActivity.class);
                                                    intent.putExtra("IdOggetto", objectId);
                                                }
                                            } else {
                                                // These tags open a web page, but only when the
                                                // object carries a "Url" key. Without one they fall
                                                // through to the repository checks and finally to
                                                // the generic detail screen.
                                                if ((tipoOggetto.getTag().equalsIgnoreCase("SURVEY") ||
                                                        tipoOggetto.getTag().equalsIgnoreCase("SEND_QUESTIONS") ||
                                                        tipoOggetto.getTag().equalsIgnoreCase("BOOKING_SESSION") ||
                                                        tipoOggetto.getTag().equalsIgnoreCase("INSTANT_POLL") ||
                                                        tipoOggetto.getTag().equalsIgnoreCase("MODULO WEB")) && objectMap.containsKey("Url")) {
                                                    // Types needing login send a guest to a login screen
                                                    // first. LoginActivity is used only when QR code
                                                    // login, social login and new user registration are
                                                    // all disabled; otherwise SigninActivity is used.
                                                    if (tipoOggetto.isRichiedeLogin() && (quavovel.getApplicationData().ID_USER() <= 0L)) {
                                                        if (!quavovel.getConfigConstants().USE_QRCODE_LOGIN && !quavovel.getConfigConstants().USE_SOCIAL_LOGIN && !quavovel.getConfigConstants().ALLOW_NEW_USER) {
                                                            intent = new Intent(getContext(), LoginActivity.class);
                                                        } else {
                                                            intent = new Intent(getContext(), SigninActivity.class);
                                                        }

                                                        // The "clazz" extra names the screen to open after
                                                        // logging in. The url and display extras below are
                                                        // added to the same intent so they carry through.
                                                        intent.putExtra("clazz", HtmlActivity.class.getName());
                                                    } else {
                                                        intent = new Intent(objectView.getContext(), HtmlActivity.class);
                                                    }
                                                    intent.putExtra("url", objectMap.get("Url").toString());
                                                    intent.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(objectMap));
                                                    intent.putExtra("BACK_BUTTON_VISIBLE", Utility.getBackButtonVisibleFromObjKeySet(objectMap));
                                                    intent.putExtra("MOSTRA_HEADER", tipoOggetto.isMostraHeader());
                                                    // The HTML toolbar is hidden for four of the five
                                                    // web tags. "MODULO WEB" keeps it.
                                                    intent.putExtra("HIDE_HTML_TOOLBAR", tipoOggetto.getTag().equalsIgnoreCase("SURVEY") || tipoOggetto.getTag().equalsIgnoreCase("SEND_QUESTIONS") || tipoOggetto.getTag().equalsIgnoreCase("BOOKING_SESSION") || tipoOggetto.getTag().equalsIgnoreCase("INSTANT_POLL"));

                                                } else if ("Repository".equalsIgnoreCase(tipoOggetto.getTipoBaseTipoOggetto())) {
                                                    intent = new Intent(act, MediaActivity.class);
                                                    intent.putExtra(MediaActivity.TITOLO, tipoOggetto.getNomeTipoOggetto());
                                                    intent.putExtra(MediaActivity.ID_PARENT, 0L);
                                                } else if ("Link Repository".equalsIgnoreCase(tipoOggetto.getTipoBaseTipoOggetto())) {
                                                    intent = new Intent(act, MediaActivity.class);
                                                    String linkFolder = "";
                                                    if (tipoOggetto.getOggetti().get(0).get("Link Cartella") != null) {
                                                        linkFolder = (String) tipoOggetto.getOggetti().get(0).get("Link Cartella");
                                                    } else if (tipoOggetto.getOggetti().get(0).get("Folder Link") != null) {
                                                        linkFolder = (String) tipoOggetto.getOggetti().get(0).get("Folder Link");
                                                    } else if (tipoOggetto.getOggetti().get(0).get("Link Carpeta") != null) {
                                                        linkFolder = (String) tipoOggetto.getOggetti().get(0).get("Link Carpeta");
                                                    }

                                                    intent.putExtra("_MEDIA_PATH_", linkFolder);
                                                } else {
                                                    intent = new Intent(objectView.getContext(), OggettoActivity.class);
                                                    intent.putExtra("IdOggetto", objectId);
                                                }
                                            }
                                            // intent stays null only when aperturaDiretta reported
                                            // it handled the object itself.
                                            if (intent != null) {
                                                act.startActivity(intent);
                                            }
                                        }
                                    });
                                }
                                // Both UP and CANCEL are consumed, but only UP resets the
                                // background and navigates.
                                return true;
                            } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                                return false;
                            }
                            // Remaining actions, notably ACTION_DOWN, are consumed so that the
                            // gesture's later events keep arriving here.
                            return true;
                        }
                    };
                    objectView.setOnTouchListener(onTouchListener);

                    //riottengo le keys in ordine
                    final Map<String, Object> rowMap = new PositionPreserveMap<>();
                    // Keys that have a "key@@titolo" companion are inserted first, then all
                    // remaining keys, so title fields come ahead of the others when rowMap is
                    // iterated below.
                    Set<String> keySet = objectMap.keySet();
                    for (String key : keySet)
                        if (objectMap.containsKey(key + "@@titolo"))
                            rowMap.put(key, objectMap.get(key));
                    for (String key : keySet)
                        if (!rowMap.containsKey(key)) {
                            rowMap.put(key, objectMap.get(key));
                        }

                    LinearLayout rowLayout = (LinearLayout) objectView.findViewById(R.id.llDynamicRow);

                    TextView label;

                    final ImageView dynamicRow = (ImageView) objectView.findViewById(R.id.ivDinamicRow);
                    dynamicRow.setVisibility(View.GONE);
                    objectView.findViewById(R.id.ivDinamicRow).setVisibility(View.GONE);

                    // Resolves the object type again, separately from the click handler, to choose
                    // the card's label.
                    TipoOggetto tipoOggValue = null;
                    if (objectMap.containsKey("IdTipoOggetto")) {
                        String idStr = objectMap.get("IdTipoOggetto").toString();
                        tipoOggValue = quavovel.getApplicationData().findTipoOggetto(Long.parseLong(idStr));
                    }

                    String labelTitle = "";

                    // A tagged type whose object has any folder-link key (three spellings) is
                    // labelled with the type name instead of its own fields.
                    if (tipoOggValue != null && tipoOggValue.getTag() != null) {
                        for (String key : keySet) {
                            if ("Link Cartella".equalsIgnoreCase(key) || "Folder Link".equalsIgnoreCase(key) || "Link Carpeta".equalsIgnoreCase(key)) {
                                labelTitle = tipoOggValue.getNomeTipoOggetto();
                                break;
                            }
                        }
                    }

                    // The folder-link case puts only the type name into the title area and skips
                    // field previews entirely.
                    if (!labelTitle.isEmpty()) {
                        label = new TextView(rowView.getContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        params.rightMargin = (int) (5d * Utility.getDensity(null));
                        label.setLayoutParams(params);
                        label.setText(labelTitle);
                        label.setTextAppearance(rowView.getContext(), R.style.FontTextLista);
                        ((LinearLayout) objectView.findViewById(R.id.llDynamicRowTitle)).addView(label);
                    } else {
                        // Unlike the lookup above, this parse assumes "IdTipoOggetto" is present
                        // and the type is known. Otherwise it throws and the row is replaced by an
                        // empty View.
                        long idTipoOggetto = Long.parseLong(objectMap.get("IdTipoOggetto").toString());
                        final TipoOggetto tipoOggetto = quavovel.getApplicationData().findTipoOggetto(idTipoOggetto);

                        // Booking session cards show only the type name, centred, with no field
                        // previews.
                        if ("BOOKING_SESSION".equalsIgnoreCase(tipoOggetto.getTag())) {
                            RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams) rowLayout.getLayoutParams();
                            if (rowParams == null) {
                                rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                                rowParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                rowLayout.setLayoutParams(rowParams);
                            }
                            label = new TextView(rowView.getContext());
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.CENTER_VERTICAL;
                            params.rightMargin = (int) (5d * Utility.getDensity(null));
                            label.setLayoutParams(params);
                            label.setText(tipoOggetto.getNomeTipoOggetto());
                            label.setTextAppearance(rowView.getContext(), R.style.FontTextLista);
                            ((LinearLayout) objectView.findViewById(R.id.llDynamicRowTitle)).addView(label);
                        } else {
                            for (final String key : rowMap.keySet()) {
                                //only visible data keys marked for preview are shown
                                if (key.equals("Id") || key.contains("IdTipoOggetto") || key.contains("@@") || rowMap.keySet().contains(key + "@@invisible")) {
                                    continue;
                                }
                                if (!rowMap.keySet().contains(key + "@@preview")) {
                                    continue;
                                }

                                // The dynamic row gets centred RelativeLayout params only if it
                                // has none yet, so the first shown field sets them once.
                                RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams) rowLayout.getLayoutParams();
                                if (rowParams == null) {
                                    rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                                    rowParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                    rowLayout.setLayoutParams(rowParams);
                                }

                                String type = (String) rowMap.get(key + "@@type");
                                // Image fields are loaded on a new thread. The decoded drawable is
                                // posted back through the handler, because the ImageView may only
                                // be changed on the UI thread.
                                if ("IMMAGINE".equalsIgnoreCase(type)) {
                                    dynamicRow.setVisibility(View.VISIBLE);
                                    objectView.findViewById(R.id.ivDinamicRow).setVisibility(View.VISIBLE);

                                    final ImageView ivDinamicRow = dynamicRow;
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                final Drawable drw = Utility.createDrawable((Quavovel) getContext().getApplicationContext(), rowMap.get(key).toString(), 1);
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        ivDinamicRow.setImageDrawable(drw);
                                                    }
                                                });
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                                System.gc();
                                                // A decoding failure sets the shared error flag. By
                                                // then getView has usually already returned, so this
                                                // decides caching only for rows built afterwards.
                                                error = true;
                                            }
                                        }
                                    }).start();
                                } else {
                                    label = new TextView(rowView.getContext());
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.gravity = Gravity.CENTER_VERTICAL;
                                    params.rightMargin = (int) (5d * Utility.getDensity(null));
                                    label.setLayoutParams(params);
                                    String text = rowMap.get(key).toString();
                                    // Any value containing "@" is replaced by the type's label,
                                    // falling back to getLabelTipoOggetto when the label is null
                                    // or empty.
                                    if (text.contains("@")) {
                                        text = tipoOggetto.getLabel();
                                        if (text == null || text.isEmpty())
                                            text = tipoOggetto.getLabelTipoOggetto();
                                    }
                                    // DATA fields must hold a java.util.Date. They are shown in
                                    // the device's short date format instead of toString.
                                    if ("DATA".equalsIgnoreCase(type))
                                        text = DateFormat.getDateFormat(rowView.getContext()).format((Date) rowMap.get(key));
                                    label.setText(text);
                                    // Keys with a "@@titolo" companion go into the title line with
                                    // the list style. For example, a map with Nome, Nome@@titolo,
                                    // Nome@@preview, Data, Data@@preview and Data@@type=DATA puts
                                    // Nome in the title and the formatted Data in the subtitle.
                                    if (rowMap.containsKey(key + "@@titolo")) {
                                        label.setTextAppearance(rowView.getContext(), R.style.FontTextLista);
                                        ((LinearLayout) objectView.findViewById(R.id.llDynamicRowTitle)).addView(label);
                                    } else {
                                        label.setTextAppearance(rowView.getContext(), R.style.FontText);
                                        ((LinearLayout) objectView.findViewById(R.id.llDynamicRowSubtitle)).addView(label);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // The theme background and text colour are applied after all dynamic labels exist, so
            // the added TextViews are recoloured too.
            rowView.setBackground(ThemeSettings.Cell.getBackgroundDrawable(quavovel));
            Utility.setViewGroupTextColor((ViewGroup) rowView, ThemeSettings.Cell.textColor(quavovel));

            // The row is cached only if the error flag is still false at this moment.
            if (!error)
                views.put(position, rowView);

            // For one specific event id, both the calendar icon and the detail arrow are hidden
            // regardless of what was set above.
            if (quavovel.getApplicationData().ID_EVENTO() == 302L) {
                ((TextAwesome) rowView.findViewById(R.id.ivEventoCalendario)).setVisibility(View.GONE);
                (rowView.findViewById(R.id.ivFrecciaLista)).setVisibility(View.GONE);
            }

            // The detail arrow is shown only when the plain text of the detail is longer than five
            // characters. For example, "<p>ok</p>" becomes "ok" (2 characters) and hides the
            // arrow.
            if ((agendaView.getDettaglio() == null || Html.fromHtml(agendaView.getDettaglio()).toString().trim().length() <= 5)) {
                (rowView.findViewById(R.id.ivFrecciaLista)).setVisibility(View.GONE);
            }

            Utility.setViewGroupTextColor((ViewGroup) rowView, ThemeSettings.Cell.textColor(quavovel));
            // Event-specific colours run after the general text colour, so they override it for
            // the object strip or the calendar icon.
            if (quavovel.getApplicationData().ID_EVENTO() == 833L)
                Utility.setViewGroupTextColor(scrollOggetti, Color.parseColor("#1f5d8f"));
            if (quavovel.getApplicationData().ID_EVENTO() == 426L)
                calendarIcon.setTextColor(Color.parseColor("#f15a2f"));
        } catch (Exception e) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // Returning an empty View keeps the list working when a row fails to build; the failed
            // appointment simply shows nothing.
            return new View(act);
        }
        return rowView;
    }

    /**
     * Reads the icon's tag, set in getView, to decide the direction. With the "add" tag it offers
     * to add the session to the device calendar and adds it to the personal agenda. With the
     * "remove" tag it removes it from both. Any failure, including a missing tag, is caught and
     * only logged.
     */
    private void handleCalendar(final TextAwesome iv, final Appuntamento agendaView) {
        try {
            String title = agendaView.getTitolo();
            // An appointment without a title uses the plain text of its body as the calendar title
            // and toast text.
            if (title == null || title.trim().length() == 0)
                title = Html.fromHtml(agendaView.getTesto()).toString();
            // The cast unboxes the Integer resource id stored by setTag; a null tag throws here
            // and ends in the catch at the bottom.
            if ((int) iv.getTag() == R.string.fa_calendar_plus_o) {
                // The confirmation dialog is shown only if the device calendar has no event at
                // this start time. The dialog does not block, so the personal agenda step below
                // runs without waiting for the answer.
                if (findSessionInCalendar(agendaView) <= 0L) {
                    final String titleText = title;
                    new AlertDialog.Builder(act)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.add_event_device_calendar)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Calendar read and write permission are checked (request code
                                    // 1) before inserting. Without them, the tap does nothing
                                    // further in this branch.
                                    if (Utility.checkPermissions(act, 1, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)) {
                                        try {
                                            addSessionToDeviceCalendar(agendaView, titleText);
                                            // The glyph is switched only if the agenda step has
                                            // not already done so, and on the UI thread because
                                            // this runs from a dialog callback.
                                            if ((int) iv.getTag() != R.string.fa_calendar_minus_o) {
                                                act.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        iv.setText(R.string.fa_calendar_minus_o);
                                                        iv.setTag(R.string.fa_calendar_minus_o);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
                // For logged-in users, the session is stored locally in the personal agenda only
                // if it is not already there. addSessionToMyAgenda returns the new record, or null
                // if nothing was added.
                if (quavovel.getApplicationData().ID_USER() > 0L && quavovel.getApplicationData().findSessionInMyAgenda(agendaView.getId()) == null) {
                    MyAgendaView myAgendaView = quavovel.getApplicationData().addSessionToMyAgenda(agendaView);
                    // The server copy is sent only when a network is connected. Offline, the
                    // session stays in the local agenda only and the icon is not changed by this
                    // step.
                    if (myAgendaView != null && IoUtils.isNetworkConnected(getContext())) {
                        final EvtUserAgenda evtUserAgenda = new EvtUserAgenda();
                        evtUserAgenda.setIdAgenda(myAgendaView.getIdObject());
                        evtUserAgenda.setIdEvtUser(myAgendaView.getIdUtente());
                        evtUserAgenda.setIdTipoMyAgenda(myAgendaView.getTypeMyAgenda());
                        evtUserAgenda.setNote("");

                        // Retrofit's Call.execute blocks, so the save request runs on its own
                        // thread. The icon below is switched without waiting for the response.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The stored auth cookie preference is sent as the first argument
                                // to identify the user's session to the service.
                                String authCookie = Utility.loadUserPreference(act, "AUTH_COOKIE");
                                Call<EvtUserAgenda> tokenCall = ServiceFactory.getService().saveSessionToMyAgenda(
                                        authCookie,
                                        evtUserAgenda);
                                EvtUserAgenda mateAdded = null;
                                try {
                                    mateAdded = (EvtUserAgenda) tokenCall.execute().body();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).start();

                        // The icon is switched to "remove" as soon as the local agenda accepted
                        // the session, whatever the server request later returns.
                        if ((int) iv.getTag() != R.string.fa_calendar_minus_o) {
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    iv.setText(R.string.fa_calendar_minus_o);
                                    iv.setTag(R.string.fa_calendar_minus_o);
                                }
                            });
                        }
                    }
                }
            } else if ((int) iv.getTag() == R.string.fa_calendar_minus_o) {
                // Tracks whether either the device calendar entry or the agenda entry was removed.
                // Only then does the icon flip back to "add".
                boolean iconChanged = false;
                if (findSessionInCalendar(agendaView) > 0L) {
                    removeSessionFromDeviceCalendar(agendaView, title);
                    iconChanged = true;
                }
                // The local agenda removal must succeed, returning true, before the server is
                // asked to remove the session for this user id.
                if (quavovel.getApplicationData().ID_USER() > 0L && quavovel.getApplicationData().removeSessionFromMyAgenda(agendaView.getId())) {
                    final long sessionId = agendaView.getId();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The session and user ids are read on the UI thread before or inside
                            // this thread. The blocking request runs here so the UI thread is not
                            // held.
                            Call<ServiceResponse<Object>> tokenCall = ServiceFactory.getService().removeSessionFromMyAgenda(Utility.loadUserPreference(act, "AUTH_COOKIE"), sessionId, quavovel.getApplicationData().ID_USER());
                            ServiceResponse<Object> svrr = null;
                            try {
                                svrr = tokenCall.execute().body();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                    iconChanged = true;
                }
                // If neither store contained the session, the icon keeps its "remove" glyph.
                if (iconChanged) {
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            iv.setText(R.string.fa_calendar_plus_o);
                            iv.setTag(R.string.fa_calendar_plus_o);
                        }
                    });
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The count is taken from filtered, so the list shows only the current search results.
     */
    @Override
    public int getCount() {
        return filtered.size();
    }

    /**
     * Positions index into filtered; callers must stay below getCount.
     */
    @Override
    public Appuntamento getItem(int position) {
        return filtered.get(position);
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. Matching is a case-insensitive, accent-insensitive
        // substring test against both title and text of every appointment in data.
        return new Filter() {

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                // A null constraint leaves results.values null, which publishResults treats as an
                // empty result, clearing the list.
                if (constraint != null) {
                    List<Appuntamento> filteredList = new ArrayList<>();
                    // An empty query returns the full data list itself. publishResults copies its
                    // elements into filtered, so data is not changed.
                    if (constraint.length() == 0) {
                        filteredList = AgendaListContentAdapter.this.data;
                    } else {
                        // Accents are stripped from both the query and the fields. For example,
                        // "cafe" then matches a title "Café".
                        String constraintStr = Utility.stripAccent(constraint.toString());
                        for (Appuntamento appuntamento : AgendaListContentAdapter.this.data) {
                            String titolo = Utility.stripAccent(appuntamento.getTitolo());
                            String testo = Utility.stripAccent(appuntamento.getTesto());
                            // Both sides are lower-cased before the substring test, so "KEY"
                            // matches "Keynote".
                            if (titolo.toLowerCase().contains(constraintStr.toLowerCase()) ||
                                    testo.toLowerCase().contains(constraintStr.toLowerCase())) {
                                filteredList.add(appuntamento);
                            }
                        }
                    }
                    results.count = filteredList.size();
                    results.values = filteredList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Runs on the UI thread after performFiltering. filtered is refilled in place,
                // because getCount and getItem read it directly.
                List<Appuntamento> filteredList = (List<Appuntamento>) results.values;
                AgendaListContentAdapter.this.filtered.clear();
                // Clears the base ArrayAdapter list, which this adapter never fills. The visible
                // data lives in filtered.
                AgendaListContentAdapter.this.clear();
                if (filteredList != null && filteredList.size() > 0) {
                    AgendaListContentAdapter.this.filtered.addAll(filteredList);
                }
                AgendaListContentAdapter.this.notifyDataSetChanged();
            }
        };
    }
}
