/*
 * Puts the app's layout on a plain Activity, with no projection or client installed. Tests then
 * talk to a NativeUIProjection the way the page would. project must come first: it stores the id
 * that send builds every key from. send numbers each request. answer then polls the WebView's
 * recorded evaluations for the matching receive call, running the looper and drawing frames
 * between tries.
 */
package io.github.miretia.engine

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.renrorix.game.R
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import standin.RendererWebView
import standin.StandInDisplay

// The app's layout on an activity, with the page played through the stand-in renderer: requests
// are posted to nativeUIEngine and replies are read from the WebView's evaluated scripts.
class EnginePage {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val webView: WebView
  val nativeView: View
  val renderer: RendererWebView
  /**
   * Set only by project; send before project throws UninitializedPropertyAccessException.
   */
  lateinit var id: String
  /**
   * The document part of each key; tests change it to act as a newly loaded page.
   */
  var document = "page1"
  private var count = 0

  init {
    activity.setContentView(R.layout.activity_main)
    val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    webView = layout.getChildAt(0) as WebView
    nativeView = layout.getChildAt(1)
    renderer = Shadow.extract(webView)
    // Runs the main looper's queued work so the layout is settled before tests read it.
    shadowOf(Looper.getMainLooper()).idle()
  }

  // Takes the projection's id from the start configuration it gave the page.
  fun project(projection: NativeUIProjection) = projection.also {
    // The last start script is used, so the newest projection's id wins; !! throws when no script
    // carries an id.
    id = Regex(""""id":"(nativeUI\w+)"""").find(renderer.documentStartScripts.last())!!.groupValues[1]
  }

  fun send(action: String, request: JSONObject = JSONObject()): String {
    // Example: id nativeUIab, document page1 and a third request give "nativeUIab:page1:3".
    val key = "$id:$document:${++count}"
    val message = JSONObject().put("key", key).put("request", request.put("action", action))
    renderer.postMessage("nativeUIEngine", "https://localhost", message.toString())
    return key
  }

  // The evaluated calls of the page runtime's given member, as their argument arrays.
  fun calls(member: String) = renderer.evaluations.map { it.script() }.filter { "?.$member(..." in it }
    .map { JSONArray(it.substringAfter("?.$member(...").substringBeforeLast(") }")) }

  // Runs the main looper, drawing a frame each 10 ms when draw is set, until value gives non-null.
  fun <T> until(draw: Boolean = true, value: () -> T?): T {
    // 300 rounds of 10 ms of looper time allow about 3 s, more than the 500 ms and 250 ms
    // readiness timers.
    repeat(300) {
      value()?.let { return it }
      // Drawing frames lets the draw listeners fire.
      if (draw) StandInDisplay.drawFrame(activity.window)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(1)
    }
    throw AssertionError("Nothing came")
  }

  // The reply's value, carrying its error, if any, under "error".
  fun answer(key: String, draw: Boolean = true): JSONObject = until(draw) {
    // A receive call's arguments are [id, key, value, error]; the first call with this key is
    // taken, and a null error is left out.
    calls("receive").firstOrNull { it.opt(1) == key }?.let { reply ->
      reply.getJSONObject(2).apply { if (!reply.isNull(3)) put("error", reply.getString(3)) }
    }
  }

  fun call(action: String, request: JSONObject = JSONObject(), draw: Boolean = true) = answer(send(action, request), draw)
}
