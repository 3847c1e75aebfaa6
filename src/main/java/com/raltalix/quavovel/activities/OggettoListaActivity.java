/*
 * Builds and shows a list of item maps from one of three sources picked by intent extras: the
 * saved bookmarks, every object of a given type sorted by a field flagged in the first object, or
 * an explicit comma-separated id list. The chosen list goes to Utility.buildObjectList, which
 * returns the ListView whose adapter the search box filters and the delete button edits. In
 * bookmark mode a long press marks a row and collects its id in mBookmarksId, and the delete
 * button removes each collected bookmark from storage and from the adapter, then empties the
 * collection. An App Indexing client is built at the end of onCreate and connected in onStart,
 * disconnected in onStop.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;
import com.raltalix.quavovel.domain.models.FsEntry;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.EvtUserMinimalService;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.synchro.PositionPreserveMap;
import com.raltalix.quavovel.ui.adapters.TypefacedDynamicAdapter;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OggettoListaActivity extends DeaActivity {

    /**
     * Container that Utility.buildObjectList fills with the list view.
     */
    private LinearLayout ll;
    private ListView lv = null;
    /**
     * Ids of rows marked for deletion; it is only created by bookmarks(), so it exists only in
     * bookmark mode.
     */
    private List<String> mBookmarksId;

    /**
     * Client for the App Indexing API.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_oggetto_list);

        ll = (LinearLayout) findViewById(R.id.llOggettoListaBody);

        // Only the event with id 356 shows the extra note view.
        if (getApplicationData().ID_EVENTO() == 356) {
            findViewById(R.id.tv_nota).setVisibility(View.VISIBLE);
        }

        try {

            List<Map<String, Object>> data;
            final TipoOggetto to;
            long tipoOggettoId;

            // The mere presence of the "bookmarks" extra selects bookmark mode; its value is never
            // read.
            if (getIntent().getStringExtra("bookmarks") != null) {

                // bookmarks
                data = bookmarks(); // costruzione della lista bookmark
                // Null means bookmarks() has already opened another screen, so nothing else is set
                // up and client stays null.
                if (data == null) {
                    return;
                }

                to = null;
                tipoOggettoId = 0;

            } else {

                // altri casi di oggettolista
                tipoOggettoId = getIntent().getLongExtra("IdTipoOggetto", 0);
                // A positive IdTipoOggetto selects type mode; 0 (the default when the extra is
                // absent) falls through to the id-list mode.
                if (tipoOggettoId > 0) {
                    to = getApplicationData().findTipoOggetto(tipoOggettoId);
                    if (to == null) {
                        return;
                    }


                    TextView tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
                    tvTitoloList.setText(to.getNomeTipoOggetto());
                    tvTitoloList.setTag("@@titolo"); //indica la presenza di icona (da impostare a testo)

                    data = to.getOggetti();
                    String ordinaCampo = "Id";
                    String tipoOrdinamento = "ASC";
                    // Only the first object's keys are scanned for the sort flag. For example, if
                    // it holds "Data@@ordineLista" = true, the field becomes "Data" and the
                    // direction is read from "Data@@tipoOrdinamento"; with no true flag the list
                    // is sorted by "Id" ascending.
                    if (data.size() > 0) {
                        Map<String, Object> o = data.get(0);
                        for (String k : o.keySet()) {
                            if (k.contains("ordineLista")) {
                                if ((Boolean) o.get(k)) {
                                    ordinaCampo = k.substring(0, k.indexOf("@@"));
                                    tipoOrdinamento = o.get(ordinaCampo + "@@tipoOrdinamento").toString();
                                    break;
                                }
                            }
                        }
                    }

                    final String sortField = ordinaCampo;
                    // Any direction other than "ASC", in any letter case, sorts descending.
                    final boolean asc = tipoOrdinamento.equalsIgnoreCase("ASC");


                    // Sorts the type's object list in place, so the order is set before the list
                    // is built.
                    Collections.sort(data, new Comparator<Map<String, Object>>() {

                        @Override
                        public int compare(Map<String, Object> lhs,
                                           Map<String, Object> rhs) {

                            // event 111 is always sorted by surname
                            if (getApplicationData().ID_EVENTO() == 111) {
                                return lhs.get("COGNOME").toString().compareTo(rhs.get("COGNOME").toString());
                            }

                            try {
                                // A missing sort field makes toString throw here; the catch below
                                // then treats the pair as equal, so such rows keep no defined
                                // place.
                                String lhsValue = lhs.get(sortField).toString();
                                String rhsValue = rhs.get(sortField).toString();

                                Object l = lhs.get(sortField);
                                Object r = rhs.get(sortField);

                                // Numeric values are compared as BigDecimal built from their text,
                                // so 9 sorts before 10, whereas as strings "10" would come before
                                // "9".
                                if (l instanceof Number) {
                                    //confronto sui numeri
                                    BigDecimal ln = new BigDecimal(l.toString());
                                    BigDecimal rn = new BigDecimal(r.toString());

                                    if (asc) {
                                        return ln.compareTo(rn);
                                    } else {
                                        return rn.compareTo(ln);
                                    }
                                }

                                if (asc) {
                                    return lhsValue.compareTo(rhsValue);
                                } else {
                                    return rhsValue.compareTo(lhsValue);
                                }
                            } catch (Throwable e) {
                                return 0;
                            }
                        }
                    });

                } else {

                    to = null;

                    String idList = getIntent().getStringExtra("idList");

                    if (getIntent().getStringExtra("titolo") != null) {
                        TextView tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
                        tvTitoloList.setText(getIntent().getStringExtra("titolo"));
                        tvTitoloList.setTag("@@titolo"); //indica la presenza di icona (da impostare a testo)
                    }

                    data = new ArrayList<Map<String, Object>>();
                    // Each id must parse as a long; a non-numeric entry or a missing idList
                    // throws, and the outer catch shows the download error toast instead of a
                    // list. Ids with no matching object are skipped.
                    String[] lst = idList.split(",");
                    for (String d : lst) {
                        long idToSearch = Long.parseLong(d);
                        Map<String, Object> item = getApplicationData().findOggetto(idToSearch);
                        if (item != null) {
                            data.add(item);
                        }
                    }
                }

            }

            ViewGroup container = (ViewGroup) findViewById(android.R.id.content)
                    .getRootView();
            // Applies the app font to the whole view tree before the list is added.
            Utility.setAppFont(container, this);

            // tipoOggettoId is 0 in bookmark and id-list modes.
            lv = Utility.buildObjectList(this, ll, data, tipoOggettoId,
                    true, false);


            if (getIntent().getStringExtra("bookmarks") != null) {

                // Long press only works in bookmark mode, where mBookmarksId has been created.
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                        ImageView ivIcon = (ImageView) view.findViewById(R.id.ivDinamicRow);
                        View llIcon = view.findViewById(R.id.rlivDinamicRow);
                        llIcon.setVisibility(View.VISIBLE);
                        View llDelete = findViewById(R.id.llDelete);
                        llDelete.setVisibility(View.VISIBLE);

                        ivIcon.setVisibility(View.GONE);

                        // The row's item map is kept as the icon's tag, and the check icon
                        // replaces the normal image to mark the row.
                        ivIcon.setTag(parent.getItemAtPosition(position));

                        TextAwesome b = (TextAwesome) view.findViewById(R.id.ivFaIcon);
                        b.setText(R.string.fa_check_square_o);
                        b.setVisibility(View.VISIBLE);

                        Map<String, Object> readData = (Map<String, Object>) parent.getItemAtPosition(position);
                        Object oggettoId = readData.get("Id");
                        // Repository bookmarks carry Id 0, so their path from "fabipdf" is
                        // recorded instead. Long-pressing the same row again adds its id again.
                        if (oggettoId == null || oggettoId.toString().equalsIgnoreCase("0")) {
                            oggettoId = readData.get("fabipdf");
                        }

                        mBookmarksId.add(oggettoId + "");
                        Utility.setAppFont((ViewGroup) view, OggettoListaActivity.this);
                        return true;
                    }
                });

            }

            // filtro di ricerca, nascosto per le liste corte
            EditText etSearch = (EditText) findViewById(R.id.etSearch);

            // The search box is hidden when the list has 10 items or fewer.
            if (data.size() <= 10) {
                etSearch.setVisibility(View.GONE);
            }

            // to is non-null only in type mode, so this check can only apply to a type list.
            if (getApplicationData().ID_EVENTO() == 386 && to != null) {
                if (to.getIdTipoOggetto() == 6585) {
                    // search is hidden for this event's documents category
                    etSearch.setVisibility(View.GONE);
                }
            }
            etSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    ((TypefacedDynamicAdapter) lv.getAdapter()).getFilter().filter(s);

                }
            });


            /*
            codice applicato x le icone in bookmarks
             */
            final View tvDelete = findViewById(R.id.ivDelete);
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View llDelete = findViewById(R.id.llDelete);
                    llDelete.setVisibility(View.GONE);

                    // Each id has its own try, so a failure on one bookmark still lets the others
                    // be deleted.
                    for (String id : mBookmarksId) {
                        try {
                            String tipo = "Repository";
                            long intId = 0;
                            try {
                                intId = Long.parseLong(id);
                            } catch (Exception e1) {
                            }

                            // An id that parses as a positive long is deleted as an "Oggetto"
                            // bookmark; a path, 0 or any text is deleted as "Repository". For
                            // example "42" becomes Oggetto and a file path becomes Repository.
                            if (intId > 0) {
                                tipo = "Oggetto";
                            }

                            IoUtils.deleteBookmark(getQuavovelContext(), tipo, id);

                            TypefacedDynamicAdapter adapter = (TypefacedDynamicAdapter) lv.getAdapter();
                            adapter.deleteItem(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    TypefacedDynamicAdapter adapter = (TypefacedDynamicAdapter) lv.getAdapter();
                    // Setting the same adapter again forces the list to redraw after the
                    // deletions.
                    lv.setAdapter(adapter); //refresh adapter bookmarks

                    // Clearing keeps already deleted ids from being sent again on the next delete.
                    mBookmarksId.clear();

                }
            });


        } catch (Exception e) {
            e.printStackTrace();

            Utility.showToast(this, getString(R.string.download_error));
        }
        // Built after the try block, so it is also created when loading fails; only the early
        // returns above leave it null.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Turns the stored bookmarks into item maps in stored order and sets the bookmark title;
     * entries that cannot be resolved are left out. Returns null only when it has opened a
     * different screen instead.
     */
    public List<Map<String, Object>> bookmarks() {

        // this event opens a contact page instead of the bookmarks
        if (getApplicationData().ID_EVENTO() == 679) {
            Intent intent = new Intent(this, HtmlActivity.class);
            intent.putExtra("url", "http://portal.example/scrivi.aspx");
            intent.putExtra("titolo", "Scrivi a Redazione");
            startActivity(intent);
            return null;
        }

        List<Map<String, Object>> listData;
        //bookmarks
        mBookmarksId = new ArrayList<>();
        TextView tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
        tvTitoloList.setText(getString(R.string.bookmarks));
        tvTitoloList.setTag("@@titolo"); //indica la presenza di icona (da impostare a testo)
        List<Map<String, Object>> bookmark = IoUtils.readBookmarks(getQuavovelContext());
        listData = new ArrayList<>();
        for (Map<String, Object> b : bookmark) {
            if (b.get("tipo").equals("Oggetto")) {
                // The stored id must be numeric; a non-numeric one throws out of this method to
                // the catch in onCreate.
                long oggettoId = Long.parseLong("" + b.get("id"));
                Map<String, Object> item = getApplicationData().findOggetto(oggettoId);
                if (item != null) {
                    listData.add(item);
                }
            } else if (b.get("tipo").equals("ViewProfile")) {
                // aggiunta per visualizzare user profile

                long userId = Long.parseLong("" + b.get("id"));

                Map<String, Object> tempItem = new HashMap<>();
                tempItem.put("Id", userId);


                try {

                    EvtUserMinimal minimal = null;
                    // All minimal users are loaded from the database and searched linearly for the
                    // bookmarked id; if none matches, the bookmark is dropped.
                    EvtUserMinimalService service = getQuavovelContext().getService(EvtUserMinimalService.class);
                    List<EvtUserMinimal> minimals = service.loadFromDb();
                    for (EvtUserMinimal m : minimals) {
                        if (m.getId() == userId) {
                            minimal = m;
                            break;
                        }
                    }

                    if (minimal != null) {
                        PositionPreserveMap item = new PositionPreserveMap();
                        item.put("titolo", minimal.getFullName());
                        item.put("Id", minimal.getId());

                        // The "titolo@@..." keys tell the list builder to show the name as a
                        // left-aligned text title in the preview.
                        item.put("titolo@@titolo", true);
                        item.put("titolo@@preview", true);
                        item.put("titolo@@allineamento", "L");
                        item.put("titolo@@type", "TESTO");

                        item.put("objType", "ViewUserProfile");

                        listData.add(item);
                    }
                } catch (Exception e) {

                }


            } else {
                // Any other type is treated as a repository path.
                String repoToView = "" + b.get("id");

                PositionPreserveMap item = new PositionPreserveMap();

                // When a repository is loaded, the first matching file entry gives the title. Id 0
                // and the hidden, non-preview "fabipdf" field hold the path, which the long-press
                // handler later uses as the bookmark id.
                if (getApplicationData().getRepository() != null) {
                    List<FsEntry> result = getApplicationData().findFsEntry(repoToView);
                    if (result != null && result.size() > 0) {
                        FsEntry entry = result.get(0);
                        item.put("titolo", entry.getDescrizione());
                        item.put("Id", 0L);

                        item.put("titolo@@titolo", true);
                        item.put("titolo@@preview", true);
                        item.put("titolo@@allineamento", "L");
                        item.put("titolo@@type", "TESTO");

                        item.put("fabipdf@@preview", false);
                        item.put("fabipdf@@invisible", true);

                        item.put("fabipdf", repoToView);
                    }

                    listData.add(item);
                } else if (getApplicationData().getOggetti() != null) {
                    cercaOggetto:
                    for (Map<String, Object> oggetto : getApplicationData().getOggetti()) {
                        for (String key : oggetto.keySet()) {
                            if (oggetto.get(key).toString().endsWith(repoToView)) {
                                listData.add(oggetto);
                                // Stops at the first match and moves on to the next bookmark.
                                break cercaOggetto;
                            }
                        }
                    }
                }
            }
        }
        return listData;
    }

    @Override
    public void onBackPressed() {

        // When opened with fromLogin, Back starts HomeActivity and does not call super, so this
        // activity is not finished here.
        if (getIntent().getBooleanExtra("fromLogin", false)) {
            startActivity(new Intent(this, HomeActivity.class));
            return;
        }

        super.onBackPressed();
    }


    /**
     * Action reported to the App Indexing API.
     */
    public Action getIndexApiAction() {
        // Describes the page for App Indexing as a completed view action.
        Thing object = new Thing.Builder()
                .setName("OggettoLista Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // client is null when onCreate returned early, so indexing is skipped.
        if (client != null) {
            client.connect();
            AppIndex.AppIndexApi.start(client, getIndexApiAction());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (client != null) {
            // Ends the indexing action before disconnecting, mirroring the order in onStart.
            AppIndex.AppIndexApi.end(client, getIndexApiAction());
            client.disconnect();
        }
    }

    @Override
    public boolean showHeaderImage() {
        return true;
    }

}
