/*
 * Reads a comma-separated TimeMark event dump and writes one raw traffic observation for each line
 * that has a flag column set. Each line holds a number, a month/day/year timestamp with hundredths
 * of a second, and flag columns marked "X". loadTriggers parses every line longer than ten
 * characters into a TMEvent and keeps the flagged ones in a TMTriggerFile, which also counts
 * events per detector. toRawTrafficData then builds the header from those counts and from the file
 * name. It adds one vehicle record per event in file order and writes a TXT file named after the
 * station and the start time.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.TimedObject;
import geocounts.traffic.formats.VehicleRec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

/**
 * Converts TimeMark event TXT dumps, as files having a fixed structure
 * to wellalin.org format.
 * 
 * TXT input:
 * 
 *  15705,4/19/2010 20:31:18.00,,,,,,X,,
 *  15706,4/19/2010 20:31:18.01,,,,,,,,
 *  15708,4/19/2010 20:31:18.03,X,,,,,,,
 *  15709,4/19/2010 20:31:18.04,,,,X,,,,
 *  15710,4/19/2010 20:31:18.05,,,,,,,,
 *  15711,4/19/2010 20:31:18.06,,,,,,,,
 *  15712,4/19/2010 20:31:18.07,X,,,,,,,
 *  15713,4/19/2010 20:31:18.08,,,,,,,,
 *  15714,4/19/2010 20:31:18.09,,,X,,,,,
 *  
 *  
 */

public class TimeMarkEventFileConverter extends AbstractTrafficFileConverter {


