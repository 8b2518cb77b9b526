// Stand-in for GeckoView, the browser engine: a result that is complete when it is made.
package org.mozilla.geckoview

class GeckoResult<T>(private val value: T?, private val error: Throwable?) {
  fun accept(onValue: (T?) -> Unit, onError: (Throwable?) -> Unit) {
    if (error != null) onError(error) else onValue(value)
  }
}
