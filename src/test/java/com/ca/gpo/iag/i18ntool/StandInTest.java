/*
 * Runs the generateYomi content filter and the mtrans mode with small local inputs. The tests
 * check the reading written as Replace and the glossary-based translation of new units and new
 * sentences. Unit texts are built with the base-class unit helper, and mt.ini tells mtrans the
 * language, the engine and the glossary file.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The jobs that run through the replacements in stubs/: generateYomi and mtrans.
 */
class StandInTest extends I18ntoolTestBase {

	@Test
	void generateYomiGivesTheReadingInHiragana() throws Exception {
		write("src/a.properties", "a=東京都に行きます\nb=日本語 ABC DEF テスト\n");
		// generateYomi puts the reading of Target into Replace.
		String rule = rule("includefilter=\"\\.properties$\"", PROPERTIES_TARGET.replace("<target ", "<target contentfilter=\"generateYomi\" "));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("out.i18n")));
		String data = read("out.i18n");
		assertTrue(data.contains("Replace = とうきょうとにいきます\nTarget = 東京都に行きます\n"), data);
		// Katakana turns into hiragana. The spaces next to the Japanese text are dropped, while
		// the space between ABC and DEF stays.
		assertTrue(data.contains("Replace = にほんごABC DEFてすと\nTarget = 日本語 ABC DEF テスト\n"), data);
	}

	@Test
	void mtransTranslatesNewUnitsWithTheGlossary() throws Exception {
		// Units a and b are new and untranslated, while c is already a signed-off exact match.
		write("in.i18n", unit("a.properties", "a", "New", "Untranslated", "Open file", "Open file", "", "")
			+ unit("a.properties", "b", "New", "Untranslated", "Save file", "Save file", "", "")
			+ unit("a.properties", "c", "100% Matching (full)", "Signed Off", "Fermer", "Close", "", ""));
		// The glossary has one tab-separated source and target pair per line.
		write("glossary.txt", "Open\tOuvrir\nSave\tEnregistrer\nfile\tfichier\n");
		write("mt.ini", "mtLanguage=FRENCH\nmtEngine=MOSES\ndictionary=" + p("glossary.txt") + "\n");
		assertEquals(0, run("-mode", "mtrans", "-data", p("out.i18n"), "-primary", p("in.i18n"), "-ini", p("mt.ini")));
		String data = read("out.i18n");
		// Open and file are each replaced from the glossary.
		assertTrue(data.contains("LStatus = MTed\nID = a\nReplace = Ouvrir fichier\n"), data);
		assertTrue(data.contains("LStatus = MTed\nID = b\nReplace = Enregistrer fichier\n"), data);
		// The signed-off unit is left untouched.
		assertTrue(data.contains("LStatus = Signed Off\nID = c\nReplace = Fermer\n"), data);
		assertTrue(out.contains("MTed units    =       2"), out);

		write("mt.ini", "mtLanguage=KLINGON\nmtEngine=MOSES\n");
		// An unknown language makes mtrans fail, and no unit is translated.
		assertNotEquals(0, run("-mode", "mtrans", "-data", p("out2.i18n"), "-primary", p("in.i18n"), "-ini", p("mt.ini")));
		assertTrue(out.contains("MTed units    =       0"), out);
	}

	@Test
	void mtransTranslatesTheNewSentenceOfALowFuzzyUnit() throws Exception {
		// Only Print all. is new in this fuzzy match. Its segment in Mixed is marked e with a
		// final 0.
		write("in.i18n", unit("a.rc", "1", "44% Matching (loose:enhanced)", "Fuzzy(44%)", "Ouvrir le fichier Print all.", "Open file. Print all.",
			"Mixed=e:0:11:0:17:0:9:89:e:11:10:18:10:10:10:0", ""));
		write("glossary.txt", "Print all.\tTout imprimer.\n");
		write("mt.ini", "mtLanguage=FRENCH\nmtEngine=MOSES\ndictionary=" + p("glossary.txt") + "\n");
		assertEquals(0, run("-mode", "mtrans", "-data", p("out.i18n"), "-primary", p("in.i18n"), "-ini", p("mt.ini")));
		String data = read("out.i18n");
		assertTrue(data.contains("Replace = Ouvrir le fichier Tout imprimer.\n"), data);
		// The Print all. segment becomes m with 100, and its 10, the length of Print all., becomes
		// 14, the length of Tout imprimer.
		assertTrue(data.contains("Param = Mixed=e:0:11:0:17:0:9:89:m:11:10:18:14:10:10:100\n"), data);
		assertTrue(out.contains("MTed sentence =       1"), out);

		// the first of two new sentences comes back unchanged
		write("in.i18n", unit("a.rc", "1", "44% Matching (loose:enhanced)", "Fuzzy(44%)", "Ouvrir le fichier Hello. Print all.", "Open file. Hello. Print all.",
			"Mixed=e:0:11:0:17:0:9:89:e:11:7:18:6:10:7:0:e:18:10:25:10:18:10:0", ""));
		assertEquals(0, run("-mode", "mtrans", "-data", p("out.i18n"), "-primary", p("in.i18n"), "-ini", p("mt.ini")));
		data = read("out.i18n");
		assertTrue(data.contains("Replace = Ouvrir le fichier Hello. Tout imprimer.\n"), data);
		// Both new segments become m with 100. The Hello. segment keeps its 6, and the Print all.
		// segment's 10 becomes 14.
		assertTrue(data.contains("Param = Mixed=e:0:11:0:17:0:9:89:m:11:7:18:6:10:7:100:m:18:10:25:14:18:10:100\n"), data);
	}
}