	@Override
	public GenericCountFileFormat getGenericFormat(File rawfile) {
		return GenericCountFileFormat.delimited;
	}


	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// Names ending in .BIN, in any letter case, are refused before the content is looked at.
		if (fileName.toUpperCase().endsWith(".BIN")) return false;
		if (lines.size() == 0) return false;
		// Only the first line is inspected; it is accepted when any field from the third onward is
		// exactly "X".
		String[] fields = RawFmtUtils.split(lines.get(0), ',');
		for (int i = 2; i < fields.length; i++) {
			if (fields[i].equals("X")) return true;
		}
		return false;
	}


	@Override
	protected String doConvert(
			File input, 
			File dirToWriteData, 
			GeoCountsRawFileConverterOptions options,
			Predicate<Object> shouldContinue) throws Exception {
		
		// Only the written file's name is returned, not its path.
		TMTriggerFile file = loadTriggers(input);
		File f = toRawTrafficData(file, dirToWriteData);
		return f.getName();
	}

	public TMTriggerFile loadTriggers(File input) throws Exception {
		TMTriggerFile result = new TMTriggerFile();
		result.input = input;
		// The reader is closed in the finally block, so a line that fails to parse still releases
		// the file; such a failure aborts the whole load.
		BufferedReader reader = new BufferedReader(new FileReader(input));
		try {
			String line = reader.readLine();
			while (line != null) {
				// Lines of ten characters or fewer, such as blank lines, are skipped without being
				// parsed.
				if (line.length() > 10) {					
					TMEvent evt = parse(line);
					// A line with no flag column set records no event.
					if (evt.detectorID >= 0)
						result.addEvent(evt);
				}
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
		return result;
	}

	private File toRawTrafficData(TMTriggerFile file, File dirToWriteData) throws Exception {
		RawTrafficData rtd = new RawTrafficData();
		// The producer is set first, then the station ID, channels and time range from the events,
		// then the source file.
		super.setGKandProducer(rtd);
		file.setHeader(rtd.header);
		rtd.header.F.FV.addSourceFile(file.input); 
		
		// Each event becomes one vehicle record on its detector's channel at the event's time.
		for (TMEvent t : file.events) {
			VehicleRec obs = rtd.header.VV.create(t.detectorID, t.getTime());
			rtd.addObservation(obs);
		}
		
		// The output name uses the station ID and the first event time passed through trimHour.
		RawTrafficDataFilename fileName = file.toFilename();
		
		File resultFile = new File(dirToWriteData, fileName.toString());
		RawTrafficDataFileTXTEncoder.writeData(resultFile, rtd);
		return resultFile;
	}

	private TMEvent parse(String line) {
		String[] fields = RawFmtUtils.split(line, ',');
		TMEvent result = new TMEvent();

		// The first field is stored as timeFraction; getTime does not use it.
		result.timeFraction = Double.parseDouble(fields[0]);

		// Splitting "4/19/2010 20:31:18.00" on the space gives the date, stored as month, day and
		// year, followed by the time.
		String[] dateTime = RawFmtUtils.split(fields[1], ' ');
		result.MDY = RawFmtUtils.splitInt(dateTime[0], '/');

		String[] time = RawFmtUtils.split(dateTime[1], ':');
		result.time[0] = Integer.parseInt(time[0]);
		result.time[1] = Integer.parseInt(time[1]);
		// The seconds field splits on the dot, so "18.03" gives second 18 and 3 hundredths.
		int[] s_ms = RawFmtUtils.splitInt(time[2], '.');
		result.time[2] = s_ms[0];
		result.time[3] = s_ms[1];

		// The detector is the flag column minus 2, and the first "X" wins. For example,
		// "15709,...,,,,X" has its X at index 5, so detector 3. A line with no "X" keeps detector
		// -1.
		for (int i = 2; i < fields.length; i++) {
			if (fields[i].equals("X")) {
				result.detectorID = i - 2;
				break;
			}
		}
		return result;
	}


	class TMEvent implements TimedObject {
		public double timeFraction;
		public int[] MDY;
		/**
		 * Holds hour, minute, second and hundredths.
		 */
		public int[] time = new int[4];
		/**
		 * -1 means that no flag column was set.
		 */
		public int detectorID = -1;

		/**
		 * The month is made zero-based and the hundredths become milliseconds, so 18.03 gives
		 * second 18 and 30 ms.
		 */
		public long getTime() {
			// yr, month-1, day, hour (24h)
			GregorianCalendar result = RawFmtUtils.newGregorianCalendar(MDY[2], MDY[0]-1, MDY[1], time[0]);
			result.set(GregorianCalendar.MINUTE, time[1]);
			result.set(GregorianCalendar.SECOND, time[2]);
			//Convert to milliseconds
			result.set(GregorianCalendar.MILLISECOND, time[3]*10); // hundredths of a second
			return result.getTimeInMillis();
		}

	}
	
	/**
	 * List of records for a single TM trigger file, ie. one session of one single station.
	 * 
	 *
	 */
	class TMTriggerFile {
		public File input;
		public final List<TMEvent> events = new ArrayList<TMEvent>();
		
		/**
		 * addEvent indexes this array by detector ID, so the ID must lie between 0 and 7, which
		 * holds for lines of up to ten fields.
		 */
		private int[] countEvents = new int[8];

		private void addEvent(TMEvent e) {
			events.add(e);
			countEvents[e.detectorID]++;
		}
		
		public String getStationID() {
			// The station ID is the input name without its last extension, so "site12.txt" gives
			// "site12"; a name with no dot is used whole.
			int pos = input.getName().lastIndexOf('.');
			if (pos > -1) {
				return input.getName().substring(0, pos);
			} else {
				return input.getName();
			}
		}
		
		/**
		 * The first and last times follow list order, which is file order; with no events both are
		 * 0.
		 */
		public long getFirstTime() {
			return events.size() > 0 ? events.get(0).getTime() : 0;
		}
		
		public long getLastTime() {
			return events.size() > 0 ? events.get(events.size()-1).getTime() : 0;
		}
		
		public void setHeader(RawTrafficDataHeader header) {
			header.S.SI.set(getStationID());
			// A channel is added only for a detector that has at least one event.
			for (int i = 0; i < countEvents.length; i++) {
				if (countEvents[i] > 0)
					header.S.addChannel(i);
			}
			header.S.SR.set(getFirstTime(), getLastTime());
		}
		
		public RawTrafficDataFilename toFilename() {
			RawTrafficDataFilename result = new RawTrafficDataFilename();
			result.setStationID(getStationID());
			result.setStartDate(RawFmtUtils.trimHour(getFirstTime()));
			return result;
		}
	}



}
