/*
 * Splits a text export into station blocks and turns each block into a RawTrafficData record. A
 * block opens with a line starting with the start marker and closes with a line ending with the
 * end marker. Each block's lines are read twice from one list: header lines fill a
 * StationHeaderData up to the first timestamped tally line, then tally lines are read from that
 * index until a non-tally line. Converted blocks are written through writeGCData, zipped into one
 * archive named after the input, and the archive name is returned.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.MonitoringEventRec;
import geocounts.traffic.formats.MonitoringEventType;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

public class TraffXVehicleCounterConverter extends AbstractTrafficFileConverter {
	
	/**
	 * A block starts on any line that begins with this marker, and canConvert accepts a file only
	 * if some line begins with it.
	 */
	private static final String START = ">>>>>>~~~~~";
	
	/**
	 * A block ends on any line that ends with this marker, so other text may precede the marker on
	 * that line.
	 */
	private static final String END = "~~~~<<<<<<";
	

  @Override
  public GenericCountFileFormat getGenericFormat(File rawfile) {
    return GenericCountFileFormat.text;
  }

	@Override
	public boolean canConvert(String fileName, List<String> data) {
		// Case is ignored, so names ending in .TXT also pass.
		if (!fileName.toLowerCase().endsWith(".txt"))
			return false;
		for (String line : data)
			if (line.startsWith(START))
				return true;
		return false;
	}

	@Override
	protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
		ArrayList<File> gcfiles = new ArrayList<File>();
		BufferedReader reader = new BufferedReader(new FileReader(input));
		try {
			// Lines outside any block also land here but are dropped when the next start line
			// clears the list; a block with no closing end line is never converted.
			ArrayList<String> singlestationdata = new ArrayList<String>();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// The start test runs first, so a line that both starts with the start marker and
				// ends with the end marker opens a new block instead of closing one.
				if (LineType.start.matches(line)) {
					singlestationdata.clear();
					singlestationdata.add(line);
				} else if (LineType.end.matches(line)) {
					singlestationdata.add(line);
					RawTrafficDataFilename fileName = new RawTrafficDataFilename();
					RawTrafficData gcData = createGeocountsFile(singlestationdata, fileName);
					// A null result means the block reported zero stored records, so nothing is
					// written for it.
					if (gcData != null) {
						String fn = super.writeGCData(gcData, fileName.getStationID(), dirToWriteData);
						gcfiles.add(new File(dirToWriteData, fn));
					}
				} else {
					singlestationdata.add(line);
				}
			}
		} finally {
			reader.close();
		}

		// The archive name is the full input name plus .zip, e.g. counts.txt gives counts.txt.zip.
		File outputZip = new File(dirToWriteData, input.getName() + ".zip");
		zip(gcfiles, outputZip, false);
		return outputZip.getName();
	}

	/**
	 * Returns the trimmed text after the first colon, or null when the line has no colon.
	 */
	private String getValueAfterColon(String line) {
		int c = line.indexOf(':');
		if (c > -1) {
			return line.substring(c + 1).trim();
		}
		return null;
	}

	private String getTimeValueAfterColon(String line) {
		String result = getValueAfterColon(line);
		// If the first colon sits inside the label, the value begins with "mm):". That prefix and
		// the spaces after it are cut so only the timestamp remains.
		if (result.startsWith("mm):"))
			result = result.substring(4).trim();
		return result;
	}

	/**
	 * Fixed offsets read two-digit fields. The year is 2000 plus the digits, and the month is
	 * lowered by one for Calendar's zero-based months. For 18-07-11 12:01 this gives year 2018,
	 * month index 6, day 11 at 12:01. Seconds are read only when the text is longer than 14
	 * characters.
	 */
	private long parseDateTime(String t) {
		// yy-MM-dd HH:mm[:ss]
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(2000 + Integer.parseInt(t.substring(0, 2)), Integer.parseInt(t.substring(3, 5)) - 1, Integer.parseInt(t.substring(6, 8)), Integer.parseInt(t.substring(9, 11)));
		gc.set(Calendar.MINUTE, Integer.parseInt(t.substring(12, 14)));
		if (t.length() > 14)
			gc.set(Calendar.SECOND, Integer.parseInt(t.substring(15, 17)));
		return gc.getTimeInMillis();
	}

	/**
	 * A tally line is longer than 15 characters and has dashes at positions 2 and 5, as in its
	 * date prefix.
	 */
	private boolean isTallyRecord(String line) {
		// 18-07-11 12:01,10,10,...
		if (line.length() > 15 && line.charAt(2) == '-' && line.charAt(5) == '-')
			return true;
		return false;
	}

	/**
	 * The returned count of lines before the first tally record is that record's index in the
	 * list, with the start marker line counted as well. With no tally line the list size is
	 * returned.
	 */
	private int convertToHeader(List<String> singlestationdata, StationHeaderData result) {
		int lines = 0;
		for (String line : singlestationdata) {
			boolean continueReadingHeader = convertLine(line, result);
			if (!continueReadingHeader)
				break;
			lines++;
		}
		return lines;
	}

	/**
	 * Fills the field matched by the line's prefix, or by a starred label anywhere in the line.
	 * Returns false only for a tally record, which stops header reading; lines that match nothing
	 * are skipped.
	 */
	private boolean convertLine(String line, StationHeaderData result) {
		if (line.startsWith("Factory")) {
			result.Factory = getValueAfterColon(line);
		} else if (line.startsWith("=DOCK TIME")) {
			String t = getTimeValueAfterColon(line);
			result.DOCK_TIME = parseDateTime(t);
		} else if (line.startsWith("Fx")) {
			result.Fx = getValueAfterColon(line);
		} else if (line.contains("*Serial Number")) {
			result.Serial_Number = getValueAfterColon(line);
		} else if (line.contains("*Counter name")) {
			result.Counter_name = getValueAfterColon(line);
		} else if (line.contains("*Mode")) {
			result.Mode = getValueAfterColon(line);
		} else if (line.contains("*Batt. voltage")) {
			result.Batt_voltage = Double.parseDouble(getValueAfterColon(line));
		} else if (line.contains("*Stored records")) {
			result.Stored_records = Integer.parseInt(getValueAfterColon(line));
		} else if (line.startsWith("=TIME")) {
			String t = getTimeValueAfterColon(line);
			result.TIME = parseDateTime(t);
		} else if (line.startsWith("=START")) {
			String t = getTimeValueAfterColon(line);
			result.START = parseDateTime(t);
		} else if (line.startsWith("PERIOD")) {
			result.PERIOD = Integer.parseInt(getValueAfterColon(line));
		} else if (line.startsWith("DELAY")) {
			result.DELAY = Integer.parseInt(getValueAfterColon(line));
		} else if (line.startsWith("THRESHOLD")) {
			result.THRESHOLD = Integer.parseInt(getValueAfterColon(line));
		} else if (line.startsWith("RATE")) {
			result.RATE = getValueAfterColon(line);
		} else if (line.startsWith("Calibration")) {
			result.Calibration = Integer.parseInt(getValueAfterColon(line));
		} else if (isTallyRecord(line)) {
			return false;
		}
		return true;
	}

	private RawTrafficData createGeocountsFile(List<String> singlestationdata, RawTrafficDataFilename fileName) throws Exception {
		StationHeaderData header = new StationHeaderData();
		int linesRead = convertToHeader(singlestationdata, header);
		// Stored_records stays zero when no such line appears, so those blocks are skipped too.
		if (header.Stored_records == 0)
			return null;

		// The station ID is the counter name upper-cased with spaces replaced by hyphens, e.g.
		// Main st gives MAIN-ST.
		fileName.setStationID(header.Counter_name.toUpperCase().replace(' ', '-'));
		fileName.setStartDate(RawFmtUtils.newGregorianCalendar(header.START));

		RawTrafficData result = new RawTrafficData();
		result.header.S.SL.addStationLabel(StationLabelElementField.description, header.Counter_name);
		result.header.S.SR.set(header.START, header.TIME);
		result.header.S.SN.add(header.Serial_Number);
		result.header.S.SE.addStationRec(EquipmentStationElementField.countertype, header.Mode);
		result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		result.header.T.TD = TallyDurationEnum.hr;
		// Tally lines are read from the index convertToHeader returned until a line that is not a
		// tally, normally the end marker line.
		String line = singlestationdata.get(linesRead);
		while (isTallyRecord(line)) {
			// The first 14 characters are the timestamp and the comma at index 14 is skipped. The
			// remaining values are per-channel counts, so 18-07-11 12:01,10,12 gives counts 10 and
			// 12.
			long timeHour = parseDateTime(line.substring(0, 14));
			int[] counts = RawFmtUtils.splitInt(line.substring(15), ',');
			// Channels are declared once, numbered from 1, using the number of values on the first
			// tally line.
			if (result.header.getNumberOfChannels() == 0) {
				for (int channelID = 1; channelID <= counts.length; channelID++)
					result.header.S.addChannel(channelID);
			}
			for (int channelID = 1; channelID <= counts.length; channelID++) {
				// Each channel gets one hourly tally holding that channel's motorized total.
				VehicleTallyRec tly = result.header.T.create(channelID, 0, timeHour);
				tly.trafficmonitoring.totalMotorized = counts[channelID - 1];
				result.addTally(tly);
			}
			linesRead++;
			line = singlestationdata.get(linesRead);
		}
		// The battery voltage is stored as a station event at the header TIME.
		MonitoringEventRec battery = MonitoringEventRec.createNoTZ(header.TIME);
		battery.setAsStation();
		battery.setEventType(MonitoringEventType.battery);
		battery.text = Double.toString(header.Batt_voltage);
		result.addMonitoringEvent(battery);

		return result;
	}

	enum LineType {
		start {
			@Override
			public boolean matches(String line) {
				return line.startsWith(START);
			}
		}, end {
			@Override
			public boolean matches(String line) {
				return line.endsWith(END);
			}
		};

		public abstract boolean matches(String line);
	}

	/**
	 * Holds one block's header values. Times are epoch milliseconds from parseDateTime, and fields
	 * with no matching line keep their defaults.
	 */
	public class StationHeaderData {
		public String Factory;
		public long DOCK_TIME;
		public String Fx;
		public String Serial_Number;
		public String Counter_name;
		public String Mode;
		public double Batt_voltage;
		public int Stored_records;
		public long TIME;
		public long START;
		public int PERIOD;
		public int DELAY;
		public int THRESHOLD;
		public String RATE;
		public int Calibration;
		
	}
}
