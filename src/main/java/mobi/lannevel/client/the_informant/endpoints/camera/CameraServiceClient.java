package mobi.lannevel.client.the_informant.endpoints.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import mobi.lannevel.client.core.state.StateListener;
import mobi.lannevel.client.core.state.StateMachine;
import mobi.lannevel.client.the_informant.EventBus;
import mobi.lannevel.client.the_informant.ProtocolVersion;
import mobi.lannevel.logging.Logger;
import mobi.lannevel.protocol.core.messages.FrameAck;

/**
 * Client-side endpoint that starts and binds the RemoteCameraService, tracks a ClientState, and
 * relays camera queries and service broadcasts to the CameraEndpoint.
 */
public class CameraServiceClient {
    private static CameraServiceClient instance;

    /**
     * Must be called exactly once before getInstance; a second call throws.
     */
    public static void create() {
        if (instance != null)
            throw new RuntimeException("The endpoint singleton already exists");

        instance = new CameraServiceClient();
    }

    /**
     * Throws until create has run.
     */
    public static synchronized CameraServiceClient getInstance() {
        if (instance == null)
            throw new RuntimeException("The endpoint isn't initialized yet");

        return instance;
    }

    static final String tag = CameraServiceClient.class.getSimpleName();

    RemoteCameraService service;
    ProtocolVersion protocolVersion;
    private StateListener stateListener;
    private BroadcastReceiver receiver = new ServiceBroadcastReceiver(this);
    private ServiceConnection connection = new RemoteServiceConnection(this);

    /**
     * bound is set under lock by onServiceConnected. started is true from startService until the
     * connection callback clears it or the bind fails, and waitForBind checks it.
     */
    boolean bound = false;
    boolean started = false;
    Object lock = new Object();

    ClientState state = ClientState.OFF;

    private CameraServiceClient() {
        Logger.debug(tag, "Constructing");
        stateListener = new ClientStateListener(this);
    }

    void registerStateListener() {
        StateMachine.getInstance().addListener(stateListener);
    }

