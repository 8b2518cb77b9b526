// Stand-in for GeckoView, the browser engine, which no registry here serves: a view that holds its
// session and renders nothing.
package org.mozilla.geckoview

import android.content.Context
import android.widget.FrameLayout

class GeckoView(context: Context) : FrameLayout(context) {
  var session: GeckoSession? = null
}
