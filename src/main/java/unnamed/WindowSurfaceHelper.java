/*
 * Static wrappers that create an empty WindowInsets.Builder, mark a SurfaceControl under
 * construction as not opaque, and set a surface's z-layer to 1000 in a transaction.
 */
package unnamed;

import android.view.SurfaceControl;
import android.view.WindowInsets;

/**
 * Small helpers around {@link WindowInsets} and {@link SurfaceControl}.
 */
public abstract class WindowSurfaceHelper {

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setNotOpaque(SurfaceControl.Builder scb) {
        scb.setOpaque(false);
    }

    public static void setLayer(SurfaceControl.Transaction st, SurfaceControl surfaceControl) {
        st.setLayer(surfaceControl, 1000);
    }

}
