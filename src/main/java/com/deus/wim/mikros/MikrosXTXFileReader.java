/*
 * Parses a Mikros text file line by line into a header, a vehicle list and a summary list,
 * dispatching on the first semicolon-separated field. The record constructors parse vehicle and
 * summary lines and throw on bad fields. load then either rethrows with the line number or drops
 * the line. Results keep file order, which getFirstTime relies on.
 */
package com.deus.wim.mikros;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Mikros XTX (and MXL) text files: one record a line, its fields separated by semicolons,
 * the first field naming the record:
 *
 * <pre>
 * CLIENT;id                 the client (site) ID
 * LANES;n                   the number of logical lanes
 * WEIGHTS;0|1               whether vehicles carry axle weights
 * V;...                     a vehicle (see MikrosXTXVehicleRecord)
 * S;...                     a summary of one lane over one period (see MikrosXTXSummaryRecord)
 * </pre>
 *
 * Blank lines and lines starting with # are skipped.
 */
public class MikrosXTXFileReader {

    public static class Header {
        /**
         * Null until a CLIENT line is read; a later CLIENT line replaces it, just as later LANES
         * and WEIGHTS lines replace their values.
         */
        String clientID;
        int logicalLanes;
        boolean weights;

        public boolean hasWeights() {
            return weights;
        }

        public int getLogicalLanes() {
            return logicalLanes;
        }
    }

    public static class MikrosXTXData {
        public final Header header = new Header();
        public final List<MikrosXTXVehicleRecord> vehicles = new ArrayList<MikrosXTXVehicleRecord>();
        public final List<MikrosXTXSummaryRecord> summaries = new ArrayList<MikrosXTXSummaryRecord>();

        public String getClientID() {
            return header.clientID;
        }

        /** The time of the first vehicle, or of the first summary when there are no vehicles; 0 when neither. */
        public long getFirstTime() {
            // Takes the first entry in file order, not the earliest time, so it is the earliest
            // only when the file is sorted by time.
            if (!vehicles.isEmpty())
                return vehicles.get(0).time;
            return summaries.isEmpty() ? 0 : summaries.get(0).start;
        }

        /** Whether any vehicle carries an air temperature. */
        public boolean hasTemperature() {
            // An empty temperature is stored as NaN, which is why isNaN is needed to detect it:
            // NaN never compares equal to anything.
            for (MikrosXTXVehicleRecord v : vehicles)
                if (!Double.isNaN(v.temperatureC))
                    return true;
            return false;
        }
    }

    /**
     * Reads the file. When strict, a line that cannot be read throws an exception naming its line
     * number; otherwise it is skipped.
     */
    public static MikrosXTXData load(File input, boolean strict) throws Exception {
        MikrosXTXData result = new MikrosXTXData();
        // ISO-8859-1 maps every byte to a character, so reading never fails on encoding.
        List<String> lines = Files.readAllLines(input.toPath(), StandardCharsets.ISO_8859_1);
        for (int n = 0; n < lines.size(); n++) {
            // Trimming first means that indented comment lines and whitespace-only lines are
            // skipped too.
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            // The -1 limit keeps trailing empty fields, so a vehicle line ending in an empty
            // weight field still yields a full array rather than a shorter one.
            String[] f = line.split(";", -1);
            try {
                switch (f[0]) {
                    case "CLIENT":
                        result.header.clientID = f[1].trim();
                        break;
                    case "LANES":
                        result.header.logicalLanes = Integer.parseInt(f[1].trim());
                        break;
                    case "WEIGHTS":
                        // Only the exact value 1 turns weights on; 0 or any other value leaves
                        // them off.
                        result.header.weights = f[1].trim().equals("1");
                        break;
                    case "V":
                        result.vehicles.add(new MikrosXTXVehicleRecord(f));
                        break;
                    case "S":
                        result.summaries.add(new MikrosXTXSummaryRecord(f));
                        break;
                    default:
                        // Thrown inside the try so that an unknown record is handled like a bad
                        // one: fatal when strict, skipped otherwise.
                        throw new IllegalArgumentException("Unknown record " + f[0]);
                }
            } catch (Exception e) {
                // Line numbers count from 1 and include skipped lines, so they match the file; a
                // missing field reaches this point as an index error.
                if (strict)
                    throw new Exception("Line " + (n + 1) + " could not be read (" + e.getMessage() + "): " + line, e);
            }
        }
        return result;
    }
}
