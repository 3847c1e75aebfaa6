/*
 * Stores one event-user parameter definition in the ORMLite table parametri_evt_user. Each row
 * holds a key, a multilingual JSON label, a numeric type code mapped to TipoParametro, a default
 * value and display flags. copySettingsFromProfileField overwrites the order and flags from a
 * profile field. compare then uses that order, placing Url parameters last.
 */
package com.raltalix.quavovel.domain.models;

import android.os.Build;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "parametri_evt_user")
public class ParametriEvtUser extends DomainModel {

    /**
     * With id = true this is a primary key that ORMLite does not generate, so its value comes from
     * setId or the loaded row.
     */
    @DatabaseField(id = true, columnName = "id")
    private long Id;
    @DatabaseField(columnName = "key")
    private String Key;
    @DatabaseField(columnName = "label")
    private String Label;
    @DatabaseField(columnName = "id_tipo")
    private int IdTipo;
    @DatabaseField(columnName = "default_value")
    private String DefaultValue;
    @DatabaseField(columnName = "id_ordine")
    private long IdOrdine;
    @DatabaseField(columnName = "can_edit")
    private boolean CanEdit;
    @DatabaseField(columnName = "can_show")
    private boolean CanShow;
    @DatabaseField(columnName = "is_required")
    private boolean IsRequired;
    @DatabaseField(columnName = "is_standard")
    private boolean IsStandard;

    public ParametriEvtUser() {
        super();

    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    /**
     * Label holds a JSON array of objects with Culture and Valore, and the loop keeps the last
     * entry whose Culture equals language ignoring case. With no match, or a matched Valore that
     * is empty, the first entry's Valore is used. Example: [it: Nome, en: Name] gives Name for EN
     * and Nome for fr. Malformed JSON, or a first entry with no Valore, returns an empty string.
     */
    public String getLabel(String language) {
        if (Label == null || Label.isEmpty()) {
            return "";
        }

        try {
            JSONArray jSonLabels = new JSONArray(Label);
            String label = "";

            for (int i = 0; i < jSonLabels.length(); i++) {
                JSONObject jObj = jSonLabels.getJSONObject(i);

                if (jObj.has("Culture") && jObj.getString("Culture").equalsIgnoreCase(language) && jObj.has("Valore")) {
                    label = jObj.getString("Valore");
                }
            }

            if (label.isEmpty() && jSonLabels.length() > 0) {
                label = jSonLabels.getJSONObject(0).getString("Valore");
            }

            return label;

        } catch (JSONException e) {
            return "";
        }
    }

    public int getIdTipo() {
        return IdTipo;
    }

    public String getDefaultValue() {
        return DefaultValue;
    }

    public long getIdOrdine() {
        return IdOrdine;
    }

    public boolean isCanEdit() {
        return CanEdit;
    }

    public void setCanEdit(boolean canEdit) {
        CanEdit = canEdit;
    }

    public boolean isCanShow() {
        return CanShow;
    }

    public void setCanShow(boolean canShow) {
        CanShow = canShow;
    }

    public boolean isRequired() {
        return IsRequired;
    }

    public void setRequired(boolean required) {
        IsRequired = required;
    }

    public boolean isStandard() {
        return IsStandard;
    }

    public TipoParametro getTipo() {
        return TipoParametro.fromValue(IdTipo);
    }

    /**
     * Copies only the order and the edit, required and show flags; CanShow is filled from
     * isVisible(). Key, label, type and default value stay as they were.
     */
    public void copySettingsFromProfileField(EvtUserProfileField profileField) {
        this.IdOrdine = profileField.getOrder();
        this.CanEdit = profileField.isCanEdit();
        this.CanShow = profileField.isVisible();
        this.IsRequired = profileField.isRequired();
    }

    /**
     * Declaration order differs from the numeric codes (Boolean 6 is declared before Url 5), so
     * ordinal() and getValue() are not interchangeable.
     */
    public static enum TipoParametro {
        Undefined(0),
        String(1),
        TextArea(2),
        DateTime(3),
        List(4),
        Boolean(6),
        Url(5),
        Document(8);


        private final int value;

        TipoParametro(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * An unknown code such as 7 maps to Undefined instead of failing.
         */
        public static TipoParametro fromValue(int value) {
            for (TipoParametro t : TipoParametro.values())
                if (t.getValue() == value)
                    return t;

            return Undefined;
        }

    }

    /**
     * Url parameters sort after every other type, otherwise the lower IdOrdine comes first, and a
     * null other compares as equal. Example: a Url with order 1 against a String with order 5
     * returns 1.
     */
    public int compare(ParametriEvtUser other) {

        if (other == null) return 0;

        if (getTipo() == TipoParametro.Url && other.getTipo() != TipoParametro.Url) {
            return 1;
        }

        if (getTipo() != TipoParametro.Url && other.getTipo() == TipoParametro.Url) {
            return -1;
        }

        long ordine = getIdOrdine();
        long otherOrdine = other.getIdOrdine();

        // Both branches reduce the two orders to -1, 0 or 1 by the same rule.
        if (Build.VERSION.SDK_INT >= 19) {

            return ordine < otherOrdine ? -1 : ordine == otherOrdine ? 0 : 1;
        } else {
            int result = 0;
            if (ordine < otherOrdine) {
                result = -1;
            } else if (ordine == otherOrdine) {
                result = 0;
            } else {
                result = 1;
            }

            return result;
        }
    }
}
