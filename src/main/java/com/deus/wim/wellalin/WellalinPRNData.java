/*
 * Turns decoded vehicles and hourly tally records into the observations and tallies of a
 * RawTrafficData. The header's channel list and declared fields are kept in step with what is
 * added. addVehicle goes through convertVehicle, and addHTR goes through toTally, which declares
 * speed and occupancy the first time a tally carries them. The header's tally duration is shared
 * state: addHTR sets it from each record before converting, and convertTally reads it to place a
 * tally within its hour.
 */
package com.deus.wim.wellalin;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * GEOCOUNTS data built from what the codec libraries decode: vehicles and hourly tally records
 * become vehicle and tally records of the file.
 */
public class WellalinPRNData extends RawTrafficData {

	/**
	 * Adds the vehicle as a vehicle record on its channel, adding the channel if needed. A vehicle
	 * with no time (0 or less) is refused: false, and nothing is added.
	 */
	public boolean addVehicle(Vehicle v) {
		// A time of 0 or less counts as no time, and the vehicle's channel is not registered
		// either.
		if (v.getTime() <= 0) return false;
		// The channel is registered before the record, so the header lists every channel that has
		// observations.
		header.S.addChannel(v.getChannel());
		addObservation(convertVehicle(v, true, true, SetQCFromEnum.vendorstatus));
		return true;
	}

	/** Where a vehicle record's qc comes from: the equipment's status flags. */
	public enum SetQCFromEnum {
		vendorstatus
	}

	/**
	 * The vehicle as a vehicle record: time, channel, speed, length, axle count, weight, ID, air
	 * temperature, class, wheelbase and tag; its axles when withAxles, its surface temperature when
	 * withSurfaceTemperature, and qc from where qcFrom says.
	 */
	public static VehicleRec convertVehicle(Vehicle v, boolean withAxles, boolean withSurfaceTemperature, SetQCFromEnum qcFrom) {
		VehicleRec r = new VehicleRec(v.getChannel(), v.getTime());
		r.speedKph = v.getSpeed();
		r.lengthMeters = v.getLength();
		// Takes the larger of the declared count and the axle list, so a vehicle with a count but
		// no axle detail still reports its axles.
		r.naxles = Math.max(v.getNumberOfAxles(), v.getAxles().size());
		r.massKg = v.getGrossWeightKg();
		r.id = v.getVehicleID();
		r.tempAirC = v.getTemperatureAir();
		if (withSurfaceTemperature) r.tempSurfaceC = v.getTemperatureSurface();
		if (withAxles) r.axles.addAll(v.getAxles());
		r.otherClassifications.vclassType[0] = v.getVehicleClass();
		r.wheelbaseMeters = v.getWheelbase();
		// Without a measured wheelbase, it is the distance from the first axle to the last, if any.
		if (!(r.wheelbaseMeters > 0) && !v.getAxles().isEmpty()) r.wheelbaseMeters = v.getAxles().stream().mapToDouble(a -> a.aspaceMeters).sum();
		r.idtag = v.getIdTag();
		// Only vendorstatus sets qc; otherwise the record keeps its default.
		if (qcFrom == SetQCFromEnum.vendorstatus) r.qc = v.getQc();
		return r;
	}

	/** Names of station labels in this system's terms (SLO lines). */
	public enum TrafficServerSystemLabels {
		statecode
	}

	/** Whether the vehicle carries an air temperature. */
	public static boolean hasTemperature(Vehicle v) {
		// NaN marks a missing air temperature, so any number, 0 included, counts as present.
		return !Double.isNaN(v.getTemperatureAir());
	}

	/** Adds each vehicle in turn; returns how many were accepted. */
	public int addVehicles(Collection<? extends Vehicle> vehicles) {
		int added = 0;
		for (Vehicle v : vehicles)
			if (addVehicle(v)) added++;
		return added;
	}

	/**
	 * Adds each channel's counts of each record as tallies: one per sub-period when the record keeps
	 * sub-periods (and the tally duration becomes the sub-period), else one for the hour. Periods in
	 * which nothing was counted (the file did not cover them) give no tally. Channels are added as
	 * needed; the motorized field is declared.
	 */
	public void addHTR(Collection<HourlyTallyRecord> records) {
		addHTR(records, null);
	}

