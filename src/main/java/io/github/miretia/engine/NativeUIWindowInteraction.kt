/*
 * Wraps a window's callback to follow its touch gestures: the start, the first drag beyond the
 * touch slop, and the end. Every call still reaches the callback that was there before. The down
 * point and the dragging flag live in observe's closure, shared by the wrapper's calls across one
 * gesture. Callers must keep the returned function and call it to unwrap the window.
 */
package io.github.miretia.engine

import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.Window

// Sees the window's touches before they are dispatched, and passes every event on unchanged.
internal object NativeUIWindowInteraction {
  // The down point is in screen coordinates; dx and dy are the move since the down.
  data class Drag(val downX: Float, val downY: Float, val dx: Float, val dy: Float)

  // A down gives active(true), the first move past the touch slop in a gesture gives drag, and an
  // up or cancel gives active(false). The returned function puts the window's own callback back.
  fun observe(window: Window, drag: (Drag) -> Unit, active: (Boolean) -> Unit): () -> Unit {
    val callback = window.callback
    /**
     * The slop is in pixels and compared squared: with a slop of 24, a move of (0, −40) gives 1600
     * > 576 and counts as a drag.
     */
    val slop = ViewConfiguration.get(window.context).scaledTouchSlop
    var downX = 0f
    var downY = 0f
    var dragging = false
    /**
     * Kotlin delegation forwards every other Window.Callback method to the previous callback.
     */
    window.callback = object : Window.Callback by callback {
      override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
          // Clearing dragging on each down lets every gesture report at most one drag.
          MotionEvent.ACTION_DOWN -> { downX = event.rawX; downY = event.rawY; dragging = false; active(true) }
          MotionEvent.ACTION_MOVE -> {
            val dx = event.rawX - downX
            val dy = event.rawY - downY
            if (!dragging && dx * dx + dy * dy > slop * slop) { dragging = true; drag(Drag(downX, downY, dx, dy)) }
          }
          MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> active(false)
        }
        // Observers run first; the event then goes on unchanged, and the previous callback's
        // handled result is returned.
        return callback.dispatchTouchEvent(event)
      }
    }
    /**
     * Restores the callback captured here, so any wrapper installed after this one is dropped as
     * well.
     */
    return { window.callback = callback }
  }
}
