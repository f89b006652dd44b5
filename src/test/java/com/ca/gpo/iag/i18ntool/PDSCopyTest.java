/*
 * Loads two folder members into a PDS file and unloads them into another folder, checking the
 * record length and the text of each member on the way back.
 */
package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class PDSCopyTest extends I18ntoolTestBase {

	@Test
	void loadThenUnloadGivesBackEveryMember() throws Exception {
		write("in/MEMBER1", "HELLO WORLD\r\nSECOND LINE\r\n");
		write("in/MEMBER2", "GOOD BYE\r\n");
		// The encoding pair names the source encoding first, then the target, which is why unload
		// below gives them in the other order.
		assertEquals(0, run("-mode", "pdscopy", "-command", "load", "-pdsfile", p("my.pds"), "-pdsfolder", p("in"), "-encoding", "UTF-8,Cp037"));
		// A length divisible by 80 shows that the file is made of 80-byte records.
		assertEquals(0, new File(p("my.pds")).length() % 80, out);
		assertEquals(0, run("-mode", "pdscopy", "-command", "unload", "-pdsfile", p("my.pds"), "-pdsfolder", p("out"), "-encoding", "Cp037,UTF-8"));
		assertTrue(out.contains("2 files were unloaded."), out);
		// Only the start and the contents are checked, because unloaded lines may keep record
		// padding.
		assertTrue(read("out/MEMBER1").startsWith("HELLO WORLD"), read("out/MEMBER1"));
		assertTrue(read("out/MEMBER1").contains("SECOND LINE"), read("out/MEMBER1"));
		assertTrue(read("out/MEMBER2").startsWith("GOOD BYE"), read("out/MEMBER2"));
	}
}
