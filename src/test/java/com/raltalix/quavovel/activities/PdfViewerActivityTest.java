/*
 * Robolectric tests of the PDF viewer, opened both from an object's document link and directly
 * with a bad or absent address. open() builds the viewer and waits until the page list has an
 * adapter or the error view is visible, so either outcome can be checked afterwards. A good
 * document must give a page list with content descriptions and a hidden error. A bad one must give
 * the error text and no adapter.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {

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

    /** The viewer once it has shown the document or its error. */
    private static PdfViewerActivity open(Intent intent) {
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        ListView pages = viewer.findViewById(R.id.lvPdfPages);
        // Idles until one of the two end states is reached; a viewer that reaches neither fails
        // this assertion.
        assertTrue(TestApp.idleUntil(() -> pages.getAdapter() != null
                || viewer.findViewById(R.id.tvPdfError).getVisibility() == View.VISIBLE));
        return viewer;
    }

    @Test
    public void anObjectsDocumentOpensWithItsPages() {
        OggettoActivity detail = Robolectric.buildActivity(OggettoActivity.class,
                new Intent(app, OggettoActivity.class).putExtra("IdOggetto", 101L)).setup().get();
        View content = detail.findViewById(R.id.llOggetti);
        assertTrue(TestApp.idleUntil(() -> TestApp.findText(content, "Welcome pack") != null));
        // The document entry on object 101's page is found by its caption and clicked.
        TestApp.findText(content, "Welcome pack").performClick();

        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), started.getComponent().getClassName());
        // The "pdf" extra is the server URL followed by the file's repository path.
        assertEquals(TestApp.server().url() + "public/FileRepository/917/EN/Presentations/welcome.pdf", started.getStringExtra("pdf"));
        PdfViewerActivity viewer = open(started);

        // The title bar shows "Speakers", not the document's caption.
        assertEquals("Speakers", ((TextView) viewer.findViewById(R.id.tvTitoloList)).getText().toString());
        assertEquals(View.GONE, viewer.findViewById(R.id.tvPdfError).getVisibility());
        ListView pages = viewer.findViewById(R.id.lvPdfPages);
        assertEquals(1, pages.getAdapter().getCount());
        View page = pages.getAdapter().getView(0, null, pages);
        // content_pdf_page is formatted with page 1 of 1, matching the single page counted above.
        assertEquals(viewer.getString(R.string.content_pdf_page, 1, 1), page.getContentDescription());
    }

    @Test
    public void aMissingDocumentGivesTheErrorMessage() {
        // a document the server does not have, and no document at all
        Intent missing = new Intent(app, PdfViewerActivity.class).putExtra("titolo", "Programme")
                .putExtra("pdf", TestApp.server().url() + "public/917/missing.pdf");
        // One intent points at a file the server lacks and the other has no extras at all; both
        // must end in the same error state.
        for (Intent intent : new Intent[]{missing, new Intent(app, PdfViewerActivity.class)}) {
            PdfViewerActivity viewer = open(intent);
            TextView error = viewer.findViewById(R.id.tvPdfError);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(viewer.getString(R.string.pdf_not_available), error.getText().toString());
            // A null adapter shows that the page list was never filled.
            assertNull(((ListView) viewer.findViewById(R.id.lvPdfPages)).getAdapter());
        }
    }
}
