/*
 * Maps a converter's vehicle classes onto tallies: it sets up the tally definition, names the
 * summary fields, and adds class and crossing counts into a tally record.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.traffic.formats.TallyRecordsDef;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleTallyRec;

import java.util.List;

public interface ClassificationRelationships {
	boolean setTC(TallyRecordsDef def);
	List<TrafficMonitoringTallyFieldNamespace> getCountSummaryFields();
	void addClassData(int classCounts[], VehicleTallyRec result, UnitsUsed FU) throws Exception;
	void addCrossingData(int cw[], int acw[], VehicleTallyRec result, UnitsUsed FU) throws Exception;
}
