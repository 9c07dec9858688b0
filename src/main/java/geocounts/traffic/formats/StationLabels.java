/*
 * Collects labels as immutable Label rows in one list, in the order added; each add method fixes
 * the line kind (SL, SLC, SLD or SLO) and fills in the scope and field from its arguments.
 */
package geocounts.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * The SL header section: text labels of the station, of its channels, of its directions and in
 * other systems' terms. Each label is kept as one line of the file.
 */
public class StationLabels {
	/** One label: scope is "" for the station, a channel ID, a direction name or another system's name. */
	public static class Label {
		/**
		 * All final, so a Label never changes once made and copyFrom can share the same objects.
		 */
		public final String kind, scope, field, value;

		public Label(String kind, String scope, String field, String value) {
			this.kind = kind;
			this.scope = scope;
			this.field = field;
			this.value = value;
		}
	}

	public final List<Label> labels = new ArrayList<Label>();

	public void addStationLabel(StationLabelElementField field, String value) {
		labels.add(new Label("SL", "", field.name(), value));
	}

	public void addChannelLabel(int channelID, StationLabelElementField field, String value) {
		labels.add(new Label("SLC", Integer.toString(channelID), field.name(), value));
	}

	public void addDirectionLabel(ChannelDirEnum dir, StationLabelElementField field, String value) {
		labels.add(new Label("SLD", dir.name(), field.name(), value));
	}

	/** A label in another system's terms, such as its own ID for the station. */
	public void addOtherSystemStationLabel(String system, String value) {
		// Other-system labels have no field of their own, so "-" fills that column.
		labels.add(new Label("SLO", system, "-", value));
	}

	/** Makes these labels a copy of other's. */
	public void copyFrom(StationLabels other) {
		labels.clear();
		// Replaces rather than appends: the list is cleared first.
		labels.addAll(other.labels);
	}
}
