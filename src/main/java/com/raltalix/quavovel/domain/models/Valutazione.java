/*
 * Records one rating together with the event, user and device taken from the application data at
 * construction time, and stamps it with the moment the object is created.
 */
package com.raltalix.quavovel.domain.models;

import android.content.Context;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.util.Date;

/**
 * A user's star rating of a content, buffered by StatsManager and posted as JSON to
 * /api/setRatings.ashx.
 */
public class Valutazione {

    private long IdEvento;
    private long IdUtente;
    private String UDID;
    private long IdOggetto;
    private String Tipo;
    private int Voto;
    private String Commento;
    private Date Data;

    public Valutazione(Context context, long idOggetto, StatsManager.StatsType tipo, int voto, String commento) {
        // Any Context of the app can be passed, since only its application object is used, which
        // must be the Quavovel application.
        Quavovel quavovel = (Quavovel) context.getApplicationContext();
        IdEvento = quavovel.getApplicationData().ID_EVENTO();
        IdUtente = quavovel.getApplicationData().ID_USER();
        UDID = quavovel.getApplicationData().DEVICE_ID();
        IdOggetto = idOggetto;
        // The enum is kept as its name text, and a null kind becomes the text "null".
        Tipo = String.valueOf(tipo);
        Voto = voto;
        Commento = commento;
        Data = new Date();
    }
}
