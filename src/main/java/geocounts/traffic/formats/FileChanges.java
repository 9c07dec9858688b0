/*
 * Records each change as an immutable Change in a list, which the encoder writes as one FX line
 * per entry.
 */
package geocounts.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * The FX header section: changes made to the data after it was read, each with when, what, by what
 * and a comment.
 */
public class FileChanges {
	public static class Change {
		public final long time;
		public final String name, by, comment;

		public Change(long time, String name, String by, String comment) {
			this.time = time;
			this.name = name;
			this.by = by;
			this.comment = comment;
		}
	}

	public final List<Change> changes = new ArrayList<Change>();

	public void addChange(long time, String name, String by, String comment) {
		// Changes are kept in call order with no duplicate check; any part may be null, and the
		// encoder writes a null part as "-".
		changes.add(new Change(time, name, by, comment));
	}
}
