/*
 * Decodes a gzip-compressed HiTrac binary file in one pass. It reads the INF text block first,
 * whose Start item anchors all vehicle times. It then reads fixed-layout vehicle records until the
 * stream ends. Each record becomes a HiTracVehicleRecord, numbered from 1 in file order.
 */
package com.deus.wim.hitrac;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decodes a .tdcz file: a gzip stream holding the INF block (see HiTracBinInfFileReader) and then
 * big-endian vehicle records to the end:
 * int ms after Start, byte lane, byte class, byte status flags, byte axle count n,
 * short speed (0.1 km/h), short length (cm), short air temperature (0.1 C, -32768 for none),
 * then n times (short axle weight kg, short spacing to the next axle cm).
 */
public class HiTracBinDecoder
{
	public HiTracBinFileData loadInf( File input ) throws Exception
	{
		HiTracBinFileData result = new HiTracBinFileData();
		try( DataInputStream in = new DataInputStream( new BufferedInputStream( new GZIPInputStream( new FileInputStream( input ) ) ) ) )
		{
			// The INF reader consumes bytes only up to its END line, which leaves the stream at
			// the first vehicle record.
			result.inf = HiTracBinInfFileReader.read( in );
			long start = RawFmtUtils.parseUniversalDateTime23( result.inf.get( "Start" ) );
			while( true )
			{
				int offset;
				try
				{
					// Reaching the end of the stream here, between records, is the normal end.
					// Running out inside a record throws EOFException out of loadInf.
					offset = in.readInt();
				}
				catch( EOFException end )
				{
					break;
				}
				HiTracVehicleRecord r = new HiTracVehicleRecord();
				r.id = result.vehicles.size() + 1;
				r.time = start + offset;
				r.lane = in.readUnsignedByte();
				r.vclass = in.readUnsignedByte();
				r.status = in.readUnsignedByte();
				int n = in.readUnsignedByte();
				// Speed is in signed tenths: 853 gives 85.3 km/h.
				r.speedKph = in.readShort() / 10.0;
				r.lengthMeters = in.readShort() / 100.0;
				short temp = in.readShort();
				// The sentinel value leaves tempAir at NaN.
				if( temp != Short.MIN_VALUE ) r.tempAir = temp / 10.0;
				r.axleKg = new double[n];
				r.spacingM = new double[n];
				for( int i = 0; i < n; i++ )
				{
					r.axleKg[i] = in.readShort();
					// A spacing is read for every axle, the last one included; 350 cm gives 3.5 m.
					r.spacingM[i] = in.readShort() / 100.0;
				}
				result.vehicles.add( r );
			}
		}
		return result;
	}
}
