// Stand-in for the Chromium WebView provider's feature list: it answers for what the stand-in
// carries out (document-start scripts, web message listeners, visual state callbacks).
package standin;

import androidx.webkit.WebViewFeature;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers from a fixed set, whereas real WebViewFeature asks the installed WebView provider.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  private static final Set<String> SUPPORTED = Set.of(
      WebViewFeature.DOCUMENT_START_SCRIPT,
      WebViewFeature.WEB_MESSAGE_LISTENER,
      WebViewFeature.VISUAL_STATE_CALLBACK);

  @Implementation
  public static boolean isFeatureSupported(String feature) {
    return SUPPORTED.contains(feature);
  }
}
