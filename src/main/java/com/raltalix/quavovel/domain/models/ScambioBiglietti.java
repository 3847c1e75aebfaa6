package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A business card exchange: the logged-in user read the card (QR code) of IdUtenteLetto and may
 * keep a note on that contact (Export.ashx Tipo=ScambioBiglietti, the "Scambio" of sendContact).
 */
@DatabaseTable(tableName = "scambio_biglietti")
public class ScambioBiglietti extends DomainModel {

    /**
     * The server's id is the primary key as is, not generated locally as in MyAgendaView.
     */
    @DatabaseField(columnName = "id", id = true)
    private long Id;
    @DatabaseField(columnName = "id_utente_letto")
    private long IdUtenteLetto;
    @DatabaseField(columnName = "nota")
    private String Nota;

    public long getId() {
        return Id;
    }

    public long getIdUtenteLetto() {
        return IdUtenteLetto;
    }

    /**
     * Never null: no note reads as "".
     */
    public String getNota() {
        return Nota == null ? "" : Nota;
    }

    /**
     * A null note is stored as null; getNota still reads it as "".
     */
    public void setNota(String nota) {
        Nota = nota;
    }
}
