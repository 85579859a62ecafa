/*
 * Wraps a display-feature check as a one-argument Transform, shared through NON_EMPTY_RECT; apply
 * casts its argument and returns the boxed result.
 */
package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

/**
 * Predicate: a display feature is kept when its rect has non-zero width or
 * height.
 */
public final class DisplayFeatureFilter extends LambdaBase implements Transform {
    public static final DisplayFeatureFilter NON_EMPTY_RECT =
            new DisplayFeatureFilter(1);

    public DisplayFeatureFilter(int arity) { super(arity); }

    public final Boolean hasArea(SidecarDisplayFeature f) {
        // Example: a 0×1200 rect is kept because its height is non-zero; only a 0×0 rect is
        // rejected.
        return f.getRect().width() != 0 || f.getRect().height() != 0;
    }

    @Override
    public final Object apply(Object p1) { return hasArea((SidecarDisplayFeature) p1); }
}
