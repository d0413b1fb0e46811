package mobi.lannevel.client.the_informant;

/** A protocol version, major.minor. */
public class ProtocolVersion implements Comparable<ProtocolVersion> {

	public final int major;
	public final int minor;

	public ProtocolVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	public boolean isAtLeast(int major, int minor) {
		return compareTo(new ProtocolVersion(major, minor)) >= 0;
	}

	@Override
	public int compareTo(ProtocolVersion other) {
		return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ProtocolVersion && compareTo((ProtocolVersion) other) == 0;
	}

	@Override
	public int hashCode() {
		return major * 31 + minor;
	}

	@Override
	public String toString() {
		return major + "." + minor;
	}
}
