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

	static Document parse(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	@Test
	void splitXmlPartsEachHoldTheirUnits() throws Exception {
		write("src/a.properties", "a=one two three\nb=four five six\n");
		write("src/b.properties", "c=seven eight nine\nd=ten eleven twelve\n");
		String rule = rule("includefilter=\"\\.properties$\"", PROPERTIES_TARGET);
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("out.xml"), "-split", "4"));
		List<String> ids = new ArrayList<String>();
		int parts = 0;
		for (File f; (f = new File(p(String.format("out_%04d.xml", parts + 1)))).exists(); parts++) {
			NodeList list = parse(f).getElementsByTagName("id");
			assertTrue(list.getLength() > 0, f.getName());
			for (int i = 0; i < list.getLength(); i++) {
				ids.add(list.item(i).getTextContent());
			}
		}
		assertTrue(parts > 1, out);
		ids.sort(null);
		assertEquals(List.of("a", "b", "c", "d"), ids);
	}

	@Test
	void tmxNamesTheEncodingItIsWrittenIn() throws Exception {
		write("src/a.properties", "a=café\n", StandardCharsets.ISO_8859_1);
		String rule = rule("includefilter=\"\\.properties$\" encoding=\"ISO-8859-1\"", PROPERTIES_TARGET);
		assertEquals(0, run("-mode", "extract", "-conf", rule, "-data", p("out.tmx"), "-encoding", "ISO-8859-1"));
		NodeList segs = parse(new File(p("out.tmx"))).getElementsByTagName("seg");
		assertTrue(segs.getLength() > 0, read("out.tmx"));
		assertEquals("café", segs.item(0).getTextContent());
	}
}
