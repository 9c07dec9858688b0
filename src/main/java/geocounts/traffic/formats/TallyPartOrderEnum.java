/*
 * The standard tally parts; Enum.name() fulfils the interface's name().
 */
package geocounts.traffic.formats;

/**
 * The parts a tally record can hold: TF the summary fields, TP the counts by speed and length.
 */
public enum TallyPartOrderEnum implements TallyPartOrder {
	TF, TP
}
