/*
 * Provides a two-entry menu, bookmarks and personal agenda, through the OptionsActivity hooks
 * getData and getOnItemClickListener. Each entry map carries a label, a font icon string id and a
 * "case" number; the click listener reads "case" to choose which screen to open.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.raltalix.quavovel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarksOptionsActivity extends OptionsActivity {

    @Override
    protected List<Map<String, Object>> getData() {
        List<Map<String, Object>> data = new ArrayList<>();

        Map<String, Object> map = new HashMap<>();
        map.put("descrizione", getString(R.string.bookmarks));
        map.put("icon-fa", R.string.fa_bookmark_o);
        // The "case" value must match a branch of the switch in the click listener.
        map.put("case", 1);
        data.add(map);

        map = new HashMap<>();
        map.put("descrizione", getString(R.string.my_agenda_view));
        map.put("icon-fa", R.string.fa_calendar_o);
        map.put("case", 2);
        data.add(map);

        return data;
    }

    @Override
    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Map<String, Object> entry = (Map) parent.getItemAtPosition(position);

                Intent intent = null;

                // Unboxes the stored Integer; a value with no branch leaves intent null and
                // nothing is started.
                switch ((int) entry.get("case")) {
                    case 1:
                        intent = new Intent(view.getContext(), OggettoListaActivity.class);
                        intent.putExtra("bookmarks", "bookmarks");
                        break;
                    case 2:
                        intent = new Intent(view.getContext(), MyAgendaActivity_v2.class);
                        intent.putExtra("titolo", getResources().getString(R.string.my_agenda_view));
                        break;

                }
                if (intent == null) return;
                startActivity(intent);
            }
        };
    }
}
