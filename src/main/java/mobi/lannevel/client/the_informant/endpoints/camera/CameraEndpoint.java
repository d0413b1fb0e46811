package mobi.lannevel.client.the_informant.endpoints.camera;

import android.hardware.Camera;

import java.util.Arrays;

import mobi.lannevel.client.the_informant.ChannelEvent;
import mobi.lannevel.client.the_informant.Endpoint;
import mobi.lannevel.client.the_informant.EndpointRegistry;
import mobi.lannevel.client.the_informant.EventBus;
import mobi.lannevel.client.the_informant.Protocol;
import mobi.lannevel.client.the_informant.ProtocolException;
import mobi.lannevel.client.the_informant.ProtocolVersion;
import mobi.lannevel.client.the_informant.TargetedMessage;
import mobi.lannevel.client.the_informant.endpoints.the_agent_connection.TheAgentConnectionEndpoint;
import mobi.lannevel.logging.Logger;
import mobi.lannevel.protocol.messages.agent.AgentMessage;
import mobi.lannevel.protocol.messages.agent.CameraRequest;
import mobi.lannevel.protocol.messages.client.CameraReply;
import mobi.lannevel.protocol.messages.client.CameraReplyBuilder;
import mobi.lannevel.protocol.messages.client.ClientMessage;

/**
 * Endpoint that relays the agent's camera queries to the {@link CameraServiceClient} and its
 * answers and events back. Negotiation connects the client; the agent connection's channel event
 * disconnects it.
 */
public class CameraEndpoint implements Endpoint {
    static final String TAG = CameraEndpoint.class.getSimpleName();

    private static final Protocol PROTOCOL;

    static {
        try {
            PROTOCOL = new Protocol("CameraEndpoint", Arrays.asList(new ProtocolVersion(1, 0),
                    new ProtocolVersion(1, 1), new ProtocolVersion(1, 2)));
        } catch (ProtocolException e) {
            throw new RuntimeException(e);
        }
    }

    private static CameraEndpoint instance;

    public static synchronized Endpoint constructEndpoint(EndpointRegistry registry) {
        registry.register(TheAgentConnectionEndpoint.class, PROTOCOL);
        instance = new CameraEndpoint();
        return instance;
    }

    static CameraEndpoint getInstance() {
        return instance;
    }

    /** The negotiated version; null until negotiation and after the agent connection drops. */
    public volatile ProtocolVersion protocol;

    private CameraServiceClient client;

    private CameraEndpoint() {
    }

    /** Creates the camera service client unless the application already has. */
    @Override
    public synchronized void onStart() {
        try {
            client = CameraServiceClient.getInstance();
        } catch (RuntimeException notCreated) {
            CameraServiceClient.create();
            client = CameraServiceClient.getInstance();
            client.registerStateListener();
        }
    }

    @Override
    public void onMessage(Object message) {
        if (message instanceof TargetedMessage) {
            TargetedMessage targetedMessage = (TargetedMessage) message;
            if (targetedMessage.getTarget() == TheAgentConnectionEndpoint.class && targetedMessage.getPayload() != null) {
                try {
                    protocol = PROTOCOL.negotiate(targetedMessage.getPayload().get("CameraEndpoint"));
                } catch (ProtocolException e) {
                    Logger.info(TAG, "The agent has no camera: %s", e.getMessage());
                    return;
                }
                client.setProtocolVersion(protocol);
                client.connect();
            }
        } else if (message instanceof ChannelEvent) {
            if (((ChannelEvent) message).getTarget() == TheAgentConnectionEndpoint.class && protocol != null) {
                protocol = null;
                client.disconnect();
            }
        } else if (message instanceof AgentMessage && protocol != null) {
            AgentMessage wrapper = (AgentMessage) message;
            if (wrapper.hasCameraRequest()) {
                client.waitForBind();
                handleRequest(wrapper.getCameraRequest());
            } else if (wrapper.hasFrameAck()) {
                client.onFrameAck(wrapper.getFrameAck());
            }
        }
    }

