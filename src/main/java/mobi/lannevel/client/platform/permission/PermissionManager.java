package mobi.lannevel.client.platform.permission;

import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the permission requests and their results to the listeners.
 */
public final class PermissionManager {

    private static final PermissionManager instance = new PermissionManager();

    private final List<PermissionListener> listeners = new CopyOnWriteArrayList<>();

    public static PermissionManager getInstance() {
        return instance;
    }

    public void addListener(PermissionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void onRequestStarted() {
        for (PermissionListener listener : listeners) {
            listener.onRequestStarted();
        }
    }

    /** The activity's onRequestPermissionsResult, forwarded. */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = i < grantResults.length
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            for (PermissionListener listener : listeners) {
                listener.onPermissionResult(permissions[i], granted);
            }
        }
        for (PermissionListener listener : listeners) {
            listener.onRequestFinished();
        }
    }
}
