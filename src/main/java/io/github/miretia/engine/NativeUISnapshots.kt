/*
 * Captures screen regions as pixel snapshots, saves each one as a PNG file and shows copies of
 * them as image views in the window overlay. A JSON request comes in through handle. prepare waits
 * for web readiness, then samples frames until they stop moving. capture then copies the window,
 * or draws the given views, into one bitmap, which a single background thread crops and encodes
 * into parts. deliver files the parts under a fresh token, which cover, restore, coverView and
 * release use later. A generation counter, bumped on change, touch, hide, dismiss and reset, makes
 * any capture still in flight give up; most calls check that they run on the main looper.
 */
package io.github.miretia.engine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Owns transient native snapshots used during web/native transitions.
 *
 * Snapshots are captured only once the sampled frames are stable. They are
 * written as PNG files and shown as copies in the window overlay.
 */
class NativeUISnapshots(private val directory: File) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread encodes PNGs, so two captures never write files at once; close shuts it
     * down, and tasks already queued still run but drop their results.
     */
    private val encoder = Executors.newSingleThreadExecutor()
    /**
     * Capture records keyed by the random token that deliver hands out; they live until release,
     * reset or close.
     */
    private val captures = mutableMapOf<String, Capture>()
    /**
     * Tokens whose entry copy timed out after 500 ms; cover and release clear a token's mark, and
     * retireCopyAfterWebDraw reports failure while it is set.
     */
    private val expiredEntries = mutableSetOf<String>()
    private var copy: Copy? = null
    /**
     * True while a prepare is running; a second prepare is answered with an empty object until
     * fail or the capture callback clears it.
     */
    private var pending = false
    /**
     * Token of the snapshot now standing in for the views; cover sets it for non-transient covers,
     * and finishCovering, dismiss and release clear it.
     */
    var coveringToken: String? = null
        private set
    /**
     * The token that hid the views, together with each view's visibility before hiding, so
     * restoreViews can put back the exact earlier value.
     */
    private var hidden: Pair<String, List<Pair<View, Int>>>? = null
    private var touching = false
    private var closed = false
    /**
     * Each async step stores the value it started with and aborts when the value no longer
     * matches, so any bump cancels work in flight.
     */
    private var generation = 0L
    /**
     * Parts last drawn from supplied views, reused when the same revision and views are asked for
     * again with frames of the same size.
     */
    private var viewCache: ViewCache? = null

    fun handle(
        request: JSONObject,
        window: Window,
        webView: WebView,
        frames: (Set<String>, Long) -> Map<String, RectF>,
        views: (Set<String>) -> List<View>?,
        complete: (Result<JSONObject>) -> Unit,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Wraps a plain reply as a success; every refusal inside handle replies with an empty JSON
        // object rather than a failure.
        val value = { value: JSONObject -> complete(Result.success(value)) }
        val token = request.optString("token")
        when (request.optString("action")) {
            "prepare" -> {
                val raw = request.optJSONArray("ids")
                val ids =
                    if (raw == null) emptyList()
                    else (0 until raw.length()).map { (raw.opt(it) as? String).orEmpty() }
                val revision = request.optDouble("revision")
                val viewportWidth = request.optDouble("viewportWidth")
                // Ids must be non-empty and unique, and the revision must be a whole number: 3.5
                // reads as 3 through optLong, so it fails, and a missing revision gives NaN and
                // fails too.
                if (ids.isEmpty() || ids.any { it.isEmpty() } || ids.toSet().size != ids.size ||
                        !revision.isFinite() ||
                        revision != request.optLong("revision").toDouble() ||
                        !viewportWidth.isFinite() || viewportWidth <= 0.0) return value(JSONObject())
                val expected = ids.toSet()
                // Frames are read once up front so that a provider lacking any id is refused
                // before any waiting starts.
                val supplied = frames(expected, request.getLong("revision"))
                if (supplied.keys != expected) return value(JSONObject())
                // The first sample reuses this reading; later samples ask again, and a reading
                // with the wrong ids becomes an empty map, which makes sample fail.
                var first: Map<String, RectF>? = supplied
                prepare(window, webView, viewportWidth, {
                    val next = first ?: frames(expected, request.getLong("revision"))
                    first = null
                    next.takeIf { it.keys == expected }.orEmpty()
                }, complete = value)
            }
            "cover" -> {
                // Views are looked up only for ids that a known capture holds; an unknown token
                // gives an empty set and the cover is refused.
                val selected = identifiers(token).takeIf { it.isNotEmpty() }?.let(views)
                // When parts are sent they must project cleanly, or nothing is shown; without
                // parts the copy stays at its captured place.
                val projected = if (request.has("parts")) projectionFrames(request, webView) else null
                val committed = selected != null && selected.isNotEmpty() &&
                        (!request.has("parts") || projected != null) &&
                        cover(
                            token, window, webView, selected.distinct(), request.optBoolean("transient"),
                            frames = projected,
                        )
                value(JSONObject().put("shown", committed))
            }
            "restore" -> {
                val projected = projectionFrames(request, webView)
                value(JSONObject().put("shown", projected != null && restore(token, window, webView, projected)))
            }
            "restored" -> retireCopyAfterWebDraw(token, webView, false) { painted ->
                if (painted) value(JSONObject()) else complete(Result.failure(IllegalStateException("Web image did not draw")))
            }
            "release" -> { release(token); value(JSONObject()) }
            "reset" -> { reset(); value(JSONObject()) }
            "painted" -> retireCopyAfterWebDraw(token, webView, true) { painted ->
                if (painted) value(JSONObject()) else complete(Result.failure(IllegalStateException("Web image did not draw")))
            }
            else -> value(JSONObject())
        }
    }

    /**
     * Turns logical page rectangles into reference-view pixels using reference.width /
     * viewportWidth. With a width of 1080 and a viewport of 360 the factor is 3, so x 10 and width
     * 100 become left 30 and right 330. Several ids may share one rectangle, but an id may not
     * repeat. Any malformed part voids the whole result, and the ids must exactly match those of
     * the token's capture.
     */
    internal fun projectionFrames(request: JSONObject, reference: View): Map<String, RectF>? {
        val raw = request.optJSONArray("parts") ?: return null
        val logical = request.optDouble("viewportWidth")
        if (!logical.isFinite() || logical <= 0.0 || reference.width <= 0 || raw.length() == 0) return null
        val factor = reference.width / logical
        val frames = linkedMapOf<String, RectF>()
        for (index in 0 until raw.length()) {
            val part = raw.optJSONObject(index) ?: return null
            val x = part.optDouble("x"); val y = part.optDouble("y")
            val width = part.optDouble("width"); val height = part.optDouble("height")
            if (listOf(x, y, width, height).any { !it.isFinite() } || width <= 0.0 || height <= 0.0) return null
            val frame = RectF(
                (x * factor).toFloat(), (y * factor).toFloat(),
                ((x + width) * factor).toFloat(), ((y + height) * factor).toFloat(),
            )
            if (!valid(frame)) return null
            val ids = part.optJSONArray("ids") ?: return null
            if (ids.length() == 0) return null
            for (offset in 0 until ids.length()) {
                val id = ids.opt(offset) as? String ?: return null
                if (id.isEmpty() || frames.containsKey(id)) return null
                frames[id] = frame
            }
        }
        return frames.takeIf { it.isNotEmpty() && it.keys == identifiers(request.optString("token")) }
    }

    /**
     * PixelCopy of a Window needs API level 26 (O), so older devices never prepare.
     */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    val hidesNativeViews: Boolean get() = hidden != null

    internal fun hidesNativeViews(token: String): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        return hidden?.first == token
    }
    /**
     * Bumping the generation aborts any prepare or capture that is still sampling or encoding.
     */
    fun changed() { check(Looper.myLooper() == Looper.getMainLooper()); generation++ }
    /**
     * While a touch is active, prepare refuses and sampling fails; the bump also cancels work
     * already in flight.
     */
    fun interaction(active: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        touching = active
        generation++
    }

    fun prepare(
        window: Window,
        reference: View,
        viewportWidth: Double,
        frames: () -> Map<String, RectF>,
        sourceViews: (() -> Map<String, View>)? = null,
        contentRevision: Long = 0L,
        complete: (JSONObject) -> Unit,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Refusals here leave pending untouched, because it has not been set yet.
        if (!supported || closed || pending || touching || viewportWidth <= 0.0 ||
            !viewportWidth.isFinite() || reference.width <= 0) { complete(JSONObject()); return }
        pending = true
        val expectedGeneration = generation
        val started = SystemClock.uptimeMillis()
        // Only a WebView needs a readiness wait; other references start sampling at once.
        if (reference !is WebView) {
            sample(
                expectedGeneration, started, frames, window, reference, viewportWidth, sourceViews,
                contentRevision, complete, emptyMap(), 0,
            )
            return
        }
        // The readiness check keeps polling only while nothing has closed, changed or been touched
        // since this prepare began.
        NativeUIWebReadiness.prepare(reference, { !closed && generation == expectedGeneration && !touching }) { ready ->
            if (!ready) fail(complete)
            else sample(
                expectedGeneration, started, frames, window, reference, viewportWidth, sourceViews,
                contentRevision, complete, emptyMap(), 0,
            )
        }
    }

    /**
     * Clears pending before replying, so a later prepare can start.
     */
    private fun fail(result: (JSONObject) -> Unit) { pending = false; result(JSONObject()) }

    /**
     * Polls the frames every 16 ms until four readings in a row are equal. The first reading is
     * compared with an empty map, so stable counts 0, 1, 2, 3 across the next three equal
     * readings, which takes at least about 48 ms. The whole run, readiness wait included, must
     * finish within 1000 ms of started.
     */
    private fun sample(
        expectedGeneration: Long,
        started: Long,
        frames: () -> Map<String, RectF>,
        window: Window,
        reference: View,
        viewportWidth: Double,
        sourceViews: (() -> Map<String, View>)?,
        viewRevision: Long,
        result: (JSONObject) -> Unit,
        previous: Map<String, RectF>,
        stable: Int,
    ) {
        if (closed || generation != expectedGeneration || touching || SystemClock.uptimeMillis() - started >= 1000L) return fail(result)
        // Each rectangle is copied, so a provider that mutates and returns the same RectF objects
        // cannot make a reading compare equal to itself.
        val current = try { frames().mapValues { (_, value) -> RectF(value) } } catch (_: Exception) { return fail(result) }
        if (current.isEmpty() || current.any { it.key.isEmpty() || !valid(it.value) }) return fail(result)
        val nextStable = if (current == previous) stable + 1 else 0
        if (nextStable < 3) {
            main.postDelayed({
                sample(
                    expectedGeneration, started, frames, window, reference, viewportWidth, sourceViews,
                    viewRevision, result, current, nextStable,
                )
            }, 16)
            return
        }
        // Source views are asked for only once the frames are stable; pending is cleared on every
        // capture outcome.
        capture(window, reference, viewportWidth, current, expectedGeneration, sourceViews?.invoke(), viewRevision) {
            pending = false; result(it)
        }
    }

    private fun capture(
        window: Window,
        reference: View,
        viewportWidth: Double,
        frames: Map<String, RectF>,
        expectedGeneration: Long,
        views: Map<String, View>?,
        viewRevision: Long,
        result: (JSONObject) -> Unit,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return result(JSONObject())
        val decor = window.decorView
        val source = origin(reference)
        // The inverse of the factor in projectionFrames: it maps reference pixels back to logical
        // units for the reply.
        val factor = viewportWidth / reference.width
        val width = decor.width; val height = decor.height
        val referenceWidth = reference.width; val referenceHeight = reference.height
        val cached = viewCache
        // A cache hit also needs every PNG to still exist and each size to match exactly; only the
        // positions may differ, and the reused parts take the new frames.
        if (views != null && cached?.revision == viewRevision && cached.views == views &&
            cached.parts.all { it.file.isFile && frames[it.id]?.width() == it.frame.width() &&
                frames[it.id]?.height() == it.frame.height() }) {
            return deliver(
                width, height, source, referenceWidth, referenceHeight, result, factor,
                cached.parts.map { it.copy(frame = RectF(frames.getValue(it.id))) },
            )
        }
        val regions = linkedMapOf<String, Rect>()
        for ((id, frame) in frames) {
            // Drawn views get exact bounds with no margin, and these are not clamped to the
            // window.
            val region = if (views != null) {
                Rect(
                    kotlin.math.floor(frame.left + source[0].toDouble()).toInt(),
                    kotlin.math.floor(frame.top + source[1].toDouble()).toInt(),
                    kotlin.math.ceil(frame.right + source[0].toDouble()).toInt(),
                    kotlin.math.ceil(frame.bottom + source[1].toDouble()).toInt(),
                )
            } else {
                // Rendered captures keep a 12 px margin around each frame, clamped to the window.
                Rect(
                    kotlin.math.floor(frame.left + source[0].toFloat() - 12.0).toInt()
                        .coerceAtLeast(0),
                    kotlin.math.floor(frame.top + source[1].toFloat() - 12.0).toInt()
                        .coerceAtLeast(0),
                    kotlin.math.ceil(frame.right + source[0].toFloat() + 12.0).toInt()
                        .coerceAtMost(width),
                    kotlin.math.ceil(frame.bottom + source[1].toFloat() + 12.0).toInt()
                        .coerceAtMost(height),
                )
            }
            regions[id] = region
        }
        // An empty region, such as a frame clamped away entirely at a window edge, refuses the
        // whole capture.
        if (regions.any { it.value.isEmpty }) return result(JSONObject())
        val bounds = Rect().apply { regions.values.forEach(::union) }
        // Caps both the union and the sum of the regions at 8,000,000 pixels; 4000 by 2000 passes,
        // and one more row fails.
        if (bounds.width().toLong() * bounds.height() > 8_000_000L ||
            regions.values.sumOf { it.width().toLong() * it.height() } > 8_000_000L) {
            return result(JSONObject())
        }
        val bitmap = try {
            Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
        } catch (_: RuntimeException) {
            return result(JSONObject())
        }
        // Receives the PixelCopy result, or is called directly with SUCCESS once views are drawn;
        // any change since sampling discards the bitmap.
        val store: (Int) -> Unit = store@{ copyResult ->
            if (copyResult != PixelCopy.SUCCESS || closed || generation != expectedGeneration || touching) {
                bitmap.recycle()
                return@store result(JSONObject())
            }
            val id = UUID.randomUUID().toString()
            encoder.execute {
                val parts = mutableListOf<Part>()
                try {
                    directory.mkdirs()
                    for ((captureId, region) in regions) {
                        // Crops each region out of the shared bitmap; Android may hand back the
                        // source itself when a region covers the whole bitmap, hence the identity
                        // checks before recycling.
                        val part = Bitmap.createBitmap(
                            bitmap, region.left - bounds.left, region.top - bounds.top,
                            region.width(), region.height(),
                        )
                        val file = File(directory, "$id-${parts.size}.png")
                        try {
                            file.outputStream().use {
                                check(part.compress(Bitmap.CompressFormat.PNG, 100, it))
                            }
                            parts += Part(
                                captureId,
                                RectF(
                                    region.left - source[0].toFloat(), region.top -
                                            source[1].toFloat(),
                                    region.right - source[0].toFloat(), region.bottom -
                                            source[1].toFloat(),
                                ),
                                part, file,
                            )
                        } catch (error: Exception) {
                            if (part !== bitmap) part.recycle()
                            file.delete()
                            throw error
                        }
                    }
                } catch (_: Exception) {
                    parts.forEach { it.file.delete(); if (it.bitmap !== bitmap) it.bitmap.recycle() }
                    parts.clear()
                }
                main.post {
                    // Refuses the result if the window or reference moved or resized during
                    // encoding, since the regions were measured in the old layout.
                    if (closed || generation != expectedGeneration || touching || decor.width != width ||
                            decor.height != height ||
                            origin(reference) != source ||
                            reference.width != referenceWidth || reference.height != referenceHeight ||
                            parts.size != regions.size) {
                        parts.forEach { it.file.delete(); if (it.bitmap !== bitmap) it.bitmap.recycle() }
                        bitmap.recycle(); return@post result(JSONObject())
                    }
                    // The full bitmap is kept only when a part is that same object.
                    if (parts.none { it.bitmap === bitmap }) bitmap.recycle()
                    val oldCache = viewCache
                    if (views != null) {
                        viewCache = ViewCache(viewRevision, views.toMap(), parts)
                    }
                    // The replaced cache's parts are freed only if neither the new cache nor any
                    // capture still shares their bitmaps.
                    oldCache?.parts?.forEach(::releasePixelsIfUnused)
                    deliver(
                        width, height, source, referenceWidth, referenceHeight, result,
                        factor, parts,
                    )
                }
            }
        }
        if (views == null) {
            // The copy lands on the main handler, so store runs on the main thread before it hands
            // encoding to the encoder.
            try { PixelCopy.request(window, bounds, bitmap, store, main) } catch (_: RuntimeException) {
                bitmap.recycle(); result(JSONObject())
            }
        } else if (views.keys == frames.keys) {
            try {
                val canvas = Canvas(bitmap)
                for ((id, control) in views) {
                    val region = regions.getValue(id)
                    val saved = canvas.save()
                    // Each view is drawn at its region's offset inside the union bitmap and
                    // clipped to its own size.
                    canvas.translate((region.left - bounds.left).toFloat(), (region.top - bounds.top).toFloat())
                    canvas.clipRect(0, 0, control.width, control.height)
                    control.draw(canvas)
                    canvas.restoreToCount(saved)
                }
                store(PixelCopy.SUCCESS)
            } catch (_: RuntimeException) {
                bitmap.recycle(); result(JSONObject())
            }
        } else {
            bitmap.recycle(); result(JSONObject())
        }
    }

    /**
     * Files the parts under a new token, together with the window and reference geometry at
     * capture time, and reports each part with its frame scaled to logical units. With a factor of
     * 1/3, a frame at left 30 and width 300 is reported as x 10 and width 100.
     */
    private fun deliver(
        width: Int,
        height: Int,
        source: List<Int>,
        referenceWidth: Int,
        referenceHeight: Int,
        result: (JSONObject) -> Unit,
        factor: Double,
        selected: List<Part>,
    ) {
        val token = UUID.randomUUID().toString()
        captures[token] = Capture(
            width, height, source, referenceWidth, referenceHeight,
            selected,
        )
        result(
            JSONObject()
                .put("token", token)
                .put("parts", JSONArray(selected.map {
                    JSONObject()
                        .put("ids", JSONArray(listOf(it.id)))
                        .put("url", Uri.fromFile(it.file).toString())
                        .put("x", it.frame.left * factor)
                        .put("y", it.frame.top * factor)
                        .put("width", it.frame.width() * factor)
                        .put("height", it.frame.height() * factor)
                })),
        )
    }

    /**
     * A capture stays usable only while the window size, the reference position in the window and
     * the reference size all match what was recorded.
     */
    private fun valid(token: String, window: Window, reference: View): Capture? {
        val capture = captures[token] ?: return null
        return capture.takeIf {
            window.decorView.width == it.width && window.decorView.height == it.height &&
            origin(reference) == it.origin &&
            reference.width == it.referenceWidth && reference.height == it.referenceHeight
        }
    }

    /** A frame is usable when its four edges are finite and its width and height are positive. */
    private fun valid(frame: RectF): Boolean =
        listOf(frame.left, frame.top, frame.right, frame.bottom).all { it.isFinite() } &&
                frame.width() > 0f && frame.height() > 0f

    /**
     * Shows the overlay as an entry copy, then hides the views; hide bumps the generation, which
     * cancels any prepare that is running.
     */
    fun cover(
        token: String,
        window: Window,
        reference: View,
        views: List<View>,
        transient: Boolean = false,
        clips: Map<String, RectF>? = null,
        frames: Map<String, RectF>? = null,
    ): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        expiredEntries.remove(token)
        // A failed restore leaves the views visible and coveringToken unchanged.
        if (!restore(token, window, reference, frames, true, clips)) return false
        if (!transient) coveringToken = token
        hide(token, views)
        return true
    }

    internal fun discardViewBitmaps(token: String) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // The overlay image views may still hold these bitmaps, so freeing is refused while a copy
        // is shown.
        check(copy == null) { "Composited handoff pixels are still in use" }
        val capture = captures[token] ?: return
        // Frees the decoded pixels; the PNG files stay on disk.
        for (part in capture.parts) if (!part.bitmap.isRecycled) part.bitmap.recycle()
    }

    /**
     * Hides the views without showing any overlay copy; this relies only on the capture's geometry
     * still matching.
     */
    fun coverView(token: String, window: Window, reference: View, views: List<View>): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (valid(token, window, reference) == null) return false
        hide(token, views)
        return true
    }

    private fun hide(token: String, controls: List<View>) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Views hidden before are shown again first, so only one token's views are hidden at a
        // time.
        restoreViews(); generation++
        val saved = controls.map { it to it.visibility }
        saved.forEach { it.first.visibility = View.INVISIBLE }
        hidden = token to saved
    }

    fun restoreViews() {
        check(Looper.myLooper() == Looper.getMainLooper())
        hidden?.second?.forEach { it.first.visibility = it.second }
        hidden = null
    }

    /**
     * Empty for an unknown token.
     */
    fun identifiers(token: String): Set<String> = captures[token]?.parts?.map { it.id }?.toSet().orEmpty()

    fun restore(
        token: String,
        window: Window,
        reference: View,
        frames: Map<String, RectF>? = null,
        entry: Boolean = false,
        clips: Map<String, RectF>? = null,
    ): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        val capture = valid(token, window, reference) ?: return false
        if (frames != null) {
            // Replacement frames may move a part but not resize it: width and height must match
            // the captured part within 0.1 px.
            if (capture.parts.any { part ->
                    val frame = frames[part.id]
                    frame == null || !valid(frame) ||
                            kotlin.math.abs(frame.width() - part.frame.width()) > 0.1f ||
                            kotlin.math.abs(frame.height() - part.frame.height()) > 0.1f
                }) return false
        }
        // Any earlier copy leaves the overlay before the new one is added.
        clearCopy()
        val root = window.decorView as? ViewGroup ?: return false
        val rootOrigin = origin(root)
        val referenceOrigin = origin(reference)
        val views = capture.parts.map { part ->
            val frame = RectF(part.frame)
            frames?.get(part.id)?.let { replacement ->
                frame.offset(replacement.left - part.frame.left, replacement.top - part.frame.top)
            }
            // Part frames are relative to the reference; adding the offset between the reference
            // and the decor view gives overlay coordinates.
            frame.offset(
                (referenceOrigin[0] - rootOrigin[0]).toFloat(),
                (referenceOrigin[1] - rootOrigin[1]).toFloat(),
            )
            ImageView(reference.context).apply {
                // Pixels freed by discardViewBitmaps, which a cache hit shares, are read back from
                // the part's PNG.
                setImageBitmap(part.bitmap.takeUnless { it.isRecycled } ?: BitmapFactory.decodeFile(part.file.path))
                scaleType = ImageView.ScaleType.FIT_XY
                isClickable = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                layout(
                    kotlin.math.floor(frame.left.toDouble()).toInt(),
                    kotlin.math.floor(frame.top.toDouble()).toInt(),
                    kotlin.math.ceil(frame.right.toDouble()).toInt(),
                    kotlin.math.ceil(frame.bottom.toDouble()).toInt(),
                )
                clips?.get(part.id)?.let { referenceClip ->
                    val clip = RectF(referenceClip)
                    clip.offset(
                        (referenceOrigin[0] - rootOrigin[0]).toFloat(),
                        (referenceOrigin[1] - rootOrigin[1]).toFloat(),
                    )
                    // The clip is turned into the image view's own coordinates and clamped to its
                    // laid-out size; ceil and floor round it inward.
                    clipBounds = Rect(
                        kotlin.math.ceil(clip.left.toDouble() - frame.left).toInt().coerceAtLeast(0),
                        kotlin.math.ceil(clip.top.toDouble() - frame.top).toInt().coerceAtLeast(0),
                        kotlin.math.floor(clip.right.toDouble() - frame.left).toInt().coerceAtMost(width),
                        kotlin.math.floor(clip.bottom.toDouble() - frame.top).toInt().coerceAtMost(height),
                    )
                }
                root.overlay.add(this)
            }
        }
        val current = Copy(token, entry, root, views)
        copy = current
        // Drops the overlay after 500 ms if it is still current; an expired entry copy
        // also shows the hidden views again.
        main.postDelayed({
            if (copy === current) {
                if (current.entry) { expiredEntries.add(token); restoreViews() }
                clearCopy()
            }
        }, 500L)
        return true
    }

    /**
     * The public form always retires an entry copy.
     */
    fun retireCopyAfterWebDraw(token: String, webView: WebView, complete: (Boolean) -> Unit) =
            retireCopyAfterWebDraw(token, webView, true, complete)

    internal fun retireCopyAfterWebDraw(
        token: String,
        webView: WebView,
        entry: Boolean,
        complete: (Boolean) -> Unit,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // An entry copy that has already expired reports failure.
        if (entry && token in expiredEntries) return complete(false)
        val current = copy
        // With no matching copy there is nothing to retire, so the reply is success.
        if (current == null || current.token != token || current.entry != entry) return complete(true)
        // The copy is removed only once a web frame is drawn within 250 ms after the page is ready;
        // close clears the copy, so drawn also means the copy is still ours.
        NativeUIWebReadiness.awaitDraw(webView, { !closed && copy === current }) { drawn ->
            if (drawn) retireCopy(token, entry)
            // Fails when the entry expired, or when no draw came with the copy still shown.
            complete(!(entry && token in expiredEntries) && (drawn || copy !== current))
        }
    }

    /**
     * A copy is cleared only if both the token and the entry kind match, so retiring an entry copy
     * never removes a restore copy.
     */
    fun retireCopy(token: String, entry: Boolean = true) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (copy?.token == token && copy?.entry == entry) clearCopy()
    }

    private fun clearCopy() {
        // Removes the overlay views only; bitmaps and files stay with their capture.
        copy?.let { value -> value.views.forEach { value.root.overlay.remove(it) } }
        copy = null
    }

    /** Removes the overlay copy, shows hidden views again and ends covering. */
    fun dismiss() {
        // The bump cancels any capture in progress.
        check(Looper.myLooper() == Looper.getMainLooper()); generation++; clearCopy(); restoreViews()
        coveringToken = null
    }

    fun finishCovering() { check(Looper.myLooper() == Looper.getMainLooper()); coveringToken = null }

    /**
     * A bitmap or file still referenced by the view cache or by any capture is kept; otherwise the
     * PNG is deleted and the pixels are freed.
     */
    private fun releasePixelsIfUnused(part: Part) {
        if (viewCache?.parts?.any { it.bitmap === part.bitmap } == true ||
                captures.values.any { capture -> capture.parts.any { it.bitmap === part.bitmap } }) return
        part.file.delete()
        if (!part.bitmap.isRecycled) part.bitmap.recycle()
    }

    fun release(token: String) {
        expiredEntries.remove(token)
        check(Looper.myLooper() == Looper.getMainLooper())
        // Views, covering state and the copy are undone only when they belong to this token.
        if (hidden?.first == token) restoreViews()
        if (coveringToken == token) coveringToken = null
        if (copy?.token == token) clearCopy()
        captures.remove(token)?.parts?.forEach(::releasePixelsIfUnused)
    }

    fun reset() {
        // The cache is dropped first, so releasing each capture can free parts that only the old
        // cache also held.
        check(Looper.myLooper() == Looper.getMainLooper()); generation++; touching = false; val old = viewCache; viewCache = null
        restoreViews(); captures.keys.toList().forEach(::release)
        old?.parts?.forEach(::releasePixelsIfUnused)
    }

    override fun close() {
        check(Looper.myLooper() == Looper.getMainLooper()); closed = true; val old = viewCache; viewCache = null
        // Setting closed makes encoder tasks still queued discard their parts when they reach the
        // main thread.
        reset(); old?.parts?.forEach(::releasePixelsIfUnused); encoder.shutdown()
    }

    /**
     * Returned as a List so that == compares the coordinates by value; IntArray equality would
     * compare identity.
     */
    private fun origin(view: View) = IntArray(2).also { view.getLocationInWindow(it) }.toList()

    /**
     * The window and reference geometry at capture time, which valid compares against before any
     * reuse.
     */
    private data class Capture(
        val width: Int,
        val height: Int,
        val origin: List<Int>,
        val referenceWidth: Int,
        val referenceHeight: Int,
        val parts: List<Part>,
    )
    /**
     * The overlay views now shown; entry marks copies made by cover, as opposed to those made by
     * restore alone.
     */
    private data class Copy(
        val token: String,
        val entry: Boolean,
        val root: ViewGroup,
        val views: List<ImageView>,
    )
    /**
     * The frame is in reference pixels, relative to the reference view; the bitmap may be shared
     * with the view cache.
     */
    private data class Part(
        val id: String,
        val frame: RectF,
        val bitmap: Bitmap,
        val file: File,
    )
    /**
     * Keyed by the content revision together with the id-to-view map; both must be equal for
     * reuse.
     */
    private data class ViewCache(
        val revision: Long,
        val views: Map<String, View>,
        val parts: List<Part>,
    )
}
