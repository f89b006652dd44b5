/*
 * Runs maintenance commands through the maintain helper, which puts -mode maintenance -command in
 * front of the arguments, and checks the data, report or printed output that each command writes.
 * Inputs are small .i18n files built with the base unit helper. Several tests send one primary
 * through many commands; each call overwrites d.i18n, and the assertions read it back straight
 * after. The units helper reduces a data file to sorted file and Replace pairs, so results can be
 * compared regardless of order.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The maintenance commands that compare, copy and rewrite data files.
 */
class MaintenanceFileTest extends I18ntoolTestBase {

	@Test
	void diffAgainstTwoSecondaryFilesFindsOnlyTrueChanges() throws Exception {
		// a, b and c each exist in one of the two old files, so only n counts as added, and x,
		// which is found only in the old files, counts as deleted.
		write("new.i18n", unit("a.rc", "a", "", "", "A", "A", "", "") + unit("a.rc", "b", "", "", "B", "B", "", "")
			+ unit("a.rc", "c", "", "", "C", "C", "", "") + unit("a.rc", "n", "", "", "N", "N", "", ""));
		write("old1.i18n", unit("a.rc", "c", "", "", "C", "C", "", ""));
		write("old2.i18n", unit("a.rc", "a", "", "", "A", "A", "", "") + unit("a.rc", "b", "", "", "B", "B", "", "")
			+ unit("a.rc", "x", "", "", "X", "X", "", ""));
		assertEquals(0, maintain("diff", "-primary", p("new.i18n"), "-secondary", p("old1.i18n") + "," + p("old2.i18n"),
			"-data", p("d.i18n"), "-report", p("r.txt")));
		String report = read("r.txt");
		// Counts are taken over both secondaries together; a unit found in either old file is not
		// counted as added.
		assertTrue(report.contains(" Added              1 units"), report);
		assertTrue(report.contains(" Deleted            1 units"), report);
		String data = read("d.i18n");
		// The diff data holds both the added unit and the deleted one.
		assertTrue(data.contains("ID = n\n") && data.contains("ID = x\n"), data);
	}

	@Test
	void udiffMarksAChangedTranslationForReviewAndListsTheTree() throws Exception {
		// Both units carry Param address=2 but lie in different files; a differs from the old file
		// only in Replace.
		write("new.i18n", unit("src/a/x.rc", "a", "", "Signed Off", "Ouvrir le fichier", "Open", "address=2", "")
			+ unit("src/a/y.rc", "b", "", "Signed Off", "Fermer", "Close", "address=2", ""));
		write("old.i18n", unit("src/a/x.rc", "a", "", "Signed Off", "Ouvrir", "Open", "address=2", "")
			+ unit("src/a/y.rc", "b", "", "Signed Off", "Fermer", "Close", "address=2", ""));
		assertEquals(0, maintain("udiff", "-primary", p("new.i18n"), "-secondary", p("old.i18n"), "-data", p("d.i18n")));
		// The tree lists src/a/, the folder of the changed file.
		assertTrue(out.contains("*** Tree ***\n  src/a/\n"), out);
		String data = read("d.i18n");
		assertTrue(data.contains("LStatus = Translated: For Review\nID = a\n"), data);
		// b is unchanged, so udiff leaves it out.
		assertFalse(data.contains("ID = b\n"), data);
	}

	@Test
	void simulatedAutopropagateRunsOverEmptyReplaceTexts() throws Exception {
		// Both Replace texts are empty, and the two targets differ by one letter.
		write("p.i18n", unit("a.rc", "a", "New", "Untranslated", "", "Open the file now", "", "")
			+ unit("a.rc", "b", "New", "Untranslated", "", "Open the files now", "", ""));
		assertEquals(0, maintain("simulated_autopropagate", "-primary", p("p.i18n"), "-data", p("d.i18n"), "-matching", "FULL,80"));
		String data = read("d.i18n");
		// b keeps its empty Replace and is marked for review as the master of the pair.
		assertTrue(data.contains("LStatus = Translated: For Review\nID = b\nReplace = \n"), data);
		// a takes b's target as its Replace at a 94% match, above the 80 threshold.
		assertTrue(data.contains("LStatus = Propagated(94%): For Review\nID = a\nReplace = Open the files now\n"), data);
	}

