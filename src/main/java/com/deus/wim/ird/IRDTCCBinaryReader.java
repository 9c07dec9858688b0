/*
 * Reads a whole UBF file into UBFFileData, then can turn its records into hourly tally records and
 * vehicles. load walks the file as type, length and payload records. It hands each payload, cut to
 * its stated length, to read, which fills the setup or appends data records. Setup records must
 * come first, because data records are timed from the header's fromDate and conversion needs the
 * lane configuration and record intervals. After loading, the record list regroups by period from
 * fromDate. convertToTalliesAndVehicles then sums binned records per hour and lane and converts
 * raw vehicles.
 */
package com.deus.wim.ird;

import com.deus.wim.ird.ubf.BinnedLengthClassData;
import com.deus.wim.ird.ubf.LaneConfiguration;
import com.deus.wim.ird.ubf.RawVehicle;
import com.deus.wim.ird.ubf.TCCBinaryHeader;
import com.deus.wim.ird.ubf.TimestampSensorActivation;
import com.deus.wim.ird.ubf.UBFFileData;
import com.deus.wim.ird.ubf.UniversalBinRecord;
import com.deus.wim.ird.ubf.UniversalBinRecordList;
import com.deus.wim.ird.ubf.UniversalTallyRecord;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;

import static com.deus.wim.ird.ubf.UniversalBinRecord.u16;
import static com.deus.wim.ird.ubf.UniversalBinRecord.u8;

/**
 * Reads a Universal Binary Format (UBF) counter file: a run of records, each a type byte, a
 * little-endian u16 payload length and the payload. The first record is the setup header (type
 * 1); setup records 2 to 5 follow (see UBFFileData.Setup), then data records (see
 * UniversalBinRecord and TimestampSensorActivation). Records of other types are skipped.
 */
public class IRDTCCBinaryReader {
	/**
	 * Record type codes of the setup records; data record codes are handled by UniversalBinRecord
	 * and TimestampSensorActivation.
	 */
	static final int HEADER = 1, SERIAL_NUMBER = 2, BIN_DEFINITIONS = 3, LANE_CONFIGURATION = 4, OTHER_DATA_SYSTEM_SETUP = 5;

	/** The file's tallies as hourly tally records and its vehicles. */
	public static class UBFFileDataConvertedToTrafficServer {
		public final List<HourlyTallyRecord> hourlyTallyList = new ArrayList<>();
		public final List<Vehicle> vehList = new ArrayList<>();
	}

