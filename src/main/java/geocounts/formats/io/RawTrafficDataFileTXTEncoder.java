/*
 * Serialises a RawTrafficData into the line layout below, writing through a UTF-8 PrintWriter.
 * writeData sets the order: writeHeader emits the header lines first, then tallyLine, vehicleLine,
 * axleLine and eventLine each turn one record into one line. Those builders read the TF, VV and VA
 * field lists from the same header, so record values come out in the order the header lines
 * declared. esc keeps free text on one line, and word keeps a single item to one token with no
 * spaces.
 */
package geocounts.formats.io;

import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.EquipmentRecords;
import geocounts.traffic.formats.FileChanges;
import geocounts.traffic.formats.MonitoringEventRec;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.StationLabels;
import geocounts.traffic.formats.TallyCountField;
import geocounts.traffic.formats.TallyPartOrder;
import geocounts.traffic.formats.TallyRecordsDef;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes a RawTrafficData as a GEOCOUNTS text file: one line per header item, keyed by its two
 * letter section name, then one line per record, keyed by one letter (T for a tally, V for a
 * vehicle). Times are ISO 8601 with milliseconds; an unset time is written as "-". The layout:
 *
 * <pre>
 * GK encoder key
 * FV producer and version
 * FS source file name                      (one line per source)
 * FD time the file was produced
 * FE errors and comments (line breaks written as \n)
 * FX time name by comment                  (one line per change; each part "-" when null)
 * FU metric | uscustomary
 * SI station ID
 * SN serial number                         (one line per serial)
 * SR start end
 * SG lat lng
 * SA study
 * ST station name
 * SL field text | SLC channel field text | SLD direction field text | SLO system - text   (labels)
 * SE field text | SEC field channel text | SEX name text                                  (equipment)
 * SZ minutes meaning                       (time zone, minutes east of UTC)
 * SC id fromDir fromLane toDir toLane X|-  (one line per channel; X marks a crossing)
 * TF field field ...
 * TD minutes
 * TC numberOfClasses firstClass name
 * TS numberOfBins stepKph firstKph name
 * TL lower,lower,... name                  (length bins: lower bounds in metres, the last bin open)
 * TO part part ...                         (the parts of each tally, in order)
 * VV field field ...
 * VA field field ...
 * T channel period time field=value ... C=class counts S=speed bins L=length bins u.name=value
 *   P=counts by speed bin and length bin (a row per speed bin, rows separated by '/')
 * V channel time value value ...           (values in VV order)
 * A value value ...                        (one line per axle of the vehicle above, values in VA order)
 * E S|channel time type text               (a monitoring event; S marks one of the station)
 * </pre>
 */
public class RawTrafficDataFileTXTEncoder {

	/**
	 * Opens the file as UTF-8, creating or truncating it; try-with-resources closes and flushes
	 * the writer even when a line builder throws. The header goes first because every record line
	 * follows the field lists it declares.
	 */
	public static void writeData(File output, RawTrafficData data) throws Exception {
		try (PrintWriter out = new PrintWriter(output, StandardCharsets.UTF_8.name())) {
			writeHeader(out, data.header);
			for (VehicleTallyRec t : data.tallies()) out.println(tallyLine(data.header, t));
			for (VehicleRec v : data.observations()) {
				out.println(vehicleLine(data.header, v));
				// Axle lines follow their vehicle line directly because an A line carries no key
				// to its vehicle. With no VA fields, no axle lines are written at all, since each
				// would be a bare "A".
				if (!data.header.VA.fields.isEmpty()) for (AxleRec a : v.axles) out.println(axleLine(data.header, a));
			}
			// Events come last, after every vehicle and its axles.
			for (MonitoringEventRec e : data.monitoringEvents()) out.println(eventLine(e));
		}
	}

	/**
	 * A time of 0 counts as unset; any other value goes through RawFmtUtils.
	 */
	static String time(long t) {
		return t == 0 ? "-" : RawFmtUtils.ISO8601_MSECS_format(t);
	}

