/*
 * Decodes a Viper binary 2 file into a ViperBinary2FileData, and turns each decoded LaneVBV into a
 * Vehicle. load picks the stream from the file name's extension and inflates .vbv2c files. read
 * then walks the layout in order: magic, version, header, lane settings and, when asked, the
 * vehicle records. Fields are read one after another with no offsets, so the order of reads must
 * match the layout exactly. The header's temperature flag decides whether each vehicle record
 * carries two extra bytes.
 */
package com.deus.wim.viper.decoder2;

import com.deus.wim.viper.ViperFileName;
import com.wellalin.traffic.common.Vehicle;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads Viper binary 2 vehicle files. A .vbv2c file is the .vbv2u layout compressed with zlib
 * deflate. The layout is big-endian; strings are a u16 byte count and modified UTF-8:
 * <pre>
 * "VBV2"  magic
 * u16     format version (1)
 * u32     site number
 * string  site reference
 * u8      flags; bit 0: surface temperature recorded
 * u8      lane setting count, each: u8 logical lane, u8 lane number in direction, string direction
 * u32     vehicle count, each:
 *         i64 local time (milliseconds, as if UTC), u8 logical lane, u32 vehicle id, u16 speed (0.1 km/h),
 *         u16 length (cm), u8 class, u8 axle count n, (n - 1) x u16 axle spacing (cm),
 *         n x u16 axle weight (10 kg), [i16 surface temperature (0.1 C) when flag bit 0], u8 QC
 * </pre>
 */
public class ViperBinary2 {
	public static final String MAGIC = "VBV2";

	/** The vehicle with its axles (spacing to the axle before, mass), wheelbase and gross mass. */
	public static Vehicle toVehicle(LaneVBV v) {
		Vehicle result = new Vehicle(v.Time, v.Lane);
		result.setSpeed(v.SpeedKPH);
		result.setLength(v.LengthM);
		result.setVehicleClass(v.Class);
		// Axle count comes from the weights array, which has one entry per axle.
		result.setNumberOfAxles(v.AxleWeightsKg.length);
		result.setVehicleID(v.VehicleID);
		result.setTemperatureSurface(v.SurfaceTempC);
		result.setQc(v.QC);
		double wheelbase = 0, gross = 0;
		for (int a = 0; a < v.AxleWeightsKg.length; a++) {
			// The first axle has no axle before it, so its spacing is 0, and axle a takes
			// AxleSpacingsM[a - 1]. Example: weights {5000, 8000, 8000} and spacings {4.2, 1.3}
			// give axles (0, 5000), (4.2, 8000) and (1.3, 8000), a wheelbase of 5.5 and a gross of
			// 21000.
			double spacing = a == 0 ? 0 : v.AxleSpacingsM[a - 1];
			result.addAxle(spacing, v.AxleWeightsKg[a]);
			wheelbase += spacing;
			gross += v.AxleWeightsKg[a];
		}
		result.setWheelbase(wheelbase);
		result.setGrossWeightKg(gross);
		return result;
	}

	/**
	 * @param readVehicles false reads only the header and lane settings
	 */
	public ViperBinary2FileData load(File file, boolean readVehicles) throws IOException {
		// The extension decides how the file is read, and a name ExtType.of does not recognise is
		// refused before the file is opened.
		ViperFileName.ExtType type = ViperFileName.ExtType.of(file.getName());
		if (type == null) {
			throw new IOException("Not a Viper binary 2 file name: " + file.getName());
		}
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		// Only .vbv2c is compressed, so the other recognised types are read as they are.
		if (type == ViperFileName.ExtType.vbv2c) {
			in = new InflaterInputStream(in);
		}
		// Closing the DataInputStream also closes the inflater, buffer and file beneath it.
		try (DataInputStream dis = new DataInputStream(in)) {
			return read(dis, readVehicles);
		}
	}

	private ViperBinary2FileData read(DataInputStream in, boolean readVehicles) throws IOException {
		byte[] magic = new byte[4];
		in.readFully(magic);
		// The first four ASCII bytes must spell MAGIC; readFully throws EOFException on a file
		// shorter than four bytes.
		if (!MAGIC.equals(new String(magic, "US-ASCII"))) {
			throw new IOException("Not a Viper binary 2 file");
		}
		int version = in.readUnsignedShort();
		if (version != 1) {
			throw new IOException("Unsupported Viper binary 2 version " + version);
		}
		ViperBinary2FileData result = new ViperBinary2FileData();
		// Masking with 0xFFFFFFFFL keeps a u32 above Integer.MAX_VALUE positive: all four bytes
		// 0xFF give 4294967295, not -1.
		result.header.Site_Number = in.readInt() & 0xFFFFFFFFL;
		result.header.Site_Reference = in.readUTF();
		result.header.Flags = in.readUnsignedByte();
		int laneCount = in.readUnsignedByte();
		for (int i = 0; i < laneCount; i++) {
			ViperBinary2FileData.LaneSettingData lane = new ViperBinary2FileData.LaneSettingData();
			lane.LogicalLane = in.readUnsignedByte();
			lane.laneID = in.readUnsignedByte();
			lane.LaneDirection = in.readUTF();
			result.laneSettings.lanes.add(lane);
		}
		// With readVehicles false, reading stops before the vehicle count, so laneVehicles stays
		// empty.
		if (!readVehicles) {
			return result;
		}
		// The count is unsigned and may exceed the int range, which is why the loop index is a
		// long.
		long vehicleCount = in.readInt() & 0xFFFFFFFFL;
		for (long i = 0; i < vehicleCount; i++) {
			LaneVBV v = new LaneVBV();
			v.Time = in.readLong();
			v.Lane = in.readUnsignedByte();
			v.VehicleID = in.readInt() & 0xFFFFFFFFL;
			// Speed is in 0.1 km/h, so 853 reads as 85.3. Length is in cm, so 1650 reads as 16.5
			// m.
			v.SpeedKPH = in.readUnsignedShort() / 10d;
			v.LengthM = in.readUnsignedShort() / 100d;
			v.Class = in.readUnsignedByte();
			int axles = in.readUnsignedByte();
			// n axles have n - 1 gaps, and Math.max makes an axle count of 0 give an empty array
			// instead of a negative size.
			v.AxleSpacingsM = new double[Math.max(0, axles - 1)];
			for (int a = 0; a < v.AxleSpacingsM.length; a++) {
				v.AxleSpacingsM[a] = in.readUnsignedShort() / 100d;
			}
			v.AxleWeightsKg = new double[axles];
			for (int a = 0; a < axles; a++) {
				// Weights come in 10 kg steps, so 512 reads as 5120 kg.
				v.AxleWeightsKg[a] = in.readUnsignedShort() * 10d;
			}
			// The flag was read from the header, so this test holds the same for every record.
			// Without the flag a record has no temperature bytes, and SurfaceTempC stays 0.
			if (result.hasTemperature()) {
				// Read as signed, so temperatures below zero decode: -35 reads as -3.5 C.
				v.SurfaceTempC = in.readShort() / 10d;
			}
			v.QC = in.readUnsignedByte();
			result.laneVehicles.add(v);
		}
		return result;
	}
}
