/*
 * A view of a given size and kind, the base of the UI engine's views.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public class HoverBaseView extends View {
    public final int width;
    public final int height;
    public final int kind;

    public HoverBaseView(Context context, int width, int height, int kind) {
        super(context);
        this.width = width;
        this.height = height;
        this.kind = kind;
    }
}
