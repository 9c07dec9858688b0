/*
 * Keeps the ordered list of vehicle fields declared for a file, with no duplicates; isRecording
 * reports whether any field is declared, and create makes a VehicleRec whatever the fields are.
 */
package geocounts.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * The VV header section: which values each vehicle record holds, in order.
 */
public class VehicleRecordsDef {
	public final List<VehicleFieldsEnum> fields = new ArrayList<VehicleFieldsEnum>();

	/** Adds the field once; a field already present is not added again. */
	public void addField(VehicleFieldsEnum field) {
		if (!fields.contains(field)) fields.add(field);
	}

	public void removeField(VehicleFieldsEnum field) {
		fields.remove(field);
	}

	public boolean hasField(VehicleFieldsEnum field) {
		return fields.contains(field);
	}

	public void clear() {
		fields.clear();
	}

	/** True once vehicle fields are declared. */
	public boolean isRecording() {
		return !fields.isEmpty();
	}

	/**
	 * The declared fields do not shape the record made; every VehicleRec starts with all measured
	 * values NaN.
	 */
	public VehicleRec create(int channel, long time) {
		return new VehicleRec(channel, time);
	}
}
