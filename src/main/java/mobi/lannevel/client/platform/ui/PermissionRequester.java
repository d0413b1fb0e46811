package mobi.lannevel.client.platform.ui;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import mobi.lannevel.client.platform.permission.PermissionManager;
import mobi.lannevel.logging.Logger;

/**
 * Asks for a runtime permission through the activity in the foreground; the activity hands the
 * result to {@link PermissionManager}. It follows the foreground activity as the application's
 * activity lifecycle callbacks.
 */
public final class PermissionRequester implements Application.ActivityLifecycleCallbacks {

    public static final int REQUEST_CODE = 0x7e;

    private static final PermissionRequester instance = new PermissionRequester();

    private volatile Activity foreground;

    public static PermissionRequester getInstance() {
        return instance;
    }

    public void request(String permission) {
        Activity activity = foreground;
        PermissionManager.getInstance().onRequestStarted();
        if (activity == null) {
            Logger.warn("PermissionRequester", "No activity in the foreground to ask for %s", permission);
            PermissionManager.getInstance().onRequestPermissionsResult(new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
            return;
        }
        activity.runOnUiThread(() -> activity.requestPermissions(new String[]{permission}, REQUEST_CODE));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (foreground == activity) {
            foreground = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
