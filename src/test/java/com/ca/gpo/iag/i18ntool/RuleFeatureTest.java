package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Rule features of extract and update, each on one small file.
 */
class RuleFeatureTest extends I18ntoolTestBase {

	@Test
	void pseudoTagTakesThePseudoStringOfThatLanguage() throws Exception {
		write("src/a.properties", "a=Hello world\n");
		String rule = rule("<pseudo-string id=\"p\"><ja>##</ja></pseudo-string>\n", "includefilter=\"\\.properties$\"",
			PROPERTIES_TARGET.replace("<target ", "<target pseudo-id=\"p\" "));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		assertEquals(0, run("-mode", "update", "-conf", rule, "-data", p("d.i18n"), "-pseudo", "ja"));
		assertEquals("a=##Hello world##\n", read("src/a.properties"));
	}

	@Test
	void includeFilterKeepsTheIncludeToItsFile() throws Exception {
		write("src/a.rc", "BEGIN\na=Alpha\nEND\n");
		write("src/b.rc", "BEGIN\nb=Beta\nEND\n");
		String rule = rule("includefilter=\"\\.rc$\"", "<include id=\"blk\" includefilter=\"b\\.rc$\" dataindex=\"1\">(?s)BEGIN(.*?)END</include>\n"
			+ PROPERTIES_TARGET.replace("<target ", "<target include-id=\"blk\" "));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		String data = read("d.i18n");
		assertTrue(data.contains("Replace = Beta\n"), data);
		assertFalse(data.contains("Alpha"), data);
	}

	@Test
	void removeSpaceBlanksTheOnlyGroup() throws Exception {
		write("src/a.properties", "a=Hello [hidden] world\n");
		String rule = rule("includefilter=\"\\.properties$\"", "<exclude remove=\"space\" dataindex=\"1\">(\\[hidden\\])</exclude>\n"
			+ PROPERTIES_TARGET);
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		String data = read("d.i18n");
		assertTrue(data.contains("Replace = Hello          world\n"), data);
	}

	@Test
	void crlfRecordsOfTheGivenWidthAreRead() throws Exception {
		// Three fixed records of 40 EBCDIC bytes, without line ends.
		String records = String.format("%-40s%-40s%-40s", "a=One", "b=Two", "c=Three");
		write("src/a.txt", records, java.nio.charset.Charset.forName("Cp037"));
		String rule = rule("textfilter=\"crlf:40\" encoding=\"Cp037\"", "<target keyindex=\"1\" dataindex=\"2\">(?m)^(\\w+)=(\\w+)</target>");
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		assertFalse(out.contains("Invalid file length"), out);
		String data = read("d.i18n");
		assertTrue(data.contains("ID = a\nReplace = One\n"), data);
		assertTrue(data.contains("ID = c\nReplace = Three\n"), data);
	}
}
