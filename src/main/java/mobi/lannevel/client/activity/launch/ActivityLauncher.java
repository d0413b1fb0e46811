package mobi.lannevel.client.activity.launch;

import android.content.Intent;

import mobi.lannevel.client.DCClientApplication;

/**
 * Starts screens from code that holds no activity, in a task of their own.
 */
public final class ActivityLauncher {
    private static final ActivityLauncher instance = new ActivityLauncher();

    public static ActivityLauncher getInstance() {
        return instance;
    }

    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DCClientApplication.getContext().startActivity(intent);
    }
}
