/*
 * Registers this app's native parts with React Native: one notification module and one view
 * manager that makes GeckoView instances, both built from the context React Native passes in.
 */
package com.gallanix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class GrestPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(GrestNotificationModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(GrestGeckoViewManager(reactContext))
}
