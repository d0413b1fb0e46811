package mobi.lannevel.client.the_informant.endpoints.camera;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.function.ToIntFunction;

import mobi.lannevel.client.the_informant.ProtocolVersion;
import mobi.lannevel.logging.Logger;

/**
 * The device's cameras for the agent, over android.hardware.Camera. Queries on a camera that is
 * not open answer -1. Camera events go out as local REQUEST_PROCESSED broadcasts: COMMAND 1 an
 * event (DATA1 the kind, DATA2 the camera id), 2 a single value (DATA1 the id of a camera that
 * started streaming), 3 a triple (DATA1 the camera id, DATA2 the device orientation, DATA3 the
 * picture rotation that follows from it).
 */
public class RemoteCameraService extends Service {
    static final String TAG = RemoteCameraService.class.getSimpleName();
    static final String REQUEST_PROCESSED = "mobi.lannevel.client.the_informant.endpoints.camera.REQUEST_PROCESSED";
    static final int EVENT_ERROR = 1;
    static final int EVENT_RELEASED = 2;

    int cameraCount;
    RemoteCamera[] cameras;
    ProtocolVersion protocolVersion;
    private OrientationListener orientationListener;

    @Override
    public void onCreate() {
        super.onCreate();
        cameraCount = Camera.getNumberOfCameras();
        cameras = new RemoteCamera[cameraCount];
        orientationListener = new OrientationListener(this, this);
        orientationListener.enable();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public void onDestroy() {
        orientationListener.disable();
        interrupt();
        super.onDestroy();
    }

    /** Stops every open camera and releases it. */
    synchronized void interrupt() {
        for (int i = 0; i < cameraCount; i++) {
            if (cameras[i] != null) {
                cameras[i].release();
                cameras[i] = null;
                broadcast(1, EVENT_RELEASED, i, 0);
            }
        }
    }

    void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /** An id of -1 (protocols before 1.2) stands for every open camera. */
    synchronized void acknowledgeFrame(int id, int frameNumber) {
        for (int i = 0; i < cameraCount; i++) {
            if (cameras[i] != null && (id == -1 || id == i)) {
                cameras[i].sink.acknowledge(frameNumber);
            }
        }
    }

    int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    void getCameraInfo(int id, Camera.CameraInfo info) {
        Camera.getCameraInfo(id, info);
    }

    /** 1 while the camera is open, else 0. */
    int getCameraState(int id) {
        return cameras[id] == null ? 0 : 1;
    }

    Camera.Parameters getParameters(int id) {
        return cameras[id] == null ? null : cameras[id].camera.getParameters();
    }

    int setParameters(int id, Camera.Parameters parameters) {
        try {
            cameras[id].camera.setParameters(parameters);
            return 0;
        } catch (RuntimeException e) {
            Logger.warn(TAG, "setParameters on camera %d: %s", id, e);
            return -1;
        }
    }

    int getCameraOrientation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info.orientation;
    }

    /** Opens the camera and starts its stream: 0, or -1 when it can't be opened. */
    synchronized int openCamera(int id, int version) {
        Logger.debug(TAG, "Opening camera %d for version %d", id, version);
        if (cameras[id] == null) {
            try {
                cameras[id] = new RemoteCamera(this, id, Camera.open(id));
            } catch (RuntimeException e) {
                Logger.warn(TAG, "Camera %d can't be opened: %s", id, e);
                return -1;
            }
            cameras[id].startStreaming();
            broadcast(2, id, 0, 0);
        }
        return 0;
    }

    int getZoomLevel(int id) {
        return fromParameters(id, Camera.Parameters::getZoom);
    }

    int getExposure(int id) {
        return fromParameters(id, Camera.Parameters::getExposureCompensation);
    }

    int getPreviewFormat(int id) {
        return fromParameters(id, Camera.Parameters::getPreviewFormat);
    }

    /** The supported preview size at this index as width << 16 | height, -1 past the last. */
    int queryPreviewSize(int id, int index) {
        return fromParameters(id, parameters -> {
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            return index < sizes.size() ? sizes.get(index).width << 16 | sizes.get(index).height : -1;
        });
    }

    int getFrameRate(int id) {
        return fromParameters(id, Camera.Parameters::getPreviewFrameRate);
    }

    /** A value of the open camera's parameters; -1 when the camera is not open. */
    private int fromParameters(int id, ToIntFunction<Camera.Parameters> value) {
        Camera.Parameters parameters = getParameters(id);
        return parameters == null ? -1 : value.applyAsInt(parameters);
    }

    /** An id of -1 (protocols before 1.2) turns every open camera. */
    synchronized int setDisplayRotation(int id, int degrees) {
        int result = -1;
        for (int i = 0; i < cameraCount; i++) {
            if (cameras[i] != null && (id == -1 || id == i)) {
                cameras[i].camera.setDisplayOrientation(degrees);
                result = 0;
            }
        }
        return result;
    }

    void broadcast(int command, int data1, int data2, int data3) {
        Intent intent = new Intent(REQUEST_PROCESSED).putExtra("COMMAND", command).putExtra("DATA1", data1)
                .putExtra("DATA2", data2).putExtra("DATA3", data3);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
