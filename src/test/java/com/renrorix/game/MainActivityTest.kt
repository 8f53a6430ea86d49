/*
 * Launches MainActivity through its lifecycle and checks together the loaded page, the injected
 * runtime script, the message listener and the native view. The WebView's RendererWebView shadow
 * records what the activity did: the document fetched through its WebViewClient, the
 * document-start scripts, and the registered listeners. The printed lines show these for a reader
 * of the test output.
 */
package com.renrorix.game

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import standin.RendererWebView

// Starts the app, as a person would, under Robolectric with the stand-in renderer from stubs/.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startShowsThePageAndTheNativeViewAndSetsAProjectionGoing() {
    // setup runs create, start and resume, so onCreate's loadUrl has already fetched index.html
    // through shouldInterceptRequest.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val webView = layout.getChildAt(0) as WebView
    val nativeView = layout.getChildAt(1) as TextView
    val renderer = Shadow.extract<RendererWebView>(webView)
    println("Page loaded from ${webView.url}:\n${renderer.document()}")
    println("Runtime scripts registered: ${renderer.documentStartScripts.size}, message listeners: ${renderer.listenerNames()}")
    println("Native view shown: ${nativeView.isShown}, ${nativeView.width}x${nativeView.height}, \"${nativeView.text}\"")
    // The page must carry the element that the projection selects with "#native-view".
    assertTrue(renderer.document().contains("id=\"native-view\""))
    assertTrue(renderer.documentStartScripts.single().contains("WebViewNativeUIEngineRuntime.start("))
    // Exactly one listener shows the channel was installed once.
    assertEquals(setOf("nativeUIEngine"), renderer.listenerNames())
    assertTrue(nativeView.isShown && nativeView.width > 0)
    // The native view is a TextView expected to show the app name.
    assertEquals(activity.getString(R.string.app_name), nativeView.text)
  }
}
