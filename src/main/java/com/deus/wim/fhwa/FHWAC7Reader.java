/*
 * Loads a whole TMG card file, turning each non-blank line into a card through toFHWACardRecord.
 * That method checks for W before the base reader checks for 3 and C.
 */
package com.deus.wim.fhwa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a file of volume (3), classification (C) and per-vehicle (W) cards.
 */
public class FHWAC7Reader extends FHWAC4Reader {

	@Override
	public FHWACardRecord toFHWACardRecord(String line, TMG_Version version) {
		// Any line that starts with W is a per-vehicle card; all other lines go to the base
		// reader.
		if (line.startsWith("W")) return new FHWAC7Rec(line);
		return super.toFHWACardRecord(line, version);
	}

	/** Every card of the file in file order; blank lines are skipped. */
	public List<FHWACardRecord> load(File file) throws IOException {
		List<FHWACardRecord> result = new ArrayList<>();
		int lineNo = 0;
		// ISO-8859-1 maps every byte to a character, so no byte sequence fails to decode.
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			// Counted before blank lines are skipped, so the number in the error is the line's
			// place in the file.
			lineNo++;
			if (line.isBlank()) continue;
			FHWACardRecord rec = toFHWACardRecord(line, TMG_Version.v_2001);
			if (rec == null) throw new IOException("Line " + lineNo + " is not a TMG card: " + line);
			result.add(rec);
		}
		return result;
	}
}
