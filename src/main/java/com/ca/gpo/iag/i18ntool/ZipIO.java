package com.ca.gpo.iag.i18ntool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists the entries of a zip file.
 */
class ZipIO {

	/**
	 * Gives "File:" + name for every file entry and the bare name for every directory entry, names
	 * as stored in the zip. A zip that cannot be read gives an empty list.
	 */
	static List<String> getList(File zip) {
		List<String> list = new ArrayList<String>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				list.add(entry.isDirectory() ? entry.getName() : "File:" + entry.getName());
			}
		} catch (IOException e) {
			list.clear();
		}
		return list;
	}
}
