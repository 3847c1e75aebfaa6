/*
 * The EVENT_CODE setting read in onCreate decides which control is visible: the code field with
 * its confirm button, or the event list. Both paths go through caricaEventi, which downloads the
 * events in an AsyncTask with EventiActivity.leggiEventi. Without a code it fills the list, whose
 * taps go to EventiActivity.scegliEvento; with a code it looks the code up and calls scegliEvento
 * itself.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.ui.adapters.EventiContentAdapter;

import java.util.List;

/**
 * Chooses the app's event (an app with event code, or ready for any event): with
 * ConfigConstants.EVENT_CODE the user types the event's code, otherwise the events
 * ContentDownloader.readEventi downloads are listed to tap. The chosen event becomes the app's
 * event and is synced (EventiActivity.scegliEvento).
 */
public class SceltaEventoActivity extends AppCompatActivity {

    /**
     * Lies inside llCodice, so it is visible only in code mode; it is read only when confirm is
     * tapped.
     */
    private EditText etCodice;
    private ListView lvEventi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_scelta_evento);
        setTitle(R.string.scelta_evento_title);

        // True means code entry, false means the event list is loaded at once.
        boolean perCodice = ((Quavovel) getApplicationContext()).getConfigConstants().EVENT_CODE;

        etCodice = (EditText) findViewById(R.id.etCodice);
        lvEventi = (ListView) findViewById(R.id.lvEventi);
        findViewById(R.id.llCodice).setVisibility(perCodice ? View.VISIBLE : View.GONE);
        lvEventi.setVisibility(perCodice ? View.GONE : View.VISIBLE);

        findViewById(R.id.btnConferma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is blank after trimming does nothing, so no download starts.
                String codice = etCodice.getText().toString().trim();
                if (!codice.isEmpty())
                    caricaEventi(codice);
            }
        });
        lvEventi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's item is the Evento handed to EventiContentAdapter in caricaEventi.
                EventiActivity.scegliEvento(SceltaEventoActivity.this, (Evento) parent.getItemAtPosition(position));
            }
        });

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        // In list mode the download starts at once; in code mode it waits for confirm.
        if (!perCodice)
            caricaEventi(null);
    }

    /**
     * Downloads the events; with a code, opens the event that has it (case-insensitive) or says
     * there is none, without a code lists them.
     */
    private void caricaEventi(final String codice) {
        new AsyncTask<Void, Void, List<Evento>>() {
            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                progress = Utility.showWaitDialog(SceltaEventoActivity.this, true);
            }

            @Override
            protected List<Evento> doInBackground(Void... params) {
                // Runs on the worker thread; a null result is taken as a failed download.
                return EventiActivity.leggiEventi(SceltaEventoActivity.this);
            }

            @Override
            protected void onPostExecute(List<Evento> eventi) {
                progress.dismiss();
                // A failed download shows download_error and leaves the screen as it is, so the
                // user can try again.
                if (eventi == null) {
                    Utility.showAlert(SceltaEventoActivity.this, R.string.download_error);
                    return;
                }
                if (codice == null) {
                    // A null code means list mode, so the events fill the list instead of being
                    // searched.
                    lvEventi.setAdapter(new EventiContentAdapter(SceltaEventoActivity.this, R.layout.com_raltalix_eventi_row, eventi));
                    return;
                }
                // The first event in list order with a matching code is chosen, so "ab12" picks
                // the first event coded "AB12"; with no match, scelta_evento_codice_errato is
                // shown.
                for (Evento e : eventi) {
                    if (codice.equalsIgnoreCase(e.getCodice())) {
                        EventiActivity.scegliEvento(SceltaEventoActivity.this, e);
                        return;
                    }
                }
                Utility.showAlert(SceltaEventoActivity.this, R.string.scelta_evento_codice_errato);
            }
        }.execute();
    }
}
