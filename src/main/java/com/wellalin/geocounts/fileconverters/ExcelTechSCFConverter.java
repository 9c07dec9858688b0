package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.codecs.etg.ETCServerCard_VEHICLE;
import com.wellalin.traffic.codecs.etg.ETGServerCardFormat;
import com.wellalin.traffic.common.Vehicle;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

/** Converts an ExcelTech SCF file to a GeoCounts .prn file. 
 * 
 * **/
public class ExcelTechSCFConverter extends AbstractTrafficFileConverter{

	@Override
	public GenericCountFileFormat getGenericFormat(final File rawfile) {
		return GenericCountFileFormat.text;
	}
	/**
	 * A file name with no 'T' after its first 8 characters is rejected.
	 */
	@Override
	public boolean canConvert(final String fileName, final List<String> lines) {
		// skip past the station ID - which might include a T e.g. ~\DATA\MACD\MA~TD49~~20120417093000~Inst~MA.log.XTK
		if (fileName.indexOf('T', 8) < 0)
			return false;

		// The first line must be exactly "[INSTALLATION]". An empty list of lines throws.
		return lines.get(0).equals("[INSTALLATION]");
	}
	@Override
	protected String doConvert(final File input, final File outputToDir, final GeoCountsRawFileConverterOptions options, final Predicate<Object> shouldContinue) throws Exception {
		final ETGServerCardFormat.ETGServerCardDataLineHandlerImpl data = ETGServerCardFormat.read(input, -1, 1.0);

		final WellalinPRNData gcData = createGeocountsFile(input.getName(), data);
		return super.writeGCData(gcData, data.installation.SITE, outputToDir);
	}
	
	private WellalinPRNData createGeocountsFile(final String fileName, final ETGServerCardFormat.ETGServerCardDataLineHandlerImpl scfData) throws Exception {
		// Start time and position come from the installation block.
		final WellalinPRNData gcData = super.createWellalinPRNData(fileName, scfData.installation.getStartTime(), null, scfData.installation.LAT_LONG.toLatLngHeight());
		
		gcData.header.S.SR.setEndTime(scfData.installation.getEndTime());
		gcData.header.S.SL.addStationLabel(StationLabelElementField.description, scfData.installation.DESC);
		
		final SetVehicleFieldsForTwoDetectors setVehicleFieldsFor2Detectors = new SetVehicleFieldsForTwoDetectors();
		// These flags must be set before operate, which reads them.
		setVehicleFieldsFor2Detectors.hasWeight = scfData.hasWeight();
		setVehicleFieldsFor2Detectors.hasLength = scfData.hasLength();
		// No tallies, matching the tally duration that is set to off below.
		setVehicleFieldsFor2Detectors.hasTallies = false;
		// Set only by a surface temperature above zero, so a file whose readings are all zero or
		// below gets no tempsurf field.
		boolean hasTemperature = false;

		setVehicleFieldsFor2Detectors.operate(gcData);

		// TODO: make an AT_PIEZO_VECHICLE in ETGServerCardFormat instead of ETCServerCard_VEHICLE
		// then it can implement: VehicleClassConverter<RawTrafficClassificationData, RawTrafficDiscreteClassifyingValue> with class-specific implementations
		// the default shall be the WKClassificationSystemName._austroads94 ('Class scheme A'), but specialized classes can override certain values and classifications if necessary
		WKClassificationSystemName._austroads94.set(gcData.header.T);
		gcData.header.VV.addField(VehicleFieldsEnum.vclass);

		for (final ETCServerCard_VEHICLE clveh: scfData.vehicles) {
			final Vehicle v = clveh.toVehicle();

			if (!gcData.header.S.hasChannel(v.getChannel())) // I don't expect there to be tons of channels, so looking for channel elements with this ID should not be excessive 
				gcData.header.S.addChannel(v.getChannel());

			if (v.getTemperatureSurface() > 0)
				hasTemperature = true;  // no point adding the tempsurf field if there are no values

			gcData.addVehicle(v);  // WARNING: I'm assuming that the vehicles are kept in chronological order - if this is not the case we should use gcData.addVehicles(vl)
		}

		// Added after the loop because whether tempsurf is needed is only known once every vehicle
		// has been seen.
		gcData.header.VV.addField(VehicleFieldsEnum.vehicleid);  // sequential vehicle ID: seems to be part of the file format
		if (hasTemperature)
			gcData.header.VV.addField(VehicleFieldsEnum.tempsurf);  

		gcData.header.T.TD = TallyDurationEnum.off; // no point collecting tally data without knowing the sub-period lengths (could combine together if start and end times match)

		gcData.header.S.SE.addStationRec(EquipmentStationElementField.counterversion, scfData.installation.FILE_VER);
		// Loop and piezo status are joined with a single space.
		gcData.header.S.SE.addStationRec(EquipmentStationElementField.countersetup, scfData.status.getLOOPStatus() + " " + scfData.status.getPIEZOStatus());
		// The battery record is added only when a value is present.
		if (scfData.status.BATTERY != null)			
			gcData.header.S.SE.addStationRecXX("batterym", scfData.status.BATTERY);

		return gcData;
	}
	
}
