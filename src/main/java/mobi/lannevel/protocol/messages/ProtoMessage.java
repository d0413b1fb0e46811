package mobi.lannevel.protocol.messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

/**
 * A protobuf-encoded message held as its fields by number. Parsed fields keep their wire values
 * (varints as Long, length-delimited fields as byte[]); the message classes read them as the
 * types they stand for. Builders set ints, booleans, strings and nested messages.
 */
public abstract class ProtoMessage {

	private final Map<Integer, List<Object>> fields = new TreeMap<>();

	/** Reads the fields of {@code data} into this message. */
	protected <T extends ProtoMessage> T parse(byte[] data) throws IOException {
		CodedInputStream in = CodedInputStream.newInstance(data);
		for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
			int field = WireFormat.getTagFieldNumber(tag);
			switch (WireFormat.getTagWireType(tag)) {
			case WireFormat.WIRETYPE_VARINT:
				add(field, in.readInt64());
				break;
			case WireFormat.WIRETYPE_LENGTH_DELIMITED:
				add(field, in.readByteArray());
				break;
			default:
				in.skipField(tag);
			}
		}
		@SuppressWarnings("unchecked")
		T self = (T) this;
		return self;
	}

	protected void set(int field, Object value) {
		fields.remove(field);
		add(field, value);
	}

	protected void add(int field, Object value) {
		fields.computeIfAbsent(field, f -> new ArrayList<>()).add(value);
	}

	protected boolean has(int field) {
		return fields.containsKey(field);
	}

	protected List<Object> values(int field) {
		List<Object> values = fields.get(field);
		return values == null ? Collections.emptyList() : values;
	}

	protected long getLong(int field) {
		List<Object> values = values(field);
		return values.isEmpty() ? 0 : ((Number) values.get(values.size() - 1)).longValue();
	}

	protected int getInt(int field) {
		return (int) getLong(field);
	}

	protected boolean getBool(int field) {
		return getLong(field) != 0;
	}

	protected String getString(int field) {
		List<Object> values = values(field);
		return values.isEmpty() ? "" : new String((byte[]) values.get(values.size() - 1), StandardCharsets.UTF_8);
	}

	protected List<String> getStrings(int field) {
		List<String> strings = new ArrayList<>();
		for (Object value : values(field)) {
			strings.add(new String((byte[]) value, StandardCharsets.UTF_8));
		}
		return strings;
	}

	/** The nested messages in a field, each parsed into a new message from {@code empty}. */
	protected <T extends ProtoMessage> List<T> getMessages(int field, java.util.function.Supplier<T> empty) {
		List<T> messages = new ArrayList<>();
		try {
			for (Object value : values(field)) {
				messages.add(empty.get().parse((byte[]) value));
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Field " + field + " is not a message", e);
		}
		return messages;
	}

	protected <T extends ProtoMessage> T getMessage(int field, java.util.function.Supplier<T> empty) {
		List<T> messages = getMessages(field, empty);
		return messages.isEmpty() ? empty.get() : messages.get(messages.size() - 1);
	}

	public void writeTo(CodedOutputStream out) throws IOException {
		for (Map.Entry<Integer, List<Object>> entry : fields.entrySet()) {
			for (Object value : entry.getValue()) {
				int field = entry.getKey();
				if (value instanceof Boolean) {
					out.writeBool(field, (Boolean) value);
				} else if (value instanceof Number) {
					out.writeInt64(field, ((Number) value).longValue());
				} else if (value instanceof String) {
					out.writeString(field, (String) value);
				} else if (value instanceof ProtoMessage) {
					out.writeByteArray(field, ((ProtoMessage) value).toByteArray());
				} else {
					out.writeByteArray(field, (byte[]) value);
				}
			}
		}
	}

	public byte[] toByteArray() {
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			CodedOutputStream out = CodedOutputStream.newInstance(bytes);
			writeTo(out);
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getSerializedSize() {
		return toByteArray().length;
	}

	/** Fields by number; a length-delimited field shows as a nested message where it parses as one. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(getClass().getSimpleName()).append('{');
		appendFields(text);
		return text.append('}').toString();
	}

	private void appendFields(StringBuilder text) {
		String separator = "";
		for (Map.Entry<Integer, List<Object>> entry : fields.entrySet()) {
			for (Object value : entry.getValue()) {
				text.append(separator).append(entry.getKey()).append('=');
				separator = " ";
				if (value instanceof ProtoMessage) {
					value = ((ProtoMessage) value).toByteArray();
				}
				if (value instanceof byte[]) {
					appendBytes(text, (byte[]) value);
				} else {
					text.append(value);
				}
			}
		}
	}

	private static void appendBytes(StringBuilder text, byte[] bytes) {
		String string = new String(bytes, StandardCharsets.UTF_8);
		if (!string.isEmpty() && string.chars().allMatch(c -> c >= ' ' && c < 0x7f)) {
			text.append('"').append(string).append('"');
			return;
		}
		try {
			ProtoMessage nested = new ProtoMessage() {
			}.parse(bytes);
			text.append('{');
			nested.appendFields(text);
			text.append('}');
		} catch (IOException | RuntimeException e) {
			text.append(bytes.length).append(" bytes");
		}
	}
}
