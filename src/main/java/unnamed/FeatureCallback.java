/*
 * Registers and unregisters a FeatureUpdate listener; removal identifies it by the update alone.
 */
package unnamed;

import android.content.Context;

public interface FeatureCallback {
    void addCallback(Context context, Controller controller, FeatureUpdate update);
    void removeCallback(FeatureUpdate update);
}
