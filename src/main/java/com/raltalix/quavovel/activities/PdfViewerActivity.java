/*
 * Turns the "pdf" extra into a local path or an http(s) address with documentAddress, then either
 * opens the local file at once or downloads it on a background thread and hands the cache file to
 * show on the UI thread. show opens a read-only descriptor and a PdfRenderer over it and installs
 * PagesAdapter, which renders each page the list asks for into a new bitmap. The renderer and
 * descriptor are shared fields that close releases, both when show fails and in onDestroy. The
 * downloaded field records the temporary file so that onDestroy can delete it, and the share
 * button appears only for http addresses.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.services.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows the pages of a PDF with Android's PdfRenderer, one picture per page as wide as the list,
 * drawn as they scroll into view. Extras: "pdf" (a local path or file:// address, an http(s)
 * address, also URL-encoded, or a path of the event's public files: addresses are downloaded
 * first), "titolo" (shown above the pages), "LOCK_NAVIGATION" (no side menu) and "ALLOW_SHARE"
 * (false hides the share button, which sends the document's address). A missing or unreadable
 * document leaves the screen with its error message.
 */
public class PdfViewerActivity extends DeaActivity {

    /**
     * The resolved address from documentAddress, or null when the extra is missing or unusable;
     * onCreate picks local display or download from its prefix, and sharing sends it as text.
     */
    private String pdf;
    /**
     * Read-only descriptor the renderer reads from; it stays open as long as renderer is in use,
     * and close shuts it after the renderer.
     */
    private ParcelFileDescriptor descriptor;
    /**
     * Null until show succeeds and null again after close, which is why getCount checks it.
     */
    private PdfRenderer renderer;
    /**
     * Temporary cache copy of a downloaded document, set only by download and deleted in
     * onDestroy.
     */
    private File downloaded;

