/*
 * Drives GrestGeckoViewManager through ReactNativeSide and checks what reaches JS and the page.
 * Each session runs a page's course in one posted main-thread task, so runMainThread must follow
 * each setSource before events are read. The page port exists only after a full page stop, and
 * dropping the view is expected to close its session.
 */
package com.gallanix

import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoView
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrestGeckoViewTest {
  private val reactNative = ReactNativeSide()

  @After
  fun close() = reactNative.close()

  /**
   * Throws if the view has no session or no page has finished loading, because the port is set
   * only when the content script connects at page stop.
   */
  private fun GeckoView.pagePort() = session!!.webExtensionController.port!!

  private fun eventsNamed(name: String) = reactNative.events.filter { it.first == name }.map { it.second }

  @Test
  fun sourceLoadsThePageAndReportsLoading() {
    val view = reactNative.createView(7, "https://example.com/")
    val loading = JavaOnlyMap.of("loading", true, "canGoBack", false, "url", "https://example.com/")
    val loaded = JavaOnlyMap.of("loading", false, "canGoBack", false, "url", "https://example.com/")
    // A first load is expected to give three onLoadingChange events: two with loading true, then
    // one with loading false.
    assertEquals(listOf(loading, loading, loaded), eventsNamed("onLoadingChange"))

    reactNative.viewManager.setSource(view, JavaOnlyMap.of("uri", "https://example.com/cart"))
    reactNative.runMainThread()
    assertEquals(JavaOnlyMap.of("loading", false, "canGoBack", true, "url", "https://example.com/cart"), eventsNamed("onLoadingChange").last())

    // Only the fragment differs from the current /cart, so the session treats this as in-page.
    // There is no page start or stop, and canGoBack stays true with three history entries.
    reactNative.viewManager.setSource(view, JavaOnlyMap.of("uri", "https://example.com/cart#reviews"))
    reactNative.runMainThread()
    assertEquals(JavaOnlyMap.of("loading", false, "canGoBack", true, "url", "https://example.com/cart#reviews"), eventsNamed("onLoadingChange").last())

    reactNative.viewManager.onDropViewInstance(view)
    assertFalse(view.session!!.isOpen)
  }

  @Test
  fun injectedJavaScriptReachesThePagePortOnceItStops() {
    val view = reactNative.createView(7, "https://example.com/", "go()")
    // The script is expected on the port exactly once, as a JSON object under injectJs, and a view
    // without one gets nothing.
    assertEquals(listOf(JSONObject().put("injectJs", "go()").toString()), view.pagePort().received.map { it.toString() })

    val plain = reactNative.createView(8, "https://example.com/")
    assertEquals(emptyList<JSONObject>(), plain.pagePort().received)
  }

  @Test
  fun pageMessagesReachJsAsOnMessage() {
    val view = reactNative.createView(7, "https://example.com/")
    val port = view.pagePort()
    port.postFromPage(JSONObject().put("data", "x"))
    port.postFromPage(JSONObject().put("total", 3))
    // The empty message is expected to give no onMessage event, and a JSON object without data is
    // expected to arrive as its string form.
    port.postFromPage("")
    // Goes through the session's message delegate registered under grestBridge, not through the
    // port, so that name must match what the manager registers.
    view.session!!.webExtensionController.sendFromPage("grestBridge", "by message")

    val texts = listOf("x", """{"total":3}""", "by message")
    assertEquals(texts.map { JavaOnlyMap.of("data", it) }, eventsNamed("onMessage"))
  }
}