	@Test
	void diffcopyWithAListCopiesOnlyTheChangedListedFile() throws Exception {
		// the primary folder name holds regex metacharacters
		write("new (1)+/sub/changed.txt", "new text");
		write("new (1)+/sub/same.txt", "same text");
		write("old/sub/changed.txt", "old text");
		write("old/sub/same.txt", "same text");
		write("list.i18n", unit("sub/changed.txt", "a", "", "", "x", "x", "", "")
			+ unit("sub/same.txt", "a", "", "", "x", "x", "", ""));
		// The secondary is the old folder followed by a list file; only files named in the list
		// whose content differs from the old copy are copied.
		assertEquals(0, maintain("diffcopy", "-primary", p("new (1)+"), "-secondary", p("old") + "," + p("list.i18n"), "-data", p("out")));
		assertEquals("new text", read("out/sub/changed.txt"));
		// same.txt is identical in both trees, so it is not copied.
		assertFalse(new java.io.File(p("out/sub/same.txt")).exists(), out);
		// The copied file is reported as Updated; nothing is Added, because both files exist in
		// old.
		assertTrue(out.contains("(Updated)") && !out.contains("(Added)"), out);
	}

	@Test
	void copyJoinsPrimaryAndSecondary() throws Exception {
		write("p.i18n", unit("a.rc", "1", "", "Signed Off", "Ouvrir", "Open", "", ""));
		write("s.i18n", unit("c.rc", "9", "", "Signed Off", "Fermer", "Close", "", ""));
		// copy with a secondary writes the units of both files to the output.
		assertEquals(0, maintain("copy", "-primary", p("p.i18n"), "-secondary", p("s.i18n"), "-data", p("c.i18n")));
		String data = read("c.i18n");
		assertTrue(data.contains("ID = 1\nReplace = Ouvrir\n") && data.contains("ID = 9\nReplace = Fermer\n"), data);
	}

	@Test
	void copyGlobalKeepsOnlyCleanSentences() throws Exception {
		// a.rc 2 is untranslated, a.rc 3 has a one-letter text, b.rc 1 repeats the pair of a.rc 1,
		// and a.rc 4 holds two sentences on each side.
		write("p.i18n", unit("a.rc", "1", "", "Signed Off", "ファイルを開く", "Open file", "", "")
			+ unit("a.rc", "2", "", "", "Cancel", "Cancel", "", "")
			+ unit("a.rc", "3", "", "Signed Off", "エ", "x", "", "")
			+ unit("b.rc", "1", "", "Signed Off", "ファイルを開く", "Open file", "", "")
			+ unit("a.rc", "4", "", "Signed Off", "ファイルを開きます。保存します。", "Open the file. Save it now.", "", ""));
		// -format GLOBAL with -locale en,ja writes bare Replace and Target pairs with no other
		// fields.
		assertEquals(0, maintain("copy", "-primary", p("p.i18n"), "-data", p("g.i18n"), "-format", "GLOBAL", "-locale", "en,ja", "-report", p("r.txt")));
		String report = read("r.txt");
		assertTrue(report.contains("   Untranslated          1 units\r\n   Unsuitable            1 units\r\n   Duplicate             1 units"), report);
		// The output keeps the first unit and the two sentences split out of a.rc 4, each pair
		// ended by a blank line; the report counts one unit for each rejection reason.
		assertEquals("Replace = ファイルを開く\nTarget = Open file\n\nReplace = ファイルを開きます。\nTarget = Open the file.\n\n"
			+ "Replace = 保存します。\nTarget = Save it now.\n\n", read("g.i18n"));
	}

