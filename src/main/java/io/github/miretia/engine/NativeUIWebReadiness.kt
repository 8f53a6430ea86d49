/*
 * Reports whether a WebView has caught up with its content, in two stages. prepare races a visual
 * state callback against a 500 ms timer. awaitDraw chains onto prepare, then races one draw pass
 * against a 250 ms timer. Each stage keeps its own done flag, so whichever event comes first
 * decides and the later one is ignored.
 */
package io.github.miretia.engine

import android.os.Looper
import android.view.ViewTreeObserver
import android.webkit.WebView

// Waits for a WebView's current content, and then for one of its draw passes. Main thread only.
internal object NativeUIWebReadiness {
  // complete runs exactly once: true when the visual state callback arrives while active() holds,
  // false when it arrives after active() stopped holding or not within 500 ms.
  fun prepare(webView: WebView, active: () -> Boolean, complete: (Boolean) -> Unit) {
    // Throws IllegalStateException off the main thread; the unsynchronised done flags rely on
    // every callback arriving there.
    check(Looper.myLooper() == Looper.getMainLooper())
    var done = false
    fun finish(ready: Boolean) {
      if (done) return
      done = true
      // active() is checked again here, so a true result needs it to hold at the start and at
      // completion.
      complete(ready && active())
    }
    // When inactive, completes false at once without posting a callback or timer.
    if (!active()) return finish(false)
    webView.postVisualStateCallback(0, object : WebView.VisualStateCallback() {
      override fun onComplete(requestId: Long) = finish(true)
    })
    // Example: a callback at 40 ms completes true, and this timer's finish at 500 ms then returns
    // early.
    webView.postDelayed({ finish(false) }, 500)
  }

  // Like prepare, then waits for one draw pass of the WebView: true only when it was drawn within
  // 250 ms while active() holds.
  fun awaitDraw(webView: WebView, active: () -> Boolean, complete: (Boolean) -> Unit) = prepare(webView, active) { ready ->
    if (!ready) return@prepare complete(false)
    val observer = webView.viewTreeObserver
    var done = false
    lateinit var listener: ViewTreeObserver.OnDrawListener
    fun finish(drawn: Boolean) {
      if (done) return
      done = true
      // A ViewTreeObserver that is no longer alive throws on removal, so it is skipped once the
      // view's observer has been replaced.
      if (observer.isAlive) observer.removeOnDrawListener(listener)
      complete(drawn && active())
    }
    // The listener is removed in the posted finish, not inside its own callback.
    listener = ViewTreeObserver.OnDrawListener { webView.post { finish(true) } }
    observer.addOnDrawListener(listener)
    // Forces a draw pass, so the listener can fire even when nothing else on the page changed.
    webView.invalidate()
    webView.postDelayed({ finish(false) }, 250)
  }
}
