/*
 * Holds one office location, filled from JSON by Gson through the upper-case names in
 * @SerializedName, and renders it as a key/value map for display through toObject. The map always
 * has the id, an object type of 0 and a title. Each contact field is added only when it has
 * visible text. Fields missing from the JSON stay null, and the coordinates stay 0.0.
 */
package com.raltalix.quavovel.fabi.dto;

import com.google.gson.annotations.SerializedName;
import com.raltalix.quavovel.synchro.PositionPreserveMap;

import java.util.Map;

public class Sede {

    /**
     * Read from the JSON key SAB; toObject uses it only inside the title.
     */
    @SerializedName("SAB")
    private String citta;
    @SerializedName("LOCALITA")
    private String localita;
    @SerializedName("INDIRIZZO")
    private String indirizzo;
    @SerializedName("TELEFONO")
    private String telefono;
    @SerializedName("FAX")
    private String fax;
    @SerializedName("EMAIL")
    private String email;
    @SerializedName("RESPONSABILI")
    private String responsabile;
    /**
     * These are primitive doubles, so a location whose JSON has no coordinates reads as 0.0 rather
     * than null.
     */
    @SerializedName("LATITUDINE")
    private double latitudine;
    @SerializedName("LONGITUDINE")
    private double longitudine;


    public String getCitta() {
        return citta;
    }

    public void setCitta(String citta) {
        this.citta = citta;
    }

    public String getLocalita() {
        return localita;
    }

    public void setLocalita(String localita) {
        this.localita = localita;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getResponsabile() {
        return responsabile;
    }

    public void setResponsabile(String responsabile) {
        this.responsabile = responsabile;
    }

    public double getLatitudine() {
        return latitudine;
    }

    public void setLatitudine(double latitudine) {
        this.latitudine = latitudine;
    }

    public double getLongitudine() {
        return longitudine;
    }

    public void setLongitudine(double longitudine) {
        this.longitudine = longitudine;
    }

    /**
     * The title is "Sede di " followed by the city. A null city is printed as the text null by
     * string concatenation.
     */
    public Map<String, Object> toObject(long idsheet) {
        PositionPreserveMap<String, Object> retval = new PositionPreserveMap<>();

        retval.put("Id", idsheet);
        retval.put("IdTipoOggetto", 0L);

        retval.put("titolo", "Sede di "+this.getCitta());
        retval.put("titolo@@titolo", true);
        retval.put("titolo@@preview", true);
        retval.put("titolo@@allineamento", "L");
        retval.put("titolo@@type", "TESTO");

        // A field counts as present only if it is non-null and not blank after trimming, so "  "
        // is skipped. A present value still goes into the map untrimmed. Every present field
        // except the address gets a fixed label prefix: for example, telefono "123" becomes
        // "Telefono: 123".
        if (this.indirizzo!=null && indirizzo.trim().length()>0) {
            retval.put("indirizzo", getIndirizzo());
            retval.put("indirizzo@@type", "TESTO");
            retval.put("indirizzo@@allineamento", "L");
        }
        if (this.telefono!=null && telefono.trim().length()>0) {
            retval.put("telefono", "Telefono: " + getTelefono());
            retval.put("telefono@@type", "TESTO");
            retval.put("telefono@@allineamento", "L");
        }
        if (this.fax!=null && fax.trim().length()>0) {
            retval.put("fax", "Fax: " + getFax());
            retval.put("fax@@type", "TESTO");
            retval.put("fax@@allineamento", "L");
        }
        if (this.email!=null && email.trim().length()>0) {
            retval.put("email", "Email: " + getEmail());
            retval.put("email@@type", "TESTO");
            retval.put("email@@allineamento", "L");
        }
        // The responsabile value comes from the JSON key RESPONSABILI and is shown with the label
        // Responsabili.
        if (this.responsabile!=null && responsabile.trim().length()>0) {
            retval.put("responsabile", "Responsabili: " + getResponsabile());
            retval.put("responsabile@@type", "TESTO");
            retval.put("responsabile@@allineamento", "L");
        }

        return retval;
    }

}
