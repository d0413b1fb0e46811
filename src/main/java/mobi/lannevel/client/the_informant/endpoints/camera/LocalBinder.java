package mobi.lannevel.client.the_informant.endpoints.camera;

import android.os.Binder;

/**
 * Gives RemoteServiceConnection direct access to the RemoteCameraService instance when it binds.
 */
public class LocalBinder extends Binder {
	// The instance of the Service to which the Binder is bound
    final RemoteCameraService service;
    
    public LocalBinder(RemoteCameraService service) {
        this.service = service;
    }

    RemoteCameraService getService() {
        return service;
    }
}
