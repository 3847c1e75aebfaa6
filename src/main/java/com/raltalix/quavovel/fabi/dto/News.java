/*
 * Holds one news item and turns it into a flat key/value map for display through toObject. The
 * title, subtitle and text getters return an empty string instead of null, so neither callers nor
 * toObject ever see null for them. In the map, each shown field has a plain key that holds its
 * value, plus keys of the form field@@attribute that carry its display settings.
 */
package com.raltalix.quavovel.fabi.dto;

import android.text.Html;

import com.raltalix.quavovel.synchro.PositionPreserveMap;

import java.util.Date;
import java.util.Map;

public class News {
    private String titolo;
    private String sottotitolo;
    private String testo;
    private String immagine;
    private Date data;

    public News() {
    }

    public String getTitolo() {
        return titolo==null?"":titolo;
    }
    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getSottotitolo() {
        return sottotitolo==null?"":sottotitolo;
    }
    public void setSottotitolo(String sottotitolo) {
        this.sottotitolo = sottotitolo;
    }

    public String getTesto() {
        return testo==null?"":testo;
    }
    public void setTesto(String testo) {
        this.testo = testo;
    }

    public String getImmagine() {
        return immagine;
    }
    public void setImmagine(String immagine) {
        this.immagine = immagine;
    }

    public Date getData() {
        return data;
    }
    public void setData(Date data) {
        this.data = data;
    }

    /**
     * Builds the map under the given id with object type 0. Html.fromHtml turns the title's HTML
     * markup and entities into plain text, while the body text is passed through as is. A title
     * stored as null reaches fromHtml as an empty string.
     */
    public Map<String, Object> toObject(long idsheet) {
        Map<String, Object> retval = new PositionPreserveMap<String, Object>();
        retval.put("Id", idsheet);
        retval.put("IdTipoOggetto", 0L);

        retval.put("immagine", getImmagine());
        retval.put("immagine@@fullWidth", true);
        retval.put("immagine@@preview", true);
        retval.put("immagine@@type", "IMMAGINE");

        retval.put("titolo", Html.fromHtml(getTitolo()).toString());
        retval.put("titolo@@titolo", true);
        retval.put("titolo@@preview", true);
        retval.put("titolo@@allineamento", "C");
        retval.put("titolo@@type", "TESTO");

        retval.put("testo", getTesto());
        retval.put("testo@@type", "MULTILINE");
        retval.put("testo@@allineamento", "L");

        retval.put("fabinews", 1);
        return retval;
    }
}
