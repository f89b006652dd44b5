/*
 * Exercises the align, merge and leverage modes on small .i18n files built with the base unit
 * helper, and checks the Status and LStatus fields that the runs write. EN and FR hold the same
 * three units in two languages, TM is their aligned memory, and EN2 is a later English edit of EN.
 * The leverage helper runs en2.i18n against tm.i18n with any extra matching arguments, so tests
 * rewrite those two files before each call to change what gets leveraged.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Align, merge and leverage of translation memories.
 */
class LeverageTest extends I18ntoolTestBase {

	/**
	 * Replace and Target are equal, as in a freshly extracted English file.
	 */
	static final String EN = unit("a.rc", "1", "", "", "Open file", "Open file", "", "")
		+ unit("a.rc", "2", "", "", "Save file", "Save file", "", "")
		+ unit("a.rc", "3", "", "", "Close", "Close", "", "");

	static final String FR = unit("a.rc", "1", "", "", "Ouvrir le fichier", "Ouvrir le fichier", "", "")
		+ unit("a.rc", "2", "", "", "Enregistrer", "Enregistrer", "", "")
		+ unit("a.rc", "3", "", "", "Fermer", "Fermer", "", "");

	/**
	 * Memory units hold French in Replace and English in Target, the same layout align produces
	 * below.
	 */
	static final String TM = unit("a.rc", "1", "Aligned", "Signed Off", "Ouvrir le fichier", "Open file", "", "")
		+ unit("a.rc", "2", "Aligned", "Signed Off", "Enregistrer le fichier", "Save file", "", "")
		+ unit("a.rc", "3", "Aligned", "Signed Off", "Fermer", "Close", "", "");

	/** Unit 1 unchanged, unit 2 changed, unit 4 new. */
	static final String EN2 = unit("a.rc", "1", "", "", "Open file", "Open file", "", "")
		+ unit("a.rc", "2", "", "", "Save files", "Save files", "", "")
		+ unit("a.rc", "4", "", "", "Print", "Print", "", "");

	/**
	 * Blanks the LastUpdatedAt and LastUpdatedBy values, so output from two runs made at different
	 * moments can compare equal.
	 */
	static String withoutDates(String data) {
		return data.replaceAll("LastUpdated(At|By) = .*", "");
	}

	@Test
	void alignAndMergePairTheUnits() throws Exception {
		write("en.i18n", EN);
		write("fr.i18n", FR);
		// Units are paired by file and ID: Replace takes the secondary's text and Target the
		// primary's. The report counts the English words, 2 + 2 + 1 = 5.
		assertEquals(0, run("-mode", "align", "-primary", p("en.i18n"), "-secondary", p("fr.i18n"), "-data", p("a.i18n"), "-report", p("r.txt")));
		String data = read("a.i18n");
		assertTrue(data.contains("Status = Aligned\nLStatus = \nID = 1\nReplace = Ouvrir le fichier\nTarget = Open file\n"), data);
		assertTrue(data.contains("Status = Aligned\nLStatus = \nID = 3\nReplace = Fermer\nTarget = Close\n"), data);
		assertTrue(read("r.txt").contains("Total: 3 units/ 5 words"), read("r.txt"));

		assertEquals(0, run("-mode", "merge", "-primary", p("en.i18n"), "-secondary", p("fr.i18n"), "-data", p("m.i18n")));
		// merge must yield the same units as align, apart from the update stamps.
		assertEquals(withoutDates(data), withoutDates(read("m.i18n")));

		write("fr.i18n", unit("a.rc", "1", "", "", "Ouvrir", "Ouvrir", "", ""));
		// A secondary with fewer units than the primary makes align fail.
		assertNotEquals(0, run("-mode", "align", "-primary", p("en.i18n"), "-secondary", p("fr.i18n"), "-data", p("b.i18n")));
		assertTrue(out.contains("*** ERROR *** Invalid file length."), out);
	}

	/**
	 * Appends the matching arguments to a fixed leverage run, asserts success with the printed
	 * output as the message, and returns the data file.
	 */
	String leverage(String... matching) throws Exception {
		String[] args = new String[] { "-mode", "leverage", "-primary", p("en2.i18n"), "-secondary", p("tm.i18n"), "-data", p("out.i18n") };
		assertEquals(0, run(args, matching), out);
		return read("out.i18n");
	}

	@Test
	void leverageFullTranslatesTheUnchangedUnits() throws Exception {
		write("en2.i18n", EN2);
		write("tm.i18n", TM);
		String data = leverage();
		// Unit 1's target equals memory unit 1's, so it takes the French. Units 2 and 4 have no
		// exact match under the default rule and stay New.
		assertTrue(data.contains("Status = 100% Matching (strict:full)\nLStatus = Signed Off,Signed Off\nID = 1\nReplace = Ouvrir le fichier\n"), data);
		assertTrue(data.contains("Status = New\nLStatus = Untranslated\nID = 2\nReplace = Save files\n"), data);
		assertTrue(data.contains("Status = New\nLStatus = Untranslated\nID = 4\nReplace = Print\n"), data);
	}

