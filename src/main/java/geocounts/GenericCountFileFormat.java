/*
 * Names the kinds of raw file and gives a quick check on the file name alone.
 */
package geocounts;

/**
 * The broad kind of a raw count file, which tells AbstractTrafficFileConverter how to sample it.
 */
public enum GenericCountFileFormat {
	text, delimited, binary, excel, xml;

	/**
	 * Whether a file of this name may be of this kind, before its content is read: Excel needs an
	 * .xls, .xlsx or .xlsm name and XML an .xml name; text, delimited and binary files may have any
	 * name.
	 */
	public boolean mightMatch(String lowerCaseFileName) {
		switch (this) {
		case excel:
			// String.matches needs the whole name to match and is case-sensitive, so the name must
			// be lowered first.
			return lowerCaseFileName.matches(".*\\.xls[xm]?");
		case xml:
			return lowerCaseFileName.endsWith(".xml");
		default:
			return true;
		}
	}
}
