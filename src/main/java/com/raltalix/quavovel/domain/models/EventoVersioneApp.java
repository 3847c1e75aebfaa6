package com.raltalix.quavovel.domain.models;

/**
 * The latest app build published for the event (Export.ashx Tipo=EventoVersioneApp), compared
 * with the installed versionCode; Required makes the update mandatory.
 */
public class EventoVersioneApp extends DomainModel {

    /**
     * Field names match the export's elements, which the parser fills by name.
     */
    private long Build;
    private boolean Required;

    public long getBuild() {
        return Build;
    }

    public boolean isRequired() {
        return Required;
    }
}
