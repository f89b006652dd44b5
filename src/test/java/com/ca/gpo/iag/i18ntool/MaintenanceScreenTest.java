/*
 * Checks the maintenance commands that tie translation units to screenshots through puid markers
 * such as [[AB1]]. Each test writes its inputs with the base-class helpers write, unit and zip,
 * runs one command through run or maintain, and then looks at the written data, the report file or
 * the captured console text in out. Unlike the paths built with p, textmap.dat is created under a
 * bare relative name, so the test deletes it in a finally block. Two tests run a pair of commands
 * in a row on the same inputs.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The maintenance commands that map units onto UI screenshots by their puids.
 */
class MaintenanceScreenTest extends I18ntoolTestBase {

	/**
	 * Two Find entries share the puid AB1. Only s1.png is ever put in the zip, so missing.png is
	 * the screenshot that cannot be found. With CRLF ends the text is 20 + 20 + 20 + 25 = 85
	 * characters long.
	 */
	static final String TEXT_TO_SCREEN = "Find: Open [[AB1]]\r\nScreenshot: s1.png\r\nFind: Save [[AB1]]\r\nScreenshot: missing.png\r\n";

	@Test
	void analyzeUIframeworkZipMapsPuidsAndNamesMissingScreens() throws Exception {
		write("p.i18n", unit("a.rc", "1", "New", "", "Open", "Open", "", "puid=AB1")
			+ unit("a.rc", "2", "New", "", "Save", "Save", "", "puid=ZZ9"));
		// the second text ends exactly at the end of the reader's 8192-character buffer
		for (String text : new String[] { TEXT_TO_SCREEN, TEXT_TO_SCREEN + "x".repeat(8190 - TEXT_TO_SCREEN.length()) + "\r\n" }) {
			// The archive gets the text map and s1.png but not missing.png.
			zip("screens.zip", "text-to-screen.txt", text, "s1.png", "png");
			assertEquals(0, run("-mode", "maintenance", "-command", "AnalyzeUIframeworkZIP", "-primary", p("p.i18n"),
				"-secondary", p("screens.zip"), "-report", p("r.txt")));
			String report = read("r.txt");
			// ZZ9 appears in no Find line, so one unit counts as mapped (AB1) and one as unmapped,
			// and each row shows the same count in its last column.
			assertTrue(report.contains(" Mapped               0 units        0 units        1 units        1 units"), report);
			assertTrue(report.contains(" Unmapped             0 units        0 units        1 units        1 units"), report);
			assertTrue(report.contains("<MISSING SCREEN>"), report);
			assertTrue(report.contains(" missing.png\r\n"), report);
			// The screenshot that is present is not listed; only the absent one is.
			assertTrue(!report.contains(" s1.png\r\n"), report);
		}
	}

