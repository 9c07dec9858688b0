/*
 * Drops blank and whitespace-only lines and strips trailing whitespace while keeping leading
 * spaces, so later exact matches such as "* END" are not upset by padding.
 */
package com.deus.wim.goldenriver;

import java.util.ArrayList;
import java.util.List;

/**
 * Reduces the lines of a Marksman 660 text file to those with content, without trailing spaces.
 */
public class LinesReducer {
	public static List<String> convert(List<String> lines) {
		List<String> result = new ArrayList<String>();
		for (String line : lines) {
			String s = line.stripTrailing();
			if (!s.isEmpty()) {
				result.add(s);
			}
		}
		return result;
	}
}
