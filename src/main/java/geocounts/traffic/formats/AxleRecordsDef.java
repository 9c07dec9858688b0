/*
 * Holds the ordered axle field list that the encoder writes as the VA line and uses to build each
 * A line.
 */
package geocounts.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * The VA header section: which values each axle record holds, in order. Axle records are written
 * only when at least one field is declared.
 */
public class AxleRecordsDef {
	public final List<AxleFieldsEnum> fields = new ArrayList<AxleFieldsEnum>();

	public void addField(AxleFieldsEnum field) {
		// Duplicates are ignored, so each field appears once in the VA line and in each axle line.
		if (!fields.contains(field)) fields.add(field);
	}
}
