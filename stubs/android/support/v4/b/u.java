/*
 * Stand-in for the support library's obfuscated fragment class, which no registry serves: a
 * fragment over android.app.Fragment whose a(inflater, container, state) is onCreateView, p()
 * onResume and a(int) getString.
 */
package android.support.v4.b;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class u extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        p();
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void p() {
    }

    public final String a(int resId) {
        return getString(resId);
    }
}