	@Test
	void analyzeTextmapEncodesEveryBitOfTheId() throws Exception {
		File map = new File("textmap.dat");
		ArrayList<String> table = new ArrayList<String>(List.of("a.rc\tsmall", "a.rc\tbig"));
		HashMap<String, Integer> hash = new HashMap<String, Integer>(Map.of("a.rc\tsmall", 5, "a.rc\tbig", 70000));
		try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(map))) {
			// The objects are written in this fixed order: four integers, then the name list, then
			// the name-to-id map. 64, 4096 and 262144 are 64, 64² and 64³, the digit weights used
			// in the PUID comment below.
			for (Object x : new Object[] { 10, 64, 4096, 262144, table, hash }) {
				o.writeObject(x);
			}
		}
		try {
			assertEquals(0, maintain("AnalyzeTextmap", "-report", p("r.txt")));
		} finally {
			// The delete runs even when the command fails, so later runs do not pick up a stale
			// map.
			map.delete();
		}
		String report = read("r.txt");
		// 70000 = 17 * 4096 + 5 * 64 + 48: the digits H, 5 and m
		assertTrue(report.contains("PUID : 0H5m / 70000"), report);
		// 5 lies below 64, so it fills only the last digit and the three higher places print as 0.
		assertTrue(report.contains("PUID : 0005 / 5"), report);
	}

	@Test
	void mergeScreensOfAZipAndAFolderLandsInTheOutputFolder() throws Exception {
		zip("A.zip", "text-to-screen.txt", TEXT_TO_SCREEN, "s1.png", "png1");
		write("B/text-to-screen.txt", "Find: Close [[CD2]]\r\nScreenshot: s2.png\r\n");
		write("B/s2.png", "png2");
		// Zip A and folder B are merged, and the result lands in folder out.
		assertEquals(0, maintain("mergeScreens", "-primary", p("A.zip"), "-secondary", p("B"), "-data", p("out")));
		assertEquals("png1", read("out/s1.png"));
		assertEquals("png2", read("out/s2.png"));
		String text = read("out/text-to-screen.txt");
		assertTrue(text.contains("Find: Open [[AB1]]") && text.contains("Find: Close [[CD2]]"), text);
		// Exactly three entries result: both screenshots and one merged text map. missing.png,
		// named in A's text, is not created.
		assertEquals(3, new File(p("out")).list().length);
	}

	@Test
	void inheritpuidTakesThePuidOfThePseudoBuild() throws Exception {
		// Unit 1 starts with puid=OLD. Units 2 and 3 have no IParam, and unit 3 has no counterpart
		// in the pseudo build.
		write("p.i18n", unit("a.rc", "1", "", "", "Open", "Open", "", "puid=OLD") + unit("a.rc", "2", "", "", "Save", "Save", "", "")
			+ unit("a.rc", "3", "", "", "Exit", "Exit", "", ""));
		// The pseudo build marks unit 1 with a bracketed [[AB1]] and unit 2 with a parenthesised
		// (CD2).
		write("ps.i18n", unit("a.rc", "1", "", "", "Open [[AB1]]", "Open", "", "") + unit("a.rc", "2", "", "", "Save (CD2)", "Save", "", ""));
		assertEquals(0, maintain("inheritpuid", "-primary", p("p.i18n"), "-secondary", p("ps.i18n"), "-data", p("d.i18n"), "-report", p("r.txt")));
		String data = read("d.i18n");
		// The puid from the pseudo text replaces OLD, while Replace and Target keep the plain
		// text.
		assertTrue(data.contains("ID = 1\nReplace = Open\nTarget = Open\nReference = \nMemo = \nParam = \nIParam = puid=AB1\n"), data);
		assertTrue(data.contains("ID = 2\nReplace = Save\nTarget = Save\nReference = \nMemo = \nParam = \nIParam = puid=CD2\n"), data);
		assertTrue(read("r.txt").contains(" cleared        =          1 units\r\n inherited      =          2 units"), read("r.txt"));

		// The x variant prints to the console instead of writing a report. Unit 3, missing from
		// ps.i18n, appears under Not Found.
		assertEquals(0, maintain("inheritpuidx", "-primary", p("p.i18n"), "-secondary", p("ps.i18n"), "-data", p("d.i18n")));
		assertTrue(out.contains("===== Not Found =====\nFilename = a.rc\nID = 3\n"), out);
	}

	@Test
	void screen2TextMapsPuidsAndLeveragesTheShownUnits() throws Exception {
		// XY9 belongs to no unit, and its Find line has no Screenshot after it.
		write("tts.txt", "Find: Open [[AB1]]\r\nScreenshot: s1.png\r\nFind: Other [[XY9]]\r\n");
		// Unit 1 carries AB1, unit 2 carries ZZ9, which is absent from the text map, and unit 3
		// has no puid.
		write("q.i18n", unit("a.rc", "1", "100% Matching (strict:full)", "", "Open", "Open", "", "puid=AB1")
			+ unit("a.rc", "2", "", "", "Save", "Save", "", "puid=ZZ9") + unit("a.rc", "3", "", "", "Exit", "Exit", "", ""));
		assertEquals(0, maintain("AnalyzeScreen2Text", "-primary", p("q.i18n"), "-secondary", p("tts.txt"), "-data", p("a.i18n"), "-report", p("r.txt")));
		String report = read("r.txt");
		assertTrue(report.contains("Suspicious puid = [[XY9]]"), report);
		assertTrue(report.contains(" Mapped               1 units        0 units        0 units        1 units"), report);
		assertTrue(report.contains(" Unmapped             0 units        0 units        1 units        1 units"), report);
		assertTrue(read("a.i18n").contains("LastUpdatedBy = *** Not found ***"), read("a.i18n"));

		assertEquals(0, maintain("LeverageByScreen2Text", "-primary", p("q.i18n"), "-secondary", p("tts.txt"), "-data", p("b.i18n"), "-report", p("r.txt")));
		// The counts follow the units in order: AB1 is mapped, ZZ9 is unmapped, and unit 3 has no
		// puid.
		assertTrue(read("r.txt").contains("     Mapped               1 units\r\n     Unmapped             1 units\r\n     NoPUID               1 units"), read("r.txt"));
		String data = read("b.i18n");
		// The shown unit's status changes from strict:full to strict:targetid, and its LStatus
		// becomes 100% Match. The unmapped unit 2 keeps empty status fields.
		assertTrue(data.contains("Status = 100% Matching (strict:targetid)\nLStatus = 100% Match\nID = 1\n"), data);
		assertTrue(data.contains("Status = \nLStatus = \nID = 2\n"), data);
	}
}
