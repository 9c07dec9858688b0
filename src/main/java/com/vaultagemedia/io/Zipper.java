/*
 * Writes a zip file from a map of source paths to entry names, one entry per map entry, in the
 * map's iteration order.
 */
package com.vaultagemedia.io;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes zip files with java.util.zip.
 */
public class Zipper {
	/**
	 * Zips the files named by the map's keys (paths) into zipPath. Each entry is named by the map's
	 * value, or by the file's own name when the value is null.
	 */
	public static void zipList(Map<String, String> files, String zipPath) throws Exception {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (Map.Entry<String, String> e : files.entrySet()) {
				File f = new File(e.getKey());
				// ZipOutputStream throws ZipException when two entries get the same name.
				zos.putNextEntry(new ZipEntry(e.getValue() != null ? e.getValue() : f.getName()));
				Files.copy(f.toPath(), zos);
				// Each entry is closed before the next one is started.
				zos.closeEntry();
			}
		}
	}
}
