/*
 * Loads a VPAID creative into a WebView and turns the requests its page makes to a private origin
 * into ordered events. load builds the HTML off the calling thread from cached assets, then show
 * creates the WebView and loads the page under BASE_URL. Page messages arrive as the "d" query
 * parameter of intercepted bridge requests. They are posted to globalHandler, rate limited, parsed
 * and fed by seq into the sequencer, whose callback forwards them to events.onMessage, while a
 * timer closes seq gaps. finish and release set flags that are never reset, so a stopped page
 * stays stopped.
 */
package com.renlarix.sdk.vpaid

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.VisibleForTesting

import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.assetsmanager.RenlaRixAssetManager
import com.renlarix.sdk.concurrency.globalHandler
import com.renlarix.sdk.logDebug
import com.renlarix.sdk.omid.OmidWebViewReleaser
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager
import com.safedk.android.internal.partials.MobileFuseNetworkBridge
import com.safedk.android.utils.Logger

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Hosts a VPAID creative in a WebView and relays its events, which the page sends as requests to
 * [BASE_URL], to [VpaidChannel.Events].
 */
class VpaidWebPage(
    private val context: Context,
    private val scriptUrl: String,
    private val omid: VpaidOmidConfig?,
    private val events: VpaidChannel.Events,
    private val runInBackground: (() -> Unit) -> Unit = { action -> Thread { action() }.start() },
) : VpaidChannel {

    // Null until show succeeds and again after releaseWebView; callbacks compare the view they
    // belong to against it, so a replaced or released view is ignored.
    private var webView: WebView? = null
    // Set by onPageFinished; gates resize commands and switches subframe loading to the stricter
    // https rule.
    private var pageLoaded = false
    // Uptime of the last ACTION_UP; it starts at 0, so before any tap wasTappedRecently is true
    // only while uptime itself is within TAP_WINDOW_MS.
    private var lastTapMillis = 0L
    // Set only by stopListening; once true, messages, navigations, resizes and touches are
    // ignored.
    private var finished = false
    private var released = false
    // Start of the current fixed one-second rate window, together with the count of messages taken
    // in it.
    private var messageWindowStart = 0L
    private var messagesInWindow = 0
    // The posted gap timer and the expectedSeq it was scheduled for, so the timer is not restarted
    // while the sequencer waits on the same seq.
    private var gapTimeout: Runnable? = null
    private var gapTimeoutSeq = 0

    // Posted read-timeout tasks, kept so that they can be cancelled when listening stops.
    private val pendingReads = mutableSetOf<Runnable>()

    // The callback checks finished again, because events already queued in the sequencer may be
    // released after finish.
    private val sequencer = VpaidEventSequencer<Pair<String, JSONObject>> { (name, payload) ->
        if (!finished) events.onMessage(name, payload)
    }

    /** The HTML that starts the creative. Built from [VPAID_TEMPLATE_ASSET] and [VPAID_SHIM_FILE]. */
    private fun createPageHtml(): String {
        // A missing or blank shim throws IllegalStateException here, which load catches and
        // reports as onLoadFailed("IllegalStateException").
        val shim = RenlaRixAssetManager.getSpecificAssetContentSync(VPAID_SHIM_FILE, context).orEmpty()
        check(shim.isNotBlank()) { "$VPAID_SHIM_FILE is missing" }
        // Without an OMID config the session-client placeholder becomes an empty string and the
        // OMID config placeholder becomes the JS literal null.
        val sessionClient = omid?.let { "<script>${readAsset(OMID_SESSION_CLIENT_ASSET)}</script>" }
        // JSONObject.quote turns the URL into a JS string literal, and "</" becomes "<\/" so that
        // no value can close the surrounding script tag early.
        val placeholders = mapOf(
            "VPAID_SESSION_CLIENT" to (sessionClient ?: ""),
            "VPAID_SHIM" to shim,
            "VPAID_SCRIPT_URL" to JSONObject.quote(scriptUrl).replace("</", "<\\/"),
            "VPAID_OMID_CONFIG" to (omid?.toJson()?.toString()?.replace("</", "<\\/") ?: "null"),
        )
        // A placeholder with no entry in the map is kept verbatim, e.g. "{VPAID_OTHER}" stays as
        // written.
        val html = readAsset(VPAID_TEMPLATE_ASSET).replace(PLACEHOLDER) { match ->
            placeholders[match.groupValues[1]] ?: match.value
        }
        // The optional injectServiceScript gets the finished HTML last; without it the HTML is
        // returned unchanged.
        return omid?.injectServiceScript?.invoke(html) ?: html
    }

    private fun show(page: Result<String>) {
        try {
            // getOrThrow rethrows a build failure, so build errors and WebView creation errors
            // share the catch below.
            val html = page.getOrThrow()
            val view = createWebView()
            webView = view
            // Loading under BASE_URL gives the page that origin, so its bridge requests go to the
            // intercepted origin.
            MobileFuseNetworkBridge.webviewLoadDataWithBaseURL(view, "$BASE_URL/vpaid/", html, "text/html", "UTF-8", null)
            events.onViewCreated(view)
        } catch (t: Throwable) {
            StabilityHelper.logException(this, t)
            // Cleans up a view that was already assigned before the failure; if no view was
            // assigned it returns at once.
            releaseWebView()
            events.onLoadFailed(t.javaClass.simpleName)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun createWebView(): VpaidWebView = VpaidWebView(context).apply {
        with(settings) {
            javaScriptEnabled = true
            allowContentAccess = false
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            // Lets the creative autoplay; finish sets this back to true to block further playback.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        setBackgroundColor(Color.BLACK)
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // After finish every touch is consumed, so the creative gets none; before that, ACTION_UP
        // records the tap time that permits navigation.
        setOnTouchListener { _, event ->
            if (finished) return@setOnTouchListener true
            if (event.action == MotionEvent.ACTION_UP) lastTapMillis = SystemClock.uptimeMillis()
            false
        }
        // Only a real size change on a loaded, unfinished page sends "resize" with the view's
        // width and height in pixels.
        addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (pageLoaded && !finished && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                command("resize", width, height)
            }
        }
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                pageLoaded = true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                BrandSafetyUtils.onWebViewPageStarted("com.renlarix", view, url)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                CreativeInfoManager.onResourceLoaded("com.renlarix", view, url)
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                BrandSafetyUtils.onWebViewReceivedError("com.renlarix", view, errorCode, description, failingUrl)
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                Logger.d("RenlaRix|SafeDK: Execution> Lcom/renlarix/sdk/vpaid/VpaidWebPage\$createWebView\$\$inlined\$apply\$lambda\$3;->shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Landroid/webkit/WebResourceResponse;")
                // A null from interceptRequest lets the WebView fetch the resource normally; any
                // response is passed through the imported monitoring hook first.
                return CreativeInfoManager.onWebViewResponseWithHeaders(
                    "com.renlarix", view, request, interceptRequest(request?.url)
                )
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                Logger.d("RenlaRix|SafeDK: Execution> Lcom/renlarix/sdk/vpaid/VpaidWebPage\$createWebView\$\$inlined\$apply\$lambda\$3;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z")
                // A null request counts as a main-frame navigation, so it is always blocked.
                val result = handleNavigation(request?.url?.toString(), request == null || request.isForMainFrame)
                BrandSafetyUtils.onShouldOverrideUrlLoading("com.renlarix", view, request, result)
                return result
            }

            // Returning true keeps the app process alive after the renderer dies. Only the current
            // view is released, without stopping media first, because its page can no longer run
            // JS.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                if (view != null) {
                    try {
                        if (view == webView) {
                            releaseWebView(releasing = false)
                            events.onGone()
                        }
                    } catch (e: Throwable) {
                        StabilityHelper.logException("[Automatically caught]", e)
                    }
                }
                return true
            }
        }
        webChromeClient = object : WebChromeClient() {}
    }

    // Does nothing while there is no view, so a callback may never run; read relies on its timeout
    // for that case.
    private fun js(script: String, callback: ((String?) -> Unit)? = null) {
        try {
            webView?.evaluateJavascript(script) { value ->
                try {
                    callback?.invoke(value)
                } catch (e: Throwable) {
                    StabilityHelper.logException("[Automatically caught]", e)
                }
            }
        } catch (e: Throwable) {
            StabilityHelper.logException("[Automatically caught]", e)
        }
    }

    override fun callJs(script: String) {
        js(script)
    }

    override fun command(name: String, vararg args: Any) {
        // For example, command("resize", 320, 480) runs
        // window.mfvpaid&&mfvpaid.command("resize",[320,480]), which does nothing if the shim has
        // not defined mfvpaid.
        js("window.mfvpaid&&mfvpaid.command(${JSONObject.quote(name)},${JSONArray(args.toList())})")
    }

    // Answers at most once: with the JS result, or with null after READ_TIMEOUT_MS; the answered
    // flag turns the later of the two into a no-op.
    override fun read(property: String, callback: (String?) -> Unit) {
        var answered = false
        var timeout: Runnable? = null
        fun respond(value: String?) {
            if (answered) return
            answered = true
            timeout?.let { globalHandler.removeCallbacks(it) }
            // Removes the task from pendingReads so the set holds only reads still waiting.
            pendingReads.remove(timeout)
            callback(value)
        }
        val script = "window.mfvpaid?mfvpaid.read(${JSONObject.quote(property)}):null"
        // The timeout is stored before posting so that respond can cancel it if the JS answer
        // comes first.
        val readTimeout = Runnable { respond(null) }.also { timeout = it }
        pendingReads += readTimeout
        globalHandler.postDelayed(readTimeout, READ_TIMEOUT_MS)
        // evaluateJavascript returns JSON text, so "null" becomes null and other values stay
        // encoded, e.g. a string arrives quoted. After stopListening cancels the timeout, only
        // this path can still answer.
        js(script) { value -> respond(value.takeUnless { it == "null" }) }
    }

    /** Stops the creative's media; the view stays until [release] is called. */
    override fun finish() {
        // Repeated calls are no-ops; stopListening runs first so no event follows the media stop.
        if (finished) return
        stopListening()
        webView?.let { js(STOP_MEDIA_JS) }
        try {
            webView?.settings?.mediaPlaybackRequiresUserGesture = true
        } catch (e: Throwable) {
            StabilityHelper.logException("[Automatically caught]", e)
        }
    }

    override fun release() {
        // Set before anything else, so a page that load has not yet shown is never shown.
        released = true
        stopListening()
        // Calling release again is harmless, because releaseWebView returns early once the view is
        // null.
        releaseWebView()
    }

    override val view: WebView? get() = webView

    /**
     * Builds the host page in the background, then shows it on the main thread. A build failure
     * surfaces through [VpaidChannel.Events.onLoadFailed].
     */
    override fun load() = runInBackground {
        // runCatching also captures asset read failures, which show then reports through
        // onLoadFailed.
        val page = runCatching { createPageHtml() }
        globalHandler.post {
            if (!released) show(page)
        }
    }

    // For example, a tap at 5000 ms checked at 5800 ms gives 800 ≤ 1000, which is true; checked at
    // 6001 ms it is false.
    override fun wasTappedRecently(): Boolean =
        SystemClock.uptimeMillis() - lastTapMillis <= TAP_WINDOW_MS

    /**
     * Returns true to block the load. Before the page has loaded subframes may load anything,
     * afterwards only https. Main-frame navigations are always blocked, and forwarded to the player
     * when they follow a recent tap.
     */
    private fun handleNavigation(url: String?, isMainFrame: Boolean): Boolean {
        try {
            if (!isMainFrame) {
                return pageLoaded && (url == null || !url.startsWith("https://", ignoreCase = true))
            }
            // isHttpUrl must accept the URL, and the tap must fall within TAP_WINDOW_MS; otherwise
            // the navigation is only logged.
            if (!finished && pageLoaded && url != null && isHttpUrl(url) && wasTappedRecently()) {
                events.onNavigation(url)
            } else {
                logDebug(this, "Navigation without a tap blocked: $url", LOG_TAG)
            }
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
        }
        // Main-frame loads are blocked even when forwarded or after an exception, so the view
        // never leaves the creative page.
        return true
    }

    private fun interceptRequest(url: Uri?): WebResourceResponse? {
        url ?: return null
        return try {
            val value = url.toString()
            // Requests to other origins return null and go to the network as usual.
            if (!value.startsWith(BASE_URL)) return null
            // Any other path under BASE_URL also gets the empty response, without being processed.
            if (value.startsWith(BRIDGE_URL)) onBridgeRequest(url)
            // Requests to the bridge origin never reach the network.
            WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
            null
        }
    }

    private fun onBridgeRequest(url: Uri) {
        // Requests without "d" are ignored. Above MAX_MESSAGE_LENGTH (16384 characters) only the
        // seq is recovered, and a message without a readable seq is dropped silently.
        val message = url.getQueryParameter("d") ?: return
        if (message.length <= MAX_MESSAGE_LENGTH) {
            globalHandler.post {
                try {
                    onBridgeMessage(message)
                } catch (e: Throwable) {
                    StabilityHelper.logException("[Automatically caught]", e)
                }
            }
        } else {
            // Too long to parse; only the seq from its header is used.
            val seq = readSeq(message) ?: return
            // Handled on globalHandler like normal messages, so the sequencer is only touched from
            // there.
            globalHandler.post {
                try {
                    onOversizedMessage(seq)
                } catch (e: Throwable) {
                    StabilityHelper.logException("[Automatically caught]", e)
                }
            }
        }
    }

    private fun onBridgeMessage(raw: String) {
        // The rate check comes before parsing, so a flood costs no JSON parsing except for short
        // lifecycle events.
        if (finished) return
        if (!acceptRate()) return onMessageOverRate(raw)
        val json = try {
            JSONObject(raw)
        } catch (e: JSONException) {
            // A broken message must never block the sequence, so the seq prefix is recovered instead.
            readSeq(raw)?.let(::dropEvent)
            // A message with no seq in its first HEADER_LENGTH characters is ignored with no drop.
            return
        }
        // A missing seq is passed on as -1.
        val seq = json.optInt("seq", -1)
        val name = json.optString("event")
        // Unknown names are dropped by seq, so their slot does not stall later events.
        if (name !in KNOWN_EVENTS) return dropEvent(seq)
        acceptEvent(seq, name, json)
    }

    /** Drops a message that was too long to parse. */
    private fun onOversizedMessage(seq: Int) {
        if (finished) return
        dropEvent(seq)
    }

    /**
     * Handles a message over the rate limit: only short lifecycle events are accepted, everything
     * else is dropped.
     */
    private fun onMessageOverRate(raw: String) {
        // Without a seq in the header the message is ignored entirely.
        val seq = readSeq(raw) ?: return
        val name = readEvent(raw)
        // For example, over the rate an "AdLog" message is dropped, and so is a 3000-character
        // "AdStarted" message, since 3000 > 2048.
        if (name !in LIFECYCLE_EVENTS || raw.length > MAX_OVER_RATE_LENGTH) return dropEvent(seq)
        val json = try {
            JSONObject(raw)
        } catch (e: JSONException) {
            return dropEvent(seq)
        }
        // name is non-null here because null is not in LIFECYCLE_EVENTS.
        acceptEvent(seq, name!!, json)
    }

    /** Tells the sequencer to skip [seq]. */
    private fun dropEvent(seq: Int) {
        sequencer.dropEvent(seq)
        updateGapTimeout()
    }

    private fun acceptEvent(seq: Int, name: String, json: JSONObject) {
        // A missing or non-object "payload" becomes an empty JSONObject.
        sequencer.acceptEvent(seq, name to (json.optJSONObject("payload") ?: JSONObject()))
        updateGapTimeout()
    }

    private fun acceptRate(): Boolean {
        val now = SystemClock.uptimeMillis()
        // Fixed windows: with a window starting at 10000 ms, the 201st message at 10500 ms is
        // rejected, and at 11000 ms the count restarts.
        if (now - messageWindowStart >= 1000) {
            messageWindowStart = now
            messagesInWindow = 0
        }
        return ++messagesInWindow <= MAX_MESSAGES_PER_SECOND
    }

    private fun updateGapTimeout() {
        if (finished || !sequencer.hasPendingEvents()) return cancelGapTimeout()
        // Keeps a running timer while the same seq is awaited, so a steady stream of later events
        // cannot push the deadline back; a new expectedSeq restarts the 250 ms clock.
        if (gapTimeout != null && gapTimeoutSeq == sequencer.expectedSeq) return
        cancelGapTimeout()
        scheduleGapTimeout()
    }

    private fun scheduleGapTimeout() {
        gapTimeoutSeq = sequencer.expectedSeq
        val task = Runnable {
            try {
                onGapTimeout()
            } catch (e: Throwable) {
                StabilityHelper.logException("[Automatically caught]", e)
            }
        }
        gapTimeout = task
        globalHandler.postDelayed(task, SEQUENCE_GAP_TIMEOUT_MS)
    }

    private fun onGapTimeout() {
        // Cleared first so that updateGapTimeout schedules a fresh timer if events are still
        // pending.
        gapTimeout = null
        sequencer.skipMissingEvent()
        updateGapTimeout()
    }

    private fun cancelGapTimeout() {
        gapTimeout?.let(globalHandler::removeCallbacks)
        gapTimeout = null
    }

    private fun stopListening() {
        finished = true
        // Cancelled reads never call back unless their JS result still arrives.
        pendingReads.forEach(globalHandler::removeCallbacks)
        pendingReads.clear()
        cancelGapTimeout()
    }

    private fun readAsset(name: String): String = assetCache.getOrPut(name) {
        // A failure to open the asset propagates to createPageHtml and from there to onLoadFailed.
        BufferedReader(InputStreamReader(context.assets.open(name), Charsets.UTF_8), 8192).use { it.readText() }
    }

    /** Detaches and destroys the view, optionally stopping its media first. */
    private fun releaseWebView(releasing: Boolean = true) {
        val webView = webView ?: return
        // Cleared before teardown so callbacks comparing against webView ignore this view and
        // later calls return early.
        this.webView = null
        // false only from onRenderProcessGone, where no JS can run.
        if (releasing) {
            try {
                webView.evaluateJavascript(STOP_MEDIA_JS, null)
                webView.onPause()
            } catch (e: Throwable) {
                StabilityHelper.logException("[Automatically caught]", e)
            }
        }
        try {
            (webView.parent as? ViewGroup)?.removeView(webView)
            if (omid != null) {
                // With OMID the view is released later by the OMID releaser.
                OmidWebViewReleaser.scheduleWebViewRelease(webView)
            } else {
                // Without OMID the view is stopped and destroyed at once; it is already detached
                // from its parent.
                webView.stopLoading()
                webView.webChromeClient = null
                webView.destroy()
            }
        } catch (e: Throwable) {
            StabilityHelper.logException("[Automatically caught]", e)
        }
    }

    /** WebView that reports its visibility changes to [events]. */
    private inner class VpaidWebView(context: Context) : WebView(context) {

        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, visibility)
            try {
                // Reports only while this is the current view, so a released view stays silent.
                if (webView === this) events.onVisibilityChanged(this, changedView)
            } catch (e: Throwable) {
                StabilityHelper.logException("[Automatically caught]", e)
            }
        }

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // Passes every touch to the imported touch-detection hook before normal dispatch.
            DetectTouchUtils.viewOnTouch("com.renlarix", this, event)
            return super.dispatchTouchEvent(event)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    companion object {
        /** Everything under this origin is handled by [interceptRequest]. */
        private const val BASE_URL = "https://sdk-webview.example"
        /**
         * Only URLs starting with this prefix reach onBridgeRequest.
         */
        private const val BRIDGE_URL = "$BASE_URL/vpaid/event"
        private const val LOG_TAG = "VPAID"

        const val TAP_WINDOW_MS = 1000L
        const val READ_TIMEOUT_MS = 2000L
        const val MAX_MESSAGES_PER_SECOND = 200
        const val MAX_MESSAGE_LENGTH = 16 * 1024
        private const val MAX_OVER_RATE_LENGTH = 2 * 1024
        // A gap in the seq sequence closes on its own after this long, instead of blocking forever.
        const val SEQUENCE_GAP_TIMEOUT_MS = 250L
        private const val VPAID_TEMPLATE_ASSET = "renlarix/vpaid_template.html"
        private const val VPAID_SHIM_FILE = "vpaid.js"
        private const val OMID_SESSION_CLIENT_ASSET = "renlarix/omid-session-client-v1.js"
        /**
         * For example, "{VPAID_SHIM}" captures VPAID_SHIM; only capitals and underscores after
         * "VPAID_" match.
         */
        private val PLACEHOLDER = Regex("""\{(VPAID_[A-Z_]+)\}""")
        // Pauses all media in the page and its frames and blocks any further playback.
        private const val STOP_MEDIA_JS =
            "(function stopMedia(win) {\n" +
                "    try {\n" +
                "        var stop = function (media) {\n" +
                "            try { media.autoplay = false; media.pause(); } catch (e) {}\n" +
                "        };\n" +
                "        win.document.querySelectorAll('video,audio').forEach(stop);\n" +
                "        win.document.addEventListener('play', function (e) { stop(e.target); }, true);\n" +
                "        win.HTMLMediaElement.prototype.play = function () {\n" +
                "            return Promise.reject(new win.DOMException('finished', 'NotAllowedError'));\n" +
                "        };\n" +
                "        for (var i = 0; i < win.frames.length; i++) {\n" +
                "            stopMedia(win.frames[i]);\n" +
                "        }\n" +
                "    } catch (e) {}\n" +
                "})(window);"
        /**
         * Matches only compact JSON with no space after the colon, e.g. "seq":12; "seq": 12 gives
         * no match.
         */
        private val SEQ_FIELD = Regex("\"seq\":(\\d+)")
        private val EVENT_FIELD = Regex("\"event\":\"(\\w+)\"")
        /**
         * Both seq and event must start within the first 80 characters of a message to be found
         * without parsing.
         */
        private const val HEADER_LENGTH = 80
        private const val NOT_IMPLEMENTED = -2.0

        // The asset files are read once per process, not once per view.
        @VisibleForTesting
        internal val assetCache = ConcurrentHashMap<String, String>()

        /** Events still accepted over the rate limit when their message is short enough. */
        private val LIFECYCLE_EVENTS = setOf(
            "Ready", "LoadFailed", "Handshake", "HandshakeFailed", "AdLoaded", "AdStarted", "AdStopped",
            "AdSkipped", "AdImpression", "AdVideoStart", "AdVideoFirstQuartile", "AdVideoMidpoint",
            "AdVideoThirdQuartile", "AdVideoComplete", "AdPaused", "AdPlaying", "AdUserClose", "AdError",
        )

        /**
         * Names outside this set are dropped by seq in onBridgeMessage.
         */
        private val KNOWN_EVENTS = LIFECYCLE_EVENTS + setOf(
            "AdSkippableStateChange", "AdSizeChange", "AdLinearChange", "AdDurationChange",
            "AdExpandedChange", "AdRemainingTimeChange", "AdVolumeChange", "AdClickThru",
            "AdInteraction", "AdUserAcceptInvitation", "AdUserMinimize", "AdLog",
        )

        /**
         * Serialised into the page as the VPAID_OMID_CONFIG placeholder, with one object per
         * verification script.
         */
        private fun VpaidOmidConfig.toJson(): JSONObject = JSONObject()
            .put("partner", partnerName)
            .put("version", partnerVersion)
            .put("verifications", JSONArray(verifications.map { script ->
                JSONObject().put("url", script.url).put("vendor", script.vendorKey).put("params", script.parameters)
            }))

        /** The event name, read from the first [HEADER_LENGTH] characters like [readSeq]. */
        private fun readEvent(raw: String): String? =
            EVENT_FIELD.find(raw.take(HEADER_LENGTH))?.groupValues?.get(1)

        /** The seq, read from the first [HEADER_LENGTH] characters without parsing the JSON. */
        private fun readSeq(raw: String): Int? =
            SEQ_FIELD.find(raw.take(HEADER_LENGTH))?.groupValues?.get(1)?.toIntOrNull()
    }
}
