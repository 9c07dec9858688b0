/*
 * Holds one static WimnetService that the host sets through init. hasInit tells callers whether
 * getWimnetService returns it or null. The service only carries a Configuration, which looks up a
 * template name as a file in its folder.
 */
package com.wellalin.traffic;

import java.io.File;

/**
 * Stand-in for the host web application's helper: the host hands in its service with init, and
 * exporters ask it for template files. Until the host does, hasInit is false and no template is
 * looked up.
 */
public class WimnetWebHelper {
	/** The host's configuration: where its empty report templates are kept. */
	public static class Configuration {
		private final File templateDir;

		public Configuration(File templateDir) {
			this.templateDir = templateDir;
		}

		/** The named template in the template folder, or null when there is no such file. */
		public File getEmptyTemplateFile(String name) {
			File f = new File(templateDir, name);
			// isFile is false for a folder or a missing path, so both give null.
			return f.isFile() ? f : null;
		}
	}

	public static class WimnetService {
		private final Configuration configuration;

		public WimnetService(Configuration configuration) {
			this.configuration = configuration;
		}

		public Configuration getConfiguration() {
			return configuration;
		}
	}

	/**
	 * Shared by all callers; a later init replaces it.
	 */
	private static WimnetService service;

	public static void init(WimnetService s) {
		service = s;
	}

	public static boolean hasInit() {
		return service != null;
	}

	public static WimnetService getWimnetService() {
		return service;
	}
}
