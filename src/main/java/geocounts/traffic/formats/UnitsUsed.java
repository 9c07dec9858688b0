/*
 * Holds one system-of-units choice, metric until set; SystemOfUnits.set writes itself into a given
 * UnitsUsed.
 */
package geocounts.traffic.formats;

/**
 * The units a file's values were measured in. Values in the data model are always metric (kph,
 * metres, kg); this records what the source used.
 */
public class UnitsUsed {
	public enum SystemOfUnits {
		metric, uscustomary;

		/** Makes these the units of used. */
		public void set(UnitsUsed used) {
			used.units = this;
		}
	}

	public SystemOfUnits units = SystemOfUnits.metric;
}
