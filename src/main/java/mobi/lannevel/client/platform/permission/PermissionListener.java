package mobi.lannevel.client.platform.permission;

/**
 * Told of a runtime permission request and of its result.
 */
public interface PermissionListener {

    void onRequestStarted();

    void onRequestFinished();

    void onPermissionResult(String permission, boolean granted);
}
