/*
 * Checks how TipoOggetto orders its objects, each a map of column values. When objects carry a
 * true "@@ordineLista" flag for a column, getOggetti returns them sorted by that column in the
 * direction named under "@@tipoOrdinamento". With no flagged column, the list keeps its insertion
 * order. The first test changes a map after setOggetti and expects getOggetti to show the new
 * order.
 */
package com.raltalix.quavovel.domain.models;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TipoOggettoTest {

    private static Map<String, Object> oggetto(String nome, boolean ordineLista, String tipoOrdinamento) {
        Map<String, Object> map = new HashMap<>();
        map.put("NOMBRE", nome);
        map.put("NOMBRE@@ordineLista", ordineLista);
        if (tipoOrdinamento != null) {
            map.put("NOMBRE@@tipoOrdinamento", tipoOrdinamento);
        }
        return map;
    }

    /**
     * Reads the "NOMBRE" values back in the order getOggetti returns them.
     */
    private static List<Object> nomi(TipoOggetto tipo) {
        List<Object> nomi = new ArrayList<>();
        for (Map<String, Object> oggetto : tipo.getOggetti()) {
            nomi.add(oggetto.get("NOMBRE"));
        }
        return nomi;
    }

    @Test
    public void objectsAreSortedByTheFlaggedColumnInItsDirection() {
        TipoOggetto tipo = new TipoOggetto();
        List<Map<String, Object>> oggetti = new ArrayList<>();
        oggetti.add(oggetto("Beta", true, "desc"));
        oggetti.add(oggetto("Alfa", true, "desc"));
        oggetti.add(oggetto("Gamma", true, "desc"));
        tipo.setOggetti(oggetti);
        // With all three flagged "desc", the names come back in reverse alphabetical order: Gamma,
        // Beta, Alfa.
        assertEquals(List.of("Gamma", "Beta", "Alfa"), nomi(tipo));

        // One map's direction is changed after setOggetti, and in upper case. The expected
        // ascending result shows the change is seen and "ASC" is matched.
        oggetti.get(0).put("NOMBRE@@tipoOrdinamento", "ASC");
        assertEquals(List.of("Alfa", "Beta", "Gamma"), nomi(tipo));
    }

    @Test
    public void objectsKeepTheirOrderWithoutAFlaggedColumn() {
        TipoOggetto tipo = new TipoOggetto();
        List<Map<String, Object>> oggetti = new ArrayList<>();
        // The flag is false and no direction is given, so no column is flagged for sorting.
        oggetti.add(oggetto("Beta", false, null));
        oggetti.add(oggetto("Alfa", false, null));
        tipo.setOggetti(oggetti);
        // Beta stays before Alfa even though that is not alphabetical, because nothing is sorted.
        assertEquals(List.of("Beta", "Alfa"), nomi(tipo));
    }
}
