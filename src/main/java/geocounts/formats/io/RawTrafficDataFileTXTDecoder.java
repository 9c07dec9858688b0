/*
 * Loads a text file line by line. Each line's first word is a key that picks how the rest is read:
 * header keys fill result.header, and the body keys T, V, E and A add records only when addBody is
 * on. Any failure on a line is rethrown with its number and text. VV and VA lines must come before
 * the V and A lines they describe, and each A line attaches to the last vehicle read.
 */
package geocounts.formats.io;

import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.EquipmentRecords;
import geocounts.traffic.formats.MonitoringEventRec;
import geocounts.traffic.formats.MonitoringEventType;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.StationLabels;
import geocounts.traffic.formats.TallyCountField;
import geocounts.traffic.formats.TallyPartOrder;
import geocounts.traffic.formats.TallyPartOrderEnum;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TallyRecordsDef;
import geocounts.traffic.formats.TimeZoneMeaning;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a GEOCOUNTS text file, as RawTrafficDataFileTXTEncoder writes it, back into a
 * RawTrafficData. The body (tallies and vehicles) is read only when options.setAddBody(true).
 */
public class RawTrafficDataFileTXTDecoder {

	public static class Options {
		/**
		 * Off by default, so a plain load reads only the header; body lines are skipped, but their
		 * keys are still checked.
		 */
		private boolean addBody = false;

		public void setAddBody(boolean addBody) {
			this.addBody = addBody;
		}
	}

	public final Options options = new Options();

