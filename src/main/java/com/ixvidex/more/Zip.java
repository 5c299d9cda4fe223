package com.ixvidex.more;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives, such as downloaded sticker sets.
 */
public class Zip {

	/**
	 * Unpacks every entry of the archive under outPathString, keeping the folders of the archive.
	 * Entries that would land outside outPathString are skipped.
	 */
	public static void UnZipFolder(String zipFileString, String outPathString) throws IOException {
		File outDir = new File(outPathString);
		outDir.mkdirs();
		String sRoot = outDir.getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFileString));
		try {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(outDir, entry.getName());
				if (!target.getCanonicalPath().startsWith(sRoot))
					continue;
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
				try {
					int iRead;
					while ((iRead = in.read(buffer)) != -1) {
						out.write(buffer, 0, iRead);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
