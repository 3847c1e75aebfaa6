package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A user's last check-in/check-out movement in a check-in session, as the server records it
 * (the "Movement" of CheckIn/setMovement and CheckIn/getLastMovement, Export.ashx
 * Tipo=CarriedOutCheckIn) or as built offline. A date of 0001-01-01T00:00:00 or null means no
 * such movement.
 */
@DatabaseTable(tableName = "carried_out_checkins")
public class CarriedOutCheckIn extends DomainModel {

    /**
     * How a movement was made; the value is what the server stores as movement type.
     */
    public enum Source {
        /**
         * The number is stored by the server, so changing it changes the meaning of saved
         * movements.
         */
        BEACON(2);

        private final int value;

        Source(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The server's id, or a local one for a movement built offline.
     */
    @DatabaseField(columnName = "id", generatedId = true, allowGeneratedIdInsert = true)
    private long Id;
    /**
     * Field names match the server's element names, which the parser fills by name; renaming one
     * loses its value.
     */
    @DatabaseField(columnName = "id_sessione")
    private long IdSessione;
    @DatabaseField(columnName = "id_evt_user")
    private long IdEvtUser;
    @DatabaseField(columnName = "data_in")
    private Date DataIn;
    @DatabaseField(columnName = "data_out")
    private Date DataOut;
    @DatabaseField(columnName = "id_tipo_sessione_in")
    private int IdTipoSessioneIn;
    @DatabaseField(columnName = "id_tipo_sessione_out")
    private int IdTipoSessioneOut;

    /**
     * With allowGeneratedIdInsert a server id is stored as it is, while an id of 0 is generated by
     * the database.
     */
    public long getId() {
        return Id;
    }

    public long getIdSessione() {
        return IdSessione;
    }

    public void setIdSessione(long idSessione) {
        IdSessione = idSessione;
    }

    public long getIdEvtUser() {
        return IdEvtUser;
    }

    public void setIdEvtUser(long idEvtUser) {
        IdEvtUser = idEvtUser;
    }

    public Date getDataIn() {
        return DataIn;
    }

    public void setDataIn(Date dataIn) {
        DataIn = dataIn;
    }

    public Date getDataOut() {
        return DataOut;
    }

    public void setDataOut(Date dataOut) {
        DataOut = dataOut;
    }

    public void setIdTipoSessioneIn(int idTipoSessioneIn) {
        IdTipoSessioneIn = idTipoSessioneIn;
    }

    public void setIdTipoSessioneOut(int idTipoSessioneOut) {
        IdTipoSessioneOut = idTipoSessioneOut;
    }
}
