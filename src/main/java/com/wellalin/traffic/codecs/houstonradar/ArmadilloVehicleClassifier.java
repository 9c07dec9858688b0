/*
 * Maps the Class column of an Armadillo log to a size class, with ERROR for any code that is not
 * recognised.
 */
package com.wellalin.traffic.codecs.houstonradar;

/**
 * The three size classes an Armadillo tracker logs in its Class column, as the codes 1, 2 and 3;
 * any other value is an error.
 */
public class ArmadilloVehicleClassifier {

	public enum ArmadilloClasses {
		ERROR("Error"), VEH_SM("Small"), VEH_MED("Medium"), VEH_LG("Large");

		private final String label;

		ArmadilloClasses(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	public static ArmadilloClasses classify(String classCode) {
		// Trimming lets " 2" map to VEH_MED; codes such as "4" or "" give ERROR.
		switch (classCode.trim()) {
		case "1":
			return ArmadilloClasses.VEH_SM;
		case "2":
			return ArmadilloClasses.VEH_MED;
		case "3":
			return ArmadilloClasses.VEH_LG;
		default:
			return ArmadilloClasses.ERROR;
		}
	}
}
