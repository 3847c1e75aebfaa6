/*
 * Walks the content browsing screens on synced event data. A Home function opens its object
 * groups, a group opens its objects, and a row opens the object detail. The statistic for each
 * step must reach the server. Helpers collect the visible texts of a view tree, find the object
 * ListView placed at the end of the body, and read each adapter row's "Nome". Further tests cover
 * a list-type group with no objects, a function whose one group's objects are listed directly, and
 * the search field that narrows long lists.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OggettoListaActivityTest {

    private Quavovel app;

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** The event's content, synced from the stand-in as the splash screen does. */
    @Before
    public void sync() throws Exception {
        app = TestApp.sync();
    }

    /**
     * Checking the target class before building means a wrong navigation fails here, with a clear
     * message, rather than in a later cast or lookup.
     */
    private static <T extends Activity> T open(Class<T> type, Intent started) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Depth-first: a view's own text comes before its children's. Visibility is checked on each
     * view alone, so the children of a hidden group are still visited.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // the visible words, without the FontAwesome icons
        if (view instanceof TextView && !(view instanceof TextAwesome) && view.getVisibility() == View.VISIBLE
                && !((TextView) view).getText().toString().trim().isEmpty()) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The list Utility.buildObjectList put in the screen's body. */
    private static ListView objectList(OggettoListaActivity activity) {
        ViewGroup body = activity.findViewById(R.id.llOggettoListaBody);
        // Relies on the object list being the body's last child.
        return (ListView) body.getChildAt(body.getChildCount() - 1);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> names(ListView list) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map keyed by field name. The unchecked cast is why the method
            // carries @SuppressWarnings.
            names.add(((Map<String, Object>) list.getAdapter().getItem(i)).get("Nome"));
        }
        return names;
    }

    /**
     * True on the first statistic matching this device's id, type, object id and parent type.
     * False when none match or the server has recorded none.
     */
    private boolean statisticSent(String tipo, long idOggetto, String tipoPadre) {
        for (JsonElement e : TestApp.server().statistics()) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("UDID").getAsString().equals(app.getApplicationData().DEVICE_ID()) && s.get("Tipo").getAsString().equals(tipo)
                    && s.get("IdOggetto").getAsLong() == idOggetto && s.get("TipoPadre").getAsString().equals(tipoPadre)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void homeFunctionOpensItsGroupsThenAGroupsObjectsThenAnObject() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((View) TestApp.findText(home.getWindow().getDecorView(), "Speakers").getParent()).performClick();

        TipoOggettoListaActivity groups = open(TipoOggettoListaActivity.class, shadowOf(home).getNextStartedActivity());
        ListView groupList = groups.findViewById(R.id.lvList);
        assertEquals(List.of("Speakers", "Alumni panel"), texts(groupList));
        // The row view, position and id are all 1, which selects the second group.
        groupList.performItemClick(groupList.getChildAt(1), 1, 1);

        OggettoListaActivity objects = open(OggettoListaActivity.class, shadowOf(groups).getNextStartedActivity());
        assertEquals("Alumni panel", ((TextView) objects.findViewById(R.id.tvTitoloList)).getText().toString());
        ListView rows = objectList(objects);
        // The adapter count covers all 12 objects, even if not every row exists as a child view.
        assertEquals(12, rows.getAdapter().getCount());
        assertEquals(List.of("Bernard Lomax", "Retired engineer, member since 1958"), texts(rows.getChildAt(1)));
        rows.performItemClick(rows.getChildAt(1), 1, 1);

        OggettoActivity detail = open(OggettoActivity.class, shadowOf(objects).getNextStartedActivity());
        View content = detail.findViewById(R.id.llOggetti);
        // The detail fills its content after start, so the test polls until the texts match.
        assertTrue(TestApp.idleUntil(() -> texts(content).equals(List.of("Bernard Lomax", "Retired engineer, member since 1958"))));

        // each screen's statistic (function from Home, object from its list) reached the stand-in
        assertTrue(TestApp.idleUntil(() -> statisticSent("FUNZIONE", 2, "HOME") && statisticSent("MODULO", 602, "LIST")));
    }

    @Test
    public void aListGroupWithNoObjectsIsListedAndTheObjectsOfAFunctionsOneGroupOpen() throws Exception {
        // The in-memory group is changed to the list type with no objects before the screen is
        // built, so the screen reads the changed data.
        Funzione speakers = app.getApplicationData().findFunzione(2);
        for (TipoOggetto group : speakers.getTipiOggetto()) {
            if (group.getNomeTipoOggetto().equals("Alumni panel")) {
                group.setTipoBaseTipoOggetto("Lista");
                group.setOggetti(new ArrayList<>());
            }
        }
        Intent function = new Intent(app, TipoOggettoListaActivity.class).putExtra("IdFunzione", 2L);
        TipoOggettoListaActivity groups = Robolectric.buildActivity(TipoOggettoListaActivity.class, function).setup().get();
        // The emptied group is still listed by name.
        assertEquals(List.of("Speakers", "Alumni panel"), texts(groups.findViewById(R.id.lvList)));

        // Bob (staff) sees the staff briefing: a function with one group lists that group's objects, and a row opens its object
        app = TestApp.loginAndSync("bob@example.com", "bob70");
        TipoOggettoListaActivity objects = Robolectric.buildActivity(TipoOggettoListaActivity.class,
                new Intent(app, TipoOggettoListaActivity.class).putExtra("IdFunzione", 5L)).setup().get();
        ListView rows = objects.findViewById(R.id.lvList);
        assertEquals(List.of("Volunteer shifts"), texts(rows));
        // Function 5 has one group, so its rows are objects. Tapping row 0 opens object 501
        // directly.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent object = shadowOf(objects).getNextStartedActivity();
        assertEquals(OggettoActivity.class.getName(), object.getComponent().getClassName());
        assertEquals(501L, object.getLongExtra("IdOggetto", 0));
    }

    @Test
    public void searchNarrowsTheRowsAndAnEmptySearchGivesTheWholeListBack() {
        OggettoListaActivity objects = Robolectric.buildActivity(OggettoListaActivity.class,
                new Intent(app, OggettoListaActivity.class).putExtra("IdTipoOggetto", 60L)).setup().get();
        ListView rows = objectList(objects);
        EditText search = objects.findViewById(R.id.etSearch);
        assertEquals(View.VISIBLE, search.getVisibility());

        // The uppercase query still matches two rows, so the filter ignores case.
        search.setText("ENGINEER");
        // The filter result arrives after the text change, so the test polls the count.
        assertTrue(TestApp.idleUntil(() -> rows.getAdapter().getCount() == 2));
        assertEquals(List.of("Bernard Lomax", "Frank Entwistle"), names(rows));

        search.setText("");
        // Clearing the text restores all 12 rows in their first order.
        assertTrue(TestApp.idleUntil(() -> rows.getAdapter().getCount() == 12));
        assertEquals("Alice Haworth", names(rows).get(0));

        // a list of ten objects or fewer has no search field
        OggettoListaActivity speakers = Robolectric.buildActivity(OggettoListaActivity.class,
                new Intent(app, OggettoListaActivity.class).putExtra("IdTipoOggetto", 20L)).setup().get();
        // This group holds two objects, so no search field is shown.
        assertEquals(View.GONE, speakers.findViewById(R.id.etSearch).getVisibility());
        assertEquals(List.of("Margaret Ashworth", "David Crompton"), names(objectList(speakers)));
    }
}
