/*
 * Routes an ActivityConsumer to the activity's ConsumerHolder; activities that are not
 * ConsumerHolderOwner, or that return a null holder, drop the action silently.
 */
package unnamed;

import android.app.Activity;

public abstract class ActivityCallbackHelper {

    /**
     * Passes the action to the activity's consumer holder, if the activity
     * has one.
     */
    public static void acceptAction(Activity activity, ActivityConsumer action) {
        if (activity instanceof ConsumerHolderOwner) {
            ConsumerHolder holder = ((ConsumerHolderOwner) activity).getConsumerHolder();
            if (holder != null) {
                holder.accept(action);
            }
        }
    }
}
