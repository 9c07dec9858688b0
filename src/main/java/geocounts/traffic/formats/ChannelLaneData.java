/*
 * Wraps a lane number as a value object compared by code.
 */
package geocounts.traffic.formats;

/**
 * The lane of a channel end, numbered from the kerb; 0 is unknown.
 */
public class ChannelLaneData {
	private final int code;

	private ChannelLaneData(int code) {
		this.code = code;
	}

	public static ChannelLaneData fromCode(int code) {
		// Each call creates a new instance, so lanes must be compared with equals, not ==.
		return new ChannelLaneData(code);
	}

	public int getCode() {
		return code;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and the hash both use only code, so lanes with the same number are
		// interchangeable as map keys.
		return o instanceof ChannelLaneData && ((ChannelLaneData) o).code == code;
	}

	@Override
	public int hashCode() {
		return code;
	}
}
