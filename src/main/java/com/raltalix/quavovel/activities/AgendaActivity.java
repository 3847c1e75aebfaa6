/*
 * Groups appointments by day and shows one day at a time in a list, moving between days either
 * with back and next arrows or, in tabbed mode, with a horizontal row of day buttons. onCreate
 * fills a map from formatted day key to appointments, taken from a single appointment id in the
 * intent, from all appointments of an object type in tabbed mode, or from that type's agenda
 * otherwise. It then sorts each day's list, and the list of keys, by time. currentDateIdx is the
 * shared cursor: the arrows and date buttons move it, and populate rebuilds the list adapter for
 * the day it points at. Search text filters the current adapter, and tapping an appointment with
 * enough detail opens it in MessaggioActivity.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.ui.adapters.AgendaListContentAdapter;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AgendaActivity extends DeaActivity {

    /**
     * Request code handled in onRequestPermissionsResult, where results carrying it are taken
     * without further action.
     */
    public static final int REQUEST_PERMISSION_READ_WRITE_CALENDAR = 1;
    /**
     * Day key to that day's appointments; after onCreate each list is sorted by ascending
     * date-time.
     */
    private Map<String, List<Appuntamento>> appuntamenti;
    /**
     * Keys of appuntamenti in chronological order; currentDateIdx indexes into this list.
     */
    private List<String> appDates;
    /**
     * Index of the day on screen; the arrow listeners keep it between 0 and appDates.size() - 1.
     */
    private int currentDateIdx;
    /**
     * Assigned on the first populate, so it stays null until a day has been shown; the search
     * watcher checks for that.
     */
    private ListView lvAgenda;
    private EditText etSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_agenda);

        etSearch = (EditText) findViewById(R.id.etSearch);

        TextView tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        // The title is optional: without the extra the title view is hidden.
        String titolo = getIntent().getStringExtra("titolo");
        if (titolo != null) {
            tvTitolo.setText(titolo);
            tvTitolo.setGravity(Gravity.CENTER_HORIZONTAL);
            tvTitolo.setVisibility(View.VISIBLE);
        } else {
            tvTitolo.setVisibility(View.GONE);
        }

        // This flag picks both the day key format and the navigation style.
        final boolean tabbedAgenda = getConfigConstants().TABBED_AGENDA;

        appuntamenti = new HashMap<>();
        // Single-appointment mode: the map holds at most one day with one entry, and if the id is
        // not found the map stays empty.
        if (getIntent().hasExtra("IdAppuntamento")) {
            // The day key is the system's short date format for the current locale, so the keys'
            // text depends on device settings.
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(this);
            long idApp = getIntent().getLongExtra("IdAppuntamento", 0L);
            Appuntamento appuntamento = getQuavovelContext().getApplicationData().findAppuntamentoInAgenda(idApp);
            if (appuntamento != null) {
                String key = sdf.format(appuntamento.getDataOra().getTime());
                if (!appuntamenti.containsKey(key)) {
                    appuntamenti.put(key, new ArrayList<Appuntamento>());
                }
                appuntamenti.get(key).add(appuntamento);
            }
        } else {
            // Without the extra the type id defaults to 0, and in tabbed mode that 0 is still
            // passed to findAllAppuntamenti.
            final long idTop = getIntent().getLongExtra("IdTipoOggetto", 0L);
            if (tabbedAgenda) {
                List<Appuntamento> allAppuntamenti = getApplicationData().findAllAppuntamenti(idTop);
                for (Appuntamento appuntamento : allAppuntamenti) {
                    // Tabbed keys are day plus abbreviated month name, and they are also used as
                    // the date button labels.
                    String key = new SimpleDateFormat("dd MMM").format(appuntamento.getDataOra().getTime());
                    if (!appuntamenti.containsKey(key)) {
                        appuntamenti.put(key, new ArrayList<Appuntamento>());
                    }
                    appuntamenti.get(key).add(appuntamento);
                }
            } else {
                // In non-tabbed mode without a type id the map stays empty, so populate is never
                // called and the list stays blank.
                if (getIntent().hasExtra("IdTipoOggetto")) {
                    SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(this);
                    List<Appuntamento> allAppuntamenti = getQuavovelContext().getApplicationData().findAgenda(idTop);
                    for (Appuntamento appuntamento : allAppuntamenti) {
                        String key = sdf.format(appuntamento.getDataOra().getTime());
                        if (!appuntamenti.containsKey(key)) {
                            appuntamenti.put(key, new ArrayList<Appuntamento>());
                        }
                        appuntamenti.get(key).add(appuntamento);
                    }
                }
            }
        }

        // Collects the keys and sorts each day's appointments by date-time, so get(0) is the
        // earliest, which the day comparator below relies on.
        appDates = new ArrayList<>();
        for (Iterator<String> iterator = appuntamenti.keySet().iterator(); iterator.hasNext(); ) {
            String date = iterator.next();
            appDates.add(date);
            List<Appuntamento> appuntamenti1 = this.appuntamenti.get(date);
            Collections.sort(appuntamenti1, new Comparator<Appuntamento>() {
                @Override
                public int compare(Appuntamento appuntamento, Appuntamento t1) {
                    return appuntamento.getDataOra().getTime().compareTo(t1.getDataOra().getTime());
                }
            });
        }

        // Chronological order: each day is compared by the date-time of its first (earliest)
        // appointment, since the formatted keys do not sort by date as strings.
        Collections.sort(appDates, new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                return appuntamenti.get(s).get(0).getDataOra().getTime().compareTo(appuntamenti.get(t1).get(0).getDataOra().getTime());
            }
        });
        // Starts on the earliest day.
        currentDateIdx = 0;

        ((TextAwesome) findViewById(R.id.btnBackAgenda)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrements, then undoes it if the index went below zero, so a click on the first
                // day does nothing; populate runs only when the index really moved.
                currentDateIdx--;
                if (currentDateIdx < 0) {
                    currentDateIdx++;
                } else {
                    populate();
                }
            }
        });
        ((TextAwesome) findViewById(R.id.btnNextAgenda)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard at the upper end: with 3 days, index 2 becomes 3, which is not below
                // the size, so it returns to 2 and nothing is redrawn.
                currentDateIdx++;
                if (currentDateIdx >= appDates.size()) {
                    currentDateIdx--;
                } else {
                    populate();
                }
            }
        });

        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        Utility.setAppFont(rootView, this);

        if (tabbedAgenda) {
            // Tabbed mode replaces the arrow bar with the row of date buttons.
            findViewById(R.id.rlAgendaBackAndNext).setVisibility(View.GONE);
            buildNewDateNavigator();
        }

        // populate reads appDates.get(currentDateIdx), so it is only called when at least one day
        // exists.
        if (!appuntamenti.isEmpty()) {
            populate();
        }

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering needs the adapter that populate installs.
                if (lvAgenda == null) return;
                // populate clears this text before it installs its new adapter, so that clear
                // filters the previous day's adapter, or returns early on the first call; errors
                // are printed and the list is left as it is.
                try {
                    ((AgendaListContentAdapter) lvAgenda.getAdapter()).getFilter().filter(s);
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
            }
        });

    }

    /**
     * Adds one button per day, in appDates order, to the horizontal scroller, each tagged with its
     * index. Sizes scale with screen density: height 45 dp, width 2.1 times the height, end margin
     * 5 dp, so at density 2 a button is 90 px high and 189 px wide with a 10 px margin.
     */
    private void buildNewDateNavigator() {

        LinearLayout container = (LinearLayout) findViewById(R.id.ll_dates);
        findViewById(R.id.hsv_dates).setVisibility(View.VISIBLE);
        // A single listener instance is shared by every date button.
        onDateClickListener = new OnDateClickListener();
        int buttonTextSize = 16;
        int btnMarginEnd = Math.round(5 * Utility.getDensity(this));

        int buttonHeight = Math.round(45 * Utility.getDensity(this));

        int buttonWidth = Math.round(2.1f * buttonHeight);

        // One LayoutParams object is shared by all buttons, since they all have the same size and
        // margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);

        params.setMarginEnd(btnMarginEnd);

        for (int i = 0; i < appDates.size(); i++) {

            Button button = new Button(this);

            button.setText(appDates.get(i).toLowerCase());
            button.setTextSize(buttonTextSize);
            // The tag is the index into appDates that OnDateClickListener reads back.
            button.setTag(i);
            button.setTypeface(FontSettings.getFontBold(getQuavovelContext()), Typeface.BOLD);

            button.setLayoutParams(params);
            button.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext()));
            button.setTextColor(ThemeSettings.Cell.textColor(getQuavovelContext()));

            button.setOnClickListener(onDateClickListener);
            container.addView(button);
        }

        int nButtons = container.getChildCount();
        // With two or more days the first button gets the dark background that marks it as
        // selected, matching currentDateIdx 0; with no days nothing is changed.
        if (nButtons > 1) {
            ((Button) container.getChildAt(0)).setBackground(ThemeSettings.Cell.getBackgroundDrawableDark(getQuavovelContext()));
        } else if (nButtons == 1){
            // Un solo bottone, remuovo ogni accenno di colore di sfondo
            Button b = ((Button) container.getChildAt(0));
            b.setBackground(null);
            b.setTextColor(ThemeSettings.Cell.fillColor(getQuavovelContext()));
        }
    }

    private View.OnClickListener onDateClickListener;

    /**
     * Resets every date button to the normal background, moves the cursor to the tapped button's
     * index and shows that day, then darkens the tapped button; a lone button from the single-day
     * case gets a background again on tap.
     */
    private class OnDateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            LinearLayout container = (LinearLayout) findViewById(R.id.ll_dates);
            for (int i = 0; i < container.getChildCount(); i++) {
                Button b = ((Button) container.getChildAt(i));
                b.setBackground(ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext()));
            }

            currentDateIdx = (Integer) v.getTag();
            populate();

            ((Button) v).setBackground(ThemeSettings.Cell.getBackgroundDrawableDark(getQuavovelContext()));
        }
    }

    /**
     * Shows the day at currentDateIdx: date label, arrow visibility, search box and a fresh
     * adapter holding that day's appointments. Any exception is printed and the screen keeps
     * whatever was already set.
     */
    private void populate() {
        try {
            TextView tvDataAgenda = (TextView) findViewById(R.id.tvDataAgenda);

            tvDataAgenda.setText(appDates.get(currentDateIdx));
            // For this one event id the day label is hidden, although its text is still set above.
            if (getApplicationData().ID_EVENTO() == 849L) {
                tvDataAgenda.setVisibility(View.GONE);
            }

            // The arrows hide at either end; with a single day both are hidden.
            if (currentDateIdx == 0) {
                findViewById(R.id.btnBackAgenda).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btnBackAgenda).setVisibility(View.VISIBLE);
            }
            if (currentDateIdx == appDates.size() - 1) {
                findViewById(R.id.btnNextAgenda).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btnNextAgenda).setVisibility(View.VISIBLE);
            }

            List<Appuntamento> servizi = appuntamenti.get(appDates.get(currentDateIdx));
            etSearch.setText("");
            // The search box appears only for more than 10 appointments: 11 shows it, 10 hides it.
            if (servizi.size() > 10) {
                etSearch.setVisibility(View.VISIBLE);
            } else {
                etSearch.setVisibility(View.GONE);
            }

            lvAgenda = (ListView) findViewById(R.id.lvAgenda);
            // Each call builds a new adapter with its own Handler and sets the item listener
            // again.
            AgendaListContentAdapter adapter = new AgendaListContentAdapter(getQuavovelContext(), R.layout.com_raltalix_agenda_row_layout, servizi, this, new Handler());
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Appuntamento appuntamento = (Appuntamento) parent.getItemAtPosition(position);
                    itemSelected(appuntamento);
                }
            };
            lvAgenda.setOnItemClickListener(listener);
            lvAgenda.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The calendar permission result is taken and ignored; any other request code goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_WRITE_CALENDAR:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens the detail only when the detail, rendered from HTML to plain text and trimmed, has
     * more than 5 characters; the body sent is the raw HTML, trimmed. For example "<b>Hi</b>"
     * renders to "Hi", 2 characters, so nothing opens.
     */
    public void itemSelected(Appuntamento appuntamento) {
        String body = null;
        if (appuntamento.getDettaglio() != null) {
            String dettaglio = Html.fromHtml(appuntamento.getDettaglio()).toString();
            if (dettaglio.trim().length() > 5) {
                body = appuntamento.getDettaglio().trim();
            }
        }

        if (body == null) return;

        Intent i = new Intent(this, MessaggioActivity.class);
        // The subject falls back to the appointment text when it has no title.
        i.putExtra("subject", ((appuntamento.getTitolo() == null) ? appuntamento.getTesto() : appuntamento.getTitolo()));
        i.putExtra("body", body);
        try {
            // The appointment id is passed only for rating types; any exception while looking up
            // the type is swallowed and the message opens without it.
            if (getQuavovelContext().getApplicationData().findTipoOggetto(appuntamento.getIdTipoOggetto()).isRating()) {
                i.putExtra("idAppuntamento", appuntamento.getId());
            }
        } catch (Exception ignored) {
        }
        startActivity(i);
    }
}