	public void load(File input, RawTrafficData result) throws Exception {
		try (BufferedReader reader = Files.newBufferedReader(input.toPath(), StandardCharsets.UTF_8)) {
			int lineNumber = 0;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lineNumber++;
				// Only truly empty lines are skipped; a line that starts with a space gives an
				// empty key and fails.
				if (line.isEmpty()) continue;
				try {
					readLine(line, result);
				} catch (Exception ex) {
					// The line number counts from 1, and the cause is kept.
					throw new Exception("Line " + lineNumber + " could not be read: " + line, ex);
				}
			}
		}
	}

	static long time(String text) throws Exception {
		// "-" stands for no time and reads as 0.
		return text.equals("-") ? 0 : RawFmtUtils.ISO8601_MSECS_parse(text);
	}

	private void readLine(String line, RawTrafficData result) throws Exception {
		RawTrafficDataHeader h = result.header;
		int space = line.indexOf(' ');
		// The key runs to the first space. rest keeps the remainder whole for keys whose last
		// field is free text. f splits it on spaces, and a line with no remainder gives no fields
		// rather than one empty field.
		String key = space < 0 ? line : line.substring(0, space);
		String rest = space < 0 ? "" : line.substring(space + 1);
		String[] f = rest.isEmpty() ? new String[0] : rest.split(" ");
		switch (key) {
		case "GK": h.GK.value = rest; break;
		case "FV": h.F.FV.producerVersion = rest.isEmpty() ? null : rest; break;
		case "FS": h.F.FV.addSource(rest); break;
		case "FD": h.F.FD = time(rest); break;
		case "FE": h.F.FE = unesc(rest); break;
		case "FX":
			// The limit of 4 keeps spaces inside the escaped last field; "-" there means null.
			String[] fx = rest.split(" ", 4);
			h.F.FX.addChange(time(fx[0]), unword(fx[1]), unword(fx[2]), fx[3].equals("-") ? null : unesc(fx[3]));
			break;
		case "FU": h.F.FU.units = UnitsUsed.SystemOfUnits.valueOf(rest); break;
		case "SI": h.S.SI.set(rest); break;
		case "SN": h.S.SN.add(rest); break;
		case "SR": h.S.SR.set(time(f[0]), time(f[1])); break;
		case "SG": h.S.SG.setLatLng(new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]) }); break;
		case "SA": h.S.SA = unesc(rest); break;
		case "ST": h.S.ST = unesc(rest); break;
		case "SL": case "SLC": case "SLD": case "SLO":
			String[] sl = rest.split(" ", key.equals("SL") ? 2 : 3);
			// The last two parts are used either way: "SLC a X some text" gives a, X and "some
			// text". For SL only two parts are read and the first argument is "".
			h.S.SL.labels.add(new StationLabels.Label(key, key.equals("SL") ? "" : unword(sl[0]), sl[sl.length - 2], unesc(sl[sl.length - 1])));
			break;
		case "SE": case "SEX":
			String[] se = rest.split(" ", 2);
			// SE and SEX lines carry no number, so -1 goes where SEC passes the one it parses.
			h.S.SE.records.add(new EquipmentRecords.Rec(key, unword(se[0]), -1, unesc(se[1])));
			break;
		case "SEC":
			String[] sec = rest.split(" ", 3);
			h.S.SE.records.add(new EquipmentRecords.Rec(key, sec[0], Integer.parseInt(sec[1]), unesc(sec[2])));
			break;
		case "SZ":
			h.S.SZ.setFromMinutes(Integer.parseInt(f[0]));
			h.S.SZ.meaning = f[1].equals("-") ? null : TimeZoneMeaning.valueOf(f[1]);
			break;
		case "SC":
			// Six fields: the channel ID, then a direction and lane code for from and again for
			// to1, then X for a crossing, any other mark meaning not.
			ChannelData ch = h.S.addChannel(Integer.parseInt(f[0]));
			ch.from.setDir(ChannelDirEnum.valueOf(f[1]));
			ch.from.lane = ChannelLaneData.fromCode(Integer.parseInt(f[2]));
			ch.to1.setDir(ChannelDirEnum.valueOf(f[3]));
			ch.to1.lane = ChannelLaneData.fromCode(Integer.parseInt(f[4]));
			ch.crossing = f[5].equals("X");
			break;
		case "TF": for (String name : f) h.T.TF.addField(tallyField(name)); break;
		case "TD": h.T.TD = TallyDurationEnum.fromMinutes(Integer.parseInt(rest)); break;
		case "TC":
			String[] tc = rest.split(" ", 3);
			// The line holds two numbers and then the text, but setAll takes the text first.
			h.T.TC.setAll(tc[2].equals("-") ? null : tc[2], Integer.parseInt(tc[0]), Integer.parseInt(tc[1]));
			break;
		case "TS":
			String[] ts = rest.split(" ", 4);
			// As with TC, the text, or "-" for null, is last on the line but first in the call.
			h.T.TS.setFrom(ts[3].equals("-") ? null : ts[3], Integer.parseInt(ts[0]), Double.parseDouble(ts[1]), Double.parseDouble(ts[2]));
			break;
		case "TL":
			// The first field holds the lower bounds joined by commas, and the second is a word,
			// with "-" for null.
			String[] bounds = f[0].split(",");
			double[] lower = new double[bounds.length];
			for (int i = 0; i < lower.length; i++) lower[i] = Double.parseDouble(bounds[i]);
			h.T.TL.setFrom(unword(f[1]), lower);
			break;
		case "TO":
			TallyPartOrder[] parts = new TallyPartOrder[f.length];
			for (int i = 0; i < f.length; i++) parts[i] = TallyPartOrderEnum.valueOf(f[i]);
			h.T.TO.set(parts);
			break;
		// Sets the order in which V lines list their fields after the number and time.
		case "VV": for (String name : f) h.VV.addField(VehicleFieldsEnum.valueOf(name)); break;
		case "VA": for (String name : f) h.VA.addField(AxleFieldsEnum.valueOf(name)); break;
		case "A":
			if (options.addBody) {
				// Attaches to the last vehicle read, so a V line must come first.
				AxleRec a = result.observations().get(result.numberOfObservations() - 1).addAxle();
				// Fields are read in VA order; extra ones on the line are ignored, and too few
				// throw.
				for (int i = 0; i < h.VA.fields.size(); i++) h.VA.fields.get(i).set(a, f[i]);
			}
			break;
		case "T": if (options.addBody) result.addTally(readTally(h, f)); break;
		case "V": if (options.addBody) result.addObservation(readVehicle(h, f)); break;
		case "E": if (options.addBody) result.addMonitoringEvent(readEvent(rest)); break;
		// An unknown key fails the load rather than being skipped.
		default: throw new Exception("Unknown line key " + key);
		}
	}

	/** Reverses the encoder's esc. */
	static String unesc(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A backslash takes the next character literally, except n, which becomes a newline; a
			// backslash at the very end is kept. For a, \, n, b the result is a, newline, b.
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(++i);
				sb.append(n == 'n' ? '\n' : n);
			} else sb.append(c);
		}
		return sb.toString();
	}

	/** Reverses the encoder's word, except that underscores stay underscores. */
	static String unword(String text) {
		return text.equals("-") ? null : text;
	}

	/** A traffic monitoring field, or else a field of the equipment's own. */
	static TallyCountField tallyField(String name) {
		// Matched by exact, case-sensitive constant name.
		for (TrafficMonitoringTallyFieldNamespace f : TrafficMonitoringTallyFieldNamespace.values())
			if (f.name().equals(name)) return f;
		return new TallyRecordsDef.UserField(name, 0);
	}

	private static VehicleTallyRec readTally(RawTrafficDataHeader h, String[] f) throws Exception {
		// Built bare, not with T.create, so only the bins the line holds are read back.
		VehicleTallyRec t = new VehicleTallyRec(Integer.parseInt(f[0]), Integer.parseInt(f[1]), time(f[2]), h.T.TD);
		// Every field from the fourth is name=value and must hold '=', or substring throws.
		// "C=3,4" sets the first two class counts to 3 and 4, and "u.x=1.5" stores 1.5 under x.
		for (int i = 3; i < f.length; i++) {
			int eq = f[i].indexOf('=');
			String name = f[i].substring(0, eq), value = f[i].substring(eq + 1);
			if (name.equals("C")) {
				int[] counts = RawFmtUtils.splitInt(value, ',');
				for (int c = 0; c < counts.length; c++) t.countsVehType.set(c, counts[c]);
			} else if (name.equals("S")) t.countsSpeed = RawFmtUtils.splitInt(value, ',');
			else if (name.equals("L")) t.countsLength = RawFmtUtils.splitInt(value, ',');
			else if (name.equals("P")) t.countsSpeedByLength.fromString(value);
			else if (name.startsWith("u.")) t.userdefined.setValue(name.substring(2), Double.parseDouble(value));
			else tallyField(name).setValue(t, value);
		}
		return t;
	}

	private static MonitoringEventRec readEvent(String rest) throws Exception {
		String[] f = rest.split(" ", 4);
		// S in the first field marks a station-wide event, which is built with 0 for the number.
		MonitoringEventRec e = new MonitoringEventRec(f[0].equals("S") ? 0 : Integer.parseInt(f[0]), time(f[1]));
		if (f[0].equals("S")) e.setAsStation();
		e.setEventType(MonitoringEventType.valueOf(f[2]));
		// The split limit keeps spaces in the text, and with no text the event gets "".
		e.text = f.length > 3 ? unesc(f[3]) : "";
		return e;
	}

	private static VehicleRec readVehicle(RawTrafficDataHeader h, String[] f) throws Exception {
		VehicleRec v = h.VV.create(Integer.parseInt(f[0]), time(f[1]));
		// Field i of VV takes f[i + 2]: with two fields, "V 3 t a b" gives a to the first field
		// and b to the second.
		for (int i = 0; i < h.VV.fields.size(); i++) h.VV.fields.get(i).set(v, f[i + 2]);
		return v;
	}
}
