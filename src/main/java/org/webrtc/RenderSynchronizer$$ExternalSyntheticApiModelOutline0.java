/*
 * Static helpers that build Android API objects: audio focus request builders, either from a focus
 * gain value or seeded from an existing request, and a Magnifier bound to a view.
 */
package org.webrtc;

import android.media.AudioFocusRequest;
import android.view.View;
import android.widget.Magnifier;

public final /* synthetic */ class RenderSynchronizer$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static /* synthetic */ Magnifier m(View view) {
        return new Magnifier(view);
    }

    /**
     * These three no-argument methods have empty bodies and do nothing when called.
     */
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }
}
