/*
 * Opens the zip with ZipFile and walks its entries. For each entry it resolves the target under
 * folderPath, creates directories as needed and copies the entry's bytes with
 * VodPlayerDownloadManager.copyFileTo. The ZipFile is closed in the finally block whatever
 * happens.
 */
package com.cyvolio.yueyangvod.vodplayer.libscomponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

	/**
	 * Unpacks every file of the zip into folderPath (sub folders kept) and returns the files
	 * written.
	 */
	public static ArrayList<File> upZipFile(File zipFile, String folderPath) throws IOException {
		ArrayList<File> files = new ArrayList<File>();
		ZipFile zf = new ZipFile(zipFile);
		try {
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File dest = new File(folderPath, entry.getName());
				String base = new File(folderPath).getCanonicalPath();
				String destPath = dest.getCanonicalPath();
				// Both paths are canonical, so an entry such as "../x" that resolves outside the
				// folder stops the whole unpack with IOException. Files already written stay on
				// disk.
				if (!destPath.equals(base) && !destPath.startsWith(base + File.separator)) {
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					dest.mkdirs();
					continue;
				}
				dest.getParentFile().mkdirs();
				// copyFileTo closes both streams
				VodPlayerDownloadManager.copyFileTo(zf.getInputStream(entry), new FileOutputStream(dest));
				files.add(dest);
			}
		} finally {
			zf.close();
		}
		return files;
	}
}
