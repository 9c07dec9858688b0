/*
 * Converts a vehicle-by-vehicle text file into WellalinPRNData paired with a file name. canConvert
 * decides, from the file name and the first two header lines, whether load applies. load reads the
 * header and records through the text reader and copies the header's site, serial, location and
 * channel directions into the data header. It then adds one Vehicle per record, rebuilds the
 * tallies from those vehicles, and names the result from the site and the start-record time.
 */
package com.deus.wim.goldenriver;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;

/**
 * Reads Marksman 660 vehicle-by-vehicle (FORMAT = VBV) text files: the header (see
 * GR_TextHeaderRec), then one vehicle a line,
 * <pre>
 * dd/MM/yyyy,HH:mm:ss,channel,speed (km/h),length (m),axles,EUR6 class
 * </pre>
 * into vehicles with hourly tallies rebuilt from them.
 */
public class GR660PVRDecoder {
	static final String TIME_FORMAT = "dd/MM/yyyy HH:mm:ss";

	/**
	 * True for a VBV header whose file name, if it has the Marksman 660 form, is an all-vehicle (A)
	 * name.
	 */
	public static boolean canConvert(String fileName, String beginLine, String formatLine) {
		// All three line checks must pass before the file name is looked at. The two prefixes are
		// matched where the lines begin, and VBV may appear anywhere in the format line.
		if (!beginLine.startsWith("* BEGIN") || !formatLine.startsWith("* FORMAT = ") || !formatLine.contains("VBV")) {
			return false;
		}
		Marksman660_Filename fn = new Marksman660_Filename(fileName);
		// A name the filename parser does not match is accepted; a name it does match must be of
		// the A kind.
		return !fn.matches() || fn.getI() == Marksman660_Filename.I_or_A.A;
	}

	public RawTrafficDataPlusFilename load(File file) throws Exception {
		Marksman660_TextReader reader = new Marksman660_TextReader();
		Marksman660_TextReader.WholeFile whole;
		try {
			// The reader is closed in finally, so it is released even when loading throws.
			whole = reader.loadWholeFile(file.getAbsolutePath());
		} finally {
			reader.close();
		}
		GR_TextHeaderRec h = whole.header;
		WellalinPRNData data = new WellalinPRNData();
		data.header.F.FV.addSource(file.getName());
		data.header.S.SI.set(h.getSite());
		// Serial and location are added only when the header has them; the site is always set.
		if (h.getInstrumentSerial() != null) data.header.S.SN.add(h.getInstrumentSerial());
		if (h.getLocation() != null) data.header.S.SL.addStationLabel(StationLabelElementField.description, h.getLocation());
		// This operator runs on the data before any vehicle is added, with axle spacings turned
		// off and EUR6 as the classifier.
		SetVehicleFieldsForTwoDetectors fields = new SetVehicleFieldsForTwoDetectors();
		// Loops, not axle sensors: the records carry no axle spacings.
		fields.hasAxleSpacings = false;
		fields.addClassifier(WKClassificationSystemName._eur6);
		fields.operate(data);
		for (GR_TextHeaderRec.ChannelHeading ch : h.getChannels()) {
			// Each channel heading gives a channel number and a direction code, and
			// ChannelDirEnum.fromCode decodes the code.
			data.header.S.addChannel(ch.channel).to1.setDir(ChannelDirEnum.fromCode(ch.getDirectionCode()));
		}
		for (String record : whole.records) {
			String[] f = RawFmtUtils.split(record, ',');
			// Exactly seven fields are required; a record with more or fewer stops the load and
			// puts its text in the message.
			if (f.length != 7) {
				throw new Exception("Expected 7 values: " + record);
			}
			// The date and time fields are joined with a space to match TIME_FORMAT; the third
			// field is the channel.
			Vehicle v = new Vehicle(RawFmtUtils.simpleDateFormat(TIME_FORMAT).parse(f[0] + " " + f[1]).getTime(), Integer.parseInt(f[2]));
			// Speed is taken as km/h and length as metres, with no conversion.
			v.setSpeed(Double.parseDouble(f[3]));
			v.setLength(Double.parseDouble(f[4]));
			v.setNumberOfAxles(Integer.parseInt(f[5]));
			v.setVehicleClass(Integer.parseInt(f[6]));
			data.addVehicle(v);
		}
		// Runs after the last vehicle is added, so it sees all of them.
		new RebuildHourlyTalliesFromVehicles().operate(data);
		// The start and stop record times come from the text header, not from the vehicles.
		data.header.S.SR.set(h.getStartRec(), h.getStopRec());
		// The name is built from the site and the header's start-record time, not from the first
		// vehicle.
		RawTrafficDataFilename name = RawTrafficDataFilename.create(h.getSite(), RawFmtUtils.newGregorianCalendar(h.getStartRec()), 0);
		return new RawTrafficDataPlusFilename(data, name);
	}
}
