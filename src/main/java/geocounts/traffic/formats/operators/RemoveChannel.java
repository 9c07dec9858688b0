/*
 * Drops one channel ID everywhere: first from the station's channel definitions, then from the
 * tallies and the vehicles by filtering on their channel.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.RawTrafficData;

/**
 * Removes one channel: its definition, its tallies and its vehicles.
 */
public class RemoveChannel implements RawTrafficDataOperator {
	private final int channelID;

	public RemoveChannel(int channelID) {
		this.channelID = channelID;
	}

	@Override
	public void operate(RawTrafficData data) throws Exception {
		data.header.S.removeChannel(channelID);
		data.tallies().removeIf(t -> t.getChannel() == channelID);
		data.observations().removeIf(v -> v.getChannel() == channelID);
	}
}
