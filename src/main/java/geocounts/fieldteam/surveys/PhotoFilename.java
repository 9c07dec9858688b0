/*
 * Splits a photo's name at its last dot and then at underscores. The last two parts are taken as
 * date and time when they are 8 digits and 4 or 6 digits. Whatever remains is the station ID.
 */
package geocounts.fieldteam.surveys;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataHeader;

/**
 * The name of a photo a field team took at a station: STATION_yyyyMMdd_HHmmss.jpg (or HHmm). The
 * station ID may hold underscores; the name is read from the right. A name without a date and time
 * gives the whole name, less its extension, as the station ID and no time.
 */
public class PhotoFilename {
	public final RawTrafficDataHeader.StationID stationID = new RawTrafficDataHeader.StationID();
	/** When the photo was taken, 0 when the name does not tell. */
	public long dateTime;

	public static PhotoFilename parse(String name) throws Exception {
		PhotoFilename result = new PhotoFilename();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String[] parts = base.split("_");
		int n = parts.length;
		if (n >= 3 && parts[n - 2].matches("\\d{8}") && parts[n - 1].matches("\\d{4}|\\d{6}")) {
			// A four-digit time gets 00 seconds.
			String time = parts[n - 1].length() == 4 ? parts[n - 1] + "00" : parts[n - 1];
			result.dateTime = RawFmtUtils.simpleDateFormat("yyyyMMddHHmmss").parse(parts[n - 2] + time).getTime();
			// Cuts both parts and their two underscores off the end: "A_B_" + 8 digits + "_" + 4
			// digits is 17 long, and 17 - 8 - 4 - 2 leaves "A_B".
			base = base.substring(0, base.length() - parts[n - 2].length() - parts[n - 1].length() - 2);
		}
		result.stationID.set(base);
		return result;
	}
}
