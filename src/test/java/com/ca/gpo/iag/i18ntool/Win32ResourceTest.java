package com.ca.gpo.iag.i18ntool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class Win32ResourceTest extends I18ntoolTestBase {

	/** The sample DLL that Win32Resource reads; on Linux one file name in the working folder. */
	static final File DLL = new File("C:\\Documents and Settings\\user1\\デスクトップ\\Sample\\jgsshres.dll");

	/** A resource directory of one ID entry at root-relative offset dir. */
	static void directory(ByteBuffer b, int root, int dir, int id, int target, boolean subdirectory) {
		b.putShort(root + dir + 14, (short) 1);
		b.putInt(root + dir + 16, id);
		b.putInt(root + dir + 20, target | (subdirectory ? 0x80000000 : 0));
	}

	@Test
	void win32DumpsDialogsAndStringTables() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(0x400).order(ByteOrder.LITTLE_ENDIAN);
		int root = 0x200;
		b.putInt(0x3c, 0x40);
		b.put(0x40, "PE\0\0".getBytes(StandardCharsets.US_ASCII));
		// one section at RVA 0x1000 whose raw data starts at file offset root
		b.putShort(0x40 + 6, (short) 1);
		b.putShort(0x40 + 20, (short) 0xe0);
		b.putInt(0x40 + 24 + 0xe0 + 8, 0x200);
		b.putInt(0x40 + 24 + 0xe0 + 12, 0x1000);
		b.putInt(0x40 + 24 + 0xe0 + 20, root);
		b.putInt(0x40 + 4 + 20 + 112, 0x1000);
		// root: type 6 (string table) and type 5 (dialog)
		b.putShort(root + 14, (short) 2);
		b.putInt(root + 16, 6);
		b.putInt(root + 20, 0x30 | 0x80000000);
		b.putInt(root + 24, 5);
		b.putInt(root + 28, 0x90 | 0x80000000);
		directory(b, root, 0x30, 1, 0x48, true);
		directory(b, root, 0x48, 0x409, 0x78, false);
		b.putInt(root + 0x78, 0x1100);
		b.putInt(root + 0x7c, 24);
		directory(b, root, 0x90, 100, 0xa8, true);
		directory(b, root, 0xa8, 0x409, 0xc8, false);
		b.putInt(root + 0xc8, 0x1180);
		b.putInt(root + 0xcc, 16);
		b.position(0x300);
		for (String s : new String[] { "Hello", "World" }) {
			b.putShort((short) s.length());
			b.put(s.getBytes(StandardCharsets.UTF_16LE));
		}
		Files.write(DLL.toPath(), b.array());
		try {
			assertEquals(0, run("-mode", "win32"));
		} finally {
			DLL.delete();
		}
		assertTrue(out.contains("*** Dialog id = 100, lang=409"), out);
		assertTrue(out.contains("String = Hello"), out);
		assertTrue(out.contains("String = World"), out);
	}
}
