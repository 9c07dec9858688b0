package geocounts.traffic.formats;

/**
 * A channel's direction by compass point. Codes 1 to 8 run clockwise from north; 0 is unknown.
 */
public enum ChannelDirEnum {
	u, n, ne, e, se, s, sw, w, nw;

	public int getCode() {
		return ordinal();
	}

	public static ChannelDirEnum fromCode(int code) {
		return values()[code];
	}
}
