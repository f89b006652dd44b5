/*
 * Reads a Windows PE file into memory and walks its resource section. The constructor finds the
 * resource directory through the PE header and prints a dump of the tree via extractResource. It
 * then walks the type, name and language levels itself, decoding menu and string-table entries and
 * printing dialog locations. The static helpers read little-endian words and double words, map
 * RVAs to file offsets and decode UTF-16 text, and both walks share them.
 */
package com.ca.gpo.iag.i18ntool;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

class Win32Resource {

	public Win32Resource() {
		try {
			BufferedInputStream in = new  BufferedInputStream(new FileInputStream("C:\\Documents and Settings\\user1\\デスクトップ\\Sample\\jgsshres.dll"));
			byte[] data = new byte[in.available()];
			in.read(data);
			in.close();
			
			// The double word at 0x3c holds the file offset of the PE signature.
			int PEheader = getDWORD(data, 0x3c);
			// 4-byte signature plus 20-byte file header plus 112 into a PE32 optional header is
			// the resource data-directory entry, an RVA. Later offsets are relative to it.
			int resourceDirectory = getFileOffset(data, getDWORD(data, PEheader + 4 + 20 + 112));
			// Prints a dump of the tree; the recursion goes below the root only for the
			// string-table type.
			extractResource(data, resourceDirectory, 0, 0);
			
			int L1numofNameEntries = getWORD(data, resourceDirectory + 12);
			int L1numofIdEntries = getWORD(data, resourceDirectory + 14);
			// Name entries and ID entries sit together, 8 bytes each, after the 16-byte directory
			// header, so one loop covers both counts.
			for (int i = 0; i< L1numofNameEntries + L1numofIdEntries; i++) {
				int L1resourceDirectoryEntry = resourceDirectory + 16 + i * 8;
				int L1nameId = getDWORD(data, L1resourceDirectoryEntry);
				int L1dataSubdirectory = getDWORD(data, L1resourceDirectoryEntry + 4);
				// Bit 31 of the entry's second double word (byte +7) marks a subdirectory.
				// getDWORD clears that bit, so L1dataSubdirectory is usable as an offset from the
				// directory start.
				if ((data[L1resourceDirectoryEntry + 7] & 0x80) != 0) {		// Entry points to a subdirectory
					// 4 = menu, 5 = dialog, 6 = string table
					if ((L1nameId == 4) || (L1nameId == 5) || (L1nameId == 6)) {
						
						int L2numofNameEntries = getWORD(data, resourceDirectory + L1dataSubdirectory + 12);
						int L2numofIdEntries = getWORD(data, resourceDirectory + L1dataSubdirectory + 14);
						for (int l2Index = 0; l2Index < L2numofNameEntries + L2numofIdEntries; l2Index++) {
							int L2resourceDirectoryEntry = resourceDirectory + L1dataSubdirectory + 16 + l2Index * 8;
							int L2nameId = getDWORD(data, L2resourceDirectoryEntry);
							int L2dataSubdirectory = getDWORD(data, L2resourceDirectoryEntry + 4);
							if ((data[L2resourceDirectoryEntry + 7] & 0x80) != 0) {		// Entry points to a subdirectory
								
								int L3numofNameEntries = getWORD(data, resourceDirectory + L2dataSubdirectory + 12);
								int L3numofIdEntries = getWORD(data, resourceDirectory + L2dataSubdirectory + 14);
								for (int l3Index = 0; l3Index < L3numofNameEntries + L3numofIdEntries; l3Index++) {
									int L3resourceDirectoryEntry = resourceDirectory + L2dataSubdirectory + 16 + l3Index * 8;
									int L3nameId = getDWORD(data, L3resourceDirectoryEntry);
									int L3dataSubdirectory = getDWORD(data, L3resourceDirectoryEntry + 4);
									if ((data[L3resourceDirectoryEntry + 7] & 0x80) == 0) {		// Entry points to a data entry
										// A data entry holds the data address (an RVA) at +0 and
										// its size at +4.
										int L4Address = getFileOffset(data, getDWORD(data, resourceDirectory + L3dataSubdirectory));
										int L4length = getDWORD(data, resourceDirectory + L3dataSubdirectory + 4);
										
										if (L1nameId == 4) {
											int offset = 4;		// Skip the menu header
											int menuId = 0;		// Default Menu ID=0
											// Each item starts with a flag word. Items without the
											// popup flag carry an id word first. The step of 4
											// plus twice the length covers the leading word, the
											// string and its NUL terminator.
											while (offset < L4length) {
												if ((data[L4Address + offset] & 0x10) == 0) {		// MF_POPUP == 0x10
													offset += 2;
													menuId = getWORD(data, L4Address + offset);
												}
												String str = getUCS2(data, L4Address + offset + 2, 0);
												offset += 4 + str.length() * 2;
											}
										}
										if (L1nameId == 5) 
											I18ntool.systemout.println("*** Dialog id = " + L2nameId + ", lang=" + Integer.toHexString(L3nameId) + ",  L4Address=" + Integer.toHexString(L4Address) + ", L4length=" + Integer.toHexString(L4length));
										if (L1nameId == 6) {
											// String tables hold 16 strings per block, so block n
											// covers ids from (n-1)*16. Example: block 3 starts at
											// 32. Each slot is a length word followed by that many
											// UCS-2 characters.
											int L4resourceID = (L2nameId - 1) * 16;
											int offset = 0;
											while (offset < L4length) {
												int strlen = getWORD(data, L4Address + offset);
												String str = getUCS2(data, L4Address + offset + 2, strlen);
												offset += 2 + strlen * 2;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			I18ntool.systemout.println(e.toString());
		}
	}
	
	/**
	 * Little-endian unsigned 16-bit value, 0 to 65535.
	 */
	public static int getWORD(byte[] data, int offset) {
		return (data[offset + 0] & 0xff) + ((data[offset + 1] & 0xff) << 8);
	}
	
	/**
	 * Little-endian 32-bit value with the top bit masked off, so the result is never negative.
	 * This also strips the flag bit from resource entries.
	 */
	public static int getDWORD(byte[] data, int offset) {
		return ((data[offset + 0] & 0xff)) + ((data[offset + 1] & 0xff)<< 8) + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0x7f) << 24);
	}
		
	// Turns an RVA into a file offset through the section header that holds it; an RVA in no
	// section is taken as a file offset.
	public static int getFileOffset(byte[] data, int rva) {
		int PEheader = getDWORD(data, 0x3c);
		// Section headers of 40 bytes follow the optional header, whose size is at +20.
		int section = PEheader + 4 + 20 + getWORD(data, PEheader + 20);
		// The section count is the word at +6. Each 40-byte header has VirtualSize at +8,
		// VirtualAddress at +12, SizeOfRawData at +16 and PointerToRawData at +20. Example: RVA
		// 0x5010 in a section at 0x5000 whose raw data is at 0x3000 maps to 0x3010.
		for (int i = 0; i < getWORD(data, PEheader + 6); i++, section += 40) {
			int virtualAddress = getDWORD(data, section + 12);
			if (rva >= virtualAddress && rva < virtualAddress + Math.max(getDWORD(data, section + 8), getDWORD(data, section + 16))) {
				return rva - virtualAddress + getDWORD(data, section + 20);
			}
		}
		return rva;
	}
		
	// Reads a little-endian UCS-2 string; numofChars == 0 means NUL-terminated.
	public static String getUCS2(byte[] data, int offset, int numofChars) {
		// With a count of 0, the length is found by scanning two-byte units up to a zero unit.
		if (numofChars == 0) for (numofChars = 0; data[offset + numofChars * 2] != 0 || data[offset + numofChars * 2 + 1] != 0; numofChars++);
		byte[] u = new byte[numofChars * 2];
		for (int j = 0; j < numofChars; j++) {
			// Swaps each pair to big-endian order, because "UTF16" decoding without a byte-order
			// mark reads big-endian. Any decoding failure returns "".
			u[j * 2] = data[offset + 1 + j * 2];
			u[j * 2 + 1] = data[offset + 0 + j * 2];
		}
		try {
			return new String(u, "UTF16");
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Prints one directory level. Entries with bit 31 of the first double word (byte +3) set are
	 * named, and their name is a counted UCS-2 string at that offset from the directory start.
	 * Data entries are dumped as counted strings. Subdirectories are descended when id is nonzero
	 * or the entry is type 6, so from the root only the string-table subtree is followed, and
	 * below it every level is followed.
	 */
	public static void extractResource(byte[] data, int resourceDirectory, int subdirectory, int id) {
		int numberOfNameEntries = getWORD(data, resourceDirectory + subdirectory + 12);
		int numberOfIdEntries = getWORD(data, resourceDirectory + subdirectory + 14);
		for (int index = 0; index < numberOfNameEntries + numberOfIdEntries; index++) {
			int entry = resourceDirectory + subdirectory + 16 + index * 8;
			int nameId = getDWORD(data, entry + 0);
			int dataSubdirectory = getDWORD(data, entry + 4);
			I18ntool.systemout.print("Name/ID = " + Integer.toHexString(nameId) + ", offset = " + Integer.toHexString(dataSubdirectory));
			if ((data[entry + 3] & 0x80) != 0) {
				String s = getUCS2(data, resourceDirectory + nameId + 2, getWORD(data, resourceDirectory + nameId));
				I18ntool.systemout.print(", DIR = " + s);
			} else {
				I18ntool.systemout.print(", ID = " + Integer.toHexString(nameId));
			}
			if ((data[entry + 7] & 0x80) == 0) {
				I18ntool.systemout.print(", RawData");
				int dirstart = getFileOffset(data, getDWORD(data, resourceDirectory + dataSubdirectory));
				int dirsize = getDWORD(data, resourceDirectory + dataSubdirectory + 4);
				for (int i = 0; i < dirsize; ) {
					int strlen = getWORD(data, dirstart + i);
					String s = getUCS2(data, dirstart + i + 2, strlen);
					I18ntool.systemout.println(" String = " + s + "\t\t");
					i += 2 + strlen * 2;
				}
			} else {
				I18ntool.systemout.println(", SubDirectory");
				if (id != 0 || nameId == 6)
					extractResource(data, resourceDirectory, dataSubdirectory, nameId);
			}
		}
	}

}
