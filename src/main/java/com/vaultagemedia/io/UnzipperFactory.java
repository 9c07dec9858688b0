/*
 * A single-constant enum whose zip value streams an archive's entries into a folder with
 * ZipInputStream.
 */
package com.vaultagemedia.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks archives with java.util.zip.
 */
public enum UnzipperFactory {
	zip;

	/**
	 * Writes each file entry of the archive into dir under its own name (without the folders it
	 * was in) and returns the files written, in archive order.
	 */
	public List<File> unzipTo(File archive, File dir) throws IOException {
		List<File> result = new ArrayList<File>();
		try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
			for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
				if (e.isDirectory()) continue;
				// Only the last part of the entry's name is kept, so folders are flattened.
				// Entries with the same file name overwrite each other, and the later one in
				// archive order remains.
				File out = new File(dir, new File(e.getName()).getName());
				// Copies just the current entry's bytes; dir must already exist for the copy to
				// succeed.
				Files.copy(zis, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				result.add(out);
			}
		}
		return result;
	}
}
