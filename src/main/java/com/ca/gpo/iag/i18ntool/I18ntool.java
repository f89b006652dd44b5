/*
 * Extracts translatable strings from source files into a translation-memory file, and in update
 * mode writes stored translations back, following an XML rule file. mainEntry resets every static
 * setting and counter and handles the command line. It then either runs one of the other modes, or
 * parses the rules, builds the mapping rules and the I18nFile, and calls processFile for each
 * matching file group. processFile walks the group's directory and reads each file into one
 * StringBuilder. It narrows the text to regions with exclude and include patterns, then runs each
 * target pattern inside those regions: extract adds each match as a TranslationUnit to the
 * I18nFile, while update looks the unit up there, splices its translation into the text and writes
 * the file out.
 */
package com.ca.gpo.iag.i18ntool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.moraleboost.mecab.Node;
import net.moraleboost.mecab.Tagger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;

/**
 * Settings, counters and mapping rules are static fields shared by every method. mainEntry resets
 * them at the start of each run and processFile reads them while it works, so processFile only
 * makes sense after mainEntry has set them up.
 */
public class I18ntool {
	/**
	 * Translation-memory format; mainEntry resets it to DROP on every run.
	 */
	enum TMFORMAT {
		GLOBAL, PRODUCT, PROJECT, DROP
	};

	/**
	 * Every report and warning goes through systemout with autoflush on. main rebinds both writers
	 * to the console, and codescan rebinds them to StringWriters so a run's output can be returned
	 * as a string.
	 */
	public static PrintWriter systemout = new PrintWriter(System.out, true);
	public static PrintWriter systemerr = new PrintWriter(System.err, true);

	final static String version = "4.5.28.1025.0";
	final static String copyright = "Copyright (C) 2007-2016 Example Vendor. All rights reserved.";
	/**
	 * Taken once when the class loads and never reset, so the elapsed times printed by mainEntry
	 * count from class loading, not from the start of the current call.
	 */
	final static long startuptime = System.currentTimeMillis();
	final static boolean DEBUG = false;
	final static boolean EXTERNALTOOL = false;
	final static String toolname = "i18ntool";
	/**
	 * Replaced in mainEntry with the processor count reported by the operating-system MXBean.
	 */
	static int NumberOfProcessors = 1;

	/**
	 * Return codes of mainEntry. An I18ntoolException returns its own code instead, where -1 is
	 * printed as an error and 1 as a warning.
	 */
	final static int RC_NORMAL = 0;
	final static int RC_WARNING = 1;
	final static int RC_ERROR = -1;

	/**
	 * Taken from the i18ntool_hostname environment variable when it is set, otherwise resolved in
	 * mainEntry.
	 */
	static String hostname;
	/**
	 * Selects the work done, compared without regard to case. mainEntry dispatches several modes
	 * itself, and processFile acts on "extract" and "update".
	 */
	static String execMode;
	static String defaultPath;
	static String defaultEncoding;
	static String defaultIncludeFilter;
	static String defaultExcludeFilter;
	static String defaultDelimiter;
	static Locale targetLocale;
	static Locale replaceLocale;
	static TMFORMAT tmformat;
	/**
	 * Maximum length of a unit ID; processFile cuts longer IDs to this many chars. The default
	 * Integer.MAX_VALUE is also used when the idmaxlength attribute is missing or not a number,
	 * and it means no cut.
	 */
	private static int defaultIDMaxLength;
	static int splitLimit;
	static boolean printMemInfo;
	static boolean isSplitByFile;
	static boolean isSplitByResource;
	static boolean isSplitByLinguistWorkload;
	static String ruleFilename;
	static String iniFilename;
	static String i18nFilename;
	static String i18nFilePath;
	static String primaryFilename;
	static String[] secondaryFilename;
	static String[] i18nXSLT;
	/**
	 * Only element 0 is read in this class. In update mode it selects which I18nFile lookup finds
	 * a unit, and it is the matching level in each new unit's initial status.
	 */
	static MatchingMethod[] matchingLevel;
	static int[] fuzzyPercent;
	static int[] penaltyPercent;
	static String logFilename;
	static String reportFilename;
	/**
	 * Mapping language. When it is null, processFile reads and writes the files found in the walk,
	 * and mainEntry matches file-group mapping filters against an empty string.
	 */
	static String i18nMapping;
	/**
	 * Pseudo-translation settings. processFile overwrites the prefix, postfix, expansion string
	 * and percentage for each unit from the pseudo-string rule of the target's pseudo-id. Values a
	 * rule does not set carry over to later units.
	 */
	static String pseudoLang;
	static String pseudoPreString;
	static String pseudoPostString;
	static String expansionString;
	static int expansionPercentage;
	static String pdsFile;
	static String pdsFolder;
	static String command;
	static String cmdBOM;
	static String currentTime;
	static String currentShortTime;
	static boolean WordcountMode;
	static boolean FileInfo;
	static boolean CheckCRLF;
	/**
	 * When set, processFile reads files through the path mapping even outside update mode, and
	 * passes the flag to the path mapping as its reverse argument.
	 */
	static boolean reverseMapping;
	/**
	 * When set, readerToString raises fixed-record bytes in three ranges by 0x40, and the pdscopy
	 * unload receives the flag.
	 */
	static boolean upcaseMode;
	static boolean SISOMode;
	/**
	 * When set, update mode makes an existing read-only output file writable for the write and
	 * read-only again afterwards.
	 */
	static boolean readonlyMode;
	static boolean validation = false;
	/**
	 * When set, processFile skips, with a warning, every file that the I18nFile does not list as a
	 * resource file.
	 */
	static boolean forceNOFILE = false;
	static boolean eMOU = false;
	static String progressChar;
	static int progressCount;
	/**
	 * Last continuation byte seen while reading Mainframe:Assembler records; update mode writes it
	 * into every continued line it splits. It is shared across files and only reset by mainEntry,
	 * so a file without continuation records writes the value left by an earlier file.
	 */
	static byte continueChar = 'N';
	/**
	 * Recreated empty, with an initial capacity of 150000, on every mainEntry call.
	 */
	public static ConcurrentHashMap<String, String> StringCache;
	/**
	 * Created by mainEntry once -data is known. processFile adds extracted units to it in extract
	 * mode and searches it for translations in update mode.
	 */
	private static I18nFile i18nFile;

	/**
	 * Per-run totals. processFile adds to them after each file and mainEntry prints them.
	 * errorCount is also checked right after the validating parse, so errors counted there stop
	 * the run.
	 */
	private static int fileTotalCount;
	private static int matchTotalCount;
	private static int updateTotalCount;
	private static int wordTotalCount;
	public static int errorCount;
	public static int warningCount;

	/**
	 * Built from the rule file's path-mapping, content-mapping, regex-mapping and pseudo-string
	 * elements in mainEntry. The path mapping renames files on read and write; the content mapping
	 * rewrites unit texts.
	 */
	private static LanguageMappingRule pathMappingRule;
	private static LanguageMappingRule contentMappingRule;
	private static LanguageMappingRule regexMappingRule;
	private static PseudoMappingRule pseudoMappingRule;

	/**
	 * Matches each line terminator, trying CRLF first so a CRLF pair counts once. processFile
	 * records each terminator's start offset to turn a character position into a line number.
	 */
	private static Pattern regexpLine = Pattern.compile("\r\n|\n|\r");
	private static Pattern regexpCRLF = Pattern.compile("\r\n");
	private static Pattern regexpLF = Pattern.compile("\n");
	private static Pattern regexpCR = Pattern.compile("\r");
	/**
	 * Group 1 captures the region ID inside %%TSEQ(id)%% in a target's description; processFile
	 * uses that ID to number matches per enclosing region.
	 */
	private static Pattern regexpTSEQ = Pattern.compile("%%TSEQ\\(([^\\)]+?)\\)%%");

	/**
	 * Matches one name(arguments) item at the start or after a comma, with the name in group 1 and
	 * the arguments in group 2. The arguments may hold parenthesised parts one level deep:
	 * "FILE(a(b)c)" gives FILE and "a(b)c".
	 */
	public static Pattern regexpFILTER = Pattern.compile("(?i)(?:^|,)(\\w+?)\\(((?:[^\\(\\)]*?(?:\\([^\\)]*?\\))*?)*?)\\)");
	/**
	 * Filter maps keyed by field name, all recreated empty on each run. processFile consults
	 * pseudoFilterMap for the keys FILE, LSTATUS and STATUS, and mainEntry passes dataFilterMap to
	 * I18nFile.close.
	 */
	public static Map<String, Pattern> dataFilterMap;
	public static Map<String, Pattern> primaryFilterMap;
	public static Map<String, Pattern> secondaryFilterMap;
	public static Map<String, Pattern> pseudoFilterMap;
	public static Map<String, Pattern> leverageFilterMap;

	/**
	 * Returns the I18nFile of the most recent run; it is null until mainEntry has created it.
	 */
	public static I18nFile getI18nFile() {
		return i18nFile;
	}

