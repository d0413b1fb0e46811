/*
 * Stand-in for the support library's obfuscated fragment activity, which no registry serves: an
 * activity whose f() is its fragment manager.
 */
package android.support.v4.b;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager f() {
        return new FragmentManager(getFragmentManager());
    }
}
