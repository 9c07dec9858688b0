/*
 * Merges an FHWA TMG class file with its matching speed file into one set of hourly tallies.
 * canConvert accepts a file only when every line parses as a 2001-format card record. doConvert
 * loads those class records and reads the sibling ".SPD" file with loadSpeedData. toData takes
 * station, state code and time from the first class record, calls convert and writes the text
 * encoding. convert pairs the two record lists by position, so the nth speed record supplies the
 * speed bins for the nth class record's tally.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.fhwa.FHWAC4Reader;
import com.deus.wim.fhwa.FHWAC4Rec;
import com.deus.wim.fhwa.FHWAC7Reader;
import com.deus.wim.fhwa.FHWACardRecord;
import com.deus.wim.fhwa.FHWATRec;
import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.ObservationRec;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.RawTrafficDataPlusFilename;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKClassificationSystemName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

public class TMGLengthSpeedMergerConverter extends AbstractTrafficFileConverter {
	
	/**
	 * An exception or a null record on any line rejects the file at once; the final size check
	 * makes an empty list return false even though no line failed.
	 */
	public boolean canConvert(String fileName, List<String> lines) {
		FHWAC7Reader reader = new FHWAC7Reader();
		FHWACardRecord rec;
		for(String line:lines) {
			rec = null;
			try {
				rec = reader.toFHWACardRecord(line, FHWAC4Reader.TMG_Version.v_2001);
			} catch(Exception ex) {
				return false;
			}
			if (rec == null) return false;
		}
		
		return lines.size() > 0;
	}
	
	public GenericCountFileFormat getGenericFormat(File rawfile) {
		return GenericCountFileFormat.text;
	}
	
	
	public String doConvert(File classFile, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object>shouldContinue) throws Exception {
		
		String fileName = classFile.getName();
		// The speed file is in the same directory and shares the name up to the first dot, e.g.
		// "ST01.CLS" pairs with "ST01.SPD"; a name without a dot gives indexOf -1 and substring
		// throws.
		File speedFile = new File(classFile.getParentFile(), fileName.substring(0,fileName.indexOf("."))+".SPD");
		FHWAC7Reader classReader = new FHWAC7Reader();
		List<FHWACardRecord> allClassRecs  = classReader.load(classFile);
		
		List<FHWATRec> allSpeedRecs = loadSpeedData(speedFile);
		
		// Output goes to dirToWriteData, where the caller looks for the returned name.
		dirToWriteData.mkdir();
		
		ArrayList<RawTrafficDataPlusFilename> outputFiles = new ArrayList<RawTrafficDataPlusFilename>();
		RawTrafficDataPlusFilename rtdpfn = toData(allClassRecs, allSpeedRecs, classFile, dirToWriteData);
		outputFiles.add( rtdpfn );
		// The list holds exactly one entry, so the returned name is the one toData wrote into
		// dirToWriteData.
		return outputFiles.get(0).fileName.toString();
	}
	
	
	private RawTrafficDataPlusFilename toData(List<FHWACardRecord> classRecs, List<FHWATRec> speedRecs, File input, File outputToDir) throws Exception {
		// Station ID, state code and the start time for both the header and the output file name
		// come from the first class record only; an empty list makes get(0) throw.
		FHWACardRecord classRec = classRecs.get(0);
		WellalinPRNData rawData = super.createWellalinPRNData(input.getName(), classRec.getTime(), null, null);
		rawData.header.S.SL.addOtherSystemStationLabel( WellalinPRNData.TrafficServerSystemLabels.statecode.name(), classRec.getStateCode() );
		
		convert(classRecs, speedRecs, rawData);
		
		RawTrafficDataFilename fileName = RawTrafficDataFilename.create(classRec.getStationId(), RawFmtUtils.newGregorianCalendar(classRec.getTime()), 0L);
		File outputFile = new File(outputToDir, fileName.toString() );
		RawTrafficDataFileTXTEncoder.writeData(outputFile, rawData);
		return new RawTrafficDataPlusFilename(rawData, fileName);				
	}
	
	/**
	 * Walks the class records in order, finding or creating a channel for each direction and lane
	 * and adding one hourly tally per record with class counts and speed bins. speedRecs must hold
	 * at least as many records as classRecs, in the same order, or get(idx) throws; every class
	 * record must be an FHWAC4Rec for the cast to succeed.
	 */
	private void convert(List<FHWACardRecord> classRecs, List<FHWATRec> speedRecs, RawTrafficData result) throws Exception {
		FHWAC4Rec c4;
		FHWATRec tr;
		// Channel IDs are handed out from 1 in the order each direction and lane pair first
		// appears.
		int channelID = 1;
		ChannelData channel;
		for(int idx=0;idx < classRecs.size();idx++) {
			c4 = (FHWAC4Rec) classRecs.get(idx);
			tr = speedRecs.get(idx);
			
			ChannelDirEnum fromDir;
			ChannelDirEnum toDir = ChannelDirEnum.fromCode(c4.getDirection());
			fromDir = toDir.getOppositeDir();
			ChannelLaneData toLane = ChannelLaneData.fromCode( c4.getLane() );
			
			// An existing channel with the same from direction, to direction and lane is reused,
			// so repeated records for one lane add tallies to a single channel.
			channel = result.header.S.getChannel( fromDir, toDir, toLane );
			
			if (channel == null) {
				channel = result.header.S.addChannel(channelID);
				channelID++;
				channel.to1.lane = toLane;
				channel.to1.setDir(toDir);
				channel.from.setDir(fromDir);
			}
			
			
			// These settings are rewritten on every record, so the classification and speed-bin
			// layout left in place are those of the last record.
			result.header.T.TD = TallyDurationEnum.hr;
			result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
			
			// The class count picks the scheme: 15 or more uses the F15 scheme, 13 or 14 the F
			// scheme, and fewer, e.g. 6, a generic "fhwa" scheme with that many classes.
			if (c4.numberOfClasses() >= 15) {
				WKClassificationSystemName._fhwaschemef15.set(result.header.T);
			} else if (c4.numberOfClasses()>= 13) {
				WKClassificationSystemName._fhwaschemef.set(result.header.T);
			} else {
				result.header.T.TC.setAll("fhwa", c4.numberOfClasses(), 1);
			}
			
			VehicleTallyRec vtr = result.header.T.create(channel.getChannelID(), 0, c4.getTime());
			
			vtr.trafficmonitoring.totalMotorized = c4.getVehCount();
			// Class counts are stored 1-based: classId 0 writes the count for class 1, and the
			// loop ends at class numberOfClasses.
			for(int classId=0;classId < c4.numberOfClasses(); classId++) {
				vtr.countsVehType.set(classId+1, c4.getClassCount(classId+1));
			}
			
			result.header.T.TS.setFrom("", tr.getNumbetOfSpeedBins(), tr.getStepKPH(), tr.getStartOfFirstBinKPH());
			// The tally shares the speed record's bin array, since this assigns the reference.
			vtr.countsSpeed = tr.speedBins;
			
			result.addTally(vtr);
			
		}
		
		// A zero end time is filled from the last tally's actual end; with no tallies, the last
		// observation's time is cut to the hour and moved one hour on, e.g. 14:37 becomes 15:00.
		if (result.header.S.SR.getEndTime() == 0) {
			VehicleTallyRec[] tallies = new VehicleTallyRec[]{result.getFirstTally(),result.getLastTally()};
			if (tallies[1] != null) {
				result.header.S.SR.setEndTime( tallies[1].getTimeActualEnd() );
			} else {
				ObservationRec[] vehs = result.getFirstAndLastObservation();
				if (vehs[1] != null) {
					GregorianCalendar gc = RawFmtUtils.trimHour(vehs[1].getTime());
					gc.add(Calendar.HOUR_OF_DAY, 1);
					result.header.S.SR.setEndTime( gc.getTimeInMillis() );
				}
			}
		}
		
	}

	
	/**
	 * Reads the speed file as fixed-width lines into one FHWATRec each, in file order; the reader
	 * is closed in the finally block even when a line fails to parse.
	 */
	private List<FHWATRec> loadSpeedData(File speedFile) throws IOException {
		List<FHWATRec> result = new ArrayList<FHWATRec>();
		
		BufferedReader br = null;
		 
		try {
           br = new BufferedReader(new FileReader(speedFile));
           String line;
           while ((line = br.readLine()) != null) {
        	   
        	   FHWATRec tRec = new FHWATRec();
        	   
        	   // Offsets count from 0: one leading space and a 2-character record type put the
        	   // station ID at 3 to 8, direction at 9, lane at 10, then year, month, day and hour
        	   // at 11 to 20.
        	   int idx = 1; //skip the space
        	   idx+=2; //skip 2.2 record type 
        	   tRec.setStationId( line.substring(idx, idx+6) ); idx+=6;
        	   tRec.setDirection(line.charAt(idx)); idx++;
        	   tRec.setLane( line.charAt(idx) ); idx++; 
        	   
        	   int year = Integer.parseInt( line.substring(idx, idx+4) ); idx+=4;
        	   int month = Integer.parseInt( line.substring(idx,idx+2) ); idx+=2;
        	   int day = Integer.parseInt( line.substring(idx,idx+2) ); idx+=2;
        	   int hour = Integer.parseInt(line.substring(idx, idx+2) ); idx+=2; //TODO handle the day rollover
        	   tRec.setDate(year, month, day, hour);
        	   
        	   
        	   //skip a byte
        	   int min = 0; //TODO translate the min code
        	   // The minute code character at 21 is read past, and the time is set at minute 0 of
        	   // the hour.
        	   String minCode = line.substring(idx,idx+1); idx++;
        	   tRec.setDateTime(year, month, day, hour, min, 0, 0);
        	   
        	   // One character at 22 is read for the first bin, then the bin count is read at 23
        	   // and 24.
        	   FHWATRec.DefinitionofFirstSpeedBin.decode( line.charAt(idx) ); idx++ ;
        	   
        	   // A non-numeric bin count is not set, and parsing continues at the same fixed
        	   // offsets.
        	   try {
	        	   int totalNumberOfSpeedBins = Integer.parseInt(line.substring(idx, idx+2));
	        	   tRec.setNumberOfSpeedBins(totalNumberOfSpeedBins);
	        	   //set the number of speed bins
        	   } catch(NumberFormatException ex) {
        		   
        	   }
        	   idx+=2;
        	   //skip 5 bytes
        	   Integer.parseInt(line.substring(idx,idx+5)); idx+=5;
        	   
        	   
        	   
        	   // Bins start at offset 30 and take 5 digits each, so a record with 15 bins reads up
        	   // to offset 105; a non-numeric bin ends the whole load with NumberFormatException.
        	   for(int speedClass=0;speedClass < tRec.getNumbetOfSpeedBins();speedClass++) {
        		   int speedBinVolume = Integer.parseInt(line.substring(idx, idx+5));
        		   idx+=5;
        		   tRec.speedBins[speedClass] = speedBinVolume;
        	   }
        	   
        	   result.add(tRec);
           }
		} finally {
			if ( br != null) {
				br.close();
			}
		}
	
		return result;
	}
}
