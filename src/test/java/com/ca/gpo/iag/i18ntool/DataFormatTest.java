/*
 * Drives extract and update runs through the inherited helpers and checks the written data, either
 * with a DOM parser or as raw text. It covers split XML parts, TMX encoding, tab-separated text,
 * plain XML, and XSLT applied on the way out and on the way in. Each test writes its .properties
 * sources and a rule first, because run reads them from the temporary folder. Update tests edit
 * the file their own extract step just produced, so extract must run before update.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Extract and update through the .xml, .tmx and .txt data formats.
 */
class DataFormatTest extends I18ntoolTestBase {

	/**
	 * Builds a new default factory on each call, so a malformed output file fails the test with
	 * the parser's exception rather than with an assertion.
	 */
	static Document parse(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	@Test
	void splitXmlPartsEachHoldTheirUnits() throws Exception {
		write("src/a.properties", "a=one two three\nb=four five six\n");
		write("src/b.properties", "c=seven eight nine\nd=ten eleven twelve\n");
		String rule = rule("includefilter=\"\\.properties$\"", PROPERTIES_TARGET);
		// -split 4 makes extract write numbered parts; the test fixes no count per part, only that
		// every part holds units.
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("out.xml"), "-split", "4"));
		List<String> ids = new ArrayList<String>();
		int parts = 0;
		// Tries out_0001.xml, out_0002.xml and so on until a number is missing, so parts ends as
		// the count of consecutive files found.
		for (File f; (f = new File(p(String.format("out_%04d.xml", parts + 1)))).exists(); parts++) {
			NodeList list = parse(f).getElementsByTagName("id");
			// An empty part fails here, and the message names the file.
			assertTrue(list.getLength() > 0, f.getName());
			for (int i = 0; i < list.getLength(); i++) {
				ids.add(list.item(i).getTextContent());
			}
		}
		// Four units with -split 4 must give more than one part; the run's printed output is the
		// failure message.
		assertTrue(parts > 1, out);
		// A null comparator sorts in natural order, so the check ignores which part held which id.
		ids.sort(null);
		assertEquals(List.of("a", "b", "c", "d"), ids);
	}

	@Test
	void tmxNamesTheEncodingItIsWrittenIn() throws Exception {
		// The source is written as ISO-8859-1 bytes, so é is a single byte; the rule's encoding
		// attribute makes extract read it in that charset.
		write("src/a.properties", "a=café\n", StandardCharsets.ISO_8859_1);
		String rule = rule("includefilter=\"\\.properties$\" encoding=\"ISO-8859-1\"", PROPERTIES_TARGET);
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("out.tmx"), "-encoding", "ISO-8859-1"));
		NodeList segs = parse(new File(p("out.tmx"))).getElementsByTagName("seg");
		assertTrue(segs.getLength() > 0, read("out.tmx"));
		// The parser decodes by the TMX file's own declaration, so this holds only if that
		// declaration names the charset the bytes are in.
		assertEquals("café", segs.item(0).getTextContent());
	}

	/**
	 * Writes one .properties file with two keys and returns the rule path, so each test below
	 * starts from the same source.
	 */
	String properties() throws Exception {
		write("src/a.properties", "a=Hello world\nb=Good bye\n");
		return rule("includefilter=\"\\.properties$\"", PROPERTIES_TARGET);
	}

	@Test
	void extractWritesTxtAndXml() throws Exception {
		String rule = properties();
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("out.txt")));
		// Text output is one line per unit, replace and target separated by a tab and ended by
		// CRLF, in source order.
		assertEquals("Hello world\tHello world\r\nGood bye\tGood bye\r\n", read("out.txt"));
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("out.xml")));
		Document xml = parse(new File(p("out.xml")));
		assertEquals(2, xml.getElementsByTagName("translation-unit").getLength());
		// item(1) is the second unit, so the XML keeps the order of the source file.
		assertEquals("b", xml.getElementsByTagName("id").item(1).getTextContent());
		assertEquals("Good bye", xml.getElementsByTagName("replace").item(1).getTextContent());
	}

	@Test
	void updateReadsXmlAndTxtByTarget() throws Exception {
		String rule = properties();
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("out.xml")));
		// Only unit a's replace text changes, so update must write Bonjour for a and leave b as it
		// was.
		write("out.xml", read("out.xml").replace("<replace>Hello world</replace>", "<replace>Bonjour</replace>"));
		assertEquals(0, run("-mode", "update", "-conf", rule, "-data", p("out.xml")));
		assertEquals("a=Bonjour\nb=Good bye\n", read("src/a.properties"));

		write("src/a.properties", "a=Hello world\nb=Good bye\n");
		// The lines are in reverse order and carry no ids; with -matching TARGET each line reaches
		// its unit through the target text.
		write("up.txt", "Good bye\tAu revoir\r\nHello world\tSalut\r\n");
		assertEquals(0, run("-mode", "update", "-conf", rule, "-data", p("up.txt"), "-matching", "TARGET"));
		assertEquals("a=Salut\nb=Au revoir\n", read("src/a.properties"));
	}

	@Test
	void xsltTransformsTheDataBothWays() throws Exception {
		String rule = properties();
		// The identity template copies every node and attribute; the more specific template added
		// after it overrides it for one element name.
		String identity = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
			+ "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>\n";
		write("out.xsl", identity + "<xsl:template match=\"translation-unit\"><unit><xsl:apply-templates/></unit></xsl:template>\n</xsl:stylesheet>\n");
		write("in.xsl", identity + "<xsl:template match=\"unit\"><translation-unit><xsl:apply-templates/></translation-unit></xsl:template>\n</xsl:stylesheet>\n");
		// Extract applies out.xsl to what it writes, so the file holds unit elements and no
		// translation-unit.
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("out.xml"), "-xslt", p("out.xsl")));
		String data = read("out.xml");
		assertTrue(data.contains("<unit>") && !data.contains("translation-unit"), data);
		write("out.xml", data.replace("<replace>Hello world</replace>", "<replace>Salut</replace>"));
		// Update applies in.xsl before reading, which restores translation-unit so that the edited
		// Salut reaches the source.
		assertEquals(0, run("-mode", "update", "-conf", rule, "-data", p("out.xml"), "-xslt", p("in.xsl")));
		assertEquals("a=Salut\nb=Good bye\n", read("src/a.properties"));
	}
}
