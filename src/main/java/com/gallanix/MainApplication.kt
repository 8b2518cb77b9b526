/*
 * Starts the app process. It initialises SoLoader when the app is created, and gives React Native
 * a host that runs the JS entry module "index" with the standard main package plus GrestPackage.
 */
package com.gallanix

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {
  // No autolinking in this build: the packages are listed here.
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), GrestPackage())

      override fun getJSMainModuleName(): String = "index"

      // With developer support off, the JS bundle is loaded from the app instead of a development
      // server.
      override fun getUseDeveloperSupport(): Boolean = false
    }

  override fun onCreate() {
    super.onCreate()
    // React Native's native libraries must be loadable before any React code runs, so this has to
    // come right after super.onCreate.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
