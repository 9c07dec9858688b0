/*
 * Builds and reads file names from a station ID, a UTC start time and a sequence number. create
 * and createTimeless fill the parts, toString writes the name, and fromString reads a dated name
 * back by matching the time, date and optional sequence from the right, so whatever remains,
 * underscores and all, becomes the station ID.
 */
package geocounts.traffic.formats;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The name of a GEOCOUNTS raw traffic data file: STATION_yyyyMMdd_HHmm.prn, with _N before the
 * extension for the Nth extra file of the same station and time, or STATION_ID.prn for a timeless
 * file, or STATION.prn when no start date is set. The station ID may itself hold underscores; the
 * name is parsed from the right.
 */
public class RawTrafficDataFilename {
	public static final String EXTENSION = ".prn";

	private String stationID;
	private GregorianCalendar startDate;
	private int sequence;
	/** Raised by a caller looking for a free name: the Nth extra file counts on from the sequence. */
	public int fileID;
	private String timelessID;

	public static RawTrafficDataFilename create(Object stationID, Calendar gc, int sequence) {
		RawTrafficDataFilename result = new RawTrafficDataFilename();
		result.setStationID(String.valueOf(stationID));
		result.setStartDate(gc);
		result.sequence = sequence;
		return result;
	}

	public static RawTrafficDataFilename create(Object stationID, Calendar gc, long sequence) {
		return create(stationID, gc, (int) sequence);
	}

	public static RawTrafficDataFilename createTimeless(String stationID, WKTimelessFileID fileID) {
		RawTrafficDataFilename result = new RawTrafficDataFilename();
		result.setStationID(stationID);
		result.timelessID = fileID.name();
		return result;
	}

	public void setStationID(String stationID) {
		this.stationID = stationID;
	}

	public void setStationID(long stationID) {
		this.stationID = Long.toString(stationID);
	}

	public String getStationID() {
		return stationID;
	}

	public void setStartDate(Calendar gc) {
		// A new UTC calendar at the same instant, so later changes to gc do not move this name's
		// date.
		startDate = RawFmtUtils.newGregorianCalendar(gc.getTimeInMillis());
	}

	/** Reads a name written by toString; false when it is not such a name. */
	public boolean fromString(String name) throws Exception {
		// Only the test is lower-cased, so .PRN is accepted too; the extension's length is the
		// same either way, so the strip below still works.
		if (!name.toLowerCase().endsWith(EXTENSION)) return false;
		String[] parts = name.substring(0, name.length() - EXTENSION.length()).split("_");
		int n = parts.length;
		int seq = 0;
		// A trailing number counts as the sequence only when an eight-digit part and a four-digit
		// part sit before it and at least one part is left over for the station.
		if (n >= 4 && parts[n - 1].matches("\\d+") && parts[n - 2].matches("\\d{4}") && parts[n - 3].matches("\\d{8}")) {
			seq = Integer.parseInt(parts[n - 1]);
			n--;
		}
		// A timeless name never passes here, since an enum constant's name cannot be all digits.
		if (n < 3 || !parts[n - 1].matches("\\d{4}") || !parts[n - 2].matches("\\d{8}")) return false;
		startDate = RawFmtUtils.newGregorianCalendar(RawFmtUtils.simpleDateFormat("yyyyMMddHHmm").parse(parts[n - 2] + parts[n - 1]).getTime());
		stationID = String.join("_", java.util.Arrays.copyOf(parts, n - 2));
		sequence = seq;
		timelessID = null;
		return true;
	}

	@Override
	public String toString() {
		if (timelessID != null) return stationID + "_" + timelessID + EXTENSION;
		if (startDate == null) return stationID + EXTENSION;
		String stamp = RawFmtUtils.simpleDateFormat("yyyyMMdd_HHmm").format(startDate.getTime());
		// fileID counts on from sequence: sequence 0 with fileID 2 adds _2, while a total of 0
		// adds no suffix.
		int extra = sequence + fileID;
		return stationID + "_" + stamp + (extra > 0 ? "_" + extra : "") + EXTENSION;
	}
}
