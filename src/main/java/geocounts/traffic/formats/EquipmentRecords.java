/*
 * Collects equipment facts as Rec entries, each tagged with the line key the encoder writes it
 * under. The three add methods differ only in the key and the channel they store.
 */
package geocounts.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * The SE header section: facts about the counting equipment, for the station, per channel, or under
 * a name of the converter's own (XX records). Each fact is kept as one line of the file.
 */
public class EquipmentRecords {
	/** One fact: channel is -1 for the station. */
	public static class Rec {
		/**
		 * kind is the line key (SE, SEC or SEX) and is written as is.
		 */
		public final String kind, name;
		public final int channel;
		public final String value;

		public Rec(String kind, String name, int channel, String value) {
			this.kind = kind;
			this.name = name;
			this.channel = channel;
			this.value = value;
		}
	}

	public final List<Rec> records = new ArrayList<Rec>();

	/** A null value, a fact the file does not give, adds nothing; so for the other two. */
	public void addStationRec(EquipmentStationElementField field, Object value) {
		// The value is stored as its toString text, so a Rec holds only strings and the channel.
		if (value != null) records.add(new Rec("SE", field.name(), -1, value.toString()));
	}

	public void addChannelRec(EquipmentChannelElementField field, int channelID, Object value) {
		if (value != null) records.add(new Rec("SEC", field.name(), channelID, value.toString()));
	}

	public void addStationRecXX(String name, Object value) {
		if (value != null) records.add(new Rec("SEX", name, -1, value.toString()));
	}
}
