/*
 * Lets records of any kind be sorted or ranged by a single time.
 */
package geocounts.traffic.formats;

/**
 * Anything that happened at one time, in milliseconds of local wall-clock time (kept as UTC).
 */
public interface TimedObject {
	long getTime();
}
