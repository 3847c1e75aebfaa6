/*
 * Stand-in for the device's PDF engine (test source, not part of the app). Android's PdfRenderer reads and draws
 * documents with the native pdfium library, which the Robolectric host does not have (the real constructor fails).
 * This Robolectric shadow reads the document itself: a file that does not start with "%PDF-" or has no page objects
 * fails as on a device (IOException); otherwise there is one page per "/Type /Page" object, each the size of the
 * document's first /MediaBox (in points, 612 x 792 when none), and a page draws as a blank sheet (the text of a page
 * is not drawn). Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer realRenderer;
    private int pageCount;
    private int width = 612, height = 792;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null)
            throw new NullPointerException("input cannot be null");
        String text = new String(readAll(new FileInputStream(input.getFileDescriptor())), StandardCharsets.ISO_8859_1);
        Matcher pages = PAGE.matcher(text);
        while (pages.find())
            pageCount++;
        if (!text.startsWith("%PDF-") || pageCount == 0)
            throw new IOException("Unable to load the document!");
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            // All pages take the size of the first /MediaBox found, where the real renderer sizes
            // each page on its own.
            width = Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
            height = Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // the descriptor stays open: it belongs to the caller, who closes it after the renderer
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Implementation
    protected int getPageCount() {
        checkOpen();
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        checkOpen();
        // There is no check that another page is still open, which the real renderer refuses with
        // IllegalStateException.
        if (index < 0 || index >= pageCount)
            throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        checkOpen();
        closed = true;
    }

    @Implementation
    protected void finalize() {
    }

    private void checkOpen() {
        if (closed)
            throw new IllegalStateException("Already closed");
    }

    /** A page of the document: its size in points, drawn blank. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer document;
        private int index;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return document.width;
        }

        @Implementation
        protected int getHeight() {
            return document.height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            if (closed || document.closed)
                throw new IllegalStateException("Already closed");
            // Nothing is drawn and the bitmap keeps its pixels, where the real renderer paints the
            // page into it.
            if (destination.getConfig() != Bitmap.Config.ARGB_8888)
                throw new IllegalArgumentException("Unsupported pixel format");
        }

        @Implementation
        protected void close() {
            if (closed)
                throw new IllegalStateException("Already closed");
            closed = true;
        }

        @Implementation
        protected void finalize() {
        }
    }
}
