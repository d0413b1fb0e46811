package mobi.lannevel.client.platform.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedHashSet;
import java.util.Set;

import mobi.lannevel.client.platform.permission.PermissionManager;
import mobi.lannevel.logging.Logger;

/**
 * Asks for a runtime permission through the activity in the foreground, or through the next one
 * that resumes when none is; the activity hands the result to {@link PermissionManager}. It
 * follows the foreground activity as the application's activity lifecycle callbacks.
 */
public final class PermissionRequester implements Application.ActivityLifecycleCallbacks {

    public static final int REQUEST_CODE = 0x7e;

    private static final PermissionRequester instance = new PermissionRequester();

    private volatile Activity foreground;

    /** Permissions asked while no activity was in the foreground. */
    private final Set<String> pending = new LinkedHashSet<>();

    public static PermissionRequester getInstance() {
        return instance;
    }

    public void request(String permission) {
        PermissionManager.getInstance().onRequestStarted();
        Activity activity;
        synchronized (pending) {
            activity = foreground;
            if (activity == null) {
                Logger.warn("PermissionRequester", "No activity in the foreground to ask for %s; the next one to resume asks", permission);
                pending.add(permission);
                return;
            }
        }
        activity.runOnUiThread(() -> activity.requestPermissions(new String[]{permission}, REQUEST_CODE));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String[] asked;
        synchronized (pending) {
            foreground = activity;
            asked = pending.toArray(new String[0]);
            pending.clear();
        }
        if (asked.length > 0) {
            activity.requestPermissions(asked, REQUEST_CODE);
        }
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
