/*
 * Sets up the game screen: a WebView and a native view from the same layout, with the native view
 * projected into the page the WebView shows. onCreate must run its steps in order. It enables
 * scripts, installs the message channel before any navigation, builds the projection, and sets the
 * client that serves localhost. Only then does it load the page. The client asks the projection
 * first and then the packaged assets, and onDestroy closes the projection.
 */
package com.renrorix.game

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import io.github.miretia.engine.NativeUIProjection
import java.io.IOException
import java.net.URLConnection

// The app's start: a page served from assets/public at https://localhost/, with the native view
// over its #native-view placeholder projected into it.
class MainActivity : Activity() {
  /**
   * Read later by the WebViewClient and by onDestroy, so it is assigned before loadUrl starts any
   * request.
   */
  private lateinit var projection: NativeUIProjection

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme goes in before the content view is inflated.
    setTheme(R.style.AppTheme_NoActionBar)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    // The layout's first child must be the WebView and its second the native view; another order
    // makes these casts throw.
    val layout = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val webView = layout.getChildAt(0) as WebView
    val nativeView = layout.getChildAt(1)
    webView.settings.javaScriptEnabled = true
    // Must come before loadUrl: the tests expect install to throw IllegalStateException on a
    // WebView that has already navigated.
    NativeUIProjection.install(webView)
    // No bridge in this app converts file URLs or forwards plug-in events, so the page is a Cordova
    // one: native notifies it and serves the snapshots through handleResource.
    projection = NativeUIProjection(
      window, webView, "Game", "#native-view", runtime = NativeUIProjection.Runtime.CORDOVA,
    ) { nativeView }
    webView.webViewClient = object : WebViewClient() {
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // A null answer lets the WebView handle hosts other than localhost itself.
        if (request.url.host != "localhost") return null
        val path = request.url.path.orEmpty().removePrefix("/")
        return projection.handleResource(path) ?: asset(path.ifEmpty { "index.html" })
      }
    }
    webView.loadUrl("https://localhost/")
  }

  /**
   * The MIME type is guessed from the file name; an asset that cannot be opened gives null rather
   * than an error response.
   */
  private fun asset(path: String): WebResourceResponse? = try {
    WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", assets.open("public/$path"))
  } catch (error: IOException) {
    null
  }

  override fun onDestroy() {
    // The projection is closed before the activity is torn down.
    projection.close()
    super.onDestroy()
  }
}