	/**
	 * The order of the lines is fixed. FV, FU, SR, TF, TD, VV and VA are always written, even when
	 * empty; the other lines appear only when set, or once per list entry.
	 */
	private static void writeHeader(PrintWriter out, RawTrafficDataHeader h) {
		if (h.GK.value != null) out.println("GK " + h.GK.value);
		// A null producer still gives a bare "FV " line.
		out.println("FV " + (h.F.FV.producerVersion == null ? "" : h.F.FV.producerVersion));
		for (String s : h.F.FV.sources) out.println("FS " + s);
		if (h.F.FD != 0) out.println("FD " + time(h.F.FD));
		if (h.F.FE != null) out.println("FE " + esc(h.F.FE));
		// Each part stays one token: name and by go through word, and an unset time becomes "-".
		// The comment is escaped and placed last, so it may hold spaces.
		for (FileChanges.Change c : h.F.FX.changes)
			out.println("FX " + time(c.time) + " " + word(c.name) + " " + word(c.by) + " " + (c.comment == null ? "-" : esc(c.comment)));
		out.println("FU " + h.F.FU.units.name());
		if (h.S.SI.getValue() != null) out.println("SI " + h.S.SI.getValue());
		for (String s : h.S.SN.values) out.println("SN " + s);
		// SR is always written; an unset start or end shows as "-".
		out.println("SR " + time(h.S.SR.getStartTime()) + " " + time(h.S.SR.getEndTime()));
		// SG is written only when both lat and lng are set, because isSet rejects a NaN in either.
		if (h.S.SG.point.isSet()) out.println("SG " + h.S.SG.point.lat + " " + h.S.SG.point.lng);
		if (h.S.SA != null) out.println("SA " + esc(h.S.SA));
		if (h.S.ST != null) out.println("ST " + esc(h.S.ST));
		// kind is the line key itself (SL, SLC, SLD or SLO). The scope word is inserted only when
		// non-empty, so a plain SL line carries just the field and the text.
		for (StationLabels.Label l : h.S.SL.labels)
			out.println(l.kind + (l.scope.isEmpty() ? "" : " " + word(l.scope)) + " " + l.field + " " + esc(l.value));
		// Station-level records hold channel -1 and are written without a channel number; kind
		// supplies SE, SEC or SEX.
		for (EquipmentRecords.Rec r : h.S.SE.records)
			out.println(r.kind + " " + word(r.name) + (r.channel >= 0 ? " " + r.channel : "") + " " + esc(r.value));
		if (h.S.SZ.isSet) out.println("SZ " + h.S.SZ.minutes + " " + (h.S.SZ.meaning == null ? "-" : h.S.SZ.meaning.name()));
		// One SC line per channel, in the order getAllChannels returns them. Directions are
		// written by enum name and lanes by their raw code.
		for (ChannelData ch : h.S.getAllChannels()) {
			out.println("SC " + ch.getChannelID() + " " + ch.from.getDir().name() + " " + ch.from.lane.getCode() + " "
					+ ch.to1.getDir().name() + " " + ch.to1.lane.getCode() + " " + (ch.crossing ? "X" : "-"));
		}
		// With no fields declared this still writes a bare "TF" line.
		StringBuilder tf = new StringBuilder("TF");
		for (TallyCountField f : h.T.TF.fields) tf.append(' ').append(f.name());
		out.println(tf);
		out.println("TD " + h.T.TD.minutes);
		if (h.T.TC.isSet()) out.println("TC " + h.T.TC.numberOfClasses + " " + h.T.TC.firstClass + " " + (h.T.TC.name == null ? "-" : h.T.TC.name));
		if (h.T.TS.isRecording()) out.println("TS " + h.T.TS.numberOfBins + " " + h.T.TS.stepKph + " " + h.T.TS.firstKph + " " + (h.T.TS.name == null ? "-" : h.T.TS.name));
		// Example: lower bounds {0, 5.5, 12.5} named "x" give "TL 0.0,5.5,12.5 x"; a null name
		// gives "-".
		if (h.T.TL.isRecording()) {
			StringBuilder tl = new StringBuilder("TL ");
			double[] lower = h.T.TL.getLowerBounds();
			for (int i = 0; i < lower.length; i++) tl.append(i > 0 ? "," : "").append(lower[i]);
			out.println(tl + " " + word(h.T.TL.name));
		}
		if (!h.T.TO.parts.isEmpty()) {
			StringBuilder to = new StringBuilder("TO");
			for (TallyPartOrder p : h.T.TO.parts) to.append(' ').append(p.name());
			out.println(to);
		}
		// VV and VA are written even when empty, as a bare key.
		StringBuilder vv = new StringBuilder("VV");
		for (VehicleFieldsEnum f : h.VV.fields) vv.append(' ').append(f.name());
		out.println(vv);
		StringBuilder va = new StringBuilder("VA");
		for (AxleFieldsEnum f : h.VA.fields) va.append(' ').append(f.name());
		out.println(va);
	}

