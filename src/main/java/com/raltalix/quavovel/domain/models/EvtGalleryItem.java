/*
 * Maps a row of evt_gallery_items through ORMLite: one image of a gallery, with small, medium and
 * large image URLs, a cover flag and a title. The title is stored as a JSON array of entries with
 * "Culture" and "Valore", and getTitle reads it per language the same way EvtGallery reads its
 * description.
 */
package com.raltalix.quavovel.domain.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "evt_gallery_items")
public class EvtGalleryItem extends DomainModel {
    @DatabaseField(columnName = "id", id = true)
    private long Id;

    @DatabaseField(columnName = "id_gallery")
    private long IdGallery;

    @DatabaseField(columnName = "title")
    private String Title;

    @DatabaseField(columnName = "is_cover")
    private boolean IsCover;

    @DatabaseField(columnName = "img_url_sm")
    private String ImgUrlSm;

    @DatabaseField(columnName = "img_url_md")
    private String ImgUrlMd;

    @DatabaseField(columnName = "img_url_lg")
    private String ImgUrlLg;

    public long getId() {
        return Id;
    }

    public long getIdGallery() {
        return IdGallery;
    }

    public boolean isCover() {
        return IsCover;
    }

    public String getImgUrlSm() {return ImgUrlSm;}

    public String getImgUrlMd() {return ImgUrlMd;}

    public String getImgUrlLg() {return ImgUrlLg;}

    public String getTitle(String lingua) {

        if (Title == null || Title.isEmpty()) {
            return "";
        }

        // Parsed again on every call. The first entry whose Culture equals lingua, ignoring case,
        // supplies the result, and "" comes back when none does. Malformed JSON, or an entry
        // missing "Culture", throws.
        Gson deserializer = new Gson();
        JsonArray arrDescrizioni = deserializer.fromJson(Title, JsonArray.class);

        for (int i = 0; i < arrDescrizioni.size(); i++) {
            if (arrDescrizioni.get(i).getAsJsonObject().get("Culture").getAsString().equalsIgnoreCase(lingua)) {
                return arrDescrizioni.get(i).getAsJsonObject().get("Valore").getAsString();
            }
        }

        return "";
    }
}
