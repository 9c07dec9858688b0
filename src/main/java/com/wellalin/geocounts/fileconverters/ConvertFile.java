/*
 * A command-line front end over TrafficServerFileConverterFactory. With no arguments it lists the
 * factory's keys in TrafficCountConverterRegistry order. Otherwise it takes an input and an output
 * folder, picks a converter by the given key or through detect, applies name=value pairs as native
 * options and converts. run writes everything to the given stream and returns a status, and main
 * passes that status to System.exit.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GeoCountsRawFileConverter;
import geocounts.GeoCountsRawFileConverterInfo;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.SimpleContinuePredicate;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The start: does the host program's part from the command line.
 *
 * <pre>
 * ConvertFile                                  lists every format key with its manufacturer and description
 * ConvertFile INPUT OUTDIR [KEY] [name=value]  converts INPUT into OUTDIR with the converter of KEY, or
 *                                              with the first in registry order that accepts it;
 *                                              name=value pairs set the converter's native options
 * </pre>
 */
public class ConvertFile {

	public static void main(String[] args) {
		System.exit(run(args, System.out));
	}

	/** Runs the command and returns its exit status: 0 done, 1 refused or failed. */
	static int run(String[] args, PrintStream out) {
		TrafficServerFileConverterFactory factory = new TrafficServerFileConverterFactory();
		try {
			if (args.length == 0) {
				List<String> keys = new ArrayList<String>(factory.getFormatKeys());
				// valueOf throws for a key with no registry constant, and the catch below turns
				// that into status 1.
				keys.sort(Comparator.comparingInt(k -> TrafficCountConverterRegistry.valueOf(k).ordinal()));
				for (String key : keys) {
					GeoCountsRawFileConverterInfo info = factory.getInfo(key);
					out.println(key + "\t" + info.manufacturer + "\t" + info.description);
				}
				return 0;
			}
			if (args.length < 2) {
				out.println("Usage: ConvertFile [INPUT OUTDIR [KEY] [name=value ...]]");
				return 1;
			}
			File input = new File(args[0]), outDir = new File(args[1]);
			int next = 2;
			// A third argument without '=' is the key, and next moves past it. For example, "in
			// out MC x=1" uses key MC with options from index 3, while "in out x=1" detects the
			// key and reads options from index 2.
			String key = args.length > 2 && !args[2].contains("=") ? args[next++] : detect(factory, input);
			if (key == null) {
				out.println("No converter recognises " + input);
				return 1;
			}
			GeoCountsRawFileConverter converter = factory.newConverter(key);
			if (converter == null) {
				out.println("The converter of " + key + " is not available");
				return 1;
			}
			GeoCountsRawFileConverterOptions options = converter.createOptions();
			for (int i = next; i < args.length; i++) {
				int eq = args[i].indexOf('=');
				// eq < 1 refuses both a missing '=' and an empty name such as "=5"; an empty value
				// is allowed.
				if (eq < 1) {
					out.println("An option is name=value, not " + args[i]);
					return 1;
				}
				// Everything after the first '=' is the value, so "a=b=c" sets a to "b=c".
				options.setNative(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
			// Creates the output folder and any missing parents.
			outDir.mkdirs();
			// Prints the key with whatever convert returns.
			out.println(key + "\t" + converter.convert(input, outDir, options, new SimpleContinuePredicate()));
			return 0;
		} catch (Exception ex) {
			// Any failure, in detection, options or conversion, is printed as its message and
			// gives status 1.
			out.println(ex.getMessage());
			return 1;
		}
	}

	/** The key of the first converter, in registry order, that accepts the file; null when none does. */
	static String detect(TrafficServerFileConverterFactory factory, File input) throws Exception {
		for (TrafficCountConverterRegistry k : TrafficCountConverterRegistry.values()) {
			GeoCountsRawFileConverter c = factory.newConverter(k.name());
			// Each candidate is a new converter, and the first that accepts the file wins, so
			// registry order decides between formats that both accept it.
			if (c != null && c.canConvert(input)) return k.name();
		}
		return null;
	}
}
