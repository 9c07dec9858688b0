/*
 * A single step that edits a RawTrafficData in place and may throw any exception.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.RawTrafficData;

/**
 * An operation that changes converted data in place.
 */
public interface RawTrafficDataOperator {
	void operate(RawTrafficData data) throws Exception;
}
