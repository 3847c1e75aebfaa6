package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One entry of the user's personal agenda (Export.ashx Tipo=MyAgendaView). TypeMyAgenda tells
 * what IdObject points to: 1 an agenda appointment, 2 a check-in session, 3 a speed-meeting table
 * appointment.
 */
@DatabaseTable(tableName = "my_agenda_view")
public class MyAgendaView extends DomainModel implements Cloneable {

    /**
     * Kept when the server sends it, generated locally otherwise.
     */
    @DatabaseField(columnName = "id", generatedId = true, allowGeneratedIdInsert = true)
    private long Id;
    @DatabaseField(columnName = "id_object")
    private long IdObject;
    @DatabaseField(columnName = "id_utente")
    private long IdUtente;
    @DatabaseField(columnName = "type_my_agenda")
    private long TypeMyAgenda;
    @DatabaseField(columnName = "start_date")
    private Date StartDate;
    @DatabaseField(columnName = "end_date")
    private Date EndDate;

    public long getIdObject() {
        return IdObject;
    }

    public void setIdObject(long idObject) {
        IdObject = idObject;
    }

    public long getIdUtente() {
        return IdUtente;
    }

    public void setIdUtente(long idUtente) {
        IdUtente = idUtente;
    }

    public long getTypeMyAgenda() {
        return TypeMyAgenda;
    }

    public void setTypeMyAgenda(long typeMyAgenda) {
        TypeMyAgenda = typeMyAgenda;
    }

    public Date getStartDate() {
        return StartDate;
    }

    public void setStartDate(Date startDate) {
        StartDate = startDate;
    }

    public Date getEndDate() {
        return EndDate;
    }

    public void setEndDate(Date endDate) {
        EndDate = endDate;
    }

    /**
     * A copy whose dates can be changed without touching this entry (the dates are not shared).
     */
    @Override
    public MyAgendaView clone() {
        try {
            // super.clone copies the long fields by value but would share the Date objects, hence
            // the new Date copies below.
            MyAgendaView copy = (MyAgendaView) super.clone();
            copy.StartDate = StartDate == null ? null : new Date(StartDate.getTime());
            copy.EndDate = EndDate == null ? null : new Date(EndDate.getTime());
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
