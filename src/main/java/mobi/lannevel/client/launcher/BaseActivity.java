package mobi.lannevel.client.launcher;

import android.support.v4.app.FragmentActivity;

import mobi.lannevel.client.core.state.StateMachine;
import mobi.lannevel.client.platform.permission.PermissionManager;

/**
 * The app's screens: they hand permission results to {@link PermissionManager} and tell the
 * {@link StateMachine} when they come to the foreground and leave it.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onStart() {
        super.onStart();
        StateMachine.getInstance().enter();
    }

    @Override
    protected void onStop() {
        StateMachine.getInstance().exit();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.getInstance().onRequestPermissionsResult(permissions, grantResults);
    }
}
