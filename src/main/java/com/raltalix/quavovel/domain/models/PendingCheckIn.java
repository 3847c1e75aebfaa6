/*
 * Stores one check-in record in the ORMLite table pending_checkins. Each record holds a check-in
 * flag, movement type, QR code, session id, event-user id and a date. copyFrom overwrites a
 * record's data but keeps its key.
 */
package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "pending_checkins")
public class PendingCheckIn extends DomainModel {

    /**
     * generatedId makes the database assign this key on insert, and there is no setter.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long id;
    @DatabaseField(columnName = "is_check_in")
    private boolean bCheckIn;
    @DatabaseField(columnName = "movement_type")
    private int MovementType;
    @DatabaseField(columnName = "qr_code")
    private String QrCode;
    @DatabaseField(columnName = "id_sessione")
    private long IdSession;
    @DatabaseField(columnName = "id_evt_user")
    private long IdEvtUser;
    @DatabaseField(columnName = "date")
    private Date Data;

    public long getId() {
        return id;
    }

    public boolean isbCheckIn() {
        return bCheckIn;
    }

    public void setbCheckIn(boolean bCheckIn) {
        this.bCheckIn = bCheckIn;
    }

    public int getMovementType() {
        return MovementType;
    }

    public void setMovementType(int movementType) {
        MovementType = movementType;
    }

    public String getQrCode() {
        return QrCode;
    }

    public void setQrCode(String qrCode) {
        QrCode = qrCode;
    }

    public long getIdSessione() {
        return IdSession;
    }

    public void setIdSessione(long idSessione) {
        IdSession = idSessione;
    }

    public long getIdEvtUser() {
        return IdEvtUser;
    }

    public void setIdEvtUser(long idEvtUser) {
        IdEvtUser = idEvtUser;
    }

    public Date getData() {
        return Data;
    }

    public void setData(Date data) {
        Data = data;
    }

    /**
     * Copies every persisted field except id, so the target keeps its own row identity. Afterwards
     * both records share the same Date object, so changing that Date through one record also
     * changes the other.
     */
    public void copyFrom(PendingCheckIn p) {
        this.bCheckIn = p.bCheckIn;
        this.MovementType = p.MovementType;
        this.QrCode = p.QrCode;
        this.IdSession = p.IdSession;
        this.IdEvtUser = p.IdEvtUser;
        this.Data = p.Data;
    }
}
