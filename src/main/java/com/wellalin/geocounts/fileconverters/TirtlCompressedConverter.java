package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.codecs.tirtl.TirtlReader2;

import geocounts.GenericCountFileFormat;

import java.io.File;

public class TirtlCompressedConverter extends TirtlConverter {
	
	@Override
	public GenericCountFileFormat getGenericFormat(File f) {
		return GenericCountFileFormat.binary;
	}

	@Override
	public boolean canConvert(String fileName, byte[] data) {
		String fnLowerCase = fileName.toLowerCase();
		// Only .csv.gz, .csv.bz2 or .csv.zip names are considered. The name must then parse through
		// Filenaming, and any exception there rejects the file.
		if (fnLowerCase.endsWith(".csv." + TirtlReader2.COMPRESSED.gz.name())
				|| fnLowerCase.endsWith(".csv." + TirtlReader2.COMPRESSED.bz2.name())
				|| fnLowerCase.endsWith(".csv." + TirtlReader2.COMPRESSED.zip.name())) {
			try {
				Filenaming fn = Filenaming.get(fileName);
				fn.convertInfoData(fileName);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	
}