	@Test
	void commandsThatRewriteFields() throws Exception {
		// Two full-match units, each with a Reference, shared by every command below.
		String two = unit("a.rc", "1", "100% Matching (strict:full)", "Signed Off", "Ouvrir", "Open", "address=2", "puid=AB1")
			.replace("Reference = \n", "Reference = Opened\n").replace("Memo = \n", "Memo = note\n")
			+ unit("a.rc", "2", "100% Matching (strict:full)", "Signed Off", "Fermer", "Close", "address=9", "")
			.replace("Reference = \n", "Reference = Closed\n");
		write("p.i18n", two);

		assertEquals(0, maintain("revert", "-primary", p("p.i18n"), "-data", p("d.i18n")));
		String data = read("d.i18n");
		// revert clears Status, LStatus, Reference, Memo and IParam and copies Target into
		// Replace, while Param is kept.
		assertTrue(data.contains("Status = \nLStatus = \nID = 1\nReplace = Open\nTarget = Open\nReference = \nMemo = \nParam = address=2\nIParam = \n"), data);
		assertTrue(data.contains("ID = 2\nReplace = Close\nTarget = Close\nReference = \n"), data);

		assertEquals(0, maintain("replace2target", "-primary", p("p.i18n"), "-data", p("d.i18n")));
		data = read("d.i18n");
		// replace2target copies Replace into Target and moves the old Target into Reference.
		assertTrue(data.contains("ID = 1\nReplace = Ouvrir\nTarget = Ouvrir\nReference = Open\n"), data);
		assertTrue(data.contains("ID = 2\nReplace = Fermer\nTarget = Fermer\nReference = Close\n"), data);

		assertEquals(0, maintain("reference2target", "-primary", p("p.i18n"), "-data", p("d.i18n")));
		data = read("d.i18n");
		// reference2target copies Reference into Target and leaves Replace alone.
		assertTrue(data.contains("ID = 1\nReplace = Ouvrir\nTarget = Opened\nReference = Opened\n"), data);
		assertTrue(data.contains("ID = 2\nReplace = Fermer\nTarget = Closed\nReference = Closed\n"), data);

		// xdiff: the old source becomes Replace and Reference of the changed unit
		write("old.i18n", two.replace("Target = Open\n", "Target = Open it\n"));
		// Only unit 1's Target differs between the files, so unit 2 is left out.
		assertEquals(0, maintain("xdiff", "-primary", p("p.i18n"), "-secondary", p("old.i18n"), "-data", p("d.i18n")));
		data = read("d.i18n");
		// The changed unit gets LStatus Fuzzy(1%).
		assertTrue(data.contains("Status = \nLStatus = Fuzzy(1%)\nID = 1\nReplace = Open it\nTarget = Open\nReference = Open it\n"), data);
		assertFalse(data.contains("ID = 2\n"), data);

		// inheritmemo: memo, IParam and linguist status come from the unit at the same address
		write("new.i18n", two.replace("Memo = note\n", "Memo = \n").replace("puid=AB1", "").replace("Signed Off", "Untranslated"));
		assertEquals(0, maintain("inheritmemo", "-primary", p("new.i18n"), "-secondary", p("p.i18n"), "-data", p("d.i18n")));
		data = read("d.i18n");
		assertTrue(data.contains("LStatus = Signed Off\nID = 1\nReplace = Ouvrir\nTarget = Open\nReference = Opened\nMemo = note\nParam = address=2\nIParam = puid=AB1\n"), data);
		assertTrue(data.contains("LStatus = Signed Off\nID = 2\n"), data);
	}

