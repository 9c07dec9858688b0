/*
 * Names files that have no start time; latest is the only one.
 */
package geocounts.traffic.formats;

/**
 * Well-known names for files that are not tied to a start time, such as a station's latest
 * real-time data, which is written over at each update.
 */
public enum WKTimelessFileID {
	latest
}
