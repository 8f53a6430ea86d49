/*
 * Tests the projection's snapshot flow as the page drives it through EnginePage. prepare captures
 * the native view as a PNG and reports its parts in page units. cover hides the view behind that
 * copy. painted and restored confirm the web has drawn it. release, reset, resume and a new
 * document end the cover. Native graphics mode lets the captures hold real pixels for the tests to
 * decode and compare.
 */
package io.github.miretia.engine

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import io.github.miretia.engine.NativeUIProjection.CaptureMode
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * JUnit makes a new instance per test, so each test gets a fresh EnginePage and activity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeUIProjectionCaptureTest {
  private val page = EnginePage()
  // Page units are half the WebView's pixels.
  private val viewportWidth get() = page.webView.width / 2.0
  /**
   * The colour expected just inside the native view's image.
   */
  private val blue = Color.parseColor("#1E5AA8")

  /**
   * project records the new projection's id in page, so later keys address it.
   */
  private fun projection(
    captureMode: CaptureMode = CaptureMode.COMPOSITED,
    runtime: NativeUIProjection.Runtime = NativeUIProjection.Runtime.CAPACITOR,
    updatePlacement: ((JSONObject) -> Unit)? = null,
  ) = page.project(NativeUIProjection(
    page.activity.window, page.webView, "Game", "#native-view", captureMode = captureMode,
    updatePlacement = updatePlacement, runtime = runtime,
  ) { page.nativeView })

  /**
   * The default width matches the WebView, so page units are half its pixels.
   */
  private fun prepare(revision: Int = 1, ids: JSONArray = JSONArray().put("view"), width: Double = viewportWidth) =
    page.call("prepare", JSONObject().put("ids", ids).put("revision", revision).put("viewportWidth", width))

  /**
   * Left null, parts is omitted, since JSONObject.put removes a name given null.
   */
  private fun request(token: String, parts: JSONArray? = null) =
    JSONObject().put("token", token).put("parts", parts).put("viewportWidth", viewportWidth)

  @Test
  fun preparesAPngOfTheNativeViewWithPartsInPageUnitsInEitherCaptureMode() {
    for (mode in CaptureMode.values()) {
      val projection = projection(mode)
      // A prepare with no matching id, or with a zero viewport width, answers an empty object
      // rather than an error.
      assertEquals(0, prepare(ids = JSONArray().put("other")).length())
      assertEquals(0, prepare(width = 0.0).length())
      val part = prepare().getJSONArray("parts").getJSONObject(0)
      // A composited capture keeps a 12 px margin, clamped to the window.
      val margin = if (mode == CaptureMode.VIEW) 0 else 12
      // Example: a view top at 100 px in composited mode gives (100 − 12) / 2 = 44 page units.
      assertEquals((page.nativeView.top - margin) / 2.0, part.getDouble("y"), .01)
      assertEquals(page.nativeView.width / 2.0, part.getDouble("width"), .01)
      assertEquals((page.nativeView.height + 2 * margin) / 2.0, part.getDouble("height"), .01)
      // The part's url is a file URI, and its path is the PNG on disk.
      val png = BitmapFactory.decodeFile(Uri.parse(part.getString("url")).path)
      // This pixel lies inside the view, just below any margin.
      assertEquals(blue, png.getPixel(4, margin + 4))
      // Each mode's projection is closed before the next one is built on the same WebView.
      projection.close()
    }
  }

  @Test
  fun viewCaptureReusesItsCacheUntilTheRevisionChanges() {
    // With view capture, the tests expect a capture to be cached per revision.
    projection(CaptureMode.VIEW)
    val url = { revision: Int -> prepare(revision).getJSONArray("parts").getJSONObject(0).getString("url") }
    val first = url(1)
    assertEquals(first, url(1))
    assertNotEquals(first, url(2))
  }

  @Test
  fun servesSnapshotsToACordovaPageByCheckedNameOnly() {
    val projection = projection(runtime = NativeUIProjection.Runtime.CORDOVA)
    val url = prepare().getJSONArray("parts").getJSONObject(0).getString("url")
    // A Cordova page gets a path under __native_ui_engine__/<id>/ rather than a file URI, so the
    // snapshot comes through handleResource.
    assertTrue(url.startsWith("/__native_ui_engine__/${page.id}/"))
    val served = projection.handleResource(url.removePrefix("/"))!!
    assertEquals(200, served.statusCode)
    assertEquals("image/png", served.mimeType)
    assertTrue(BitmapFactory.decodeStream(served.data).width > 0)
    // A name leading outside the projection's folder gets a 404 response, not null, so
    // MainActivity returns it instead of looking for an asset.
    assertEquals(404, projection.handleResource("__native_ui_engine__/${page.id}/../secret.png")!!.statusCode)
    // Other paths give null, which sends MainActivity on to its assets.
    assertNull(projection.handleResource("index.html"))
  }

  @Test
  fun coversWithTheCopyAndRetiresItOnlyAfterTheWebDraws() {
    projection()
    val prepared = prepare()
    val token = prepared.getString("token")
    val parts = prepared.getJSONArray("parts")
    // prepared only acknowledges, with an empty object.
    assertEquals(0, page.call("prepared", JSONObject().put("token", token)).length())
    assertTrue(page.call("cover", request(token, parts)).getBoolean("shown"))
    assertEquals(View.INVISIBLE, page.nativeView.visibility)
    // No frames are drawn, so the web never shows the image and painted fails with this error.
    assertEquals("Web image did not draw", page.call("painted", request(token), draw = false).getString("error"))
    // The unretired entry copy expires and shows the native view again.
    page.until { page.nativeView.visibility.takeIf { it == View.VISIBLE } }
    // The same token can cover again after the copy expired.
    assertTrue(page.call("cover", request(token, parts)).getBoolean("shown"))
    // With frames drawn, painted succeeds and the view stays hidden behind the copy.
    assertEquals(0, page.call("painted", request(token)).length())
    assertEquals(View.INVISIBLE, page.nativeView.visibility)
  }

  @Test
  fun restoresTheViewAtTheNewFrameAndResumesIt() {
    projection()
    val prepared = prepare()
    val token = prepared.getString("token")
    val parts = prepared.getJSONArray("parts")
    assertTrue(page.call("cover", request(token, parts)).getBoolean("shown"))
    val part = parts.getJSONObject(0)
    // The copy is moved 10 page units to the right.
    val moved = JSONArray().put(JSONObject(part.toString()).put("x", part.getDouble("x") + 10))
    assertTrue(page.call("restore", request(token, moved)).getBoolean("shown"))
    // Example: 10 page units at two pixels each give a 20 px translation.
    assertEquals(20f, page.nativeView.translationX)
    assertEquals(View.INVISIBLE, page.nativeView.visibility)
    // resume shows the view again at its new translation.
    assertEquals(0, page.call("resume").length())
    assertEquals(View.VISIBLE, page.nativeView.visibility)
    assertEquals(0, page.call("restored", request(token)).length())
    assertEquals(0, page.call("release", request(token)).length())
    val resized = JSONArray().put(JSONObject(part.toString()).put("width", 1))
    // A part 1 unit wide no longer matches the view, so restore declines, and resume reports the
    // geometry error.
    assertFalse(page.call("restore", request(token, resized)).getBoolean("shown"))
    assertEquals("Native UI geometry changed or hidden", page.call("resume").getString("error"))
  }

  @Test
  fun resetAndANewDocumentDropTheTokensAndShowTheView() {
    projection()
    var token = prepare().getString("token")
    assertTrue(page.call("cover", request(token)).getBoolean("shown"))
    // reset shows the view and invalidates every token.
    assertEquals(0, page.call("reset").length())
    assertEquals(View.VISIBLE, page.nativeView.visibility)
    assertFalse(page.call("cover", request(token)).getBoolean("shown"))
    token = prepare().getString("token")
    // A token from page1 keys is rejected once requests come from page2.
    page.document = "page2"
    assertFalse(page.call("cover", request(token)).getBoolean("shown"))
  }

  @Test
  fun aDragOnThePagePrecoversTheViewAndItsReleaseHandsOverThePlacement() {
    val placements = mutableListOf<JSONObject>()
    projection(CaptureMode.VIEW, updatePlacement = { placements += it })
    val token = prepare().getString("token")
    page.call("prepared", JSONObject().put("token", token))
    // The viewport covers the whole WebView in page units, and it can scroll 500 units vertically.
    val gesture = JSONObject().put("viewport", JSONObject().put("x", 0).put("y", 0).put("width", viewportWidth)
      .put("height", page.webView.height / 2.0)).put("offsetX", 0).put("offsetY", 0).put("rangeX", 0).put("rangeY", 500)
    // The tests expect track to answer false here, yet the drag below still precovers the view.
    assertFalse(page.call("track", JSONObject().put("viewportWidth", viewportWidth).put("gesture", gesture)).getBoolean("tracked"))
    val location = IntArray(2).also(page.webView::getLocationOnScreen)
    val x = location[0] + 100f
    // The touch lands on the page, below the native view.
    val y = location[1] + page.nativeView.bottom + 100f
    val time = SystemClock.uptimeMillis()
    // A down, then a 40 px move up, which passes the touch slop and makes the single drag event.
    for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to -40f)) {
      page.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y + dy, 0))
    }
    // Receive calls with a null key are unsolicited events, not replies.
    val events = page.calls("receive").filter { it.isNull(1) }.map { it.getJSONObject(2).toString() }
    assertEquals(listOf("""{"active":true}""", """{"active":true,"precovered":"$token"}"""), events)
    assertEquals(View.INVISIBLE, page.nativeView.visibility)
    // A release without a placement asks the page for one.
    assertTrue(page.call("release", JSONObject().put("token", token)).getBoolean("requiresPlacement"))
    val placement = JSONObject().put("x", 0).put("y", 20).put("width", viewportWidth).put("height", 60)
    assertEquals(0, page.call("release", JSONObject().put("token", token).put("placement", placement)).length())
    // updatePlacement gets the page's placement unchanged, and the view is shown again.
    assertEquals(listOf(placement.toString()), placements.map { it.toString() })
    assertEquals(View.VISIBLE, page.nativeView.visibility)
  }
}
