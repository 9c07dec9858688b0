/*
 * Maps null, empty and blank strings to null; any other text is returned untrimmed, so " a " stays
 * " a ".
 */
package com.vaultagemedia.apputils;

/**
 * Turns empty text into null.
 */
public class Nullifier {

	/** @return null for null or text that is only white space, else the text as it is. */
	public static String nullify(String text) {
		return text == null || text.trim().isEmpty() ? null : text;
	}
}
