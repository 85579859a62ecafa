/*
 * Thin static wrappers over WindowInsets corner queries and surface transactions. Corner positions
 * 0 to 3 run clockwise from top-left, and getRoundedCorner returns null where that corner is not
 * rounded, so callers must handle null.
 */
package unnamed;

import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class WindowInsetsHelper {

    public static RoundedCorner getTopLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(0);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(1);
    }

    public static RoundedCorner getBottomRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(2);
    }

    public static RoundedCorner getBottomLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(3);
    }

    public static void applyTransaction(AttachedSurfaceControl control,
                                        SurfaceControl.Transaction transaction) {
        // The transaction is applied together with the next frame drawn for this surface, not
        // immediately.
        control.applyTransactionOnDraw(transaction);
    }
}
