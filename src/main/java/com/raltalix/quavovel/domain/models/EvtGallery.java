/*
 * Maps a row of the evt_gallery table through ORMLite and links a gallery to its event and object
 * type. The description is kept as a JSON array of per-language entries, each with "Culture" and
 * "Valore", and getDescription picks the entry for one language.
 */
package com.raltalix.quavovel.domain.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "evt_gallery")
public class EvtGallery extends DomainModel {
    @DatabaseField(columnName = "id", id = true)
    private long Id;

    @DatabaseField(columnName = "id_evento")
    private long IdEvento;

    @DatabaseField(columnName = "id_tipo_oggetto")
    private long IdTipoOggetto;

    @DatabaseField(columnName = "description")
    private String Description;

    public long getId() {
        return Id;
    }

    public String getDescription(String lingua) {

        if (Description == null || Description.isEmpty()) {
            return "";
        }

        // Parses anew on each call. Example: [{"Culture":"it","Valore":"Foto"}] with lingua "IT"
        // returns "Foto". The first matching entry wins, and no match gives "". Invalid JSON, or
        // an entry without "Culture", makes the call throw.
        Gson deserializer = new Gson();
        JsonArray arrDescrizioni = deserializer.fromJson(Description, JsonArray.class);

        for (int i = 0; i < arrDescrizioni.size(); i++) {
            if (arrDescrizioni.get(i).getAsJsonObject().get("Culture").getAsString().equalsIgnoreCase(lingua)) {
                return arrDescrizioni.get(i).getAsJsonObject().get("Valore").getAsString();
            }
        }

        return "";
    }

    public long getIdEvento() {
        return IdEvento;
    }

    public long getIdTipoOggetto() {return IdTipoOggetto;}

    public void setIdTipoOggetto(long value) {IdTipoOggetto = value;}
}