    private void handleRequest(CameraRequest request) {
        int id = request.getCameraId();
        switch (request.getKind()) {
        case CameraRequest.GET_NUMBER_OF_CAMERAS:
            client.sendCameraCount();
            break;
        case CameraRequest.GET_CAMERA_INFO:
            client.getCameraInfo(id);
            break;
        case CameraRequest.GET_CAMERA_INFOS:
            client.getCameraInfos();
            break;
        case CameraRequest.GET_CAMERA_STATE:
            client.queryCameraState(id);
            break;
        case CameraRequest.GET_PARAMETERS:
            client.getParameters(id);
            break;
        case CameraRequest.SET_PARAMETERS:
            client.setParameters(id, request.getParameters());
            break;
        case CameraRequest.GET_CAMERA_ORIENTATION:
            client.getCameraOrientation(id);
            break;
        case CameraRequest.OPEN_CAMERA:
            client.openCamera(id, request.getArgument());
            break;
        case CameraRequest.GET_ZOOM_LEVEL:
            client.getZoomLevel(id);
            break;
        case CameraRequest.GET_EXPOSURE:
            client.getExposure(id);
            break;
        case CameraRequest.GET_PREVIEW_FORMAT:
            client.getPreviewFormat(id);
            break;
        case CameraRequest.QUERY_PREVIEW_SIZE:
            client.queryPreviewSize(id, request.getArgument());
            break;
        case CameraRequest.GET_FRAME_RATE:
            client.getFrameRate(id);
            break;
        case CameraRequest.SET_DISPLAY_ROTATION:
            client.setDisplayRotation(id, request.getArgument());
            break;
        default:
            Logger.warn(TAG, "Unknown camera request %d", request.getKind());
        }
    }

    void sendNumberOfCameras(int count) {
        send(CameraRequest.GET_NUMBER_OF_CAMERAS, count);
    }

    /** The camera's facing, orientation and whether its shutter sound can be turned off (1) or not (0). */
    void sendCameraInfo(Camera.CameraInfo info) {
        send(CameraRequest.GET_CAMERA_INFO, info.facing, info.orientation, info.canDisableShutterSound ? 1 : 0);
    }

    /** The count, then each camera's facing, orientation and shutter sound flag. */
    void sendCameraInfos(CameraInfoList list) {
        CameraReplyBuilder reply = CameraReply.newBuilder().setKind(CameraRequest.GET_CAMERA_INFOS).addValue(list.count);
        for (Camera.CameraInfo info : list.cameraInfos) {
            reply.addValue(info.facing).addValue(info.orientation).addValue(info.canDisableShutterSound ? 1 : 0);
        }
        send(reply);
    }

    void sendCameraState(int state) {
        send(CameraRequest.GET_CAMERA_STATE, state);
    }

    void sendParameters(String parameters) {
        send(CameraReply.newBuilder().setKind(CameraRequest.GET_PARAMETERS).setText(parameters));
    }

    void sendSetParametersResult(int result) {
        send(CameraRequest.SET_PARAMETERS, result);
    }

    void sendCameraOrientation(int orientation) {
        send(CameraRequest.GET_CAMERA_ORIENTATION, orientation);
    }

    void sendOpenCameraResult(int status) {
        send(CameraRequest.OPEN_CAMERA, status);
    }

    void sendZoomLevel(int zoom) {
        send(CameraRequest.GET_ZOOM_LEVEL, zoom);
    }

    void sendExposure(int exposure) {
        send(CameraRequest.GET_EXPOSURE, exposure);
    }

    void sendPreviewFormat(int format) {
        send(CameraRequest.GET_PREVIEW_FORMAT, format);
    }

    void sendPreviewSize(int size) {
        send(CameraRequest.QUERY_PREVIEW_SIZE, size);
    }

    void sendFrameRate(int fps) {
        send(CameraRequest.GET_FRAME_RATE, fps);
    }

    void sendDisplayRotationResult(int result) {
        send(CameraRequest.SET_DISPLAY_ROTATION, result);
    }

    void sendEvent(int cmd, int data) {
        send(CameraReply.EVENT, cmd, data);
    }

    void sendSingle(int data) {
        send(CameraReply.SINGLE, data);
    }

    void sendTriple(int cmd, int data1, int data2) {
        send(CameraReply.TRIPLE, cmd, data1, data2);
    }

    private void send(int kind, int... values) {
        CameraReplyBuilder reply = CameraReply.newBuilder().setKind(kind);
        for (int value : values) {
            reply.addValue(value);
        }
        send(reply);
    }

    private void send(CameraReplyBuilder reply) {
        EventBus.getInstance().send(ClientMessage.newBuilder().setCameraReply(reply));
    }
}
