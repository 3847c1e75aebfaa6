/*
 * Builds a sorted list screen either from the object types of a Funzione or from a comma-separated
 * list of TipoOggetto ids passed in the intent. Each row is a map that always has "id" and
 * "Descrizione" and may also have "idModulo", "Ordine", "idList", "img" or "color". A
 * TypefacedSimpleAdapter binds "Descrizione" and "img" from these maps to the row layout. When the
 * function has exactly one TipoOggetto, the rows are that type's objects rather than types, and
 * they carry no "idModulo", which the click listener uses to open them as single objects. A tap
 * records a Statistica and starts the matching screen through HomeActivity.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.ui.adapters.TypefacedSimpleAdapter;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity handling the list of objects (Modulo class)
 */
public class TipoOggettoListaActivity extends DeaActivity {

    /**
     * Set only when the event has a non-blank analytics ID; otherwise it stays null and is passed
     * as null to createIntentForTO on each tap.
     */
    private GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_list);

        try {
            String analyticsID = getApplicationData().evento().getGoogleAnalitics();
            if (analyticsID != null && analyticsID.trim().length() > 0) {
                tracker = GoogleAnalyticsTracker.getInstance();
                tracker.startNewSession(analyticsID, 20, this);
            }

            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

            // A missing extra defaults to 0, which selects the "idList" branch below.
            long function_id = getIntent().getLongExtra("IdFunzione", 0);

            // If IdFunzione != 0, this layout corresponds to a Function
            // and lists all the TipoOggetto owned by the function.
            // Otherwise, the extra "idList" must be != null and contains the
            // comma-separated ids of the TipoOggetto to list.
            if (function_id > 0) {

                // The id is expected to resolve; a null result throws on the next use and ends in
                // the outer catch with the error toast.
                Funzione function = getApplicationData().findFunzione(function_id);

                TextView headerTextView = (TextView) findViewById(R.id.tvTitoloList);
                headerTextView.setText(function.getNome());
                
                // With a single type, each row is one of its objects and "id" holds that object's
                // "Id". The click handler finds no TipoOggetto for such an id and no "idModulo",
                // so it opens OggettoActivity for it.
                if(function.getTipiOggetto().size() == 1) {
                	for (Map<String, Object> modules : function.getTipiOggetto().get(0).getOggetti()) {
                        Map<String, Object> map;
                        map = new HashMap<String, Object>();
                        map.put("id", (Long) modules.get("Id"));
                        
                        // A null or blank "Titolo" falls back to the object's "Title" for the row
                        // text.
                        String title = (String) modules.get("Titolo");
                        
                        if (title != null && title.trim().length() > 0)
                        	map.put("Descrizione", title);
                        else
                        	map.put("Descrizione", (String) modules.get("Title"));

                        map.put("idList", (String) modules.get("idList"));
                        
                        data.add(map);
                	}
                } else {
	                for (TipoOggetto object : function.getTipiOggetto()) {
	
	                    Map<String, Object> map = new HashMap<String, Object>();
	                    // "id" is the type id used for lookup on click, "idModulo" is passed into
	                    // the statistics record, and "Ordine" drives the sort below.
	                    map.put("id", object.getIdTipoOggetto());
	                    map.put("idModulo", object.getId());
	                    map.put("Descrizione", object.getNomeTipoOggetto());
	                    map.put("Ordine", object.getOrdine());
	                    
	                    // "Lista" types take "idList" from their first object, when they have one.
	                    if (object.getTipoBaseTipoOggetto().equals("Lista") && object.getOggetti() != null && !object.getOggetti().isEmpty())
	                    	map.put("idList", (object.getOggetti().get(0)).get("idList"));
	                    
	                    // A preview is looked for only when the type has exactly one object. The
	                    // first key without "@@" that has both a "key@@preview" entry and a
	                    // "key@@type" equal to "immagine" (any case) supplies the "img" value.
	                    if (object.getOggetti() != null && object.getOggetti().size() == 1) {
	                    	
	                        boolean found = false;
	
	                        for (Map<String, Object> current : object.getOggetti()) {
	                            for (String key : current.keySet()) {
	
	                                if (!key.contains("@@")) {
	                                    // il tipo e' l'impostazione per l'anteprima esistono 
	                                	// e il tipo e' immagine
	                                    if (current.containsKey(key + "@@type") && current.containsKey(key + "@@preview") 
	                                    		&& current.get(key + "@@type").toString().equalsIgnoreCase("immagine")) {
	                                    		map.put("img", current.get(key));
		                                        found = true;
	                                    }
	                                }
	
	                                // Leaving both loops at the first match means at most one
	                                // image is taken for the row.
	                                if (found)
	                                    break;
	                            }
	
	                            if (found)
	                                break;
	                        }
	
	                    }
	
	                    // problema colori
	                    if (getApplicationData().ID_EVENTO() == 222L)
	                        map.put("color", Color.WHITE);
	
	                    data.add(map);
	                }
                }

            } else {
                // RECUPERO ANCHE IL TITOLO DELLA LISTA
                String header = getIntent().getStringExtra("titolo");
                TextView headerTextView = (TextView) findViewById(R.id.tvTitoloList);
                headerTextView.setText(header);

                Map<String, Object> map;
                String idList = getIntent().getStringExtra("idList");

                // Each entry must parse as a long: a non-numeric or blank entry, or a null
                // "idList" extra, throws and the whole screen falls to the outer catch. Ids with
                // no matching TipoOggetto are skipped, so "4,99,7" with no type 99 yields two
                // rows.
                for (String id : idList.split(",")) {
                    map = new HashMap<String, Object>();

                    long id_tipo_oggetto = Long.parseLong(id);

                    TipoOggetto to = getApplicationData().findTipoOggetto(id_tipo_oggetto);
                    if (to != null) {
                        map.put("id", to.getIdTipoOggetto());
                        map.put("idModulo", to.getId());
                        map.put("Descrizione", to.getNomeTipoOggetto());
                        map.put("Ordine", to.getOrdine());

                        data.add(map);
                    }
                }
            }

            // Sorts ascending by "Ordine" when both rows have it, otherwise by "Descrizione"
            // ignoring case. Single-type rows never have "Ordine", so they sort alphabetically:
            // "beta", "Alpha" becomes "Alpha", "beta". Type rows with Ordine 3 and 1 compare as 1,
            // so the Ordine 1 row comes first.
            Collections.sort(data, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> obj1, Map<String, Object> obj2) {

                    // Confronta i due oggetti per "Ordine" solo se tutti e due lo hanno, altrimenti
                    // li confronta in base al campo "Descrizione"
                    if (obj1.containsKey("Ordine") && obj2.containsKey("Ordine")) {
                        long one = ((Long) obj1.get("Ordine")).longValue();
                        long two = ((Long) obj2.get("Ordine")).longValue();
                        if (one > two) {
                            return 1;
                        } else if (one < two) {
                            return -1;
                        } else {
                            return 0;
                        }
                    } else {
                        return obj1.get("Descrizione").toString().compareToIgnoreCase(obj2.get("Descrizione").toString());
                    }
                }
            });

            ListView listview = (ListView) findViewById(R.id.lvList);

            // The two arrays are parallel: "Descrizione" fills tvSimpleDescrizione and "img" fills
            // ivSimpleIcon.
            String[] from = new String[]{"Descrizione", "img"};
            int[] to = new int[]{R.id.tvSimpleDescrizione, R.id.ivSimpleIcon};
            
            // SETTA IL FONT
            Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
            
            TypefacedSimpleAdapter adapter = new TypefacedSimpleAdapter(this, data, R.layout.com_raltalix_simple_row_layout, from, to);

            listview.setAdapter(adapter);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("unchecked")
				@Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    String list = (String) ((Map<String, Object>) parent.getItemAtPosition(position)).get("idList");

                    long idTO = (Long) ((Map<String, Object>) parent.getAdapter().getItem(position)).get("id");
                    // Stays 0 for rows from the single-type branch, which never set "idModulo";
                    // the null branch below relies on this to tell objects apart from unknown
                    // types.
                    long idModulo = 0;
                    if (((Map<String, Object>) parent.getAdapter().getItem(position)).containsKey("idModulo"))
                    	idModulo = (Long) ((Map<String, Object>) parent.getAdapter().getItem(position)).get("idModulo");

                    // Built before the row is resolved, so both launch paths below carry the same
                    // statistics record.
                    Statistica headStatistica = new Statistica(getQuavovelContext(), idModulo, StatsManager.StatsType.MODULO, idTO, StatsManager.StatsType.LIST);

                    TipoOggetto currentTipoOggetto = getApplicationData().findTipoOggetto(idTO);

                    // A row of the single-type branch is an object, and opens as one; other ids
                    // that don't resolve to a TipoOggetto do nothing on click.
                    if (currentTipoOggetto == null) {
                        if (idModulo == 0) {
                            Intent intent = new Intent(TipoOggettoListaActivity.this, OggettoActivity.class);
                            intent.putExtra("IdOggetto", idTO);
                            HomeActivity.avviaActivity(TipoOggettoListaActivity.this, headStatistica, null, intent);
                        }
                    	return;
                    }

                    // A failure while building or starting the intent is printed and swallowed,
                    // leaving the list open.
                    try {
                        Intent intent = HomeActivity.createIntentForTO(tracker, TipoOggettoListaActivity.this, currentTipoOggetto);
                        HomeActivity.avviaActivity(TipoOggettoListaActivity.this, headStatistica, currentTipoOggetto, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {
            // Reached by any failure during setup, such as an unparsable id; if it happens before
            // setAdapter the list stays empty, and a toast reports the download error.
            e.printStackTrace();

            Utility.showToast(this, getString(R.string.download_error));
        }

    }

    @Override
    public boolean showHeaderImage() {
        return true;
    }

}
