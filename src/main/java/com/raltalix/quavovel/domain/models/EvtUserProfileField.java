package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * How one user parameter (IdParametro, a ParametriEvtUser) appears in one profile
 * (EvtUserProfileName, an EvtUserProfile.ProfileNames name): its order and whether it is shown,
 * editable and required. The standard parameters (names, company, role, email, username,
 * password) carry one of the FieldKeys as CustomFieldKey.
 */
@DatabaseTable(tableName = "evt_user_profile_fields")
public class EvtUserProfileField extends DomainModel {

    /**
     * Compared by name, ignoring case, with the server's CustomFieldKey text; renaming a constant
     * stops that field from being recognized.
     */
    public enum FieldKeys {
        DGV_PROFILEFIELD_USERNAME,
        DGV_PROFILEFIELD_PASSWORD,
        DGV_PROFILEFIELD_FIRSTNAME,
        DGV_PROFILEFIELD_LASTNAME,
        DGV_PROFILEFIELD_EMAIL,
        DGV_PROFILEFIELD_COMPANY,
        DGV_PROFILEFIELD_ROLE
    }

    /**
     * Kept when the server sends it, generated locally otherwise.
     */
    @DatabaseField(columnName = "id", generatedId = true, allowGeneratedIdInsert = true)
    private long Id;
    @DatabaseField(columnName = "evt_user_profile_name")
    private String EvtUserProfileName;
    @DatabaseField(columnName = "id_parametro")
    private long IdParametro;
    @DatabaseField(columnName = "custom_field_key")
    private String CustomFieldKey;
    @DatabaseField(columnName = "order")
    private int Order;
    @DatabaseField(columnName = "visible")
    private boolean Visible;
    @DatabaseField(columnName = "can_edit")
    private boolean CanEdit;
    @DatabaseField(columnName = "required")
    private boolean Required;

    public long getIdParametro() {
        return IdParametro;
    }

    /**
     * Never null: a field without a key reads as "".
     */
    public String getCustomFieldKey() {
        // Reading "" means is() never throws and no key matches.
        return CustomFieldKey == null ? "" : CustomFieldKey;
    }

    public int getOrder() {
        return Order;
    }

    public boolean isVisible() {
        return Visible;
    }

    public boolean isCanEdit() {
        return CanEdit;
    }

    public boolean isRequired() {
        return Required;
    }

    /**
     * Each of these is false for a parameter without a key, so only the standard fields answer
     * true.
     */
    public boolean isUsername() {
        return is(FieldKeys.DGV_PROFILEFIELD_USERNAME);
    }

    public boolean isPassword() {
        return is(FieldKeys.DGV_PROFILEFIELD_PASSWORD);
    }

    public boolean isFirstName() {
        return is(FieldKeys.DGV_PROFILEFIELD_FIRSTNAME);
    }

    public boolean isLastName() {
        return is(FieldKeys.DGV_PROFILEFIELD_LASTNAME);
    }

    public boolean isEmail() {
        return is(FieldKeys.DGV_PROFILEFIELD_EMAIL);
    }

    public boolean isCompany() {
        return is(FieldKeys.DGV_PROFILEFIELD_COMPANY);
    }

    public boolean isRole() {
        return is(FieldKeys.DGV_PROFILEFIELD_ROLE);
    }

    /**
     * The enum does not override toString, so this is the constant's name;
     * "dgv_profilefield_email" also matches.
     */
    private boolean is(FieldKeys key) {
        return key.toString().equalsIgnoreCase(getCustomFieldKey());
    }
}
