package com.raltalix.quavovel.domain.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The value a user gave to one profile parameter (Export.ashx Tipo=EvtUserExtra). The parameter,
 * the profile field and the changed flag are screen state only: transient, so they are neither
 * stored nor sent with the user's ExtraDati.
 */
@DatabaseTable(tableName = "evt_user_extra_fields")
public class EvtUserExtra extends DomainModel {

    /**
     * Kept when the server sends it, generated locally otherwise.
     */
    @Expose
    @DatabaseField(columnName = "id", generatedId = true, allowGeneratedIdInsert = true)
    private long Id;
    @Expose
    @DatabaseField(columnName = "id_evt_user")
    private long IdEvtUser;
    @Expose
    @DatabaseField(columnName = "id_parametro")
    private long IdParametro;
    @Expose
    @DatabaseField(columnName = "value")
    private String Value;

    private transient ParametriEvtUser parametro;
    private transient EvtUserProfileField profileField;
    /**
     * Transient fields are not restored after deserialization: parametro and profileField come
     * back null and changed false.
     */
    private transient boolean changed;

    public long getId() {
        return Id;
    }

    /**
     * Never null: a fresh extra reads as "".
     */
    public String getValue() {
        // setValue(null) still stores null; only this getter turns it into "".
        return Value == null ? "" : Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public ParametriEvtUser getParametro() {
        return parametro;
    }

    /**
     * Also links this value to the parameter's id, so a new extra is saved for that parameter.
     */
    public void setParametro(ParametriEvtUser parametro) {
        this.parametro = parametro;
        if (parametro != null) {
            // A null parameter keeps the previous IdParametro, so clearing the link does not
            // detach the saved value.
            IdParametro = parametro.getId();
        }
    }

    public EvtUserProfileField getProfileField() {
        return profileField;
    }

    public void setProfileField(EvtUserProfileField profileField) {
        this.profileField = profileField;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setIsChanged(boolean changed) {
        this.changed = changed;
    }
}
