// Stand-in for AndroidX's AppCompatActivity, which Maven Central does not serve; Cordova's
// CordovaInterface.getActivity() and CordovaInterfaceImpl are typed against it.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Adds nothing to Activity.
 */
public class AppCompatActivity extends Activity {
}
