// Stand-in for GeckoView, the browser engine: a built-in extension and its native messaging.
package org.mozilla.geckoview

import org.json.JSONObject

class WebExtension {
  // Only a background script's messages reach this delegate; the bundled extension has none,
  // and its content script's go to the session's delegate.
  fun setMessageDelegate(delegate: MessageDelegate?, nativeApp: String) {}

  interface MessageDelegate {
    fun onMessage(nativeApp: String, message: Any, sender: MessageSender): GeckoResult<Any>? = null

    fun onConnect(port: Port) {}
  }

  interface PortDelegate {
    fun onPortMessage(message: Any, port: Port) {}

    fun onDisconnect(port: Port) {}
  }

  class MessageSender

  class Port {
    // What the native side posted, for the page's side to read.
    val received = mutableListOf<JSONObject>()
    private var delegate: PortDelegate? = null

    fun setDelegate(delegate: PortDelegate?) {
      this.delegate = delegate
    }

    fun postMessage(message: JSONObject) {
      received += message
    }

    // The page's side: its content script posting a message to the app.
    fun postFromPage(message: Any) {
      delegate?.onPortMessage(message, this)
    }
  }
}
