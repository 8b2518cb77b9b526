// Stand-in for GeckoView, the browser engine: the process's one runtime and its built-in
// extensions, read from the app's assets.
package org.mozilla.geckoview

import android.content.Context
import org.json.JSONObject

class GeckoRuntime private constructor(context: Context) {
  val webExtensionController = WebExtensionController(context)

  companion object {
    private var default: GeckoRuntime? = null

    fun getDefault(context: Context): GeckoRuntime =
      default ?: GeckoRuntime(context).also { default = it }
  }
}

class WebExtensionController(private val context: Context) {
  // Completes with the extension whose manifest.json lies in the assets folder that the
  // location names, or with an error when it is missing or its gecko id is another.
  fun ensureBuiltIn(location: String, id: String): GeckoResult<WebExtension> = try {
    val path = location.removePrefix("resource://android/assets/").trimEnd('/') + "/manifest.json"
    val manifest = JSONObject(context.assets.open(path).bufferedReader().use { it.readText() })
    val geckoId = manifest.getJSONObject("browser_specific_settings").getJSONObject("gecko").getString("id")
    require(id == geckoId) { "$location holds $geckoId, not $id" }
    GeckoResult(WebExtension(), null)
  } catch (e: Exception) {
    GeckoResult(null, e)
  }
}
