package mobi.lannevel.client.the_informant.endpoints.camera;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationListener extends OrientationEventListener {
	final RemoteCameraService service;

	/*
     * Constructs the OrientationListener and initializes its field.
     * 
     * @param context The context.
     */
    OrientationListener(RemoteCameraService service, Context context) {
    	super(context);
        this.service = service;
    }

    @Override
    public void onOrientationChanged(int orientation) {
    	// Each reading goes to every camera slot below cameraCount; null slots are skipped.
    	// ORIENTATION_UNKNOWN is forwarded unchanged.
    	for (int i = 0; i < service.cameraCount; i++) {

            if (service.cameras[i] == null)
                continue;

            service.cameras[i].onOrientationChanged(orientation);
    	}
    }
}
