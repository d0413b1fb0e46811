package mobi.lannevel.client.the_informant.endpoints.phone_dialer_bypass;

import mobi.lannevel.client.the_informant.EventTask;
import mobi.lannevel.client.the_informant.EventBus;
import mobi.lannevel.protocol.messages.agent.DialMessage;

/**
 * A bus task that hands one dial message to the current endpoint instance.
 */
public class DialTask extends EventTask {

	private DialMessage message;

	/**
	 * This constructor is never called. Only the package-private one sets the message.
	 */
	@SuppressWarnings("unused") //this is here to keep findbugs quiet
	private DialTask() {}

	DialTask(DialMessage message) {
		this.message = message;
	}

	@Override
	public void execute(EventBus bus) {
		PhoneDialerBypassEndpoint endpoint = PhoneDialerBypassEndpoint.getInstance();
		endpoint.handleDial(message);
	}

}
