/*
 * Picks the first matching rule from an ordered list, so rule order sets priority, and throws when
 * none matches.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.classification.VCRule;
import geocounts.traffic.formats.VehicleRec;

import java.util.List;
import java.util.function.Function;

/**
 * Classifies a vehicle by a classification system's rules: the first rule, in order, that matches
 * it; the last rule should match every vehicle. A system's rule class extends this one and is
 * named by WKClassificationSystemName.getRuleClassname.
 */
public class ObservationClassifier implements Function<VehicleRec, VCRule> {
	private final List<VCRule> rules;

	protected ObservationClassifier(List<VCRule> rules) {
		// Kept as given; a subclass builds the list in priority order.
		this.rules = rules;
	}

	@Override
	public VCRule apply(VehicleRec v) {
		for (VCRule rule : rules)
			if (rule.test(v)) return rule;
		// Reached only when no rule matches, which a catch-all last rule prevents.
		throw new IllegalStateException("No rule matches the vehicle at " + v.getTime());
	}
}
