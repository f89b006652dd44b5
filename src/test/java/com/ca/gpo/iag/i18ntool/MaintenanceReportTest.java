package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The maintenance commands that report on data files.
 */
class MaintenanceReportTest extends I18ntoolTestBase {

	@Test
	void validateChecksTheWidthOfXmlUnits() throws Exception {
		write("p.i18n", unit("a.rc", "a", "", "", "Beaucoup trop long", "Too long", "encoding=ISO-8859-1 width=8", "")
			+ unit("a.rc", "b", "", "", "Court", "Short", "encoding=ISO-8859-1 width=8", ""));
		assertEquals(0, maintain("copy", "-primary", p("p.i18n"), "-data", p("p.xml")));
		assertTrue(read("p.xml").contains("<param>encoding=ISO-8859-1 width=8</param>"), read("p.xml"));
		assertEquals(0, maintain("validate", "-primary", p("p.xml")));
		assertTrue(out.contains("*** WARNING *** Translated text will be truncated."), out);
		assertTrue(out.contains("ReplaceText (18) = Beaucoup trop long"), out);
		assertTrue(!out.contains("Court"), out);
	}
}
