/*
 * The activity that holds the UI engine's view.
 */
package unnamed;

import android.app.Activity;

public class HostActivity extends Activity {
}
