/*
 * Converts .wim text files of vehicle records into the generic count format. canConvert accepts a
 * file only when its name fits one of the filename patterns in the nested enum. doConvert picks
 * the pattern again to get the station ID, loads a classifier by reflection, and runs the parser
 * with the decoder config and variation flag from the options. It then gathers the channels and
 * builds the output with HiTracBinaryConverter before writing it. The options must come from
 * createOptions, because doConvert casts them to HiTracWIMTextConverterOptions.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.hitrac.HiTrac100Parser;
import com.deus.wim.wellalin.WellalinPRNData;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.ObservationClassifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class HiTracWIMTextConverter extends AbstractTrafficFileConverter {

	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.text;
	}
	
	@Override
	public boolean canConvert(String fileName, List<String> lines) {
		// The extension test ignores case, so "A_x.WIM" also gets as far as the filename patterns.
		if (!fileName.toLowerCase().endsWith(".wim")) return false;
		HiTracWIMTextConverterFilename f = HiTracWIMTextConverterFilename.parse(fileName);
		return f != null;
	}
	
	/**
	 * Each constant tests the bare file name and knows how to find the station ID. parse returns
	 * the first constant, in declaration order, whose test passes, so site_isodate is tried before
	 * ddmmyyyy.
	 */
	enum HiTracWIMTextConverterFilename implements Predicate<String> {
		site_isodate {
			@Override
			public boolean test(String fileName) {
				// The station ID is the text before the first underscore, and the date is the text
				// between that underscore and the next dot.
				String[] stationID_and_date = getStationID_Date(fileName);
				if (stationID_and_date == null) return false;
				try {
					// The test passes only when the date text parses as an ISO-8601 date-only
					// value later than the epoch; any parse exception gives false.
					return RawFmtUtils.ISO8601_DATEONLY().parse(stationID_and_date[1]).getTime() > 0;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			public String getStationID(File f) {
				return getStationID_Date(f.getName())[0];
			}
			
			private String[] getStationID_Date(String fileName) {
				int pos1 = fileName.indexOf('_');
				if (pos1==-1) return null;
				// The dot is searched for after the underscore, so "a_b.c.wim" yields station "a"
				// and date "b".
				int pos2 = fileName.indexOf('.',pos1+1);
				if (pos2==-1) return null;
				try {
					String stationID = fileName.substring(0, pos1);
					String date = fileName.substring(pos1+1,pos2);
					return new String[] {stationID,date};
				} catch (Exception e) {
					return null;
				}
			}
		},
		ddmmyyyy {
			@Override
			public boolean test(String fileName) {
				// Accepts any name of exactly 12 characters, such as an 8-character stem plus
				// ".wim". Here the station ID comes from the containing directory instead.
				return fileName.length() == 12;
			}

			@Override
			public String getStationID(File input) {
				return input.getParentFile().getName();
			}
		};
		
		public abstract String getStationID(File f);
		
		public static HiTracWIMTextConverterFilename parse(String fileName) {
			for (HiTracWIMTextConverterFilename f : values())
				if (f.test(fileName)) return f;
			return null;
		}
	}
	
	@Override
	public GeoCountsRawFileConverterOptions createOptions() {
		HiTracWIMTextConverterOptions result = new HiTracWIMTextConverterOptions();
		return result;
	}
	/**
	 * The constructor presets the decoder config that doConvert passes to the parser.
	 * variation1_or_variation2 is handed to load, and classSystem names the classifier rule class.
	 */
	static class HiTracWIMTextConverterOptions extends GeoCountsRawFileConverterOptions {
		public HiTracWIMTextConverterOptions() {
			super.setDecoderConfig("set2");
		}
		
		boolean variation1_or_variation2 = true;
		WKClassificationSystemName classSystem = WKClassificationSystemName._austroads94;
	}

	@Override
	protected String doConvert(File input, File outputToDir,
			GeoCountsRawFileConverterOptions opts, Predicate<Object> shouldContinue) throws Exception {
		HiTracWIMTextConverterOptions options = (HiTracWIMTextConverterOptions) opts;
		HiTracWIMTextConverterFilename fileNameFormat = HiTracWIMTextConverterFilename.parse(input.getName());
		RawConvertedOutputs rawOutputs = new RawConvertedOutputs();
		// The pattern is chosen in the same order as in canConvert, so the station ID comes from
		// the pattern that accepted the name.
		rawOutputs.stationID = fileNameFormat.getStationID(input);
		
		try {
			// If the rule class cannot be loaded, vc stays null and the conversion goes on.
			rawOutputs.vc = (ObservationClassifier) Class.forName(options.classSystem.getRuleClassname()).newInstance();
		} catch (Exception ex) {}
		
		HiTrac100Parser htp = new HiTrac100Parser();
		try {
			htp.setConfig(options.getDecoderConfig());
			rawOutputs.vehicles = htp.load(input, options.variation1_or_variation2);
		} finally {
			htp.close();
		}
		
		// This fills the channels list in place; toGCF later passes that list on.
		rawOutputs.vehicles.getChannels(rawOutputs.channels);
		
		WellalinPRNData gcData = rawOutputs.toGCF(input.getName());
		return writeGCData(gcData, rawOutputs.stationID, outputToDir);
	}
	
	/**
	 * Holds the parse results that toGCF turns into the output data. The channels list is final
	 * and is filled in place.
	 */
	static class RawConvertedOutputs {
		HiTrac100Parser.HiTracVecRecordListWithErrors vehicles = null;
		final List<Integer> channels = new ArrayList<>();
		String stationID;
		ObservationClassifier vc = null;
		
		private WellalinPRNData toGCF(String fileName) throws Exception {
			HiTracBinaryConverter c = new HiTracBinaryConverter();
			WellalinPRNData result = c.createGeocountsFile(fileName, vehicles, channels, vc);
			if (vehicles.errors > 0) {
				result.header.F.FE = vehicles.errors + " errors. Last at line " + vehicles.lastErrorLine;
			}
			return result;
		}
	}
}
