/*
 * Stand-in for the device's browser engine (test source, not part of the app). Robolectric's WebView draws nothing
 * and by default never tells the page's WebViewClient that a load started or finished, so a screen that waits for
 * onPageFinished (HtmlActivity's "Please wait" dialog) would wait for ever. This shadow keeps Robolectric's WebView
 * (the last URL or data loaded, the clients, the history) and reports every load as a successful one, as a device
 * does: onPageStarted, then onPageFinished, posted to the main looper. Registered for every Robolectric run in
 * src/test/resources/robolectric.properties.
 */
package device;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Every load is reported as a success, even of an unreachable URL, where a device's
        // WebView reports an error instead.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadData(data, mimeType, encoding);
    }
}
