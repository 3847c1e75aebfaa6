package com.raltalix.quavovel.domain.models;

/**
 * A speed-meeting appointment at a table (Export.ashx Tipo=AppointmentListView): who the guest is
 * and which table and group of tables it takes place at.
 */
public class MatchTableAppointment extends DomainModel {

    private long Id;
    /**
     * Public fields are still filled by reflection by name, like the private Id.
     */
    public String GuestFullName;
    public String TableName;
    public String TableGroup;

    public long getId() {
        return Id;
    }
}
