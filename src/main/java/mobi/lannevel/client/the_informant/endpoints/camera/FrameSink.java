package mobi.lannevel.client.the_informant.endpoints.camera;

import java.nio.ByteBuffer;

import mobi.lannevel.client.the_informant.EventBus;
import mobi.lannevel.protocol.core.types.MediaFormatType;
import mobi.lannevel.protocol.messages.client.CameraFrame;
import mobi.lannevel.protocol.messages.client.ClientMessage;

/**
 * Sends a camera's encoded frames to the agent, numbered from 1, and asks for frames to be
 * dropped while too many of them wait for the agent's acknowledgement.
 */
public class FrameSink {
    static final int MAX_UNACKNOWLEDGED = 4;

    private int lastSent;
    private int lastAcknowledged;

    public synchronized void sendFrame(ByteBuffer data, int cameraId, int width, int height, int flags,
            MediaFormatType format, long timeMillis, int configInfo) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        lastSent++;
        EventBus.getInstance().send(ClientMessage.newBuilder().setCameraFrame(CameraFrame.newBuilder()
                .setCameraId(cameraId).setFrameNumber(lastSent).setSize(width, height).setFlags(flags)
                .setFormat(format.ordinal()).setTime(timeMillis).setConfigInfo(configInfo).setData(bytes)));
    }

    public synchronized boolean shouldDropFrame() {
        return lastSent - lastAcknowledged >= MAX_UNACKNOWLEDGED;
    }

    /** The agent has every frame up to this number. */
    synchronized void acknowledge(int frameNumber) {
        lastAcknowledged = Math.max(lastAcknowledged, frameNumber);
    }
}
