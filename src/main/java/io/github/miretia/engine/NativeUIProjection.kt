/*
 * Lets a web page stand in for native Android views by showing snapshot images of them, and hands
 * the real views back when the page is done. Construction on the main thread injects a bundled
 * script. It runs as a document-start script and also in the already-loaded page. The instance is
 * then registered in a per-WebView map, which the one web message listener created by install uses
 * to route JSON messages by the id prefix of their key. Each message carries a request whose
 * action drives snapshot capture, cover, restore, release, visibility and placement. Every answer
 * goes back through reply, which calls receive on the page runtime. coverGeneration is bumped by
 * each state change so that late asynchronous callbacks can detect that they are stale.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor must run on the main thread. The init block throws unless projectionSelector is
 * non-blank, captureDelayMs is nonnegative, and updatePlacement is only given together with VIEW
 * capture mode. The view lambda is called afresh on every use, so a null or replaced view is
 * noticed on the next message and exposed under the id "view".
 */
class NativeUIProjection(
  private val window: Window,
  private val webView: WebView,
  plugin: String,
  projectionSelector: String,
  private val receiveListeners: ReceiveListeners = ReceiveListeners(),
  allowedOrigins: Set<String> = setOf("https://localhost", "http://localhost"),
  failedFallback: FailedFallback = FailedFallback.WEB,
  private val captureMode: CaptureMode = CaptureMode.COMPOSITED,
  private val canCapture: () -> Boolean = { true },
  private val beforeNativeReveal: () -> Unit = {},
  private val updatePlacement: ((JSONObject) -> Unit)? = null,
  private val runtime: Runtime = Runtime.CAPACITOR,
  captureDelayMs: Int = 50,
  values: Map<String, ValueBinding> = emptyMap(),
  private val readValues: (() -> JSONObject)? = null,
  view: () -> View?,
) : AutoCloseable {
  // value is the string sent to the page script as failedFallback.
  enum class FailedFallback(val value: String) {
    WEB("web"),
    NATIVE("native"),
  }

  // In VIEW mode, covering goes through snapshots.coverView after the web replacement has drawn,
  // clip rects are computed, and placement handoff is allowed. COMPOSITED uses snapshots.cover
  // with no clips, and its painted requests wait for retireCopyAfterWebDraw.
  enum class CaptureMode {
    COMPOSITED,
    VIEW,
  }

  // CORDOVA additionally relays receive events to the page, serves snapshot files through
  // handleResource, and rewrites file URLs in replies.
  enum class Runtime {
    CAPACITOR,
    CORDOVA,
  }

  // update lists event names forwarded to a Cordova page. projection maps event names to a
  // destination. match holds top-level keys whose values must all equal the event data for an
  // event to count.
  data class ReceiveListeners(
    val update: List<String> = emptyList(),
    val projection: Projection = Projection(),
    val match: Map<String, Any> = emptyMap(),
  ) {
    data class Projection(
      val native: List<String> = emptyList(),
      val web: List<String> = emptyList(),
      val none: List<String> = emptyList(),
    )
    /**
     * Serialized into the script configuration under receiveListeners, keeping the three
     * projection lists separate.
     */
    internal fun configuration(): JSONObject = JSONObject()
      .put("update", JSONArray(update))
      .put("projection", JSONObject()
        .put("native", JSONArray(projection.native))
        .put("web", JSONArray(projection.web))
        .put("none", JSONArray(projection.none)))
      .put("match", JSONObject(match))
  }

  data class ValueBinding(
    val property: String? = null,
  ) {
    /**
     * With property null this yields an empty object. Bindings are only sent at all when
     * readValues is provided.
     */
    internal fun configuration(): JSONObject = JSONObject().apply {
      property?.let { put("property", it) }
    }
  }

  // native is a view's frame relative to the WebView at prepare time, and image is the snapshot
  // part holding it, scaled to WebView pixels. restore compares later sizes against both.
  private data class Anchor(val native: RectF, val image: RectF)
  // Embedded by evaluate so that injected code only runs while location.origin is one of these
  // origins.
  private val allowedOriginsJSON = JSONArray(allowedOrigins).toString()
  private val sourceView = view
  // "nativeUI" followed by 32 hex digits. It prefixes message keys, names the Cordova resource
  // path and names the snapshot directory.
  private val id = "nativeUI${UUID.randomUUID().toString().replace("-", "")}"
  private val snapshotDirectory = File(webView.context.cacheDir, "native-ui-engine/$id")
  private val snapshots = NativeUISnapshots(snapshotDirectory)
  // Maps token, then view id, to its Anchor.
  private val anchors = mutableMapOf<String, Map<String, Anchor>>()
  // Tokens whose web replacement has already drawn, so cover can call coverView at once instead of
  // waiting.
  private val webReadyTokens = mutableSetOf<String>()
  @Volatile private var closed = false
  private var suspended = false
  private var connected = false
  // Set by event routing and by hide and show. When non-null it takes precedence over destination
  // in the connect reply and in close.
  @Volatile private var notificationDestination: String? = null
  private var destination = "native"
  private var documentID: String? = null
  // Bumped by every request that changes what should be on screen. A waiting cover compares its
  // captured copy with this value to abandon itself if anything happened meanwhile.
  private var coverGeneration = 0L
  // Cleared when a restore starts and set again only by a successful restore or a new cover.
  // resume refuses to run while it is false.
  private var restoreAccepted = true
  // Holds only the views this class made INVISIBLE, so that only those are made visible again.
  private val hiddenByProjection = mutableSetOf<View>()
  private var visible = true
  private val script: ScriptHandler
  private val stopInteraction: () -> Unit
  private var windowInteracting = false
  // A var so another implementation can be assigned. It receives the WebView, a predicate saying
  // whether waiting is still wanted, and a callback told whether the web draw happened.
  internal var awaitWebDraw: (WebView, () -> Boolean, (Boolean) -> Unit) -> Unit = NativeUIWebReadiness::awaitDraw
  // The last gesture from a track request, holding viewport, offsetX/Y and rangeX/Y. dragScale is
  // WebView pixels per page unit: a 1080 px wide WebView with viewportWidth 360 gives 3.
  private var dragScroll: JSONObject? = null
  private var dragScale = 1f
  // For each token, the exact View objects captured at prepare time. Later checks compare these by
  // identity.
  private val captured = mutableMapOf<String, Map<String, View>>()
  // The most recent prepared token whose web draw was confirmed. Only this token can be
  // pre-covered when a drag starts.
  private var latestReadyToken: String? = null

  // True while snapshots hide the native views after a coverView. It is cleared by
  // prepareNativeReveal, by hiding the projection and by close.
  var isProjecting = false
    private set

  init {
    // Every path that touches views and this class's unsynchronized state expects the main thread.
    check(Looper.myLooper() == Looper.getMainLooper())
    require(updatePlacement == null || captureMode == CaptureMode.VIEW) {
      "Placement handoff requires VIEW capture mode"
    }
    require(projectionSelector.isNotBlank())
    require(captureDelayMs >= 0) { "captureDelayMs must be nonnegative" }
    // Inlined into the script source as a JSON literal passed to start.
    val configuration = JSONObject()
      .put("runtime", if (runtime == Runtime.CORDOVA) "cordova" else "capacitor")
      .put("id", id)
      .put("plugin", plugin)
      .put("projectionSelector", projectionSelector)
      .put("captureDelayMs", captureDelayMs)
      .put("receiveListeners", receiveListeners.configuration())
      .put("failedFallback", failedFallback.value)
      .put("captureMode", if (captureMode == CaptureMode.VIEW) "view" else "composited")
      .apply {
        if (readValues != null) put("values", JSONObject(values.mapValues { it.value.configuration() }))
        if (updatePlacement != null) put("placementHandoff", true).put("nativeDragHandoff", true)
      }
    // The runtime definition is guarded so that it is evaluated once per page global, while start
    // runs for every instance. A rejected start promise is only logged to the console.
    val source = webView.context.assets.open("native-ui-engine.js")
      .bufferedReader(Charsets.UTF_8)
      .use { it.readText() }
      .let {
        "if (!globalThis.WebViewNativeUIEngineRuntime) { $it } " +
          "WebViewNativeUIEngineRuntime.start($configuration).catch(console.error);"
      }
    // Checked before install and registration, so an unsupported WebView leaves nothing
    // registered.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      throw UnsupportedOperationException("WebView document-start scripts are required")
    }
    install(webView, allowedOrigins)
    // getValue cannot fail because install has just ensured the map exists. A WeakReference keeps
    // the registration from holding this instance alive.
    registrations.getValue(webView)[id] = WeakReference(this)
    var installedScript: ScriptHandler? = null
    // The document-start script covers future navigations, and evaluate covers the page already
    // loaded. If either step fails, the script, the registration and the snapshot store are undone
    // before the error is rethrown.
    try {
      val created = WebViewCompat.addDocumentStartJavaScript(webView, source, allowedOrigins)
      installedScript = created
      evaluate(source)
      script = created
    } catch (error: Exception) {
      installedScript?.remove()
      registrations[webView]?.remove(id)
      snapshots.close()
      throw error
    }
    // The returned stopper is called in close. The callback mirrors window interaction to the
    // snapshot store and to the page as a keyless reply.
    stopInteraction = NativeUIWindowInteraction.observe(window, this::coverBeforeScroll) { active ->
      windowInteracting = active
      snapshots.interaction(active)
      reply(null, JSONObject().put("active", active))
    }
  }

  fun receive(eventName: String, data: JSONObject? = null) {
    // Each match entry compares data's top-level value with ==, except that numbers compare as
    // doubles, so 1 matches 1.0. An empty match always passes. Null data fails any non-empty
    // match, because its values are null.
    val matches = receiveListeners.match.all { (path, expected) ->
      val actual = data?.opt(path)
      if (actual is Number && expected is Number)
        actual.toDouble() == expected.toDouble()
      else
        actual == expected
    }
    if (!matches) return
    val routes = receiveListeners.projection
    // The destination changes only when the event name appears in exactly one of the three lists.
    // Otherwise notificationDestination keeps its value.
    listOf("native" to routes.native, "web" to routes.web, "none" to routes.none)
      .filter { eventName in it.second }.singleOrNull()?.let { notificationDestination = it.first }
    if (runtime == Runtime.CORDOVA
      && (routes.native.contains(eventName) || routes.web.contains(eventName)
        || routes.none.contains(eventName) || eventName in receiveListeners.update)) {
      val arguments = JSONArray().put(id).put(eventName).put(data ?: JSONObject()).toString()
      // Posted so the page call runs later on the UI thread. The closed check skips it if close
      // ran in between.
      webView.post {
        if (!closed) evaluate("globalThis.WebViewNativeUIEngineRuntime?.notify(..." + arguments + ")")
      }
    }
  }

  // Every injected snippet is wrapped in the origin test, so calls made while another origin is
  // loaded do nothing.
  private fun evaluate(source: String, complete: ValueCallback<String>? = null) = webView.evaluateJavascript(
    "if ($allowedOriginsJSON.includes(location.origin)) { $source }", complete,
  )

  // Exposes at most one view, under the fixed id "view". It is empty when the source returns null.
  private fun views(): Map<String, View> = sourceView()?.let { mapOf("view" to it) } ?: emptyMap()

  // Serves snapshot images to Cordova pages, which cannot load file URLs directly.
  fun handleResource(path: String): WebResourceResponse? {
    // Only Cordova requests under this instance's prefix are answered here. Any other path returns
    // null so the caller can handle it.
    val prefix = "__native_ui_engine__/$id/"
    if (runtime == Runtime.CORDOVA && path.startsWith(prefix)) {
      val name = path.removePrefix(prefix)
      // The name must be hex digits and dashes, then a dash, digits and ".png". With no slash
      // allowed, the file looked up stays inside snapshotDirectory. A closed instance, a bad name
      // or an unreadable file all give an empty 404.
      val stream = if (closed || !Regex("""[a-fA-F0-9-]+-[0-9]+\.png""").matches(name))
        null else try { FileInputStream(File(snapshotDirectory, name)) } catch (error: IOException) { null }
      return stream?.let {
        WebResourceResponse("image/png", null, 200, "OK", mapOf("Cache-Control" to "no-store"), it)
      } ?: WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
    }
    return null
  }

  // Covers the native views with their snapshot before a drag starts scrolling the page under them.
  internal fun coverBeforeScroll(drag: NativeUIWindowInteraction.Drag) {
    // Half-open rectangle test in page units. Missing keys give NaN, which makes every comparison
    // false.
    fun contains(x: Float, y: Float, rect: JSONObject) =
      x >= rect.optDouble("x") && y >= rect.optDouble("y")
        && x < rect.optDouble("x") + rect.optDouble("width")
        && y < rect.optDouble("y") + rect.optDouble("height")

    // Pre-covering only applies while projecting to native, with placement handoff in VIEW mode,
    // and when no cover is already active.
    if (closed || suspended || !visible || destination != "native") return
    val routed = notificationDestination
    if (routed != null && routed != "native") return
    if (captureMode != CaptureMode.VIEW || updatePlacement == null || isProjecting) return
    // Needs a prepared token whose web copy has drawn and whose snapshots are not already hiding
    // the native views.
    val token = latestReadyToken ?: return
    if (token !in webReadyTokens || snapshots.hidesNativeViews(token)) return
    val gesture = dragScroll ?: return
    val viewport = gesture.optJSONObject("viewport") ?: return
    val location = IntArray(2).also(webView::getLocationOnScreen)
    // Converts screen pixels to page units. With the WebView at screen x 0, downX 540 and
    // dragScale 3, x becomes 180.
    val x = (drag.downX - location[0]) / dragScale
    val y = (drag.downY - location[1]) / dragScale
    if (x < 0 || y < 0 || x >= webView.width / dragScale || y >= webView.height / dragScale) return
    if (!contains(x, y, viewport)) return
    // The axis is the larger movement, and a tie counts as horizontal.
    val vertical = kotlin.math.abs(drag.dy) > kotlin.math.abs(drag.dx)
    val delta = if (vertical) drag.dy else drag.dx
    val start = gesture.optDouble(if (vertical) "offsetY" else "offsetX")
    val remaining = gesture.optDouble(if (vertical) "rangeY" else "rangeX") - start
    if (!start.isFinite() || !remaining.isFinite() || start < 0 || remaining < 0) return
    // A positive delta scrolls back toward offset 0 and a negative one toward the range end. With
    // offsetY 0 and rangeY 500, dy +20 returns here, while dy -20 leaves 500 remaining and
    // continues.
    if (delta > 0 && start <= 0 || delta < 0 && remaining <= 0) return
    val selected = captured[token] ?: return
    val current = views()
    // The captured views must still be the current ones, shown and not awaiting layout. No scale
    // or rotation may appear on any of them or their ancestors, so that screen offsets map
    // directly.
    if (selected.isEmpty()
      || selected.any { (id, view) -> current[id] !== view || !view.isShown || view.isLayoutRequested }
      || !canCapture() || !isTranslationOnly(webView) || !selected.values.all { isTranslationOnly(it) }) return
    // Sizes must still match the prepare-time native frames within 0.1 px, or the snapshot would
    // not fit.
    if (selected.any { (id, view) ->
      val rect = anchors[token]?.get(id)?.native
      rect == null || kotlin.math.abs(rect.width() - view.width) >= .1f
        || kotlin.math.abs(rect.height() - view.height) >= .1f
    }) return
    val point = IntArray(2)
    // A drag that starts on a native view itself is left alone.
    if (selected.values.any { view ->
      view.getLocationOnScreen(point)
      drag.downX >= point[0] && drag.downX < point[0] + view.width
        && drag.downY >= point[1] && drag.downY < point[1] + view.height }) return
    // The precovered token is left unclaimed, so a later release without placement is answered
    // with requiresPlacement.
    if (!snapshots.coverView(token, window, webView, selected.values.distinct())) return
    isProjecting = true
    unclaimedDragToken = token
    reply(null, JSONObject().put("active", true).put("precovered", token))
  }

  // Walks from the view up through every View parent to the root.
  private fun isTranslationOnly(view: View) = generateSequence(view) { it.parent as? View }.all {
    it.scaleX == 1f && it.scaleY == 1f && it.rotation == 0f
      && it.rotationX == 0f && it.rotationY == 0f
  }

  // Forgets the ready and unclaimed tokens, resets the store, then reapplies the current window
  // interaction state to it.
  private fun resetSnapshots() {
    latestReadyToken = null
    unclaimedDragToken = null
    snapshots.reset()
    snapshots.interaction(windowInteracting)
  }

  // Always ends projecting. The beforeNativeReveal hook only runs in VIEW mode while visible and
  // not suspended.
  private fun prepareNativeReveal() {
    isProjecting = false
    if (captureMode != CaptureMode.VIEW || suspended || !visible) return
    beforeNativeReveal()
  }

  // Offset of the view from the WebView within the window, in pixels. A 300×50 view at window
  // (100, 400), with the WebView at (0, 200), gives (100, 200, 400, 250).
  private fun frame(view: View): RectF {
    val area = IntArray(2)
    val root = IntArray(2)
    view.getLocationInWindow(area)
    webView.getLocationInWindow(root)
    return RectF(
      (area[0] - root[0]).toFloat(),
      (area[1] - root[1]).toFloat(),
      (area[0] - root[0] + view.width).toFloat(),
      (area[1] - root[1] + view.height).toFloat(),
    )
  }

  // Intersects each view's frame with the frame of every clipping ancestor, inset by padding when
  // clipToPadding is set. A frame with no overlap becomes empty. COMPOSITED mode gets null.
  private fun clips(selected: Map<String, View>): Map<String, RectF>? {
    if (captureMode != CaptureMode.VIEW) return null
    return selected.mapValues { (_, view) ->
      val clip = frame(view)
      var ancestor = view.parent
      while (ancestor is ViewGroup) {
        if (ancestor.clipChildren) {
          val parent = frame(ancestor)
          if (ancestor.clipToPadding) {
            parent.left += ancestor.paddingLeft
            parent.top += ancestor.paddingTop
            parent.right -= ancestor.paddingRight
            parent.bottom -= ancestor.paddingBottom
          }
          if (!clip.intersect(parent)) clip.setEmpty()
        }
        ancestor = ancestor.parent
      }
      clip
    }
  }

  // Handles one routed page message. The key looks like "<id>:<page>:…", and the page segment
  // identifies the document that sent it.
  private fun receive(message: JSONObject) {
    if (closed) return
    val key = message.optString("key")
    if (!key.startsWith("$id:")) return
    val page = key.split(":").getOrNull(1)
    // A message from a new document invalidates every token, anchor and ready mark tied to the
    // previous page before the request is handled.
    if (documentID != page) {
      coverGeneration += 1
      prepareNativeReveal()
      resetSnapshots()
      webReadyTokens.clear()
      captured.clear()
      anchors.clear()
      documentID = page
    }
    val request = message.optJSONObject("request") ?: return
    val token = request.optString("token")
    // Replies are dropped if the instance closed or the document changed while an asynchronous
    // step was pending.
    fun complete(value: JSONObject) {
      if (!closed && documentID == page) reply(key, value)
    }

    when (request.optString("action")) {
      "connect" -> {
        if (!connected) {
          // The initial destination is chosen once, from whether a native view is currently
          // VISIBLE. Later connects only report it.
          destination = if (views().values.any { it.visibility == View.VISIBLE }) "native" else "none"
          connected = true
        }
        complete(JSONObject().put("destination", notificationDestination ?: destination))
      }
      "destination" -> {
        val value = request.optString("destination")
        // Unknown destinations are ignored but still acknowledged.
        if (value in listOf("native", "web", "none")) {
          destination = value
          connected = true
        }
        complete(JSONObject())
      }
      "values" -> try {
        complete(JSONObject().put("values", readValues?.invoke() ?: JSONObject()))
      } catch (error: Exception) {
        // A failing readValues becomes an error reply instead of propagating.
        reply(key, JSONObject(), error.message ?: "Cannot read native values")
      }
      "reset" -> {
        coverGeneration += 1
        // While suspended or hidden, placement is skipped. If placement fails, applyPlacement has
        // either replied or returned early, so the reset stops here.
        if (!suspended && visible && !applyPlacement(request, token, key)) return
        prepareNativeReveal()
        resetSnapshots()
        webReadyTokens.clear()
        captured.clear()
        anchors.clear()
        complete(JSONObject())
      }
      "track" -> {
        val width = request.optDouble("viewportWidth")
        // The gesture is kept only with a positive, finite viewportWidth. Otherwise it is cleared
        // and dragScale keeps its old value.
        dragScroll = request.optJSONObject("gesture").takeIf { width.isFinite() && width > 0 }
        if (dragScroll != null) dragScale = (webView.width / width).toFloat()
        complete(JSONObject().put("tracked", false))
      }
      "cover" -> {
        coverGeneration += 1
        // Captured now so that a cover waiting for the web draw can see whether a newer request
        // superseded it.
        val generation = coverGeneration
        val selected = captured[token].orEmpty()
        val current = views()
        val valid = visible && canCapture() && selected.isNotEmpty()
          && selected.all { (id, view) -> current[id] === view }
        val coveredParts = if (request.has("parts")) snapshots.projectionFrames(request, webView) else null
        // Parts that could not be turned into frames answer shown false, before restoreAccepted or
        // any snapshot changes.
        if (request.has("parts") && coveredParts == null) {
          complete(JSONObject().put("shown", false)); return
        }
        restoreAccepted = true
        if (captureMode == CaptureMode.VIEW && valid) {
          // A token already drawn is covered immediately. Otherwise the web draw is awaited and
          // every condition is checked again, because visibility, views or capture permission may
          // have changed while waiting.
          if (token in webReadyTokens) {
            val shown = coverView(token, selected)
            complete(JSONObject().put("shown", shown))
          } else {
            val canCoverNow = {
              !closed && generation == coverGeneration && !suspended && visible
                && captured[token] == selected && selected.all { (id, view) -> views()[id] === view } && canCapture()
            }
            awaitWebDraw(webView, canCoverNow) { drawn ->
              val accepted = drawn && canCoverNow()
              if (accepted) webReadyTokens.add(token)
              val shown = accepted && coverView(token, selected)
              complete(JSONObject().put("shown", shown))
            }
          }
        } else {
          // snapshots.cover is only attempted when the captured views are valid. Otherwise the
          // reply is shown false.
          val shown = valid &&
            snapshots.cover(token, window, webView, selected.values.distinct(), true, clips(selected), coveredParts)
          complete(JSONObject().put("shown", shown))
        }
      }
      "painted" -> {
        // VIEW mode keeps no composited copy to retire, so it acknowledges at once.
        if (captureMode == CaptureMode.VIEW) complete(JSONObject())
        else snapshots.retireCopyAfterWebDraw(token, webView) { drawn ->
          if (drawn) complete(JSONObject()) else reply(key, JSONObject(), "Web image did not draw")
        }
      }
      "prepared" -> {
        awaitWebDraw(webView, { !closed && !suspended && visible && captured.containsKey(token) }) { drawn ->
          if (drawn) { webReadyTokens.add(token); latestReadyToken = token }
          complete(JSONObject())
        }
      }
      "restored" -> {
        snapshots.retireCopy(token, false)
        complete(JSONObject())
      }
      "prepare" -> {
        // Every requested id must map to a current view. Otherwise the reply is empty and carries
        // no token.
        val ids = request.optJSONArray("ids")?.let { j -> List(j.length()) { j.optString(it) } } ?: emptyList()
        val selected = views().filterKeys { it in ids }
        if (!visible || !canCapture() || ids.isEmpty() || selected.size != ids.size) { complete(JSONObject()); return }
        val preparedRevision = request.optLong("revision")
        snapshots.prepare(window, webView, request.optDouble("viewportWidth"), {
          // Frames are re-read at capture time. An empty map is passed once the views changed,
          // were hidden or capture is no longer allowed.
          val currentViews = views(); if (!visible || !canCapture()
            || !selected.all { it.value === currentViews[it.key] && it.value.isShown && !it.value.isLayoutRequested }) emptyMap()
          else selected.mapValues { frame(it.value) }
        }, if (captureMode == CaptureMode.VIEW) { { selected } } else null, preparedRevision) { result ->
          val token = result.optString("token")
          if (token.isNotEmpty()) {
            captured[token] = selected
            // Part rects arrive in page units. With a 1080 px WebView and viewportWidth 360, the
            // scale is 3, so a part at x 10 anchors at 30 px.
            val scale = (webView.width / request.optDouble("viewportWidth")).toFloat()
            val parts = result.optJSONArray("parts") ?: JSONArray()
            val values = mutableMapOf<String, Anchor>()
            for (index in 0 until parts.length()) {
              val part = parts.getJSONObject(index)
              val left = part.getDouble("x").toFloat() * scale
              val top = part.getDouble("y").toFloat() * scale
              val image = RectF(left, top, part.getDouble("width").toFloat() * scale + left,
                part.getDouble("height").toFloat() * scale + top)
              // A part may cover several ids. Each selected view gets its own native frame paired
              // with that part's image rect.
              part.getJSONArray("ids").let { j -> List(j.length()) { j.getString(it) } }.forEach { id ->
                selected[id]?.let { values[id] = Anchor(frame(it), image) }
              }
            }
            anchors[token] = values
            if (captureMode == CaptureMode.VIEW) snapshots.discardViewBitmaps(token)
          }
          complete(result)
        }
      }
      "resume" -> {
        coverGeneration += 1
        // Resume only follows a restore that was accepted and never runs while suspended.
        if (!restoreAccepted || suspended) {
          reply(key, JSONObject(), "Native UI geometry changed or hidden")
          return
        }
        prepareNativeReveal()
        snapshots.restoreViews()
        snapshots.finishCovering()
        // The reply waits until the revealed native views have actually drawn, or fails after the
        // timeout.
        afterNativeDraw({ complete(JSONObject()) }, { reply(key, JSONObject(), "Native UI did not draw") })
      }
      "release" -> {
        val selected = captured[token]
        var revealing = false
        if (selected != null) {
          val current = views()
          // The views are revealed only if this token's snapshots currently hide them and the
          // captured views are still the current ones.
          revealing = snapshots.hidesNativeViews(token) && selected.isNotEmpty()
            && selected.all { (id, view) -> current[id] === view }
        }
        if (revealing) {
          // A token precovered by a drag must be released with placement. Until then nothing is
          // released and the page is asked to resend.
          if (unclaimedDragToken == token && request.optJSONObject("placement") == null) {
            complete(JSONObject().put("requiresPlacement", true)); return
          }
          if (!applyPlacement(request, token, key)) return
          prepareNativeReveal()
        }
        // Token state is dropped whether or not the views were revealed.
        if (unclaimedDragToken == token) unclaimedDragToken = null
        snapshots.release(token)
        webReadyTokens.remove(token)
        if (latestReadyToken == token) latestReadyToken = null
        captured.remove(token)
        anchors.remove(token)
        if (revealing) afterNativeDraw({ complete(JSONObject()) }, { reply(key, JSONObject(), "Native UI did not draw") })
        else complete(JSONObject())
      }
      "restore" -> {
        coverGeneration += 1
        // Stays false until this restore succeeds, so a resume in between is refused.
        restoreAccepted = false
        if (!visible || suspended) { complete(JSONObject().put("shown", false)); return }
        val parts = snapshots.projectionFrames(request, webView) ?: run {
          complete(JSONObject().put("shown", false)); return
        }
        if (!applyPlacement(request, token, key)) return
        prepareNativeReveal()
        val current = views()
        // Each part's view must be the one captured, with an anchor. Its native size must be
        // unchanged and the new image size must equal the old one within 0.1 px.
        val sourceMatches = parts.all { (id, next) ->
          val view = current[id]
          val anchor = anchors[token]?.get(id)
          if (view == null || captured[token]?.get(id) !== view || anchor == null) return@all false
          val old = frame(view)
          !(kotlin.math.abs(old.width() - anchor.native.width()) >= .1f)
            && !(kotlin.math.abs(old.height() - anchor.native.height()) >= .1f)
            && !(kotlin.math.abs(next.width() - anchor.image.width()) >= .1f)
            && !(kotlin.math.abs(next.height() - anchor.image.height()) >= .1f)
        }
        if (!sourceMatches) { complete(JSONObject().put("shown", false)); return }
        // Without placement handoff, the views are moved by translation so each lands at its
        // anchor offset relative to the moved image. With native.left 100, image.left 100,
        // next.left 60 and old.left 100, translationX changes by -40.
        if (updatePlacement == null || request.optJSONObject("placement") == null) {
          for ((id, next) in parts) {
            val view = current.getValue(id); val old = frame(view); val anchor = anchors.getValue(token).getValue(id)
            view.translationX += anchor.native.left + next.left - anchor.image.left - old.left
            view.translationY += anchor.native.top + next.top - anchor.image.top - old.top
          }
        }
        // VIEW mode accepts without a snapshot restore. COMPOSITED depends on snapshots.restore.
        restoreAccepted = captureMode == CaptureMode.VIEW
          || snapshots.restore(token, window, webView, parts, clips = clips(current.filterKeys(parts::containsKey)))
        complete(JSONObject().put("shown", restoreAccepted))
      }
      "visibility" -> {
        coverGeneration += 1
        // Visibility can never become true while suspended.
        visible = request.optBoolean("visible") && !suspended
        if (visible) {
          if (!applyPlacement(request, token, key)) return
          prepareNativeReveal()
          snapshots.restoreViews()
        }
        else {
          isProjecting = false
          snapshots.dismiss()
        }
        if (visible) {
          // Only views still INVISIBLE are reshown. A view whose visibility was changed elsewhere
          // is left as it is.
          for (view in hiddenByProjection) if (view.visibility == View.INVISIBLE) view.visibility = View.VISIBLE
          hiddenByProjection.clear()
        } else {
          // Only currently VISIBLE views are hidden and remembered, so views already hidden stay
          // untracked.
          val next = views().values.filter { it.visibility == View.VISIBLE }
          for (view in next) { hiddenByProjection.add(view); view.visibility = View.INVISIBLE }
        }
        complete(JSONObject())
      }
      else -> complete(JSONObject())
    }
  }

  // A token pre-covered by coverBeforeScroll that no cover has claimed yet. coverView and release
  // clear it.
  private var unclaimedDragToken: String? = null

  // Returns true when there is no placement. An inactive token gets an error reply and false.
  // After updatePlacement it also returns false if the callback closed, suspended or hid the
  // projection. On the early false return no reply is sent here.
  private fun applyPlacement(request: JSONObject, token: String, key: String): Boolean {
    if (closed || suspended || !visible) return false
    val placement = request.optJSONObject("placement") ?: return true
    val selected = captured[token]
    val current = views()
    if (!snapshots.hidesNativeViews(token) || selected.isNullOrEmpty()
      || selected.any { (id, view) -> current[id] !== view }) {
      reply(key, JSONObject(), "Native placement token is no longer active")
      return false
    }
    return try {
      updatePlacement?.invoke(placement)
      !closed && !suspended && visible
    } catch (error: Exception) {
      reply(key, JSONObject(), error.message ?: "Native placement update failed")
      false
    }
  }

  // A successful cover claims any pending drag token.
  private fun coverView(token: String, selected: Map<String, View>): Boolean {
    val shown = snapshots.coverView(token, window, webView, selected.values.distinct())
    if (shown) {
      isProjecting = true
      unclaimedDragToken = null
    }
    return shown
  }

  // Waits for the decor view's next draw, then one animation frame and a post, so completion runs
  // after that frame is produced. The done flag lets only one of complete or the 250 ms failure
  // run, and invalidate forces a draw to happen.
  private fun afterNativeDraw(complete: () -> Unit, failed: () -> Unit) {
    val root = window.decorView
    val observer = root.viewTreeObserver
    lateinit var listener: ViewTreeObserver.OnDrawListener
    var done = false
    val timeout = Runnable {
      if (done) return@Runnable
      done = true
      if (observer.isAlive) observer.removeOnDrawListener(listener)
      failed()
    }
    val finish = Runnable {
      if (done) return@Runnable
      done = true
      if (observer.isAlive) observer.removeOnDrawListener(listener)
      complete()
    }
    listener = ViewTreeObserver.OnDrawListener { root.postOnAnimation { root.post(finish) } }
    observer.addOnDrawListener(listener)
    root.invalidate()
    root.postDelayed(timeout, 250)
  }

  private fun reply(key: String?, value: JSONObject, error: String? = null) {
    if (closed) return
    if (runtime == Runtime.CORDOVA) {
      // Cordova pages get file URLs rewritten to the handleResource path, keeping the file name as
      // the last segment.
      value.optJSONArray("parts")?.let { parts ->
        for (index in 0 until parts.length()) {
          val part = parts.getJSONObject(index)
          val url = Uri.parse(part.optString("url"))
          if (url.scheme == "file") {
            part.put("url", "/__native_ui_engine__/$id/${url.lastPathSegment}")
          }
        }
      }
    }
    // Spread into receive as (id, key, value, error), with JSON null for a missing key or error.
    val arguments = JSONArray().put(id).put(key ?: JSONObject.NULL).put(value).put(error ?: JSONObject.NULL)
    evaluate("globalThis.WebViewNativeUIEngineRuntime?.receive(..." + arguments + ")")
  }

  fun hide(complete: (Boolean) -> Unit = {}) {
    check(Looper.myLooper() == Looper.getMainLooper())
    // State changes take effect immediately, before the page is told. The page's answer only
    // decides the reported result.
    coverGeneration += 1
    isProjecting = false
    suspended = true
    visible = false
    destination = "none"
    notificationDestination = "none"
    connected = true
    snapshots.dismiss()
    webReadyTokens.clear()
    for (view in views().values.filter { it.visibility == View.VISIBLE }) {
      hiddenByProjection.add(view)
      view.visibility = View.INVISIBLE
    }
    var done = false
    val timeout = Runnable { if (!done) { done = true; complete(false) } }
    // If the page never answers, complete(false) runs after 5000 ms. The done flag ensures only
    // one result is reported.
    webView.postDelayed(timeout, 5000)
    evaluate("globalThis.WebViewNativeUIEngineRuntime?.hide('$id') === true", ValueCallback { value ->
      if (done) return@ValueCallback
      done = true
      webView.removeCallbacks(timeout)
      // evaluateJavascript returns the JSON text of the result, so only a page expression yielding
      // true reports success.
      complete(value == "true")
    })
  }

  // Restores the native destinations but leaves visible false until the page sends a visibility
  // request.
  fun show() {
    check(Looper.myLooper() == Looper.getMainLooper())
    suspended = false
    destination = "native"
    notificationDestination = "native"
    connected = true
    evaluate("globalThis.WebViewNativeUIEngineRuntime?.show('$id')")
  }

  override fun close() {
    // Calling close again has no effect.
    if (closed) return
    closed = true
    isProjecting = false
    coverGeneration += 1
    stopInteraction()
    evaluate("globalThis.WebViewNativeUIEngineRuntime?.stop('$id')")
    script.remove()
    registrations[webView]?.remove(id)
    // When the projection ends on "none", every known view's visibility is recorded before
    // snapshots.close and written back afterwards. Otherwise only views this class hid are shown
    // again.
    val hideNative = (notificationDestination ?: destination) == "none"
    val viewStates = if (hideNative) {
      (views().values + hiddenByProjection + captured.values.flatMap { it.values }).associateWith { it.visibility }
    } else emptyMap()
    snapshots.close()
    webReadyTokens.clear()
    captured.clear()
    anchors.clear()
    if (hideNative) {
      for ((view, visibility) in viewStates) view.visibility = visibility
    } else {
      for (view in hiddenByProjection) if (view.visibility == View.INVISIBLE) view.visibility = View.VISIBLE
    }
    hiddenByProjection.clear()
  }

  companion object {
    /**
     * Weak keys let WebViews be collected. origins remembers each WebView's origin set so a later
     * install can compare against it.
     */
    private val registrations = WeakHashMap<WebView, MutableMap<String, WeakReference<NativeUIProjection>>>()
    private val origins = WeakHashMap<WebView, Set<String>>()

    @JvmStatic
    @JvmOverloads
    fun install(
      webView: WebView,
      allowedOrigins: Set<String> = setOf("https://localhost", "http://localhost"),
    ) {
      check(Looper.myLooper() == Looper.getMainLooper())
      // A repeat install is a no-op with identical origins and throws IllegalArgumentException
      // with different ones.
      registrations[webView]?.let {
        require(origins[webView] == allowedOrigins) { "Native UI channel origins cannot change" }
        return
      }
      // The listener must be added before navigation, so install is refused once a real URL has
      // loaded.
      check(webView.url == null || webView.url == "about:blank") {
        "Install NativeUIProjection during plugin load, before WebView navigation"
      }
      val map = mutableMapOf<String, WeakReference<NativeUIProjection>>()
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        throw UnsupportedOperationException("WebView message listeners are required")
      }
      // Subframe and non-JSON messages are dropped. The rest go by the key's id segment to a live,
      // unclosed instance. The closure captures map, which is registered just below.
      WebViewCompat.addWebMessageListener(webView, "nativeUIEngine", allowedOrigins) { _, message, _, mainFrame, _ ->
        if (!mainFrame) return@addWebMessageListener
        val data = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return@addWebMessageListener
        val id = data.optString("key").substringBefore(":")
        map[id]?.get()?.takeUnless { it.closed }?.receive(data)
      }
      registrations[webView] = map
      origins[webView] = allowedOrigins.toSet()
    }
  }
}
