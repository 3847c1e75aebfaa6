/*
 * Models a content object as a list of named attributes, each carrying display metadata and a
 * value. Attributes come in two ways. addFieldFromMap reads them from a flat map whose metadata
 * keys look like name@@property. Alternatively, createAttributeObject registers an empty attribute
 * and setValue later converts the raw string according to that attribute's type. sortAttributi
 * moves title attributes to the front, and titolo() joins title values in the current list order,
 * so sorting first makes the title follow sortOrder.
 */
package com.raltalix.quavovel.domain.models;

import com.raltalix.quavovel.XmlParseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Oggetto extends DomainModel {

    /**
     * These two ids are never stored in attributi, because createAttributeObject refuses both
     * names.
     */
    private long Id;
    private long IdTipoOggetto;
    /**
     * Every method here reads this list in insertion order. attributi() returns this same list, so
     * callers can change it.
     */
    private List<Attributo> attributi = new ArrayList<>();

    public long getId() {
        return Id;
    }

    public long getIdTipoOggetto() {
        return IdTipoOggetto;
    }

    /**
     * Joins the values of titolo attributes in list order with single spaces, and trim drops the
     * trailing space. Example: values Mario then Rossi give "Mario Rossi". With no title attribute
     * the result is an empty string, and a null value is appended as the text null.
     */
    public String titolo() {

        String titolo = "";

        for (Attributo attr : attributi) {
            if (attr.titolo) {
                titolo += attr.value + " ";
            }
        }

        return titolo.trim();

    }

    public List<Attributo> attributi() {
        return attributi;
    }

    /**
     * Duplicate names are not checked, and lookups by name then find only the first attribute with
     * that name.
     */
    public void addFieldFromMap(String name, Map<String, Object> valori) {
        attributi.add(new Attributo(name, valori));
    }

    /**
     * Title attributes go before all others, and each group is ordered by ascending sortOrder.
     * Collections.sort is stable, so equal sortOrder keeps insertion order. Example: A (title, 2),
     * B (plain, 1), C (title, 1) sort to C, A, B.
     */
    public void sortAttributi() {
        Collections.sort(attributi, new Comparator<Attributo>() {
            @Override
            public int compare(Attributo first, Attributo second) {
                if (first.titolo && second.titolo) {
                    return Integer.valueOf(first.sortOrder).compareTo(second.sortOrder);
                } else if (first.titolo) {
                    return -1;
                } else if (second.titolo) {
                    return 1;
                } else {
                    return Integer.valueOf(first.sortOrder).compareTo(second.sortOrder);
                }
            }
        });
    }

    public Attributo attrByName(String attrName) {
        for (Attributo attr : attributi) {
            if (attr.name.equalsIgnoreCase(attrName)) {
                return attr;
            }
        }

        return null;
    }

    /**
     * Returns null both when no attribute matches, case-insensitively, and when the matching
     * attribute holds null.
     */
    public Object attrValueByName(String attrName) {

        Attributo attr = attrByName(attrName);

        if (attr != null) {
            return attr.value;
        }

        return null;
    }

    /**
     * Returns null for Id and IdTipoOggetto, ignoring case. Any other name gets a new attribute,
     * which is appended to the list before it is returned, so setValue can later find it by name.
     */
    @Override
    public XmlParseUtil.XmlParseableObject createAttributeObject(String name) {

        if (name.equalsIgnoreCase("Id") || name.equalsIgnoreCase("IdTipoOggetto")) {
            return null;
        }

        Oggetto.Attributo attr = new Attributo(name);
        attributi.add(attr);
        return attr;
    }

    /**
     * A name with no registered attribute is ignored. Otherwise the attribute converts the string
     * according to its own type.
     */
    @Override
    public void setValue(String name, String value) {

        Attributo attr = attrByName(name);

        if (attr == null) {
            return;
        }

        attr.setValue(name, value);
    }

    /**
     * Inner, non-static class, so each instance holds a reference to its enclosing Oggetto.
     */
    public class Attributo extends DomainModel {
        public String name;
        public String type;
        public boolean preview;
        public boolean group;
        public boolean invisible;
        public boolean titolo;

        public boolean ordineLista;
        public String ordineListaTipoOrdinamento;

        public String label;
        public boolean zoom;
        public boolean fullWidth;
        public String allineamento;
        public int sortOrder;
        public boolean isTemplate;
        public Object value;

        public Attributo(String name) {
            this.name = name;
        }

        public Attributo(String name, Map<String, Object> valori) {
            this.name = name;
            type = valori.containsKey(this.name + "@@type") ? valori.get(this.name + "@@type").toString() : "";
            preview = valori.containsKey(this.name + "@@preview") ? Boolean.parseBoolean(valori.get(this.name + "@@preview").toString()) : false;
            group = valori.containsKey(this.name + "@@group") ? Boolean.parseBoolean(valori.get(this.name + "@@group").toString()) : false;
            invisible = valori.containsKey(this.name + "@@invisible") ? Boolean.parseBoolean(valori.get(this.name + "@@invisible").toString()) : false;
            titolo = valori.containsKey(this.name + "@@titolo") ? Boolean.parseBoolean(valori.get(this.name + "@@titolo").toString()) : false;

            ordineLista = valori.containsKey(this.name + "@@ordineLista") ? Boolean.parseBoolean(valori.get(this.name + "@@ordineLista").toString()) : false;
            ordineListaTipoOrdinamento = valori.containsKey(this.name + "@@ordineListaTipoOrdinamento") ? valori.get(this.name + "@@ordineListaTipoOrdinamento").toString() : "";

            label = valori.containsKey(this.name + "@@label") ? valori.get(this.name + "@@label").toString() : "";
            zoom = valori.containsKey(this.name + "@@zoom") ? Boolean.parseBoolean(valori.get(this.name + "@@zoom").toString()) : false;
            fullWidth = valori.containsKey(this.name + "@@fullWidth") ? Boolean.parseBoolean(valori.get(this.name + "@@fullWidth").toString()) : false;
            allineamento = valori.containsKey(this.name + "@@allineamento") ? valori.get(this.name + "@@allineamento").toString() : "";
            // A sortOrder that is not an integer makes parseInt throw NumberFormatException out of
            // the constructor.
            sortOrder = valori.containsKey(this.name + "@@sortOrder") ? Integer.parseInt(valori.get(this.name + "@@sortOrder").toString()) : 0;
            isTemplate = valori.containsKey(this.name + "@@isTemplate") ? Boolean.parseBoolean(valori.get(this.name + "@@isTemplate").toString()) : false;

            value = valori.get(this.name);

        }

        /**
         * The name argument is not used; the branch depends only on type, compared ignoring case.
         * A type that matches no branch leaves value unchanged.
         */
        @Override
        public void setValue(String name, String value) {

            if ("Int64".equalsIgnoreCase(type)
                    || "NUMERICO".equalsIgnoreCase(type)
                    || type.contains("@")) {
                // Int64, NUMERICO and any type containing @ come here. Example: "12" gives Long
                // 12, "12.5" falls back to Double 12.5, and "abc" fails both and becomes
                // IllegalArgumentException.
                try {
                    this.value = Long.valueOf(value);
                } catch (NumberFormatException ex) {

                    try {
                        this.value = Double.valueOf(value);
                    } catch (NumberFormatException ex2) {
                        throw new IllegalArgumentException("Error parsing element: received type " + type + " and value " + value);
                    }
                }

            } else if ("Int32".equalsIgnoreCase(type)) {

                // No fallback here: a non-integer string throws NumberFormatException.
                this.value = Integer.valueOf(value);

            } else if ("String".equalsIgnoreCase(type)
                    || "IMMAGINE".equalsIgnoreCase(type)
                    || "TESTO".equalsIgnoreCase(type)
                    || "MULTILINE".equalsIgnoreCase(type)
                    || "TEMPLATE".equalsIgnoreCase(type)
                    || "DOCUMENTO".equalsIgnoreCase(type)
                    || "URL".equalsIgnoreCase(type)
                    || "VIDEO".equalsIgnoreCase(type)
                    || "MAPPA".equalsIgnoreCase(type)) {
                this.value = value;
            } else if ("boolean".equalsIgnoreCase(type)) {

                this.value = Boolean.valueOf(value);

            }  else if ("DateTime".equalsIgnoreCase(type) || "DATA".equalsIgnoreCase(type)) {
                try {
                    // Parses in the default time zone, and a failure becomes
                    // IllegalArgumentException. parse(String) need not consume the whole text, so
                    // characters after the seconds are not rejected.
                    this.value = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value);
                } catch (Exception ex) {
                    throw new IllegalArgumentException("Error parsing element: received type " + type + " and value " + value);
                }
            }
        }

        @Override
        public String toString() {
            return name + " = " + value;
        }
    }


}