	@Test
	void leverageMatchingRules() throws Exception {
		write("tm.i18n", TM);
		write("en2.i18n", unit("b.rc", "1", "", "", "Open the file", "Open the file", "", ""));
		// Both the file and the text differ from the memory, so only the ID rule can find memory
		// unit 1.
		assertTrue(leverage("-matching", "ID").contains("Status = 100% Matching (strict:id)\nLStatus = Signed Off,Signed Off\nID = 1\nReplace = Ouvrir le fichier\n"));

		write("en2.i18n", EN2);
		String data = leverage("-matching", "TARGET,75");
		// Save files against Save file scores 89%, above the 75 threshold, so the unit takes the
		// memory's French and puts the memory's English in Reference.
		assertTrue(data.contains("Status = 89% Matching (loose:target)\nLStatus = Fuzzy(89%),Signed Off\nID = 2\nReplace = Enregistrer le fichier\nTarget = Save files\nReference = Save file\n"), data);

		data = leverage("-matching", "FULL,100,5");
		// Unit 1 is an exact hit yet shows 95%, so the third value, 5, is taken off the full score
		// and the unit is marked Fuzzy.
		assertTrue(data.contains("Status = 95% Matching (strict:full)\nLStatus = Fuzzy(95%),Signed Off\nID = 1\n"), data);

		write("en2.i18n", unit("a.rc", "1", "", "", "Open file. Print all.", "Open file. Print all.", "", ""));
		data = leverage("-matching", "ENHANCED,75");
		// the first sentence is an 89% hit, the second new (0%)
		assertTrue(data.contains("Replace = Ouvrir le fichier Print all.\n"), data);
		assertTrue(data.contains("Param = Mixed=e:0:11:0:17:0:9:89:e:11:10:18:10:10:10:0\n"), data);

		// 8 of 10 words is the score even when a later memory unit is rejected
		write("tm.i18n", unit("a.rc", "1", "Aligned", "Signed Off", "un deux trois quatre cinq six sept huit", "one two three four five six seven eight xylophones quintessentially", "", "")
			+ unit("a.rc", "2", "Aligned", "Signed Off", "Z", "zulu", "", ""));
		// 79% clears the 70 threshold, so the first memory unit's French becomes the Replace text.
		write("en2.i18n", unit("a.rc", "1", "", "", "one two three four five six seven eight nine ten", "one two three four five six seven eight nine ten", "", ""));
		data = leverage("-matching", "ENHANCED,70");
		assertTrue(data.contains("Status = 79% Matching (loose:enhanced)\n"), data);
		assertTrue(data.contains("Replace = un deux trois quatre cinq six sept huit\n"), data);
	}

	@Test
	@Timeout(60)
	void leverageEndsWithAnErrorWhenAUnitFails() throws Exception {
		write("tm.i18n", TM);
		// the Mixed spans of an earlier leverage point past the target, which was shortened since
		write("en2.i18n", unit("a.rc", "1", "44% Matching (loose:enhanced)", "Fuzzy(44%)", "Ouvrir le fichier Print all.", "Open.",
			"Mixed=e:0:11:0:17:0:9:89:e:11:10:18:10:10:10:0", ""));
		// The run must end with a nonzero code; the 60-second timeout fails the test if it never
		// returns instead.
		assertNotEquals(0, run("-mode", "leverage", "-primary", p("en2.i18n"), "-secondary", p("tm.i18n"), "-data", p("out.i18n"), "-matching", "ENHANCED,75"));
		assertTrue(out.contains("*** ERROR *** java.lang.StringIndexOutOfBoundsException"), out);
	}

	@Test
	void leverageFromTwoMemoriesAndByFilter() throws Exception {
		write("en2.i18n", EN2);
		write("tm.i18n", TM);
		write("tm2.i18n", unit("a.rc", "3", "Aligned", "Signed Off", "Imprimer", "Print", "", ""));
		// Two memories take one matching rule each: FULL,100 goes with tm.i18n and TARGET,75 with
		// tm2.i18n.
		assertEquals(0, run("-mode", "leverage", "-primary", p("en2.i18n"), "-secondary", p("tm.i18n") + "," + p("tm2.i18n"),
			"-data", p("out.i18n"), "-matching", "FULL,100,TARGET,75"));
		String data = read("out.i18n");
		assertTrue(data.contains("Status = 100% Matching (strict:full)\nLStatus = Signed Off,Signed Off\nID = 1\n"), data);
		// Print matches tm2's unit by target even though the IDs differ, so the loose target rule
		// gives 100%.
		assertTrue(data.contains("Status = 100% Matching (loose:target)\nLStatus = 100% Match,Signed Off\nID = 4\nReplace = Imprimer\n"), data);
		// LStatus holds one entry per memory, two here.
		assertTrue(data.contains("Status = New\nLStatus = Untranslated,Untranslated\nID = 2\n"), data);

		// only the New units are leveraged again; unit 1 keeps its full match
		write("en2.i18n", read("out.i18n"));
		// STATUS(New) limits leveraging to units whose Status is New.
		data = leverage("-matching", "TARGET,75", "-leveragefilter", "STATUS(New)");
		assertTrue(data.contains("Status = 100% Matching (strict:full)\nLStatus = Signed Off,Signed Off\nID = 1\n"), data);
		assertTrue(data.contains("Status = 89% Matching (loose:target)\nLStatus = Fuzzy(89%),Signed Off\nID = 2\n"), data);

		assertNotEquals(0, run("-mode", "leverage", "-primary", p("en2.i18n"), "-secondary", p("tm.i18n") + "," + p("tm2.i18n"),
			"-data", p("out.i18n"), "-matching", "FULL"));
		// A single matching rule for two memories is refused.
		assertTrue(out.contains("Illegal number of matching and secondary parameters were specified."), out);
	}
}
