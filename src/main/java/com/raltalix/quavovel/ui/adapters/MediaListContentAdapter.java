package com.raltalix.quavovel.ui.adapters;

import android.content.Context;

import com.raltalix.quavovel.R;

import java.util.HashMap;
import java.util.List;

/**
 * The rows of a media folder (MediaActivity): the name, with a FontAwesome glyph for the kind of
 * entry, read from the row map: "tipo" 'c' a folder, else "pdf", "video" or "img".
 */
public class MediaListContentAdapter extends TypefacedSimpleAdapter {

    public MediaListContentAdapter(Context context, int resource, List<HashMap<String, Object>> items,
                                   String[] from, int[] to) {
        super(context, items, resource, from, to);
        for (HashMap<String, Object> item : items) {
            int glyph;
            // "tipo" must hold the Character 'c' to count as a folder; a String "c" falls through
            // to the file checks.
            if (Character.valueOf('c').equals(item.get("tipo")))
                glyph = R.string.fa_folder_o;
            else if (item.get("pdf") != null)
                glyph = R.string.fa_file_pdf_o;
            else if (item.get("video") != null)
                glyph = R.string.fa_film;
            else
                glyph = R.string.fa_picture_o;
            // The glyph is written into the caller's own row maps, where
            // TypefacedSimpleAdapter.getView reads it back by the "icon-fa" key.
            item.put("icon-fa", glyph);
        }
    }
}