	/**
	 * Reads the file. A file that does not start with a whole header record throws. Any later fault
	 * throws when throwErrors, else it ends reading and is kept as the data's error.
	 */
	public UBFFileData load(File file, boolean throwErrors) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Only the first byte is checked here; a header payload that is too short is caught below
		// and always throws.
		if (!b.hasRemaining() || b.get(0) != HEADER) throw new IOException(file.getName() + " does not start with a UBF header record");
		UBFFileData data = new UBFFileData();
		// Set after the first record parses. That record is the header, so a fault in the header
		// always throws.
		boolean headerRead = false;
		try {
			while (b.hasRemaining()) {
				int start = b.position();
				// Three bytes, the type and the u16 length, are needed to start a record.
				if (b.remaining() < 3) throw new IOException("The file ends inside a record header at byte " + start);
				int type = u8(b);
				int length = u16(b);
				if (length > b.remaining()) throw new IOException("The record of type " + type + " at byte " + start + " runs past the end of the file");
				// slice gives the payload its own bounds, so reading past its length underflows
				// instead of running into the next record. A slice is big-endian by default, hence
				// the order call.
				ByteBuffer payload = b.slice(b.position(), length).order(ByteOrder.LITTLE_ENDIAN);
				// Moves past the payload whatever read consumed, so any unread trailing payload
				// bytes are ignored.
				b.position(b.position() + length);
				try {
					read(type, payload, data);
					headerRead = true;
				} catch (BufferUnderflowException e) {
					// Underflow means the payload is shorter than the fields its type needs.
					throw new IOException("The record of type " + type + " at byte " + start + " is shorter than its fields");
				}
			}
		} catch (IOException e) {
			// The catch is outside the loop, so the first fault ends reading. When errors are not
			// thrown, the records read before the fault are kept.
			if (throwErrors || !headerRead) throw e;
			data.error = e;
		}
		// Runs after a kept error too, over whatever records were read.
		data.ubfRecords.recomputeTrafficDataPeriods(data.ubfSetup.header.fromDate);
		return data;
	}

	private void read(int type, ByteBuffer p, UBFFileData data) {
		UBFFileData.Setup s = data.ubfSetup;
		switch (type) {
			case HEADER:
				readHeader(p, s.header);
				break;
			case SERIAL_NUMBER:
				s.counterSerialNumber.serialValue = string(p);
				break;
			case BIN_DEFINITIONS:
				// The payload holds the length, speed and axle bins in that order, each as a name
				// and a u8 count.
				for (UBFFileData.Bins bins : new UBFFileData.Bins[]{s.bds.lengthBins, s.bds.speedBins, s.bds.axleBins}) {
					bins.name = string(p);
					bins.totalNumber = u8(p);
				}
				break;
			case LANE_CONFIGURATION:
				// Arguments are evaluated left to right, which matches the byte order: u8, u16,
				// then a string.
				s.getLaneConfiguration().add(new LaneConfiguration(u8(p), u16(p), string(p)));
				break;
			case OTHER_DATA_SYSTEM_SETUP:
				s.otherDataSystemSetup = new UBFFileData.OtherDataSystemSetup();
				// A u8 lane count, then a u16 sensor spacing in cm for each lane; a repeated
				// record replaces the earlier one.
				s.otherDataSystemSetup.laneInfo = new UBFFileData.LaneInfo[u8(p)];
				for (int l = 0; l < s.otherDataSystemSetup.laneInfo.length; l++) {
					s.otherDataSystemSetup.laneInfo[l] = new UBFFileData.LaneInfo();
					s.otherDataSystemSetup.laneInfo[l].PerVehicleSensorSpacing_cm = u16(p);
				}
				break;
			// Sensor activations are kept apart from the binned records and are timed from
			// fromDate.
			case TimestampSensorActivation.CODE:
				data.sensorActivations.add(new TimestampSensorActivation(p, s.header.fromDate));
				break;
			default:
				// Unknown types give null and are dropped.
				UniversalBinRecord r = UniversalBinRecord.read(type, p, s.header.fromDate);
				if (r != null) data.ubfRecords.add(r);
		}
	}

	private void readHeader(ByteBuffer p, TCCBinaryHeader h) {
		h.siteId = string(p);
		h.unitType = string(p);
		h.creatingUnitVersionNumber = string(p);
		h.description1 = string(p);
		h.description2 = string(p);
		// Both dates are read as local wall-clock times; see date.
		h.fromDate = date(p);
		h.toDate = date(p);
		h.numberOfActiveLanes = u8(p);
		// Only 1 means imperial; any other value is metric.
		h.imperialUnits = u8(p) == 1;
		h.numberOfDifferentRecordIntervals = u8(p);
		// One u16 interval for each record interval kind, with the count taken from the byte
		// before.
		h.lengthOfInterval = new int[h.numberOfDifferentRecordIntervals];
		for (int i = 0; i < h.lengthOfInterval.length; i++) {
			h.lengthOfInterval[i] = u16(p);
		}
		h.expandedSiteInfo.infoLine1 = string(p);
		h.expandedSiteInfo.infoLine2 = string(p);
		h.expandedSiteInfo.userId = string(p);
		h.expandedSiteInfo.serialNumberOfCounter = string(p);
	}

	/** u8 length, then that many ASCII characters; trimmed. */
	private static String string(ByteBuffer p) {
		// The length is 0 to 255; Latin-1 maps each byte to one char, and trim drops any padding.
		byte[] text = new byte[u8(p)];
		p.get(text);
		return new String(text, StandardCharsets.ISO_8859_1).trim();
	}

	/** u16 year, u8 month, day, hour, minute, second, as local wall-clock time. */
	private static long date(ByteBuffer p) {
		int year = u16(p), month = u8(p), day = u8(p), hour = u8(p);
		// The month is 1-based in the file and 0-based in Calendar.
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(year, month - 1, day, hour);
		gc.set(Calendar.MINUTE, u8(p));
		gc.set(Calendar.SECOND, u8(p));
		return gc.getTimeInMillis();
	}

	/**
	 * Sums the binned records into hourly tally records, one channel per configured lane, kept in
	 * sub-periods of the first record interval when that is under an hour: the lane totals and,
	 * from length records, the length bins. Raw vehicle records become vehicles.
	 */
	public UBFFileDataConvertedToTrafficServer convertToTalliesAndVehicles(UBFFileData.Setup setup, UniversalBinRecordList records) {
		UBFFileDataConvertedToTrafficServer result = new UBFFileDataConvertedToTrafficServer();
		List<LaneConfiguration> lanes = setup.getLaneConfiguration();
		// Needs at least one record interval in the header, because subPeriodMins comes from
		// lengthOfInterval[0].
		int subPeriodMins = setup.header.lengthOfInterval[0];
		// TreeMap keeps the hours ascending, so hourlyTallyList comes out sorted whatever the
		// period order.
		TreeMap<Long, HourlyTallyRecord> hours = new TreeMap<>();
		for (UniversalBinRecordList.ByPeriod period : records.getByPeriod()) {
			long start = period.getCalendar().getTimeInMillis();
			// Periods are keyed by the start of their hour; the first period of an hour creates
			// its record, with one channel per configured lane.
			HourlyTallyRecord htr = hours.computeIfAbsent(RawFmtUtils.trimHour(start).getTimeInMillis(), hour -> {
				HourlyTallyRecord h = new HourlyTallyRecord(hour, 0, lanes.size(), subPeriodMins);
				// Channel index l stands for lane configuration entry l, the same index used for
				// getLaneTotal and getLaneCount below.
				for (int l = 0; l < lanes.size(); l++) h.getHourlyChannelTalliesAsList().get(l).setChannel(lanes.get(l).getLaneNumber());
				return h;
			});
			for (UniversalBinRecordList.BySetInPeriod set : period.binRecords) {
				for (UniversalTallyRecord r : set) {
					switch (r.getRecordType()) {
						case COUNT_DATA:
						case BINNED_SPEED_CLASS_DATA:
						case BINNED_LENGTH_CLASS_DATA:
							for (int l = 0; l < lanes.size(); l++) {
								HourlyTallyRecord.HourlyChannelTally hct = htr.getHourlyChannelTalliesAsList().get(l);
								// With sub-periods, the index is the minute divided by the
								// interval: 15-minute intervals put a period starting at 10:45
								// into sub-period 45 / 15 = 3.
								WimnetTally t = hct.getNumberOfSubperiods() == 0 ? hct.getHourlySummary()
										: hct.getSubperiod(RawFmtUtils.getMinute(start) / htr.getSubPeriodMins());
								// Each count, speed or length record of the same period and lane
								// sets the count again, so the last one read stands.
								t.setVehCount(r.getLaneTotal(l));
								if (r instanceof BinnedLengthClassData) {
									BinnedLengthClassData lengths = (BinnedLengthClassData)r;
									// Length bins come only from length records, with one count
									// per bin for lane l.
									WimnetTally.LengthTallies lt = new WimnetTally.LengthTallies(lengths.numberOfLengths());
									for (int bin = 0; bin < lengths.numberOfLengths(); bin++) {
										lt.setCount(bin, lengths.getLaneCount(l, bin));
									}
									t.setLengthTallies(lt);
								}
							}
							break;
						default:
							// Other record types add nothing to the tallies.
							break;
					}
				}
			}
		}
		result.hourlyTallyList.addAll(hours.values());
		// Raw vehicles are timed against fromDate, so one calendar is built and shared by all of
		// them.
		GregorianCalendar fromDate = TimeUtils.newCalendar(setup.header.fromDate);
		for (UniversalBinRecord r : records) {
			// Only raw vehicle records become vehicles, in record list order.
			if (r instanceof RawVehicle) {
				result.vehList.add(((RawVehicle)r).toVehicle(fromDate, setup));
			}
		}
		return result;
	}
}
