// Stand-in for the Chromium WebView renderer: a WebView laid out like any view, which keeps every
// evaluated script with its callback in order, answers visual state callbacks on the main looper,
// fetches the main document through its WebViewClient, and lets a caller play the page by posting
// a text to a web message listener's object.
package standin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

@Implements(WebView.class)
public class RendererWebView extends ShadowWebView {
  public record Evaluation(String script, ValueCallback<String> callback) {}

  record Listener(Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {}

  @RealObject private WebView webView;
  public final List<String> documentStartScripts = new ArrayList<>();
  public final List<Evaluation> evaluations = new ArrayList<>();
  final Map<String, Listener> listeners = new LinkedHashMap<>();
  private String document;

  public Set<String> listenerNames() {
    return listeners.keySet();
  }

  /** The text of the main document that the last loadUrl fetched, or null. */
  public String document() {
    return document;
  }

  /** A page of the given origin posts text to objectName from its main frame. */
  public void postMessage(String objectName, String origin, String text) {
    Listener entry = listeners.get(objectName);
    // Origins match only as the exact string or "*" here; a real WebView matches rules by scheme,
    // host and port, with subdomain wildcards.
    if (entry == null
        || !entry.allowedOriginRules().contains(origin) && !entry.allowedOriginRules().contains("*")) return;
    entry.listener().onPostMessage(webView, new WebMessageCompat(text), Uri.parse(origin), true,
        new JavaScriptReplyProxy() {
          @Override public void postMessage(String message) {}
          @Override public void postMessage(byte[] message) {}
        });
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    evaluations.add(new Evaluation(script, callback));
  }

  @Implementation
  protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
    // Calls back on the next main-looper turn, drawn or not; a real WebView waits until the
    // content current at posting time is ready to draw.
    new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
  }

  // The provider sets the frame for a real WebView; here the View's own setFrame does.
  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return Reflector.reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
  }

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    Uri uri = Uri.parse(url);
    // Asked synchronously here, for the main document only; a real WebView asks on a background
    // thread for every resource.
    WebResourceResponse response = getWebViewClient() == null ? null
        : getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
          @Override public Uri getUrl() { return uri; }
          @Override public boolean isForMainFrame() { return true; }
          @Override public boolean isRedirect() { return false; }
          @Override public boolean hasGesture() { return false; }
          @Override public String getMethod() { return "GET"; }
          @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    try {
      document = response == null || response.getData() == null ? null
          : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException error) {
      document = null;
    }
  }

  @ForType(View.class)
  interface ViewFrame {
    @Direct
    boolean setFrame(int left, int top, int right, int bottom);
  }
}
