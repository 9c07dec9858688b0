/*
 * Parses a Hera statistics and memory XML document into WellalinPRNData. The root's attributes
 * give the station, its description and the tally period. Lane elements create channels, Stat
 * elements become tallies and Mem elements become vehicles. Once tallies and vehicles are sorted,
 * the station's start and stop span both, and the first start names the output file. Any missing
 * number attribute or bad time makes load throw.
 */
package com.wellalin.traffic.codecs.ecm;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Decodes the statistics and memory XML of an ECM Hera counter:
 * <pre>
 * &lt;File Type="Stat" Station="HERA42" Description="Main Rd" Period="15"&gt;
 *   &lt;Lane Number="1" Direction="N"/&gt;
 *   &lt;Stat Lane="1" Start="2024-03-01T07:00:00.000" Count="12" Speed="52.5"/&gt;   (Speed optional)
 *   &lt;Mem Lane="1" Time="2024-03-01T07:03:12.250" Speed="52" Length="4.5" Class="2"/&gt;
 * &lt;/File&gt;
 * </pre>
 * Stat elements are counts per lane and period of Period minutes, Mem elements single vehicles
 * (km/h, metres). Each lane is a channel.
 */
public class HeraStatMemXMLDecoder {

	public static HeraFile load(File input) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
		// Any other root element or file type is refused before anything is read.
		if (!root.getTagName().equals("File") || !root.getAttribute("Type").equals("Stat")) throw new Exception("Not a Hera statistics file: " + input.getName());
		WellalinPRNData data = new WellalinPRNData();
		data.header.F.FV.addSource(input.getName());
		String station = root.getAttribute("Station");
		data.header.S.SI.set(station);
		if (root.hasAttribute("Description")) data.header.S.SL.addStationLabel(StationLabelElementField.description, root.getAttribute("Description"));
		// The Period attribute is required; without it parseInt throws.
		data.header.T.setPeriod(Integer.parseInt(root.getAttribute("Period")));
		for (Element lane : elements(root, "Lane")) {
			int number = Integer.parseInt(lane.getAttribute("Number"));
			// Each lane number becomes a channel, whose direction comes from the Direction letter.
			data.header.S.addChannel(number).setTo(Compass.fromString(lane.getAttribute("Direction")).code(), number, false);
		}
		for (Element stat : elements(root, "Stat")) {
			long start = RawFmtUtils.parseUniversalDateTime23(stat.getAttribute("Start"));
			// The tally is keyed by lane, the sub-period within the hour picked from the start's
			// minute, and the start of that hour.
			VehicleTallyRec t = data.header.T.create(Integer.parseInt(stat.getAttribute("Lane")), data.header.T.TD.getHourlySubPeriod(RawFmtUtils.getMinute(start)), RawFmtUtils.trimHour(start).getTimeInMillis());
			data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
			t.trafficmonitoring.totalMotorized = Integer.parseInt(stat.getAttribute("Count"));
			// NaN marks a period without a speed, so it is not mistaken for 0 km/h.
			t.trafficmonitoring.avgSpeedKph = Double.NaN;
			if (stat.hasAttribute("Speed")) {
				data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
				t.trafficmonitoring.avgSpeedKph = Double.parseDouble(stat.getAttribute("Speed"));
			}
			// This adds the channel even when no Lane element declared that lane.
			data.header.S.addChannel(t.getChannel());
			data.addTally(t);
		}
		for (Element mem : elements(root, "Mem")) {
			Vehicle v = new Vehicle(RawFmtUtils.parseUniversalDateTime23(mem.getAttribute("Time")), Integer.parseInt(mem.getAttribute("Lane")));
			v.setSpeed(Double.parseDouble(mem.getAttribute("Speed")));
			v.setLength(Double.parseDouble(mem.getAttribute("Length")));
			v.setVehicleClass(Integer.parseInt(mem.getAttribute("Class")));
			// The vehicle fields are declared for each Mem element, in the same way the tally
			// fields are declared for each Stat.
			data.header.VV.addField(VehicleFieldsEnum.speed);
			data.header.VV.addField(VehicleFieldsEnum.length);
			data.header.VV.addField(VehicleFieldsEnum.vclass);
			data.addVehicle(v);
		}
		// Sorting comes first, so the start and stop taken from the tallies are the earliest and
		// latest.
		data.sortTallies();
		data.sortObservations();
		data.setStationStartStopFromTallies(true);
		// Vehicle times then widen the station's range, so a file with only Mem elements still
		// gets a start.
		for (VehicleRec v : data.observations()) data.header.S.SR.update(v.getTime());
		// A file with neither Stat nor Mem elements has no start time and is refused.
		if (!data.header.S.SR.hasStartTime()) throw new Exception("No statistics or vehicles in " + input.getName());
		return new HeraFile(data, RawTrafficDataFilename.create(station, RawFmtUtils.newGregorianCalendar(data.header.S.SR.getStartTime()), 0));
	}

	/**
	 * getElementsByTagName matches at any depth, in document order, and the copy into an array
	 * allows a for-each loop.
	 */
	private static Element[] elements(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		Element[] result = new Element[nodes.getLength()];
		for (int i = 0; i < result.length; i++) result[i] = (Element) nodes.item(i);
		return result;
	}
}
