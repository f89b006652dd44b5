/*
 * Runs the reporting maintenance commands validate, analyze, wordcount, mtscore, getLUA and MD5 on
 * small inputs, and checks chosen lines of the reports or the printed output. Report lines are
 * matched with their exact padding and, in places, CRLF endings, so a change in layout breaks
 * these tests even when the numbers stay right.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * The maintenance commands that report on data files.
 */
class MaintenanceReportTest extends I18ntoolTestBase {

	@Test
	void validateChecksTheWidthOfXmlUnits() throws Exception {
		// Param sets a width of 8; the 18 characters of Beaucoup trop long exceed it, while Court
		// fits.
		write("p.i18n", unit("a.rc", "a", "", "", "Beaucoup trop long", "Too long", "encoding=ISO-8859-1 width=8", "")
			+ unit("a.rc", "b", "", "", "Court", "Short", "encoding=ISO-8859-1 width=8", ""));
		// copy to an .xml name carries Param into a param element, so validate reads the XML
		// format.
		assertEquals(0, maintain("copy", "-primary", p("p.i18n"), "-data", p("p.xml")));
		assertTrue(read("p.xml").contains("<param>encoding=ISO-8859-1 width=8</param>"), read("p.xml"));
		assertEquals(0, maintain("validate", "-primary", p("p.xml")));
		assertTrue(out.contains("*** WARNING *** Translated text will be truncated."), out);
		// The warning gives the length of the text that is too long, 18.
		assertTrue(out.contains("ReplaceText (18) = Beaucoup trop long"), out);
		assertTrue(!out.contains("Court"), out);
	}

	@Test
	void analyzeAndWordcountCountTheWords() throws Exception {
		// Units 1 and 2 repeat Open the file, unit 3 is a fuzzy match, and unit 4 is signed off
		// with French wider than its width of 5.
		write("w.i18n", unit("a.rc", "1", "New", "Untranslated", "Open the file", "Open the file", "", "")
			+ unit("a.rc", "2", "New", "Untranslated", "Open the file", "Open the file", "", "")
			+ unit("a.rc", "3", "85% Matching (loose:target)", "Fuzzy(85%)", "Enregistrer", "Save all files", "", "")
			+ unit("a.rc", "4", "100% Matching (strict:full)", "Signed Off", "Fermer la fenetre", "Close", "encoding=ISO-8859-1 width=5", ""));
		assertEquals(0, maintain("analyze", "-primary", p("w.i18n"), "-report", p("a.txt")));
		String report = read("a.txt");
		assertTrue(report.contains("          Signed Off :                                               1 words"), report);
		// Save all files gives 3 words in the fuzzy band.
		assertTrue(report.contains("        Fuzzy 70-99% :           3 words           0 words           3 words"), report);
		// Units 1 and 2 give 3 + 3 words; the repeated one shows again as 3 in the repetition
		// line.
		assertTrue(report.contains("        Untranslated :           3 words           3 words           6 words"), report);
		// The last column totals 1 signed off + 3 fuzzy + 6 untranslated = 10.
		assertTrue(report.contains("               TOTAL :           6 words           3 words          10 words"), report);
		assertTrue(report.contains("                        85-89% matching :          1 units           3 words"), report);
		assertTrue(report.contains("         REPETITIONS IN New and Fuzzies :                            3 words"), report);
		// Fermer la fenetre is 17 characters against a width of 5.
		assertTrue(report.contains("        WIDTH ERROR:              1 units"), report);

		assertEquals(0, maintain("wordcount", "-primary", p("w.i18n"), "-report", p("wc.txt")));
		String wordcount = read("wc.txt");
		assertTrue(wordcount.contains("               TOTAL :           6 words           3 words          10 words"), wordcount);
		// wordcount prints the same totals as analyze but no DETAIL section.
		assertTrue(!wordcount.contains("DETAIL"), wordcount);
	}

	@Test
	void mtscoreScoresMtAgainstTheReference() throws Exception {
		write("mt.i18n", unit("a.rc", "1", "New", "MTed", "Ouvrir le fichier", "Open the file", "", "")
			+ unit("a.rc", "2", "New", "MTed", "Fermer", "Close", "", ""));
		write("ref.i18n", unit("a.rc", "1", "", "Signed Off", "Ouvrir le fichier", "Open the file", "", "")
			+ unit("a.rc", "2", "", "Signed Off", "Fermez", "Close", "", ""));
		assertEquals(0, maintain("mtscore", "-primary", p("mt.i18n"), "-secondary", p("ref.i18n"), "-data", p("s.i18n"), "-report", p("r.txt")));
		String report = read("r.txt");
		// 2 units and 4 words: Open the file has 3 and Close has 1.
		assertTrue(report.contains("  Scored            2 units          4 words"), report);
		// one letter of six differs: 83; the whole is weighted by length
		assertTrue(report.contains("  Weighted Score = 94 points\r\n  Non Weighted Score = 91 points"), report);
		// The score goes into the ID field, the MT text into Target and the reference translation
		// into Reference.
		assertTrue(read("s.i18n").contains("ID = Score=83\nReplace = Close\nTarget = Fermer\nReference = Fermez\n"), read("s.i18n"));
	}

	@Test
	void getLuaAndMd5() throws Exception {
		write("lua.i18n", unit("a.rc", "1", "", "", "x", "x", "", "").replace("LastUpdatedAt = \n", "LastUpdatedAt = Monday, December 14, 2026 at 1:00:00 PM Greenwich Mean Time\n")
			+ unit("a.rc", "2", "", "", "y", "y", "", "").replace("LastUpdatedAt = \n", "LastUpdatedAt = Tuesday, December 15, 2026 at 3:30:00 PM Greenwich Mean Time\n"));
		// getLUA reports the later of the two LastUpdatedAt values, exactly as written.
		assertEquals(0, maintain("getLUA", "-primary", p("lua.i18n"), "-report", p("l.txt")));
		assertTrue(read("l.txt").contains("The latest LUA = Tuesday, December 15, 2026 at 3:30:00 PM Greenwich Mean Time"), read("l.txt"));

		write("md/a.i18n", "hello\n");
		write("md/sub/b.i18n", "world\n");
		write("md/c.txt", "skipped\n");
		// MD5 walks md including subfolders and hashes only files ending in .i18n.
		assertEquals(0, maintain("MD5", "-primary", p("md"), "-report", p("m.txt")));
		String report = read("m.txt");
		for (String name : new String[] { "md/a.i18n", "md/sub/b.i18n" }) {
			// Expected digests are computed here with MessageDigest over the file bytes and
			// written as lowercase hex by HexFormat.
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(dir.resolve(name)));
			assertTrue(report.contains("File = " + p(name) + "\nMD5 = " + HexFormat.of().formatHex(digest)), report);
		}
		assertTrue(!report.contains("c.txt"), report);
	}
}
