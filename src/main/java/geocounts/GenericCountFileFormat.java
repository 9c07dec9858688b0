package geocounts;

/**
 * The broad kind of a raw count file, which tells AbstractTrafficFileConverter how to sample it.
 */
public enum GenericCountFileFormat {
	text, delimited, binary, excel, xml
}
