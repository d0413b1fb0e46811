package mobi.lannevel.client.the_informant.endpoints.camera;

import android.hardware.Camera;
import android.view.OrientationEventListener;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.lannevel.logging.Logger;

/**
 * One open camera of the RemoteCameraService: its stream (the preview encoded to H.264 on a GL
 * thread of its own, the frames going to its sink), and the picture rotation that follows the
 * device's orientation.
 */
class RemoteCamera {
    final RemoteCameraService service;
    final int id;
    final Camera camera;
    final FrameSink sink = new FrameSink();
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();
    PreviewEncoder encoder;
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private int rotation = -1;

    RemoteCamera(RemoteCameraService service, int id, Camera camera) {
        this.service = service;
        this.id = id;
        this.camera = camera;
        Camera.getCameraInfo(id, info);
        camera.setErrorCallback((error, failed) -> service.broadcast(1, RemoteCameraService.EVENT_ERROR, id, 0));
    }

    /** Without an encoder (set-up failed) the preview runs but sends no frames. */
    void startStreaming() {
        PreviewEncoder encoder = new PreviewEncoder(id, camera, glThread, sink);
        try {
            // The encoder's EGL context is current on the thread that sets it up: the GL thread.
            glThread.submit(encoder::prepareEncoder).get();
            this.encoder = encoder;
        } catch (InterruptedException | ExecutionException e) {
            Logger.warn(RemoteCameraService.TAG, "Camera %d streams no frames: %s", id, e);
        }
        camera.startPreview();
        if (this.encoder != null) {
            this.encoder.startEncoding();
        }
    }

    void release() {
        if (encoder != null) {
            encoder.stopEncoding();
        }
        glThread.shutdown();
        camera.stopPreview();
        camera.release();
    }

    /** Rounds the device orientation to a quarter turn and sets the rotation that pictures need. */
    void onOrientationChanged(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        int rounded = (orientation + 45) / 90 * 90 % 360;
        int rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation - rounded + 360) % 360 : (info.orientation + rounded) % 360;
        if (rotation != this.rotation) {
            this.rotation = rotation;
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(rotation);
            camera.setParameters(parameters);
            service.broadcast(3, id, rounded, rotation);
        }
    }
}
