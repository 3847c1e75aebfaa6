/*
 * Describes a content type together with its objects. Each object is a map from column names to
 * values, plus metadata keys of the form name@@property. getNomeTipoOggetto picks a display name
 * from three label fields. getOggetti re-sorts the stored list in place on every call, using
 * ordering metadata read only from the first map. The other members are plain accessors.
 */
package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TipoOggetto {

    private long IdFunzione;
    private long IdTipoOggetto;
    private long Ordine;
    private String NomeTipoOggetto;
    private String TipoBaseTipoOggetto;
    private String Descrizione;
    private String LabelTipoOggetto;
    private String Label;
    private long Id;
    private boolean RichiedeLogin;
    /**
     * Separate from RichiedeLogin; each flag has its own getter and neither is derived from the
     * other.
     */
    private boolean RichiediLogin;
    private String Tag;
    private boolean Rating;
    private boolean MostraHeader;
    /**
     * setOggetti keeps the caller's list itself, so the sort in getOggetti reorders that same
     * list.
     */
    private List<Map<String, Object>> oggetti = new ArrayList<>();

    public long getIdFunzione() {
        return IdFunzione;
    }

    public void setIdFunzione(long idFunzione) {
        IdFunzione = idFunzione;
    }

    public long getIdTipoOggetto() {
        return IdTipoOggetto;
    }

    public void setIdTipoOggetto(long idTipoOggetto) {
        IdTipoOggetto = idTipoOggetto;
    }

    /**
     * Returns LabelTipoOggetto if it holds non-blank text, else Label if it does, else
     * NomeTipoOggetto, which may be null. Trimming is used only for the blank test, and the
     * returned text is not trimmed. Example: LabelTipoOggetto "  " with Label "News" gives "News".
     */
    public String getNomeTipoOggetto() {
        if (LabelTipoOggetto != null && LabelTipoOggetto.trim().length() > 0) {
            return LabelTipoOggetto;
        }

        if (Label != null && Label.trim().length() > 0) {
            return Label;
        }

        return NomeTipoOggetto;
    }

    public String getNomeTipoOggettoOrg() {
        return NomeTipoOggetto == null ? "" : NomeTipoOggetto;
    }

    public void setNomeTipoOggetto(String nomeTipoOggetto) {
        NomeTipoOggetto = nomeTipoOggetto;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public List<Map<String, Object>> getOggetti() {

        if (oggetti.size() > 0) {

            Map<String, Object> firstObj = oggetti.get(0);
            String ordinamentoListaColonna = null;
            boolean asc = true;

            for (String key : firstObj.keySet()) {
                if (key.endsWith("@@ordineLista")) {

                    Boolean ordineLista = (Boolean) firstObj.get(key);

                    if (ordineLista != null && ordineLista == true) {
                        String[] keys = key.split("@@");
                        ordinamentoListaColonna = keys[0];

                        // Direction always comes from NOMBRE@@tipoOrdinamento, whichever column
                        // was chosen. A missing value means ascending, and any value other than
                        // asc, ignoring case, means descending.
                        String ordinamento = (String) firstObj.get("NOMBRE@@tipoOrdinamento");

                        if (ordinamento != null && !ordinamento.equalsIgnoreCase("asc")) {
                            asc = false;
                        }
                    }

                }

                if (ordinamentoListaColonna != null) {
                    break;
                }

            }

            if (ordinamentoListaColonna != null) {
                final String key = ordinamentoListaColonna;
                final boolean ascendingOrder = asc;

                // Values are compared as raw Comparable. A null, a type mismatch or any other
                // exception is printed and counted as equal.
                Collections.sort(oggetti, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> first, Map<String, Object> second) {
                        try {
                            Comparable firstValue = (Comparable) first.get(key);
                            Comparable secondValue = (Comparable) second.get(key);

                            if (ascendingOrder) {
                                return firstValue.compareTo(secondValue);
                            } else {
                                return secondValue.compareTo(firstValue);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }
                });

            }

        }

        return oggetti;
    }

    public void setOggetti(List<Map<String, Object>> oggetti) {
        this.oggetti = oggetti;
    }

    public String getTipoBaseTipoOggetto() {
        return TipoBaseTipoOggetto;
    }

    public void setTipoBaseTipoOggetto(String tipoBaseTipoOggetto) {
        TipoBaseTipoOggetto = tipoBaseTipoOggetto;
    }

    public long getOrdine() {
        return Ordine;
    }

    public void setOrdine(long ordine) {
        Ordine = ordine;
    }

    public String getDescrizione() {
        return Descrizione;
    }

    public void setDescrizione(String descrizione) {
        Descrizione = descrizione;
    }

    public String getLabelTipoOggetto() {
        return LabelTipoOggetto;
    }

    public void setLabelTipoOggetto(String labelTipoOggetto) {
        LabelTipoOggetto = labelTipoOggetto;
    }

    public String getLabel() {
        return Label;
    }

    public void setLabel(String label) {
        Label = label;
    }

    public boolean isRichiedeLogin() {
        return RichiedeLogin;
    }

    public boolean isRichiediLogin() {
        return RichiediLogin;
    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String tag) {
        Tag = tag;
    }

    public boolean isRating() {
        return Rating;
    }

    public void setRating(boolean rating) {
        Rating = rating;
    }

    public boolean isMostraHeader() {
        return MostraHeader;
    }

    public void setMostraHeader(boolean mostraHeader) {
        MostraHeader = mostraHeader;
    }
}
