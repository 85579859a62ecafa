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
        int contentSensitivity;
        // Before API 35 a fixed 2 is returned without looking up the view; a missing view yields
        // 0.
        if (Build.VERSION.SDK_INT < 35) {
            return 2;
        }
        View findViewById = this.activity.findViewById(this.viewId);
        if (findViewById == null) {
            AppLog.logParts("FlutterView with ID ", this.viewId, "not found");
            contentSensitivity = 0;
        } else {
            contentSensitivity = findViewById.getContentSensitivity();
        }
        return contentSensitivity;
    }

    public final void setContentSensitivity(int i) {
        if (Build.VERSION.SDK_INT < 35) {
            AppLog.logMessage("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
            return;
        }
        View findViewById = this.activity.findViewById(this.viewId);
        if (findViewById != null) {
            // If the value is unchanged, the method returns early and no redraw is triggered. A
            // new value is set and the view is invalidated so it redraws.
            if (findViewById.getContentSensitivity() == i) {
                return;
            }
            findViewById.setContentSensitivity(i);
            findViewById.invalidate();
            return;
        }
        AppLog.logParts("FlutterView with ID ", this.viewId, "not found");
    }
}
