/*
 * Checks that -validate checks only the rule file: a valid rule gives the same data as a plain
 * extract apart from the LastUpdatedAt stamps, an extra encoding attribute is accepted, and a rule
 * without its version attribute fails.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidateTest extends I18ntoolTestBase {

	@Test
	void validationOnlyChecksTheRule() throws Exception {
		write("src/a.properties", "a=Hello world\nb=Good bye\n");
		String rule = rule("includefilter=\"\\.properties$\"", PROPERTIES_TARGET);
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("plain.i18n")));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("valid.i18n"), "-validate"));
		// LastUpdatedAt values differ between runs, so they are blanked before the two data files
		// are compared.
		String plain = read("plain.i18n").replaceAll("LastUpdatedAt = .*", "");
		assertTrue(plain.contains("Replace = Hello world\n"), plain);
		assertEquals(plain, read("valid.i18n").replaceAll("LastUpdatedAt = .*", ""));

		// The rule helper writes rule.xml, so editing that file changes the rule used by the next
		// run.
		write("rule.xml", read("rule.xml").replace("<i18ntool version=\"1\">", "<i18ntool version=\"1\" encoding=\"UTF-8\">"));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("enc.i18n"), "-validate"));

		write("rule.xml", read("rule.xml").replace(" version=\"1\"", ""));
		// Without the version attribute, validation fails and the message names version.
		assertNotEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("bad.i18n"), "-validate"));
		assertTrue(out.contains("version"), out);
	}
}
