/*
 * Holds one file's header and three growable lists, tallies, vehicle observations and monitoring
 * events, filled by the add methods in any order. The list getters return the live lists, so a
 * caller's changes show here. The sort methods order the lists in place;
 * getFirstAndLastObservation reads the ends of the list, so observations must be sorted first,
 * while the tally and station-range methods scan every record and need no order. The station-range
 * setters write the header's SR section from the records.
 */
package geocounts.traffic.formats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * A GEOCOUNTS raw traffic data file in memory: the header, the tally records and the observations
 * (vehicles).
 */
public class RawTrafficData {
	public final RawTrafficDataHeader header;
	private final List<VehicleTallyRec> tallies = new ArrayList<VehicleTallyRec>();
	private final List<VehicleRec> observations = new ArrayList<VehicleRec>();
	private final List<MonitoringEventRec> monitoringEvents = new ArrayList<MonitoringEventRec>();

	public RawTrafficData() {
		this(new RawTrafficDataHeader());
	}

	/** Data with the given header and no records yet. */
	public RawTrafficData(RawTrafficDataHeader header) {
		this.header = header;
	}

	public void addTally(VehicleTallyRec tally) {
		tallies.add(tally);
	}

	public void addObservation(VehicleRec observation) {
		observations.add(observation);
	}

	public void addMonitoringEvent(MonitoringEventRec event) {
		monitoringEvents.add(event);
	}

	public List<MonitoringEventRec> monitoringEvents() {
		return monitoringEvents;
	}

	public void addObservations(java.util.Collection<? extends VehicleRec> observations) {
		this.observations.addAll(observations);
	}

	public int numberOfTallies() {
		return tallies.size();
	}

	public int numberOfObservations() {
		return observations.size();
	}

	public List<VehicleTallyRec> tallies() {
		return tallies;
	}

	public List<VehicleRec> observations() {
		return observations;
	}

	public void clearTallies() {
		tallies.clear();
	}

	public void sortTallies() {
		// Ties on start time are broken by channel, so tallies of the same period come out in
		// channel order.
		tallies.sort(Comparator.comparingLong(VehicleTallyRec::getTimeActualStart).thenComparingInt(VehicleTallyRec::getChannel));
	}

	public void sortObservations() {
		observations.sort(Comparator.comparingLong(VehicleRec::getTime));
	}

	/** The earliest-starting and latest-ending tallies, or nulls when there are none. */
	public VehicleTallyRec getFirstTally() {
		VehicleTallyRec first = null;
		// Strict comparison keeps the earliest in list order among tallies with an equal start.
		for (VehicleTallyRec t : tallies)
			if (first == null || t.getTimeActualStart() < first.getTimeActualStart()) first = t;
		return first;
	}

	public VehicleTallyRec getLastTally() {
		VehicleTallyRec last = null;
		for (VehicleTallyRec t : tallies)
			if (last == null || t.getTimeActualEnd() > last.getTimeActualEnd()) last = t;
		return last;
	}

	/** The first and last observations in list order (sort them first), nulls when there are none. */
	public ObservationRec[] getFirstAndLastObservation() {
		if (observations.isEmpty()) return new ObservationRec[] { null, null };
		return new ObservationRec[] { observations.get(0), observations.get(observations.size() - 1) };
	}

	/**
	 * Sets the station's start to the first tally's start. With toEndOfLastTally the end is the last
	 * tally's end, otherwise the last tally's start. Nothing changes when there are no tallies.
	 */
	public void setStationStartStopFromTallies(boolean toEndOfLastTally) {
		// Both come from full scans, so no sort is needed; last is the latest-ending tally, and
		// its start becomes the end when toEndOfLastTally is false.
		VehicleTallyRec first = getFirstTally(), last = getLastTally();
		// first is null only when the list is empty, and then last is null too, so this one check
		// guards both.
		if (first == null) return;
		header.S.SR.set(first.getTimeActualStart(), toEndOfLastTally ? last.getTimeActualEnd() : last.getTimeActualStart());
	}

	/** Sets the station's range to the earliest and latest observation times. */
	public void setStationStartStopFromObservations() {
		if (observations.isEmpty()) return;
		// Min and max over every record make the result independent of list order; a single
		// observation gives start equal to end.
		long start = Long.MAX_VALUE, end = Long.MIN_VALUE;
		for (VehicleRec v : observations) {
			start = Math.min(start, v.getTime());
			end = Math.max(end, v.getTime());
		}
		header.S.SR.set(start, end);
	}

	/** The sum of field over the tallies that filter accepts (null accepts all), or null when it accepts none. */
	public Number getTalliedValue(TallyCountField field, Predicate<VehicleTallyRec> filter) {
		// Starting from null rather than 0 tells "no tally accepted" apart from a true sum of 0.
		// Example: accepted tallies with values 3 and 4 give 7.0, always a Double whatever the
		// field's own type.
		Double total = null;
		for (VehicleTallyRec t : tallies)
			if (filter == null || filter.test(t)) total = (total == null ? 0 : total) + field.getValue(t).doubleValue();
		return total;
	}
}