    /**
     * Where the document is: a local path, or an http(s) address to download; null for none.
     */
    private static String documentAddress(String pdf) {
        // Missing or blank input gives null, which onCreate passes on to show as "no file".
        if (pdf == null || pdf.trim().isEmpty())
            return null;
        pdf = pdf.trim();
        if (!pdf.contains("://") && pdf.toLowerCase().matches("https?%3a.*")) {
            try {
                pdf = URLDecoder.decode(pdf, "UTF-8");
            } catch (Exception e) {
                return null;
            }
        }
        if (pdf.startsWith("file://"))
            return Uri.parse(pdf).getPath();
        // A string starting with "http" is returned unchanged as an address, and so is the path of
        // an existing local file.
        if (pdf.startsWith("http") || new File(pdf).isFile())
            return pdf;
        // A "~/" path is taken relative to BASE_URL, so "~/docs/a.pdf" gives BASE_URL +
        // "docs/a.pdf".
        if (pdf.startsWith("~/"))
            return ApplicationData_V2.BASE_URL + pdf.substring(2);
        // Any other string is a path under PUBLIC_PAHT_URL, with one leading "/" dropped so that
        // the two are not joined by a doubled slash.
        return ApplicationData_V2.PUBLIC_PAHT_URL + (pdf.startsWith("/") ? pdf.substring(1) : pdf);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pdf must be resolved before the branches below, which choose between local display and
        // download from its prefix.
        pdf = documentAddress(getIntent().getStringExtra("pdf"));
        setContentView(R.layout.com_raltalix_pdf_viewer);
        ((TextView) findViewById(R.id.tvTitoloList)).setText(getIntent().getStringExtra("titolo"));

        // Locking the drawer closed and hiding the menu button together remove the side menu.
        if (getIntent().getBooleanExtra("LOCK_NAVIGATION", false)) {
            ((DrawerLayout) findViewById(R.id.relativeLayoutMain)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            findViewById(R.id.menu_button).setVisibility(View.GONE);
        }

        // Local paths and null are shown at once on the UI thread, and show turns a null file into
        // the error text.
        if (pdf == null || !pdf.startsWith("http")) {
            show(pdf == null ? null : new File(pdf));
            return;
        }

        // The OkHttp call in download blocks, so it runs on a plain thread while the wait dialog
        // is up.
        final ProgressDialog wait = Utility.showWaitDialog(this, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                // Any download failure is logged and leaves file null, which show reports as the
                // error message.
                try {
                    file = download(pdf);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final File result = file;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been closed during the download; its dialog and
                        // views are then left alone.
                        if (isDestroyed())
                            return;
                        wait.dismiss();
                        show(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Downloads the document (with the user's cookie, only for the app's own server) into a
     * cache file, deleted with the screen.
     */
    private File download(String url) throws Exception {
        // A status outside 2xx is turned into an IOException below, so the caller handles it like
        // a network failure.
        Request.Builder request = new Request.Builder().url(url);
        String cookie = Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE");
        // The cookie goes only to addresses isServerUrl accepts, and an empty stored cookie adds
        // no header.
        if (!cookie.isEmpty() && ApplicationData_V2.isServerUrl(url))
            request.addHeader("Cookie", cookie);
        Response response = ServiceFactory.getHttpClient().newCall(request.build()).execute();
        try {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " for " + url);
            // The file gets a unique name under getCacheDir, and the field is set before copying,
            // so onDestroy also deletes a partial file if the copy throws.
            downloaded = File.createTempFile("document", ".pdf", getCacheDir());
            Utility.copyFile(response.body().byteStream(), downloaded);
            return downloaded;
        } finally {
            // Closing in finally releases the response on every path, the thrown status error
            // included.
            response.close();
        }
    }

    /**
     * Called on the UI thread from both branches of onCreate; on failure, close releases whatever
     * was opened before the error text appears.
     */
    private void show(File file) {
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            // A document with no pages takes the error path instead of showing an empty list.
            if (renderer.getPageCount() == 0)
                throw new IllegalArgumentException("No pages: " + file);
            ((ListView) findViewById(R.id.lvPdfPages)).setAdapter(new PagesAdapter());
        } catch (Exception e) {
            // no file, or not a PDF (an error page instead of the document, for example)
            e.printStackTrace();
            close();
            findViewById(R.id.tvPdfError).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Positions are page indexes from 0 to getPageCount() - 1; getItem and getItemId simply return
     * the index.
     */
    private class PagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero after a failed show or after close, so the list never asks a closed renderer
            // for pages.
            return renderer == null ? 0 : renderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only if it is an ImageView, but every call still builds a
            // new bitmap.
            ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PdfViewerActivity.this);
            image.setAdjustViewBounds(true);
            // The string resource gets the 1-based page number and the page count as its
            // arguments.
            image.setContentDescription(getString(R.string.content_pdf_page, position + 1, getCount()));

            // PdfRenderer allows one open page at a time, so the page is closed right after
            // rendering, before the method returns.
            PdfRenderer.Page page = renderer.openPage(position);
            // Before the list is laid out its width is 0, so the display width is used instead.
            int width = parent.getWidth() > 0 ? parent.getWidth() : Utility.getDisplaySize(PdfViewerActivity.this).x;
            // The height keeps the page's aspect ratio: a 612x792 page at width 1080 gives
            // 1080*792/612 = 1397 with integer division, and max(1, …) keeps the height valid for
            // very wide pages.
            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
            // The page is rendered onto a white background, so transparent parts of a page show as
            // white.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            image.setImageBitmap(bitmap);
            return image;
        }
    }

    /**
     * Closes the renderer before its descriptor and nulls both even if closing throws, so the
     * second call in onDestroy after a failed show does nothing.
     */
    private void close() {
        try {
            if (renderer != null)
                renderer.close();
            if (descriptor != null)
                descriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        renderer = null;
        descriptor = null;
    }

    @Override
    protected void onDestroy() {
        close();
        // Set only for downloads, so local documents are never deleted.
        if (downloaded != null)
            downloaded.delete();
        super.onDestroy();
    }

    @Override
    protected boolean showShareButton() {
        // True only for http addresses, and only if ALLOW_SHARE is not false (it defaults to
        // true).
        return pdf != null && pdf.startsWith("http") && getIntent().getBooleanExtra("ALLOW_SHARE", true);
    }

    @Override
    protected void buildPopupMenu(View shareButton) {
        // Reuses the common share menu but hides the download and bookmark items.
        PopupMenu popupMenu = new PopupMenu(this, shareButton);
        popupMenu.inflate(R.menu.share_button_menu);
        popupMenu.getMenu().findItem(R.id.download).setVisible(false);
        popupMenu.getMenu().findItem(R.id.add_to_bookmarks).setVisible(false);
        popupMenu.getMenu().findItem(R.id.remove_from_bookmarks).setVisible(false);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items other than share are reported as not handled.
                if (item.getItemId() != R.id.share)
                    return false;
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra("titolo"));
                // What is shared is the address text, not the file, with the title as subject.
                send.putExtra(Intent.EXTRA_TEXT, pdf);
                startActivity(Intent.createChooser(send, getString(R.string.content_share)));
                return true;
            }
        });
        popupMenu.show();
    }
}