	/**
	 * Returns a report of heap and non-heap memory pool usage, or an empty string
	 * unless memory info printing is enabled.
	 */
	public static String getMemoryInfo() {
		StringBuilder sb = new StringBuilder();
		if (printMemInfo) {
			// Pools are split by type so the report lists every heap pool before the non-heap
			// pools.
			List<MemoryPoolMXBean> heapMemoryPools = new ArrayList<MemoryPoolMXBean>();
			List<MemoryPoolMXBean> nonHeapMemoryPools = new ArrayList<MemoryPoolMXBean>();
			List<MemoryPoolMXBean> mbeans = ManagementFactory.getMemoryPoolMXBeans();
			for (MemoryPoolMXBean mbean : mbeans) {
				if (mbean.getType() == MemoryType.HEAP) {
					heapMemoryPools.add(mbean);
				} else {
					nonHeapMemoryPools.add(mbean);
				}
			}
			// Sorting by name keeps the report order the same from run to run, whatever order the
			// JVM lists the pools in.
			Comparator<MemoryPoolMXBean> comparator = new Comparator<MemoryPoolMXBean>() {
				@Override
				public int compare(MemoryPoolMXBean mbean1, MemoryPoolMXBean mbean2) {
					return mbean1.getName().compareTo(mbean2.getName());
				}
			};
			Collections.sort(heapMemoryPools, comparator);
			Collections.sort(nonHeapMemoryPools, comparator);
			sb.append("\r\n");
			sb.append("Memory usage\r\n");
			MemoryMXBean mb = ManagementFactory.getMemoryMXBean();
			sb.append("   Heap\r\n");
			// Byte counts are divided by 1024 into whole kilobytes. A pool whose maximum is
			// undefined reports -1, which the integer division prints as 0 KB.
			sb.append(String.format("       Usage     = %,9d KB / %,9d KB\r\n", mb.getHeapMemoryUsage().getUsed() / 1024,
					mb.getHeapMemoryUsage().getMax() / 1024));
			for (MemoryPoolMXBean mbean : heapMemoryPools) {
				sb.append(String.format("   %s (%s)\r\n", mbean.getName(), mbean.getType()));
				sb.append(String.format("       Usage     = %,9d KB / %,9d KB\r\n", mbean.getUsage().getUsed() / 1024,
						mbean.getUsage().getMax() / 1024));
				sb.append(String.format("       PeakUsage = %,9d KB / %,9d KB\r\n", mbean.getPeakUsage().getUsed() / 1024,
						mbean.getPeakUsage().getMax() / 1024));
			}
			for (MemoryPoolMXBean mbean : nonHeapMemoryPools) {
				sb.append(String.format("   %s (%s)\r\n", mbean.getName(), mbean.getType()));
				sb.append(String.format("       Usage     = %,9d KB / %,9d KB\r\n", mbean.getUsage().getUsed() / 1024,
						mbean.getUsage().getMax() / 1024));
				sb.append(String.format("       PeakUsage = %,9d KB / %,9d KB\r\n", mbean.getPeakUsage().getUsed() / 1024,
						mbean.getPeakUsage().getMax() / 1024));
			}
			sb.append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Converts the katakana characters of the text to hiragana.
	 */
	public static String KatakanaToHiragana(String s) {
		// Works on a copy, so the argument is left untouched. The length is re-read on each pass
		// because ヴ makes the buffer grow.
		StringBuffer sb = new StringBuffer(s);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			// Katakana ァ to ン and hiragana ぁ to ん lie in parallel blocks, so one fixed distance
			// converts them: カ becomes か and ン becomes ん.
			if (c >= 'ァ' && c <= 'ン') {
				sb.setCharAt(i, (char) (c - 'ァ' + 'ぁ'));
			} else if (c == 'ヵ') {
				// ヵ and ヶ lie after ン, outside the shifted range, so they get full-size か and け
				// instead.
				sb.setCharAt(i, 'か');
			} else if (c == 'ヶ') {
				sb.setCharAt(i, 'け');
			} else if (c == 'ヴ') {
				// ヴ becomes う followed by a separate ゛ mark. i is moved past the inserted mark so
				// it is not examined again; "ヴァ" becomes "う゛ぁ".
				sb.setCharAt(i, 'う');
				sb.insert(i + 1, '゛');
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the whole file into a StringBuilder. For the fixed-length record filters crlf:NN and
	 * Mainframe:Assembler, a byte-level path turns each record into a line ending in CRLF, or
	 * joins continued Assembler records. It marks shift bytes with '@' and escapes bytes that do
	 * not survive decoding, which the update path in processFile undoes byte by byte. Every other
	 * file is decoded as a whole in the given encoding.
	 */
	public static StringBuilder readerToString(String filename, String encoding, FileGroup fg) throws IOException {
		// Fixed-length records: shift-out/shift-in bytes are padded with spaces and unconvertible bytes are escaped
		if ((fg.filter().length() > 5 && fg.filter().substring(0, 5).equalsIgnoreCase("crlf:")) || fg.filter().equalsIgnoreCase("Mainframe:Assembler")) {
			// Record width is 80 unless a crlf:NN filter gives a number; a suffix that does not
			// parse leaves 80.
			int width = 80;
			if (fg.filter().substring(0, 5).equalsIgnoreCase("crlf:")) {
				try { width = Integer.parseInt(fg.filter().substring(5)); } catch (Exception e) { }
			}
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(filename));
			StringBuilder sb = new StringBuilder();
			byte[] b = new byte[width];
			// available() is taken as the file length. A file that is not a whole number of
			// records is reported and an empty text is returned unread. With width 80, a 160-byte
			// file gives two records and a 170-byte file is rejected.
			if (in.available() % width > 0) {
				errorCount++;
				systemout.println();
				systemout.println("*** ERROR *** Invalid file length.");
				systemout.println();
				systemout.println("File length should be multiples of a specified number using crlf:xx.");
				systemout.println("=======================================================");
				systemout.println("File = " + filename);
				systemout.println("=======================================================");
				systemout.println();
				in.close();
				return sb;
			}
			boolean isContinue = false;
			// Each read fills the buffer with one record of width bytes.
			while (in.read(b) > 0) {
				int offset = 0;
				boolean isDBCS = false;
				// In the worst case an escaped single byte becomes six output bytes, so width * 6
				// holds any expanded record.
				byte[] nb = new byte[width * 6];
				for (int i = 0; i < b.length; i++) {
					// An empty shift pair, shift-out directly followed by shift-in or the reverse,
					// becomes two '@' bytes. The record length is unchanged and no empty DBCS run
					// is left.
					if (i < b.length - 1 && ((b[i] == 0x0E && b[i + 1] == 0x0F) || (b[i] == 0x0F && b[i + 1] == 0x0E))) {
						nb[i + offset] = '@';
						nb[i + offset + 1] = '@';
						i++;
					} else if (b[i] == 0x0E) { // DBCS mode start
						// A '@' is placed before the shift-out and offset grows by one, shifting
						// the rest of the record right. The write path in processFile expects this
						// '@' before each shift-out and drops it again.
						nb[i + offset] = '@';
						nb[i + offset + 1] = 0x0E;
						offset++;
						isDBCS = true;
					} else if (b[i] == 0x0F) { // SBCS mode start
						// Likewise a '@' is placed after each shift-in, for the write path to
						// remove.
						nb[i + offset] = 0x0F;
						nb[i + offset + 1] = '@';
						offset++;
						isDBCS = false;
					} else if (isDBCS) { // DBCS mode
						// A DBCS pair is kept when wrapping it in shift bytes, decoding and
						// re-encoding gives the same two bytes back. Otherwise it becomes an
						// escape that leaves DBCS, spells both bytes in hex and re-enters DBCS:
						// ten bytes for two, hence offset += 8.
						byte[] temp = new byte[] { 0x0E, b[i], b[i + 1], 0x0F };
						byte[] checkB = new String(temp, 0, 4, encoding).getBytes(encoding);
						if (checkB.length == 4 && b[i] == checkB[1] && b[i + 1] == checkB[2]) {
							nb[i + offset] = b[i];
							nb[i + offset + 1] = b[i + 1];
							i++;
						} else {
							nb[i + offset] = 0x0F;
							// Hex digits are produced in the file's own encoding so they decode as
							// digits later; a one-digit value gets the byte 0xF0 in front.
							byte[] hex = Integer.toHexString(b[i] & 0xFF).getBytes(encoding);
							nb[i + offset + 1] = 'P';
							nb[i + offset + 2] = 'l';
							nb[i + offset + 3] = (byte) 0xE7;
							if (hex.length == 1) {
								nb[i + offset + 4] = (byte) 0xF0;
								nb[i + offset + 5] = hex[0];
							} else {
								nb[i + offset + 4] = hex[0];
								nb[i + offset + 5] = hex[1];
							}
							hex = Integer.toHexString(b[i + 1] & 0xFF).getBytes(encoding);
							if (hex.length == 1) {
								nb[i + offset + 6] = (byte) 0xF0;
								nb[i + offset + 7] = hex[0];
							} else {
								nb[i + offset + 6] = hex[0];
								nb[i + offset + 7] = hex[1];
							}
							nb[i + offset + 8] = '^';
							nb[i + offset + 9] = 0x0E;
							offset += 8;
							i++;
						}
					} else { // SBCS mode
						// A single byte is escaped when it is below 0x40, or when decoding and
						// re-encoding it does not give exactly one character and the same byte
						// back. The escape takes six bytes, hence offset += 5.
						String checkS = new String(b, i, 1, encoding);
						byte[] checkB = checkS.getBytes(encoding);
						if ((b[i] >= 0 && b[i] < 0x40) || checkS.length() != 1 || checkB.length != 1 || b[i] != checkB[0]) {
							byte[] hex = Integer.toHexString(b[i] & 0xFF).getBytes(encoding);
							nb[i + offset] = 'P';
							nb[i + offset + 1] = 'l';
							nb[i + offset + 2] = (byte) 0xE7;
							if (hex.length == 1) {
								nb[i + offset + 3] = (byte) 0xF0;
								nb[i + offset + 4] = hex[0];
							} else {
								nb[i + offset + 3] = hex[0];
								nb[i + offset + 4] = hex[1];
							}
							nb[i + offset + 5] = '^';
							offset += 5;
						} else {
							// With upcaseMode, bytes 0x81-0x89, 0x91-0x99 and 0xA2-0xA9 are raised
							// by 0x40, so 0x81 becomes 0xC1.
							if (upcaseMode && (((byte) 0x81 <= b[i] && b[i] <= (byte) 0x89) || ((byte) 0x91 <= b[i] && b[i] <= (byte) 0x99) || ((byte) 0xA2 <= b[i] && b[i] <= (byte) 0xA9))) {
								b[i] += 0x40;
							}
							nb[i + offset] = b[i];
						}
					}
				}
				// After a continued Assembler record, the first 15 bytes of the next record are
				// skipped.
				int start = 0;
				if (isContinue) {
					start = 15;
				}
				// For Assembler, a non-'@' byte nine bytes before the end of the expanded record
				// marks a continuation. The record is then appended without its last nine bytes
				// and without CRLF, so the next record continues the same line. That byte is kept
				// in continueChar for writing; with width 80 and no escapes, index 71 decides.
				if (fg.filter().equalsIgnoreCase("Mainframe:Assembler") && nb[width + offset - 9] != '@') {
					isContinue = true;
					sb.append(new String(nb, start, width + offset - start - 9, encoding));
					continueChar = nb[width + offset - 9];
				} else {
					isContinue = false;
					sb.append(new String(nb, start, width + offset - start, encoding));
					sb.append("\r\n");
				}
			}
			in.close();
			return sb;
		}
		// Plain files are decoded in 16384-char blocks, keeping their own line terminators.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), encoding));
		StringBuilder sb = new StringBuilder();
		char[] b = new char[16384];
		int n;
		while ((n = in.read(b)) > 0) {
			sb.append(b, 0, n);
		}
		in.close();
		return sb;
	}

	/**
	 * Detects the encoding of a file from its byte order mark, defaulting to UTF-8.
	 */
	public static String getEncodingFromFile(String filename, String encoding, FileGroup fg) throws IOException {
		// Fixed-length records are read with the configured encoding, so no byte order mark is
		// looked for.
		if (fg.filter().length() > 5 && fg.filter().substring(0, 5).equalsIgnoreCase("crlf:")) {
			return encoding;
		}
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(filename));
		byte[] b = new byte[4];
		// size is -1 for an empty file and below 4 for a short one. The size tests guard both
		// cases, and both end at the UTF-8 default.
		int size = in.read(b);
		in.close();
		// The four-byte UTF-32LE mark begins with the two-byte UTF-16LE mark, so it must be tested
		// first: FF FE 00 00 is taken as UTF-32LE.
		if (size >= 4 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE && b[2] == (byte) 0x00 && b[3] == (byte) 0x00) {
			return "UTF-32LE";
		}
		if (size >= 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE) {
			return "UTF-16LE";
		}
		if (size >= 2 && b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) {
			return "UTF-16BE";
		}
		if (size >= 4 && b[0] == (byte) 0x00 && b[1] == (byte) 0x00 && b[2] == (byte) 0xFE && b[3] == (byte) 0xFF) {
			return "UTF-32BE";
		}
		// No UTF-8 mark is tested. A file with one, or with no mark at all, gets UTF-8, and a
		// leading U+FEFF stays in the text for the BOM handling on write.
		return "UTF-8";
	}

	/**
	 * Walks one directory of a file group, depth first when the group is recursive. Each regular
	 * file that passes the group's include and exclude filters is read, run through the group's
	 * text filter, and searched by every target rule of the group. In update mode the translated
	 * text is written back, to the mapped path when a mapping language is set. An
	 * I18ntoolException aborts the whole run; any other exception is reported and the walk goes on
	 * with the next file.
	 */
	public static void processFile(String path, FileGroup fg) throws I18ntoolException {
		File pathName = new File(path);
		// list() returns null when the path is not a directory or cannot be read. That is reported
		// and counted as an error without throwing.
		String[] fileNames = pathName.list();
		if (fileNames == null) {
			errorCount++;
			systemout.println();
			systemout.println("*** ERROR *** Invalid path.");
			systemout.println("=======================================================");
			systemout.println("Path = " + path);
			systemout.println("=======================================================");
			systemout.println();
			return;
		}
		for (int i = 0; i < fileNames.length; i++) {
			File inf = new File(pathName.getPath(), fileNames[i]);
			// Subdirectories are entered before the file test and without the include filter. So
			// the include filter only picks files, while the exclude filter also prunes
			// directories; an empty pattern means no filter.
			if (fg.isRecursive() && inf.isDirectory() && (fg.getExcludeFilter().pattern().equals("") || !fg.getExcludeFilter().matcher(inf.getPath()).find())) {
				processFile(inf.getPath(), fg);
			}
			if (!inf.isFile()) {
				continue;
			}
			if (fg.getIncludeFilter().pattern().equals("") || fg.getIncludeFilter().matcher(inf.getPath()).find()) {
				if (fg.getExcludeFilter().pattern().equals("") || !fg.getExcludeFilter().matcher(inf.getPath()).find()) {
					try {
						String mappedFilename;
						// In update mode, or with reverse mapping, the file read is the
						// path-mapped one. Otherwise the file found in the walk is read.
						if (i18nMapping != null && (reverseMapping || execMode.equalsIgnoreCase("update"))) {
							mappedFilename = pathMappingRule.getMappedPathText(inf.getAbsolutePath(), i18nMapping, fg.getPathID(), "on-read", reverseMapping);
						} else {
							mappedFilename = inf.getAbsolutePath();
						}
						if (!new File(mappedFilename).canRead()) {
							warningCount++;
							systemout.println("*** WARNING *** File not found - " + mappedFilename + ".");
							continue;
						}
						if (forceNOFILE && !i18nFile.existResourcefile(inf.getPath()) ) {
							warningCount++;
							systemout.println("*** WARNING *** Resource file("+mappedFilename+") not found in DROP TM("+i18nFilename+").");
							continue;
						}
						
						// A maxsize of zero or less means no size limit.
						if (fg.maxsize() <= 0 || inf.length() <= fg.maxsize()) {
							String mappedEncoding = fg.getReadEncoding();
							if (i18nMapping != null && (reverseMapping || execMode.equalsIgnoreCase("update"))) {
								// When the path mapping applies on read to this path-id, the
								// mapped file is read with the group's write encoding instead of
								// its read encoding.
								if (pathMappingRule.checkID(fg.getPathID(), "on-read", reverseMapping)) {
									mappedEncoding = fg.getWriteEncoding();
								}
							}
							if (mappedEncoding.equalsIgnoreCase("BOM")) {
								mappedEncoding = getEncodingFromFile(mappedFilename, mappedEncoding, fg);
							}
							// Last path segment, used for the %%FILE%% placeholder in IDs.
							String currentFilename = inf.getPath().substring(inf.getPath().lastIndexOf(System.getProperty("file.separator")) + 1);
							StringBuilder text = readerToString(mappedFilename, mappedEncoding, fg);
							// Start offset of every line terminator in ascending order, for the
							// binary search that turns a match address into a line number.
							// linecount counts terminators, not lines.
							ArrayList<Integer> LineAddress = new ArrayList<Integer>();
							Matcher matcherLINE = regexpLine.matcher(text);
							long linecount = 0;
							while (matcherLINE.find()) {
								LineAddress.add(matcherLINE.start());
								linecount++;
							}
							if (fg.maxlines() > 0 && linecount > fg.maxlines()) {
								systemout.printf("Skipping ... %s (maxlines)\r\n", mappedFilename);
								continue;
							}
							// A file is skipped when any run of at least maxchars characters has
							// no line terminator, such as a 600-character line with maxchars 500.
							if (fg.maxchars() > 0) {
								Pattern regexpChars = Pattern.compile("[^\r\n]{" + fg.maxchars() + ",}");
								if (regexpChars.matcher(text).find()) {
									systemout.printf("Skipping ... %s (maxchars)\r\n", mappedFilename);
									continue;
								}
							}
							// The line-ending style is set only when no CRLF occurs: any LF sets
							// isUNIX and any CR sets isMAC, and both can be set at once.
							// Replacements are written with CRLF turned back into that style, and
							// the file report shows it.
							boolean isMAC = false;
							boolean isUNIX = false;
							int CRLFpos = text.indexOf("\r\n");
							int LFpos = text.indexOf("\n");
							int CRpos = text.indexOf("\r");
							if (CRLFpos == -1) {
								if (LFpos >= 0) {
									isUNIX = true;
								}
								if (CRpos >= 0) {
									isMAC = true;
								}
							}
							// A file with CRLF passes only when its CR and LF counts both equal
							// the CRLF count, and a file without CRLF may not hold both bare CR
							// and bare LF. For example, 3 CRLF and 4 LF is reported. This check
							// only reports; processing continues.
							if (CheckCRLF) {
								int CRLFcount = 0;
								Matcher matcherCRLF = regexpCRLF.matcher(text);
								while (matcherCRLF.find()) {
									CRLFcount++;
								}
								int LFcount = 0;
								Matcher matcherLF = regexpLF.matcher(text);
								while (matcherLF.find()) {
									LFcount++;
								}
								int CRcount = 0;
								Matcher matcherCR = regexpCR.matcher(text);
								while (matcherCR.find()) {
									CRcount++;
								}
								if ((CRLFcount > 0 && (CRLFcount != LFcount || CRLFcount != CRcount)) || (CRLFcount == 0 && LFcount > 0 && CRcount > 0)) {
									errorCount++;
									systemout.println();
									systemout.println("*** ERROR *** Invalid line terminator format.");
									systemout.println("=======================================================");
									systemout.println("File = " + mappedFilename);
									systemout.println("This file contains " + CRLFcount + " set(s) of CR+LF.");
									systemout.println("This file contains " + LFcount + " LF(s).");
									systemout.println("This file contains " + CRcount + " CR(s).");
									systemout.println("=======================================================");
									systemout.println();
								}
							}
							if (fg.filter().equalsIgnoreCase("native2ascii")) {
								Pattern p = Pattern.compile("(?<!\\\\)\\\\u([0-9a-fA-F]{4})");
								Matcher m = p.matcher(text);
								StringBuilder sb = new StringBuilder("");
								int pos = 0;
								while (m.find()) {
									char c = (char) Integer.parseInt(m.group(1), 16);
									if (m.start() > pos) {
										sb.append(text.substring(pos, m.start()));
									}
									sb.append(c);
									pos = m.end();
								}
								sb.append(text.substring(pos));
								text = sb;
							} else if (fg.filter().equalsIgnoreCase("rtf")) {
								// rtf decodes each pair of \'hh escapes with lowercase hex digits
								// as two bytes, forming one character in the read encoding. The
								// update path writes them back.
								Pattern p = Pattern.compile("\\\\'([0-9a-z][0-9a-z])\\\\'([0-9a-z][0-9a-z])");
								Matcher m = p.matcher(text);
								StringBuilder sb = new StringBuilder("");
								int pos = 0;
								while (m.find()) {
									byte[] b = new byte[2];
									b[0] = (byte) Integer.parseInt(m.group(1), 16);
									b[1] = (byte) Integer.parseInt(m.group(2), 16);
									String s = new String(b, fg.getReadEncoding());
									if (m.start() > pos) {
										sb.append(text.substring(pos, m.start()));
									}
									sb.append(s);
									pos = m.end();
								}
								sb.append(text.substring(pos));
								text = sb;
							} else if (fg.filter().equalsIgnoreCase("Mainframe:Assembler")) {
							} else if ((fg.filter().length() > 5 && fg.filter().substring(0, 5).equalsIgnoreCase("crlf:"))) {
							} else if (fg.filter().length() > 0) {
								// Any other filter name expects blocks ending in \xff\x01. Each
								// block's first 0x5C units are copied, where \xff with its
								// following char counts as one unit. Then each record is a length
								// char followed by that many chars, copied and padded with '@' to
								// 80; a length of 10 gives 10 chars and 70 '@'.
								Pattern p = Pattern.compile("((?:[^\\xff]+(?:\\xff{2})?)+)\\xff\\x01");
								Matcher m = p.matcher(text);
								StringBuilder sb = new StringBuilder("");
								int pos = 0;
								while (m.find()) {
									// Prints each block's start and end offsets in hex.
									systemout.println("start = " + Integer.toHexString(m.start()) + " , end = " + Integer.toHexString(m.end()));
									for (int headerIndex = 0; headerIndex < 0x5C; headerIndex++) {
										if (text.charAt(pos) == '\u00ff') {
											sb.append(text.substring(pos, pos + 2));
											pos += 2;
										} else {
											sb.append(text.charAt(pos));
											pos++;
										}
									}
									while (pos < m.end(1)) {
										int length = text.charAt(pos);
										sb.append(text.substring(pos + 1, pos + 1 + length));
										pos += length + 1;
										for (; length < 80; length++) {
											sb.append('@');
										}
									}
									sb.append(text.substring(pos, pos + 2));
									pos = m.end(0);
								}
								sb.append(text.substring(pos));
								text = sb;
							}
							// In update mode buf collects the rewritten text for the current
							// target rule. The three counters are per file and are added to the
							// run totals after the file.
							StringBuilder buf = new StringBuilder();
							int matchCount = 0;
							int updateCount = 0;
							int wordCount = 0;
							ArrayList<ValidationRule> vArray = fg.getValidationArray();
							ArrayList<ConvertRule> cArray = fg.getConvertArray();
							ArrayList<TargetRule> tArray = fg.getTargetArray();
							// Every target rule whose path filters accept the file runs separately
							// over the whole text, with the regions recomputed each time. In
							// update mode the text is replaced after each rule, so later rules see
							// the earlier rules' translations.
							for (int tArrayIndex = 0; tArrayIndex < tArray.size(); tArrayIndex++) {
								if (tArray.get(tArrayIndex).getIncludeFilter().pattern().equals("") || tArray.get(tArrayIndex).getIncludeFilter().matcher(inf.getPath()).find()) {
									if (tArray.get(tArrayIndex).getExcludeFilter().pattern().equals("") || !tArray.get(tArrayIndex).getExcludeFilter().matcher(inf.getPath()).find()) {
										int targetSequence = 0;
										int appendPosition = 0;
										String contentID = tArray.get(tArrayIndex).getContentID();

										// With %%TSEQ(id)%% in the description, matches are
										// numbered per enclosing region whose ID is id, instead of
										// per region found.
										String TSeqID = "";
										Matcher TSeqMatcher = regexpTSEQ.matcher(tArray.get(tArrayIndex).getDescription());
										if (TSeqMatcher.find()) {
											TSeqID = TSeqMatcher.group(1);
										} else {
											TSeqID = "";
										}
										
										// Get exclude position
										ArrayList<RegionMap> ePosArray = new ArrayList<RegionMap>();
										ArrayList<ExcludeRule> eArray = fg.getExcludeArray();
										
										// Implement remove-pattern
										for (int eArrayIndex = 0; eArrayIndex < eArray.size(); eArrayIndex++) {
											// Top-level remove patterns delete their matches
											// before any offset is taken, so every position below
											// refers to the reduced text.
											if (eArray.get(eArrayIndex).getParentID().length() == 0 && eArray.get(eArrayIndex).getRemoveFlag()) {
												text = text.replace(0, text.length(), eArray.get(eArrayIndex).getPattern().matcher(text).replaceAll(""));
											}
										}
										
										// Get exclude position
										ArrayList<String> excludeID = new ArrayList<String>();
										// Regions start as the whole text with ID "", plus one
										// whole-text region per distinct exclude ID. Exclude IDs
										// "a", "a", "b" give regions "", "a" and "b".
										ePosArray.add(new RegionMap(0, text.length(), ""));
										for (int eArrayIndex = 0; eArrayIndex < eArray.size(); eArrayIndex++) {
											if (eArray.get(eArrayIndex).getID().length() > 0 && !excludeID.contains(eArray.get(eArrayIndex).getID())) {
												ePosArray.add(new RegionMap(0, text.length(), eArray.get(eArrayIndex).getID()));
												excludeID.add(eArray.get(eArrayIndex).getID());
											}
										}
										
										// Replace the captured groups of space-flagged exclude patterns with spaces
										for (int eArrayIndex = 0; eArrayIndex < eArray.size(); eArrayIndex++) { 
											// Each captured group named by the rule's data indexes
											// is blanked to the same number of spaces, so no
											// offset changes. "." does not match line terminators,
											// so line breaks inside the group are kept.
											if (eArray.get(eArrayIndex).getParentID().length() == 0 && eArray.get(eArrayIndex).getSpaceFlag()) {
												Matcher eArrayMatcher = eArray.get(eArrayIndex).getPattern().matcher(text);
												StringBuilder sb = new StringBuilder("");
												int pos = 0;
												while (eArrayMatcher.find()) {
													for (int gc = 1; gc <= eArrayMatcher.groupCount(); gc++) {
														if (eArrayMatcher.start(gc) >= 0) {
															for (int di = 0; di < eArray.get(eArrayIndex).getDataIndex().length; di++) {
																if (eArray.get(eArrayIndex).getDataIndex()[di] == gc) {
																	if (eArrayMatcher.start(gc) > pos) {
																		sb.append(text.substring(pos, eArrayMatcher.start(gc)));
																	}
																	sb.append(eArrayMatcher.group(gc).replaceAll(".", " "));
																	pos = eArrayMatcher.end(gc);
																	break;
																}
															}
														}
													}
												}
												sb.append(text.substring(pos));
												text = sb;
											}
										}
										
										// Implement exclude-pattern
										for (int eArrayIndex = 0; eArrayIndex < eArray.size(); eArrayIndex++) { 
											// Each top-level plain exclude pattern cuts its
											// captured groups, group 0 included when listed, out
											// of the regions carrying its own ID. Other regions
											// pass unchanged. Region [0,100) with a group at
											// [20,30) becomes [0,20) and [30,100).
											if (eArray.get(eArrayIndex).getParentID().length() == 0 && !eArray.get(eArrayIndex).getRemoveFlag() && !eArray.get(eArrayIndex).getSpaceFlag()) { 
												Matcher eArrayMatcher = eArray.get(eArrayIndex).getPattern().matcher(text);
												ArrayList<RegionMap> tempPosArray = new ArrayList<RegionMap>();
												for (int ePosArrayIndex = 0; ePosArrayIndex < ePosArray.size(); ePosArrayIndex++) {
													int start = ePosArray.get(ePosArrayIndex).StartPos;
													int end = ePosArray.get(ePosArrayIndex).EndPos;
													String id = ePosArray.get(ePosArrayIndex).ID;
													if (eArray.get(eArrayIndex).getID() == id) {
														eArrayMatcher.region(start, end);
														while (eArrayMatcher.find()) {
															for (int groupcount = 0; groupcount <= eArrayMatcher.groupCount(); groupcount++) {
																if (eArrayMatcher.start(groupcount) >= 0) {
																	for (int di = 0; di < eArray.get(eArrayIndex).getDataIndex().length; di++) {
																		if (eArray.get(eArrayIndex).getDataIndex()[di] == groupcount) {
																			if (start < eArrayMatcher.start(groupcount)) {
																				tempPosArray.add(new RegionMap(start, eArrayMatcher.start(groupcount), id));
																			}
																			start = eArrayMatcher.end(groupcount);
																			break;
																		}
																	}
																}
															}
														}
													}
													// Whatever is left of the region after its last cut
													// is kept as a region.
													if (start < end) {
														tempPosArray.add(new RegionMap(start, end, id));
													}
												}
												ePosArray = tempPosArray;
											}
										}
										// Get include position
										ArrayList<RegionMap> iPosArray = new ArrayList<RegionMap>(10000);
										ArrayList<IncludeRule> iArray = fg.getIncludeArray();
										// Include regions are collected into iPosArray; its
										// initial capacity of 10000 only avoids regrowth.
										for (int iArrayIndex = 0; iArrayIndex < iArray.size(); iArrayIndex++) {
											// Only top-level include rules whose path filters
											// accept the file are applied here; nested rules are
											// applied further down.
											if (iArray.get(iArrayIndex).getParentID().length() == 0 && (iArray.get(iArrayIndex).getIncludeFilter().pattern().equals("") || iArray.get(iArrayIndex).getIncludeFilter().matcher(inf.getPath()).find()) && (iArray.get(iArrayIndex).getExcludeFilter().pattern().equals("") || !iArray.get(iArrayIndex).getExcludeFilter().matcher(inf.getPath()).find())) {
												Matcher iArrayMatcher = iArray.get(iArrayIndex).getPattern().matcher(text);
												for (int ePosArrayIndex = 0; ePosArrayIndex < ePosArray.size(); ePosArrayIndex++) {
													int start = ePosArray.get(ePosArrayIndex).StartPos;
													int end = ePosArray.get(ePosArrayIndex).EndPos;
													iArrayMatcher.region(start, end);
													// Include patterns search only regions with ID "".
													// Regions that carry an exclude ID are copied
													// through with that ID.
													if (ePosArray.get(ePosArrayIndex).ID.length() == 0) {
														int unmatchStart = start;
														int unmatchEnd = end;
														while (iArrayMatcher.find()) {
															String key = "";
															String memo = "";
															// Any match clears the unmatch range, so an
															// unmatch-id region is added only when the pattern
															// matches nothing in the region.
															unmatchStart = 0;
															unmatchEnd = 0;
															// A match whose data group is beyond the pattern's
															// groups, or did not take part, is skipped. It still
															// counts as a match for the unmatch test.
															if (iArrayMatcher.groupCount() < iArray.get(iArrayIndex).getDataIndex() || iArrayMatcher.start(iArray.get(iArrayIndex).getDataIndex()) < 0) {
																continue;
															}
															// The key joins the participating key groups with
															// "." and drops the leading dot, so groups "menu"
															// and "open" give "menu.open". String.replace is
															// literal, so each LF in a key becomes the three
															// characters \\n and each CR becomes \\r.
															for (int m = 0; m < iArray.get(iArrayIndex).getKeyIndex().size(); m++) {
																if (iArrayMatcher.groupCount() >= iArray.get(iArrayIndex).getKeyIndex().get(m) && iArrayMatcher.start(iArray.get(iArrayIndex).getKeyIndex().get(m)) >= 0) {
																	key +=  "." + iArrayMatcher.group(iArray.get(iArrayIndex).getKeyIndex().get(m))
																	                .replace("\n", "\\\\n")
																	                .replace("\r", "\\\\r");
																}
															}
															if (key.length() > 0 && key.charAt(0) == '.') {
																key = key.substring(1);
															}
															if (iArray.get(iArrayIndex).getMemoIndex() >= 0 && iArrayMatcher.groupCount() >= iArray.get(iArrayIndex).getMemoIndex() && iArrayMatcher.start(iArray.get(iArrayIndex).getMemoIndex()) >= 0) {
																memo = iArrayMatcher.group(iArray.get(iArrayIndex).getMemoIndex());
															}
															// The region covers the data group, not the whole
															// match, and carries the rule's ID, key and memo.
															iPosArray.add(new RegionMap(iArrayMatcher.start(iArray.get(iArrayIndex).getDataIndex()), iArrayMatcher.end(iArray.get(iArrayIndex).getDataIndex()), iArray.get(iArrayIndex).getID(), key, memo));
															// With an outer-id, the text between matches becomes
															// regions with that ID. start moves past each match.
															if (iArray.get(iArrayIndex).getOuterID().length() > 0) {
																if (start < iArrayMatcher.start()) {
																	iPosArray.add(new RegionMap(start, iArrayMatcher.start(), iArray.get(iArrayIndex).getOuterID(), "", ""));
																}
																start = iArrayMatcher.end();
															}
														}
														if (unmatchStart < unmatchEnd && iArray.get(iArrayIndex).getUnmatchID().length() > 0) {
															iPosArray.add(new RegionMap(unmatchStart, unmatchEnd, iArray.get(iArrayIndex).getUnmatchID(), "", ""));
														}
													} else {
														iPosArray.add(new RegionMap(start, end, ePosArray.get(ePosArrayIndex).ID, "", ""));
													}
													// The part after the last match gets the outer ID.
													// When nothing matched, start is still the region
													// start, so the whole region gets it.
													if (iArray.get(iArrayIndex).getOuterID().length() > 0 && start < end) {
														iPosArray.add(new RegionMap(start, end, iArray.get(iArrayIndex).getOuterID(), "", ""));
													}
												}
											}
										}
										// Without any include region, the exclude regions stand
										// in. Target rules with an empty include-id then see the
										// text minus its excluded parts.
										if (iPosArray.size() == 0) {
											iPosArray = ePosArray;
										}

										// Implement nested exclude-pattern and nested include-pattern
										for (int iPosArrayIndex = 0; iPosArrayIndex < iPosArray.size(); iPosArrayIndex++) {
											// The list grows while it is walked, so child regions
											// added here are visited too, and deeper nesting
											// levels are handled.
											if (iPosArray.get(iPosArrayIndex).ID.length() > 0) {
												for (int eArrayIndex = 0; eArrayIndex < eArray.size(); eArrayIndex++) {
													// A nested exclude does not cut. One match anywhere
													// in the region relabels the whole region with the
													// ID U+FEFF, so target and nested include rules
													// keyed on the old ID no longer reach it.
													if (iPosArray.get(iPosArrayIndex).ID == eArray.get(eArrayIndex).getParentID() && !eArray.get(eArrayIndex).getRemoveFlag() && !eArray.get(eArrayIndex).getSpaceFlag()) {
														int start = iPosArray.get(iPosArrayIndex).StartPos;
														int end = iPosArray.get(iPosArrayIndex).EndPos;
														Matcher eArrayMatcher = eArray.get(eArrayIndex).getPattern().matcher(text);
														eArrayMatcher.region(start, end);
														if (eArrayMatcher.find()) {
															iPosArray.get(iPosArrayIndex).ID = "\uFEFF";
														}
													}
												}
												// Nested include rules search inside their parent
												// region. Child regions start with the parent's key
												// and memo, extend the key with their own key
												// groups, and record the parent index used for TSEQ
												// counting.
												for (int iArrayIndex = 0; iArrayIndex < iArray.size(); iArrayIndex++) {
													if (iPosArray.get(iPosArrayIndex).ID == iArray.get(iArrayIndex).getParentID() && (iArray.get(iArrayIndex).getIncludeFilter().pattern().equals("") || iArray.get(iArrayIndex).getIncludeFilter().matcher(inf.getPath()).find()) && (iArray.get(iArrayIndex).getExcludeFilter().pattern().equals("") || !iArray.get(iArrayIndex).getExcludeFilter().matcher(inf.getPath()).find())) {
														int start = iPosArray.get(iPosArrayIndex).StartPos;
														int end = iPosArray.get(iPosArrayIndex).EndPos;
														Matcher iArrayMatcher = iArray.get(iArrayIndex).getPattern().matcher(text);
														iArrayMatcher.region(start, end);
														int unmatchStart = start;
														int unmatchEnd = end;
														while (iArrayMatcher.find()) {
															String key = iPosArray.get(iPosArrayIndex).Key;
															String memo = iPosArray.get(iPosArrayIndex).Memo;
															unmatchStart = 0;
															unmatchEnd = 0;
															if (iArrayMatcher.groupCount() < iArray.get(iArrayIndex).getDataIndex() || iArrayMatcher.start(iArray.get(iArrayIndex).getDataIndex()) < 0) {
																continue;
															}
															for (int m = 0; m < iArray.get(iArrayIndex).getKeyIndex().size(); m++) {
																if (iArrayMatcher.groupCount() >= iArray.get(iArrayIndex).getKeyIndex().get(m) && iArrayMatcher.start(iArray.get(iArrayIndex).getKeyIndex().get(m)) >= 0) {
																	key +=  "." + iArrayMatcher.group(iArray.get(iArrayIndex).getKeyIndex().get(m))
																	                .replace("\n", "\\\\n")
																	                .replace("\r", "\\\\r");
																}
															}
															if (key.length() > 0 && key.charAt(0) == '.') {
																key = key.substring(1);
															}
															
															if (iArray.get(iArrayIndex).getMemoIndex() >= 0 && iArrayMatcher.groupCount() >= iArray.get(iArrayIndex).getMemoIndex() && iArrayMatcher.start(iArray.get(iArrayIndex).getMemoIndex()) >= 0) {
																memo = iArrayMatcher.group(iArray.get(iArrayIndex).getMemoIndex());
															}
															iPosArray.add(new RegionMap(iArrayMatcher.start(iArray.get(iArrayIndex).getDataIndex()), iArrayMatcher.end(iArray.get(iArrayIndex).getDataIndex()), iArray.get(iArrayIndex).getID(), key, memo, iPosArrayIndex));
															if (iArray.get(iArrayIndex).getOuterID().length() > 0) {
																if (start < iArrayMatcher.start()) {
																	iPosArray.add(new RegionMap(start, iArrayMatcher.start(), iArray.get(iArrayIndex).getOuterID(), iPosArray.get(iPosArrayIndex).Key, iPosArray.get(iPosArrayIndex).Memo, iPosArrayIndex));
																}
																start = iArrayMatcher.end();
															}
														}
														if (unmatchStart < unmatchEnd && iArray.get(iArrayIndex).getUnmatchID().length() > 0) {
															iPosArray.add(new RegionMap(unmatchStart, unmatchEnd, iArray.get(iArrayIndex).getUnmatchID(), iPosArray.get(iPosArrayIndex).Key, iPosArray.get(iPosArrayIndex).Memo, iPosArrayIndex));
														}
														if (iArray.get(iArrayIndex).getOuterID().length() > 0 && start < end) {
															iPosArray.add(new RegionMap(start, end, iArray.get(iArrayIndex).getOuterID(), iPosArray.get(iPosArrayIndex).Key, iPosArray.get(iPosArrayIndex).Memo, iPosArrayIndex));
														}
													}
												}
											}
										}
										if (iPosArray.size() == 0) {
											iPosArray = ePosArray;
										}

										// Sort the regions by position through an index list
										ArrayList<IndirectRegionMap> indirectPosArray = new ArrayList<IndirectRegionMap>(10000);
										// Regions are ordered by start, then end, through an index
										// list instead of by sorting iPosArray itself. ParentIndex
										// values point into iPosArray by position and must stay
										// valid.
										for (int iPosArrayIndex = 0; iPosArrayIndex < iPosArray.size(); iPosArrayIndex++) {
											indirectPosArray.add(new IndirectRegionMap(iPosArray.get(iPosArrayIndex).StartPos, iPosArray.get(iPosArrayIndex).EndPos, iPosArrayIndex));
										}
										Collections.sort(indirectPosArray, new Comparator<IndirectRegionMap>() {
											@Override
											public int compare(IndirectRegionMap first, IndirectRegionMap second) {
												if (first.StartPos != second.StartPos) {
													return first.StartPos - second.StartPos;
												}
												if (first.EndPos != second.EndPos) {
													return first.EndPos - second.EndPos;
												}
												return 0;
											}
										});

										// Search target position
										Matcher matcher = tArray.get(tArrayIndex).getPattern().matcher(text);
										// One matcher per target rule, re-bounded to each region
										// in turn. Regions are visited in text order, so
										// replacements can be appended in order.
										for (int indirectIndex = 0; indirectIndex < indirectPosArray.size(); indirectIndex++) {
											int iPosArrayIndex = indirectPosArray.get(indirectIndex).Index;
											// A region is searched only if its ID equals the
											// target's include-id, ignoring case.
											if (tArray.get(tArrayIndex).getIncludeID().equalsIgnoreCase(iPosArray.get(iPosArrayIndex).ID)) {
												// With a cross-id, a region is kept only when it
												// covers the start or the end of some region with
												// that ID. Region [10,20] with cross region [15,30]
												// covers 15 and is kept. Region [18,20], inside
												// [15,30], covers neither, and the scan stops there.
												if (tArray.get(tArrayIndex).getCrossID().length() > 0) {
													boolean hit = false;
													for (int crossIndex = 0; crossIndex < indirectPosArray.size(); crossIndex++) {
														int crossPosArrayIndex = indirectPosArray.get(crossIndex).Index;
														if (tArray.get(tArrayIndex).getCrossID().equalsIgnoreCase(iPosArray.get(crossPosArrayIndex).ID) && iPosArray.get(iPosArrayIndex).StartPos <= iPosArray.get(crossPosArrayIndex).EndPos) {
															if (iPosArray.get(iPosArrayIndex).StartPos <= iPosArray.get(crossPosArrayIndex).EndPos && iPosArray.get(iPosArrayIndex).EndPos >= iPosArray.get(crossPosArrayIndex).EndPos) {
																hit = true;
																break;
															}
															if (iPosArray.get(iPosArrayIndex).StartPos <= iPosArray.get(crossPosArrayIndex).StartPos && iPosArray.get(iPosArrayIndex).EndPos >= iPosArray.get(crossPosArrayIndex).StartPos) {
																hit = true;
																break;
															}
															if (iPosArray.get(iPosArrayIndex).EndPos > iPosArray.get(crossPosArrayIndex).StartPos) {
																break;
															}
														}
													}
													if (!hit) {
														continue;
													}
												}
												matcher.region(iPosArray.get(iPosArrayIndex).StartPos, iPosArray.get(iPosArrayIndex).EndPos);
												// The label lets errors abandon the remaining
												// matches of this region; the region loop then goes
												// on.
												matchLoop: while (matcher.find()) {
													// matchCount runs over the whole file across target
													// rules, targetSequence over this rule, and Counter
													// over the region.
													matchCount++;
													targetSequence++;
													int regionCount = (++iPosArray.get(iPosArrayIndex).Counter);
													// Each match also counts in every ancestor reached
													// through ParentIndex while the index is above 0. If
													// an ancestor carries TSeqID, regionCount takes that
													// ancestor's count, which gives %%TSEQ(id)%% its
													// per-region number.
													for (int l = iPosArray.get(iPosArrayIndex).ParentIndex; l > 0; l = iPosArray.get(l).ParentIndex) {
														iPosArray.get(l).Counter++;
														if (iPosArray.get(l).ID.equalsIgnoreCase(TSeqID)) {
															regionCount = iPosArray.get(l).Counter;
														}
													}

													if (execMode.equalsIgnoreCase("extract") || execMode.equalsIgnoreCase("update")) {
														TranslationUnit w = new TranslationUnit();
														String concat = "";
														w.setFilename(inf.getPath());
														// The rule string is the pattern plus "#" and the
														// file-wide match number.
														w.setRule(tArray.get(tArrayIndex).getPattern().pattern() + "#" + matchCount);
														w.setStatus(new TranslationUnitStatus(TranslationUnitStatus.STATUS.UNKNOWN, matchingLevel[0], 100));
														if (tArray.get(tArrayIndex).getStatus().length() > 0) {
															w.setLeverageStatus(tArray.get(tArrayIndex).getStatus());
														}
														if (tArray.get(tArrayIndex).getLStatus().length() > 0) {
															w.setLinguistStatus(tArray.get(tArrayIndex).getLStatus());
														}
														// Every configured capture index is checked against
														// the pattern's group count before use. A bad index
														// throws, processFile rethrows it, and the run ends.
														for (int m = 0; m < tArray.get(tArrayIndex).getKeyIndex().size(); m++) {
															if (matcher.groupCount() < tArray.get(tArrayIndex).getKeyIndex().get(m)) {
																errorCount++;
																throw new I18ntoolException(-1, "Invalid keycapture parameter = " + tArray.get(tArrayIndex).getKeyIndex().get(m),
																		"File = " + w.getFilename() + "\r\nRule = " + w.getNoseqRule() + "#" + w.getSeq() + "\r\nMatcher = " + matcher.group(0));
															}
														}
														for (int m = 0; m < tArray.get(tArrayIndex).getDataIndex().size(); m++) {
															if (matcher.groupCount() < tArray.get(tArrayIndex).getDataIndex().get(m)) {
																errorCount++;
																throw new I18ntoolException(-1, "Invalid datacapture parameter = " + tArray.get(tArrayIndex).getDataIndex().get(m),
																		"File = " + w.getFilename() + "\r\nRule = " + w.getNoseqRule() + "#" + w.getSeq() + "\r\nMatcher = " + matcher.group(0));
															}
														}
														if (matcher.groupCount() < tArray.get(tArrayIndex).getWidthIndex()) {
															errorCount++;
															throw new I18ntoolException(-1, "Invalid widthcapture parameter = " + tArray.get(tArrayIndex).getWidthIndex(),
																	"File = " + w.getFilename() + "\r\nRule = " + w.getNoseqRule() + "#" + w.getSeq() + "\r\nMatcher = " + matcher.group(0));
														}
														if (matcher.groupCount() < tArray.get(tArrayIndex).getMemoIndex()) {
															errorCount++;
															throw new I18ntoolException(-1, "Invalid memocapture parameter = " + tArray.get(tArrayIndex).getMemoIndex(),
																	"File = " + w.getFilename() + "\r\nRule = " + w.getNoseqRule() + "#" + w.getSeq() + "\r\nMatcher = " + matcher.group(0));
														}
														// An optional group that did not take part is an
														// error here; the rest of the region's matches are
														// skipped.
														for (int groupIndex = 1; groupIndex <= matcher.groupCount(); groupIndex++) {
															if (matcher.group(groupIndex) == null) {
																errorCount++;
																systemout.println();
																systemout.println("*** ERROR *** Capture group(" + groupIndex + ") is null.");
																systemout.println("=======================================================");
																systemout.println("File = " + w.getFilename());
																systemout.println("Rule = " + w.getNoseqRule() + "#" + w.getSeq());
																systemout.println("matcher = " + matcher.group(0));
																systemout.println("=======================================================");
																systemout.println();
																break matchLoop;
															}
														}
														// With a target encoding, the captured text is
														// encoded in the file's encoding and decoded in the
														// target's, for strings stored in a different
														// encoding than the file's.
														if (tArray.get(tArrayIndex).getEncoding().length() > 0) {
															w.setTargetText(new String(matcher.group(tArray.get(tArrayIndex).getDataIndex().get(0)).getBytes(mappedEncoding), tArray.get(tArrayIndex).getEncoding()));
															w.setReplaceText(new String(matcher.group(tArray.get(tArrayIndex).getDataIndex().get(0)).getBytes(mappedEncoding), tArray.get(tArrayIndex).getEncoding()));
														} else {
															w.setTargetText(matcher.group(tArray.get(tArrayIndex).getDataIndex().get(0)));
															w.setReplaceText(matcher.group(tArray.get(tArrayIndex).getDataIndex().get(0)));
														}
														// The replace text defaults to the data text and is
														// taken from its own group when a replace index is
														// set.
														if (tArray.get(tArrayIndex).getReplaceIndex() >= 0 && matcher.groupCount() >= tArray.get(tArrayIndex).getReplaceIndex()) {
															if (tArray.get(tArrayIndex).getEncoding().length() > 0) {
																w.setReplaceText(new String(matcher.group(tArray.get(tArrayIndex).getReplaceIndex()).getBytes(mappedEncoding), tArray.get(tArrayIndex).getEncoding()));
															} else {
																w.setReplaceText(matcher.group(tArray.get(tArrayIndex).getReplaceIndex()));
															}
														}
														// The instruction is the region memo followed by the
														// target's memo group, or the region memo alone.
														if (tArray.get(tArrayIndex).getMemoIndex() >= 0 && matcher.groupCount() >= tArray.get(tArrayIndex).getMemoIndex()) {
															if (tArray.get(tArrayIndex).getEncoding().length() > 0) {
																w.setInstruction(new String((iPosArray.get(iPosArrayIndex).Memo + matcher.group(tArray.get(tArrayIndex).getMemoIndex())).getBytes(mappedEncoding), tArray.get(tArrayIndex).getEncoding()));
															} else {
																w.setInstruction(iPosArray.get(iPosArrayIndex).Memo + matcher.group(tArray.get(tArrayIndex).getMemoIndex()));
															}
														} else if (iPosArray.get(iPosArrayIndex).Memo.length() > 0) {
															if (tArray.get(tArrayIndex).getEncoding().length() > 0) {
																w.setInstruction(new String(iPosArray.get(iPosArrayIndex).Memo.getBytes(mappedEncoding), tArray.get(tArrayIndex).getEncoding()));
															} else {
																w.setInstruction(iPosArray.get(iPosArrayIndex).Memo);
															}
														}
														// The address is the start offset of the first data
														// group.
														w.setAddress(matcher.start(tArray.get(tArrayIndex).getDataIndex().get(0)));
														int line = Collections.binarySearch(LineAddress, w.getAddress());
														if (line < 0) {
															w.setLine(Math.abs(line));
														} else {
															w.setLine(line + 1);
														}
														// The ID is the region key followed by the target's
														// key groups, joined with "." and without a leading
														// dot.
														String tempID = "";
														if (iPosArray.get(iPosArrayIndex).Key.length() > 0) {
															if (tArray.get(tArrayIndex).getEncoding().length() > 0) {
																tempID += new String(iPosArray.get(iPosArrayIndex).Key.getBytes(mappedEncoding), tArray.get(tArrayIndex).getEncoding());
															} else {
																tempID += iPosArray.get(iPosArrayIndex).Key;
															}
														}
														if (tArray.get(tArrayIndex).getKeyIndex().size() > 0) {
															for (int m = 0; m < tArray.get(tArrayIndex).getKeyIndex().size(); m++) {
																if (tArray.get(tArrayIndex).getEncoding().length() > 0) {
																	tempID += "." + new String(matcher.group(tArray.get(tArrayIndex).getKeyIndex().get(m)).getBytes(mappedEncoding), tArray.get(tArrayIndex).getEncoding())
													                .replace("\n", "\\\\n")
													                .replace("\r", "\\\\r");
																} else {
																	tempID += "." + matcher.group(tArray.get(tArrayIndex).getKeyIndex().get(m))
													                .replace("\n", "\\\\n")
													                .replace("\r", "\\\\r");
																}
															}
															if (tempID.charAt(0) == '.') {
																tempID = tempID.substring(1);
															}
														}
														// A description starting with "." is appended, one
														// ending with "." is prepended, and any other is
														// appended after a ".". Placeholders are then
														// filled: key "menu" with description "%%SEQ%%" at
														// file-wide match 3 gives "menu.3".
														if (tArray.get(tArrayIndex).getDescription().length() > 0) {
															if (tArray.get(tArrayIndex).getDescription().startsWith(".")) {
																tempID += tArray.get(tArrayIndex).getDescription();
															} else if (tArray.get(tArrayIndex).getDescription().endsWith(".")) {
																tempID = tArray.get(tArrayIndex).getDescription() + tempID;
															} else {
																tempID += "." + tArray.get(tArrayIndex).getDescription();
															}
															if (tempID.charAt(0) == '.') {
																tempID = tempID.substring(1);
															}
															tempID = tempID.replaceAll("%%SEQ%%", Integer.toString(matchCount));
															tempID = tempID.replaceAll("%%TSEQ%%", Integer.toString(targetSequence));
															tempID = tempID.replaceAll("%%TSEQ\\([^\\)]*?\\)%%", Integer.toString(regionCount));
															tempID = tempID.replaceAll("%%RULE%%", Matcher.quoteReplacement(tArray.get(tArrayIndex).getPattern().pattern()));
															tempID = tempID.replaceAll("%%PATH%%", Matcher.quoteReplacement(inf.getPath()));
															tempID = tempID.replaceAll("%%FILE%%", Matcher.quoteReplacement(currentFilename));
															tempID = tempID.replaceAll("%%TARGET%%", Matcher.quoteReplacement(w.getTargetText()).replace("\n", "\\\\n").replace("\r", "\\\\r"));
														}
														// Without a key or description, the ID is the target
														// text with its line breaks escaped.
														if (tempID.length() == 0) {
															tempID = w.getTargetText().replace("\n", "\\\\n").replace("\r", "\\\\r");
														}
														if (tempID.length() > defaultIDMaxLength) {
															w.setID(tempID.substring(0, defaultIDMaxLength));
														} else {
															w.setID(tempID);
														}
														// Content filters are comma-separated names. They
														// apply here in the listed order, and in reverse
														// order when the translation is written back.
														String[] filters = tArray.get(tArrayIndex).getContentFilter().split(",");
														if (tArray.get(tArrayIndex).getContentFilter().length() > 0) {
															for (int icf = 0; icf < filters.length; icf++) {
																// generateYomi builds the reading of the replace
																// text token by token with the MeCab tagger; the
																// target text is left as it is.
																if (filters[icf].equalsIgnoreCase("generateYomi")) {
																	// Generate the reading of the text with MeCab
																	try {
																		Pattern p = Pattern.compile("^([^,]+?),([^,]+?),([^,]+?),([^,]+?),([^,]+?),([^,]+?),([^,]+?),([^,]+?),([^,]+?)$");
																		StringBuilder sb = new StringBuilder("");
																		Object[] param = new Object[2];
																		param[0] = "SJIS";
																		param[1] = "";
																		// The tagger class is loaded by reflection, so it is
																		// needed only when this filter is used. Its
																		// constructor takes two strings, here "SJIS" and "".
																		Class<?> c = Class.forName("net.moraleboost.mecab.impl.StandardTagger");
																		Class<? extends Tagger> taggerClass = c.asSubclass(net.moraleboost.mecab.Tagger.class);
																		Class[] parameters = new Class[] { String.class, String.class };
																		Tagger tagger = taggerClass.getConstructor(parameters).newInstance(param);
																		// Passing the text through SJIS bytes turns
																		// characters SJIS cannot encode into that charset's
																		// replacement before tagging.
																		byte[] bSJIS = w.getReplaceText().getBytes("SJIS");
																		String sUTF8 = new String(bSJIS, 0, bSJIS.length, "SJIS");
																		Node node = tagger.parse(sUTF8);
																		int start = 0, end = 0;
																		boolean isEndWithAlnum = false;
																		while (node.hasNext()) {
																			String surface = node.next();
																			String feature = node.feature();
																			// Each surface is located after the previous token
																			// so the gaps between tokens can be seen. A gap is
																			// kept only between two alphanumeric tokens, so "ABC
																			// DEF" keeps its space.
																			start = sUTF8.indexOf(surface, end);
																			if (isEndWithAlnum && surface.substring(0, 1).matches("\\p{Alnum}")) {
																				sb.append(sUTF8.substring(end, start));
																			}
																			isEndWithAlnum = surface.substring(surface.length() - 1).matches("\\p{Alnum}");
																			Matcher mt = p.matcher(feature);
																			if (mt.find()) {
																				// Tokens with a nine-field feature contribute field
																				// 8 converted by KatakanaToHiragana; digits keep
																				// their surface form. Listed bracket characters are
																				// dropped.
																				if (!surface.matches("［|］|「|」")) {
																					if (surface.matches("\\p{N}")) {
																						sb.append(KatakanaToHiragana(surface));
																					} else {
																						sb.append(KatakanaToHiragana(mt.group(8)));
																					}
																				}
																			} else {
																				// Tokens without a nine-field feature are kept as
																				// their surface converted to hiragana, except
																				// bracket characters in full and half width.
																				if (!surface.matches("［|］|\\[|\\]|「|」|｢|｣")) {
																					sb.append(KatakanaToHiragana(surface));
																				}
																			}
																			end = start + surface.length();
																		}
																		w.setReplaceText(sb.toString());
																		tagger.close();
																	} catch (Exception e) {
																		// A tagger failure prints the stack trace and leaves
																		// the replace text unchanged.
																		e.printStackTrace();
																	}
																} else if (filters[icf].equalsIgnoreCase("dlginit")) {
																	// dlginit reads each "0xHHLL" word as two bytes, low
																	// byte first. A zero low byte keeps neither byte,
																	// and a zero high byte keeps only the low one:
																	// "0x4241" gives bytes 41 42 and "0x0041" gives 41.
																	Pattern p = Pattern.compile("0x([0-9a-z]{2})([0-9a-z]{2})");
																	Matcher mt = p.matcher(w.getTargetText());
																	byte[] b = new byte[w.getTargetText().length() * 3];
																	int pos = 0;
																	while (mt.find()) {
																		b[pos] = (byte) Integer.parseInt(mt.group(2), 16);
																		b[pos + 1] = (byte) Integer.parseInt(mt.group(1), 16);
																		if (Integer.parseInt(mt.group(2), 16) > 0) {
																			pos++;
																			if (Integer.parseInt(mt.group(1), 16) > 0) {
																				pos++;
																			}
																		}
																	}
																	// Only the pos bytes filled are decoded, in the
																	// file's encoding; the rest of b, sized three bytes
																	// per char, is ignored.
																	String decoded = new String(b, 0, pos, mappedEncoding);
																	w.setTargetText(decoded);
																	w.setReplaceText(decoded);
																} else if (filters[icf].equalsIgnoreCase("xml")) {
																	// "&amp;" is decoded last so "&amp;lt;" becomes
																	// "&lt;" and not "<".
																	w.setReplaceText(w.getReplaceText().replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&amp;", "&"));
																	w.setTargetText(w.getTargetText().replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&amp;", "&"));
																} else if (filters[icf].equalsIgnoreCase("AIT")) {
																	// Remove tag
																	Matcher mTAG = Pattern.compile("<(/??)(\\w+)((?:\\s[^>]+?)??)(/?)>").matcher(w.getTargetText());
																	// AIT replaces every tag with a numbered placeholder
																	// and records each number's original tag in the
																	// memo. A start tag takes the next number. An end
																	// tag takes the number of the first open tag with
																	// its name and clears that slot, so repeated names
																	// pair first-opened first; an end tag with no open
																	// start gets a new number. "<b>Hi</b><br/>" becomes
																	// "<1>Hi</1><2/>".
																	StringBuilder sbTAG = new StringBuilder("");
																	StringBuilder sbMEMO = new StringBuilder("");
																	ArrayList<String> tagNameArray = new ArrayList<String>();
																	int posReplace = 0;
																	while (mTAG.find()) {
																		boolean startTAG = true;
																		boolean endTAG = false;
																		boolean endOnlyTag = false;
																		String tagName = mTAG.group(2);
																		String tagAttribute = "";
																		int tagIndex = 0;
																		if (mTAG.start(1) != mTAG.end(1)) {
																			startTAG = false;
																			endTAG = true;
																		}
																		if (mTAG.start(3) != mTAG.end(3)) {
																			tagAttribute = mTAG.group(3);
																		}
																		if (mTAG.start(4) != mTAG.end(4)) {
																			startTAG = true;
																			endTAG = true;
																		}
																		if (startTAG) {
																			tagNameArray.add(tagName);
																			tagIndex = tagNameArray.size();
																		}
																		if (endTAG) {
																			for (int index = 0; index < tagNameArray.size(); index++) {
																				if (tagNameArray.get(index).equals(tagName)) {
																					tagNameArray.set(index, "");
																					tagIndex = index + 1;
																					break;
																				}
																			}
																			if (tagIndex == 0) {
																				tagNameArray.add(tagName);
																				tagIndex = tagNameArray.size();
																				endOnlyTag = true;
																			}
																		}
																		if (mTAG.start() > posReplace) {
																			sbTAG.append(w.getTargetText().substring(posReplace, mTAG.start()));
																		}
																		sbTAG.append("<");
																		if (!startTAG && endTAG) {
																			sbTAG.append("/");
																		}
																		sbTAG.append(tagIndex);
																		if (startTAG && endTAG) {
																			sbTAG.append("/");
																		}
																		sbTAG.append(">");
																		// Memo lines are written for start tags and
																		// unmatched end tags only, as "tag(n)=<name
																		// attributes>"; the write path parses them back.
																		if (startTAG || endOnlyTag) {
																			sbMEMO.append("tag(" + tagIndex + ")=<" + tagName + tagAttribute + ">\r\n");
																		}
																		posReplace = mTAG.end();
																	}
																	sbTAG.append(w.getTargetText().substring(posReplace));
																	// The original target text is kept at the end of the
																	// memo.
																	sbMEMO.append("Target=" + w.getTargetText() + "\r\n");
																	w.setMemoText(sbMEMO.toString());
																	w.setTargetText(sbTAG.toString());
																	// Decode xml
																	w.setTargetText(w.getTargetText().replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&amp;", "&"));
																	w.setReplaceText(w.getTargetText());
																} else if (filters[icf].equalsIgnoreCase("native2ascii")) {
																	// native2ascii here decodes only the replace text.
																	Pattern p = Pattern.compile("(?<!\\\\)\\\\u([0-9a-fA-F]{4})");
																	Matcher mReplace = p.matcher(w.getReplaceText());
																	StringBuilder sbReplace = new StringBuilder("");
																	int posReplace = 0;
																	while (mReplace.find()) {
																		char c = (char) Integer.parseInt(mReplace.group(1), 16);
																		if (mReplace.start() > posReplace) {
																			sbReplace.append(w.getReplaceText().substring(posReplace, mReplace.start()));
																		}
																		sbReplace.append(c);
																		posReplace = mReplace.end();
																	}
																	sbReplace.append(w.getReplaceText().substring(posReplace));
																	w.setReplaceText(sbReplace.toString());
																} else {
																	// Any other filter name ends the run with an
																	// I18ntoolException.
																	errorCount++;
																	throw new I18ntoolException(-1, "Invalid contentfilter parameter = ", "Filter = " + tArray.get(tArrayIndex).getContentFilter());
																}
															}
														}
														// The first text matched by the continuation rule is
														// kept, and every occurrence becomes CRLF, so the
														// unit holds plain lines. On write, each CRLF
														// becomes the kept string again.
														String continuationString = "";
														Matcher mt = Pattern.compile(tArray.get(tArrayIndex).getContinuationRule()).matcher(w.getTargetText());
														if (mt.find()) {
															continuationString = mt.group();
														}
														if (tArray.get(tArrayIndex).getContinuationRule().length() > 0) {
															w.setTargetText(w.getTargetText().replaceAll(tArray.get(tArrayIndex).getContinuationRule(), "\r\n"));
															w.setReplaceText(w.getReplaceText().replaceAll(tArray.get(tArrayIndex).getContinuationRule(), "\r\n"));
														}
														// Convert rules rewrite from-text to to-text here,
														// in order. On write they run in reverse order with
														// the two roles swapped.
														for (int l = 0; l < cArray.size(); l++) {
															if (cArray.get(l).getFromString().length() > 0) {
																w.setTargetText(w.getTargetText().replaceAll(cArray.get(l).getFromString(), cArray.get(l).getToString()));
																w.setReplaceText(w.getReplaceText().replaceAll(cArray.get(l).getFromString(), cArray.get(l).getToString()));
															}
														}
														// An on-read content mapping rewrites target and
														// replace text, and mapping failures are ignored.
														// When the target rule sets neither status, a mapped
														// unit is marked as a full, perfect 100% match.
														if (contentMappingRule.checkID(contentID, "on-read", false)) {
															try {
																w.setTargetText(contentMappingRule.getMappedTargetText(w.getTargetText(), w.getReplaceText(), i18nMapping, contentID, "on-read", false));
																w.setReplaceText(contentMappingRule.getMappedReplaceText(w.getTargetText(), w.getReplaceText(), i18nMapping, contentID, "on-read", false));
																if (tArray.get(tArrayIndex).getStatus().length() == 0 && tArray.get(tArrayIndex).getLStatus().length() == 0
																		&& contentMappingRule.checkStatus(contentID, "on-read", false)) {
																	w.setStatus(new TranslationUnitStatus(TranslationUnitStatus.STATUS.nn_MATCHING, MatchingMethod.FULL, 100), new TranslationUnitLStatus(TranslationUnitLStatus.LSTATUS.PERFECT_MATCHING, MatchingMethod.FULL, 100));
																}
															} catch (Exception e) {
															}
														}
														// The word count is taken after all read-side
														// changes to the unit.
														wordCount += w.getWC();
														
														// The width parameter comes from the width group,
														// from "auto" as the target's byte length in the
														// write encoding, or from the fixed width. It is
														// stored with its measure, encoding and padding.
														if (tArray.get(tArrayIndex).getWidthIndex() > 0) {
															w.setParam("width=" + matcher.group(tArray.get(tArrayIndex).getWidthIndex()) + (tArray.get(tArrayIndex).isWidthByChar() ? ",char" : ",byte") + " encoding=" + fg.getWriteEncoding() + " padding=\"" + tArray.get(tArrayIndex).getPadding() + "\"");
														} else if (tArray.get(tArrayIndex).getWidth().equalsIgnoreCase("auto")) {
															w.setParam("width=" + w.getTargetText().getBytes(fg.getWriteEncoding()).length + (tArray.get(tArrayIndex).isWidthByChar() ? ",char" : ",byte") + " encoding=" + fg.getWriteEncoding() + " padding=\"" + tArray.get(tArrayIndex).getPadding() + "\"");
														} else if (tArray.get(tArrayIndex).getWidth().length() > 0) {
															w.setParam("width=" + tArray.get(tArrayIndex).getWidth() + (tArray.get(tArrayIndex).isWidthByChar() ? ",char" : ",byte") + " encoding=" + fg.getWriteEncoding() + " padding=\"" + tArray.get(tArrayIndex).getPadding() + "\"");
														}
														// In update mode the stored translation is looked up
														// with the method chosen by matchingLevel[0]. A
														// method not listed here leaves the index at -1,
														// which is reported as a missing unit.
														if (execMode.equalsIgnoreCase("update"))  {
															TranslationUnit r = new TranslationUnit();
															int i18nIndex = -1;
															if (matchingLevel[0].equals(MatchingMethod.FULL)) {
																i18nIndex = i18nFile.findByFull(w);
															} else if (matchingLevel[0].equals(MatchingMethod.FILEID)) {
																i18nIndex = i18nFile.findByFileID(w);
															} else if (matchingLevel[0].equals(MatchingMethod.FILE)) {
																i18nIndex = i18nFile.findByFile(w);
															} else if (matchingLevel[0].equals(MatchingMethod.FILESEQ)) {
																i18nIndex = i18nFile.findByFileSEQ(w);
															} else if (matchingLevel[0].equals(MatchingMethod.FILETARGET)) {
																i18nIndex = i18nFile.findByFileTARGET(w);
															} else if (matchingLevel[0].equals(MatchingMethod.ID)) {
																i18nIndex = i18nFile.findByID(w);
															} else if (matchingLevel[0].equals(MatchingMethod.SEQ)) {
																i18nIndex = i18nFile.findBySEQ(w);
															} else if (matchingLevel[0].equals(MatchingMethod.TARGET)) {
																i18nIndex = i18nFile.findByTarget(w);
															} else if (matchingLevel[0].equals(MatchingMethod.ENHANCED)) {
																i18nIndex = i18nFile.findByEnhanced(w);
															} else if (matchingLevel[0].equals(MatchingMethod.CROSSTARGET)) { 
																i18nIndex = i18nFile.findByCrossTarget(w); 
															}  else if (matchingLevel[0].equals(MatchingMethod.TARGETID)) { 
																i18nIndex = i18nFile.findByTargetID(w); 
															}  else if (matchingLevel[0].equals(MatchingMethod.NOFILE)) {
																i18nIndex = i18nFile.findByNoFile(w);
															}  else if (matchingLevel[0].equals(MatchingMethod.NOID)) {
																i18nIndex = i18nFile.findByNoID(w);
															}  else if (matchingLevel[0].equals(MatchingMethod.NORULE)) {
																i18nIndex = i18nFile.findByNoRule(w);
															}  else if (matchingLevel[0].equals(MatchingMethod.NORULESEQ)) {
																i18nIndex = i18nFile.findByNoRuleSeq(w);
															}  else if (matchingLevel[0].equals(MatchingMethod.NOSEQ)) {
																i18nIndex = i18nFile.findByNoSeq(w);
															}  else if (matchingLevel[0].equals(MatchingMethod.NOTARGET)) {
																i18nIndex = i18nFile.findByNoTarget(w);
															}  else if (matchingLevel[0].equals(MatchingMethod.REPLACEFULL)) {
																i18nIndex = i18nFile.findByReplaceFull(w);
															}
															// r takes the stored unit's file, rule, sequence,
															// target and translation.
															if (i18nIndex >= 0) {
																r.setFilename(i18nFile.get(i18nIndex).getFilename());
																r.setNoseqRule(i18nFile.get(i18nIndex).getNoseqRule());
																r.setSeq(i18nFile.get(i18nIndex).getSeq());
																r.setTargetText(i18nFile.get(i18nIndex).getTargetText());
																r.setReplaceText(i18nFile.get(i18nIndex).getReplaceText());
																contentID = tArray.get(tArrayIndex).getContentID();
																// An on-write content mapping rewrites the stored
																// texts; failures are ignored.
																if (contentMappingRule.checkID(contentID, "on-write", false)) {
																	try {
																		r.setTargetText(contentMappingRule.getMappedTargetText(r.getTargetText(), r.getReplaceText(), i18nMapping, contentID, "on-write", false));
																		r.setReplaceText(contentMappingRule.getMappedReplaceText(r.getTargetText(), r.getReplaceText(), i18nMapping, contentID, "on-write", false));
																	} catch (Exception e) {
																	}
																}
																// Decides whether this unit may get pseudo text.
																String pseudoID = tArray.get(tArrayIndex).getPseudoID();
																String expandedText = "";
																boolean isPseudoable;
																// With no pseudo filters, every unit is eligible
																// except one at 100% whose linguist status is one of
																// the four listed. With filters, FILE, LSTATUS and
																// STATUS are checked in that order, and the first
																// key present that does not match excludes the unit.
																if (pseudoFilterMap.isEmpty()) {
																	isPseudoable = true;
																	if (i18nFile.get(i18nIndex).LinguistStatus.percent == 100 &&
																			(i18nFile.get(i18nIndex).LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.SIGNED_OFF ||
																			 i18nFile.get(i18nIndex).LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.PERFECT_MATCHING ||
																			 i18nFile.get(i18nIndex).LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.TRANSLATED_FOR_REVIEW ||
																			 i18nFile.get(i18nIndex).LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.EDITOR_LEVERAGED
																			 )) {
																		isPseudoable = false;
																	}
																} else if (pseudoFilterMap.containsKey("FILE") && !pseudoFilterMap.get("FILE").matcher(i18nFile.get(i18nIndex).getFilename()).find()) {
																	isPseudoable = false;
																} else if (pseudoFilterMap.containsKey("LSTATUS") && !pseudoFilterMap.get("LSTATUS").matcher(i18nFile.get(i18nIndex).LinguistStatus.toString()).find()) {
																	isPseudoable = false;
																} else if (pseudoFilterMap.containsKey("STATUS") && !pseudoFilterMap.get("STATUS").matcher(i18nFile.get(i18nIndex).LeverageStatus.toString()).find()) {
																	isPseudoable = false;
																} else {
																	isPseudoable = true;
																}
																if (isPseudoable) {
																	// The rule for the target's pseudo-id sets the
																	// prefix and postfix, and a postfix marked as the
																	// same repeats the prefix. A rule without its own
																	// percentage or expansion string keeps the values
																	// left by earlier units or the command line.
																	if (pseudoLang != null && pseudoMappingRule.size() > 0) {
																		pseudoPreString = "";
																		pseudoPostString = "";
																		if (pseudoMappingRule.needPrefix(pseudoID)) {
																			pseudoPreString = pseudoMappingRule.getPseudo(pseudoLang, pseudoID);
																		}
																		if (pseudoMappingRule.needPostfix(pseudoID)) {
																			if (pseudoMappingRule.isSame(pseudoID)) {
																				pseudoPostString = pseudoPreString;
																			} else {
																				pseudoPostString = pseudoMappingRule.getPseudo(pseudoLang, pseudoID);
																			}
																		}
																		if (pseudoMappingRule.expansionPercentage(pseudoID) > 0) {
																			expansionPercentage = pseudoMappingRule.expansionPercentage(pseudoID);
																		}
																		if (pseudoMappingRule.expansionString(pseudoID).length() > 0) {
																			expansionString = pseudoMappingRule.expansionString(pseudoID);
																		}
																	}
																	if ((pseudoMappingRule.needPrefix(pseudoID) || pseudoMappingRule.needPostfix(pseudoID)) && pseudoPostString != null && tArray.get(tArrayIndex).isPseudo()) {
																		StringBuilder sb = new StringBuilder("");
																		// Expansion adds length*percentage/100 characters,
																		// minus the prefix and postfix lengths in
																		// full-expansion mode. Without an expansion string
																		// it repeats the text itself, with non-alphanumerics
																		// as spaces; otherwise it cycles the expansion
																		// string. "Save" at 50% adds "Sa".
																		if (expansionPercentage > 0) {
																			int max = r.getReplaceText().length() * expansionPercentage / 100;
																			int off = 0;
																			if (pseudoMappingRule.isFullexpansion(pseudoID)) {
																				max -= pseudoPreString.length() + pseudoPostString.length();
																			}
																			if (expansionString.length() == 0) {
																				for (int l = 0; l < max; l++) {
																					char c = r.getReplaceText().charAt(off++);
																					if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9')) {
																						// alphanumerics are kept
																					} else {
																						c = ' ';
																					}
																					sb.append(c);
																					if (off >= r.getReplaceText().length()) {
																						off = 0;
																					}
																				}
																			} else {
																				for (int l = 0; l < max; l++) {
																					char c = expansionString.charAt(off++);
																					sb.append(c);
																					if (off >= expansionString.length()) {
																						off = 0;
																					}
																				}
																			}
																		}
																		// The result is prefix + text + filler + postfix.
																		// The filler is kept in expandedText so the width
																		// check can measure it separately.
																		r.setReplaceText(pseudoPreString + r.getReplaceText() + sb.toString() + pseudoPostString);
																		expandedText = sb.toString();
																	}
																}
																// Convert rules are undone in reverse order, turning
																// to-text back into from-text.
																for (int l = cArray.size() - 1; l >= 0; l--) {
																	if (cArray.get(l).getToString().length() > 0) {
																		r.setTargetText(r.getTargetText().replaceAll(cArray.get(l).getToString(), cArray.get(l).getFromString()));
																		r.setReplaceText(r.getReplaceText().replaceAll(cArray.get(l).getToString(), cArray.get(l).getFromString()));
																	}
																}
																if (tArray.get(tArrayIndex).getContinuationRule().length() > 0) {
																	r.setReplaceText(r.getReplaceText().replaceAll("\r\n", Matcher.quoteReplacement(continuationString)));
																}
																// Any validation pattern found in the translation is
																// an error. That match is not replaced, and the
																// remaining matches of the region are skipped.
																for (int l = 0; l < vArray.size(); l++) {
																	Matcher vMatcher = vArray.get(l).getPattern().matcher(r.getReplaceText());
																	if (vMatcher.find()) {
																		errorCount++;
																		systemout.println();
																		systemout.println("*** ERROR *** Validation check");
																		systemout.println("=======================================================");
																		systemout.println("File = " + r.getFilename());
																		systemout.println("Rule = " + r.getNoseqRule() + "#" + r.getSeq());
																		systemout.println("ID = " + w.getID());
																		String[] sp = r.getTargetText().split("\r\n");
																		if (sp.length > 1) {
																			systemout.println("Replaces =\n" + r.getReplaceText());
																		} else {
																			systemout.println("Replace = " + r.getReplaceText());
																		}
																		systemout.println("=======================================================");
																		systemout.println();
																		break matchLoop;
																	}
																}
																// A width that cannot be parsed leaves 0, which
																// turns the width handling off.
																int width = 0;
																try {
																	if (tArray.get(tArrayIndex).getWidthIndex() > 0) {
																		width = Integer.parseInt(matcher.group(tArray.get(tArrayIndex).getWidthIndex()));
																	} else if (tArray.get(tArrayIndex).getWidth().equalsIgnoreCase("auto")) {
																		width = r.getTargetText().getBytes(fg.getWriteEncoding()).length;
																	} else {
																		width = Integer.parseInt(tArray.get(tArrayIndex).getWidth());
																	}
																} catch (Exception e) {
																}

																// Fits the translation to the field width, counted
																// in chars or in write-encoding bytes. The pseudo
																// filler and postfix come off first and trailing
																// padding is trimmed; then they are put back and
																// counted. A text that is too long is warned about
																// and cut from the end, and one too short is padded:
																// width 6 bytes with "OK" and padding " " gives "OK
																// ".
																if (width > 0) {
																	String PaddingText = tArray.get(tArrayIndex).getPadding();
																	String Encoding = fg.getWriteEncoding();
																	String ReplaceText = r.getReplaceText();
																	if (isPseudoable && pseudoPostString != null && tArray.get(tArrayIndex).isPseudo()) {
																		ReplaceText = ReplaceText.substring(0, ReplaceText.length() - expandedText.length() - pseudoPostString.length());
																	}
																	int stringlength = 0;
																	int paddinglength = 0;
																	int pseudolength = 0;
																	try {
																		if (tArray.get(tArrayIndex).isWidthByChar()) {
																			stringlength = ReplaceText.length();
																			paddinglength = PaddingText.length();
																			pseudolength = expandedText.length() + pseudoPostString.length();
																		} else {
																			stringlength = ReplaceText.getBytes(Encoding).length;
																			paddinglength = PaddingText.getBytes(Encoding).length;
																			pseudolength = expandedText.getBytes(Encoding).length + pseudoPostString.getBytes(Encoding).length;
																		}
																	} catch (Exception e) {
																	}
																	// Trailing padding comes off one char at a time
																	// while the text ends with the padding string, each
																	// time subtracting one padding length.
																	while (PaddingText.length() > 0 && ReplaceText.endsWith(PaddingText)) {
																		ReplaceText = ReplaceText.substring(0, ReplaceText.length() - 1);
																		stringlength = stringlength - paddinglength;
																	}
																	if (isPseudoable && pseudoPostString != null && tArray.get(tArrayIndex).isPseudo()) {
																		ReplaceText = ReplaceText + expandedText + pseudoPostString;
																		stringlength = stringlength + pseudolength;
																	}
																	// stringlength now includes any pseudo tail, so the
																	// warning measures what would be written.
																	if (stringlength > width) {
																		warningCount++;
																		systemout.println();
																		systemout.println("*** WARNING *** String has been truncated.");
																		systemout.println("=======================================================");
																		systemout.println("File = " + w.getFilename());
																		systemout.println("ID = " + w.getID());
																		systemout.println("Source (" + width + ") = " + r.getTargetText());
																		systemout.println("Translated (" + stringlength + ") = " + ReplaceText);
																		systemout.println("=======================================================");
																		systemout.println();
																	}
																	// The cut shortens the whole text from its end, so
																	// it can reach into the pseudo postfix.
																	while (stringlength > width) {
																		ReplaceText = ReplaceText.substring(0, ReplaceText.length() - 1);
																		if (tArray.get(tArrayIndex).isWidthByChar()) {
																			stringlength = ReplaceText.length();
																		} else {
																			stringlength = ReplaceText.getBytes(Encoding).length;
																		}
																	}
																	while (PaddingText.length() > 0 && stringlength < width) {
																		ReplaceText += PaddingText;
																		stringlength += paddinglength;
																	}
																	r.setReplaceText(ReplaceText);
																}
																// The line counts of the stored target and the
																// translation are compared; a difference only causes
																// a warning.
																if (r.getReplaceLines() != r.getTargetLines()) {
																	warningCount++;
																	systemout.println();
																	systemout.println("*** WARNING *** Added/Removed some lines.");
																	systemout.println("=======================================================");
																	systemout.println("File = " + w.getFilename());
																	systemout.println("TargetText(" + r.getTargetLines() + ") = " + r.getTargetText());
																	systemout.println("ReplaceText(" + r.getReplaceLines() + ") = " + r.getReplaceText());
																	systemout.println("=======================================================");
																	systemout.println();
																}
																// Apply the content filters in reverse order
																for (int icf = filters.length - 1; icf >= 0; icf--) {
																	if (filters[icf].equalsIgnoreCase("dlginit")) {
																		// dlginit writes the bytes as "0xHHLL" words, nine
																		// per line, with a line break before the first. The
																		// builder starts with the byte count plus one and ",
																		// 0". An odd count pads the last high byte with
																		// "00"; an even count ends with a "\000" string.
																		// "AB" gives "3, 0", CRLF, 0x4241, "\000", CRLF.
																		byte[] b = r.getReplaceText().getBytes(fg.getWriteEncoding());
																		StringBuilder sb = new StringBuilder(b.length + 1 + ", 0");
																		int pos = 0;
																		int wc = 9;
																		boolean eol = false;
																		while (pos < b.length) {
																			if (++wc > 9) {
																				sb.append("\r\n");
																				wc = 1;
																			} else {
																				sb.append(" ");
																			}
																			sb.append("0x");
																			if (pos + 1 < b.length) {
																				sb.append(Integer.toHexString(b[pos + 1] & 0xff));
																			} else {
																				sb.append("00");
																				eol = true;
																			}
																			sb.append(Integer.toHexString(b[pos] & 0xff));
																			pos += 2;
																			sb.append(",");
																		}
																		if (!eol) {
																			if (++wc > 9) {
																				sb.append("\r\n\"\\000\"");
																			} else {
																				sb.append(" \"\\000\"");
																			}
																		}
																		sb.append("\r\n");
																		r.setReplaceText(sb.toString());
																	} else if (filters[icf].equalsIgnoreCase("xml")) {
																		// An "&" that does not start an entity or char
																		// reference is escaped first. So the entities added
																		// after it are not escaped twice, and existing ones
																		// survive.
																		r.setReplaceText(r.getReplaceText().replaceAll("&(?!#|gt;|lt;|apos;|quot;)", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;").replaceAll("'", "&apos;")
																		                 .replaceAll("\"", "&quot;"));
																	} else if (filters[icf].equalsIgnoreCase("AIT")) {
																		// The original tags are rebuilt from the memo.
																		// Numbers are accepted only in sequence from 1, so
																		// each list position equals its tag number minus
																		// one.
																		Matcher mMEMO = Pattern.compile("tag\\((\\d+)\\)=<(\\w+)((?:\\s[^>]+?)??)>").matcher(w.getMemoText());
																		ArrayList<String> tagNameArray = new ArrayList<String>();
																		ArrayList<String> tagAttributeArray = new ArrayList<String>();
																		while (mMEMO.find()) {
																			int n = 0;
																			try { n = Integer.parseInt(mMEMO.group(1)); } catch (Exception e) { }
																			if (tagNameArray.size() == n - 1) {
																				tagNameArray.add(mMEMO.group(2));
																				if (mMEMO.start(3) == mMEMO.end(3)) {
																					tagAttributeArray.add("");
																				} else {
																					tagAttributeArray.add(mMEMO.group(3));
																				}
																			}
																		}
																		// A placeholder in the source that is missing from
																		// the translation, or one in the translation missing
																		// from the source, only causes a warning.
																		boolean isMismatchTAG = false;
																		// Check mismatch tag
																		Matcher mTargetTAG = Pattern.compile("<(/??)(\\d+)(/?)>").matcher(w.getTargetText());
																		while (mTargetTAG.find()) {
																			if (!r.getReplaceText().contains(mTargetTAG.group())) {
																				isMismatchTAG = true;
																			}
																		}
																		Matcher mReplaceTAG = Pattern.compile("<(/??)(\\d+)(/?)>").matcher(r.getReplaceText());
																		StringBuilder sbTAG = new StringBuilder("");
																		int posReplace = 0;
																		while (mReplaceTAG.find()) {
																			if (mReplaceTAG.start() > posReplace) {
																				sbTAG.append(r.getReplaceText().substring(posReplace, mReplaceTAG.start())
																															  .replaceAll("&(?!#|gt;|lt;|apos;|quot;)", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;").replaceAll("'", "&apos;")
																				                 .replaceAll("\"", "&quot;"));
																			}
																			int tagIndex = 0;
																			try { tagIndex = Integer.parseInt(mReplaceTAG.group(2)); } catch (Exception e) { }
																			// Known placeholders become the original tags:
																			// closing ones get the name only, opening ones also
																			// get the attributes, and self-closing ones keep
																			// their "/". Unknown numbers stay as written, and
																			// the text between tags is XML-escaped.
																			if (tagIndex > 0 && tagNameArray.size() > tagIndex - 1) {
																				sbTAG.append("<");
																				if (mReplaceTAG.start(1) != mReplaceTAG.end(1)) {
																					sbTAG.append("/");
																				}
																				sbTAG.append(tagNameArray.get(tagIndex - 1));
																				if (mReplaceTAG.start(1) == mReplaceTAG.end(1)) {
																					sbTAG.append(tagAttributeArray.get(tagIndex - 1));
																				}
																				if (mReplaceTAG.start(3) != mReplaceTAG.end(3)) {
																					sbTAG.append("/");
																				}
																				sbTAG.append(">");
																			} else {
																				sbTAG.append(mReplaceTAG.group());
																			}
																			posReplace = mReplaceTAG.end();
																			if (!w.getTargetText().contains(mReplaceTAG.group())) {
																				isMismatchTAG = true;
																			}
																		}
																		sbTAG.append(r.getReplaceText().substring(posReplace).replaceAll("&(?!#|gt;|lt;|apos;|quot;)", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;").replaceAll("'", "&apos;")
																		                               .replaceAll("\"", "&quot;"));
																		// Show warning message
																		if (isMismatchTAG) {
																			warningCount++;
																			systemout.println();
																			systemout.println("*** WARNING *** Tag number mismatch");
																			systemout.println("=======================================================");
																			systemout.println("File        = " + w.getFilename());
																			systemout.println("ID          = " + w.getID());
																			systemout.println("TargetText  = " + w.getTargetText());
																			systemout.println("ReplaceText = " + r.getReplaceText());
																			if (i18nIndex > 0 && i18nFile.get(i18nIndex).getReferenceText().length() > 0) {
																				systemout.println("Reference   = " + i18nFile.get(i18nIndex).getReferenceText());
																			}
																			systemout.println("=======================================================");
																			systemout.println();
																		}
																		r.setReplaceText(sbTAG.toString());
																	} else if (filters[icf].equalsIgnoreCase("native2ascii")) {
																		StringBuilder sb = new StringBuilder("");
																		for (int j = 0; j < r.getReplaceText().length(); j++) {
																			char c = r.getReplaceText().charAt(j);
																			if (c >= 0x80) {
																				sb.append("\\u");
																				if (c == (char)0xFFFF || (c & 0xFFFFF000) > 0) {
																					// already four hex digits
																				} else if ((c & 0xFFFFFF00) > 0) {
																					sb.append("0");
																				} else {
																					sb.append("00");
																				}
																				sb.append(Integer.toHexString(c));
																			} else {
																				sb.append(c);
																			}
																		}
																		r.setReplaceText(sb.toString());
																	}
																}
																// The translation replaces the second data group,
																// and the match text before and after it is kept.
																// With a target encoding, the translation is recoded
																// in the opposite direction to the read side.
																if (tArray.get(tArrayIndex).getEncoding().length() > 0) {
																	concat = text.substring(matcher.start(0), matcher.start(tArray.get(tArrayIndex).getDataIndex().get(1))) + new String(r.getReplaceText().getBytes(tArray.get(tArrayIndex).getEncoding()), mappedEncoding) + text.substring(matcher.end(tArray.get(tArrayIndex).getDataIndex().get(1)), matcher.end());
																} else {
																	concat = text.substring(matcher.start(0), matcher.start(tArray.get(tArrayIndex).getDataIndex().get(1))) + r.getReplaceText() + text.substring(matcher.end(tArray.get(tArrayIndex).getDataIndex().get(1)), matcher.end());
																}
																// CRLF in the spliced text becomes the file's own
																// line ending.
																if (isUNIX) {
																	concat = concat.replace("\r\n", "\n");
																}
																if (isMAC) {
																	concat = concat.replace("\r\n", "\r");
																}
																// Text between the previous match and this one is
																// copied unchanged. appendPosition marks how far the
																// source has been copied.
																if (matcher.start() > appendPosition) {
																	buf.append(text.substring(appendPosition, matcher.start()));
																}
																buf.append(concat);
																appendPosition = matcher.end();
																updateCount++;
															} else {
																// Without a stored unit the error is reported, and
																// the remaining matches of the region are left as
																// they are.
																errorCount++;
																systemout.println();
																systemout.println("*** ERROR *** No translation unit.");
																systemout.println("=======================================================");
																systemout.println("File = " + w.getFilename());
																systemout.println("Rule = " + w.getNoseqRule() + "#" + w.getSeq());
																systemout.println("ID = " + w.getID());
																String[] sp = w.getTargetText().split("\r\n");
																if (sp.length > 1) {
																	systemout.println("Targets =\n" + w.getTargetText());
																} else {
																	systemout.println("Target = " + w.getTargetText());
																}
																systemout.println("=======================================================");
																systemout.println();
																break;
															}
														}
														// In extract mode the unit is checked and added to
														// the I18nFile.
														if (execMode.equalsIgnoreCase("extract")) {
															w.check();
															i18nFile.add(w);
														}
													}
												}
											}
										}
										// The rest of the text after the last replaced match is
										// copied, and the result becomes the text the next target
										// rule reads.
										if (execMode.equalsIgnoreCase("update")) {
											buf.append(text.substring(appendPosition));
							    			text = buf;
							    			buf = new StringBuilder();
										}
									}
								}
							}

							// One report line per file with its match count, plus word count and
							// file details when those are enabled.
							systemout.printf("Reading ... %s (%,d matches", mappedFilename, matchCount);
							if (WordcountMode) {
								systemout.printf("/ %,d words", wordCount);
							}
							if (FileInfo) {
								systemout.printf("/ %s", mappedEncoding);
								if (isUNIX) {
									systemout.printf("/ LF");
								} else if (isMAC) {
									systemout.printf("/ CR");
								} else {
									systemout.printf("/ CRLF");
								}
								// RO marks a file that exists but cannot be written.
								if (inf.exists() && !inf.canWrite()) {
									systemout.printf("/ RO");
								}
							}
							systemout.printf(")\r\n");
							matchTotalCount += matchCount;
							wordTotalCount += wordCount;
							fileTotalCount++;

							// Update mode writes the file, to the path-mapped name when a mapping
							// language is set, and creates that directory if needed.
							if (execMode.equalsIgnoreCase("update")) {
								String newEncoding = fg.getWriteEncoding();
								String newFilename = inf.getAbsolutePath();
								if (i18nMapping != null) {
									if (inf.getParentFile() != null) {
										File newDir = new File(pathMappingRule.getMappedPathText(inf.getParentFile().getAbsolutePath() + System.getProperty("file.separator"), i18nMapping, fg.getPathID(), "on-write", reverseMapping));
										if (!newDir.exists()) {
											newDir.mkdirs();
										}
									}
									// When the path mapping does not apply on write for this
									// path-id, the output keeps the read encoding.
									if (i18nMapping != null && !pathMappingRule.checkID(fg.getPathID(), "on-write", false)) {
										newEncoding = fg.getReadEncoding();
									}
									newFilename = pathMappingRule.getMappedPathText(inf.getAbsolutePath(), i18nMapping, fg.getPathID(), "on-write", reverseMapping);
								}
								boolean readonly = false;
								File file = new File(newFilename);
								// readonlyMode lifts the read-only flag for the write and sets it
								// again afterwards.
								if (readonlyMode && file.exists() && !file.canWrite()) {
									readonly = true;
									file.setWritable(true);
								}
								// A write encoding of "BOM" means the encoding detected on read.
								if (newEncoding.equalsIgnoreCase("BOM")) {
									newEncoding = mappedEncoding;
								}

								// Fixed-length write: each CRLF-separated line becomes one record
								// of width bytes, undoing readerToString's '@' markers and
								// escapes. A line whose text does not survive encoding is warned
								// about.
								if ((fg.filter().length() > 5 && fg.filter().substring(0, 5).equalsIgnoreCase("crlf:")) || fg.filter().equalsIgnoreCase("Mainframe:Assembler")) {
									BufferedOutputStream outf = new BufferedOutputStream(new FileOutputStream(newFilename));
									int width = 80;
									if (fg.filter().substring(0, 5).equalsIgnoreCase("crlf:")) {
										try { width = Integer.parseInt(fg.filter().substring(5)); } catch (Exception e) { }
									}
									String[] sp = text.toString().split("\r\n");
									for (int j = 0; j < sp.length; j++) {
										byte[] b = sp[j].getBytes(fg.getWriteEncoding());
										// nb is at least one record wide, so short lines can be
										// padded in place.
										byte[] nb = new byte[Math.max(b.length, width)];
										if (!sp[j].equals(new String(b, fg.getWriteEncoding()))) {
											warningCount++;
											systemout.println();
											systemout.println("*** WARNING *** Invalid string. Some characters do not convert correctly.");
											systemout.println("=======================================================");
											systemout.println("File = " + fileNames[i]);
											systemout.println("OriginalData = " + sp[j]);
											systemout.println("=======================================================");
											systemout.println();
										}
										boolean isDBCS = false;
										int offset = 0;
										// offset counts the bytes dropped so far, so nb[k -
										// offset] is where b[k] lands.
										for (int k = 0; k < b.length; k++) {
											// A shift-out needs the '@' that readerToString put
											// before it; that '@' is dropped by writing the
											// shift-out over its place. Without it, a warning is
											// given and the shift-out is kept.
											if (b[k] == 0x0E) { // DBCS mode start
												if (k > 0 && b[k - 1] == '@') {
													offset++;
												} else {
													warningCount++;
													systemout.println();
													systemout.println("*** WARNING *** Need one space for switching DBCS and SBCS.");
													systemout.println("=======================================================");
													systemout.println("File = " + fileNames[i]);
													systemout.println("OriginalData = " + sp[j]);
													systemout.println("=======================================================");
													systemout.println();
												}
												nb[k - offset] = 0x0E;
												isDBCS = true;
											} else if (b[k] == 0x0F) { // SBCS mode start
												nb[k - offset] = 0x0F;
												isDBCS = false;
												// A shift-in followed by '@' drops that '@', unless
												// a shift-out comes next, in which case the '@'
												// belongs to that shift-out. Before an escape
												// nothing is dropped; in any other case a warning is
												// given.
												if (k < b.length - 1 && b[k + 1] == '@' && !(k < b.length - 2 && b[k + 2] == 0x0E)) {
													k++;
													offset++;
												} else if (k < b.length - 8 && b[k + 1] == 0x50 && b[k + 2] == 0x7B && b[k + 3] == (byte) 0xE7 && b[k + 8] == '^') {
												} else {
													warningCount++;
													systemout.println();
													systemout.println("*** WARNING *** Need one space for switching DBCS and SBCS.");
													systemout.println("=======================================================");
													systemout.println("File = " + fileNames[i]);
													systemout.println("OriginalData = " + sp[j]);
													systemout.println("=======================================================");
													systemout.println();
												}
											} else if (!isDBCS) {
												// A six-byte single-byte escape becomes the one byte
												// its two hex digits spell, and offset grows by
												// five.
												if (k < b.length - 5 && b[k] == 0x50 && (b[k + 1] == 0x6C || b[k + 1] == 0x7B) && b[k + 2] == (byte) 0xE7 && b[k + 5] == '^') {
													nb[k - offset] = (byte) Integer.parseInt(new String(b, k + 3, 2, fg.getWriteEncoding()), 16);
													k += 5;
													offset += 5;
												} else if (k < b.length - 7 && b[k] == 0x50 && (b[k + 1] == 0x6C || b[k + 1] == 0x7B) && b[k + 2] == (byte) 0xE7 && b[k + 7] == '^') {
													// An eight-byte escape spells a DBCS pair. After a
													// '@', that '@' becomes a shift-out; after a
													// shift-in, the shift-in is overwritten by the first
													// byte, rejoining the DBCS run. With neither, a
													// warning is given and the byte is written as is.
													if (k > 0 && b[k - 1] == '@') {
														nb[k - offset - 1] = 0x0E;
														nb[k - offset] = (byte) Integer.parseInt(new String(b, k + 3, 2, fg.getWriteEncoding()), 16);
														nb[k - offset + 1] = (byte) Integer.parseInt(new String(b, k + 5, 2, fg.getWriteEncoding()), 16);
														k += 7;
														offset += 6;
													} else if (k > 0 && b[k - 1] == 0x0F) {
														nb[k - offset - 1] = (byte) Integer.parseInt(new String(b, k + 3, 2, fg.getWriteEncoding()), 16);
														nb[k - offset] = (byte) Integer.parseInt(new String(b, k + 5, 2, fg.getWriteEncoding()), 16);
														k += 7;
														offset += 7;
													} else {
														warningCount++;
														systemout.println();
														systemout.println("*** WARNING *** Need one space character before DBCS.");
														systemout.println("=======================================================");
														systemout.println("File = " + fileNames[i]);
														systemout.println("OriginalData = " + sp[j]);
														systemout.println("=======================================================");
														systemout.println();
														// The escape is then written as it stands.
														nb[k - offset] = b[k];
														continue;
													}
													// After the pair, a '@' becomes a shift-in, while a
													// shift-out is dropped and DBCS mode goes on.
													// Anything else causes a warning.
													if (k < b.length - 1 && b[k + 1] == '@') {
														nb[k - offset + 1] = 0x0F;
														k++;
													} else if (k < b.length - 1 && b[k + 1] == 0x0E) {
														k++;
														offset++;
														isDBCS = true;
													} else {
														warningCount++;
														systemout.println();
														systemout.println("*** WARNING *** Need one space character after DBCS.");
														systemout.println("=======================================================");
														systemout.println("File = " + fileNames[i]);
														systemout.println("OriginalData = " + sp[j]);
														systemout.println("=======================================================");
														systemout.println();
													}
												} else {
													nb[k - offset] = b[k];
												}
											} else {
												nb[k - offset] = b[k];
											}
										}
										// Assembler records are split into code, remarks and the
										// 8-byte sequence field at the end. Lines starting with
										// '\\' or 'K\\' are all code. Otherwise the '}' byte
										// toggles literal state and 'M' and ']' change
										// parenthesisDepth. Code ends at the third '@' run outside
										// literals at depth zero, remarks start at the next
										// non-'@' byte, and remarksLength reaches the start of the
										// last later '@' run.
										if (fg.filter().equalsIgnoreCase("Mainframe:Assembler")) {
											int codeLength = 0;
											int remarksStart = 0;
											int remarksLength = 0;
											int sequenceStart = b.length - offset - 8;
											int sequenceLength = 8;
											int parenthesisDepth = 0;
											boolean isLiteral = false;
											boolean isSpaces = false;
											int delimiterCount = 0;
											if (nb[0] == '\\' || (nb[0] == 'K' && nb[1] == '\\')) {
												codeLength = b.length - offset - 9;
												remarksStart = 0;
												remarksLength = 0;
												sequenceStart = b.length - offset - 8;
												sequenceLength = 8;
											} else {
												for (int loop = 0; loop < sequenceStart; loop++) {
													if (nb[loop] == '}') {
														if (isLiteral) {
															isLiteral = !isLiteral;
														} else if (nb[loop - 1] != (byte) 0xD3 && nb[loop - 1] != (byte) 0xD2 && nb[loop - 1] != (byte) 0xC4 && nb[loop - 1] != (byte) 0xC9 && nb[loop - 1] != (byte) 0xD5 && nb[loop - 1] != (byte) 0xD6 && nb[loop - 1] != (byte) 0xE2 && nb[loop - 1] != (byte) 0xE3) {
															// Ignore C'string' and X'hex'
															isLiteral = true;
														}
													} else if (!isLiteral) {
														if (nb[loop] == 'M') {
															parenthesisDepth++;
														} else if (nb[loop] == ']') {
															parenthesisDepth--;
														} else if (parenthesisDepth <= 0) {
															if (nb[loop] == '@') {
																if (!isSpaces) {
																	isSpaces = true;
																	if (++delimiterCount > 3) {
																		remarksLength = loop - remarksStart;
																	} else {
																		codeLength = loop;
																	}
																}
															} else {
																isSpaces = false;
																if (remarksStart == 0 && delimiterCount == 3 && loop < sequenceStart) {
																	remarksStart = loop;
																}
															}
														}
													}
												}
											}
											// A short record is padded with 0x40 bytes, placed
											// before the remarks or, without remarks, before the
											// sequence field, until it is width bytes long. A
											// 76-byte record with width 80 gets 4.
											if (b.length - offset < width) {
												if (remarksStart > 0) {
													outf.write(nb, 0, remarksStart);
													for (int loop = 1; loop <= width - sequenceStart - sequenceLength; loop++) {
														outf.write(0x40);
													}
													outf.write(nb, remarksStart, sequenceStart + sequenceLength - remarksStart);
												} else {
													outf.write(nb, 0, sequenceStart);
													for (int loop = 1; loop <= width - sequenceStart - sequenceLength; loop++) {
														outf.write(0x40);
													}
													outf.write(nb, sequenceStart, sequenceLength);
												}
											} else if (b.length - offset > width) {
												// A long record is split into continuation lines.
												// The first holds width - 9 code bytes, continueChar
												// and the sequence field; each later one holds 15
												// fill bytes, width - 24 code bytes, continueChar
												// and the sequence field. With width 80 that is 71 +
												// 1 + 8 and 15 + 56 + 1 + 8 bytes, and 57 + 14 = 71
												// is where the second line's code starts.
												int offsetMultiline = 0;
												int writeCount = 0;
												if (codeLength > width - 9) {
													outf.write(nb, 0, width - 9);
													outf.write(continueChar);
													outf.write(nb, sequenceStart, sequenceLength);
													for (offsetMultiline = 57 + 14; codeLength - offsetMultiline > width - 24; offsetMultiline += width - 24) {
														for (int loop = 1; loop <= 15; loop++) {
															outf.write(0x40);
														}
														outf.write(nb, offsetMultiline, width - 24);
														outf.write(continueChar);
														outf.write(nb, sequenceStart, sequenceLength);
													}
													for (int loop = 1; loop <= 15; loop++) {
														outf.write(0x40);
													}
													outf.write(nb, offsetMultiline, codeLength - offsetMultiline);
													writeCount = 15 + codeLength - offsetMultiline;
												} else {
													outf.write(nb, offsetMultiline, codeLength - offsetMultiline);
													writeCount = codeLength - offsetMultiline;
												}
												// Remarks follow the code after at least one fill
												// byte. They are shifted right to end one byte
												// before the sequence field, and cut when the line
												// is too full.
												if (remarksStart > 0) {
													outf.write(0x40);
													writeCount++;
													for (; writeCount + remarksLength + 1 + sequenceLength + 1 <= width; writeCount++) {
														outf.write(0x40);
													}
													if (width - writeCount - sequenceLength - 1 > 0) {
														if (width - writeCount - sequenceLength - 1 < remarksLength) {
															outf.write(nb, remarksStart, width - writeCount - sequenceLength - 1);
															writeCount += width - writeCount - sequenceLength - 1;
														} else {
															outf.write(nb, remarksStart, remarksLength);
															writeCount += remarksLength;
														}
													}
												}
												// The line is filled up to the sequence field, which
												// ends every line.
												for (int loop = 1; loop <= width - writeCount - sequenceLength; loop++) {
													outf.write(0x40);
												}
												outf.write(nb, sequenceStart, sequenceLength);
											} else {
												outf.write(nb, 0, width);
											}
										} else {
											// For crlf:NN, short lines are padded with '@' to
											// width. For long lines, the shortened text is
											// computed only for the warning message, and the first
											// width bytes of nb are written.
											if (b.length - offset < width) {
												for (; b.length - offset < width; offset--) {
													nb[b.length - offset] = '@';
												}
												outf.write(nb, 0, width);
											} else if (b.length - offset > width) {
												warningCount++;
												systemout.println();
												systemout.println("*** WARNING *** String has been truncated.");
												systemout.println("=======================================================");
												systemout.println("File = " + fileNames[i]);
												systemout.println("OriginalData = " + sp[j]);
												systemout.println("OriginalLength = " + b.length);
												for (; b.length > width; b = sp[j].getBytes(fg.getWriteEncoding())) {
													sp[j] = sp[j].substring(0, sp[j].length() - 1);
												}
												systemout.println("TruncatedData = " + sp[j]);
												systemout.println("=======================================================");
												systemout.println();
												outf.write(nb, 0, width);
											} else {
												outf.write(nb, 0, width);
											}
										}
									}
									outf.close();
								} else {
									// Text files are written whole in the chosen encoding, after
									// the text filter's encoding step.
									PrintWriter outf = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFilename), newEncoding)));
									if (fg.filter().equalsIgnoreCase("native2ascii")) {
										StringBuilder sb = new StringBuilder("");
										for (int j = 0; j < text.length(); j++) {
											char c = text.charAt(j);
											if (c >= 0x80) {
												sb.append("\\u");
												if (c == (char)0xFFFF || (c & 0xFFFFF000) > 0) {
													// already four hex digits
												} else if ((c & 0xFFFFFF00) > 0) {
													sb.append("0");
												} else {
													sb.append("00");
												}
												sb.append(Integer.toHexString(c));
											} else {
												sb.append(c);
											}
										}
										text = sb;
									}
									if (fg.filter().equalsIgnoreCase("rtf")) {
										StringBuilder sb = new StringBuilder("");
										for (int j = 0; j < text.length(); j++) {
											String s = text.substring(j, j + 1);
											byte[] b = s.getBytes(fg.getWriteEncoding());
											// A character whose first encoded byte is 0x80 or
											// above is written as one \'hh escape per encoded
											// byte; a two-byte character gives the pair form the
											// read side decodes.
											if (b[0] < 0) {
												for (int k = 0; k < b.length; k++) {
													sb.append("\\'" + Integer.toHexString(b[k] & 0xFF));
												}
											} else {
												sb.append(s);
											}
										}
										text = sb;
									}
									// The group's bom attribute takes precedence over the
									// command-line setting. enable writes U+FEFF unless the text
									// already starts with it, and disable removes a leading
									// U+FEFF; otherwise the text is written as it is. In UTF-8 the
									// mark becomes the bytes EF BB BF.
									if (((fg.getBOM().equalsIgnoreCase("enable") || (!fg.getBOM().equalsIgnoreCase("disable") && cmdBOM.equalsIgnoreCase("enable"))) && (text.length() == 0 || text.charAt(0) != 0xFEFF))) {
										outf.print("\uFEFF");
									} else {
										if (((fg.getBOM().equalsIgnoreCase("disable") || (!fg.getBOM().equalsIgnoreCase("enable") && cmdBOM.equalsIgnoreCase("disable"))) && text.length() > 0 && text.charAt(0) == 0xFEFF)) {
											text.deleteCharAt(0);
										}
									}
									outf.print(text);
									outf.close();
								}
								if (readonly) {
									file.setWritable(false);
								}
								
								// Second report line per file: the number of updates, plus the
								// output encoding, line style and read-only state when file
								// details are on.
								systemout.printf("Writing ... %s (%,d updated", newFilename, updateCount);
								if (FileInfo) {
									systemout.printf("/ %s", newEncoding);
									if (isUNIX) {
										systemout.printf("/ LF");
									} else if (isMAC) {
										systemout.printf("/ CR");
									} else {
										systemout.printf("/ CRLF");
									}
									if (readonly) {
										systemout.printf("/ RO");
									}
								}
								systemout.printf(")\r\n");

								updateTotalCount += updateCount;
							}
						} else {
							systemout.printf("Skipping ... %s (maxsize)\r\n", mappedFilename);
						}
					} catch (I18ntoolException e) {
						// An I18ntoolException ends the whole run in mainEntry; any other
						// exception is reported and the walk goes on.
						throw e;
					} catch (Exception e) {
						errorCount++;
						systemout.println();
						systemout.println("*** ERROR ***");
						systemout.println("=======================================================");
						systemout.println(e.getMessage());
						systemout.println("=======================================================");
						systemout.println();
					}
				}
			}
		}
	}

	/**
	 * Fresh console writers undo any rebinding done by codescan, and mainEntry's return code
	 * becomes the process exit code.
	 */
	public static void main(String[] args) {
		systemout = new PrintWriter(System.out, true);
		systemerr = new PrintWriter(System.err, true);
		System.exit(mainEntry(args, null));
	}

	/**
	 * Runs an extraction with the given configuration and returns the captured output.
	 */
	public static String codescan(String conf) {
		StringWriter swout = new StringWriter();
		StringWriter swerr = new StringWriter();
		systemout = new PrintWriter(swout, true);
		systemerr = new PrintWriter(swerr, true);
		// The argument list names no rule file. So with ruleFilename left null, mainEntry parses
		// conf from memory and does not call I18nFile.close, leaving the units in memory.
		String[] args = { "-mode", "extract", "-data", "temp.i18n" };
		mainEntry(args, conf);
		// Units are sorted by file, line and ID before the captured output is returned.
		i18nFile.sortByFileLineID();
		return swout.toString() + swerr.toString();
	}

	/**
	 * Resets the state, parses the command line and runs the selected mode.
	 *
	 * @return the return code
	 */
	public static int mainEntry(String[] args, String confFile) {
		try {
			NumberOfProcessors = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
			// The hostname comes from the environment variable first, then from the canonical
			// local host name. If that lookup throws, the output lines of the hostname command are
			// joined with all whitespace removed.
			hostname = System.getenv("i18ntool_hostname");
			if (hostname == null) {
				try {
					hostname = InetAddress.getLocalHost().getCanonicalHostName();
				} catch (Exception e) {
					Runtime run = Runtime.getRuntime();
					Process proc = run.exec("hostname");
					BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					hostname = "";
					for (String line; (line = in.readLine()) != null;) {
						hostname += line.replaceAll("\\s", "");
					}
				}
			}

			// Every setting and counter is reset before the command line is handled, so repeated
			// calls in one JVM, as codescan makes, start from the same defaults.
			execMode = "";
			defaultPath = "";
			defaultEncoding = "UTF-8";
			defaultIncludeFilter = "";
			defaultExcludeFilter = "";
			defaultDelimiter = Constants.I18NTOOL_DEFAULT_DELIMITER;
			targetLocale = Locale.US;
			replaceLocale = null;
			tmformat = TMFORMAT.DROP;
			defaultIDMaxLength = Integer.MAX_VALUE;
			splitLimit = 0;
			printMemInfo = false;
			isSplitByFile = false;
			isSplitByResource = false;
			isSplitByLinguistWorkload = false;
			ruleFilename = null;
			iniFilename = null;
			i18nFilename = null;
			i18nFilePath = null;
			primaryFilename = null;
			secondaryFilename = null;
			i18nXSLT = new String[3];
			matchingLevel = new MatchingMethod[1];
			matchingLevel[0] = MatchingMethod.FULL;
			fuzzyPercent = new int[1];
			fuzzyPercent[0] = 100;
			penaltyPercent = new int[1];
			penaltyPercent[0] = 0;
			logFilename = "";
			reportFilename = "";
			i18nMapping = null;
			pseudoLang = null;
			pseudoPreString = null;
			pseudoPostString = null;
			expansionString = "";
			expansionPercentage = 0;
			pdsFile = null;
			pdsFolder = null;
			command = "";
			cmdBOM = "";
			// Run timestamps in GMT and English: a full date-time and a medium date.
			TimeZone tz = TimeZone.getTimeZone("GMT");
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH);
			df.setTimeZone(tz);
			Calendar cal = new GregorianCalendar(tz);
			currentTime = df.format(cal.getTime());
			tz = TimeZone.getTimeZone("GMT");
			df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
			df.setTimeZone(tz);
			cal = new GregorianCalendar(tz);
			currentShortTime = df.format(cal.getTime());
			WordcountMode = false;
			FileInfo = false;
			CheckCRLF = false;
			reverseMapping = false;
			upcaseMode = false;
			SISOMode = false;
			readonlyMode = false;
			validation = false;
			forceNOFILE = false;
			eMOU = false;
			progressCount = 0;
			progressChar = "";
			continueChar = 'N';
			StringCache = new ConcurrentHashMap<String, String>(150000);
			i18nFile = null;
			fileTotalCount = 0;
			matchTotalCount = 0;
			updateTotalCount = 0;
			wordTotalCount = 0;
			errorCount = 0;
			warningCount = 0;

			pathMappingRule = new LanguageMappingRule();
			contentMappingRule = new LanguageMappingRule();
			regexMappingRule = new LanguageMappingRule();
			pseudoMappingRule = new PseudoMappingRule();

			dataFilterMap = new HashMap<String, Pattern>();
			primaryFilterMap = new HashMap<String, Pattern>();
			secondaryFilterMap = new HashMap<String, Pattern>();
			pseudoFilterMap = new HashMap<String, Pattern>();
			leverageFilterMap = new HashMap<String, Pattern>();

			// The specification version is compared as a string. "1.5" is refused, and "11" passes
			// because '1' sorts after '.'.
			if (System.getProperty("java.specification.version").compareTo("1.6") < 0) {
				systemout.println("Invalid Java version.");
				systemout.println("Please install JRE 1.6 or higher.");
				return RC_ERROR;
			}
			systemout.printf("\r\n");
			systemout.printf("%s version %s\r\n", toolname, version);
			systemout.printf("%s\r\n", copyright);
			
			// Arguments are handled here; the mode chosen afterwards depends on execMode.
			new Commandline(args);

			// These modes return RC_NORMAL whatever errorCount shows, and never read the rule
			// file.
			if (execMode.equalsIgnoreCase("test")) {
				return RC_NORMAL;
			}
			if (execMode.equalsIgnoreCase("win32")) {
				new Win32Resource();
				return RC_NORMAL;
			}
			if (execMode.equalsIgnoreCase("genearte")) {
				systemout.printf(getMemoryInfo());
				systemout.printf(" elapsed time = %,d ms.\r\n", System.currentTimeMillis() - startuptime);
				return RC_NORMAL;
			}
			if (execMode.equalsIgnoreCase("pdscopy")) {
				PDSCopy pds = new PDSCopy();
				if (command.equalsIgnoreCase("unload")) {
					pds.unload(upcaseMode);
				}
				if (command.equalsIgnoreCase("load")) {
					pds.load();
				}
				return RC_NORMAL;
			}
			if (execMode.equalsIgnoreCase("maintenance")) {
				new Maintenance();
				return RC_NORMAL;
			}
			if (execMode.equalsIgnoreCase("align") || execMode.equalsIgnoreCase("merge")) {
				new Align();
				return RC_NORMAL;
			}
			if (execMode.equalsIgnoreCase("leverage")) {
				new Leverage();
				return RC_NORMAL;
			}
			if (execMode.equalsIgnoreCase("mtrans"))  {
				new MachineTranslation();
				return RC_NORMAL;
			}
			if (execMode.equalsIgnoreCase("testx")) {
				return RC_NORMAL;
			}

			// The rule parser has external entities turned off and does not validate at first.
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbfactory.setValidating(false);
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			ErrorHandler xmlErrorHandler = new XmlErrorHandler();
			builder.setErrorHandler(xmlErrorHandler);
			Document doc = null;
			// A rule file named on the command line takes precedence over the conf string.
			if (ruleFilename != null) {
				doc = builder.parse(new File(ruleFilename));
			} else if (confFile != null) {
				doc = builder.parse(new ByteArrayInputStream(confFile.getBytes("utf-8")));
			} else {
				systemout.println();
				systemout.println("-conf needs to be specified");
				return RC_ERROR;
			}
			Element root = doc.getDocumentElement();
			// Validation rereads the rule file, inserts a DTD built from the fixed rules plus
			// every language tag used under the mapping elements, and parses it again with
			// validation on. The run goes on with the rule as written, without the DTD defaults.
			if (validation) {
				// DTD text for the fixed rule elements. Its declared process defaults, "on-write"
				// for path-mapping and "both" for content-mapping, match the defaults mainEntry
				// passes to addElement below.
				StringBuilder baserule = new StringBuilder("\n  <!ELEMENT i18ntool (path-mapping|content-mapping|pseudo-string|file)*>"
			  + "\n  <!ATTLIST i18ntool"
			  + "\n    version     CDATA #REQUIRED"
			  + "\n    path        CDATA #IMPLIED"
			  + "\n    encoding    CDATA #IMPLIED"
			  + "\n    idmaxlength CDATA #IMPLIED"
			  + "\n    delimiter   CDATA #IMPLIED"
			  + "\n  >"
			  + "\n  <!ELEMENT path-mapping ANY>"
			  + "\n  <!ATTLIST path-mapping"
			  + "\n    id      CDATA #IMPLIED"
			  + "\n    source  CDATA #IMPLIED"
			  + "\n    process (on-read|on-write|both) \"on-write\""
			  + "\n  >"
			  + "\n  <!ELEMENT content-mapping ANY>"
			  + "\n  <!ATTLIST content-mapping"
			  + "\n    id      CDATA #IMPLIED"
			  + "\n    source  CDATA #IMPLIED"
			  + "\n    process (on-read|on-write|both) \"both\""
			  + "\n  >"
			  + "\n  <!ELEMENT pseudo-string ANY>"
			  + "\n  <!ATTLIST pseudo-string"
			  + "\n    id         CDATA #IMPLIED"
			  + "\n    process    (random|sequential) \"sequential\""
			  + "\n    prefix     (enable|disable|postfix) \"enable\""
			  + "\n    postfix    (enable|disable|prefix) \"enable\""
			  + "\n    expmode    (full|partial) \"full\""
			  + "\n    expansion  CDATA #IMPLIED"
			  + "\n    percentage CDATA #IMPLIED"
			  + "\n  >"
			  + "\n  <!ELEMENT file (include|exclude|validation|convert|target)*>"
			  + "\n  <!ATTLIST file"
			  + "\n    path          CDATA #IMPLIED"
			  + "\n    path-id       CDATA #IMPLIED"
			  + "\n    includefilter CDATA #IMPLIED"
			  + "\n    excludefilter CDATA #IMPLIED"
			  + "\n    recursive     (yes|no) \"yes\""
			  + "\n    mappingfilter CDATA #IMPLIED"
			  + "\n    textfilter    (native2ascii|rtf|crlf80) \"native2ascii\" "
			  + "\n    excludefilter CDATA #IMPLIED"
			  + "\n    encoding      CDATA #IMPLIED"
			  + "\n    bom           (enable|disable) \"enable\""
			  + "\n  >"
			  + "\n  <!ELEMENT include (#PCDATA)>"
			  + "\n  <!ATTLIST include"
			  + "\n    id            CDATA #IMPLIED"
			  + "\n    parent-id     CDATA #IMPLIED"
			  + "\n    outer-id      CDATA #IMPLIED"
			  + "\n    keyindex      CDATA #IMPLIED"
			  + "\n    keycapture    CDATA #IMPLIED"
			  + "\n    dataindex     CDATA #IMPLIED"
			  + "\n    datacapture   CDATA #IMPLIED"
			  + "\n    includefilter CDATA #IMPLIED"
			  + "\n    excludefilter CDATA #IMPLIED"
			  + "\n    filefilter    CDATA #IMPLIED"
			  + "\n  >"
			  + "\n  <!ELEMENT exclude (#PCDATA)>"
			  + "\n  <!ATTLIST exclude"
			  + "\n    id            CDATA #IMPLIED"
			  + "\n    parent-id     CDATA #IMPLIED"
			  + "\n    outer-id      CDATA #IMPLIED"
			  + "\n    keyindex      CDATA #IMPLIED"
			  + "\n    keycapture    CDATA #IMPLIED"
			  + "\n    dataindex     CDATA #IMPLIED"
			  + "\n    datacapture   CDATA #IMPLIED"
			  + "\n    includefilter CDATA #IMPLIED"
			  + "\n    excludefilter CDATA #IMPLIED"
			  + "\n    filefilter    CDATA #IMPLIED"
			  + "\n  >"
			  + "\n  <!ELEMENT validation (#PCDATA)>"
			  + "\n  <!ELEMENT convert (#PCDATA)>"
			  + "\n  <!ATTLIST convert"
			  + "\n    from            CDATA #IMPLIED"
			  + "\n    to              CDATA #IMPLIED"
			  + "\n    for-source      CDATA #IMPLIED"
			  + "\n    for-translation CDATA #IMPLIED"
			  + "\n  >"
			  + "\n  <!ELEMENT target (#PCDATA)>"
			  + "\n  <!ATTLIST target"
			  + "\n    include-id    CDATA #IMPLIED"
			  + "\n    keyindex      CDATA #IMPLIED"
			  + "\n    keycapture    CDATA #IMPLIED"
			  + "\n    dataindex     CDATA #IMPLIED"
			  + "\n    datacapture   CDATA #IMPLIED"
			  + "\n    content-id    CDATA #IMPLIED"
			  + "\n    contentfilter (dlginit|xml|generateYomi) \"dlginit\""
			  + "\n    pseudo-id     CDATA #IMPLIED"
			  + "\n    mappingfilter CDATA #IMPLIED"
			  + "\n    includefilter CDATA #IMPLIED"
			  + "\n    excludefilter CDATA #IMPLIED"
			  + "\n    filefilter    CDATA #IMPLIED"
			  + "\n    pseudo        CDATA #IMPLIED"
			  + "\n    padding       CDATA #IMPLIED"
			  + "\n    width         CDATA #IMPLIED"
			  + "\n    widthindex    CDATA #IMPLIED"
			  + "\n    widthcapture  CDATA #IMPLIED"
			  + "\n    description   CDATA #IMPLIED"
			  + "\n    continuation  CDATA #IMPLIED"
			  + "\n  >"
			  + "\n");

				// Collect the language tags used in the mapping elements
				TreeSet<String> languagetags = new TreeSet<String>();
				// Element names under the mapping and pseudo-string elements are language tags.
				// Each is declared as text-only so the validating parse accepts it.
				NodeList list = root.getElementsByTagName("path-mapping");
				for (int i = 0; i < list.getLength(); i++) {
					NodeList langlist = list.item(i).getChildNodes();
					for (int j = 0; j < langlist.getLength(); j++) {
						org.w3c.dom.Node childNode = langlist.item(j);
						if (childNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
							try {
								languagetags.add(childNode.getNodeName());
							} catch (NullPointerException npe) {
							}
						}
					}
				}
				list = root.getElementsByTagName("content-mapping");
				for (int i = 0; i < list.getLength(); i++) {
					NodeList langlist = list.item(i).getChildNodes();
					for (int j = 0; j < langlist.getLength(); j++) {
						org.w3c.dom.Node childNode = langlist.item(j);
						if (childNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
							try {
								languagetags.add(childNode.getNodeName());
							} catch (NullPointerException npe) {
							}
						}
					}
				}
				list = root.getElementsByTagName("pseudo-string");
				for (int i = 0; i < list.getLength(); i++) {
					NodeList langlist = list.item(i).getChildNodes();
					for (int j = 0; j < langlist.getLength(); j++) {
						org.w3c.dom.Node childNode = langlist.item(j);
						if (childNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
							try {
								languagetags.add(childNode.getNodeName());
							} catch (NullPointerException npe) {
							}
						}
					}
				}
				
				for (Iterator<String> iterator = languagetags.iterator(); iterator.hasNext();) {
					baserule.append("<!ELEMENT " + iterator.next() + " (#PCDATA)>\n");
				}
				
				// Read the rule file again and insert the DTD into its DOCTYPE
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(ruleFilename), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				char[] b = new char[16384];
				int n;
				while ((n = in.read(b)) > 0) {
					sb.append(b, 0, n);
				}
				in.close();
				// The DTD is inserted just after the "[" of an existing internal DOCTYPE. If there
				// is none, an empty DOCTYPE is first placed after the XML declaration; without a
				// declaration nothing is inserted.
				Pattern regexpDOCTYPE = Pattern.compile("(?ism)(<!DOCTYPE\\s+?i18ntool\\s*?\\[).*?\\]>");
				Matcher DOCTYPEmatcher = regexpDOCTYPE.matcher(sb);
				if (!DOCTYPEmatcher.find()) {
					Pattern regexpXMLHEADER = Pattern.compile("(?ism)(<\\?xml\\s*.*?\\?>)");
					Matcher XMLHEADERmatcher = regexpXMLHEADER.matcher(sb);
					if (XMLHEADERmatcher.find()) {
						sb.insert(XMLHEADERmatcher.end(), "<!DOCTYPE i18ntool []>");
					}
				}
				// Reset so the search sees the text after any insertion.
				DOCTYPEmatcher.reset();
				if (DOCTYPEmatcher.find()) {
					sb.insert(DOCTYPEmatcher.end(1), baserule);
				}

				dbfactory.setValidating(true);
				builder = dbfactory.newDocumentBuilder();
				builder.setErrorHandler(xmlErrorHandler);
				doc = builder.parse(new ByteArrayInputStream(sb.toString().getBytes("UTF-8")));
				// Errors counted during the validating parse end the run here with RC_ERROR.
				if (errorCount > 0) {
					return RC_ERROR;
				}
			}
			// Root attributes override the defaults; a missing or non-numeric idmaxlength means no
			// ID limit.
			if (!root.getAttribute("path").equals("")) {
				defaultPath = root.getAttribute("path");
			}
			if (!root.getAttribute("encoding").equals("")) {
				defaultEncoding = root.getAttribute("encoding");
			}
			try { defaultIDMaxLength = Integer.parseInt(root.getAttribute("idmaxlength")); } catch (Exception ex) { defaultIDMaxLength = Integer.MAX_VALUE; }
			defaultDelimiter = root.getAttribute("delimiter");
			if (defaultDelimiter.equals("")) {
				defaultDelimiter = Constants.I18NTOOL_DEFAULT_DELIMITER;
			}

			// Mapping rules are read in document order. The second argument is the process value
			// used for elements without one.
			NodeList list = root.getElementsByTagName("path-mapping");
			for (int i = 0; i < list.getLength(); i++)
				pathMappingRule.addElement((Element) list.item(i), "on-write");

			list = root.getElementsByTagName("content-mapping");
			for (int i = 0; i < list.getLength(); i++)
				contentMappingRule.addElement((Element) list.item(i), "both");

			list = root.getElementsByTagName("regex-mapping");
			for (int i = 0; i < list.getLength(); i++)
				regexMappingRule.addElement((Element) list.item(i), "both");

			list = root.getElementsByTagName("pseudo-string");
			for (int i = 0; i < list.getLength(); i++)
				pseudoMappingRule.addElement((Element) list.item(i));

			// The I18nFile is created after the mapping rules and before any file group, since
			// processFile adds to it or searches it.
			if (i18nFilename == null) {
				systemout.println();
				systemout.println("-data needs to be specified");
				return RC_ERROR;
			}
			i18nFile = new I18nFile(execMode, i18nFilename, i18nXSLT[0], defaultDelimiter, matchingLevel[0], new HashMap<>());

			list = root.getElementsByTagName("file");
			// Without -mapping the mapping language is matched as an empty string.
			String mapping = i18nMapping == null ? "" : i18nMapping;
			// Each file element is processed in document order, unless its mappingfilter is
			// non-empty and does not match the mapping language.
			for (int i = 0; i < list.getLength(); i++) {
				Pattern mappingFilter = Pattern.compile(((Element) list.item(i)).getAttribute("mappingfilter"));
				if (mappingFilter.pattern().equals("") || mappingFilter.matcher(mapping).find())
				{
					FileGroup f = new FileGroup((Element) list.item(i), defaultPath, defaultEncoding, defaultIncludeFilter, defaultExcludeFilter, mapping);
					processFile(f.getPath(), f);
				}
			}
			
			// The I18nFile is closed only when the rules came from a file.
			if (ruleFilename != null) {
				i18nFile.close(matchingLevel[0], dataFilterMap);
			}
			
			systemout.printf("\r\n");
			systemout.printf(getMemoryInfo());
			systemout.printf("Elapsed time = %,d ms.\r\n", System.currentTimeMillis() - startuptime);
			systemout.printf("%,d files were processed.\r\n", fileTotalCount);
			systemout.printf("%,d matches.\r\n", matchTotalCount);
			if (updateTotalCount > 0) {
				systemout.printf("%,d updated.\r\n", updateTotalCount);
			}
			if (WordcountMode) {
				systemout.printf("%,d words.\r\n", wordTotalCount);
			}
			if (errorCount > 0) {
				systemout.printf("%,d errors found.\r\n", errorCount);
			}
			if (warningCount > 0) {
				systemout.printf("%,d warnings found.\r\n", warningCount);
			}
			systemout.printf("\r\n");
		} catch (I18ntoolException e) {
			systemout.println();
			// An I18ntoolException is printed with its message and detail, and its code becomes
			// the return code.
			if (e.getCode() == -1) {
				systemout.print("*** ERROR *** ");
			}
			if (e.getCode() == 1) {
				systemout.print("*** WARNING *** ");
			}
			if (e.getMessage().length() > 0) {
				systemout.println(e.getMessage());
			}
			if (e.getDetailMessage() != null && e.getDetailMessage().length() > 0) {
				systemout.println("=======================================================");
				systemout.println(e.getDetailMessage());
				systemout.println("=======================================================");
			}
			systemout.println();
			return e.getCode();
		} catch (Exception e) {
			// Any other exception is printed and gives RC_ERROR.
			systemout.println();
			systemout.println("*** ERROR *** " + e.getMessage());
			return RC_ERROR;
		}
		// A completed run returns RC_NORMAL even when errors or warnings were counted; those
		// appear only in the summary.
		return RC_NORMAL;
	}

}