	/** As addHTR(records), keeping only the channel tallies that channelFilter accepts; null keeps all. */
	public void addHTR(Collection<HourlyTallyRecord> records, Predicate<HourlyTallyRecord.HourlyChannelTally> channelFilter) {
		// Motorized is declared on every call, even when records is empty.
		header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		for (HourlyTallyRecord htr : records) {
			// Set again for each record, so after the loop the header holds the last record's
			// duration.
			header.T.TD = TallyDurationEnum.fromMinutes(htr.getSubPeriodMins());
			for (HourlyTallyRecord.HourlyChannelTally hct : htr.getHourlyChannelTalliesAsList()) {
				// With a null filter, every channel tally is kept.
				if (channelFilter != null && !channelFilter.test(hct)) continue;
				header.S.addChannel(hct.getChannel());
				// An hourly tally goes in as period 0, and sub-periods go in as 1 upward. For
				// example, a record with four 15-minute sub-periods yields periods 1 to 4, each
				// added only when it has data.
				if (hct.getNumberOfSubperiods() == 0 && hct.getHourlySummary().hasData()) addTally(toTally(header, hct.getHourlySummary(), 0, htr.getHourStart()));
				for (int p = 0; p < hct.getNumberOfSubperiods(); p++)
					if (hct.getSubperiod(p).hasData()) addTally(toTally(header, hct.getSubperiod(p), p + 1, htr.getHourStart()));
			}
		}
	}

	/**
	 * The tally as a tally record of the header's duration, starting at start, or at the tally's own
	 * time when start is null.
	 */
	public static VehicleTallyRec convertTally(WimnetTally w, Calendar start, RawTrafficDataHeader header) {
		// When start is given, its instant replaces the tally's own time.
		long time = start == null ? w.getTime() : start.getTimeInMillis();
		// The period comes from the time's minute through the header's duration, so the header's
		// TD must be set before this call.
		return toTally(header, w, header.T.TD.getHourlySubPeriod(RawFmtUtils.getMinute(time)), time);
	}

	private static VehicleTallyRec toTally(RawTrafficDataHeader header, WimnetTally w, int period, long hourStart) {
		// The header builds the record, so it takes the header's tally layout.
		VehicleTallyRec t = header.T.create(w.getChannel(), period, hourStart);
		t.trafficmonitoring.totalMotorized = w.getVehCount();
		int[] classes = w.getVehClassCounts();
		// Class counts are copied by index: class c goes into slot c.
		for (int c = 0; c < classes.length; c++) t.countsVehType.set(c, classes[c]);
		// A speed or occupancy not measured in this tally is NaN, should another tally declare the field.
		t.trafficmonitoring.avgSpeedKph = w.getAvgSpeed() >= 0 ? w.getAvgSpeed() : Double.NaN;
		t.trafficmonitoring.occupancyPct = w.getAvgOccupancyPct() >= 0 ? w.getAvgOccupancyPct() : Double.NaN;
		// A negative average means not measured. The field is declared only once some tally
		// measures it, and the declaration then holds for the whole file.
		if (w.getAvgSpeed() >= 0) header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		if (w.getAvgOccupancyPct() >= 0) header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.occupancy);
		// Length bins are copied only when the header also records length tallies; otherwise
		// countsLength stays as create left it.
		if (w.hasLengthTallies() && header.T.TL.isRecording()) {
			t.countsLength = new int[w.getLengthTallies().getNumberOfBins()];
			for (int b = 0; b < t.countsLength.length; b++) t.countsLength[b] = w.getLengthTallies().getCount(b);
		}
		// clone gives the record its own array, separate from the tally's.
		t.countsSpeed = w.getSpeedCounts().clone();
		t.trafficmonitoring.totalAxles = w.getAxleCount();
		return t;
	}

	/**
	 * Adds one record as addHTR(records, channelFilter) does. With stripLastSubPeriodsWithNoData, the
	 * record's last periods in which no channel counted a vehicle or an axle are left out, as when a
	 * count ended within the hour.
	 */
	public void addHTR(HourlyTallyRecord record, Predicate<HourlyTallyRecord.HourlyChannelTally> channelFilter, boolean stripLastSubPeriodsWithNoData) {
		// The tally count before the call marks where this call's tallies begin.
		int before = numberOfTallies();
		addHTR(List.of(record), channelFilter);
		if (!stripLastSubPeriodsWithNoData) return;
		// subList is a view, so removing from added removes those tallies from tallies() itself.
		List<VehicleTallyRec> added = tallies().subList(before, numberOfTallies());
		// Stays -1 when no added tally counted anything; then every added tally, the hourly period
		// 0 included, is removed.
		int lastWithData = -1;
		for (VehicleTallyRec t : added)
			if (t.trafficmonitoring.totalMotorized > 0 || t.trafficmonitoring.totalAxles > 0) lastWithData = Math.max(lastWithData, t.period);
		// Copied into an effectively final local so the lambda can use it.
		int last = lastWithData;
		// Example: periods 1 to 4 with counts only in 1 and 2 keep periods 1 and 2. An empty
		// period between two with data is kept, since only periods after the last one with data
		// are removed.
		added.removeIf(t -> t.period > last);
	}
}
