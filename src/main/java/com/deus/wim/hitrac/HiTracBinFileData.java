/*
 * Holds what HiTracBinDecoder.loadInf returns: the INF map and the decoded vehicles.
 */
package com.deus.wim.hitrac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A decoded .tdcz file: its INF items and its vehicles in file order.
 */
public class HiTracBinFileData
{
	/**
	 * Null until loadInf fills it.
	 */
	public Map<String, String> inf;
	public final List<HiTracVehicleRecord> vehicles = new ArrayList<>();
}
