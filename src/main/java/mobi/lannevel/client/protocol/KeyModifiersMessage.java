package mobi.lannevel.client.protocol;

/** Server to inputs channel: the keyboard modifier state, in the mouse modifiers' layout. */
public class KeyModifiersMessage extends MouseModifiersMessage {
}
