package com.wellalin.traffic.codecs.hrtraffic;

import com.wellalin.traffic.codecs.swatalliance.SwatAllianceNormalTallyData;

/**
 * A midblock report's hourly counts by lane: the same counts by channel as the Swat Alliance
 * reports hold, each channel a lane.
 */
public class HRTrafficNormalTallyData extends SwatAllianceNormalTallyData {
}
