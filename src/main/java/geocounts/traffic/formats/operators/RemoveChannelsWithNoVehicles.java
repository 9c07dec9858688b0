/*
 * Collects the channel IDs of all vehicles, then drops every defined channel outside that set;
 * with no vehicles, every channel goes.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Removes the station's channels that no vehicle was seen on.
 */
public class RemoveChannelsWithNoVehicles implements RawTrafficDataOperator {

	@Override
	public void operate(RawTrafficData data) throws Exception {
		Set<Integer> used = new HashSet<Integer>();
		for (VehicleRec v : data.observations()) used.add(v.getChannel());
		// Loops over a copy, since removing a channel can change the collection getAllChannels
		// returns.
		for (ChannelData ch : new ArrayList<ChannelData>(data.header.getAllChannels()))
			if (!used.contains(ch.getChannelID())) data.header.S.removeChannel(ch.getChannelID());
	}
}
