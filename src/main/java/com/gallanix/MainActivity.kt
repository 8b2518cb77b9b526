/*
 * Hosts the React Native root component that JS registers as "Gallanix".
 */
package com.gallanix

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "Gallanix"
}
