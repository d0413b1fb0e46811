package mobi.lannevel.client.event.input;

/** The server's modifier state changed. */
public class ModifiersEvent {

	public final int modifiers;

	public ModifiersEvent(int modifiers) {
		this.modifiers = modifiers;
	}
}
