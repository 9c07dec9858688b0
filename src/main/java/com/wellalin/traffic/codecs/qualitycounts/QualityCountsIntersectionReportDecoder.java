/*
 * Reads a Quality Counts intersection report. Each column after Time is parsed as a two-letter
 * travel direction plus a movement and becomes one channel: from the entry leg, lane 1, to the
 * movement's destination. Each interval line then gives one motorized tally per movement column.
 */
package com.wellalin.traffic.codecs.qualitycounts;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.processor.TurningMovementData;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.io.IOException;
import java.util.List;

/**
 * Reads an "Intersection Report": a table whose columns after Time are movements, such as NBL,
 * NBT, NBR and NBU (northbound left, through, right and U-turn). Each movement becomes a channel,
 * numbered from 1 in column order, from the leg its traffic enters by to the one it leaves by.
 */
public class QualityCountsIntersectionReportDecoder extends QualityCountsReportDecoder {

	@Override
	String title() {
		return "Intersection Report";
	}

	@Override
	void readTable(List<String> lines, int columnLine, RawTrafficData data) throws Exception {
		WKClassificationSystemName._motorized.set(data.header.T);
		String[] columns = lines.get(columnLine).trim().split("\\s+");
		for (int c = 1; c < columns.length; c++) {
			// Traffic heading north enters by the south leg, so the opposite of the column's
			// direction is the entry leg. An unknown direction gives leg 0.
			int leg = ChannelDirEnum.fromCode(Compass.fromString(columns[c].substring(0, 2)).code()).getOppositeDir().getCode();
			// The letters after the two-letter direction name the movement, such as "L" in "NBL".
			TurningMovementData.Movement m = TurningMovementData.Movement.fromString(columns[c].substring(2));
			if (leg == 0 || m == null) throw new IOException("Not a movement: " + columns[c]);
			// The column index is the channel number, so channels run from 1 in column order.
			ChannelData ch = data.header.S.addChannel(c);
			ch.from.setDir(ChannelDirEnum.fromCode(leg));
			ch.from.lane = ChannelLaneData.fromCode(1);
			ch.setTo(m.destination(leg), 1, false);
		}
		String[] v;
		for (int i = columnLine + 1; i < lines.size() && (v = values(lines.get(i))) != null; i++)
			for (int c = 1; c < columns.length; c++) createTally(data, c, v).trafficmonitoring.totalMotorized = Integer.parseInt(v[c]);
	}
}
