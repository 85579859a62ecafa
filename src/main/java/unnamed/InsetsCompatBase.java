/*
 * The base of the compat window insets: the compat object and the platform insets it wraps.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class InsetsCompatBase {
    public final InsetsCompat insetsCompat;
    public final WindowInsets windowInsets;

    public InsetsCompatBase(InsetsCompat insetsCompat, WindowInsets windowInsets) {
        this.insetsCompat = insetsCompat;
        this.windowInsets = windowInsets;
    }

    public abstract boolean isVisibleType(int type);

    public abstract void consumeInsets(View view);
}