    /**
     * Starts and binds the service on every call. DISCONNECTED becomes ACTIVE; OFF becomes
     * OUT_OF_FOCUS, so a later onStateEnter makes it ACTIVE.
     */
    public void connect() {
        startService();

        synchronized (this) {
            switch (state) {
            case DISCONNECTED:
                setState(ClientState.ACTIVE);
                break;
            case ACTIVE:
            case OUT_OF_FOCUS:
                Logger.debug(tag, "Unexpected connect from " + state + " state");
                break;
            case OFF:
                Logger.debug(tag, "Unexpected connect from OFF state");
                setState(ClientState.OUT_OF_FOCUS);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The state changes before the service is stopped, so setState can still interrupt the bound
     * service when leaving ACTIVE. The protocol version is cleared so the next bind does not
     * receive it.
     */
    public void disconnect() {
        synchronized (this) {
            switch (state) {
            case ACTIVE:
                setState(ClientState.DISCONNECTED);
                break;
            case OUT_OF_FOCUS:
                setState(ClientState.OFF);
                break;
            case OFF:
                Logger.debug(tag, "Unexpected disconnect from OFF state");
                break;
            default:
                Logger.debug(tag, "Unexpected disconnect from " + state + " state");
                setState(ClientState.DISCONNECTED);
            }
        }

        stopService();
        protocolVersion = null;
    }

    /**
     * started is set before bindService so that a concurrent waitForBind waits for
     * onServiceConnected instead of returning.
     */
    private void startService() {
        Logger.debug(tag, "startService");
        started = true;

        // Register to receive Intents from the RemoteCameraService, once: a registration left by an
        // earlier connect is removed first.
        LocalBroadcastManager.getInstance(EventBus.getContext()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(EventBus.getContext()).registerReceiver(
                receiver,
                new IntentFilter(RemoteCameraService.REQUEST_PROCESSED));

        // Start the RemoteCameraService
        Intent intent = new Intent(EventBus.getContext(), RemoteCameraService.class);
        // Starting as well as binding keeps the service running after unbind until stopService is
        // called.
        EventBus.getContext().startService(intent);

        if (!EventBus.getContext().bindService(intent, connection,
                Context.BIND_AUTO_CREATE)) {
            Logger.debug(tag, "Failed to bind to the RemoteCameraService");
            // No bind is coming, so waitForBind must not wait for one.
            started = false;
        }
    }

    private void stopService() {
        Logger.debug(tag, "stopService");
        // Waits for a pending bind to complete so the connection exists before unbindService. If
        // the service was never bound or started, the exception is logged and ignored.
        waitForBind();
        LocalBroadcastManager.getInstance(EventBus.getContext()).unregisterReceiver(receiver);

        try {
            EventBus.getContext().unbindService(connection);
            Intent intent = new Intent(EventBus.getContext(), RemoteCameraService.class);
            EventBus.getContext().stopService(intent);
        } catch (Exception e) {
            Logger.warn(tag,
                    e,
                    "Failed to unbind/stop the service. Was it not bound or started?");
        }
    }

    /**
     * Before the service connects, only the state is recorded and no interrupt is sent. Leaving
     * ACTIVE for DISCONNECTED or OUT_OF_FOCUS interrupts the service.
     */
    void setState(ClientState newState) {
        if (service == null) {
            // The RemoteCameraService isn't connected yet; only record the state.
            Logger.warn(tag, "Service not yet connected");
            this.state = newState;
            return;
        }

        if (this.state == ClientState.ACTIVE) {
            if (newState == ClientState.DISCONNECTED
                    || newState == ClientState.OUT_OF_FOCUS) {
                Logger.debug(tag, "interrupt camera service");
                service.interrupt();
            }
        }

        Logger.verbose(tag, "ClientState transition: " + this.state + " to "
                + newState);
        this.state = newState;
    }

    /**
     * Sets the negotiated ProtocolVersion handed to the RemoteCameraService once it is
     * bound.
     */
    public void setProtocolVersion(ProtocolVersion protocolVersion) {
        // If the service is not bound yet, onServiceConnected hands the stored version over
        // instead.
        if (service != null && bound)
            service.setProtocolVersion(protocolVersion);

        this.protocolVersion = protocolVersion;
    }

    /**
     * Waits for the RemoteCameraService to have been bound, if it has been
     * started.
     */
    public void waitForBind() {
        // Returns at once if already bound or never started; otherwise waits for notifyAll from
        // onServiceConnected. An interrupt ends the wait with bound still false.
        synchronized (lock) {
            if (!bound) {
                if (!started) {
                    Logger.warn(tag,
                            "waiting for the service to bind, but we haven't started the service");
                } else {
                    Logger.warn(tag,
                            "Waiting for the RemoteCameraService to bind");
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Logger.error(tag,
                                "Interrupted waiting for RemoteCameraService");
                    }
                }
            }
        }
    }

    public void sendCameraCount() {
        int n = service.getNumberOfCameras();
        CameraEndpoint.getInstance().sendNumberOfCameras(n);
    }

    public void getCameraInfo(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        service.getCameraInfo(id, info);

        CameraEndpoint.getInstance().sendCameraInfo(info);
    }

    public void queryCameraState(int id) {
        int state = 0;

        // The service is not queried unless the client is ACTIVE.
        if (this.state != ClientState.ACTIVE) {
            /*
             * Report 0 if the endpoint isn't active.
             */
            state = 0;
        } else {
            state = service.getCameraState(id);
        }

        CameraEndpoint.getInstance().sendCameraState(state);
    }

    public void getParameters(int id) {
        String parameters = "";

        // An empty string is sent when the service returns no parameters for this id.
        Camera.Parameters p = service.getParameters(id);
        if (p != null)
            parameters = p.flatten();

        CameraEndpoint.getInstance().sendParameters(parameters);
    }

    public void setParameters(int id, String parameters) {
        Camera.Parameters p = service.getParameters(id);

        // With no parameters for this id, nothing is set and the failure result -1 is sent.
        int result = -1;
        if (p != null) {
            p.unflatten(parameters);
            result = service.setParameters(id, p);
        }
        CameraEndpoint.getInstance().sendSetParametersResult(result);
    }

    public void getCameraOrientation(int id) {
        int orientation = service.getCameraOrientation(id);

        CameraEndpoint.getInstance().sendCameraOrientation(orientation);
    }

    public void openCamera(int id, int version) {
        int status = service.openCamera(id, version);

        CameraEndpoint.getInstance().sendOpenCameraResult(status);
    }

    public void getZoomLevel(int id) {
        int zoom = service.getZoomLevel(id);

        CameraEndpoint.getInstance().sendZoomLevel(zoom);
    }

    public void getExposure(int id) {
        int exposure = service.getExposure(id);

        CameraEndpoint.getInstance().sendExposure(exposure);
    }

    public void getPreviewFormat(int id) {
        int pixelFormat = service.getPreviewFormat(id);

        CameraEndpoint.getInstance().sendPreviewFormat(pixelFormat);
    }

    public void queryPreviewSize(int id, int index) {
        int size = service.queryPreviewSize(id, index);

        CameraEndpoint.getInstance().sendPreviewSize(size);
    }

    public void getFrameRate(int id) {
        int fps = service.getFrameRate(id);

        CameraEndpoint.getInstance().sendFrameRate(fps);
    }

    public void setDisplayRotation(int id, int degrees) {
        int cameraId = id;

        // Older protocol versions don't carry a camera id.
        if (!CameraEndpoint.getInstance().protocol.isAtLeast(1, 2))
            cameraId = -1;
        
        int result = service.setDisplayRotation(cameraId, degrees);

        CameraEndpoint.getInstance().sendDisplayRotationResult(result);
    }

    public void getCameraInfos() {
        CameraInfoList ci = new CameraInfoList();

        // One CameraInfo is filled for each index from 0 to count-1; with zero cameras an empty
        // array is sent.
        ci.count = service.getNumberOfCameras();
        ci.cameraInfos = new Camera.CameraInfo[ci.count];

        for (int i = 0; i < ci.count; i++) {
            ci.cameraInfos[i] = new Camera.CameraInfo();
            service.getCameraInfo(i, ci.cameraInfos[i]);
        }

        CameraEndpoint.getInstance().sendCameraInfos(ci);
    }

    public void onFrameAck(FrameAck frameAck) {

        // Acks are ignored until the endpoint has a protocol. Below 1.2 the frame's camera id is
        // not read and -1 is passed.
        if (CameraEndpoint.getInstance().protocol != null) {
            int id = -1;

            if (CameraEndpoint.getInstance().protocol.isAtLeast(1, 2))
                id = frameAck.getCameraId();
            else
                Logger.verbose(tag, "FrameAck: old version!  using cameraId -1");

            service.acknowledgeFrame(id, frameAck.getFrameNumber());
        }

    }

    public void forwardEvent(int cmd, int data) {
        CameraEndpoint.getInstance().sendEvent(cmd, data);
    }
    
    public void forwardSingle(int data) {
        CameraEndpoint.getInstance().sendSingle(data);
    }
    
    public void forwardTriple(int cmd, int data1, int data2) {
        CameraEndpoint.getInstance().sendTriple(cmd, data1, data2);
    }
    
    /*
     * Dispatches a command broadcast by the RemoteCameraService.
     */
    void handleCommand(Intent intent) {
        Bundle bundle = intent.getExtras();
        // 1 forwards an event (DATA1, DATA2), 2 a single value (DATA1), 3 a triple. Missing extras
        // read as 0, and any other command is ignored.
        switch (bundle.getInt("COMMAND", 0)) {
        case 1:
            forwardEvent(bundle.getInt("DATA1", 0),
                    bundle.getInt("DATA2", 0));
            break;
        case 2:
            forwardSingle(bundle.getInt("DATA1", 0));
            break;
        case 3:
            forwardTriple(bundle.getInt("DATA1", 0),
                    bundle.getInt("DATA2", 0),
                    bundle.getInt("DATA3", 0));
            break;
        }
    }
}
