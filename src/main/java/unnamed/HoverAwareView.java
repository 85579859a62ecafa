/*
 * Gives a hover bridge's view the first chance at each hover event. When the bridge and its view
 * are both set and handleHoverEvent(motionEvent, true) returns true, the event counts as handled; otherwise the
 * base view's hover handling runs.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

public final class HoverAwareView extends HoverBaseView {
    public HoverBridge bridge;

    public HoverAwareView(Context context, int width, int height, int kind) {
        super(context, width, height, kind);
    }

    @Override
    public final boolean onHoverEvent(MotionEvent motionEvent) {
        HoverBridge hoverBridge = this.bridge;
        if (hoverBridge != null && hoverBridge.view != null && hoverBridge.view.handleHoverEvent(motionEvent, true)) {
            return true;
        }
        return super.onHoverEvent(motionEvent);
    }
}
