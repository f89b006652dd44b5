/*
 * Checks the command-line options of extract and update on two small property files, plus the
 * static codescan entry point and the options that only print information. Each run resets out,
 * which the assertions read. The -split test deletes each part file after counting it so that the
 * next split form starts with none. countsAndLineEnds and forceNofile rewrite source files between
 * runs to create the case they check.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Command-line options of extract and update, codescan and the informational options.
 */
class OptionTest extends I18ntoolTestBase {

	/**
	 * a.properties uses LF and b.properties uses CRLF. Each holds two keys, a to d in all.
	 */
	String twoFiles() throws Exception {
		write("src/a.properties", "a=one two three\nb=four five six\n");
		write("src/b.properties", "c=seven eight\r\nd=nine ten eleven\r\n");
		return rule("", PROPERTIES_TARGET);
	}

	/**
	 * Collects the ID values of a data file in file order.
	 */
	List<String> ids(String name) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String line : read(name).split("\n")) {
			if (line.startsWith("ID = ")) {
				ids.add(line.substring(5));
			}
		}
		return ids;
	}

	@Test
	void splitPartsHoldEveryUnitOnce() throws Exception {
		String rule = twoFiles();
		// Three split forms are tried, and each is expected to give parts of exactly two units.
		for (String split : new String[] { "4", "2,file", "1,resource" }) {
			assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-split", split));
			List<String> all = new ArrayList<String>();
			// Parts are numbered d_0001.i18n upward. The loop stops at the first number with no
			// file.
			for (int n = 1; new File(p(String.format("d_%04d.i18n", n))).exists(); n++) {
				List<String> part = ids(String.format("d_%04d.i18n", n));
				assertEquals(2, part.size(), split);
				all.addAll(part);
				new File(p(String.format("d_%04d.i18n", n))).delete();
			}
			// Only membership is checked, not the order across parts.
			all.sort(null);
			assertEquals(List.of("a", "b", "c", "d"), all, split);
		}
	}

	@Test
	void filtersChooseFilesAndUnits() throws Exception {
		String rule = twoFiles();
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-datafilter", "FILE(b\\.properties)"));
		assertEquals(List.of("c", "d"), ids("d.i18n"));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-includefilter", "a.properties"));
		assertEquals(List.of("a", "b"), ids("d.i18n"));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-excludefilter", "a.properties"));
		assertEquals(List.of("c", "d"), ids("d.i18n"));
	}

	@Test
	void countsAndLineEnds() throws Exception {
		String rule = twoFiles();
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-wordcount", "-fileinfo"));
		// b has 2 + 3 = 5 words and a has 3 + 3 = 6, which gives the total of 11.
		assertTrue(out.contains("b.properties (2 matches/ 5 words/ UTF-8/ CRLF)"), out);
		assertTrue(out.contains("a.properties (2 matches/ 6 words/ UTF-8/ LF)"), out);
		assertTrue(out.contains("11 words."), out);

		// One line ends in CRLF and one in a bare LF. The counts below include the LF and the CR
		// that belong to the CRLF, and the mixed ends count as one error.
		write("src/b.properties", "c=seven\r\nd=nine\n");
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-checkCRLF"));
		assertTrue(out.contains("This file contains 1 set(s) of CR+LF.\nThis file contains 2 LF(s).\nThis file contains 1 CR(s)."), out);
		assertTrue(out.contains("1 errors found."), out);
	}

	@Test
	void bomIsWrittenOnRequest() throws Exception {
		String rule = twoFiles();
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-bom", "enable"));
		assertTrue(read("d.i18n").startsWith("\uFEFFFile = "));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-bom", "disable"));
		assertTrue(read("d.i18n").startsWith("File = "));
	}

	@Test
	void forceNofileSkipsAFileMissingFromTheData() throws Exception {
		String rule = twoFiles();
		// The data holds units of a.properties only.
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-datafilter", "FILE(a\\.properties)"));
		write("d.i18n", read("d.i18n").replace("Replace = one two three", "Replace = un deux trois"));
		// Without -force, the update stops at b.properties, for which there are no units, yet the
		// return code is still 0.
		assertEquals(0, run("-mode", "update", "-conf", rule, "-data", p("d.i18n")));
		assertTrue(out.contains("*** ERROR *** No translation unit."), out);
		// a.properties is restored before the forced run, so the expected result below does not
		// depend on what the first update did.
		write("src/a.properties", "a=one two three\nb=four five six\n");
		// NOFILE skips b.properties with a note instead of the error, and a gets its translation.
		assertEquals(0, run("-mode", "update", "-conf", rule, "-data", p("d.i18n"), "-force", "NOFILE"));
		assertTrue(!out.contains("No translation unit") && out.contains("b.properties) not found in DROP TM"), out);
		assertEquals("a=un deux trois\nb=four five six\n", read("src/a.properties"));
	}

	@Test
	void mistakesGiveANonZeroReturnCode() throws Exception {
		String rule = twoFiles();
		assertNotEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-split", "5,page"));
		assertTrue(out.contains("Illegal split parameter(5,page) was specified."), out);
		// Leaving out -data is also rejected.
		assertNotEquals(0, run("-mode", "extract", "-conf", rule));
		assertTrue(out.contains("-data needs to be specified"), out);
	}

	@Test
	void codescanHoldsTheUnitsSortedByFileLineAndId() throws Exception {
		twoFiles();
		String conf = read("rule.xml");
		// rule.xml, written by twoFiles, is passed as XML text. The result is read from the static
		// state of I18ntool.
		I18ntool.codescan(conf);
		I18nFile units = I18ntool.getI18nFile();
		String[] ids = new String[units.size()];
		for (int i = 0; i < units.size(); i++) {
			ids[i] = units.get(i).getID();
		}
		// Units come back ordered by file, then line, then ID.
		assertArrayEquals(new String[] { "a", "b", "c", "d" }, ids);
	}

	@Test
	void informationalOptions() throws Exception {
		assertEquals(0, run("-version"));
		assertTrue(out.contains(" i18ntool version = 4.5.28.1025.0"), out);
		assertEquals(0, run("-list", "ENCODINGS"));
		assertTrue(out.contains("Available encodings") && out.contains("cp037"), out);
		assertEquals(0, run("-list", "LOCALES"));
		assertTrue(out.contains("Available locales") && out.contains("Japanese (Japan)"), out);
		assertEquals(0, run("-help"));
		assertTrue(out.contains("Usage: java -jar i18ntool.jar"), out);
		// An unknown option still returns 0, but it prints the error and the usage text.
		assertEquals(0, run("-bogus"));
		assertTrue(out.contains("*** ERROR *** Illegal argument ==> -bogus") && out.contains("Usage: java -jar i18ntool.jar"), out);
		assertEquals(0, run("-mode", "test"));
		assertTrue(out.contains("i18ntool version 4.5.28.1025.0"), out);
	}
}
