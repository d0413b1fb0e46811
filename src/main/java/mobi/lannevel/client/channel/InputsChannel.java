/*
 * Channel of type 3 that sends keyboard modifier, input-state and mouse-position messages to the
 * server and applies the modifier updates it receives. handleMessage dispatches by header type:
 * mouse-modifier and key-modifier messages both go through setModifiers and then post a
 * ModifiersEvent carrying the stored value. A motion acknowledgement lowers eventCount and at once
 * sends the stored mouse position, which raises it again. On connect the stored input state is
 * sent first, and the channel registers with InputManager only when it has capability 2, which the
 * constructor adds.
 */
package mobi.lannevel.client.channel;

import mobi.lannevel.client.event.EventBus;
import mobi.lannevel.client.event.input.ModifiersEvent;
import mobi.lannevel.client.input.InputManager;
import mobi.lannevel.client.protocol.InputStateMessage;
import mobi.lannevel.client.protocol.KeyModifiersMessage;
import mobi.lannevel.client.protocol.Message;
import mobi.lannevel.client.protocol.MessageHeader;
import mobi.lannevel.client.protocol.MotionAckMessage;
import mobi.lannevel.client.protocol.MouseModifiersMessage;
import mobi.lannevel.client.protocol.MousePositionMessage;
import mobi.lannevel.logging.Logger;
import mobi.lannevel.util.Tracker;

public class InputsChannel extends BaseChannel {

	/**
	 * Whole modifier bitmask last received from the server, replaced on each update.
	 */
	private int modifiers = 0;
	/**
	 * Raised by one for each mouse position sent and lowered by four for each acknowledgement, so
	 * from 0 one acknowledgement leaves -3 once its follow-up send has run.
	 */
	private int eventCount = 0;

	/**
	 * Copied into every mouse position message by sendMousePosition.
	 */
	private int mouseX = 0;
	private int mouseY = 0;
	private int mouseState = 0;
	private byte mouseFlags = 0;

	private int scratchA = 0;
	private int scratchB = 0;

	/**
	 * Value carried by each input-state message that sendInputState sends.
	 */
	private int inputState;

	private boolean active = false;

	public InputsChannel(byte type) {
		super(type);
		addCapability(2);
	}

	/**
	 * Sends a keyboard modifier state message to the server.
	 */
	public void sendModifierState(boolean shift, boolean ctrl) {
		final InputMessageBuilder builder = new InputMessageBuilder(this,
				(byte) 3);

		// Each entry passes a boolean to the builder as 1 or 0, in the order shift then ctrl.
		builder.add((short) 5, (short) 2, shift ? 1 : 0);
		builder.add((short) 5, (short) 4, ctrl ? 1 : 0);
		builder.add((short) 0, (short) 0, 0);

		send(116,
				builder.build());
	}

	@Override
	public boolean handleMessage(MessageHeader header,
			Message message) {

		// Only types 0x65, 0x66 and 0x6f are handled here; any other type goes to BaseChannel, and
		// if that declines, false is returned and the debug log below is skipped.
		switch (header.getType()) {
		case 0x65: {
			handleMouseModifiers((MouseModifiersMessage) message);
			break;
		}
		case 0x66: {
			handleKeyModifiers((KeyModifiersMessage) message);
			break;
		}
		case 0x6f: {
			handleAck((MotionAckMessage) message);
			break;
		}

		default: {
			if (!super.handleMessage(header, message)) {
				Logger.debug("InputsChannel",
						"Can't handle '"
								+ message.getClass()
										.getName()
								+ "'");
				return false;
			}
			break;
		}

		}

		Logger.debug("InputsChannel",
				"Got a '%s'(%d)\n", message
						.getClass()
						.getName(), header
						.getType());

		return true;

	}

	@Override
	public void onConnect() {
		// Synchronize the input state with the server.
		this.sendInputState();

		// Cleared after the input state has been sent.
		active = false;
		
		if (this.hasCapability(2)) {
			InputManager.getInstance()
					.setInputsChannel(this);
		}
		
	}

	private void handleKeyModifiers(KeyModifiersMessage modMessage) {
		setModifiers(modMessage.modifiers);
		EventBus.instance.post(new ModifiersEvent(this.modifiers));
	}

	private void handleMouseModifiers(MouseModifiersMessage mouseMessage) {
		setModifiers(mouseMessage.modifiers);
		EventBus.instance.post(new ModifiersEvent(this.modifiers));
	}

	private void handleAck(MotionAckMessage ack) {
		// The position sent next adds one back, so each acknowledgement lowers the count by three
		// overall.
		this.eventCount -= 4;
		this.sendMousePosition();

	}

	@Override
	public byte getChannelType() {
		return 3;// InputsChannel
	}

	/**
	 * Public, so callers outside the message path can overwrite the stored value; the value is
	 * also passed to Tracker.
	 */
	public void setModifiers(int modifiers) {
		this.modifiers = modifiers;
		Tracker.track("inputs", "inputs_modifiers",
				modifiers, modifiers);
	}

	public void sendInputState() {
		InputStateMessage inputState = new InputStateMessage();
		inputState.state = this.inputState;
		send(103,
				inputState);
	}

	/**
	 * Every call adds one to eventCount before sending, including the sends that handleAck
	 * triggers.
	 */
	public void sendMousePosition() {
		MousePositionMessage mousePos = new MousePositionMessage();
		mousePos.x = mouseX;
		mousePos.y = mouseY;
		mousePos.state = mouseState;
		mousePos.flags = mouseFlags;
		this.eventCount++;
		send(112,
				mousePos);

		Logger.debug("InputsChannel",
				"mouse position at %dx%d and state %x", mousePos.x,
				mousePos.y, mousePos.state);

	}

}
