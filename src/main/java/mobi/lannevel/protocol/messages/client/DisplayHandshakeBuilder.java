package mobi.lannevel.protocol.messages.client;

import mobi.lannevel.protocol.messages.ProtoMessage;

public class DisplayHandshakeBuilder extends ProtoMessage {
}
