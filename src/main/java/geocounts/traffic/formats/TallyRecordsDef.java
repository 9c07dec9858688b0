/*
 * Holds the tally definition as public sections that are filled in place. TF lists the fields, TD
 * the duration (hourly by default), TC the class system, TS and TL the speed and length bins, and
 * TO the part order. create builds a blank tally sized from TS, TL and TO, so those must be set
 * before tallies are made. copyFrom copies one whole definition into another.
 */
package geocounts.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * The T header section: which summary fields the tallies hold (TF), how long each lasts (TD) and
 * which classification system their class counts follow (TC), and their speed bins (TS).
 */
public class TallyRecordsDef {
	public static class TallyFields {
		public final List<TallyCountField> fields = new ArrayList<TallyCountField>();

		/** Adds the field once; a field already present is not added again. */
		public void addField(TallyCountField field) {
			// Relies on equals: enum fields match by identity and user fields by name, so a second
			// user field with the same name but another default is ignored.
			if (!fields.contains(field)) fields.add(field);
		}

		/** Declares a field of the equipment's own, kept in the tallies' user-defined values. */
		public void addField(String name, int defaultValue) {
			addField(new UserField(name, defaultValue));
		}

		public boolean contains(TallyCountField field) {
			return fields.contains(field);
		}

		public void clear() {
			fields.clear();
		}

		public void removeField(TallyCountField field) {
			fields.remove(field);
		}
	}

	/** The classification system of the class counts: its name, number of classes and first class ID. */
	public static class ClassDef {
		public String name;
		public int numberOfClasses;
		public int firstClass;

		public void setAll(String name, int numberOfClasses, int firstClass) {
			this.name = name;
			this.numberOfClasses = numberOfClasses;
			this.firstClass = firstClass;
		}

		public boolean isSet() {
			// A class system with no classes counts as unset, whatever its name.
			return numberOfClasses > 0;
		}

		public void clear() {
			setAll(null, 0, 0);
		}

		/** True when class counts are being recorded, as when isSet. */
		public boolean isRecording() {
			return isSet();
		}
	}

	/**
	 * A tally field the equipment defines, named in TF like the standard fields; its value is the
	 * tally's user-defined value of that name, or defaultValue when the tally has none.
	 */
	public static class UserField implements TallyCountField {
		private final String name;
		private final int defaultValue;

		public UserField(String name, int defaultValue) {
			this.name = name;
			this.defaultValue = defaultValue;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public Number getValue(VehicleTallyRec tally) {
			// The default is boxed as a Double to match the map's values; a tally with no value of
			// this name gives the default.
			return tally.userdefined.values.getOrDefault(name, (double) defaultValue);
		}

		@Override
		public void setValue(VehicleTallyRec tally, String value) {
			// The text is read as a double even though the default is an int.
			tally.userdefined.setValue(name, Double.parseDouble(value));
		}

		@Override
		public boolean equals(Object o) {
			// Equality and hash use the name only, so a field read from TF matches one declared in
			// code under the same name.
			return o instanceof UserField && ((UserField) o).name.equals(name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}

	public final TallyFields TF = new TallyFields();
	/**
	 * Hourly until changed by setPeriod or copyFrom.
	 */
	public TallyDurationEnum TD = TallyDurationEnum.hr;
	public final ClassDef TC = new ClassDef();
	public final ClassifiedSpeedDef TS = new ClassifiedSpeedDef();
	public final ClassifiedLengthDef TL = new ClassifiedLengthDef();
	public final PartOrder TO = new PartOrder();

	/** TO: the parts each tally holds, in order. */
	public static class PartOrder {
		public final List<TallyPartOrder> parts = new ArrayList<TallyPartOrder>();

		public void set(TallyPartOrder[] order) {
			parts.clear();
			parts.addAll(java.util.Arrays.asList(order));
		}

		public boolean hasPart(TallyPartOrderEnum part) {
			return parts.contains(part);
		}

		public void clear() {
			parts.clear();
		}
	}

	/** True while tallies are recorded: the duration is not off. */
	public boolean isRecording() {
		return TD != TallyDurationEnum.off;
	}

	/** Makes this definition a copy of other's fields, duration, classes, speed and length bins and part order. */
	public void copyFrom(TallyRecordsDef other) {
		TF.fields.clear();
		TF.fields.addAll(other.TF.fields);
		TD = other.TD;
		TC.setAll(other.TC.name, other.TC.numberOfClasses, other.TC.firstClass);
		TS.setFrom(other.TS.name, other.TS.numberOfBins, other.TS.stepKph, other.TS.firstKph);
		TL.setFrom(other.TL.name, other.TL.getLowerBounds());
		TO.parts.clear();
		TO.parts.addAll(other.TO.parts);
	}

	public void setPeriod(int minutes) {
		// Only listed durations are accepted; any other number of minutes throws
		// IllegalArgumentException.
		TD = TallyDurationEnum.fromMinutes(minutes);
	}

	/**
	 * A new tally of the current duration, with a count per TS speed bin, a length count per TL bin
	 * and, when the tallies hold a TP part, a count per TS and TL bin; the caller adds it to the data.
	 */
	public VehicleTallyRec create(int channelID, int period, long time) {
		// The tally takes the current TD value, so a later change to TD leaves tallies already
		// made as they were.
		VehicleTallyRec t = new VehicleTallyRec(channelID, period, time, TD);
		if (TS.isRecording()) t.countsSpeed = new int[TS.numberOfBins];
		// Bins are indexed from 0 up to the maximum bin, hence the + 1.
		if (TL.isRecording()) t.countsLength = new int[TL.getMaximumBin() + 1];
		// The TP grid is sized by both the speed bin count and the length bin count.
		if (TO.hasPart(TallyPartOrderEnum.TP)) t.countsSpeedByLength.setSize(TS.numberOfBins, TL.getMaximumBin() + 1);
		return t;
	}
}
