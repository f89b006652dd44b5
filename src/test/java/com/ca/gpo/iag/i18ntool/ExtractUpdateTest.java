/*
 * Checks the round trip through the default .i18n format. Extract writes each key as a unit with
 * ID, Replace and Target. The Replace text of one unit is then edited, and update must write that
 * text back into its source file.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExtractUpdateTest extends I18ntoolTestBase {

	@Test
	void extractThenUpdateWritesTheTranslation() throws Exception {
		write("src/a.properties", "a=Hello world\nb=Good bye\n");
		write("src/b.properties", "c=Cancel\n");
		String rule = rule("includefilter=\"\\.properties$\"", PROPERTIES_TARGET);
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("out.i18n")));
		String data = read("out.i18n");
		assertTrue(data.contains("ID = a\nReplace = Hello world\nTarget = Hello world\n"), data);
		assertTrue(data.contains("ID = c\nReplace = Cancel\n"), data);

		write("out.i18n", data.replace("Replace = Hello world", "Replace = Bonjour le monde"));
		assertEquals(0, run("-mode", "update", "-conf", rule, "-data", p("out.i18n")));
		assertEquals("a=Bonjour le monde\nb=Good bye\n", read("src/a.properties"));
		// b.properties had no edited unit, so update must leave its content exactly as written.
		assertEquals("c=Cancel\n", read("src/b.properties"));
	}
}
