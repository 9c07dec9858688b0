/*
 * Base for named derived values: a subclass supplies apply, which computes the value from one
 * VehicleRec, while the final fields describe the value's name, whether it is numeric and how many
 * values it yields.
 */
package geocounts.traffic.formats;

import java.util.function.Function;

/**
 * A value computed from a vehicle record, under a name: numeric tells whether it is a number, and
 * size how many values it gives.
 */
public abstract class VehicleRecComputedValue implements Function<VehicleRec, Object> {
	public final String name;
	public final boolean numeric;
	public final int size;

	protected VehicleRecComputedValue(String name, boolean numeric, int size) {
		this.name = name;
		this.numeric = numeric;
		this.size = size;
	}
}
