/*
 * Maps compass directions to the codes 0 to 8 through the enum ordinal, so the declaration order
 * is the code order.
 */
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
		// Codes outside 0 to 8 throw ArrayIndexOutOfBoundsException.
		return values()[code];
	}

	/** The direction opposite this one, n for s and so on; u stays u. */
	public ChannelDirEnum getOppositeDir() {
		// Example: n (1) gives (1+3)%8+1 = 5, which is s; nw (8) gives 11%8+1 = 4, which is se.
		return this == u ? u : values()[(ordinal() + 3) % 8 + 1];
	}
}
