// Stand-in for the Chromium WebView provider behind androidx.webkit's WebViewCompat: scripts and
// listeners are kept on the WebView's RendererWebView, which plays the page.
package standin;

import android.webkit.WebView;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Records scripts and listeners on the RendererWebView; script origin rules are ignored here,
 * whereas real WebView injects only into frames of matching origins.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  @Implementation
  public static ScriptHandler addDocumentStartJavaScript(
      WebView webView, String script, Set<String> allowedOriginRules) {
    RendererWebView renderer = Shadow.extract(webView);
    renderer.documentStartScripts.add(script);
    return () -> renderer.documentStartScripts.remove(script);
  }

  @Implementation
  public static void addWebMessageListener(
      WebView webView, String jsObjectName, Set<String> allowedOriginRules,
      WebViewCompat.WebMessageListener listener) {
    RendererWebView renderer = Shadow.extract(webView);
    renderer.listeners.put(jsObjectName, new RendererWebView.Listener(Set.copyOf(allowedOriginRules), listener));
  }
}
