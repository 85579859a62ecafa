/*
 * Stand-in for the device maker's sidecar library class, which no registry serves: a display
 * feature (a fold or hinge) and its rect on the screen.
 */
package androidx.window.sidecar;

import android.graphics.Rect;

public class SidecarDisplayFeature {
    private final Rect rect = new Rect();

    public Rect getRect() {
        return rect;
    }
}
