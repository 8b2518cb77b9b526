/*
 * Checks three overloads of m under Robolectric. A request built from AUDIOFOCUS_GAIN_TRANSIENT
 * must keep that gain, one built from an existing request must carry the same gain, and the call
 * with a View must return non-null.
 */
package org.webrtc

import android.media.AudioManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RenderSynchronizerOutlineTest {
  @Test
  fun buildsFocusRequestsAndMagnifier() {
    val request = `RenderSynchronizer$$ExternalSyntheticApiModelOutline0`.m(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.focusGain)
    val copy = `RenderSynchronizer$$ExternalSyntheticApiModelOutline0`.m(request).build()
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, copy.focusGain)
    assertNotNull(`RenderSynchronizer$$ExternalSyntheticApiModelOutline0`.m(View(RuntimeEnvironment.getApplication())))
  }
}
