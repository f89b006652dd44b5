/*
 * Checks the per-language mapping rules. Path mapping redirects where update writes and where a
 * reverse extract reads. Mapping filters decide whether a rule applies, content mapping swaps
 * known texts, and pseudo-localisation pads text with a literal string. Each test first extracts
 * from src/ to data with the rule built by the base class, optionally edits the data, and then
 * updates and compares the source files.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Path and content mapping per language, and pseudo-localisation by a literal string.
 */
class MappingTest extends I18ntoolTestBase {

	@Test
	void pathMappingWritesAndReadsTheLanguagePath() throws Exception {
		write("src/a.properties", "a=Hello world\nb=Good bye\n");
		// For language fr, the path segment /src/ is replaced by /src_fr/.
		String rule = rule("<path-mapping><en>/src/</en><fr>/src_fr/</fr></path-mapping>\n", "", PROPERTIES_TARGET);
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		write("d.i18n", read("d.i18n").replace("Replace = Hello world", "Replace = Bonjour"));
		assertEquals(0, run("-mode", "update", "-conf", rule, "-data", p("d.i18n"), "-mapping", "fr"));
		// The update writes the mapped copy and leaves the English source as it was.
		assertEquals("a=Bonjour\nb=Good bye\n", read("src_fr/a.properties"));
		assertEquals("a=Hello world\nb=Good bye\n", read("src/a.properties"));

		// A reverse extract reads src_fr but records the unit under the unmapped src path, so
		// later updates find the right unit.
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("r.i18n"), "-mapping", "fr", "-reverse"));
		String data = read("r.i18n");
		assertTrue(data.contains("File = " + p("src/a.properties") + "\n"), data);
		assertTrue(data.contains("ID = a\nReplace = Bonjour\n"), data);
	}

	@Test
	void mappingFiltersSkipTheirRulesWithoutAMappingLanguage() throws Exception {
		write("src/a.properties", "a=Hello world\n");
		// Three rules can match key a: the target inside a file element filtered to ja, a target
		// filtered to ja, and an unfiltered target.
		String rule = rule("<file path=\"" + p("src") + "\" mappingfilter=\"ja\">\n" + PROPERTIES_TARGET + "\n</file>\n", "",
			PROPERTIES_TARGET.replace("<target ", "<target mappingfilter=\"ja\" ") + "\n" + PROPERTIES_TARGET);
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		// With no -mapping, both ja-filtered rules are skipped, so only the plain target matches.
		assertTrue(out.contains("\n1 matches."), out);
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-mapping", "ja"));
		// With ja, all three rules match.
		assertTrue(out.contains("\n3 matches."), out);
	}

	@Test
	void contentMappingMapsATextPerLanguage() throws Exception {
		write("src/a.properties", "a=OK\nb=Cancel\n");
		String rule = rule("<content-mapping id=\"btn\"><en>OK</en><fr>Valider</fr></content-mapping>\n", "",
			PROPERTIES_TARGET.replace("<target ", "<target content-id=\"btn\" "));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n"), "-mapping", "fr"));
		// Only OK has a mapping entry. Its Replace becomes Valider while Target keeps OK.
		assertTrue(read("d.i18n").contains("ID = a\nReplace = Valider\nTarget = OK\n"), read("d.i18n"));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("e.i18n")));
		// The data here was extracted without mapping, so the swap to Valider happens during
		// update.
		assertEquals(0, run("-mode", "update", "-conf", rule, "-data", p("e.i18n"), "-mapping", "fr"));
		assertEquals("a=Valider\nb=Cancel\n", read("src/a.properties"));
	}

	@Test
	void pseudostringAddsPrefixSuffixAndFiller() throws Exception {
		write("src/a.properties", "a=Hello world\n");
		String rule = rule("", PROPERTIES_TARGET);
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		// The argument is the literal prefix and suffix, then the percentage of growth.
		assertEquals(0, run("-mode", "update", "-conf", rule, "-data", p("d.i18n"), "-pseudostring", "##,50"));
		// 50% of 11 characters, less the four of prefix and suffix: one filler taken from the text
		assertEquals("a=##Hello worldH##\n", read("src/a.properties"));
	}
}
