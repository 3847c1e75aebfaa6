package com.raltalix.quavovel.domain.models;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.util.Date;

/**
 * One usage record (an opened function, module, document, a login, the app coming to the
 * foreground), buffered by StatsManager and posted as JSON to /api/setStatistiche.ashx.
 */
public class Statistica {

    private long IdEvento;
    private long IdUtente;
    private String UDID;
    private long IdOggetto;
    private String Tipo;
    private long IdPadre;
    private String TipoPadre;
    private Date Data;

    /**
     * @param idOggetto id of what was opened
     * @param tipo kind of what was opened
     * @param idPadre id of the container it was opened from, 0 for none
     * @param tipoPadre kind of that container
     */
    public Statistica(Quavovel quavovel, long idOggetto, StatsManager.StatsType tipo, long idPadre, StatsManager.StatsType tipoPadre) {
        // Event, user and device are read when the record is created, so it keeps the values
        // current at the action even if they change before posting.
        IdEvento = quavovel.getApplicationData().ID_EVENTO();
        IdUtente = quavovel.getApplicationData().ID_USER();
        UDID = quavovel.getApplicationData().DEVICE_ID();
        IdOggetto = idOggetto;
        // String.valueOf turns a null type into the text "null" instead of throwing.
        Tipo = String.valueOf(tipo);
        IdPadre = idPadre;
        TipoPadre = String.valueOf(tipoPadre);
        // Time of the action, not of the post.
        Data = new Date();
    }
}
