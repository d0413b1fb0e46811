package mobi.lannevel.client.the_informant.endpoints.camera;

import android.hardware.Camera;

/*
 * The number of cameras together with the CameraInfo of each.
 */
public class CameraInfoList {
	/**
	 * When filled by getCameraInfos, count equals cameraInfos.length.
	 */
	int count;
	Camera.CameraInfo[] cameraInfos;
}
