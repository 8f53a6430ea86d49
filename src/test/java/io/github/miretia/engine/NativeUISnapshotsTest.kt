/*
 * Drives NativeUISnapshots directly, with no projection or message channel. handle passes a
 * request with a frame sampler and the native view, then waits for the result through
 * EnginePage.until. The tests cover the full action sequence, a cover from the view cache after
 * its bitmaps were discarded, the four-sample stability rule, and converting page-unit parts to
 * pixel frames.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.view.View
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.StandInDisplay

@RunWith(RobolectricTestRunner::class)
class NativeUISnapshotsTest {
  private val page = EnginePage()
  /**
   * Snapshots are written to a folder in the activity's cache directory.
   */
  private val snapshots = NativeUISnapshots(File(page.activity.cacheDir, "snapshots"))
  /**
   * The frame is the view's layout position within its parent.
   */
  private val viewFrame get() = page.nativeView.run { RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()) }
  private val viewportWidth get() = page.webView.width / 2.0
  /**
   * Counts how often the frame sampler is called.
   */
  private var samples = 0

  private fun handle(request: JSONObject, frame: () -> RectF = { viewFrame }): Result<JSONObject> {
    var result: Result<JSONObject>? = null
    // The sampler ignores its two arguments, counts a sample, and maps the id "view" to the
    // current frame.
    snapshots.handle(request, page.activity.window, page.webView, { _, _ -> samples++; mapOf("view" to frame()) },
      { listOf(page.nativeView) }) { result = it }
    // handle completes asynchronously, so until draws frames until the result is set.
    return page.until { result }
  }

  /**
   * parts left null is omitted from the request.
   */
  private fun request(action: String, token: String = "", parts: JSONArray? = null) = JSONObject()
    .put("action", action).put("token", token).put("parts", parts).put("viewportWidth", viewportWidth)
    .put("ids", JSONArray().put("view")).put("revision", 1)

  @Test
  fun handlesEveryActionForADirectCaller() {
    val prepared = handle(request("prepare")).getOrThrow()
    val token = prepared.getString("token")
    val parts = prepared.getJSONArray("parts")
    assertTrue(handle(request("cover", token, parts)).getOrThrow().getBoolean("shown"))
    assertEquals(View.INVISIBLE, page.nativeView.visibility)
    // The covering token is exposed once a cover is shown.
    assertEquals(token, snapshots.coveringToken)
    assertTrue(handle(request("painted", token)).isSuccess)
    assertTrue(handle(request("restore", token, parts)).getOrThrow().getBoolean("shown"))
    assertTrue(handle(request("restored", token)).isSuccess)
    handle(request("release", token)).getOrThrow()
    assertEquals(View.VISIBLE, page.nativeView.visibility)
    // After release the token is dead, so cover declines.
    assertTrue(handle(request("cover", token, parts)).getOrThrow().getBoolean("shown").not())
    val again = handle(request("prepare")).getOrThrow().getString("token")
    // A cover with no parts still shows for a live token.
    assertTrue(handle(request("cover", again)).getOrThrow().getBoolean("shown"))
    handle(request("reset")).getOrThrow()
    assertEquals(View.VISIBLE, page.nativeView.visibility)
    // reset drops every identifier the token held.
    assertEquals(setOf<String>(), snapshots.identifiers(again))
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun coversFromTheViewCacheAfterItsBitmapsWereDiscarded() {
    val prepare = {
      var result: JSONObject? = null
      snapshots.prepare(page.activity.window, page.webView, viewportWidth, { mapOf("view" to viewFrame) },
        { mapOf("view" to page.nativeView) }, 1) { result = it }
      page.until { result }.getString("token")
    }
    // The second prepare has the same revision, so its cover must come from the view cache.
    snapshots.discardViewBitmaps(prepare())
    assertTrue(snapshots.cover(prepare(), page.activity.window, page.webView, listOf(page.nativeView)))
    // A frame is drawn with the cover showing; the test fails only if that throws.
    StandInDisplay.drawFrame(page.activity.window)
  }

  @Test
  fun capturesOnlyOnceFourSamplesAgreeAndNotWhileTheFrameMoves() {
    assertTrue(handle(request("prepare")).getOrThrow().has("token"))
    // A steady frame is sampled exactly four times before the capture.
    assertEquals(4, samples)
    var top = 0f
    // top advances on every sample: (0,0,10,11), then (0,1,10,12), and so on, so no four samples
    // agree and nothing is captured.
    assertEquals(0, handle(request("prepare")) { RectF(0f, top++, 10f, top + 10) }.getOrThrow().length())
    // A frame of zero width is never captured.
    assertEquals(0, handle(request("prepare")) { RectF(0f, 0f, 0f, 10f) }.getOrThrow().length())
  }

  @Test
  fun projectionFramesScaleValidPartsToPixelsAndRejectTheRest() {
    val token = handle(request("prepare")).getOrThrow().getString("token")
    val part = { x: Any, width: Double, ids: JSONArray ->
      JSONObject().put("ids", ids).put("x", x).put("y", 5).put("width", width).put("height", 10)
    }
    val view = JSONArray().put("view")
    val frames = snapshots.projectionFrames(request("restore", token, JSONArray().put(part(1.5, 20.0, view))), page.webView)
    // Example: x 1.5, y 5, width 20 and height 10 at two pixels a unit give left 3, top 10, right
    // 43 and bottom 30.
    assertEquals(mapOf("view" to RectF(3f, 10f, 43f, 30f)), frames)
    // Rejected in turn: zero width, a non-numeric x, an unknown id, two parts for one id, and no
    // parts.
    for (parts in listOf(
      JSONArray().put(part(1.5, 0.0, view)),
      JSONArray().put(part("left", 20.0, view)),
      JSONArray().put(part(1.5, 20.0, JSONArray().put("other"))),
      JSONArray().put(part(1.5, 20.0, view)).put(part(30.0, 20.0, view)),
      JSONArray(),
    )) assertNull(parts.toString(), snapshots.projectionFrames(request("restore", token, parts), page.webView))
    // A zero viewport width gives no frames.
    assertNull(snapshots.projectionFrames(request("restore", token, JSONArray().put(part(1.5, 20.0, view))).put("viewportWidth", 0), page.webView))
  }
}
