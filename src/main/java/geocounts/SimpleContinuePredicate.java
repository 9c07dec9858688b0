/*
 * Answers true for every progress value, null included, so a conversion runs to its end.
 */
package geocounts;

import java.util.function.Predicate;

/**
 * A continue predicate that never asks a conversion to stop.
 */
public class SimpleContinuePredicate implements Predicate<Object> {
	@Override
	public boolean test(Object progress) {
		return true;
	}
}
