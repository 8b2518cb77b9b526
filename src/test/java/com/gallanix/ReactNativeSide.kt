package com.gallanix

import android.os.Looper
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.io.Closeable
import java.lang.reflect.Proxy
import org.mozilla.geckoview.GeckoView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.mockito.Mockito

/**
 * Does the part of React Native's runtime that cannot run here: it takes the packages from
 * MainApplication's host, makes the bridge context, answers the native maps, records each event
 * that reaches the JS side and each promise's result, and makes views as the UIManager does.
 */
class ReactNativeSide : Closeable {
  val app = RuntimeEnvironment.getApplication()
  private val nativeMaps = Mockito.mockStatic(Arguments::class.java).apply {
    `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
  }

  /** Each event that reached JS: its name and payload. */
  val events = mutableListOf<Pair<String, WritableMap?>>()
  private val eventEmitter = object : RCTEventEmitter {
    override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
      events += eventName to event
    }

    override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
  }
  val context = object : BridgeReactContext(app) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = eventEmitter as T
  }

  @Suppress("UNCHECKED_CAST")
  val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
    .apply { isAccessible = true }
    .invoke(MainApplication().reactNativeHost) as List<ReactPackage>
  private val grestPackage = packages.filterIsInstance<GrestPackage>().single()
  val notifications = grestPackage.createNativeModules(context).single() as GrestNotificationModule
  val viewManager = grestPackage.createViewManagers(context).single() as GrestGeckoViewManager

  /** A promise that records how it settled, as "resolve" or "reject", with the first argument. */
  fun promise(results: MutableList<Pair<String, Any?>>): Promise =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      results += method.name to args?.firstOrNull()
      null
    } as Promise

  /** Makes a view as the UIManager does, sets its props through their @ReactProp setters and lets its page load. */
  fun createView(tag: Int, uri: String?, injectedJavaScript: String? = null): GeckoView =
    viewManager.createView(tag, ThemedReactContext(context, app), null, null, null).also {
      viewManager.setInjectedJavaScript(it, injectedJavaScript)
      viewManager.setSource(it, JavaOnlyMap.of("uri", uri))
      runMainThread()
    }

  fun runMainThread() = shadowOf(Looper.getMainLooper()).idle()

  override fun close() = nativeMaps.close()
}