	/**
	 * Writes one value per VA field, in VA order, through AxleFieldsEnum.get.
	 */
	static String axleLine(RawTrafficDataHeader h, AxleRec a) {
		StringBuilder sb = new StringBuilder("A");
		for (AxleFieldsEnum f : h.VA.fields) sb.append(' ').append(f.get(a));
		return sb.toString();
	}

	/**
	 * Example: channel 3, period 15, time 0 and class counts {4,0,2} with no TF fields give "T 3
	 * 15 - C=4,0,2".
	 */
	static String tallyLine(RawTrafficDataHeader h, VehicleTallyRec t) {
		StringBuilder sb = new StringBuilder("T ");
		sb.append(t.channelID).append(' ').append(t.period).append(' ').append(time(t.time));
		for (TallyCountField f : h.T.TF.fields) sb.append(' ').append(f.name()).append('=').append(f.getValue(t));
		// Each count list is added only when non-empty, so a tally without class, speed or length
		// bins carries no C=, S= or L= item.
		if (t.countsVehType.length() > 0) sb.append(" C=").append(ints(t.countsVehType.toArray()));
		if (t.countsSpeed.length > 0) sb.append(" S=").append(ints(t.countsSpeed));
		if (t.countsLength.length > 0) sb.append(" L=").append(ints(t.countsLength));
		if (!t.countsSpeedByLength.isEmpty()) sb.append(" P=").append(t.countsSpeedByLength);
		// A user-defined value is left out when h.T.TF.contains accepts a UserField built from its
		// key and 0. The others get the "u." prefix so they stay apart from TF names.
		for (Map.Entry<String, Double> e : t.userdefined.values.entrySet()) if (!h.T.TF.contains(new TallyRecordsDef.UserField(e.getKey(), 0))) sb.append(" u.").append(e.getKey()).append('=').append(e.getValue());
		return sb.toString();
	}

	static String vehicleLine(RawTrafficDataHeader h, VehicleRec v) {
		StringBuilder sb = new StringBuilder("V ");
		sb.append(v.getChannel()).append(' ').append(time(v.getTime()));
		// Values are written in VV order, each formatted by its VehicleFieldsEnum.get.
		for (VehicleFieldsEnum f : h.VV.fields) sb.append(' ').append(f.get(v));
		return sb.toString();
	}

	static String eventLine(MonitoringEventRec e) {
		// A station event writes "S" where a channel number would go. The escaped text is placed
		// last, so it may contain spaces.
		return "E " + (e.isStation() ? "S" : Integer.toString(e.getChannel())) + " " + time(e.getTime()) + " " + e.getEventType().name() + " " + esc(e.text);
	}

	/** Text as one line: line breaks become \n and backslashes \\. */
	static String esc(String text) {
		// Backslashes are doubled first so that the backslash added for each line break is not
		// doubled again. Dropping \r turns "a\r\nb" into a, backslash, n, b.
		return text == null ? "" : text.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n");
	}

	/** A one-word item: spaces become underscores, null becomes "-". */
	static String word(String text) {
		// An empty string also becomes "-"; "two words" becomes "two_words".
		return text == null || text.isEmpty() ? "-" : text.replace(' ', '_');
	}

	private static String ints(int[] values) {
		StringBuilder sb = new StringBuilder();
		// Joins the values with commas and no spaces, so the list stays one token; an empty array
		// gives "".
		for (int i = 0; i < values.length; i++) sb.append(i > 0 ? "," : "").append(values[i]);
		return sb.toString();
	}
}
