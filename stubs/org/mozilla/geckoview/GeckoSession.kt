// Stand-in for GeckoView, the browser engine: a session that runs each page's course through its
// delegates, the bundled content script connecting to the app, and loads nothing from the network.
package org.mozilla.geckoview

import android.os.Handler
import android.os.Looper

class GeckoSession {
  var navigationDelegate: NavigationDelegate? = null
  var progressDelegate: ProgressDelegate? = null
  val webExtensionController = SessionController()
  private var runtime: GeckoRuntime? = null
  private val history = mutableListOf<String>()
  private val mainThread = Handler(Looper.getMainLooper())
  val isOpen get() = runtime != null

  fun open(runtime: GeckoRuntime) {
    this.runtime = runtime
  }

  fun close() {
    runtime = null
  }

  fun loadUri(uri: String) {
    if (runtime == null) return
    // A URI that differs from the current one only in its fragment navigates within the page.
    val inPage = '#' in uri && history.lastOrNull()?.substringBefore('#') == uri.substringBefore('#')
    history += uri
    runPage(inPage)
  }

  fun goBack() {
    if (history.size < 2) return
    history.removeAt(history.lastIndex)
    runPage()
  }

  // As the engine does, the page's course runs later on the main thread.
  // An in-page navigation changes only the location.
  private fun runPage(inPage: Boolean = false) {
    val url = history.last()
    val canGoBack = history.size > 1
    mainThread.post {
      if (!inPage) progressDelegate?.onPageStart(this, url)
      navigationDelegate?.onLocationChange(this, url, mutableListOf(), false)
      navigationDelegate?.onCanGoBack(this, canGoBack)
      if (inPage) return@post
      webExtensionController.connectContentScript()
      progressDelegate?.onPageStop(this, true)
    }
  }

  class SessionController {
    private val delegates = mutableMapOf<String, WebExtension.MessageDelegate>()

    // The port that the current page's content script connected, for the page's side.
    var port: WebExtension.Port? = null
      private set

    fun setMessageDelegate(extension: WebExtension, delegate: WebExtension.MessageDelegate, nativeApp: String) {
      delegates[nativeApp] = delegate
    }

    internal fun connectContentScript() {
      for (delegate in delegates.values) port = WebExtension.Port().also(delegate::onConnect)
    }

    // The page's side: its content script sending one message to the app.
    fun sendFromPage(nativeApp: String, message: Any) {
      delegates[nativeApp]?.onMessage(nativeApp, message, WebExtension.MessageSender())
    }
  }

  interface NavigationDelegate {
    fun onLocationChange(session: GeckoSession, url: String?, perms: MutableList<PermissionDelegate.ContentPermission>, hasUserGesture: Boolean) {}

    fun onCanGoBack(session: GeckoSession, value: Boolean) {}
  }

  interface ProgressDelegate {
    fun onPageStart(session: GeckoSession, url: String) {}

    fun onPageStop(session: GeckoSession, success: Boolean) {}
  }

  interface PermissionDelegate {
    class ContentPermission
  }
}
