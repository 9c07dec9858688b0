/*
 * Lists every TrafficCountConverterRegistry name as a format key and builds converters for those
 * keys, giving each AbstractTrafficFileConverter the factory's one filename maker so output names
 * are chosen under one lock. The maker, set to sequence mode, steps a sequence number past
 * existing files and then creates the chosen file.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GeoCountsRawFileConverter;
import geocounts.GeoCountsRawFileConverterFactory;
import geocounts.GeoCountsRawFileConverterInfo;
import geocounts.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class TrafficServerFileConverterFactory implements GeoCountsRawFileConverterFactory {
	public final int VERSION = 51;
	
	private SynchronizedUniqueGCRawFilenameMaker fileMaker;
			
	private final GeoCountsRawFileConverterInfo defaultConverter;

	private HashSet<String> formatKeys = new HashSet<String>();
	
	public TrafficServerFileConverterFactory() {
    	for (TrafficCountConverterRegistry c:TrafficCountConverterRegistry.values()) {
    		formatKeys.add(c.name());
    	}
    	
    	defaultConverter = new GeoCountsRawFileConverterInfo();
    	defaultConverter.version = Integer.toString(VERSION);
    	defaultConverter.description = "Traffic Server 8.1 Native build 176900";
    	defaultConverter.manufacturer = "Wellalin";
    	defaultConverter.outputSingle_Or_Zipped = true;
    	defaultConverter.count_Or_GeoLoc = true;
		// In sequence mode existing outputs are kept and a higher sequence number is used instead.
		fileMaker = new SynchronizedUniqueGCRawFilenameMaker();
		fileMaker.setIfFileExistsAddSequence();
	}
	
	@Override
	public Set<String> getFormatKeys() {
		return formatKeys;
	}
	
	@Override
	public final GeoCountsRawFileConverter newConverter(String formatKey) throws Exception {
		// Null picks the geocounts entry, whereas getInfo returns the default info for null.
		if (formatKey==null) {
			formatKey = TrafficCountConverterRegistry.geocounts.name();
		}
		TrafficCountConverterRegistry c = null;
		// A thrown exception and a null result both end up as the unrecognised-key exception
		// below.
		try {
			c = TrafficCountConverterRegistry.create(formatKey);
		} catch (Exception ex) {
		}
		if (c==null) {
			throw new Exception("Format key not recognized: "+formatKey);
		}
		GeoCountsRawFileConverter result = c.newConverter();
		// Other converter types are returned without the shared maker or init.
		if (result instanceof AbstractTrafficFileConverter) {
			AbstractTrafficFileConverter atfc = (AbstractTrafficFileConverter) result;
			atfc.init(fileMaker, c);
		}
		return result;
	}

	public GeoCountsRawFileConverterInfo getInfo(String formatKey) throws Exception {
		if (formatKey==null) {
			return defaultConverter;
		}
		TrafficCountConverterRegistry c = null;
		try {
			c = TrafficCountConverterRegistry.valueOf(formatKey);
		} catch (Exception ex) {
			throw new Exception("Format key not recognized: "+formatKey);
		}
		return c.info;
	}
	
	private class SynchronizedUniqueGCRawFilenameMaker implements UniqueGCRawFilenameMaker {
		boolean actionIfExists_Delete_Or_AddSequence = true;
		
		public void setIfFileExistsAddSequence() { actionIfExists_Delete_Or_AddSequence = false; }
		
		@Override
		public synchronized File create(Object stationID, Calendar gc, File outputToDir) {
			int sequenceID = 0;
			RawTrafficDataFilename rfn = RawTrafficDataFilename.create(stationID, gc, sequenceID);
			File outputFile = new File(outputToDir, rfn.toString());
	
			// Example in sequence mode: with names for sequences 0 and 1 present, the loop runs
			// twice and returns the sequence 2 name.
			while (outputFile.exists()) {
				if (actionIfExists_Delete_Or_AddSequence) {
					outputFile.delete();
				} else {
					sequenceID++;
					rfn = RawTrafficDataFilename.create(stationID, gc, sequenceID);
					outputFile = new File(outputToDir, rfn.toString());
				}
			}
			// The name is taken by creating the file, so no other converter is given it before
			// this one writes.
			try {
				// An IOException is ignored and the path is returned anyway.
				outputFile.createNewFile();
			} catch (IOException e) {
			}
			return outputFile;
		}
	}	

}
