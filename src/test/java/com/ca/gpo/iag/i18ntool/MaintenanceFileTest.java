package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The maintenance commands that compare, copy and rewrite data files.
 */
class MaintenanceFileTest extends I18ntoolTestBase {

	@Test
	void diffAgainstTwoSecondaryFilesFindsOnlyTrueChanges() throws Exception {
		write("new.i18n", unit("a.rc", "a", "", "", "A", "A", "", "") + unit("a.rc", "b", "", "", "B", "B", "", "")
			+ unit("a.rc", "c", "", "", "C", "C", "", "") + unit("a.rc", "n", "", "", "N", "N", "", ""));
		write("old1.i18n", unit("a.rc", "c", "", "", "C", "C", "", ""));
		write("old2.i18n", unit("a.rc", "a", "", "", "A", "A", "", "") + unit("a.rc", "b", "", "", "B", "B", "", "")
			+ unit("a.rc", "x", "", "", "X", "X", "", ""));
		assertEquals(0, maintain("diff", "-primary", p("new.i18n"), "-secondary", p("old1.i18n") + "," + p("old2.i18n"),
			"-data", p("d.i18n"), "-report", p("r.txt")));
		String report = read("r.txt");
		assertTrue(report.contains(" Added              1 units"), report);
		assertTrue(report.contains(" Deleted            1 units"), report);
		String data = read("d.i18n");
		assertTrue(data.contains("ID = n\n") && data.contains("ID = x\n"), data);
	}

	@Test
	void udiffMarksAChangedTranslationForReviewAndListsTheTree() throws Exception {
		write("new.i18n", unit("src/a/x.rc", "a", "", "Signed Off", "Ouvrir le fichier", "Open", "address=2", "")
			+ unit("src/a/y.rc", "b", "", "Signed Off", "Fermer", "Close", "address=2", ""));
		write("old.i18n", unit("src/a/x.rc", "a", "", "Signed Off", "Ouvrir", "Open", "address=2", "")
			+ unit("src/a/y.rc", "b", "", "Signed Off", "Fermer", "Close", "address=2", ""));
		assertEquals(0, maintain("udiff", "-primary", p("new.i18n"), "-secondary", p("old.i18n"), "-data", p("d.i18n")));
		assertTrue(out.contains("*** Tree ***\n  src/a/\n"), out);
		String data = read("d.i18n");
		assertTrue(data.contains("LStatus = Translated: For Review\nID = a\n"), data);
		assertFalse(data.contains("ID = b\n"), data);
	}

	@Test
	void simulatedAutopropagateRunsOverEmptyReplaceTexts() throws Exception {
		write("p.i18n", unit("a.rc", "a", "New", "Untranslated", "", "Open the file now", "", "")
			+ unit("a.rc", "b", "New", "Untranslated", "", "Open the files now", "", ""));
		assertEquals(0, maintain("simulated_autopropagate", "-primary", p("p.i18n"), "-data", p("d.i18n"), "-matching", "FULL,80"));
		String data = read("d.i18n");
		assertTrue(data.contains("LStatus = Translated: For Review\nID = b\nReplace = \n"), data);
		assertTrue(data.contains("LStatus = Propagated(94%): For Review\nID = a\nReplace = Open the files now\n"), data);
	}

	@Test
	void diffcopyWithAListCopiesOnlyTheChangedListedFile() throws Exception {
		write("new/sub/changed.txt", "new text");
		write("new/sub/same.txt", "same text");
		write("old/sub/changed.txt", "old text");
		write("old/sub/same.txt", "same text");
		write("list.i18n", unit("sub/changed.txt", "a", "", "", "x", "x", "", "")
			+ unit("sub/same.txt", "a", "", "", "x", "x", "", ""));
		assertEquals(0, maintain("diffcopy", "-primary", p("new"), "-secondary", p("old") + "," + p("list.i18n"), "-data", p("out")));
		assertEquals("new text", read("out/sub/changed.txt"));
		assertFalse(new java.io.File(p("out/sub/same.txt")).exists(), out);
		assertTrue(out.contains("(Updated)") && !out.contains("(Added)"), out);
	}
}
