/*
 * Checks rule features one at a time on a single small source file. Each test builds a rule with
 * the base-class rule helper, extracts it to d.i18n and checks the units, and most also update the
 * source through extractThenUpdate. That helper edits the first matching Replace value and ignores
 * the return code of the update, so tests that expect an error check out instead.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

/**
 * Rule features of extract and update, each on one small file.
 */
class RuleFeatureTest extends I18ntoolTestBase {

	@Test
	void pseudoTagTakesThePseudoStringOfThatLanguage() throws Exception {
		write("src/a.properties", "a=Hello world\n");
		// The target refers to pseudo-string p, which defines ## for ja only.
		String rule = rule("<pseudo-string id=\"p\"><ja>##</ja></pseudo-string>\n", "includefilter=\"\\.properties$\"",
			PROPERTIES_TARGET.replace("<target ", "<target pseudo-id=\"p\" "));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		assertEquals(0, run("-mode", "update", "-conf", rule, "-data", p("d.i18n"), "-pseudo", "ja"));
		// The ja string is added both before and after the text.
		assertEquals("a=##Hello world##\n", read("src/a.properties"));
	}

	@Test
	void includeFilterKeepsTheIncludeToItsFile() throws Exception {
		write("src/a.rc", "BEGIN\na=Alpha\nEND\n");
		write("src/b.rc", "BEGIN\nb=Beta\nEND\n");
		// The include block applies only to files matching b.rc, and the target reads only inside
		// blk regions, so a.rc gives no units.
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
		// One original space, 8 blanks for [hidden] and one more space give 10 spaces.
		assertTrue(data.contains("Replace = Hello          world\n"), data);
	}

	@Test
	void crlfRecordsOfTheGivenWidthAreReadAndWritten() throws Exception {
		// Three fixed records of 40 EBCDIC bytes, without line ends.
		String records = String.format("%-40s%-40s%-40s", "a=One", "b=Two", "c=Three");
		write("src/a.txt", records, java.nio.charset.Charset.forName("Cp037"));
		// crlf:40 cuts the text into 40-byte records, so (?m)^ matches at the start of each record
		// even though the file has no line ends.
		String rule = rule("textfilter=\"crlf:40\" encoding=\"Cp037\"", "<target keyindex=\"1\" dataindex=\"2\">(?m)^(\\w+)=(\\w+)</target>");
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		assertFalse(out.contains("Invalid file length"), out);
		String data = read("d.i18n");
		assertTrue(data.contains("ID = a\nReplace = One\n"), data);
		assertTrue(data.contains("ID = c\nReplace = Three\n"), data);

		// a shorter translation is padded to the record width
		extractThenUpdate(rule, "Two", "2");
		// The 1-character translation 2 is padded with spaces so that record b stays 40 bytes
		// wide.
		assertEquals(String.format("%-40s%-40s%-40s", "a=One", "b=2", "c=Three"), read("src/a.txt", Charset.forName("Cp037")));
	}

	@Test
	void assemblerCardKeepsTheOperandsAfterAnAttributeReference() throws Exception {
		Charset ebcdic = Charset.forName("Cp037");
		// Text fills columns 1 to 72, and the sequence number 00010000 fills columns 73 to 80.
		write("src/a.asm", String.format("%-72s00010000", "         LA    R1,L'FIELD       Load the field"), ebcdic);
		String rule = rule("textfilter=\"Mainframe:Assembler\" encoding=\"Cp037\"", "<target dataindex=\"1\">(Load the field)</target>");
		extractThenUpdate(rule, "Load the field", "Load the field into register one now please");
		// The translation is 29 characters longer than the original. The gap after L'FIELD shrinks
		// from 7 spaces to 3, so the text ends in column 71, one space follows, and the sequence
		// number stays in columns 73 to 80.
		assertEquals("         LA    R1,L'FIELD   Load the field into register one now please 00010000", read("src/a.asm", ebcdic));
	}

	@Test
	void descriptionPlaceholderTakesTheTargetAsItIs() throws Exception {
		write("src/a.properties", "a=Price $5\n");
		// The ID comes from the description, with %%TARGET%% replaced by the matched text.
		String rule = rule("", "<target dataindex=\"2\" description=\"k.%%TARGET%%\">(?m)^(\\w+)=([^\\r\\n]*)$</target>");
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		// The $5 in the text appears literally in the ID.
		assertTrue(read("d.i18n").contains("ID = k.Price $5\n"), read("d.i18n"));
	}

	@Test
	void crossIdFindsAnOverlappingRegionListedAfterAnother() throws Exception {
		write("src/a.txt", "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWX\n");
		// cross regions 10-40 and then 5-25; only the second overlaps the ends of 20-30
		String rule = rule("", "<include id=\"x\" dataindex=\"1\">^.{10}(.{30})</include>\n<include id=\"x\" dataindex=\"1\">^.{5}(.{20})</include>\n"
			+ "<include id=\"str\" dataindex=\"1\">^.{20}(.{10})</include>\n<target include-id=\"str\" cross-id=\"x\" dataindex=\"0\">.+</target>");
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		// Offsets 20 to 29 of the line are u through z followed by A through D.
		assertTrue(read("d.i18n").contains("Replace = uvwxyzABCD\n"), read("d.i18n"));
	}

	/** Extracts src/ with the rule, sets the Replace of the first unit and updates. */
	String extractThenUpdate(String rule, String from, String to) throws Exception {
		// The extract must succeed, and the original text must be present before it is edited.
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		String data = read("d.i18n");
		assertTrue(data.contains("Replace = " + from + "\n"), data);
		write("d.i18n", data.replace("Replace = " + from + "\n", "Replace = " + to + "\n"));
		// The return code is not checked here, because a failing validation is detected through
		// out.
		run("-mode", "update", "-conf", rule, "-data", p("d.i18n"));
		// Returns the data as extracted, before the edit.
		return data;
	}

