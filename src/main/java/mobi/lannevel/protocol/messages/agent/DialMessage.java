package mobi.lannevel.protocol.messages.agent;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** A call to place: the number, if any, and whether the user may edit it first. */
public class DialMessage extends ProtoMessage {

	public boolean hasPhoneNumber() {
		return has(1);
	}

	public String getPhoneNumber() {
		return getString(1);
	}

	public boolean hasEditable() {
		return has(2);
	}

	public boolean getEditable() {
		return getBool(2);
	}

	public DialMessage setPhoneNumber(String number) {
		set(1, number);
		return this;
	}

	public DialMessage setEditable(boolean editable) {
		set(2, editable);
		return this;
	}
}
