/*
 * Adds field declarations to a header according to public flags and a list of classification
 * systems, all chosen before operate runs. Every vehicle gets speed and naxles, while length,
 * mass, wheelbase with axle spacings, and axle masses follow the flags. Any classifier adds the
 * class field and is applied to the tally definition.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares the fields of data measured by a pair of detectors (two loops, or two axle sensors):
 * each vehicle has a speed and axles, and a length, weight and class where the equipment gives
 * them; the tallies hold motorized totals. Axle sensors see each axle, so unless hasAxleSpacings is
 * turned off each vehicle's axle records hold their spacings, and their masses too when hasWeight.
 * Run it before the vehicles are added. Each classifier added is set on the tallies: a class system
 * as their classes, a speed system as their speed bins.
 */
public class SetVehicleFieldsForTwoDetectors implements RawTrafficDataOperator {
	public boolean hasLength = true;
	public boolean hasWeight = false;
	public boolean hasAxleSpacings = true;
	/**
	 * When false, the tally fields are left untouched.
	 */
	public boolean hasTallies = true;
	private final List<WKClassificationSystemName> classifiers = new ArrayList<WKClassificationSystemName>();

	public void addClassifier(WKClassificationSystemName system) {
		classifiers.add(system);
	}

	@Override
	public void operate(RawTrafficData data) throws Exception {
		data.header.VV.addField(VehicleFieldsEnum.speed);
		if (hasLength) data.header.VV.addField(VehicleFieldsEnum.length);
		data.header.VV.addField(VehicleFieldsEnum.naxles);
		if (hasWeight) data.header.VV.addField(VehicleFieldsEnum.mass);
		if (hasAxleSpacings) data.header.VV.addField(VehicleFieldsEnum.wbase);
		if (hasAxleSpacings) data.header.VA.addField(AxleFieldsEnum.aspace);
		// Axle masses need both flags, since they sit in axle records that are only declared
		// together with spacings.
		if (hasAxleSpacings && hasWeight) data.header.VA.addField(AxleFieldsEnum.amass);
		if (!classifiers.isEmpty()) data.header.VV.addField(VehicleFieldsEnum.vclass);
		// Applied in the order added: a speed system to TS, a class system to TC.
		for (WKClassificationSystemName system : classifiers) system.set(data.header.T);
		if (hasTallies) data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
	}
}
