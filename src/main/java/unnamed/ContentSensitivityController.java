/*
 * Reads and sets the content sensitivity of one view, found by id in the activity, for a channel
 * that gets this controller as its handler in the constructor. Both operations act only on API 35
 * and later, where View supports content sensitivity, and both log when the view id is not found.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public final class ContentSensitivityController {
    public Activity activity;
    public final ContentSensitivityChannel channel;
    public final int viewId;

    public ContentSensitivityController(int viewId, HostActivity activity, ContentSensitivityChannel channel) {
        this.activity = activity;
        this.viewId = viewId;
        this.channel = channel;
        channel.handler = this;
    }

    public final int getContentSensitivity() {
        // Before API 35 NOT_SENSITIVE is returned without looking up the view; a missing view
        // yields AUTO.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return View.CONTENT_SENSITIVITY_NOT_SENSITIVE;
        }
        View view = this.activity.findViewById(this.viewId);
        if (view == null) {
            AppLog.logParts("FlutterView with ID ", this.viewId, "not found");
            return View.CONTENT_SENSITIVITY_AUTO;
        }
        return view.getContentSensitivity();
    }

    public final void setContentSensitivity(int sensitivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            AppLog.logMessage("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
            return;
        }
        View view = this.activity.findViewById(this.viewId);
        if (view != null) {
            // If the value is unchanged, the method returns early and no redraw is triggered. A
            // new value is set and the view is invalidated so it redraws.
            if (view.getContentSensitivity() == sensitivity) {
                return;
            }
            view.setContentSensitivity(sensitivity);
            view.invalidate();
            return;
        }
        AppLog.logParts("FlutterView with ID ", this.viewId, "not found");
    }
}
