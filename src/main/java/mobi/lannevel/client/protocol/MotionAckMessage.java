package mobi.lannevel.client.protocol;

/** Server to inputs channel: motion acknowledged; the body is empty. */
public class MotionAckMessage extends Message {
}
