package mobi.lannevel.client.input;

import mobi.lannevel.client.channel.InputsChannel;

/**
 * Holds the inputs channel that the app's input goes to.
 */
public final class InputManager {

	private static final InputManager instance = new InputManager();

	private volatile InputsChannel inputsChannel;

	public static InputManager getInstance() {
		return instance;
	}

	public void setInputsChannel(InputsChannel inputsChannel) {
		this.inputsChannel = inputsChannel;
	}

	public InputsChannel getInputsChannel() {
		return inputsChannel;
	}
}
