/*
 * Lists the downloadable events and lets the user pick one. onCreate wires the list, its empty
 * view and a search box. An AsyncTask then fetches the events off the main thread through
 * leggiEventi, which sorts a copy by date, and onPostExecute builds the adapter from the result.
 * The search box filters through that adapter only once it exists. A tap hands the row's event to
 * scegliEvento, which resets the app, stores the event and restarts the task at SplashActivity.
 * Both static helpers take any Activity and use none of this screen's fields.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.ui.adapters.EventiContentAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The events of the app (an app without event code): the events ContentDownloader.readEventi
 * downloads, ordered by date (ascending with ConfigConstants.EVENTI_LIST_ASC, else descending) and
 * searchable by name; tapping one makes it the app's event.
 */
public class EventiActivity extends AppCompatActivity {

    private ListView lvEventi;
    /**
     * Null until the download finishes; the search watcher checks this before filtering.
     */
    private EventiContentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_eventi);
        setTitle(R.string.eventi_title);

        lvEventi = (ListView) findViewById(R.id.lvEventi);
        // The empty view appears whenever the adapter has no rows, including after a failed
        // download.
        lvEventi.setEmptyView(findViewById(R.id.tvNessunEvento));
        lvEventi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                scegliEvento(EventiActivity.this, (Evento) parent.getItemAtPosition(position));
            }
        });

        ((EditText) findViewById(R.id.etCerca)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text typed before the download finishes is not filtered then, and it is not
                // reapplied when the adapter is created later.
                if (adapter != null)
                    adapter.getFilter().filter(s.toString());
            }
        });

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        new AsyncTask<Void, Void, List<Evento>>() {
            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                progress = Utility.showWaitDialog(EventiActivity.this, true);
            }

            @Override
            protected List<Evento> doInBackground(Void... params) {
                return leggiEventi(EventiActivity.this);
            }

            @Override
            protected void onPostExecute(List<Evento> eventi) {
                // The wait dialog is dismissed before any alert, so the alert is not hidden behind
                // it.
                progress.dismiss();
                // Null means the download threw an exception or returned null. The list still gets
                // an adapter, built on an empty list, so the empty view shows under the alert.
                if (eventi == null) {
                    Utility.showAlert(EventiActivity.this, R.string.download_error);
                    eventi = new ArrayList<Evento>();
                }
                adapter = new EventiContentAdapter(EventiActivity.this, R.layout.com_raltalix_eventi_row, eventi);
                lvEventi.setAdapter(adapter);
            }
        }.execute();
    }

    /**
     * The events from the server, ordered by start date as ConfigConstants.EVENTI_LIST_ASC says;
     * null when they cannot be downloaded. Runs off the main thread.
     */
    static List<Evento> leggiEventi(Activity activity) {
        List<Evento> eventi;
        try {
            eventi = ContentDownloader.readEventi(activity);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (eventi == null)
            return null;
        // The result is copied into a new ArrayList, so the sort below never reorders the list
        // that readEventi returned.
        eventi = new ArrayList<Evento>(eventi);
        final boolean asc = ((Quavovel) activity.getApplicationContext()).getConfigConstants().EVENTI_LIST_ASC;
        Collections.sort(eventi, new Comparator<Evento>() {
            @Override
            public int compare(Evento a, Evento b) {
                // A missing date counts as 0, the epoch. Such events therefore sort first in
                // ascending order and last in descending order.
                long da = a.getDataEvento() == null ? 0 : a.getDataEvento().getTime();
                long db = b.getDataEvento() == null ? 0 : b.getDataEvento().getTime();
                // The dates are compared rather than subtracted, because subtracting two longs and
                // casting the result to int could overflow. Example: dates 1000 and 2000 give c =
                // -1, so ascending order returns -1 (earlier first) and descending returns 1.
                int c = da < db ? -1 : (da > db ? 1 : 0);
                // Collections.sort is stable, so events with equal dates keep the order in which
                // they were downloaded.
                return asc ? c : -c;
            }
        });
        return eventi;
    }

    /**
     * Makes the event the app's event: the app is reset for it (Quavovel.onChangeEventAction), the
     * event is stored as the chosen one, and SplashActivity syncs its content and opens it.
     */
    static void scegliEvento(Activity activity, Evento evento) {
        Quavovel app = (Quavovel) activity.getApplicationContext();
        // The reset runs before the new id and event are stored, so those values are written after
        // it.
        app.onChangeEventAction();
        app.getApplicationData().ID_EVENTO(app, evento.getId());
        app.getApplicationData().setEvento(evento);

        Intent intent = new Intent(activity, SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity in the current task, so Back from
        // the splash cannot return to the previous event's screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
