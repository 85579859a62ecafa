/*
 * Wraps platform WindowInsets for the compat layer. Visibility checks translate a compat type with
 * InsetsTypes.toApiType and ask WindowInsets.isVisible, and consumeInsets does nothing. Loading
 * the class converts WindowInsets.CONSUMED to the compat form, while the CONSUMED field itself is
 * always 0.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public class ApiInsetsCompat extends InsetsCompatBase {
    public static final int CONSUMED;

    static {
        CONSUMED = 0;
        InsetsCompat.toInsetsCompat(WindowInsets.CONSUMED);
    }

    public ApiInsetsCompat(InsetsCompat insetsCompat, WindowInsets windowInsets) {
        super(insetsCompat, windowInsets);
    }

    @Override
    public boolean isVisibleType(int type) {
        return this.windowInsets.isVisible(InsetsTypes.toApiType(type));
    }

    @Override
    public final void consumeInsets(View view) {
    }
}
