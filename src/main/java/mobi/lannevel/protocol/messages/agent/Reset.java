package mobi.lannevel.protocol.messages.agent;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** The agent restarts the handshake while the link stays up. */
public class Reset extends ProtoMessage {
}
