/*
 * Lists classification systems with their class count and first class ID. From these it derives
 * the name written in a TC line, the name of the system's rule class, the highest class ID and,
 * for the two speed-bin systems, the bin width. set applies a system to a tally definition, either
 * as speed bins or as classes.
 */
package geocounts.traffic.formats;

/**
 * Well-known vehicle classification systems, each with its number of classes and the ID of its
 * first class.
 */
public enum WKClassificationSystemName {
	_motorized(1, 1),
	_cartruck(2, 1),
	_motorcyclecartruck(3, 1),
	_austroads4bin(4, 1),
	_eur6(6, 1),
	_austroads94(12, 1),
	_austroads94x(13, 1),
	_fhwaschemef(13, 1),
	_fhwaschemef15(15, 1),
	_us_tpf_5_192(13, 1),
	/** Speed bins of 10 kph, from 0 up. */
	_10kph(15, 0),
	/** Speed bins of 5 mph, from 0 up. */
	_5mph(20, 0);

	public final int numberOfClasses;
	public final int firstClass;

	WKClassificationSystemName(int numberOfClasses, int firstClass) {
		this.numberOfClasses = numberOfClasses;
		this.firstClass = firstClass;
	}

	/** The system's name as written in a TC line: the constant's name without its underscore. */
	public String getName() {
		return name().substring(1);
	}

	/**
	 * The name of the system's rule class, an ObservationClassifier: for _austroads94
	 * "geocounts.traffic.classification.Austroads94Classifier". Systems without rules have no
	 * such class.
	 */
	public String getRuleClassname() {
		return "geocounts.traffic.classification." + Character.toUpperCase(getName().charAt(0)) + getName().substring(1) + "Classifier";
	}

	/** The ID of the system's last class. */
	public int getHighIndex() {
		// Example: _austroads94 gives 1 + 12 - 1 = 12; _10kph, starting at 0, gives 0 + 15 - 1 =
		// 14.
		return firstClass + numberOfClasses - 1;
	}

	/** Makes this the classification system of the tallies; a system of speed bins sets their speed bins (TS). */
	public void set(TallyRecordsDef def) {
		// A nonzero bin width is what marks a speed system, which then sets TS and leaves TC as it
		// was.
		if (getSpeedBinKph() > 0) def.TS.setFrom(getName(), numberOfClasses, getSpeedBinKph(), 0);
		else def.TC.setAll(getName(), numberOfClasses, firstClass);
	}

	/** The width of one bin in kph for a system of speed bins, else 0. */
	public double getSpeedBinKph() {
		return this == _10kph ? 10 : this == _5mph ? 5 * RawFmtUtils.KPH_PER_MPH : 0;
	}
}
