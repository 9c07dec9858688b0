/*
 * Lets standard enum fields and user-defined fields sit in one TF list.
 */
package geocounts.traffic.formats;

/**
 * A summary value that a tally record can hold, named in the TF header line.
 */
public interface TallyCountField {
	String name();

	Number getValue(VehicleTallyRec tally);

	void setValue(VehicleTallyRec tally, String value);
}
