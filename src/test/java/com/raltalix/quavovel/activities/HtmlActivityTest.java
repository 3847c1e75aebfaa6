/*
 * Tests the HTML page screen. An object's website row on the detail screen opens it, the WebView
 * loads the page, and the wait dialog closes. Its WebViewClient sends an object-scheme link to the
 * detail screen, sends a PDF to the viewer, and loads other pages in place. A PDF address given
 * directly opens the viewer at once. Each test syncs first and keeps the app in a field.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {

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

    @Test
    public void anObjectsWebsiteOpensInThePageScreenAndItsLinksOpenTheApp() {
        // Object 101 of the synced event has a website row.
        OggettoActivity detail = Robolectric.buildActivity(OggettoActivity.class,
                new Intent(app, OggettoActivity.class).putExtra("IdOggetto", 101L)).setup().get();
        View content = detail.findViewById(R.id.llOggetti);
        // Detail rows appear after background loading, so the test waits for the label.
        assertTrue(TestApp.idleUntil(() -> TestApp.findText(content, "Society history") != null));
        ((View) TestApp.findText(content, "Society history").getParent()).performClick();

        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), started.getComponent().getClassName());
        // The server's url() is joined to the path with no separator, so it ends in a slash.
        String page = TestApp.server().url() + "public/917/history.html";
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, started).setup().get();
        WebView webView = html.findViewById(R.id.web_view);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // the wait dialog goes once the page has loaded
        assertTrue(TestApp.idleUntil(() -> {
            // The latest dialog is taken as the wait dialog; null means none has shown yet, so
            // waiting goes on.
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && !dialog.isShowing();
        }));

        // the page's links: an object of the event, and a document
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The custom scheme carries the event id and the object id; returning true means the
        // WebView does not load it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "quavovel917://oggetto/101"));
        Intent object = shadowOf(html).getNextStartedActivity();
        assertEquals(OggettoActivity.class.getName(), object.getComponent().getClassName());
        assertEquals(101L, object.getLongExtra("IdOggetto", 0));

        String pdf = TestApp.server().url() + "public/FileRepository/917/EN/Presentations/welcome.pdf";
        assertTrue(client.shouldOverrideUrlLoading(webView, pdf));
        Intent document = shadowOf(html).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), document.getComponent().getClassName());
        // Here the extra is compared unchanged, while the direct case below decodes it first.
        assertEquals(pdf, document.getStringExtra("pdf"));

        // another page stays in the screen
        assertTrue(client.shouldOverrideUrlLoading(webView, TestApp.server().url() + "public/917/index.html"));
        // The client loads the page in the same WebView itself, yet still returns true.
        assertEquals(TestApp.server().url() + "public/917/index.html", shadowOf(webView).getLastLoadedUrl());
        // Null means no other screen was started.
        assertNull(shadowOf(html).getNextStartedActivity());
    }

    @Test
    public void aDocumentAddressOpensThePdfViewer() throws Exception {
        String pdf = TestApp.server().url() + "public/FileRepository/917/EN/Presentations/welcome.pdf";
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class,
                new Intent(app, HtmlActivity.class).putExtra(HtmlActivity.URL, pdf)).setup().get();
        // The screen starts the viewer during setup, without loading the page.
        Intent document = shadowOf(html).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), document.getComponent().getClassName());
        // The extra is URL-decoded before comparing, since in this path it may arrive encoded.
        assertEquals(pdf, URLDecoder.decode(document.getStringExtra("pdf"), "UTF-8"));
    }
}
