package com.ca.gpo.iag.i18ntool;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program through I18ntool.mainEntry on files made in a temporary folder.
 */
abstract class I18ntoolTestBase {

	@TempDir
	Path dir;

	/** What the last run printed. */
	String out;

	/** A rule that extracts key=value lines of the .properties files under src/. */
	static final String PROPERTIES_TARGET = "<target keyindex=\"1\" dataindex=\"2\">(?m)^(\\w+)=([^\\r\\n]*)$</target>";

	/** One unit of an .i18n data file. */
	static String unit(String file, String id, String status, String lstatus, String replace, String target, String param, String iparam) {
		return "File = " + file + "\nRule = r#1\nStatus = " + status + "\nLStatus = " + lstatus + "\nID = " + id
			+ "\nReplace = " + replace + "\nTarget = " + target + "\nReference = \nMemo = \nParam = " + param
			+ "\nIParam = " + iparam + "\nLastUpdatedBy = \nLastUpdatedAt = \n\n";
	}

	int run(String... args) {
		StringWriter sw = new StringWriter();
		I18ntool.systemout = new PrintWriter(sw, true);
		int rc = I18ntool.mainEntry(args, null);
		I18ntool.systemout.flush();
		out = sw.toString();
		return rc;
	}

	/** Runs the arguments of head followed by those of tail. */
	int run(String[] head, String... tail) {
		String[] all = Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return run(all);
	}

	/** Runs -mode maintenance -command with the given arguments. */
	int maintain(String command, String... args) {
		return run(new String[] { "-mode", "maintenance", "-command", command }, args);
	}

	String p(String name) {
		return dir.resolve(name).toString();
	}

	Path write(String name, String text) throws IOException {
		return write(name, text, StandardCharsets.UTF_8);
	}

	Path write(String name, String text, Charset cs) throws IOException {
		Path f = dir.resolve(name);
		Files.createDirectories(f.getParent());
		Files.write(f, text.getBytes(cs));
		return f;
	}

	/** Writes a zip whose entries are given as name, text pairs. */
	Path zip(String name, String... entries) throws IOException {
		Path f = dir.resolve(name);
		try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(f))) {
			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		return f;
	}

	String read(String name) throws IOException {
		return read(name, StandardCharsets.UTF_8);
	}

	String read(String name, Charset cs) throws IOException {
		return new String(Files.readAllBytes(dir.resolve(name)), cs);
	}

	/** Writes rule.xml with one file element over src/ holding the given rules. */
	String rule(String fileAttributes, String rules) throws IOException {
		return rule("", fileAttributes, rules);
	}

	String rule(String head, String fileAttributes, String rules) throws IOException {
		write("rule.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<i18ntool version=\"1\">\n" + head
			+ "<file path=\"" + p("src") + "\" " + fileAttributes + ">\n" + rules + "\n</file>\n</i18ntool>\n");
		return p("rule.xml");
	}
}
