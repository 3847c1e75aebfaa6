/*
 * Holds one key/value setting tied to an event id.
 */
package com.raltalix.quavovel.domain.models;

public class ParametroEvento {
    private long IdEvento;
    private String Key;
    private String Value;

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(long idEvento) {
        IdEvento = idEvento;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    /**
     * Never returns null, so an unset value reads as an empty string.
     */
    public String getValue() {
        if (Value == null) {
            return "";
        }

        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }
}
