/*
 * Line readers over a file decoded as ISO-8859-1, which maps every byte to one character, so no
 * input fails to decode.
 */
package com.vaultagemedia.apputils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * File reading helpers.
 */
public class CopyUtils {
	/** The first maxLines lines of the file (fewer when it is shorter), read as ISO-8859-1. */
	public static List<String> loadStrings(File file, int maxLines) throws Exception {
		List<String> result = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {
			// The size check stops reading once maxLines lines are held, so a maxLines of 0 or
			// less gives an empty list.
			for (String line = reader.readLine(); line != null && result.size() < maxLines; line = reader.readLine())
				result.add(line);
		}
		return result;
	}

	/** Hands each line of the file (read as ISO-8859-1) to receiver, until it returns false. */
	public static void parseStrings(File file, Predicate<String> receiver) throws Exception {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {
			// All the work is in the loop test: the receiver sees each line, and a false return
			// stops before the next line is read.
			for (String line = reader.readLine(); line != null && receiver.test(line); line = reader.readLine()) {
			}
		}
	}

	/** All lines of the file, read as ISO-8859-1, each trimmed when trimLines. */
	public static List<String> loadStrings(File file, boolean trimLines) throws Exception {
		// With Integer.MAX_VALUE as the limit, the size check never ends the read early.
		List<String> result = loadStrings(file, Integer.MAX_VALUE);
		// replaceAll trims the list's lines in place.
		if (trimLines) result.replaceAll(String::trim);
		return result;
	}
}
