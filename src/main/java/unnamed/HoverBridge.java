/*
 * Links a view to the handler that gets its hover events first.
 */
package unnamed;

import android.view.MotionEvent;

public final class HoverBridge {
    public Target view;

    /** Handles a motion event; true when it was taken. */
    public interface Target {
        boolean handleHoverEvent(MotionEvent event, boolean hover);
    }
}
