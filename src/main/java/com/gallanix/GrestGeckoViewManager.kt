package com.gallanix

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.json.JSONObject
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtension

/**
 * React Native ViewManager wrapping Mozilla GeckoView.
 *
 * Provides WebView-style JS-side props:
 *   - source: { uri }
 *   - injectedJavaScript: string  (runs after page load via the extension channel)
 *
 * Bridge plumbing (inbound messages) flows through the `grestBridge`
 * WebExtension, which is loaded once on first view creation. Messages
 * received from it for this GeckoView's session are emitted as the
 * `onMessage` RN event.
 */
class GrestGeckoViewManager(private val reactContext: ReactApplicationContext) :
    SimpleViewManager<GeckoView>() {

    override fun getName(): String = "GrestGeckoView"

    companion object {
        private const val NATIVE_APP_ID = "grestBridge"
        private const val EXT_ID = "bridge@app.example"
        private const val EXT_LOCATION = "resource://android/assets/messaging/"
        // Int key used by `View.setTag/getTag` so we can stash
        // the per-view holder without colliding with library tags.
        private const val HOLDER_TAG = 1735550323
        // One GeckoRuntime per process; multiple sessions share it.
        // Created lazily on first view creation.
        private var runtime: GeckoRuntime? = null
        // Single shared WebExtension instance for the bridge. Loaded
        // on first GeckoView creation and cached once the install succeeds.
        private var bridgeExt: WebExtension? = null
    }

    // Per-view holder. We don't touch GeckoView directly from JS — instead
    // we hang mutable props and the session here.
    inner class SessionHolder(private val view: GeckoView, private val session: GeckoSession) {
        var port: WebExtension.Port? = null
        var injectedJs: String? = null
        var currentUrl: String = ""
        var canGoBack: Boolean = false
        var loading: Boolean = false

        val navigationDelegate = object : GeckoSession.NavigationDelegate {
            override fun onLocationChange(session: GeckoSession, url: String?, perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>, hasUserGesture: Boolean) {
                // A null URL keeps the previous one.
                url?.let { currentUrl = it }
                // An in-page navigation has no page start or stop, so the loading state stays.
                emitLoading(loading)
            }

            override fun onCanGoBack(session: GeckoSession, value: Boolean) {
                canGoBack = value
            }
        }

        val progressDelegate = object : GeckoSession.ProgressDelegate {
            override fun onPageStart(session: GeckoSession, url: String) {
                currentUrl = url
                emitLoading(true)
            }

            override fun onPageStop(session: GeckoSession, success: Boolean) {
                // Inject the post-load JS once the page settles.
                injectedJs?.let { injectIntoPage(it) }
                emitLoading(false)
            }
        }

        fun loadUri(uri: String) {
            currentUrl = uri
            // currentUrl is updated even when the view has no session and nothing loads.
            view.session?.loadUri(uri)
        }

        fun goBack() { view.session?.goBack() }
        fun canGoBack() = canGoBack

        private fun emit(name: String, payload: WritableMap) {
            reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, name, payload)
        }

        fun emitLoading(loading: Boolean) {
            this.loading = loading
            val payload = Arguments.createMap().apply {
                putBoolean("loading", loading)
                putBoolean("canGoBack", canGoBack)
                // Forward the current page URL.
                putString("url", currentUrl)
            }
            emit("onLoadingChange", payload)
        }

        fun handleBridgePayload(message: Any?) {
            // Diagnostic: log raw class + value with no parse.
            Log.i("GrestGecko", "handleBridgePayload got: ${message?.javaClass?.simpleName} = ${message.toString().take(160)}")
            try {
                // A JSONObject with a "data" field is unwrapped; without one its whole JSON text
                // is forwarded.
                val raw = when (message) {
                    is JSONObject -> message.optString("data", message.toString())
                    is String -> message
                    else -> message?.toString() ?: ""
                }
                // Empty payloads, including a null message, never reach JS.
                if (raw.isEmpty()) {
                    return
                }
                val payload = Arguments.createMap().apply {
                    putString("data", raw)
                }
                emit("onMessage", payload)
                Log.i("GrestGecko", "emitted onMessage to RN")
            } catch (e: Throwable) {
                Log.w("GrestGecko", "handleBridgePayload err: ${e.message}")
            }
        }

        fun attachExtension(ext: WebExtension) {
            Log.i("GrestGecko", "attachExtension: registering delegates")
            val delegate = object : WebExtension.MessageDelegate {
                override fun onMessage(nativeApp: String, message: Any, sender: WebExtension.MessageSender): GeckoResult<Any>? {
                    Log.i("GrestGecko", "onMessage fired from $nativeApp")
                    handleBridgePayload(message)
                    // Returning null sends no reply to the sender.
                    return null
                }

                override fun onConnect(p: WebExtension.Port) {
                    // Only the most recently connected port is kept, and injection goes there.
                    port = p
                    p.setDelegate(object : WebExtension.PortDelegate {
                        override fun onPortMessage(message: Any, p: WebExtension.Port) {
                            handleBridgePayload(message)
                        }

                        override fun onDisconnect(p: WebExtension.Port) {
                            // Only the port still held is cleared, so a late disconnect from an
                            // older port cannot drop a newer one.
                            if (port === p) port = null
                        }
                    })
                }
            }
            // Register on the extension AND on the session.
            ext.setMessageDelegate(delegate, NATIVE_APP_ID)
            try {
                // This may throw; then only the extension-level delegate set above stays
                // registered.
                session.webExtensionController.setMessageDelegate(ext, delegate, NATIVE_APP_ID)
            } catch (e: Throwable) {
                Log.w("GrestGecko", "session msg delegate failed: ${e.message}")
            }
        }

        fun injectIntoPage(js: String) {
            // With no port connected yet, the script is dropped for this page and errors are
            // swallowed.
            val p = port ?: return
            try {
                p.postMessage(JSONObject().put("injectJs", js))
            } catch (_: Throwable) {}
        }
    }

    // Loads the bridge extension once and hands it to the callback;
    // later calls reuse the cached instance.
    private fun ensureBridgeExtension(geckoRuntime: GeckoRuntime, cb: (WebExtension) -> Unit) {
        // A cached extension reaches the callback at once. Before the first install finishes, each
        // new view starts its own ensureBuiltIn and is attached only to its own result. On failure
        // or a null result the callback never runs, and a later view retries.
        bridgeExt?.let { cb(it); return }
        geckoRuntime.webExtensionController
            .ensureBuiltIn(EXT_LOCATION, EXT_ID)
            .accept({ ext ->
                if (ext != null) {
                    bridgeExt = ext
                    cb(ext)
                }
            }, { e ->
                Log.w("GrestGecko", "ext load failed: ${e?.message}")
            })
    }

    override fun createViewInstance(c: ThemedReactContext): GeckoView {
        val view = GeckoView(c)
        // Every view's session opens on this one runtime.
        val rt = runtime ?: GeckoRuntime.getDefault(c.applicationContext).also { runtime = it }
        val session = GeckoSession()
        val holder = SessionHolder(view, session)
        // The delegates are set before open and before the view gets the session, so no load can
        // run without them.
        session.navigationDelegate = holder.navigationDelegate
        session.progressDelegate = holder.progressDelegate
        session.open(rt)
        view.session = session
        // Props are applied only after createViewInstance returns, so the holder is already tagged
        // here. A view without it silently ignores source and injectedJavaScript.
        view.setTag(HOLDER_TAG, holder)

        ensureBridgeExtension(rt) { ext -> holder.attachExtension(ext) }
        return view
    }

    override fun onDropViewInstance(view: GeckoView) {
        // React Native dropped the view: close the session that createViewInstance opened.
        view.session?.close()
        super.onDropViewInstance(view)
    }

    @ReactProp(name = "source")
    fun setSource(view: GeckoView, source: ReadableMap?) {
        val uri = source?.getString("uri") ?: return
        (view.getTag(HOLDER_TAG) as? SessionHolder)?.loadUri(uri)
    }

    @ReactProp(name = "injectedJavaScript")
    fun setInjectedJavaScript(view: GeckoView, js: String?) {
        (view.getTag(HOLDER_TAG) as? SessionHolder)?.injectedJs = js
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return MapBuilder.of(
            "onMessage", MapBuilder.of("registrationName", "onMessage"),
            "onLoadingChange", MapBuilder.of("registrationName", "onLoadingChange"),
        )
    }
}