	@Test
	void nestedIncludeAndExcludeNarrowTheRegions() throws Exception {
		write("src/a.rc", "x \"Outside\"\nBEGIN\n \"One\"\n \"SKIP me\"\n \"Two\"\nEND\nBEGIN\nfoo \"Three\" bar\nEND\n");
		// blk takes each BEGIN-END block, and str takes the quoted strings inside it. outer-id
		// names what remains of each block outside those strings, and that remainder supplies foo
		// and bar. The exclude removes the SKIP string from str.
		String rule = rule("", "<include id=\"blk\" dataindex=\"1\">(?s)BEGIN(.*?)END</include>\n"
			+ "<include id=\"str\" parent-id=\"blk\" outer-id=\"code\" dataindex=\"1\">\"([^\"]*)\"</include>\n"
			+ "<exclude parent-id=\"str\">SKIP</exclude>\n"
			+ "<target include-id=\"str\" dataindex=\"0\">.+</target>\n"
			+ "<target include-id=\"code\" dataindex=\"0\">[a-z]+</target>");
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("d.i18n")));
		String data = read("d.i18n");
		for (String id : new String[] { "One", "Two", "Three", "foo", "bar" }) {
			assertTrue(data.contains("ID = " + id + "\n"), data);
		}
		// Outside lies in no block, and SKIP me is excluded.
		assertFalse(data.contains("Outside") || data.contains("SKIP"), data);
	}

	@Test
	void convertAndValidationRules() throws Exception {
		write("src/a.properties", "a=It''s\n");
		// The convert rule turns '' into ' on extract and back on update. The validation rule
		// rejects a < character in a translation.
		String rule = rule("", "<convert><from>''</from><to>'</to></convert>\n<validation>&lt;</validation>\n" + PROPERTIES_TARGET);
		extractThenUpdate(rule, "It's", "C'est");
		// The apostrophe is doubled again on the way back.
		assertEquals("a=C''est\n", read("src/a.properties"));

		extractThenUpdate(rule, "C'est", "<b>");
		assertTrue(out.contains("*** ERROR *** Validation check"), out);
		// The rejected <b> leaves the file as it was.
		assertEquals("a=C''est\n", read("src/a.properties"));
	}

	@Test
	void textFiltersDecodeAndEncodeEscapes() throws Exception {
		write("src/a.properties", "a=\\u3042\\u3044 ok\n");
		String rule = rule("textfilter=\"native2ascii\"", PROPERTIES_TARGET);
		extractThenUpdate(rule, "あい ok", "うえ ok");
		assertEquals("a=\\u3046\\u3048 ok\n", read("src/a.properties"));

		// Under rtf with Shift_JIS, each Japanese character is written as two \'xx byte escapes.
		write("src/a.properties", "a=\\'82\\'a0\\'82\\'a2 x\n");
		rule = rule("textfilter=\"rtf\" encoding=\"Shift_JIS\"", PROPERTIES_TARGET);
		extractThenUpdate(rule, "あい x", "うえ x");
		assertEquals("a=\\'82\\'a4\\'82\\'a6 x\n", read("src/a.properties"));

		// a single-byte encoding gives one escape per character
		write("src/a.properties", "a=Hello x\n");
		rule = rule("textfilter=\"rtf\" encoding=\"ISO-8859-1\"", PROPERTIES_TARGET);
		extractThenUpdate(rule, "Hello x", "Café x");
		assertEquals("a=Caf\\'e9 x\n", read("src/a.properties"));
	}

	@Test
	void contentFiltersDecodeAndEncodeTheText() throws Exception {
		// The words are read low byte first: 0x4241 gives A then B, and 0x0043 gives C.
		write("src/a.properties", "a=0x4241, 0x0043\n");
		String rule = rule("", PROPERTIES_TARGET.replace("<target ", "<target contentfilter=\"dlginit\" "));
		extractThenUpdate(rule, "ABC", "XYZ");
		// the DLGINIT data: byte count plus one, then the words; line ends follow the file (LF)
		assertEquals("a=4, 0\n0x5958, 0x005a,\n\n", read("src/a.properties"));

		write("src/a.properties", "a=Tom &amp; Jerry &lt;b&gt;\n");
		// XML entities are decoded for translation and written again as entities on update.
		rule = rule("", PROPERTIES_TARGET.replace("<target ", "<target contentfilter=\"xml\" "));
		extractThenUpdate(rule, "Tom & Jerry <b>", "Tom & Jerry <i>");
		assertEquals("a=Tom &amp; Jerry &lt;i&gt;\n", read("src/a.properties"));
	}

	@Test
	void widthCutsAndPadsTheTranslation() throws Exception {
		write("src/a.properties", "a=Hello   \n");
		// The translation is cut or padded with spaces to exactly 8 characters.
		String rule = rule("", PROPERTIES_TARGET.replace("<target ", "<target width=\"8\" padding=\" \" "));
		extractThenUpdate(rule, "Hello   ", "Bonjour le monde");
		assertTrue(out.contains("*** WARNING *** String has been truncated."), out);
		// Bonjour le monde is cut to its first 8 characters, Bonjour followed by a space.
		assertEquals("a=Bonjour \n", read("src/a.properties"));
		extractThenUpdate(rule, "Bonjour ", "Salut");
		// Salut has 5 characters, so 3 spaces of padding follow it.
		assertEquals("a=Salut   \n", read("src/a.properties"));
	}
}
