/*
 * Tests the projection's channel and control messages. These cover installing the nativeUIEngine
 * listener and ignoring other origins. They also cover connect and destination routing, reading
 * native values, page-driven visibility, and hide and show with the page's answer. Each test
 * builds its projection with EnginePage.project, plays page requests with call, and reads
 * native-to-page calls from the recorded evaluations.
 */
package io.github.miretia.engine

import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeUIProjectionTest {
  private val page = EnginePage()

  private fun projection(
    receiveListeners: NativeUIProjection.ReceiveListeners = NativeUIProjection.ReceiveListeners(),
    runtime: NativeUIProjection.Runtime = NativeUIProjection.Runtime.CAPACITOR,
    readValues: (() -> JSONObject)? = null,
  ) = page.project(NativeUIProjection(
    page.activity.window, page.webView, "Game", "#native-view", receiveListeners,
    runtime = runtime, readValues = readValues,
  ) { page.nativeView })

  @Test
  fun installsTheChannelOnceBeforeNavigationForTheSameOrigins() {
    NativeUIProjection.install(page.webView)
    // A second install keeps the single listener.
    NativeUIProjection.install(page.webView)
    assertEquals(setOf("nativeUIEngine"), page.renderer.listenerNames())
    // Origins other than the channel's own are rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { NativeUIProjection.install(page.webView, setOf("https://example.com")) }
    val navigated = WebView(page.activity).apply { loadUrl("https://localhost/") }
    // A WebView that has already loaded a URL cannot take the channel any more.
    assertThrows(IllegalStateException::class.java) { NativeUIProjection.install(navigated) }

    val projection = projection()
    // RendererWebView drops this message because its origin isn't allowed, so no reply is ever
    // evaluated.
    page.renderer.postMessage("nativeUIEngine", "https://example.com", """{"key":"${page.id}:page1:1","request":{"action":"connect"}}""")
    assertTrue(page.calls("receive").isEmpty())
    assertEquals("native", page.call("connect").getString("destination"))
    // The visibility request answers with an empty object.
    assertEquals(JSONObject().toString(), page.call("visibility", JSONObject().put("visible", false)).toString())
    assertEquals(View.INVISIBLE, page.nativeView.visibility)
    projection.close()
    // close removes the start script, shows the view, and tells the page runtime to stop this id.
    assertTrue(page.renderer.documentStartScripts.isEmpty())
    assertEquals(View.VISIBLE, page.nativeView.visibility)
    assertTrue(page.renderer.evaluations.last().script().contains("stop('${page.id}')"))
  }

  @Test
  fun connectsAndRoutesMatchingEventsAndNotifiesACordovaPage() {
    val listeners = NativeUIProjection.ReceiveListeners(
      update = listOf("changed"),
      projection = NativeUIProjection.ReceiveListeners.Projection(web = listOf("floating"), none = listOf("closed")),
      match = mapOf("seat" to 2),
    )
    val projection = projection(listeners, NativeUIProjection.Runtime.CORDOVA)
    assertEquals("native", page.call("connect").getString("destination"))
    // Seat 1 fails the match on seat 2.
    projection.receive("floating", JSONObject().put("seat", 1))
    // 2.0 is expected to match 2, so numbers compare by value.
    projection.receive("floating", JSONObject().put("seat", 2.0))
    // "moved" is in no list, so it is not routed.
    projection.receive("moved", JSONObject().put("seat", 2))
    page.call("destination", JSONObject().put("destination", "none"))
    // The routed events are delivered once the main looper runs.
    shadowOf(Looper.getMainLooper()).idle()
    // Only the matching "floating" event reaches the Cordova page, through an evaluated notify
    // call.
    assertEquals(listOf("floating"), page.calls("notify").map { it.getString(1) })
    assertEquals(2, page.calls("notify").single().getJSONObject(2).getInt("seat"))
    assertEquals("web", page.call("connect").getString("destination"))
  }

  @Test
  fun readsNativeValuesOrAnswersTheirError() {
    var score = 12
    // readValues throws for a negative score.
    projection(readValues = { if (score < 0) error("No score") else JSONObject().put("score", score) })
    assertEquals(12, page.call("values").getJSONObject("values").getInt("score"))
    score = -1
    // The thrown message comes back as the reply's error.
    assertEquals("No score", page.call("values").getString("error"))
    // The start configuration carries an empty values object.
    assertTrue(page.renderer.documentStartScripts.single().contains("\"values\":{}"))
  }

  @Test
  fun pageVisibilityHidesAndShowsTheNativeView() {
    projection()
    page.call("visibility", JSONObject().put("visible", false))
    assertEquals(View.INVISIBLE, page.nativeView.visibility)
    page.call("visibility", JSONObject().put("visible", true))
    assertEquals(View.VISIBLE, page.nativeView.visibility)
  }

  @Test
  fun hideCompletesWithThePagesAnswerAndShowLetsThePageRevealTheView() {
    val projection = projection()
    var hidden: Boolean? = null
    // hide hides the view at once and asks the page, whose answer completes the callback.
    projection.hide { hidden = it }
    assertEquals(View.INVISIBLE, page.nativeView.visibility)
    // The script's callback is answered by hand with the JSON text true.
    page.renderer.evaluations.last().callback().onReceiveValue("true")
    assertEquals(true, hidden)
    assertEquals("none", page.call("connect").getString("destination"))
    page.call("visibility", JSONObject().put("visible", true))
    // While natively hidden, the page's visibility request cannot show the view.
    assertEquals(View.INVISIBLE, page.nativeView.visibility)
    projection.show()
    // show hands the reveal back to the page.
    assertTrue(page.renderer.evaluations.last().script().contains("show('${page.id}')"))
    page.call("visibility", JSONObject().put("visible", true))
    assertEquals(View.VISIBLE, page.nativeView.visibility)
    projection.hide { hidden = it }
    // A "false" answer completes hide with false.
    page.renderer.evaluations.last().callback().onReceiveValue("false")
    assertFalse(hidden!!)
  }
}