	@Test
	void replaceSwapsTheUnitsOfAFile() throws Exception {
		write("p.i18n", unit("a.rc", "1", "", "", "Open", "Open", "", "") + unit("b.rc", "1", "", "", "Keep", "Keep", "", ""));
		write("s.i18n", unit("a.rc", "1", "", "Signed Off", "Ouvrir", "Open", "", "") + unit("c.rc", "1", "", "Signed Off", "Autre", "Other", "", ""));
		assertEquals(0, maintain("replace", "-primary", p("p.i18n"), "-secondary", p("s.i18n"), "-data", p("d.i18n")));
		// a.rc's unit comes from the secondary, b.rc's stays from the primary, and c.rc, found
		// only in the secondary, is added.
		assertEquals(List.of("a.rc Ouvrir", "b.rc Keep", "c.rc Autre"), units(read("d.i18n")));
		// replaceonly takes no file the primary lacks
		assertEquals(0, maintain("replaceonly", "-primary", p("p.i18n"), "-secondary", p("s.i18n"), "-data", p("d.i18n")));
		assertEquals(List.of("a.rc Ouvrir", "b.rc Keep"), units(read("d.i18n")));
	}

	/**
	 * The lazy (?:.*\n)*? stops at the first Replace after each File line, so each unit yields one
	 * pair; sorting makes the list independent of output order.
	 */
	static List<String> units(String data) {
		List<String> units = new ArrayList<String>();
		Matcher m = Pattern.compile("File = (\\S+)\n(?:.*\n)*?Replace = (.*)\n").matcher(data);
		while (m.find()) {
			units.add(m.group(1) + " " + m.group(2));
		}
		units.sort(null);
		return units;
	}

	@Test
	void intersectAndNonIntersectOverTwoSecondaries() throws Exception {
		String a = unit("a.rc", "1", "", "", "A", "A", "", ""), b = unit("a.rc", "2", "", "", "B", "B", "", ""), c = unit("a.rc", "3", "", "", "C", "C", "", "");
		write("s1.i18n", a + b);
		write("s2.i18n", b + c);
		write("p.i18n", a + b + c);
		// intersect takes no primary and keeps the units found in both secondaries.
		assertEquals(0, maintain("intersect", "-secondary", p("s1.i18n") + "," + p("s2.i18n"), "-data", p("d.i18n")));
		assertEquals(List.of("a.rc B"), units(read("d.i18n")));
		assertEquals(0, maintain("NonIntersect", "-primary", p("p.i18n"), "-secondary", p("s1.i18n") + "," + p("s2.i18n"), "-data", p("d.i18n")));
		// NonIntersect keeps the primary's units that are not in both secondaries.
		assertEquals(List.of("a.rc A", "a.rc C"), units(read("d.i18n")));
	}

	@Test
	void embedAutopropagatetagMarksTheMaster() throws Exception {
		write("p.i18n", unit("a.rc", "a", "New", "Untranslated", "Open the file now", "Open the file now", "", "")
			+ unit("a.rc", "b", "New", "Untranslated", "Open the files now", "Open the files now", "", ""));
		// The two targets differ by one letter, and in both units Replace equals Target.
		assertEquals(0, maintain("embed_autopropagatetag", "-primary", p("p.i18n"), "-data", p("d.i18n"), "-matching", "FULL,80"));
		String data = read("d.i18n");
		// b, the master, gets Memo [Propagate].
		assertTrue(data.contains("LStatus = Untranslated\nID = b\nReplace = Open the files now\nTarget = Open the files now\nReference = \nMemo = [Propagate]\n"), data);
		// the copy is left untranslated and unmarked, for the translation tool to propagate
		assertTrue(data.contains("LStatus = Untranslated\nID = a\nReplace = Open the file now\nTarget = Open the file now\nReference = \nMemo = \n"), data);
	}

	@Test
	void mistakesTheCommandsCheckFor() throws Exception {
		// A missing -primary gives a nonzero code and a message naming the option.
		assertNotEquals(0, maintain("replace2target", "-data", p("d.i18n")));
		assertTrue(out.contains("-primary needs to be specified."), out);
		// An unknown command name also gives a nonzero code.
		assertNotEquals(0, maintain("nosuchcommand"));
		assertTrue(out.contains("Unknown command was specified."), out);
	}
}
