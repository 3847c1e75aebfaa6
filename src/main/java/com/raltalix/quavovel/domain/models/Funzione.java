package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A function of the event (a home button or a side menu entry), read from Export.ashx
 * Tipo=Funzione. Its object types are attached afterwards from AssFunzioniTipoOggetto.
 */
public class Funzione extends DomainModel {

    private long Id;
    private String Nome;
    private String Immagine;
    /**
     * Starts empty, so a function with no object type gives an empty list, never null.
     */
    private List<TipoOggetto> tipiOggetto = new ArrayList<>();

    public long getId() {
        return Id;
    }

    /**
     * Returns "" for an unnamed function, such as the empty fillers added on the home grid.
     */
    public String getNome() {
        return Nome == null ? "" : Nome;
    }

    public String getImmagine() {
        return Immagine;
    }

    public List<TipoOggetto> getTipiOggetto() {
        return tipiOggetto;
    }
}
