package mobi.lannevel.client.the_informant;

/** A protocol that can't be described or agreed on. */
public class ProtocolException extends Exception {

	public ProtocolException(String message) {
		super(message);
	}
}
